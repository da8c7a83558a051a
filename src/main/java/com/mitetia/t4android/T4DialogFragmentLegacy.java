/*
 * Binds this dialog fragment to the in-process T4Service while it is started and passes service
 * lifecycle events to overridable hooks on the Handler's thread. onStart binds, and the
 * ServiceConnection stores the service and posts onServiceConnected, which registers
 * mHostServiceHandler. onStop unregisters that handler, unbinds and clears the field. Host state
 * changes are reposted through the same Handler, so subclasses receive onServiceStateChanged on
 * that thread too.
 */
package com.mitetia.t4android;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.mitetia.api.T4HostService;
import com.mitetia.api.T4HostServiceHandler;
import com.mitetia.connection.T4Service;
import com.mitetia.messages.MsgNotification;

import java.util.Objects;

    public class T4DialogFragmentLegacy extends DialogFragment {

    private final String TAG  = "T4DialogFragment";

    /**
     * The no-argument Handler posts to the Looper of the thread that created the fragment, so
     * every hook below runs there.
     */
    protected Handler mHandler = new Handler();
    private T4Service mT4Service;

    public T4DialogFragmentLegacy() {
        super();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart(), Binding service.");
        Intent t4Intent= new Intent(getActivity(), T4Service.class);
        // requireNonNull throws NullPointerException if the fragment has no activity when it
        // starts.
        Objects.requireNonNull(getActivity()).bindService(t4Intent, t4Connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mT4Service != null) {
            // Unregistered before unbinding, while the service reference is still held.
            mT4Service.host.unregisterHostServiceHandler(mHostServiceHandler);
        }

        Log.d(TAG, "onStop(), Unbinding service.");
        Objects.requireNonNull(getActivity()).unbindService(t4Connection);
        // Cleared here because an explicit unbind gets no onServiceDisconnected callback, so the
        // field would otherwise keep the old service.
        mT4Service = null;
    }

    protected void onServiceConnected() {
        Log.d(TAG, "onServiceConnected()");
        // Rechecked because this runs later from the Handler, and onStop may have cleared the
        // field in between.
        if (mT4Service != null) {
            mT4Service.host.registerHostServiceHandler(mHostServiceHandler);

        }
    }

    protected void onServiceDisconnected() {
    }

    protected void onServiceStateChanged(T4HostService.ServiceState newState) {
        Log.d(TAG, "onServiceStateChange(), NewState: " + newState);
    }

    /**
     * If we are not bound to our Service, this will always be null.
     * Important: Never keep a reference to this, always call getT4Service() when you need it.
     *
     * @return Service, or null.
     */
    protected final T4Service getT4Service() {
        return mT4Service;
    }

    private ServiceConnection t4Connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The cast only succeeds when the service runs in this process and returns its
            // LocalBinder.
            T4Service.LocalBinder serviceBinder = (T4Service.LocalBinder)binder;
            mT4Service = serviceBinder.getService();
            mHandler.post(T4DialogFragmentLegacy.this::onServiceConnected);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mT4Service = null;
            Log.d(TAG, "onServiceDisconnected()");
            mHandler.post(T4DialogFragmentLegacy.this::onServiceDisconnected);
        }
    };

    T4HostServiceHandler mHostServiceHandler = new T4HostServiceHandler() {
        @Override
        public void onNotification(MsgNotification msg) {

        }

        @Override
        public void onServiceStateChanged(T4HostService.ServiceState newState) {
            mHandler.post(() -> T4DialogFragmentLegacy.this.onServiceStateChanged(newState));
        }

        @Override
        public boolean isActiveUI() { return false; }
    };

}
