/*
 * Base activity that ties each screen to the bound T4Service for as long as the screen is started:
 * it binds in onStart and unbinds in onStop. When the connection arrives, a service that is only
 * Created or Stopped sends the user back to login; otherwise the activity registers for host-state
 * and account callbacks. Those callbacks are re-posted through `handler`, so the UI work runs on
 * the main thread. Service-state changes either show or dismiss a reconnection spinner or trigger
 * `doLogout`. `doLogout` stops the service and restarts the login screen as a fresh task, carrying
 * along any navigation extras.
 */
package com.mitetia.t4android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.mitetia.api.T4HostService;
import com.mitetia.api.T4HostService.ServiceState;
import com.mitetia.api.T4HostServiceHandler;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.AccountData;
import com.mitetia.api.accounts.AccountDataHandler;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.connection.T4Service;
import com.mitetia.connection.T4Service.LocalBinder;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.LoginResult;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.messages.MsgNotification;
import com.mitetia.t4android.chart.settings.AppSettingsActivity;
import com.mitetia.t4android.login.LoginAccountsActivity;

import java.text.SimpleDateFormat;

public abstract class T4Activity extends AppCompatActivity {

  /**
   * Request code passed to startActivityForResult by openSettings.
   */
  private static final int APP_SETTINGS = 1;
  private static final int APP_SETTINGS_NEW = 11;

  /**
   * Intent extra keys for a deep-link target. They travel from this activity's intent to the login
   * screen through copyNavigationDetails.
   */
  public static final String NAVIGATE_TO_VIEW = "NAVIGATE_TO";
  public static final String NAVIGATE_TO_MARKET = "NAVIGATE_TO_MARKET";
  public static final String NAVIGATE_TO_ACCOUNT = "NAVIGATE_TO_ACCOUNT";

  public static final String NAVIGATE_TO_SERVER = "NAVIGATE_TO_SERVER";
  public static final String NAVIGATE_TO_FIRM = "NAVIGATE_TO_FIRM";
  public static final String NAVIGATE_TO_USERID = "NAVIGATE_TO_USERID";
  public static final String NAVIGATE_TO_USERNAME = "NAVIGATE_TO_USERNAME";

  /**
   * Intent extra key under which doLogout passes the integer value of a LoggedInElsewhere login
   * result to the login screen.
   */
  public static final String LOGINRESULT = "LOGINRESULT";
  protected T4Service mT4Service;
  protected Handler handler = new Handler();
  private AlertDialog mPendingAlertDialog = null;
  /**
   * True only between onResume and onPause; the host reads it through
   * mHostServiceHandler.isActiveUI to learn whether this screen is in the foreground.
   */
  private boolean mIsActive = false;
  private ServiceConnection t4Connection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      LocalBinder binder = (LocalBinder) service;
      mT4Service = binder.getService();

      ServiceState state = mT4Service.host.getServiceState();
      // A service that was never started or has already stopped has no session to show, so the
      // user is sent to login. The early return skips handler registration and the subclass hook
      // entirely.
      if ((state == ServiceState.Created || state == ServiceState.Stopped)) {
        Log.d("T4Activity", "ServiceConnection.onServiceConnected(), Service is not is a running state. (State: " + state + "), Diverting to login page.");
        doLogout();
        return;
      }
      T4Activity.this.onServiceConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      T4Activity.this.onServiceDisconnected();
    }
  };

  /**
   * The navigation keys are copied only when NAVIGATE_TO_VIEW is present; without it nothing is
   * copied. Each remaining key is copied only if the source has it, so keys absent from the source
   * are left as they are on the target.
   */
  public static void copyNavigationDetails(Intent source, Intent target) {
    if (source.hasExtra(NAVIGATE_TO_VIEW)) {
      target.putExtra(NAVIGATE_TO_VIEW, source.getStringExtra(NAVIGATE_TO_VIEW));

      if (source.hasExtra(NAVIGATE_TO_SERVER)) {
        target.putExtra(NAVIGATE_TO_SERVER, source.getStringExtra(NAVIGATE_TO_SERVER));
      }

      if (source.hasExtra(NAVIGATE_TO_FIRM)) {
        target.putExtra(NAVIGATE_TO_FIRM, source.getStringExtra(NAVIGATE_TO_FIRM));
      }

      if (source.hasExtra(NAVIGATE_TO_USERNAME)) {
        target.putExtra(NAVIGATE_TO_USERNAME, source.getStringExtra(NAVIGATE_TO_USERNAME));
      }

      if (source.hasExtra(NAVIGATE_TO_USERID)) {
        target.putExtra(NAVIGATE_TO_USERID, source.getStringExtra(NAVIGATE_TO_USERID));
      }

      if (source.hasExtra(NAVIGATE_TO_ACCOUNT)) {
        target.putExtra(NAVIGATE_TO_ACCOUNT, source.getStringExtra(NAVIGATE_TO_ACCOUNT));
      }

      if (source.hasExtra(NAVIGATE_TO_MARKET)) {
        target.putExtra(NAVIGATE_TO_MARKET, source.getStringExtra(NAVIGATE_TO_MARKET));
      }
    }
  }

  /**
   * Account callbacks are re-posted onto `handler`, whose no-argument constructor ties it to the
   * looper of the thread that built this activity, so the UI is updated on that thread.
   */
  private AccountDataHandler accountDataHandler = new AccountDataHandler() {

    @Override
    public void onActiveAccountChanged(Account acct) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          updateAccountDescription(acct);
        }
      });
    }

    @Override
    public void onAccountDetails(final Account acct) {
      // The field is read once into a local because onStop sets mT4Service to null; the null check
      // and the later use must see the same reference. Only details for the currently active
      // account refresh the description.
      T4Service service = mT4Service;
      if (service != null && acct.AccountID.equals(service.host.getAccountData().getActiveAccountID())) {
        Log.d(getTag(), "accountDataHandler.onAccountDetails()");

        handler.post(new Runnable() {
          @Override
          public void run() {
            updateAccountDescription(acct);
          }
        });
      }
    }

    @Override
    public void onAccountNotify(final Account acct, final String notifyText, final boolean importantNotification) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          T4Activity.this.onAccountNotify(acct, notifyText, importantNotification);
        }
      });
    }

    @Override
    public String getDescription() {
      return "T4Activity";
    }
  };

  /**
   * Registered with the host in onServiceConnected and unregistered in onStop. State changes and
   * notifications are forwarded to the activity's private handlers through `handler`.
   */
  T4HostServiceHandler mHostServiceHandler = new T4HostServiceHandler() {

    @Override
    public boolean isActiveUI() {
      return mIsActive;
    }

    @Override
    public void onServiceStateChanged(final T4HostService.ServiceState newState) {

      handler.post(new Runnable() {

        @Override
        public void run() {
          T4Activity.this.onServiceStateChanged(newState);
        }
      });
    }

    @Override
    public void onNotification(final MsgNotification message) {

      handler.post(new Runnable() {

        @Override
        public void run() {
          T4Activity.this.onNotification(message);
        }
      });
    }
  };
  private ProgressDialog mReconnectProgressDialog = null;

  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Makes the hardware volume keys adjust the media stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    onLoadLayout();
  }

  @Override
  protected void onPause() {
    super.onPause();
    mIsActive = false;
  }

  public void onResume() {
    super.onResume();
    mIsActive = true;
    // Re-evaluated on every resume, so a change to the setting takes effect when the user returns
    // to the screen.
    if (AppSettings.instance.BatteryAndBandwidth.PreventScreenDimming) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  public void onStart() {
    super.onStart();
    Log.d(getTag(), "onStart(), Binding service.");
    // BIND_AUTO_CREATE creates the service if it is not running. The connection then arrives
    // asynchronously in t4Connection.
    bindService(new Intent(this, T4Service.class), t4Connection, Context.BIND_AUTO_CREATE);
  }

  public void onStop() {
    super.onStop();

    // Dialogs are dismissed here so that none stays attached to a window that is going away.
    // onAccountNotify and showReconnectionProgressDialog keep the references that make this
    // possible.
    if (mPendingAlertDialog != null) {
      mPendingAlertDialog.dismiss();
      mPendingAlertDialog = null;
    }

    dismissReconnectionProgressDialog();

    // Settings are saved, and both handlers unregistered, while mT4Service is still set. The field
    // is cleared only after unbinding, so callbacks that are already posted see null and return
    // early.
    if (mT4Service != null && mT4Service.host.getUserData() != null) {
      mT4Service.host.getUserData().saveSettingsToServer();
    }

    if (mT4Service != null) {
      AccountData accountData = mT4Service.host.getAccountData();
      if (accountData != null) {
        accountData.unregisterForAccountData(accountDataHandler);
      }
    }

    if (mT4Service != null) {
      mT4Service.host.unregisterHostServiceHandler(mHostServiceHandler);
    }

    Log.d(getTag(), "onStop(), Unbinding service.");
    unbindService(t4Connection);
    mT4Service = null;
  }

  protected abstract String getTag();

  protected abstract void onLoadLayout();

  @Override
  public void setTitle(CharSequence title) {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(title);
      getSupportActionBar().setSubtitle("");
    }
  }

  public void setTitle(CharSequence title, CharSequence subtitle) {
    if (getSupportActionBar() != null) {
      getSupportActionBar().setTitle(title);
      getSupportActionBar().setSubtitle(subtitle);
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Refreshes the reconnection dialog whenever the options menu is built. The menu itself is
    // left for subclasses to fill.
    updateConnectionState();
    return true;
  }

  /**
   * No-op hook that subclasses override to show the active account. It is called after
   * registration and whenever the active account or its details change.
   */
  protected void updateAccountDescription(Account acct) {
  }

  private void onAccountNotify(Account acct, String notifyText, final boolean importantNotification) {
    // The message reads as "[time] - account number - display name: text", where the display form
    // comes from the AccountDisplay setting.
    SimpleDateFormat dateFormat = NDateTime.createDateFormat("M/d/yyyy h:m:s.S a");
    String formattedDateTime = NDateTime.now().toString(dateFormat);

    String msg = String.format("[%s] - %s - %s: %s", formattedDateTime, acct.AccountNumber, acct.getAccountDisplay(AppSettings.instance.AccountData.AccountDisplay), notifyText);

    // The dialog is stored so that onStop can dismiss it. A second notification replaces the
    // reference, so only the latest dialog is tracked; the OK button clears it.
    mPendingAlertDialog = new AlertDialog.Builder(this).setTitle("Alert!").setMessage(msg)
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            mPendingAlertDialog = null;
          }
        }).create();
    mPendingAlertDialog.show();
  }

  private void onNotification(MsgNotification message) {
    // Only important notifications that name neither an exchange nor a market are shown. This
    // dialog is not tracked, so onStop does not dismiss it.
    if (message.Important && message.ExchangeID.isEmpty() && message.MarketID.isEmpty()) {
      SimpleDateFormat dateFormat = NDateTime.createDateFormat("M/d/yyyy h:m:s.S a");
      String formattedDateTime = NDateTime.now().toString(dateFormat);

      String msg = String.format("[%s] - %s", formattedDateTime, message.Text);

      AlertDialog alertDialog = new AlertDialog.Builder(this).setTitle("Alert!").setMessage(msg)
          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          }).create();
      alertDialog.show();
    }
  }

  /**
   * The current state is applied before the handler is registered, so the screen reflects the
   * service at once rather than waiting for the next change. That call can itself end in doLogout.
   */
  protected void onServiceConnected() {
    if (mT4Service != null) {
      onServiceStateChanged(mT4Service.host.getServiceState());
      mT4Service.host.registerHostServiceHandler(mHostServiceHandler);

      AccountData accountData = mT4Service.host.getAccountData();
      if (accountData != null) {
        accountData.registerForAccountData(accountDataHandler);
        Log.d(getTag(), "onServiceConnected(), AccountDataHandler registered.");
        if (accountData.getActiveAccount() != null) {
          updateAccountDescription(accountData.getActiveAccount());
        }
      }
    }
  }

  /**
   * Only refreshes the dialog state. mT4Service is not cleared here and keeps the last reference
   * until onStop.
   */
  protected void onServiceDisconnected() {
    updateConnectionState();
  }

  protected void onServiceStateChanged(ServiceState newState) {

    if (mT4Service == null) {
      return;
    }

    // A missing last login response counts as Unknown, and Unknown leads to doLogout below just as
    // LoggedInElsewhere and LoginFailed do.
    LoginResult loginResult = LoginResult.Unknown;
    if (mT4Service.host.getLastLoginResponse() != null) {
      loginResult = mT4Service.host.getLastLoginResponse().Result;
    }

    Log.d(getTag(), "onServiceStateChange(), NewState: " + newState + ", LastLoginResult: " + loginResult);
    updateConnectionState();

    if (newState == ServiceState.LoginFailed ||
        (loginResult == LoginResult.LoggedInElsewhere || loginResult == LoginResult.Unknown)) {
      doLogout();
    }
  }

  /**
   * None logs out immediately. Every other option, Timer included, asks for confirmation first.
   */
  protected void logout(LogoutConfirmation logoutOption) {

    if (logoutOption == LogoutConfirmation.None) {
      doLogout();
    } else {
      new AlertDialog.Builder(this).setTitle(R.string.logout_alert_title).setMessage(R.string.logout_alert_msg)
          .setCancelable(true)

          .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              doLogout();
            }
          })

          .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
              // Declining to log out goes through doCancelLogout so that a cancelled reconnection
              // spinner can be restored.
              dialog.cancel();
              doCancelLogout();
            }
          }).create().show();
    }
  }

  /**
   * The spinner reference is still set when its cancel led here, since cancelling does not clear
   * the field. The spinner is rebuilt only if the service is still not Connected; with no spinner,
   * nothing happens.
   */
  private void doCancelLogout() {

    Log.d(getTag(), "doCancelLogout()");

    if (mReconnectProgressDialog != null) {
      mReconnectProgressDialog.dismiss();
      mReconnectProgressDialog = null;

      if (mT4Service != null && mT4Service.host.getServiceState() != com.mitetia.api.T4HostService.ServiceState.Connected) {
        showReconnectionProgressDialog();
      }
    }
  }

  protected void doLogout() {

    if (mT4Service != null) {
      // Settings are saved and the login response captured before stopSelf, while the host still
      // holds them.
      if (mT4Service.host.getUserData() != null) {
        mT4Service.host.getUserData().saveSettingsToServer();
      }
    }

    MsgLoginResponse2 loginResponse = null;
    if (mT4Service != null) {
      loginResponse = mT4Service.host.getLastLoginResponse();
      mT4Service.stopSelf();
    }

    Intent intent = new Intent(this, LoginAccountsActivity.class);

    // CLEAR_TASK together with NEW_TASK removes every activity in the current task, so the login
    // screen becomes the only one and Back cannot return to a logged-out screen.
    intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

    if (getIntent().hasExtra(T4Activity.NAVIGATE_TO_VIEW)) {
      Log.d("T4Activity", "onServiceConnected(), NAVIGATE_TO_VIEW: " + getIntent().getStringExtra(T4Activity.NAVIGATE_TO_VIEW) +
          ", NAVIGATE_TO_SERVER: " + getIntent().getStringExtra(T4Activity.NAVIGATE_TO_SERVER) +
          ", NAVIGATE_TO_FIRM: " + getIntent().getStringExtra(T4Activity.NAVIGATE_TO_FIRM) +
          ", NAVIGATE_TO_USERNAME: " + getIntent().getStringExtra(T4Activity.NAVIGATE_TO_USERNAME)
      );

      copyNavigationDetails(getIntent(), intent);
    }

    // Only the LoggedInElsewhere result is passed on, so the login screen can explain why the
    // session ended.
    if (loginResponse != null && loginResponse.Result == LoginResult.LoggedInElsewhere) {
      intent.putExtra(T4Activity.LOGINRESULT, loginResponse.Result.getValue());
    }

    startActivity(intent);
    finish();
  }

  protected void openSettings() {

    Intent intent = new Intent(this, AppSettingsActivity.class);

    startActivityForResult(intent, APP_SETTINGS);
  }

  /**
   * Chooses between an immediate logout and a confirmation dialog in logout().
   */
  protected enum LogoutConfirmation {
    None,
    Confirm,
    Timer
  }

  private void updateConnectionState() {
    try {
      if (mT4Service == null) {
        return;
      }

      ServiceState serviceState = mT4Service.host.getServiceState();
      LoginResult lastLoginResult = LoginResult.Unknown;

      if (mT4Service.host.getLastLoginResponse() != null) {
        lastLoginResult = mT4Service.host.getLastLoginResponse().Result;
      }

      // Being logged in elsewhere is treated as a failed login.
      if (lastLoginResult == LoginResult.LoggedInElsewhere) {
        serviceState = ServiceState.LoginFailed;
      }

      Log.d("T4Activity", "updateConnectionState(), state: " + serviceState.name());

      // Connected hides the spinner, and Disconnected or Stopped shows it. LoginFailed only logs,
      // and any other state leaves the dialog as it is.
      switch (serviceState) {

        case Connected:
          dismissReconnectionProgressDialog();
          break;

        case Disconnected:
        case Stopped:
          showReconnectionProgressDialog();
          break;

        case LoginFailed:
          Log.d(getTag(), "updateConnectionState(), [LoginFailed]");
          break;

        default:
          break;
      }
    } catch (Exception e) {
      Log.e(getTag(), "updateConnectionState(), Error" + e.toString());
    }
  }

  private void showReconnectionProgressDialog() {

    // Any earlier spinner is dismissed first, so at most one is ever showing and referenced.
    dismissReconnectionProgressDialog();
    mReconnectProgressDialog = new ProgressDialog(this);
    mReconnectProgressDialog.setMessage(getString(R.string.relogin_progress_label));
    // Back cancels the spinner, but a touch outside it does not. Cancelling opens the logout
    // confirmation.
    mReconnectProgressDialog.setCancelable(true);
    mReconnectProgressDialog.setCanceledOnTouchOutside(false);
    mReconnectProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    mReconnectProgressDialog.show();

    mReconnectProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

      @Override
      public void onCancel(DialogInterface dialog) {
        logout(LogoutConfirmation.Confirm);
      }
    });
  }

  private void dismissReconnectionProgressDialog() {

    if (mReconnectProgressDialog != null) {
      mReconnectProgressDialog.dismiss();
      mReconnectProgressDialog = null;
    }
  }
}
