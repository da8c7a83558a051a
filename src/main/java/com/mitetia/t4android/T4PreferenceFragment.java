/*
 * Binds this preference fragment to the in-process T4Service for as long as it is started and
 * hands connection and state events to overridable hooks. onStart binds, and the ServiceConnection
 * stores the service and posts onServiceConnected, which registers mHostServiceHandler. onStop
 * unregisters that handler, unbinds and nulls the reference. State changes from the host arrive
 * through the same Handler, so subclass hooks all run on one thread.
 */
package com.mitetia.t4android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.mitetia.api.T4HostService;
import com.mitetia.api.T4HostServiceHandler;
import com.mitetia.connection.T4Service;
import com.mitetia.messages.MsgNotification;

import java.util.Objects;

public class T4PreferenceFragment extends PreferenceFragment {

    private final String TAG  = "T4PreferenceFragment";

    /**
     * The no-argument Handler ties posts to the Looper of the thread that constructed the
     * fragment.
     */
    protected Handler mHandler = new Handler();
    private T4Service mT4Service;

    public T4PreferenceFragment() {
        super();
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart(), Binding service.");
        Intent t4Intent= new Intent(getActivity(), T4Service.class);
        // Throws NullPointerException through requireNonNull if no activity is attached at start.
        Objects.requireNonNull(getActivity()).bindService(t4Intent, t4Connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mT4Service != null ) {
            // Done before unbinding, while the service reference can still reach its host.
            mT4Service.host.unregisterHostServiceHandler(mHostServiceHandler);
        }

        Log.d(TAG, "onStop(), Unbinding service.");
        Objects.requireNonNull(getActivity()).unbindService(t4Connection);
        // Nulled here because unbinding on purpose produces no onServiceDisconnected callback.
        mT4Service = null;
    }

    protected void onServiceConnected() {
        Log.d(TAG, "onServiceConnected()");
        // The posted hook can run after onStop has already cleared the field, hence the check.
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
            // Valid only for a service in this process that hands back its LocalBinder.
            T4Service.LocalBinder serviceBinder = (T4Service.LocalBinder)binder;
            mT4Service = serviceBinder.getService();
            mHandler.post(T4PreferenceFragment.this::onServiceConnected);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared before posting, so code running ahead of the hook sees no service.
            mT4Service = null;
            Log.d(TAG, "onServiceDisconnected()");
            mHandler.post(T4PreferenceFragment.this::onServiceDisconnected);
        }
    };

    T4HostServiceHandler mHostServiceHandler = new T4HostServiceHandler() {
        @Override
        public void onNotification(MsgNotification msg) {

        }

        @Override
        public void onServiceStateChanged(T4HostService.ServiceState newState) {
            mHandler.post(() -> T4PreferenceFragment.this.onServiceStateChanged(newState));
        }

        @Override
        public boolean isActiveUI() { return false; }
    };

}
