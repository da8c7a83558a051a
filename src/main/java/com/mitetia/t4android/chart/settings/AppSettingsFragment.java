/*
 * Settings fragment that shows one group of AppSettings, chosen by a "config_id" argument. For the
 * general, notification, sound and market data groups it turns some preference edits into requests
 * to a bound T4Service: registering or removing PIN and fingerprint simple sign-in, switching
 * position update notifications, and pushing notification config changes. The service is bound in
 * onStart and released in onStop; once connected, the fragment registers as a message handler and
 * seeds settings from the last login response or messaging token. Each request records a
 * SettingsState and shows a delayed progress dialog, and onMessage matches the server reply
 * against that state to close the dialog, show a result alert and write the outcome back into
 * AppSettings. When the fragment reloads its own configurable, it raises the static
 * sUpdatingSharedPref flag so onSharedPreferenceChanged does not treat that refresh as a user
 * edit.
 */
package com.mitetia.t4android.chart.settings;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.biometric.BiometricManager;
import androidx.core.app.ActivityCompat;

import com.mitetia.Host;
import com.mitetia.Log;
import com.mitetia.api.UserData;
import com.mitetia.api.UserLogin;
import com.mitetia.api.user.notification.NotificationConfig;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.GeneralSettings;
import com.mitetia.application.settings.MarketDataSettings;
import com.mitetia.application.settings.NotificationSettings;
import com.mitetia.application.settings.PositionNotificationTapAction;
import com.mitetia.application.settings.SoundSettings;
import com.mitetia.connection.IMessageHandler;
import com.mitetia.connection.T4Service;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.LoginResult;
import com.mitetia.definitions.SimpleSignInMethod;
import com.mitetia.definitions.ThreeState;
import com.mitetia.messages.Message;
import com.mitetia.messages.MessageType;
import com.mitetia.messages.MsgChangeSSI;
import com.mitetia.messages.MsgChangeSSIResponse;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.messages.MsgUserMessagingToken;
import com.mitetia.t4android.R;
import com.mitetia.t4android.login.SSICreatePINActivity;
import com.mitetia.util.CryptoUtil;

import java.io.IOException;
import java.lang.reflect.Field;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.HashSet;

public class AppSettingsFragment extends SettingsFragment implements IMessageHandler {

    /**
     * Request code matched in onRequestPermissionsResult; results with any other code are ignored
     * here.
     */
    private static final int MY_PERMISSIONS_REQUEST_USE_FINGERPRINT = 99;

    private static final String TAG = "AppSettingsFragment";

    /**
     * Static, so it is shared by every instance of this fragment. While true,
     * onSharedPreferenceChanged returns before acting, so a reload through setConfigurable is not
     * sent to the server as if the user had changed a value.
     */
    private static boolean sUpdatingSharedPref;

    /**
     * Only one progress dialog is tracked at a time; displayProgressDialog closes the previous one
     * before creating a new one.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Set when the service connection reports the binder and cleared in onStop and
     * onServiceDisconnected; every request method returns early while it is null.
     */
    protected T4Service mT4Service;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment. Service callbacks and onMessage route dialog and settings work through
     * it.
     */
    protected Handler mHandler = new Handler();

    /**
     * Set by an AlertVolume edit and cleared once delayedUpdateNotificationConfig has sent the new
     * volume; while it is false the delayed checks stop reposting.
     */
    private boolean mAudioVolumeChanged = false;
    /**
     * Most recent result alert; onStop dismisses it so it does not outlive the screen.
     */
    private AlertDialog mAlertDialog = null;

    /**
     * Which server request is outstanding. onMessage uses it to choose the alert text and resets
     * it to None once the reply is handled.
     */
    private SettingsState mState = SettingsState.None;

    /**
     * Time of the latest AlertVolume edit. It starts at MaxValue but is only read after an edit
     * has set it.
     */
    private NDateTime mVolumeChangedAt = NDateTime.MaxValue;

    /**
     * Must be paired with endUpdateSharedPref around each setConfigurable call that only refreshes
     * values; otherwise later user edits would be ignored.
     */
    private static void beginUpdateSharedPref() {
        sUpdatingSharedPref = true;
    }
    private static void endUpdateSharedPref() {
        sUpdatingSharedPref = false;
    }

    /**
     * Resolves the "config_id" argument to one AppSettings group and binds it with
     * setConfigurable. getArguments() must not be null. A missing id falls back to the General id,
     * and an id that matches no group leaves no configurable set.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Keeps this fragment instance, along with its state and pending handler posts, across
        // configuration changes such as rotation.
        setRetainInstance(true);

        String configID = getArguments().getString("config_id", AppSettings.instance.General.configID());
        if (configID.equals(AppSettings.instance.General.configID())) {
            // Only the General, Sounds and Notifications groups are loaded with the flag raised,
            // because only those groups (and MarketData) have keys that onSharedPreferenceChanged
            // acts on.
            beginUpdateSharedPref();
            setConfigurable(AppSettings.instance.General);
            endUpdateSharedPref();
        }
        else if (configID.equals(AppSettings.instance.MarketData.configID())) {
            setConfigurable(AppSettings.instance.MarketData);
        }
        else if (configID.equals(AppSettings.instance.AccountData.configID())) {
            setConfigurable(AppSettings.instance.AccountData);
        }
        else if (configID.equals(AppSettings.instance.Contract.configID())) {
            setConfigurable(AppSettings.instance.Contract);
        }
        else if (configID.equals(AppSettings.instance.Tap2Trade.configID())) {
            setConfigurable(AppSettings.instance.Tap2Trade);
        }
        else if (configID.equals(AppSettings.instance.DisplayLight.configID())) {
            setConfigurable(AppSettings.instance.DisplayLight);
        }
        else if (configID.equals(AppSettings.instance.DisplayDark.configID())) {
            setConfigurable(AppSettings.instance.DisplayDark);
        }
        else if (configID.equals(AppSettings.instance.Sounds.configID())) {
            beginUpdateSharedPref();
            setConfigurable(AppSettings.instance.Sounds);
            endUpdateSharedPref();
        }
        else if (configID.equals(AppSettings.instance.Notifications.configID())) {
            beginUpdateSharedPref();
            setConfigurable(AppSettings.instance.Notifications);
            endUpdateSharedPref();
        }
        else if (configID.equals(AppSettings.instance.BatteryAndBandwidth.configID())) {
            setConfigurable(AppSettings.instance.BatteryAndBandwidth);
        }
    }

    /**
     * Recomputes the fingerprint capability flags for the General group after the fingerprint
     * permission request. Without API level M, without the fingerprint feature, or without the
     * granted permission, both flags become false. Otherwise they come from FingerprintManager's
     * hardware and enrollment checks, and the group is reloaded with the update flag raised.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_USE_FINGERPRINT: {
                if (getConfigurable() == AppSettings.instance.General) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
                            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
                                AppSettings.instance.General.DeviceFingerprintReader = false;
                                AppSettings.instance.General.DeviceFingerprintRegistered = false;
                            } else {
                                FingerprintManager fingerprintManager = (FingerprintManager) getContext().getSystemService(Context.FINGERPRINT_SERVICE);
                                AppSettings.instance.General.DeviceFingerprintReader = fingerprintManager.isHardwareDetected();
                                AppSettings.instance.General.DeviceFingerprintRegistered = fingerprintManager.hasEnrolledFingerprints();
                            }
                        } else {
                            AppSettings.instance.General.DeviceFingerprintReader = false;
                            AppSettings.instance.General.DeviceFingerprintRegistered = false;
                        }
                    } else {
                        AppSettings.instance.General.DeviceFingerprintReader = false;
                        AppSettings.instance.General.DeviceFingerprintRegistered = false;
                    }
                    beginUpdateSharedPref();
                    setConfigurable(AppSettings.instance.General);
                    endUpdateSharedPref();
                }
                break;
            }
        }
    }

    /**
     * Binds T4Service with BIND_AUTO_CREATE, which starts the service if needed. The binder comes
     * back asynchronously through t4Connection.
     */
    @Override
    public void onStart() {
        super.onStart();

        Log.d(TAG, "onStart(), Binding service.");
        Intent t4Service = new Intent(getActivity(), T4Service.class);
        getActivity().bindService(t4Service, t4Connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Undoes onStart. The message handler is removed before the service reference is dropped,
     * because unregistering needs mT4Service. Any open alert and progress dialog are then closed.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (mT4Service != null)
            mT4Service.host.unregisterMessagehandler(this);

        Log.d(TAG, "onStop(), Unbinding service.");
        getActivity().unbindService(t4Connection);
        mT4Service = null;

        // Runs on every stop, whichever settings group was shown.
        AppSettings.settingsUpdated(false);

        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        closeProgressDialog();
    }

    /**
     * For the General group, refreshes DeviceFingerprintReader and DeviceFingerprintRegistered
     * from BiometricManager each time the screen resumes. No hardware or unavailable hardware
     * clears both flags, no enrolled biometrics sets only the reader flag, and success sets both.
     * Any other result leaves the previous values in place.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getConfigurable() == AppSettings.instance.General) {
            BiometricManager biometricManager = BiometricManager.from(getContext());
            biometricManager.canAuthenticate();
            switch (biometricManager.canAuthenticate()) {
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE: {
                    AppSettings.instance.General.DeviceFingerprintReader = false;
                    AppSettings.instance.General.DeviceFingerprintRegistered = false;
                    break;
                }

                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: {
                    AppSettings.instance.General.DeviceFingerprintReader = true;
                    AppSettings.instance.General.DeviceFingerprintRegistered = false;
                    break;
                }

                case BiometricManager.BIOMETRIC_SUCCESS: {
                    AppSettings.instance.General.DeviceFingerprintReader = true;
                    AppSettings.instance.General.DeviceFingerprintRegistered = true;
                    break;
                }
            }

            // The General group is reloaded even if no flag changed; the raised flag keeps that
            // reload from being handled as an edit.
            beginUpdateSharedPref();
            setConfigurable(AppSettings.instance.General);
            endUpdateSharedPref();
        }
    }

    /**
     * Reacts to user edits of specific keys, but only when the shown configurable is of the
     * matching type and the update flag is down. A key may include a ";"-separated field name; the
     * part after the first ";" is looked up as a public field of the configurable class by
     * reflection. For example, "a;UsePINCode" splits into ["a", "UsePINCode"] and finds the
     * UsePINCode field. Keys with no ";" or an unknown field do nothing in the branches that use
     * this lookup.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (sUpdatingSharedPref || key == null)
            return;

        // contains() can match more keys than the one named, so the branch also checks the
        // reflected field's name before sending anything.
        if ((getConfigurable() instanceof GeneralSettings) &&
           (key.contains("UsePINCode") || key.contains("UseFingerprint") || key.contains("NoPromptSSI"))) {
            String[] parts = key.split(";");
            Field field = null;
            Configurable configurable = getConfigurable();
            if (parts.length >= 2) {
                try {
                    // getField only finds public fields, inherited ones included. A missing field
                    // is logged and leaves field null, so none of the branches below run.
                    field = configurable.getClass().getField(parts[1]);
                } catch (NoSuchFieldException e) {
                    Log.e(TAG, "onSharedPreferenceChanged(), Error getting field. key: " + key, e);
                }
            }

            if (field != null && field.getName().equalsIgnoreCase("UsePINCode")) {
                // The new value has already been read into AppSettings.instance.General by the
                // time this runs. The branches act on that field, not on the preference value.
                if (AppSettings.instance.General.UsePINCode == false) {
                    Log.d(TAG, "onSharedPreferenceChanged(), Disable PIN code.");
                    disablePINLogin();
                } else {
                    Log.d(TAG, "onSharedPreferenceChanged(), Enable PIN code.");
                    enablePINLogin();
                }
            }
            else if (field != null && field.getName().equalsIgnoreCase("UseFingerprint")) {
                if (AppSettings.instance.General.UseFingerprint == false) {
                    Log.d(TAG, "onSharedPreferenceChanged(), Disable fingerprint.");
                    disableFingerprintLogin();
                } else {
                    Log.d(TAG, "onSharedPreferenceChanged(), Enable fingerprint.");
                    // Fingerprint registration is attempted only on API level M and above, because
                    // enableFingerprintLogin uses KeyGenParameterSpec, which that level
                    // introduced.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        enableFingerprintLogin();
                    }
                }
            }
            else if (field != null && field.getName().equalsIgnoreCase("NoPromptSSI")) {
                // Nothing is stored while the service is unbound or no user data is loaded, so the
                // change is not sent.
                if (mT4Service != null && mT4Service.host.getUserData() != null) {
                    UserLogin login = mT4Service.host.getUserData().getUserLogin();
                    // Value is inverted here
                    boolean promptUserForSSI = !sharedPreferences.getBoolean(key, false);
                    Log.d(TAG, "onSharedPreferencesChanged(), setting prompt SSI: " + promptUserForSSI);
                    UserData.setPromptUserToSetupSSI(login, promptUserForSSI);
                }
            }
        }
        else if ((getConfigurable() instanceof NotificationSettings) && 
                 key.contains("EnablePositionUpdateNotifications")) {
            String[] parts = key.split(";");
            Field field = null;
            Configurable configurable = getConfigurable();
            if (parts.length >= 2) {
                try {
                    field = configurable.getClass().getField(parts[1]);
                } catch (NoSuchFieldException e) {
                    Log.e(TAG, "onSharedPreferenceChanged(), Error getting field. key: " + key, e);
                }
            }

            // When turned on, the user's notification config gets the current fill sound, volume
            // and implied spread setting before enablePositionUpdateNotifications is called. A
            // disabled OnFill sound is stored as an empty file name.
            if (field != null && field.getName().equalsIgnoreCase("EnablePositionUpdateNotifications")) {
                if (AppSettings.instance.Notifications.EnablePositionUpdateNotifications == false) {
                    Log.d(TAG, "onSharedPreferenceChanged(), Disable position update notifications.");
                    disablePositionUpdateNotifications();
                } else {
                    Log.d(TAG, "onSharedPreferenceChanged(), Enable position update notifications.");
                    // The config is edited in place, so the values set below are the ones the
                    // service holds when it later sends the config.
                    NotificationConfig nc = getUsersNotificationConfig();
                    if (nc != null) {
                        if (AppSettings.instance.Sounds.OnFill.Enabled)
                            nc.fillSound = AppSettings.instance.Sounds.OnFill.AudioFile;
                        else
                            nc.fillSound = "";
                        nc.fillSoundVolume = AppSettings.instance.Sounds.AlertVolume;
                        nc.implySpreadPositions = AppSettings.instance.MarketData.ImpliedSpreadPositions;
                    }
                    enablePositionUpdateNotifications();
                }
            }
        } else if ((getConfigurable() instanceof NotificationSettings) &&
                key.contains("PositionUpdateNotificationAccounts")) {
            String[] parts = key.split(";");
            Field field = null;
            Configurable configurable = getConfigurable();
            if (parts.length >= 2) {
                try {
                    field = configurable.getClass().getField(parts[1]);
                } catch (NoSuchFieldException e) {
                    Log.e(TAG, "onSharedPreferenceChanged(), Error getting field. key: " + key, e);
                }
            }

            // An empty account set is sent as all = true with a null include list, and any other
            // set as all = false with a copy of its accounts. onServiceConnected maps this back to
            // a set the same way.
            if (field != null && field.getName().equalsIgnoreCase("PositionUpdateNotificationAccounts")) {
                Log.d(TAG, "onSharedPreferenceChanged(), Update notification accounts.");
                NotificationConfig nc = getUsersNotificationConfig();
                if (nc != null) {
                    if (AppSettings.instance.Notifications.PositionUpdateNotificationAccounts.size() == 0) {
                        nc.accounts.all = true;
                        nc.accounts.include = null;
                    } else {
                        nc.accounts.all = false;
                        nc.accounts.include = new ArrayList<>(AppSettings.instance.Notifications.PositionUpdateNotificationAccounts);
                    }

                    // Not silent, so a progress dialog is shown and the state becomes
                    // UpdateNotificationSettings.
                    updateNotificationConfig(nc, false);
                }
            }
        } else if ((getConfigurable() instanceof NotificationSettings) &&
                key.contains("PositionNotificationOnTapAction")) {
            // This branch does not do the reflected field check; any key containing the name
            // updates the tap action and sends it silently.
            NotificationConfig nc = getUsersNotificationConfig();
            if (nc != null) {
                nc.onPositionTap = AppSettings.instance.Notifications.PositionNotificationOnTapAction;
                updateNotificationConfig(nc, true);
            }
        }

        else if ((getConfigurable() instanceof MarketDataSettings) &&
                key.contains("ImpliedSpreadPositions")) {

            // Sends the implied spread setting silently whenever it changes, whether or not
            // position notifications are enabled.
            NotificationConfig nc = getUsersNotificationConfig();
            if (nc != null) {
                nc.implySpreadPositions = AppSettings.instance.MarketData.ImpliedSpreadPositions;
                updateNotificationConfig(nc, true);
            }
        }

        else if ((getConfigurable() instanceof SoundSettings) && key.contains("OnFill")) {
            // OnFill sound changes reach the notification config only while position update
            // notifications are enabled. The same fill sound rule is used as in the enable branch
            // above.
            if (AppSettings.instance.Notifications.EnablePositionUpdateNotifications) {
                NotificationConfig nc = getUsersNotificationConfig();
                if (nc != null) {
                    if (AppSettings.instance.Sounds.OnFill.Enabled)
                        nc.fillSound = AppSettings.instance.Sounds.OnFill.AudioFile;
                    else
                        nc.fillSound = "";
                    nc.fillSoundVolume = AppSettings.instance.Sounds.AlertVolume;
                    nc.implySpreadPositions = AppSettings.instance.MarketData.ImpliedSpreadPositions;
                    updateNotificationConfig(nc, true);
                }
            }
        } else if ((getConfigurable() instanceof SoundSettings) && key.contains("AlertVolume")) {
            // A volume slider can fire many changes in a row, so only the final value is sent
            // after edits stop; delayedUpdateNotificationConfig does the waiting.
            if (AppSettings.instance.Notifications.EnablePositionUpdateNotifications) {
                // Keep track for the purpose of updating audio volume on notifications.
                // After all edits have completed, update notification config with new audio volume.
                mAudioVolumeChanged = true;
                mVolumeChangedAt = NDateTime.now();
                // In a moment, we'll post making sure that another edit hasn't occurred.
                mHandler.postDelayed(this::delayedUpdateNotificationConfig, 200);
            }
        }
    }

    /**
     * Sends the alert volume once no edit has arrived for more than 200 ms; otherwise it checks
     * again 200 ms later. For example, with edits at t=0 and t=150 ms: the check at 200 sees 50 ms
     * and reposts to 400; the check at 350 sees exactly 200 ms, which is not more than 200, and
     * reposts; the check at 400 sees 250 ms, sends and clears the flag. The check at 550 then
     * finds the flag false and stops.
     */
    private void delayedUpdateNotificationConfig() {
        if(mAudioVolumeChanged) {
            if (NDateTime.now().Subtract(mVolumeChangedAt).getTotalMilliseconds() > 200) {
                mAudioVolumeChanged = false;
                try {
                    NotificationConfig nc = getUsersNotificationConfig();
                    if (nc != null) {
                        nc.fillSoundVolume = AppSettings.instance.Sounds.AlertVolume;
                        updateNotificationConfig(nc, true);
                    }
                } catch(Exception e) {
                    // Any failure is only logged; the flag has already been cleared, so no retry
                    // is scheduled.
                    Log.e(TAG, "onSharedPreferenceChanged(), Error while attempting to save audio volume to notification settings.");
                }
            } else {
                // Make sure no other edits have occurred before updating notification config.
                mHandler.postDelayed(this::delayedUpdateNotificationConfig, 200);
            }
        }
    }

    /**
     * Returns null only while the service is unbound. When bound, it reads through host user data
     * without null checks.
     */
    private NotificationConfig getUsersNotificationConfig() {
        if (mT4Service != null)
          return mT4Service.host.getUserData().getUser().getUserNotificationConfig();
        return null;
    }

    /**
     * Receives the local binder from bindService in onStart. The fragment's onServiceConnected and
     * onServiceDisconnected are posted to mHandler instead of being called directly.
     */
    private ServiceConnection t4Connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast holds only because T4Service runs in this process and returns its
            // LocalBinder.
            T4Service.LocalBinder binder = (T4Service.LocalBinder) service;
            mT4Service = binder.getService();
            mHandler.post( AppSettingsFragment.this::onServiceConnected);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The reference is cleared before the posted onServiceDisconnected runs, so that
            // method finds it null and has nothing to unregister.
            mT4Service = null;
            Log.d(TAG, "onServiceDisconnected()");
            mHandler.post( () -> { AppSettingsFragment.this.onServiceDisconnected(); });
        }
    };

    /**
     * Registers for server messages, then seeds settings from data the service already holds. For
     * General, an authorized device triggers requestSSIMethods, whose reply fills in the PIN and
     * fingerprint settings in onMessage. An unauthorized device only copies the changed
     * authorization flag and reloads. For Notifications, a successful messaging token sets the
     * enabled flag, account set and tap action.
     */
    @Override
    protected void onServiceConnected() {
        Log.d(TAG, "onServiceConnected()");

        if (mT4Service != null)
            mT4Service.host.registerMessageHandler(this);

        if (mT4Service != null) {
            if (getConfigurable() == AppSettings.instance.General) {
                MsgLoginResponse2 loginResponse = mT4Service.host.getLastLoginResponse();
                if (loginResponse != null) {
                    if (loginResponse.DeviceAuthorized) {
                        // The authorized path does not reload the General screen here; the reload
                        // happens when the ChangeSSIResponse arrives.
                        AppSettings.instance.General.Device2FAAuthorized = loginResponse.DeviceAuthorized;

                        requestSSIMethods();
                    } else if (AppSettings.instance.General.Device2FAAuthorized != loginResponse.DeviceAuthorized
                            && getConfigurable() == AppSettings.instance.General) {
                        // disable shared preference changed listener while updating shared preference
                        AppSettings.instance.General.Device2FAAuthorized = loginResponse.DeviceAuthorized;
                        beginUpdateSharedPref();
                        setConfigurable(AppSettings.instance.General, true);
                        endUpdateSharedPref();
                    }
                }
            }

            if (getConfigurable() == AppSettings.instance.Notifications) {
                if (mT4Service.host.getUserData() != null && mT4Service.host.getUserData().getUser() != null) {
                    MsgUserMessagingToken umt = mT4Service.host.getUserData().getUser().getUserMessagingToken();
                    if(umt != null && umt.Success == true) {
                        AppSettings.instance.Notifications.EnablePositionUpdateNotifications = umt.DeliverPositionUpdates.equals(ThreeState.True);

                        NotificationConfig nc = mT4Service.host.getUserData().getUser().getUserNotificationConfig();
                        if(nc != null) {
                            // Accounts are listed only when the config says not all and gives a
                            // list. In every other case an empty set is stored, and the edit
                            // handler treats an empty set as all accounts.
                            if (!nc.accounts.all && nc.accounts.include != null) {
                                AppSettings.instance.Notifications.PositionUpdateNotificationAccounts = new HashSet<>(nc.accounts.include);
                            } else {
                                AppSettings.instance.Notifications.PositionUpdateNotificationAccounts = new HashSet<>();
                            }
                            AppSettings.instance.Notifications.PositionNotificationOnTapAction = nc.onPositionTap;
                        } else {
                            AppSettings.instance.Notifications.PositionUpdateNotificationAccounts = new HashSet<>();
                            // With no config on the server side, the tap action falls back to
                            // RecentFills.
                            AppSettings.instance.Notifications.PositionNotificationOnTapAction = PositionNotificationTapAction.RecentFills;
                        }

                        // disable shared preference changed listener while updating shared preference
                        beginUpdateSharedPref();
                        setConfigurable(AppSettings.instance.Notifications, true);
                        endUpdateSharedPref();
                    }
                }
            }
        }
    }

    @Override
    protected void onServiceDisconnected() {
        if (mT4Service != null)
            mT4Service.host.unregisterMessagehandler(this);
    }

    /**
     * Handles ChangeSSIResponse and UserMessagingToken replies and ignores other message types.
     * Nothing is done once the activity is gone or finishing. UI work is posted to mHandler, and
     * the posts run in the order they were made, so closing the progress dialog and showing an
     * alert come before the settings reload posted at the end.
     */
    @Override
    public void onMessage(Message msg) {
        if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed())
            return;

        try {
            if (msg.getMessageType() == MessageType.ChangeSSIResponse) {
                MsgChangeSSIResponse mcssir = (MsgChangeSSIResponse)msg;
                // On success, every pending SSI state goes back to None and its progress dialog
                // closes. Only PIN and fingerprint setup add a completion alert; the other states
                // close quietly.
                if (mcssir.Result == LoginResult.Success) {
                    if (mState == SettingsState.RequestMethods) {
                        mHandler.post(() -> {
                            try {
                                mState = SettingsState.None;
                                closeProgressDialog();
                            } catch (Exception e) {
                                Log.e(TAG, "onMessage().run(), Error handling message.", e);
                                return;
                            }
                        });
                    } else if (mState == SettingsState.SettingPIN) {
                        mHandler.post(() -> {
                            try {
                                mState = SettingsState.None;
                                closeProgressDialog();

                                mAlertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.setup_ssi_pin_code_complete_title)
                                        .setMessage(R.string.setup_ssi_pin_code_complete_msg)
                                        .setIcon(R.drawable.ic_ssi_setup_pin_code)
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            } catch (Exception e) {
                                Log.e(TAG, "onMessage().run(), Error handling message.", e);
                                return;
                            }
                        });
                    } else if (mState == SettingsState.RemovePIN) {
                        mHandler.post(() -> {
                            try {
                                mState = SettingsState.None;
                                closeProgressDialog();
                            } catch (Exception e) {
                                Log.e(TAG, "onMessage().run(), Error handling message.", e);
                                return;
                            }
                        });
                    } else if (mState == SettingsState.SettingFingerprint) {
                        mHandler.post(() -> {
                            try {
                                mState = SettingsState.None;
                                closeProgressDialog();

                                mAlertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(R.string.setup_ssi_fingerprint_complete_title)
                                        .setMessage(R.string.setup_ssi_fingerprint_complete_msg)
                                        .setIcon(R.drawable.ic_fp_40px)
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            } catch (Exception e) {
                                Log.e(TAG, "onMessage().run(), Error handling message.", e);
                                return;
                            }
                        });
                    } else if (mState == SettingsState.RemoveFingerprint) {
                        mHandler.post(() -> {
                            try {
                                mState = SettingsState.None;
                                closeProgressDialog();
                            } catch (Exception e) {
                                Log.e(TAG, "onMessage().run(), Error handling message.", e);
                                return;
                            }
                        });
                    }
                } else if (mcssir.Result == LoginResult.PasswordExpired && mState == SettingsState.SettingPIN) {
                    mHandler.post(() -> {
                        try {
                            closeProgressDialog();
                            displayPINChangeActivity();
                        } catch (Exception e) {
                            Log.e(TAG, "onMessage().run(), Error handling message.", e);
                            return;
                        }
                    });
                } else {
                    // Only the four set and remove states have failure texts. For RequestMethods
                    // or None both ids stay 0, so no alert is shown and the state is not reset in
                    // this branch.
                    int msgTitle = 0, msgText = 0;
                    switch (mState) {
                        case SettingPIN: {
                            msgTitle = R.string.setup_ssi_pin_code_failed_title;
                            msgText = R.string.setup_ssi_pin_code_failed_msg;
                            break;
                        }
                        case RemovePIN: {
                            msgTitle = R.string.disable_ssi_pin_code_failed_title;
                            msgText = R.string.disable_ssi_pin_code_failed_msg;
                            break;
                        }
                        case SettingFingerprint: {
                            msgTitle = R.string.setup_ssi_fingerprint_failed_title;
                            msgText = R.string.setup_ssi_fingerprint_failed_msg;
                            break;
                        }
                        case RemoveFingerprint: {
                            msgTitle = R.string.disable_ssi_fingerprint_failed_title;
                            msgText = R.string.disable_ssi_fingerprint_failed_msg;
                            break;
                        }
                    }

                    if (msgTitle != 0) {
                        final int mt2 = msgTitle, mtext2 = msgText;
                        mHandler.post(() -> {
                            try {
                                mState = SettingsState.None;
                                closeProgressDialog();

                                mAlertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(mt2).setMessage(mtext2)
                                        .setIcon(R.drawable.ic_dialog_warning)
                                        .setCancelable(false)
                                        .setPositiveButton(android.R.string.ok, null)
                                        .show();
                            } catch (Exception e) {
                                Log.e(TAG, "onMessage().run(), Error handling message.", e);
                                return;
                            }
                        });
                    }
                }

                // Runs for every ChangeSSIResponse, whatever its result. The PIN and fingerprint
                // switches are rebuilt from the SSIMethods list the server returned, and
                // NoPromptSSI is rebuilt as the inverse of the stored prompt flag.
                mHandler.post(() -> {
                    AppSettings.instance.General.UsePINCode = mcssir.SSIMethods.contains(SimpleSignInMethod.PIN);
                    AppSettings.instance.General.UseFingerprint = mcssir.SSIMethods.contains(SimpleSignInMethod.Bio);
                    // Store inverted value.
                    if (mT4Service != null && mT4Service.host.getUserData() != null) {
                        UserLogin login = mT4Service.host.getUserData().getUserLogin();
                        if (login != null) {
                            boolean promptUserForSSI = UserData.getPromptUserToSetupSSI(login);
                            AppSettings.instance.General.NoPromptSSI = !promptUserForSSI;
                        }
                    }

                    // The values are written to AppSettings in every case, but the screen is
                    // reloaded only when the General group is shown.
                    if (getConfigurable() == AppSettings.instance.General) {
                        // disable shared preference changed listener while updating shared preference
                        beginUpdateSharedPref();
                        Log.d(TAG, "onMessage(), Updating General Settings *** UsePINCode: " +
                                AppSettings.instance.General.UsePINCode + ", UseFingerprint: " +
                                AppSettings.instance.General.UseFingerprint + ", NoPromptSSI: " +
                                AppSettings.instance.General.NoPromptSSI);
                        setConfigurable(AppSettings.instance.General, true);
                        endUpdateSharedPref();
                    }
                });
            } else if (msg.getMessageType() == MessageType.UserMessagingToken) {
                // Completion texts are chosen only when the state matches the delivered setting,
                // for example EnablePositionNotifications with DeliverPositionUpdates True. The
                // icon stays 0 on success; the warning icon is set only when the reply reports
                // failure.
                MsgUserMessagingToken umt = (MsgUserMessagingToken) msg;
                int msgTitle = 0, msgText = 0, icon = 0;
                if(umt.Success) {
                    if (mState == SettingsState.EnablePositionNotifications && umt.DeliverPositionUpdates.equals(ThreeState.True)) {
                        msgTitle = R.string.enable_position_notifications_complete_title;
                        msgText = R.string.enable_position_notifications_complete_msg;
                    } else if(mState == SettingsState.DisablePositionNotifications && umt.DeliverPositionUpdates.equals(ThreeState.False)) {
                        msgTitle = R.string.disable_position_notifications_complete_title;
                        msgText = R.string.disable_position_notifications_complete_msg;
                    }
                } else {
                    icon = R.drawable.ic_dialog_warning;

                    if(mState == SettingsState.EnablePositionNotifications) {
                        msgTitle = R.string.enable_position_notifications_failed_title;
                        msgText = R.string.enable_position_notifications_failed_msg;
                    }
                    else if(mState == SettingsState.DisablePositionNotifications) {
                        msgTitle = R.string.disable_position_notifications_failed_title;
                        msgText = R.string.disable_position_notifications_failed_msg;
                    }
                }

                // The state is reset and the progress dialog closed for every token reply,
                // including the quiet cases where no alert follows.
                mHandler.post(() -> {
                    try {
                        mState = SettingsState.None;
                        closeProgressDialog();
                    }catch(Exception e) {
                        Log.e(TAG, "onMessage().run(), Error closing progress dialog.", e);
                    }
                });

                if (msgTitle != 0) {
                    final int mt = msgTitle, mtext = msgText, micon = icon;
                    mHandler.post(() -> {
                        try {
                            mAlertDialog = new AlertDialog.Builder(getActivity())
                                    .setTitle(mt).setMessage(mtext)
                                    .setIcon(micon)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, null)
                                    .show();
                        } catch (Exception e) {
                            Log.e(TAG, "onMessage().run(), Error handling message.", e);
                            return;
                        }
                    });
                }

                // Only successful replies change the enabled flag, so after a failure the stored
                // value and the screen keep their previous values.
                if(umt.Success == true) {
                    mHandler.post(() -> {
                        AppSettings.instance.Notifications.EnablePositionUpdateNotifications = umt.DeliverPositionUpdates.equals(ThreeState.True);

                        if (getConfigurable() == AppSettings.instance.Notifications) {
                            // disable shared preference changed listener while updating shared preference
                            beginUpdateSharedPref();
                            Log.d(TAG, "onMessage(), Updating Alert Settings *** EnablePositionUpdateNotifications: " +
                                    AppSettings.instance.Notifications.EnablePositionUpdateNotifications);
                            setConfigurable(AppSettings.instance.Notifications, true);
                            endUpdateSharedPref();
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "onMessage().run(), Error handling message.", e);
            return;
        }
    }

    /**
     * The "needs_activation" extra is set to true; SSICreatePINActivity reads that extra.
     */
    private void displayPINChangeActivity() {
        Intent intent = new Intent(getActivity(), SSICreatePINActivity.class);
        intent.putExtra("needs_activation", true);
        startActivity(intent);
    }

    /**
     * Sends a MsgChangeSSI that carries only the user and device ids, with no method to register
     * or remove. The state becomes RequestMethods so that onMessage closes the "preparing" dialog
     * and reloads General from the returned SSIMethods.
     */
    private void requestSSIMethods() {
        if (mT4Service == null || mT4Service.host.getUserData() == null)
            return;

        displayProgressDialog(getString(R.string.prefs_general_preparing));

        MsgChangeSSI changeSSI = new MsgChangeSSI();
        changeSSI.UserID = mT4Service.host.getUserData().getUser().getUserID();
        changeSSI.DeviceID = Host.getUniqueDeviceID();

        mT4Service.host.sendMessage(changeSSI);
        mState = SettingsState.RequestMethods;
    }

    /**
     * Asks the server to register PIN sign-in for this user and device. The reply is handled in
     * onMessage under SettingPIN.
     */
    private void enablePINLogin() {
        if (mT4Service == null || mT4Service.host.getUserData() == null)
            return;

        displayProgressDialog(getString(R.string.setup_ssi_pin_code_progress_msg));

        MsgChangeSSI changeSSI = new MsgChangeSSI();
        changeSSI.UserID = mT4Service.host.getUserData().getUser().getUserID();
        changeSSI.DeviceID = Host.getUniqueDeviceID();
        changeSSI.RegisterSSIMethod = SimpleSignInMethod.PIN;

        mT4Service.host.sendMessage(changeSSI);
        mState = SettingsState.SettingPIN;
    }

    /**
     * Asks the server to remove PIN sign-in for this device. The reply is handled under RemovePIN,
     * where failure shows the disable-PIN alert.
     */
    private void disablePINLogin() {
        if (mT4Service == null || mT4Service.host.getUserData() == null)
            return;

        displayProgressDialog(getString(R.string.disable_ssi_pin_code_progress_msg));

        MsgChangeSSI changeSSI = new MsgChangeSSI();
        changeSSI.UserID = mT4Service.host.getUserData().getUser().getUserID();
        changeSSI.DeviceID = Host.getUniqueDeviceID();
        changeSSI.RemoveSSIMethod = SimpleSignInMethod.PIN;

        mT4Service.host.sendMessage(changeSSI);
        mState = SettingsState.RemovePIN;
    }

    /**
     * Creates a fingerprint-bound key pair in the Android Keystore under the user's biometric key
     * name and sends its public key to the server to register biometric sign-in. The public key is
     * read back from the key's certificate and decoded with CryptoUtil. Only an ECDH_ECDSA_256
     * result is sent, as BioMetricPKey. Decoding that fails or returns another algorithm, and any
     * keystore exception, shows the setup-failed alert instead of sending.
     */
    private void enableFingerprintLogin() {
        if (mT4Service == null || mT4Service.host.getUserData() == null)
            return;

        String keyName = mT4Service.host.getUserData().getBiometricKeyName();

        displayProgressDialog(getString(R.string.setup_ssi_fingerprint_progress_msg));

        try {
            KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("EC", "AndroidKeyStore");

            // This generates an EC signing key on secp256r1 inside the Android Keystore, so the
            // private key stays in the keystore under keyName. User authentication is required
            // to use the key.
            keyPairGenerator.initialize(
                    new KeyGenParameterSpec.Builder(
                            keyName,
                            KeyProperties.PURPOSE_SIGN)
                            .setDigests(KeyProperties.DIGEST_SHA256,
                                    KeyProperties.DIGEST_SHA384,
                                    KeyProperties.DIGEST_SHA512)
                            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                            .setUserAuthenticationRequired(true)
                            .build()
            );

            keyPairGenerator.generateKeyPair();

            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android Keystore must be loaded, with a null parameter, before getCertificate
            // can read the new entry.
            keyStore.load(null);

            Certificate certificate = keyStore.getCertificate(keyName);
            CryptoUtil.PublicKeyRawData pkey = CryptoUtil.decodeX509SubjectPublicKeyInfo(certificate.getPublicKey().getEncoded());
            // pkey is null-checked, and only its encodedBytes go into the message, not the full
            // encoded SubjectPublicKeyInfo.
            if (pkey != null && pkey.algorithm == CryptoUtil.X509Algorithm.ECDH_ECDSA_256) {
                MsgChangeSSI changeSSI = new MsgChangeSSI();
                changeSSI.UserID = mT4Service.host.getUserData().getUser().getUserID();
                changeSSI.DeviceID = Host.getUniqueDeviceID();
                changeSSI.RegisterSSIMethod = SimpleSignInMethod.Bio;
                changeSSI.BioMetricPKey = pkey.encodedBytes;

                mT4Service.host.sendMessage(changeSSI);
                mState = SettingsState.SettingFingerprint;
            } else {
                Log.e(TAG, "Error decoding X.509 SubjectPublicKeyInfo from the public key.");
                // mState is not set on this path, so no server reply is expected; the alert closes
                // the progress dialog itself.
                alertFingerprintSetupFailed();
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            Log.v(TAG, "Error generating key pair.", e);
            alertFingerprintSetupFailed();
        } catch (CertificateException | KeyStoreException | IOException e) {
            Log.v(TAG, "Error retrieving key pair.", e);
            alertFingerprintSetupFailed();
        }
    }

    /**
     * Asks the server to remove biometric sign-in for this device. The reply is handled under
     * RemoveFingerprint.
     */
    private void disableFingerprintLogin() {
        if (mT4Service == null || mT4Service.host.getUserData() == null)
            return;

        displayProgressDialog(getString(R.string.disable_ssi_pin_code_progress_msg));

        MsgChangeSSI changeSSI = new MsgChangeSSI();
        changeSSI.UserID = mT4Service.host.getUserData().getUser().getUserID();
        changeSSI.DeviceID = Host.getUniqueDeviceID();
        changeSSI.RemoveSSIMethod = SimpleSignInMethod.Bio;

        mT4Service.host.sendMessage(changeSSI);
        mState = SettingsState.RemoveFingerprint;
    }

    /**
     * Used only by enableFingerprintLogin's local failure paths. It closes the progress dialog and
     * replaces mAlertDialog with the fingerprint setup failure alert.
     */
    private void alertFingerprintSetupFailed() {
        closeProgressDialog();

        mAlertDialog = new AlertDialog.Builder(getActivity()).setTitle(R.string.setup_ssi_fingerprint_failed_title)
                .setMessage(R.string.setup_ssi_fingerprint_failed_msg)
                .setIcon(R.drawable.ic_dialog_warning)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The request goes through UserData instead of a direct message. The reply arrives as a
     * UserMessagingToken and is matched against EnablePositionNotifications in onMessage.
     */
    private void enablePositionUpdateNotifications() {
        if (mT4Service == null || mT4Service.host.getUserData() == null)
            return;

        displayProgressDialog(getString(R.string.enable_position_notifications_progress_msg));

        mT4Service.host.getUserData().enablePositionUdpdateNotifications(true);
        mState = SettingsState.EnablePositionNotifications;
    }

    /**
     * The reply is matched against DisablePositionNotifications, which chooses the disable
     * complete or failed texts.
     */
    private void disablePositionUpdateNotifications() {
        if (mT4Service == null || mT4Service.host.getUserData() == null)
            return;

        displayProgressDialog(getString(R.string.enable_position_notifications_progress_msg));
        mT4Service.host.getUserData().enablePositionUdpdateNotifications(false);
        mState = SettingsState.DisablePositionNotifications;
    }

    /**
     * Hands the config to UserData to send. When silent, there is no progress dialog and mState is
     * left alone, so a request already pending keeps its state. Non-silent calls show a dialog and
     * set UpdateNotificationSettings.
     */
    private void updateNotificationConfig(NotificationConfig config, boolean silent) {

        if(!silent) {
            displayProgressDialog(getString(R.string.update_position_notification_accounts_progress_msg));
        }

        mT4Service.host.getUserData().updateNotificationConfig(config);
        if(!silent) {
            mState = SettingsState.UpdateNotificationSettings;
        }
    }

    /**
     * The new dialog is shown only after 300 ms. If closeProgressDialog runs first, the field is
     * null and the posted show does nothing, so fast replies never flash a dialog. If another
     * dialog replaces it in that time, the post shows whichever dialog the field holds when it
     * runs.
     */
    private void displayProgressDialog(CharSequence message) {
        closeProgressDialog();

        mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setMessage(message);
        // Back can cancel the dialog but a touch outside cannot. Cancelling does not clear
        // mProgressDialog or mState.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        mHandler.postDelayed(() -> {
            if (mProgressDialog != null && !mProgressDialog.isShowing())
                mProgressDialog.show();
        }, 300);
    }

    /**
     * Safe to call repeatedly: it dismisses only a showing dialog and always drops the reference,
     * which also cancels a pending delayed show.
     */
    private void closeProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The server action the fragment is waiting on. At most one is tracked at a time, and each new
     * request overwrites it.
     */
    private enum SettingsState {
        None,
        RequestMethods,
        SettingPIN,
        RemovePIN,
        SettingFingerprint,
        RemoveFingerprint,
        EnablePositionNotifications,
        DisablePositionNotifications,
        UpdateNotificationSettings,
    }

    @Override
    public void onRegisterConfigChangedHandler(Configurable.ConfigurationChangedHandler configurationChangedHandler) {

    }

    @Override
    public void onUnregisterConfigChangedHandler(Configurable.ConfigurationChangedHandler configurationChangedHandler) {

    }
}
