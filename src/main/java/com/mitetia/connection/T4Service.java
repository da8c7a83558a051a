/*
 * Runs a T4HostService inside an Android service that clients can bind to and also start. The host
 * is initialized when the service is created, started with a login built from the start intent's
 * extras, and destroyed along with the service. Because Android calls onCreate before
 * onStartCommand, initialize runs before start. Before the host starts, crash reporting is set up
 * to send JSON reports to the chosen server.
 */
package com.mitetia.connection;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.mitetia.Log;
import com.mitetia.api.T4HostService;
import com.mitetia.api.UserLogin;
import com.mitetia.definitions.SimpleSignInMethod;
import com.mitetia.t4android.T4Application;

import org.acra.ACRA;
import org.acra.BuildConfig;
import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public class T4Service extends Service {
  private static final String TAG = "T4Service";

  public class LocalBinder extends Binder {
    /**
     * Bound clients in the same process get the service object itself, so they can use its public
     * host field directly.
     */
    public T4Service getService() {
      Log.d(TAG, "LocalBinder.getService()");

      // return this T4Service instance so client activities
      // can call public methods
      return T4Service.this;
    }
  }

  public final T4HostService host;

  public T4Service() {
    this.host = new T4HostService();
  }

  private final IBinder myBinder = new LocalBinder();
  /**
   * Set in onBind and cleared in onUnbind.
   */
  private boolean mBound = false;


  @Override
  public IBinder onBind(Intent intent) {
    Log.d(TAG, "onBind(), BOUND");
    mBound = true;
    return myBinder;
  }

  @Override
  public boolean onUnbind(Intent intent) {
    Log.d(TAG, "onUnbind(), UN-BOUND");
    mBound = false;
    return super.onUnbind(intent);
  }

  @Override
  public void onCreate() {
    super.onCreate();

    // initialize the host
    this.host.initialize();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    super.onStartCommand(intent, flags, startId);

    Log.d(TAG, "onStartCommand()");

    // With a null intent nothing is started, and the host stays only initialized.
    if (intent != null) {
      // A missing server index or sign-in method falls back to code 0, while missing string extras
      // come back null and are passed to UserLogin as they are.
      int serverIndex = intent.getIntExtra("saved_server", 0);
      ServerType serverType;
      serverType = ServerType.get(serverIndex);

      // retrieve the complete user login
      String firm = intent.getStringExtra("saved_firm");
      String username = intent.getStringExtra("saved_username");
      String password = intent.getStringExtra("saved_password");
      String newPassword = intent.getStringExtra("new_password");

      // get Simple Sign In Method
      SimpleSignInMethod simpleSignInMethod = SimpleSignInMethod.get(intent.getIntExtra("ssi_method", 0));

      // configure ACRA to send exceptions to the service
      configureCrashReporting(serverType);

      // create a user login instance
      UserLogin login = new UserLogin(serverType, firm, username, simpleSignInMethod, password, newPassword);

      // start the host
      this.host.start(login);
    }

    // The system will not recreate the service after killing it, so the host restarts only when a
    // new start intent supplies the login again.
    return START_NOT_STICKY;
  }

  /**
   * Only the first server URL is used, with "/Servers/Acra.aspx" appended; if the array is empty,
   * ACRA is never initialized.
   */
  public static void configureCrashReporting(ServerType serverType) {
    String[] urls = serverType.getUrls();
    if (urls.length > 0) {
      CoreConfigurationBuilder builder = new CoreConfigurationBuilder(T4Application.getContext());
      builder.setBuildConfigClass(BuildConfig.class).setReportFormat(StringFormat.JSON);
      builder
              .getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
              .setUri(urls[0] + "/Servers/Acra.aspx");
      builder
              .getPluginConfigurationBuilder(HttpSenderConfigurationBuilder.class)
              .setHttpMethod(HttpSender.Method.POST);
      ACRA.init(T4Application.instance(), builder);
    }
  }

  @Override
  public void onDestroy() {
    this.host.destroy();
  }
}
