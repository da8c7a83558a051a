/*
 * Dialog fragment base that binds the T4Service through its host activity from onStart to onStop.
 * Connection and state callbacks are re-posted through mHandler to the thread that built the
 * fragment, and the host-service handler is registered once connected. Subclasses override the
 * protected hooks and reach the service through getT4Service.
 */
package com.mitetia.t4android;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import androidx.appcompat.app.AppCompatDialogFragment;

import com.mitetia.api.T4HostService.ServiceState;
import com.mitetia.api.T4HostServiceHandler;
import com.mitetia.connection.T4Service;
import com.mitetia.connection.T4Service.LocalBinder;
import com.mitetia.messages.MsgNotification;

import java.util.Objects;

public class T4DialogFragment extends AppCompatDialogFragment {

  private final String TAG = "T4DialogFragment";
  protected Handler mHandler = new Handler();
  private T4Service mT4Service;
  private ServiceConnection t4Connection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

      LocalBinder binder = (LocalBinder) service;
      mT4Service = binder.getService();
      // The field is set before the hook is posted, so getT4Service already returns the service
      // when onServiceConnected runs.
      mHandler.post(T4DialogFragment.this::onServiceConnected);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

      // Cleared immediately, before the hook is posted, so no code uses a service whose process
      // has gone.
      mT4Service = null;
      Log.d(TAG, "onServiceDisconnected()");
      mHandler.post(T4DialogFragment.this::onServiceDisconnected);
    }
  };
  T4HostServiceHandler mHostServiceHandler = new T4HostServiceHandler() {

    @Override
    public boolean isActiveUI() {
      // Always false: a dialog never reports itself to the host as the foreground screen.
      return false;
    }

    @Override
    public void onServiceStateChanged(final ServiceState serviceState) {
      mHandler.post(() -> T4DialogFragment.this.onServiceStateChanged(serviceState));
    }

    @Override
    public void onNotification(MsgNotification message) {
    }
  };

  @Override
  public void onStart() {
    super.onStart();
    Log.d(TAG, "onStart(), Binding service.");
    Intent intent = new Intent(getActivity(), T4Service.class);
    // requireNonNull throws if the fragment is not attached to an activity. The same holds for
    // unbinding in onStop.
    Objects.requireNonNull(getActivity()).bindService(intent, t4Connection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public void onStop() {
    super.onStop();
    // The handler is unregistered before unbinding, while the service reference is still
    // available.
    if (mT4Service != null) {
      mT4Service.host.unregisterHostServiceHandler(mHostServiceHandler);
    }
    Log.d(TAG, "onStop(), Unbinding service.");
    Objects.requireNonNull(getActivity()).unbindService(t4Connection);
    mT4Service = null;
  }

  /**
   * Hook run on the handler's thread after binding. Overrides should call super so that
   * state-change callbacks are registered.
   */
  protected void onServiceConnected() {
    Log.d(TAG, "onServiceConnected()");
    if (mT4Service != null) {
      mT4Service.host.registerHostServiceHandler(mHostServiceHandler);
    }
  }

  protected void onServiceDisconnected() {
  }

  protected void onServiceStateChanged(ServiceState newState) {
    Log.d(TAG, "onServiceStateChange(), NewState: " + newState);
  }

  protected final T4Service getT4Service() {
    return mT4Service;
  }
}
