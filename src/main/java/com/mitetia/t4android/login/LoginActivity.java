/*
 * Drives the sign-in screen. It collects a server, firm, user and password, or a 4-digit PIN, or a
 * biometric signature, checks them, and passes them to T4Service as extras on a startService
 * intent. The service answers through two channels: state changes through mHostServiceHandler and
 * protocol messages through onMessage. Both are moved onto the UI thread with handler. The single
 * mLoginMode field switches the screen between password login, password change, PIN entry and
 * two-factor token entry, and most handlers check it before acting. The service is bound in
 * onStart and released in onStop, and a successful login ends in displayMainActivity.
 */
package com.mitetia.t4android.login;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.os.CancellationSignal;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.Task;
import com.mitetia.Host;
import com.mitetia.api.Password;
import com.mitetia.api.T4HostService;
import com.mitetia.api.T4HostServiceHandler;
import com.mitetia.api.UserData;
import com.mitetia.api.UserLogin;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.connection.IMessageHandler;
import com.mitetia.connection.ServerType;
import com.mitetia.connection.T4Service;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.LoginResult;
import com.mitetia.definitions.SimpleSignInMethod;
import com.mitetia.definitions.TwoFactorAuthTokenDeliveryMethod;
import com.mitetia.definitions.TwoFactorAuthorizationType;
import com.mitetia.definitions.TwoFactorTokenRequestType;
import com.mitetia.messages.Message;
import com.mitetia.messages.MessageType;
import com.mitetia.messages.Msg2FactorAuthentication;
import com.mitetia.messages.MsgApplicationSignal;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.messages.MsgUserSettings;
import com.mitetia.messages.application.MsgLoginFailed;
import com.mitetia.messages.application.MsgServiceStateChange;
import com.mitetia.messages.application.SignalType;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Activity;
import com.mitetia.t4android.T4Application;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends AppCompatActivity implements IMessageHandler
{
    private static final String TAG = "LoginActivity";
    /**
     * Intent extra keys. Callers use them to describe a saved account, and loginButtonClicked and
     * biometricLogin reuse the server, firm, user, password and sign-in-method keys on the intent
     * they send to T4Service.
     */
    public static final String EXTRA_SAVED_LOGIN = "saved_login";
    public static final String EXTRA_SAVED_SERVER = "saved_server";
    public static final String EXTRA_SAVED_FIRM = "saved_firm";
    public static final String EXTRA_SAVED_USERNAME = "saved_username";
    public static final String EXTRA_SAVED_PASSWORD = "saved_password";
    public static final String EXTRA_NEW_PASSWORD = "new_password";
    public static final String EXTRA_SSI_METHOD = "ssi_method";
    public static final String EXTRA_SSI_SUPPORTED = "ssi_supported";
    public static final String EXTRA_SSI_AVAILABLE_METHODS = "ssi_available_methods";
    /**
     * Set by cancelSSIPINEntry before it relaunches this activity. When true, onCreate stays in
     * Login mode even if a PIN is available, so the password field is shown.
     */
    public static final String EXTRA_FORCE_PASSWORD  = "extra_force_password";
    /**
     * Set after a PIN lockout in onLoginFailed. The next successful login then reaches
     * displayMainActivity, which offers to create a new PIN before going on.
     */
    public static final String EXTRA_SSI_RESET_PIN_ON_LOGIN = "extra_ssi_reset_pin_on_login";

    public static final String BIOMETRIC_KEYPAIR_KEY_NAME = "com.mitetia.t4android.biometric.keyname";

    /**
     * Keys for the saved-instance bundle written in onSaveInstanceState. onCreate reads back the
     * mode, the two-factor message and its start time.
     */
    private static final String KEY_LOGIN_MODE = "login_mode";
    private static final String KEY_2FA_MSG = "2fa_msg";
    private static final String KEY_2FA_START_TIME = "2fa_start_time";
    private static final String KEY_SSI_METHODS = "ssi_methods";

    /**
     * The wait before the send-to-email option appears for an SMS token. It is measured from
     * m2FAStartTime, not from when the screen was last built, so recreating the activity does not
     * restart the wait.
     */
    private static final long PROMPT_2FA_SEND_TO_EMAIL_DELAY_SECONDS = 20;

    /**
     * Request code passed to requestPermissions in onCreate. onRequestPermissionsResult does not
     * branch on it.
     */
    private static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 1;
    private static final int MY_PERMISSIONS_REQUEST_RECEIVE_SMS = 2;

    private Spinner mServerSpinner;
    private TextView mRecentAccountDescription;
    private View mServerRow;
    private View mFirmRow;
    private View mUserNameRow;
    private View mPasswordRow;
    private View mNewPasswordRow;
    private View mConfirmNewPasswordRow;
    private View mPasswordsDoNotMatchWarnRow;
    private Button mSimRegistration;
    private EditText mFirmEditText;
    private EditText mUserNameEditText;
    private EditText mPwdEditText;
    private EditText mNewPwdEditText;
    private EditText mConfirmNewPwdEditText;
    private View mLoginButtonLayout;
    private TextView mResetPasswordTextView;
    // SSI PIN Digit Entry Row
    private View mSSIPINPromptRow;
    private TextView mSSIPINPromptTextView;
    private View mSSIPINEntryRow;
    private EditText mSSIPINEditText;
    private View mSSIPINErrorRow;
    private TextView mSSIPINErrorTextView;
    private View mSSIPINUsePasswordPromptRow;
    private TextView mSSIPINCancelTextView;

    // 2-Factor Authentication Rows
    private View m2FAPromptRow;
    private TextView m2FAPromptTextView;
    private View m2FAAuthCodeRow;
    private EditText m2FAAuthCodeEditText;
    private View m2FASendToEmailRow;
    private TextView m2FASendToEmailTextView;
    private View m2FASubmitButtonLayout;
    private View m2FAErrorRow;
    private TextView m2FAErrorTextView;

    private ProgressDialog mProgressDialog;

    /**
     * Chooses which rows are visible and how the entered values are read. Login uses the password
     * field. ChangePassword also reads the new-password field. SSIPINCode sends the PIN in the
     * password slot. TwoFactorAuthentication reads a 6-digit token and makes loginButtonClicked
     * return at once.
     */
    private enum LoginMode
    {
        Login,
        ChangePassword,
        SSIPINCode,
        TwoFactorAuthentication
    }
    /**
     * Saved under KEY_LOGIN_MODE, so after rotation the screen is rebuilt in the same mode.
     */
    private LoginMode mLoginMode = LoginMode.Login;

    /**
     * The server's two-factor request. The token is written into this same object and sent back.
     * It is serialized into the saved state so a recreated activity can prompt again without a new
     * request. A null value means no token exchange is in progress.
     */
    private Msg2FactorAuthentication m2FAMsg = null;
    /**
     * MaxValue until a two-factor request arrives. beginTwoFactorAuthentication sets it to the
     * current time, and onCreate restores it from ticks.
     */
    private NDateTime m2FAStartTime = NDateTime.MaxValue;
    /**
     * Sign-in methods the saved account has set up, decoded from EXTRA_SSI_AVAILABLE_METHODS.
     * onCreate always assigns a set (empty when the extra is absent), so later contains calls need
     * no null check.
     */
    private Set<SimpleSignInMethod> mSSIMethods = null;

    private TextView mPrivacyPolicyTextView;
    /**
     * Pending task that reveals the send-to-email row once the delay has passed. It is removed in
     * onSaveInstanceState so it does not fire against views that are being torn down.
     */
    private Runnable m2FASendToEmailPromptCallback = null;

    /**
     * True between onResume and onPause. The service reads it through isActiveUI.
     */
    private boolean mIsActive = false;
    private T4Service mService;
    private AlertDialog mAlertDialog = null;
    /**
     * Re-entry guard for the login and token actions. loginButtonClicked leaves it true once the
     * request has gone to the service. It is cleared on validation failure, by
     * beginTwoFactorAuthentication and by resetT4Service.
     */
    private boolean mLoggingIn = false;

    private CancellationSignal mCancellationSignal = null;
    /**
     * The Signature unlocked by the biometric prompt. onServiceStateChanged passes it to
     * beginConnect when the service reaches Started, and resetT4Service clears it so a later
     * password attempt connects without it.
     */
    private Signature mSignature = null;

    /**
     * Builds the screen for the restored or initial mode. It fills the server list, wires the
     * keyboard actions, pre-fills a saved account, picks PIN mode when the account has a PIN, and
     * applies each mode's row visibility. The service is not bound here; that happens in onStart.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.login_title));
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Makes the hardware volume keys adjust the media stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Requests storage read permission only if it is not already granted.
        // onRequestPermissionsResult just calls super, so login goes ahead whatever the user
        // picks.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }

        // Keeps a touch outside the window from finishing the activity when it is shown in a
        // dialog style.
        setFinishOnTouchOutside(false);

        this.setContentView(R.layout.activity_login);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.t4_icon);

        // Restores state only on recreation. A first launch relies on the intent extras and the
        // field defaults.
        if (savedInstanceState != null) {
            mLoginMode = LoginMode.valueOf(savedInstanceState.getString(KEY_LOGIN_MODE, LoginMode.Login.name()));

            if (savedInstanceState.containsKey(KEY_2FA_MSG)) {
                // These bytes are written by Message.writeMessage in onSaveInstanceState. If
                // parsing throws, m2FAMsg stays null, and TwoFactorAuthentication mode falls to
                // the branch below that only hides the other rows.
                byte[] msg = savedInstanceState.getByteArray(KEY_2FA_MSG);
                ByteArrayInputStream is = new ByteArrayInputStream(msg);
                try {
                    m2FAMsg = (Msg2FactorAuthentication) Message.getMessage(is);
                } catch (IOException e) {
                    Log.e(TAG, "onCreate(), Error.", e);
                }
            }

            if (savedInstanceState.containsKey(KEY_2FA_START_TIME)) {
                // Keeping the original start time lets promptTwoFactorToken work out how much of
                // the 20-second send-to-email wait is left.
                long ticks = savedInstanceState.getLong(KEY_2FA_START_TIME);
                m2FAStartTime = new NDateTime(ticks);
            }
        }

        mServerSpinner = findViewById(R.id.login_server);
        ArrayAdapter<ServerType> spinnerArrayAdapter =
                new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);

        // Live and Simulator are always listed. Test is added only for debug builds or when the
        // saved account is on Test, so the getPosition lookup for a saved Test account finds an
        // entry.
        spinnerArrayAdapter.add(ServerType.Live);
        spinnerArrayAdapter.add(ServerType.Simulator);

        boolean hasTestServer = false;
        {
            Intent intent = getIntent();
            // Both conditions must hold: a saved-login launch, and a saved server equal to Test.
            // An unsaved launch never adds Test this way.
            hasTestServer =
                    intent.getBooleanExtra(EXTRA_SAVED_LOGIN, false) &&
                    intent.getIntExtra(EXTRA_SAVED_SERVER, ServerType.Unknown.getValue()) == ServerType.Test.getValue();
        }

        if (Host.isDebugMode() ||
                hasTestServer)
        {
            spinnerArrayAdapter.add(ServerType.Test);
        }
        spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mServerSpinner.setAdapter(spinnerArrayAdapter);

        mRecentAccountDescription = findViewById(R.id.recent_account_description);
        mServerRow = findViewById(R.id.server_row);
        mFirmRow = findViewById(R.id.firm_row);
        mUserNameRow = findViewById(R.id.username_row);
        mPasswordRow = findViewById(R.id.password_row);
        mNewPasswordRow = findViewById(R.id.new_password_row);
        mConfirmNewPasswordRow = findViewById(R.id.confirm_new_password_row);
        mPasswordsDoNotMatchWarnRow = findViewById(R.id.nomatch_row);
        mSimRegistration = findViewById(R.id.sim_registration_button);
        mFirmEditText = findViewById(R.id.login_firm);
        mUserNameEditText = findViewById(R.id.login_username);
        mPwdEditText = findViewById(R.id.login_password);
        mNewPwdEditText = findViewById(R.id.login_new_password);
        mConfirmNewPwdEditText = findViewById(R.id.login_confirm_new_password);
        mLoginButtonLayout = findViewById(R.id.login_login_button_layout);
        mResetPasswordTextView = findViewById(R.id.login_forgot_password_view);
        mSSIPINPromptRow = findViewById(R.id.login_ssipin_prompt_row);
        mSSIPINPromptTextView = findViewById(R.id.login_ssipin_prompt_text);
        mSSIPINEntryRow = findViewById(R.id.login_ssipin_pincode_row);
        mSSIPINEditText = findViewById(R.id.login_ssipin_pincode_text);
        mSSIPINErrorRow = findViewById(R.id.login_ssipin_error_row);
        mSSIPINErrorTextView = findViewById(R.id.login_ssipin_error_text);
        mSSIPINUsePasswordPromptRow = findViewById(R.id.login_ssipin_usepassword_row);
        mSSIPINCancelTextView = findViewById(R.id.login_ssipin_usepassword_view);

        // 2-Factor Authentication Rows:
        m2FAPromptRow = findViewById(R.id.login2fa_prompt_row);
        m2FAPromptTextView = findViewById(R.id.login2fa_prompt_text);
        m2FAAuthCodeRow = findViewById(R.id.login2fa_auth_code_row);
        m2FAErrorRow = findViewById(R.id.login2fa_error_row);
        m2FASendToEmailRow = findViewById(R.id.login_2fa_send_to_email_row);

        m2FAAuthCodeEditText = findViewById(R.id.login2fa_auth_code_text);
        m2FAAuthCodeEditText.setText("");
        m2FASendToEmailTextView = findViewById(R.id.login2fa_send_to_email_view);
        m2FAErrorTextView = findViewById(R.id.login2fa_error_text);
        m2FASubmitButtonLayout = findViewById(R.id.login2fa_submit_token_button_layout);

        mPrivacyPolicyTextView = findViewById(R.id.privacy_policy_textview);

        // The keyboard action key on the password, confirm-password and PIN fields triggers the
        // same path as the login button. Returning true consumes the event.
        mPwdEditText.setOnEditorActionListener((v, actionId, event) ->
        {
            loginButtonClicked(v);
            return true;
        });
        mConfirmNewPwdEditText.setOnEditorActionListener((v, actionId, event) ->
        {
            loginButtonClicked(v);
            return true;
        });
        mSSIPINEditText.setOnEditorActionListener((v, actionId, event) ->
        {
            loginButtonClicked(v);
            return true;
        });
        // On the token field the keyboard action submits the code instead of logging in, because
        // loginButtonClicked ignores taps in two-factor mode.
        m2FAAuthCodeEditText.setOnEditorActionListener((v, actionId, event) -> {
            submitTokenButtonClicked(v);
            return true;
        });

        Bundle extras = getIntent().getExtras();
        // The extra carries the methods as bit flags. When it is missing the set is empty, which
        // means neither PIN nor biometric sign-in is offered.
        if(extras != null && extras.containsKey(EXTRA_SSI_AVAILABLE_METHODS))
            mSSIMethods = SimpleSignInMethod.fromFlags(extras.getInt(EXTRA_SSI_AVAILABLE_METHODS, 0));
        else
            mSSIMethods = new HashSet<>();

        if (getIntent().getBooleanExtra(EXTRA_SAVED_LOGIN, false))
        {
            // For a saved account the server, firm and user rows are collapsed into one line of
            // text, built as the server's short description, three spaces, then firm/user. Focus
            // goes to the password field.
            ServerType serverType = ServerType.get(getIntent().getIntExtra(EXTRA_SAVED_SERVER, 0));
            String firm = getIntent().getStringExtra(EXTRA_SAVED_FIRM);
            String userName = getIntent().getStringExtra(EXTRA_SAVED_USERNAME);
            String recentAccountDescription = serverType.getAbbrDescr() + "   " + firm + "/" + userName;
            mServerSpinner.setSelection(spinnerArrayAdapter.getPosition(serverType));
            mFirmEditText.setText(firm);
            mUserNameEditText.setText(userName);

            if (!firm.equals("") && !userName.equals(""))
            {
                mRecentAccountDescription.setVisibility(View.VISIBLE);
                mRecentAccountDescription.setText(recentAccountDescription);
                mServerRow.setVisibility(View.GONE);
                mFirmRow.setVisibility(View.GONE);
                mUserNameRow.setVisibility(View.GONE);
                mPasswordRow.setVisibility(View.VISIBLE);
                mSimRegistration.setVisibility(View.GONE);
                mPwdEditText.requestFocus();

                // PIN mode is chosen only for a saved account with a PIN method that was not sent
                // here by cancelSSIPINEntry. Otherwise the screen stays in password mode.
                if (mSSIMethods.contains(SimpleSignInMethod.PIN) && !getIntent().getBooleanExtra(EXTRA_FORCE_PASSWORD, false)) {
                    mLoginMode = LoginMode.SSIPINCode;
                }
            }
        }
        else
        {
            mRecentAccountDescription.setVisibility(View.GONE);

            // Hide the registration button on devices whose model name starts with "AFT".
            if (!Build.MODEL.startsWith("AFT")) {
                mSimRegistration.setVisibility(View.VISIBLE);
            } else {
                mSimRegistration.setVisibility(View.GONE);
            }
        }

        if(mPrivacyPolicyTextView != null)
            mPrivacyPolicyTextView.setVisibility(View.GONE);

        // Applies each mode's row visibility. Rows not set here keep their layout defaults, so a
        // row must be handled in every branch where it must not show.
        switch (mLoginMode)
        {
            case Login:
                mPasswordsDoNotMatchWarnRow.setVisibility(View.GONE);
                mNewPasswordRow.setVisibility(View.GONE);
                mConfirmNewPasswordRow.setVisibility(View.GONE);
                mSSIPINPromptRow.setVisibility(View.GONE);
                mSSIPINEntryRow.setVisibility(View.GONE);
                mSSIPINErrorRow.setVisibility(View.GONE);
                mSSIPINUsePasswordPromptRow.setVisibility(View.GONE);
                m2FAPromptRow.setVisibility(View.GONE);
                m2FAAuthCodeRow.setVisibility(View.GONE);
                m2FAErrorRow.setVisibility(View.GONE);
                m2FASendToEmailRow.setVisibility(View.GONE);
                m2FASubmitButtonLayout.setVisibility(View.GONE);
                // Only plain login shows the reset-password link and the privacy policy text.
                mResetPasswordTextView.setVisibility(View.VISIBLE);
                mPwdEditText.requestFocus();
                if(mPrivacyPolicyTextView != null)
                    mPrivacyPolicyTextView.setVisibility(View.VISIBLE);
                break;

            case SSIPINCode:
                mServerRow.setVisibility(View.GONE);
                mFirmRow.setVisibility(View.GONE);
                mUserNameRow.setVisibility(View.GONE);
                mPasswordRow.setVisibility(View.GONE);
                mSimRegistration.setVisibility(View.GONE);
                mLoginButtonLayout.setVisibility(View.GONE);
                mPasswordsDoNotMatchWarnRow.setVisibility(View.GONE);
                mNewPasswordRow.setVisibility(View.GONE);
                mConfirmNewPasswordRow.setVisibility(View.GONE);
                m2FAPromptRow.setVisibility(View.GONE);
                m2FAAuthCodeRow.setVisibility(View.GONE);
                m2FAErrorRow.setVisibility(View.GONE);
                m2FASendToEmailRow.setVisibility(View.GONE);
                m2FASubmitButtonLayout.setVisibility(View.GONE);

                mSSIPINPromptRow.setVisibility(View.VISIBLE);
                mSSIPINEntryRow.setVisibility(View.VISIBLE);
                mSSIPINErrorRow.setVisibility(View.GONE);
                mSSIPINUsePasswordPromptRow.setVisibility(View.VISIBLE);

                // The field is cleared before the watcher is attached, so clearing it cannot
                // trigger pinEditWatcher.
                mSSIPINEditText.setText("");
                // pinEditWatcher submits as soon as 4 characters are present, so PIN mode hides
                // the login button.
                mSSIPINEditText.addTextChangedListener(pinEditWatcher);
                mSSIPINEditText.requestFocus();
                break;

            case ChangePassword:
                mSSIPINPromptRow.setVisibility(View.GONE);
                mSSIPINEntryRow.setVisibility(View.GONE);
                mSSIPINErrorRow.setVisibility(View.GONE);
                mSSIPINUsePasswordPromptRow.setVisibility(View.GONE);
                m2FAPromptRow.setVisibility(View.GONE);
                m2FAAuthCodeRow.setVisibility(View.GONE);
                m2FAErrorRow.setVisibility(View.GONE);
                m2FASendToEmailRow.setVisibility(View.GONE);
                m2FASubmitButtonLayout.setVisibility(View.GONE);
                mResetPasswordTextView.setVisibility(View.GONE);
                mPwdEditText.requestFocus();
                break;

            case TwoFactorAuthentication:
                // A restored two-factor message goes through the full prompt setup again,
                // including restarting the SMS retriever and re-arming the email delay.
                if (m2FAMsg != null) {
                    promptTwoFactorToken(m2FAMsg);
                } else {
                    mServerRow.setVisibility(View.GONE);
                    mFirmRow.setVisibility(View.GONE);
                    mUserNameRow.setVisibility(View.GONE);
                    mPasswordRow.setVisibility(View.GONE);
                    mSimRegistration.setVisibility(View.GONE);
                    mLoginButtonLayout.setVisibility(View.GONE);
                    mPasswordsDoNotMatchWarnRow.setVisibility(View.GONE);
                    mNewPasswordRow.setVisibility(View.GONE);
                    mConfirmNewPasswordRow.setVisibility(View.GONE);
                    mSSIPINPromptRow.setVisibility(View.GONE);
                    mSSIPINEntryRow.setVisibility(View.GONE);
                    mSSIPINErrorRow.setVisibility(View.GONE);
                    mSSIPINUsePasswordPromptRow.setVisibility(View.GONE);

                    mSSIPINEditText.requestFocus();
                }
                break;
        }

        // For a saved account the account rows stay hidden whichever mode branch ran above.
        if (getIntent().getBooleanExtra(EXTRA_SAVED_LOGIN, false))
        {
            mServerRow.setVisibility(View.GONE);
            mFirmRow.setVisibility(View.GONE);
            mUserNameRow.setVisibility(View.GONE);
        }

        // Clears the "Session-Context" preferences on every creation. commit writes synchronously,
        // so the store is empty before the rest of the lifecycle runs.
        clearSessionData();
    }

    /**
     * Switches from PIN entry to password entry by relaunching the activity with its own intent.
     * The new instance gets no saved state, so it rebuilds from the intent, where the
     * force-password flag keeps it out of PIN mode.
     */
    public void cancelSSIPINEntry(View btn)
    {
        m2FAMsg = null;
        mLoginMode = LoginMode.Login;
        finish();

        // This extra information ensures that the password text field will be displayed for entry.
        getIntent().putExtra(EXTRA_FORCE_PASSWORD, true);
        startActivity(getIntent());
    }

    /**
     * Shows the biometric prompt for the saved account. It returns silently when the device cannot
     * authenticate, and only logs when the key cannot be loaded or set up for signing. The
     * Signature is wrapped in a CryptoObject, so a successful prompt unlocks that exact object for
     * use. biometricLogin then stores it for the service to use at connect time.
     */
    private void showBiometricPrompt()
    {
        BiometricManager biometricManager =
                BiometricManager.from(this);
        if (biometricManager.canAuthenticate() != BiometricManager.BIOMETRIC_SUCCESS) {
            return;
        }

        try
        {
            ServerType serverType = ServerType.get(getIntent().getIntExtra(EXTRA_SAVED_SERVER, 0));
            // onStart calls this only after confirming both extras are non-empty. Lowercasing
            // keeps the key alias the same however the account was typed.
            String firm = getIntent().getStringExtra(EXTRA_SAVED_FIRM).toLowerCase();
            String username = getIntent().getStringExtra(EXTRA_SAVED_USERNAME).toLowerCase();
            // The alias must match the name the key pair was stored under. For example, Live,
            // "Acme", "Bob" gives "com.mitetia.t4android.Live.acme.bob.key". Firm and user are
            // lowercased, so case typed at login does not matter.
            String publicKeyName = "com.mitetia.t4android." + serverType.name() + "." + firm +"." + username+".key";

            Signature signature = Signature.getInstance("SHA256withECDSA");
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The Android key store must be loaded, with null parameters, before entries can be
            // read.
            keyStore.load(null);
            PrivateKey key = (PrivateKey) keyStore.getKey(publicKeyName, null);
            // The key is loaded with no password and bound to signing here. Because the signature
            // is wrapped below, the key can only be used after the biometric check passes.
            signature.initSign(key);

            BiometricPrompt.CryptoObject crypto = new BiometricPrompt.CryptoObject(signature);

            BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                    .setTitle("T4 Biometric Login")
                    .setSubtitle("Login into T4 using Biometric Simple Sign-In.")
                    .setNegativeButtonText("Cancel")
                    .setConfirmationRequired(false)
                    .build();

            BiometricPrompt biometricPrompt = new BiometricPrompt(this,
                    executor, new BiometricPrompt.AuthenticationCallback() {
                @Override
                public void onAuthenticationError(int errorCode, CharSequence errString) {
                    super.onAuthenticationError(errorCode, errString);
                    Toast.makeText(getApplicationContext(),
                            "Authentication error: " + errString, Toast.LENGTH_SHORT)
                            .show();
                }

                @Override
                public void onAuthenticationSucceeded(
                        BiometricPrompt.AuthenticationResult result) {
                    super.onAuthenticationSucceeded(result);
                    biometricLogin(result);
                }

                @Override
                public void onAuthenticationFailed() {
                    super.onAuthenticationFailed();
                    Toast.makeText(getApplicationContext(),
                            "Authentication failed", Toast.LENGTH_SHORT)
                            .show();
                }
            });

            biometricPrompt.authenticate(promptInfo, crypto);

        } catch (NoSuchAlgorithmException | CertificateException | UnrecoverableKeyException | KeyStoreException | IOException | InvalidKeyException e) {
            Log.e(TAG, "showBiometricPrompt(), Error.", e);
        }
    }

    /**
     * Only forwards to super. Nothing here reacts to the storage permission being granted or
     * refused.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Empties the "Session-Context" preferences file. commit is used instead of apply, so the
     * clear finishes before this method returns.
     */
    private void clearSessionData()
    {
        SharedPreferences sessionSettings = T4Application.getContext().getSharedPreferences("Session-Context", Context.MODE_PRIVATE);
        SharedPreferences.Editor sessionSettingsEditor = sessionSettings.edit();
        sessionSettingsEditor.clear();
        sessionSettingsEditor.commit();
    }


    /**
     * Exists only between onResume and onPause, so token texts are read only while this screen is
     * in front.
     */
    private BroadcastReceiver mIntentReceiver;
    @Override
    protected void onPause()
    {
        super.onPause();

        if(mIntentReceiver != null)
        {
            unregisterReceiver(mIntentReceiver);
            mIntentReceiver = null;
        }

        mIsActive = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        mIsActive = true;

        // Register a BroadcastReceiver to read the 2-factor authentication token from incoming TextSMS messages.
        IntentFilter filter = new IntentFilter("com.mitetia.t4android.SMS_RECEIVE_ACTION");
        // Listens for the app's internal SMS broadcast and uses it only while waiting for a
        // two-factor token. Texts that arrive in other modes are dropped.
        mIntentReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(mLoginMode == LoginMode.TwoFactorAuthentication)
                {
                    String msg = intent.getStringExtra("msg");
                    Log.d(TAG, "BraodcastReceiver.onReceive(), TextSMS message received.");

                    // Use the regular expression to extract the 6-digit code.
                    Pattern pattern = Pattern.compile("[0-9]{6,6}");
                    Matcher matcher = pattern.matcher(msg);
                    if (matcher.find()) {
                        String code = matcher.group(0);
                        autoReceive2FAToken(code);
                    }
                }
            }
        };
        // Registered as not exported, so broadcasts from other apps are not delivered to it.
        ContextCompat.registerReceiver(this, mIntentReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        // A one-shot result passed by whoever started this screen. It is removed after reading, so
        // the logged-in-elsewhere notice is not shown again on later resumes.
        if(getIntent().hasExtra("LOGINRESULT"))
        {
            LoginResult result = LoginResult.get(getIntent().getIntExtra("LOGINRESULT", LoginResult.Unknown.getValue()));
            getIntent().removeExtra("LOGINRESULT");
            if(result == LoginResult.LoggedInElsewhere)
            {
                new AlertDialog.Builder(this)
                                    .setTitle(R.string.logged_out_title)
                                    .setMessage(R.string.logged_out_msg_loggedinelsewhere)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok,
                                            (dialog, which) ->
                                            {
                                            })
                                    .show();
            }
        }
    }

    /**
     * Prompts for a biometric login on each start when a saved account has the biometric method
     * set up, then binds the service. The bind completes in t4Connection, which calls
     * onServiceConnected.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        if (getIntent().getBooleanExtra(EXTRA_SAVED_LOGIN, false) &&
                !getIntent().getStringExtra(EXTRA_SAVED_FIRM).equals("") &&
                !getIntent().getStringExtra(EXTRA_SAVED_USERNAME).equals("")) {
            // Prompt for Biometric Login
            if (mSSIMethods.contains(SimpleSignInMethod.Bio)) {
                showBiometricPrompt();
            }
        }

        Log.d(TAG, "onStart(), Binding service.");
        bindService(new Intent(this, T4Service.class), t4Connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Tears down in a set order. Dialogs are dismissed so they do not outlive the window. The
     * message handler and state handler are removed before unbinding, so the service stops calling
     * back. mService is set to null so later code treats the service as gone.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if(mCancellationSignal != null)
        {
            mCancellationSignal.cancel();
        }

        if(mAlertDialog != null)
        {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        if (mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
            Log.d(TAG, "onStop(), Progress dialog was disposed of.");
        }

        if (mService != null)
        {
            mService.host.unregisterMessagehandler(this);
            Log.d(TAG, "onStop(), Service message handler was unregistered.");
        }

        if (mService != null)
            mService.host.unregisterHostServiceHandler(mHostServiceHandler);

        if (mService != null)
        {
            unbindService(t4Connection);
            mService = null;
            Log.d(TAG, "onStop(), Service unbound.");
        }
    }

    /**
     * Saves the mode, the serialized two-factor message with its start time, and the method flags.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_LOGIN_MODE, mLoginMode.name());

        if (m2FAMsg != null) {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            try {
                Message.writeMessage(os, m2FAMsg);
                outState.putByteArray(KEY_2FA_MSG, os.toByteArray());
            } catch (IOException e) {
                Log.e(TAG, "onSaveInstanceState(), Error.", e);
            }

            // Stored as ticks, which onCreate turns back into an NDateTime, so the remaining email
            // wait can be recomputed.
            outState.putLong(KEY_2FA_START_TIME, m2FAStartTime.getTicks());

            // The pending reveal is dropped here. A recreated activity schedules it again with
            // only the remaining time, through promptTwoFactorToken.
            if (m2FASendToEmailPromptCallback != null) {
                handler.removeCallbacks(m2FASendToEmailPromptCallback);
                m2FASendToEmailPromptCallback = null;
            }
        }

        if (mSSIMethods != null) {
            outState.putInt(KEY_SSI_METHODS, SimpleSignInMethod.toFlags(mSSIMethods));
        }
    }

    /**
     * Request code 177 is the one used to open the battery-optimization settings in
     * displayMainActivity. On return, the flow goes on to the main screen only if the service is
     * still connected.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 177 && mService != null &&
                mService.host.getServiceState() == T4HostService.ServiceState.Connected)
            displayMainActivity();
    }

    /**
     * Makes the battery prompt appear at most once per activity instance. This lets its Ignore
     * button call displayMainActivity again and fall through to the next step.
     */
    private boolean mBatteryOptimizationPrompted = false;

    /**
     * Validates the entered values for the current mode and starts T4Service with them. The
     * request is then carried by the service, and the result arrives through onServiceStateChanged
     * and onMessage. A validation failure shows a dialog, focuses the offending field and clears
     * mLoggingIn. After a successful handoff, mLoggingIn stays set.
     */
    public void loginButtonClicked(View sender)
    {
        if (mLoggingIn) return;
        // Two-factor mode has its own submit path, sendTwoFactorToken, so the keyboard action from
        // other fields must not start a new login.
        if (mLoginMode == LoginMode.TwoFactorAuthentication) return;

        mLoggingIn = true;

        Log.d(TAG, "login()");

        // Hides the soft keyboard so the dialogs that follow are not covered by it.
        if (getCurrentFocus() != null)
        {
            if (getCurrentFocus() instanceof EditText)
            {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Service.INPUT_METHOD_SERVICE);
                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }

        // If we are changing the password, validate the two new password fields match.
        if (mLoginMode == LoginMode.ChangePassword) {
            // This helper shows the mismatch warning itself. The empty-field case returns without
            // any dialog.
            if (!validatePasswordChangeEntries()) {
                mLoggingIn = false;
                return;
            }
        }

        ServerType serverType = (ServerType) mServerSpinner.getSelectedItem();
        String firm = mFirmEditText.getText().toString().trim();
        String userName = mUserNameEditText.getText().toString().trim();
        String password = mPwdEditText.getText().toString().trim();
        String newPassword = "";

        if (mLoginMode == LoginMode.ChangePassword)
        {
            newPassword = mNewPwdEditText.getText().toString().trim();
        }

        // A firm typed as exactly two words starting with "test" selects the Test server. For
        // example, "Test acme" logs in to Test with firm "acme", while "test" alone or "test a b"
        // is used as typed.
        if (mLoginMode == LoginMode.Login)
        {
            String[] chunks = firm.trim().split("\\s+");
            if (chunks.length == 2 && chunks[0].equalsIgnoreCase("test"))
            {
                serverType = ServerType.Test;
                firm = chunks[1];
            }
        }
        // In PIN mode the PIN travels in the password slot, and the SSI method extra below tells
        // the service to treat it as a PIN.
        if (mLoginMode == LoginMode.SSIPINCode) {
            password = mSSIPINEditText.getText().toString().trim();
        }

        if (firm.trim().equals(""))
        {
            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.login_alert_title_firm)
                    .setMessage(R.string.login_alert_msg_firm)
                    .setCancelable(false)
                    .setPositiveButton(
                            android.R.string.ok,
                            (dialog, which) ->
                            {
                            })
                    .show();

            mFirmEditText.requestFocus();
            mLoggingIn = false;
            return;
        }
        if (userName.trim().equals(""))
        {
            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.login_alert_title_username)
                    .setMessage(R.string.login_alert_msg_username)
                    .setCancelable(false)
                    .setPositiveButton(
                            android.R.string.ok,
                            (dialog, which) ->
                            {
                            })
                    .show();

            mUserNameEditText.requestFocus();
            mLoggingIn = false;
            return;
        }
        // Only plain login requires a non-empty password here. In ChangePassword mode,
        // validatePasswordChangeEntries has already rejected empty fields.
        if (mLoginMode == LoginMode.Login)
        {
            if (password.trim().equals(""))
            {
                mAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.login_alert_title_pwd)
                        .setMessage(R.string.login_alert_msg_pwd)
                        .setCancelable(false)
                        .setPositiveButton(
                                android.R.string.ok,
                                (dialog, which) ->
                                {
                                })
                        .show();

                mPwdEditText.requestFocus();
                mLoggingIn = false;
                return;
            }
        }
        else if (mLoginMode == LoginMode.SSIPINCode)
        {
            // Rejects PINs shorter than four characters. For example, "123" shows the PIN dialog,
            // while the watcher submits automatically at exactly four.
            if (password.length() < 4)
            {
                mAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.login_alert_title_pin)
                        .setMessage(R.string.login_alert_msg_pin)
                        .setCancelable(false)
                        .setPositiveButton(
                                android.R.string.ok,
                                (dialog, which) ->
                                {
                                })
                        .show();

                mSSIPINEditText.requestFocus();
                mLoggingIn = false;
                return;
            }
        }

        if (mLoginMode == LoginMode.ChangePassword)
        {

            // Verify that the new password is not the same as the old password.
            if (password.equals(newPassword))
            {
                mAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.pwdchg_alert_title_nochange)
                        .setMessage(R.string.pwdchg_alert_msg_nochange)
                        .setCancelable(false)
                        .setPositiveButton(
                                android.R.string.ok,
                                (dialog, which) ->
                                {
                                }).show();
                mLoggingIn = false;
                return;
            }

            // Check the complexity of the password.
            String msg = Password.checkComplexity(newPassword, userName);
            // An empty message from the complexity check means the new password is accepted. Any
            // other text is shown to the user as the reason it was rejected.
            if (!msg.isEmpty())
            {
                mAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.pwdchg_alert_title_complexity)
                        .setMessage(msg)
                        .setCancelable(false)
                        .setPositiveButton(
                                android.R.string.ok,
                                (dialog, which) ->
                                {
                                })
                        .show();
                mLoggingIn = false;
                return;
            }
        }

        // All values travel as extras on the start intent. The new password is "" unless the mode
        // is ChangePassword, and the method is PIN only in PIN mode, otherwise None.
        Intent serviceIntent = new Intent(this, T4Service.class);
        serviceIntent.putExtra(EXTRA_SAVED_SERVER, serverType.getValue());
        serviceIntent.putExtra(EXTRA_SAVED_FIRM, firm);
        serviceIntent.putExtra(EXTRA_SAVED_USERNAME, userName);
        serviceIntent.putExtra(EXTRA_SAVED_PASSWORD, password);
        serviceIntent.putExtra(EXTRA_NEW_PASSWORD, newPassword);
        serviceIntent.putExtra(EXTRA_SSI_METHOD, (mLoginMode == LoginMode.SSIPINCode ? SimpleSignInMethod.PIN : SimpleSignInMethod.None).getValue());
        startService(serviceIntent);
    }

    /**
     * Builds the reset page address from the firm's admin login URL. It keeps only the host,
     * forces https and drops any port or query. For example, the path "/x/Login.aspx" becomes
     * "/x/Help/PasswordResetRequest.aspx". A malformed URL is only logged.
     */
    public void resetPasswordLink(View sender)
    {
        try
        {
            ServerType serverType = (ServerType) mServerSpinner.getSelectedItem();
            String firm = mFirmEditText.getText().toString().trim();
            URL flashHelpURL = new URL(serverType.getFirmAdminURL(firm));

            // Transform the firm admin login URL into the password reset request page URL.
            URL resetPasswordURL = new URL(
                    "https",
                    flashHelpURL.getHost(),
                    flashHelpURL.getPath().replace("/Login.aspx", "") + "/Help/PasswordResetRequest.aspx");

            Intent webIntent = new Intent(Intent.ACTION_VIEW);
            webIntent.setData(Uri.parse(resetPasswordURL.toString()));
            startActivity(webIntent);
        } catch (MalformedURLException e)
        {
            Log.e(TAG, "Error: ", e);
        }
    }

    /**
     * Opens the privacy policy only if some app can handle the view intent, so startActivity
     * cannot throw when no browser is installed.
     */
    public void displayPrivacyPolicy(View sender)
    {
        Uri webpage = Uri.parse("http://www.broker.example/privacy-policy/");
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        if (intent.resolveActivity(getPackageManager()) != null) {
            startActivity(intent);
        }
    }

    /**
     * Runs biometric callbacks on handler's thread. handler is read when execute runs, not when
     * this field is set up, so its later declaration is not a problem.
     */
    private Executor executor = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            handler.post(runnable);
        }
    };

    /**
     * The biometric version of loginButtonClicked. It accepts only Login or PIN mode, needs no
     * password, and returns silently when the firm or user is empty. Instead of a password, it
     * keeps the unlocked Signature for onServiceStateChanged to pass to beginConnect.
     */
    private void biometricLogin(BiometricPrompt.AuthenticationResult result)
    {
        if(mLoggingIn) return;
        if(mLoginMode != LoginMode.Login && mLoginMode != LoginMode.SSIPINCode) return;

        mLoggingIn = true;

        Log.d(TAG, "biometricLogin()");

        if (getCurrentFocus() != null)
        {
            if (getCurrentFocus() instanceof EditText)
            {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Service.INPUT_METHOD_SERVICE);
                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }

        ServerType serverType = (ServerType) mServerSpinner.getSelectedItem();
        String firm = mFirmEditText.getText().toString().trim();
        String userName = mUserNameEditText.getText().toString().trim();

        if (firm.trim().equals(""))
        {
            mLoggingIn = false;
            return;
        }
        if (userName.trim().equals(""))
        {
            mLoggingIn = false;
            return;
        }

        // The result carries the same CryptoObject passed to authenticate, now allowed to sign. It
        // is kept in a field until the service reports Started.
        mSignature = Objects.requireNonNull(result.getCryptoObject()).getSignature();

        Intent serviceIntent = new Intent(this, T4Service.class);
        serviceIntent.putExtra(EXTRA_SAVED_SERVER, serverType.getValue());
        serviceIntent.putExtra(EXTRA_SAVED_FIRM, firm);
        serviceIntent.putExtra(EXTRA_SAVED_USERNAME, userName);
        // No password extras are set. The service is told to use biometric sign-in instead.
        serviceIntent.putExtra(EXTRA_SSI_METHOD, SimpleSignInMethod.Bio.getValue());
        startService(serviceIntent);
    }

    public void register(View sender)
    {
        Intent webIntent =  new Intent(Intent.ACTION_VIEW);
        webIntent.setData(Uri.parse("https://sim.trading.example/register/?ref=android"));
        startActivity(webIntent);
    }

    /**
     * Called by the SMS receiver with a 6-digit code. It shows the code in the field and submits
     * it as if the user had tapped submit. The mLoggingIn flag covers only this synchronous call,
     * because sendTwoFactorToken returns once the message has been sent.
     */
    private void autoReceive2FAToken(String token)
    {
        if (mLoginMode != LoginMode.TwoFactorAuthentication) return;
        if (mLoggingIn) return;

        mLoggingIn = true;

        if (getCurrentFocus() != null)
        {
            if (getCurrentFocus() instanceof EditText)
            {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Service.INPUT_METHOD_SERVICE);
                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }

        m2FAAuthCodeEditText.setText(token);

        sendTwoFactorToken();

        mLoggingIn = false;
    }

    /**
     * Submits the typed token. Validation and sending happen in sendTwoFactorToken, and mLoggingIn
     * only blocks re-entry while that call runs.
     */
    public void submitTokenButtonClicked(View sender)
    {
        if(mLoggingIn) return;

        mLoggingIn = true;

        if (getCurrentFocus() != null)
        {
            if (getCurrentFocus() instanceof EditText)
            {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Service.INPUT_METHOD_SERVICE);
                if (inputManager != null)
                    inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }

        sendTwoFactorToken();

        mLoggingIn = false;
    }

    /**
     * Created while the activity is constructed, so posted work runs on the UI thread. It carries
     * service callbacks, the PIN auto-submit and the delayed email reveal.
     */
    private Handler handler = new Handler();
    private TextWatcher pinEditWatcher = new TextWatcher()
    {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        // The login is posted rather than called directly, so it runs after the text change
        // finishes. A fifth character, or a deletion back to four, triggers it again only if the
        // length is exactly 4 at that moment.
        @Override
        public void afterTextChanged(Editable s)
        {
            // Log in automatically once all 4 PIN digits are entered.
            String text = s.toString();
            if(text.length() == 4 && mLoginMode == LoginMode.SSIPINCode)
                handler.post(() -> loginButtonClicked(mSSIPINEditText));
        }
    };

    /**
     * Receives the local binder when the bind completes. onServiceDisconnected runs when the
     * service goes away unexpectedly, not after unbindService, so it drops the progress dialog and
     * the handler registration itself.
     */
    private ServiceConnection t4Connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService)
        {
            T4Service.LocalBinder binder = (T4Service.LocalBinder) boundService;
            mService = binder.getService();
            LoginActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            if (mProgressDialog != null)
            {
                mProgressDialog.dismiss();
                mProgressDialog = null;
                Log.d(TAG, "t4Connection.onServiceDisconnected(), Progress dialog was disposed of.");
            }

            if (mService != null)
            {
                mService.host.unregisterMessagehandler(LoginActivity.this);
                mService = null;
                Log.d(TAG, "t4Connection.onServiceDisconnected(), Service message handler was unregistered.");
            }
        }
    };

    /**
     * Registers both handlers, then replays the service's current state. This way a service that
     * is already starting or connecting drives the screen, and one already connected goes straight
     * on to displayMainActivity.
     */
    protected void onServiceConnected()
    {
        if(mService != null)
        {
            mService.host.registerMessageHandler(this);
            mService.host.registerHostServiceHandler(mHostServiceHandler);
            onServiceStateChanged(mService.host.getServiceState());

            if(mService.host.getServiceState() == T4HostService.ServiceState.Connected)
                displayMainActivity();
        }
    }

    /**
     * Service-facing callbacks. State changes are posted to handler, so onServiceStateChanged
     * always touches the views on the UI thread.
     */
    T4HostServiceHandler mHostServiceHandler = new T4HostServiceHandler()
    {
        @Override
        public boolean isActiveUI() {
            return mIsActive;
        }

        @Override
        public void onServiceStateChanged(T4HostService.ServiceState newState)
        {
            handler.post(() -> LoginActivity.this.onServiceStateChanged(newState));
        }
    };

    /**
     * Reacts to service states. Started begins the connection, using the stored signature only
     * when the account has the biometric method. Connecting shows a cancellable progress dialog.
     * Disconnected during two-factor entry relaunches this screen with its intent. Other states
     * are ignored here.
     */
    private void onServiceStateChanged(T4HostService.ServiceState newState)
    {
        Log.d(TAG, "onServiceStateChange(), state: "+newState);
        switch (newState)
        {
            case Started:
                if (mSignature != null && mSSIMethods.contains(SimpleSignInMethod.Bio)) {
                    mService.host.beginConnect(mSignature);
                } else {
                    mService.host.beginConnect();
                }
                break;

            case Connecting:
                if(mProgressDialog != null)
                {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                // During two-factor entry the spinner shows only while a token is being submitted,
                // that is when AuthorizationToken is non-empty. The first request for a token
                // leaves the token form usable.
                if (mLoginMode != LoginMode.TwoFactorAuthentication) {
                    // Show progress dialog to allow the user to cancel the login attempt.
                    mProgressDialog = new ProgressDialog(this);
                    mProgressDialog.setMessage(getString(R.string.login_progress_label));
                    mProgressDialog.setCancelable(true);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.show();
                    mProgressDialog.setOnCancelListener((dialog) -> cancelLogin());
                } else if (m2FAMsg.AuthorizationToken.length() > 0) {
                        mProgressDialog = new ProgressDialog(this);
                        mProgressDialog.setMessage(getString(R.string.login2fa_submitting));
                        mProgressDialog.setCancelable(true);
                        mProgressDialog.setCanceledOnTouchOutside(false);
                        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        mProgressDialog.show();
                        mProgressDialog.setOnCancelListener((dialog) -> cancelLogin());
                }
                break;

            case Disconnected:
                // Losing the connection while waiting for a token ends that exchange. Relaunching
                // with the same intent returns to the initial login or PIN screen.
                if (mLoginMode == LoginMode.TwoFactorAuthentication) {
                    if (getCurrentFocus() != null)
                    {
                        if (getCurrentFocus() instanceof EditText)
                        {
                            InputMethodManager inputManager = (InputMethodManager)
                                    getSystemService(Service.INPUT_METHOD_SERVICE);
                            if (inputManager != null)
                                inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                        }
                    }
                    finish();
                    startActivity(getIntent());
                }
                break;
        }
    }

    /**
     * Stops the service, which abandons the connection attempt, and closes this screen.
     */
    private void cancelLogin()
    {
        Intent serviceIntent = new Intent(this, T4Service.class);
        stopService(serviceIntent);

        finish();
    }

    /**
     * Final step after a successful login, re-entered from its own dialogs. First it may ask once
     * about battery optimization. Then it handles a pending PIN reset, then a Simple Sign-In setup
     * offer, and only then starts MainActivity. Each branch that leaves this screen finishes the
     * activity, and NAVIGATE_TO details are forwarded.
     */
    private void displayMainActivity()
    {
        // Prompt user for exemption from battery optimization restrictions.
        if((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) && Host.getBatteryOptimizationEnabled() &&
                AppSettings.instance.BatteryAndBandwidth.PromptDisableBatteryOptimizations &&
                !mBatteryOptimizationPrompted)
        {
            Log.d(TAG, "displayMainActivity(), Prompting for battery optimization.");
            mBatteryOptimizationPrompted = true;
            View prompt = View.inflate(this, R.layout.batteryoptimization_prompt_checkbox, null);
            CheckBox doNotAskAgain = prompt.findViewById(R.id.checkbox);
            // The box inverts the stored preference, so ticking "do not ask again" turns the
            // prompt off for later logins.
            doNotAskAgain.setOnCheckedChangeListener((buttonView, isChecked) ->
            {
                AppSettings.instance.BatteryAndBandwidth.PromptDisableBatteryOptimizations = !isChecked;
                AppSettings.instance.propertyUpdated("");
            });

            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.batteryoptimization_warning_title)
                    .setMessage(R.string.batteryoptimization_warning_message)
                    .setView(prompt)
                    .setPositiveButton(android.R.string.ok,
                        (dialog, id) ->
                        {
                            try
                            {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                                intent.setData(Uri.parse("package:com.mitetia.t4android"));
                                // The result comes back to onActivityResult with code 177, which
                                // continues to the main screen. If no settings activity exists,
                                // the prompt is turned off and this dialog simply closes.
                                startActivityForResult(intent, 177);
                            }
                            catch (ActivityNotFoundException e)
                            {
                                AppSettings.instance.BatteryAndBandwidth.PromptDisableBatteryOptimizations = false;
                                AppSettings.instance.propertyUpdated("");
                            }
                        })
                    .setNegativeButton(R.string.batteryoptimization_ignore_button,
                        (dialog, id) ->
                        {
                            // Calling itself again now skips the battery branch, because
                            // mBatteryOptimizationPrompted is already true.
                            displayMainActivity();
                        })
                    .show();
        }
        else
        {
            // *******************************************************************
            // If user did not login using Simple Sign In and the device supports
            // it, we will prompt the user to setup Simple Sign In.
            // *******************************************************************

            Log.d(TAG, "displayMainActivity(), prompt SSI: " + UserData.getPromptUserToSetupSSI(getLoginDetails()));

            // If Simple Sign In was just reset, and the user selects the No button,
            // the PIN entry must NOT be displayed.
            if (getIntent().hasExtra(EXTRA_SSI_RESET_PIN_ON_LOGIN) &&
                    getIntent().getBooleanExtra(EXTRA_SSI_RESET_PIN_ON_LOGIN, false))
            {
                mAlertDialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.ssi_reset_pin_title)
                        .setMessage(R.string.ssi_reset_pin_message)
                        .setIcon(R.drawable.ic_ssi_setup_pin_code)
                        .setCancelable(false)
                        .setPositiveButton(android.R.string.ok,
                            (dialog, id) ->
                            {
                                // Hands off to PIN creation, which is told to open the main screen
                                // when it finishes. This activity then finishes.
                                Intent intent = new Intent(this, SSICreatePINActivity.class);
                                intent.putExtra("pin_reset_on_login", true);
                                intent.putExtra("display_main_activity_on_completeion", true);
                                if(getIntent().hasExtra("NAVIGATE_TO"))
                                    T4Activity.copyNavigationDetails(getIntent(), intent);
                                startActivity(intent);
                                finish();
                            })
                        .setNegativeButton(android.R.string.no,
                            (dialog, id) ->
                            {
                                // Clears the flag before calling itself again, so the next branch
                                // (the setup offer or the main screen) runs.
                                getIntent().putExtra(EXTRA_SSI_RESET_PIN_ON_LOGIN, false);
                                displayMainActivity();
                            }).show();
            }
            else if (mService != null &&
                    getIntent().getBooleanExtra(EXTRA_SSI_SUPPORTED, false) &&
                    !mSSIMethods.contains(SimpleSignInMethod.PIN) && !mSSIMethods.contains(SimpleSignInMethod.Bio) &&
                    UserData.getPromptUserToSetupSSI(getLoginDetails()))
            {
                Log.d(TAG, "displayMainActivity(), Prompting user to setup SSI.");
                Intent ssiIntent = new Intent(this, SetupSSIActivity.class);
                // Clearing the task and starting a new one removes this login screen from the back
                // stack.
                ssiIntent.setFlags(ssiIntent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                if(getIntent().hasExtra("NAVIGATE_TO"))
                    T4Activity.copyNavigationDetails(getIntent(), ssiIntent);
                startActivity(ssiIntent);
                finish();
            }
            else
            {
                Log.d(TAG, "displayMainActivity(), Displaying main activity.");
                Intent t4Intent = new Intent(this, MainActivity.class);
                t4Intent.setFlags(t4Intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                if(getIntent().hasExtra("NAVIGATE_TO"))
                    T4Activity.copyNavigationDetails(getIntent(), t4Intent);
                startActivity(t4Intent);
                finish();
            }
        }
    }

    /**
     * Handles protocol messages from the service host. Every view or dialog change is posted to
     * handler. Two exceptions run directly: the user-settings restore and the recent-login save.
     */
    @Override
    public void onMessage(Message msg)
    {
        if (msg.getMessageType() == MessageType.LoginResponse2)
        {
            MsgLoginResponse2 receivedMsg = (MsgLoginResponse2) msg;

            // Any non-success result goes to the failure dialog. A success in ChangePassword mode
            // only shows the password-changed notice, and the flow goes on through the following
            // messages.
            if (receivedMsg.Result != LoginResult.Success)
                handler.post(() -> onLoginFailed(receivedMsg));
            else if (mLoginMode == LoginMode.ChangePassword)
                handler.post(() -> notifyPasswordChangeSuccess());
            else if (receivedMsg.Result == LoginResult.Success)
            {
                // Pop alert dialog if password is expiring.
                long daysLeft = (long) (receivedMsg.PwdExpiresAt.Subtract(NDateTime.now()).getTotalDays());
                Log.d(TAG, "onMessage(), password expires in " + daysLeft + " days");
                if (daysLeft > 0 && daysLeft <= 7)
                {
                    // Switching mode here also means a later Connected signal will not request
                    // user settings. After acknowledgment, passwordExpiring continues straight to
                    // displayMainActivity.
                    mLoginMode = LoginMode.ChangePassword;
                    handler.post(() -> passwordExpiring(receivedMsg));
                }
            }
        }
        else if (msg.getMessageType() == MessageType.TwoFactorAuthentication) {
            handler.post(() -> beginTwoFactorAuthentication((Msg2FactorAuthentication) msg));
        }
        else if (msg.getMessageType() == MessageType.UserSettings)
        {
            MsgUserSettings receivedMsg = (MsgUserSettings) msg;

            // Load the default QB layout.
            String defaultQuickButtonSettings = "";

            // Reads the bundled default quick-button layout in one go, sizing the buffer from
            // available(). If reading fails, an empty layout string is passed to
            // restoreUserSettings.
            InputStream inputStream = getResources().openRawResource(R.raw.default_settings);
            try
            {
                byte[] buffer = new byte[inputStream.available()];
                inputStream.read(buffer);
                inputStream.close();
                defaultQuickButtonSettings = new String(buffer, "UTF8");
            }
            catch(IOException ex)
            {
                Log.e(TAG, "onMessage(), [UserSettings], Error loading default QB layout.");
            }

            // Restores the server's settings, then records the account in the recent-login list
            // before leaving this screen.
            mService.host.getUserData().restoreUserSettings(receivedMsg, defaultQuickButtonSettings);
            saveLogin();

            handler.post(() ->
            {
                // When settings saving is disabled for this client, the user chooses between
                // continuing (OK) and upgrading. Otherwise the flow goes straight on to the main
                // screen.
                if(mService != null && mService.host.getUserData().getDisableUserSettingsSaving()) {
                    mAlertDialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.login_alert_old_version_title)
                            .setMessage(R.string.login_alert_old_version_message)
                            .setPositiveButton(
                                    android.R.string.ok,
                                    (dialog, which) ->
                                    {
                                        displayMainActivity();
                                    })
                            .setNegativeButton(
                                    R.string.login_alert_old_version_upgrade_button,
                                    (dialog, which) ->
                                    {
                                        closeAndUpgrade();
                                    }).show();
                } else
                    displayMainActivity();
            });
        }
        else if(msg.getMessageType() == MessageType.SignalMessage)
        {
            MsgApplicationSignal signalMsg = (MsgApplicationSignal)msg;
            if(signalMsg.getSignal() == SignalType.ServiceStateChange)
            {
                MsgServiceStateChange serviceSignalMsg = (MsgServiceStateChange)msg;
                if(serviceSignalMsg.getNewState() == T4HostService.ServiceState.Connected)
                {
                    // Once connected, user settings are requested. Their arrival in the
                    // UserSettings branch is what moves the flow on, except in ChangePassword
                    // mode, where no request is made.
                    if (mLoginMode != LoginMode.ChangePassword) {
                        mService.host.getUserData().requestUserSettings();
                    }
                }
                else if(serviceSignalMsg.getNewState() == T4HostService.ServiceState.LoginFailed)
                {
                    // Builds a failure message with reason BadCredentials and empty text.
                    // onLoginFailed shows no dialog for that reason, so this path only resets the
                    // service.
                    MsgLoginFailed failMsg = new MsgLoginFailed(MsgLoginFailed.FailureReason.BadCredentials, "");
                    handler.post(() -> onLoginFailed(failMsg));
                }
            }
            else if(signalMsg.getSignal() == SignalType.LoginFailed)
            {
                MsgLoginFailed failMsg = (MsgLoginFailed)signalMsg;
                handler.post(() -> onLoginFailed(failMsg));
            }
        }
    }

    /**
     * Leaves the app for an update. It releases and stops the service like resetT4Service but
     * without rebinding, then opens a store page chosen by installer package name. One installer
     * gets a market: URI, with a web fallback if nothing handles it. Another gets its own web
     * page. Any other installer, including the null returned for a sideloaded app, gets the web
     * store page.
     */
    private void closeAndUpgrade()
    {
        if (mService != null) {
            mService.host.unregisterMessagehandler(this);
            mService.host.unregisterHostServiceHandler(mHostServiceHandler);
            mService = null;

            try
            {
                // Unbinding may throw if the service is already unbound, so the error is logged
                // and teardown goes on.
                unbindService(t4Connection);
            } catch (Exception e)
            {
                Log.e(TAG, "Error.", e);
            }

            Intent service = new Intent(this, T4Service.class);
            stopService(service);
        }

        mLoggingIn = false;
        String myPackageName = getPackageName();
        String installerPackage = getPackageManager().getInstallerPackageName(myPackageName);
        if (installerPackage != null && installerPackage.equals("com.android.vending"))
        {
            try
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+myPackageName)));
            }
            catch (android.content.ActivityNotFoundException anfe)
            {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + myPackageName)));
            }
        }
        else if (installerPackage != null && installerPackage.equals("com.amazon.venezia"))
        {
            String url = "http://www.amazon.com/gp/mas/dl/android?p=" + myPackageName;
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        else
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + myPackageName)));

        finish();
    }

    /**
     * Records the account and shows how many days remain, recomputed at display time. For example,
     * with 5 days left the message reads "<prefix> 5 <days>.". Pressing OK continues to the main
     * screen without changing the password.
     */
    private void passwordExpiring(MsgLoginResponse2 receivedMsg)
    {
        saveLogin();

        mProgressDialog.dismiss();

        // Pop alert dialog if password is expiring.
        long daysLeft = (long) (receivedMsg.PwdExpiresAt.Subtract(NDateTime.now()).getTotalDays());
        String msg = getString(R.string.login_alert_password_expiring_message) + " " + daysLeft + " " +
                getString(R.string.login_alert_password_expiring_days) + ".";

        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.login_alert_password_expiring_title)
                .setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(
                        android.R.string.ok,
                        (dialog, which) ->
                        {
                            onPasswordExpiringAcknowledged();
                        }).show();
    }

    private void onPasswordExpiringAcknowledged()
    {
        displayMainActivity();
    }

    /**
     * The null listener means OK only closes the dialog. Whatever message arrives next decides the
     * following step.
     */
    private void notifyPasswordChangeSuccess() {
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.pwdchg_alert_title_success)
                .setMessage(R.string.pwdchg_alert_msg_success)
                .setCancelable(false)
                .setPositiveButton(
                    android.R.string.ok,
                    null).show();
    }

    /**
     * Keeps a list of recent accounts. A matching entry (compareTo returns 0) gets its last-used
     * time updated. A new account is appended, and when the list already holds six or more, the
     * entry with the oldest last-used time is removed first. For example, six saved accounts plus
     * a new one still leaves six.
     */
    private void saveLogin()
    {
        List<UserLogin> recentLogins = UserData.getRecentLogins();
        if (recentLogins == null)
            recentLogins = new ArrayList<>();

        // Save recent login.
        UserLogin currUser = getLoginDetails();
        currUser.LastUsed = NDateTime.now();
        NDateTime leastRecentLastLogin = NDateTime.MaxValue;
        int leastRecentIndex = -1;
        boolean found = false;
        for (int i = 0; i < recentLogins.size(); i++)
        {
            UserLogin rl = recentLogins.get(i);
            if (rl.compareTo(currUser) == 0)
            {
                // The account is already saved. Update the last used time.
                rl.LastUsed = NDateTime.now();
                found = true;
            }
            // The scan starts from MaxValue, so any real timestamp is older. leastRecentIndex ends
            // at the oldest entry whenever the list is non-empty.
            if (rl.LastUsed.compareTo(leastRecentLastLogin) < 0)
            {
                leastRecentLastLogin = rl.LastUsed;
                leastRecentIndex = i;
            }
        }

        if (!found)
        {
            if (recentLogins.size() >= 6 && leastRecentIndex >= 0)
                recentLogins.remove(leastRecentIndex);
            recentLogins.add(currUser);
        }
        UserData.saveRecentLogins(recentLogins);
    }

    /**
     * Builds the account identity from the visible fields, applying the same "test <firm>"
     * shortcut as loginButtonClicked. It is used for recent logins, the Simple Sign-In preference
     * lookup and the firm admin URL.
     */
    private UserLogin getLoginDetails()
    {
        ServerType serverType = (ServerType) mServerSpinner.getSelectedItem();
        String firm = mFirmEditText.getText().toString();
        String userName = mUserNameEditText.getText().toString();

        String[] chunks = firm.trim().split("\\s+");
        if (chunks.length == 2 && chunks[0].equalsIgnoreCase("test"))
        {
            serverType = ServerType.Test;
            firm = chunks[1];
        }

        return new UserLogin(serverType,firm,userName);
    }

    /**
     * Gets ready for a fresh attempt after a failure. If bound, it unregisters the handlers,
     * unbinds, stops the service and binds a new one, so the next attempt starts from Started. It
     * always clears mLoggingIn and mSignature.
     */
    private void resetT4Service()
    {
        if (mService != null)
        {
            mService.host.unregisterMessagehandler(this);
            mService.host.unregisterHostServiceHandler(mHostServiceHandler);
            mService = null;

            try
            {
                unbindService(t4Connection);
            } catch (Exception e)
            {
                Log.e(TAG, "Error.", e);
            }

            Intent service = new Intent(this, T4Service.class);
            stopService(service);

            Log.d(TAG, "onStart(), Binding service.");
            bindService(new Intent(LoginActivity.this, T4Service.class), t4Connection,
                    Context.BIND_AUTO_CREATE);
        }

        mLoggingIn = false;
        mSignature = null;
    }

    /**
     * Handles failures that come as signals rather than a server response. The service is always
     * reset, but only API-unavailable or connection failures show a dialog, using the message's
     * own text.
     */
    private void onLoginFailed(MsgLoginFailed failMsg)
    {
        if(mProgressDialog != null)
        {
            try
            {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            } catch (Exception e)
            {
                Log.e(TAG, "onLoginFailed(), Error dismissing mProgressDialog.", e);
            }
        }

        resetT4Service();

        if (failMsg.getReason() == MsgLoginFailed.FailureReason.APIUnavailable ||
            failMsg.getReason() == MsgLoginFailed.FailureReason.ConnectionFailed)
        {
            mAlertDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.connection_failed)
                    .setMessage(failMsg.getMessage())
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,
                            (dialog, id) ->
                            {
                            })
                    .show();

            ((EditText) findViewById(R.id.login_firm)).requestFocus();
        }
    }

    /**
     * Turns a non-success server response into a dialog. The result decides the message and what
     * OK does: by default onLoginFailedAcknowledged, which restarts the screen or, for an expired
     * password, switches to password change in place. The service is reset before each dialog is
     * shown.
     */
    private void onLoginFailed(MsgLoginResponse2 responseMsg)
    {
        if(mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        final LoginResult result = responseMsg.Result;
        // These three results still record the account in the recent-login list.
        if(responseMsg.Result == LoginResult.MarketDataNotSetup ||
            responseMsg.Result == LoginResult.IncorrectVersion ||
                responseMsg.Result == LoginResult.TwoFactorAuthenticationNotSetup) {
            saveLogin();
        }

        String loginFailedMessage = getString(R.string.login_failed_message);
        DialogInterface.OnClickListener clickListener = (dialog, id) -> onLoginFailedAcknowledged(result);

        if(result == LoginResult.Failed &&
            mLoginMode == LoginMode.SSIPINCode)
        {
            loginFailedMessage = getString(R.string.login_failed_message_pin);
        }
        else if(result == LoginResult.PasswordExpired)
            loginFailedMessage = getString(R.string.login_failed_message_passwordexpired);
        else if(result == LoginResult.LockedOut)
        {
            if(mLoginMode == LoginMode.SSIPINCode) {
                loginFailedMessage = getString(R.string.login_failed_message_lockedout_pin);
                // After a PIN lockout, PIN is removed from the methods, and the intent extras are
                // rewritten for the relaunch done by onLoginFailedAcknowledged. For example, {PIN,
                // Bio} becomes the flags for {Bio}, while {PIN} alone removes the extra so
                // onCreate builds an empty set. The reset flag then offers a new PIN after the
                // next password login.
                mSSIMethods.remove(SimpleSignInMethod.PIN);
                if (mSSIMethods.isEmpty()) {
                    getIntent().removeExtra(EXTRA_SSI_AVAILABLE_METHODS);
                } else
                    getIntent().putExtra(EXTRA_SSI_AVAILABLE_METHODS, SimpleSignInMethod.toFlags(mSSIMethods));

                getIntent().putExtra(EXTRA_SSI_RESET_PIN_ON_LOGIN, true);
            } else
                loginFailedMessage = getString(R.string.login_failed_message_lockedout);
        }
        else if(result == LoginResult.ApplicationNotValid)
            loginFailedMessage = getString(R.string.login_failed_message_applicationnotvalid);
        else if(result == LoginResult.FirmNotAllowed)
            loginFailedMessage = getString(R.string.login_failed_message_firmnotallowed);
        else if(result == LoginResult.IncorrectVersion)
        {
            loginFailedMessage = getString(R.string.login_failed_message_incorrectversion);
            String installerPackage = getPackageManager().getInstallerPackageName(getPackageName());
            Log.e(TAG, "onLoginFailed(), Incorrect version. Installer package: "+installerPackage);
            Log.e(TAG, "onLoginFailed(), Incorrect version. Application name: "+getPackageName());
            // For a wrong version, OK opens the store page or a download page instead of
            // restarting the screen.
            clickListener = (dialog, id) ->
            {
                if (installerPackage != null && installerPackage.equals("com.android.vending"))
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + getPackageName())));
                else
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://www.broker.example/downloads/android.apk")));
            };

        }
        else if(result == LoginResult.UserNotAllowed)
            loginFailedMessage = getString(R.string.login_failed_message_usernotallowed);
        else if(result == LoginResult.LoggedInElsewhere)
            loginFailedMessage = getString(R.string.login_failed_message_loggedinelsewhere);
        else if(result == LoginResult.MarketDataNotSetup)
        {
            UserLogin loginDetails =getLoginDetails();
            String url = loginDetails.Server.getFirmAdminURL(loginDetails.Firm);

            String webLink = "www.trading.example";
            if(mService!= null && mService.host.getUserData() != null)
                webLink = mService.host.getUserData().getBaseURL().replace("http://", "");

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(getString(R.string.login_failed_message_marketdatanotsetup_1));
            ssb.append(" ");
            // The three-argument append with a span is available from API 21. Older versions
            // append the text and then span the same range, which gives the same result.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                ssb.append(webLink, new URLSpan(url), 0);
            else {
                int start = ssb.length();
                ssb.append(webLink);
                int end = ssb.length();
                ssb.setSpan(new URLSpan(url), start, end, 0);
            }
            ssb.append(" ");
            ssb.append(getString(R.string.login_failed_message_marketdatanotsetup_2));

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.login_failed_title)+" ("+result.toString()+")")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, id) -> onLoginFailedAcknowledged(result));
            builder.setMessage(ssb);

            resetT4Service();
            mAlertDialog = builder.show();

            // The message view exists only after the dialog is shown. Setting LinkMovementMethod
            // on it makes the span tappable.
            TextView textView = mAlertDialog.findViewById(android.R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            return;
        }
        else if (result == LoginResult.TwoFactorAuthenticationNotSetup) {
            final UserLogin loginDetails =getLoginDetails();
            String url = loginDetails.Server.getFirmAdminURL(loginDetails.Firm);

            String webLink = "www.trading.example";
            if(mService!= null && mService.host.getUserData() != null)
                webLink = mService.host.getUserData().getBaseURL().replace("http://", "");

            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(getString(R.string.login2fa_not_setup_please_login));
            ssb.append(" ");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                ssb.append(webLink, new URLSpan(url), 0);
            else {
                int start = ssb.length();
                ssb.append(webLink);
                int end = ssb.length();
                ssb.setSpan(new URLSpan(url), start, end, 0);
            }
            ssb.append(" ");
            ssb.append(getString(R.string.login2fa_not_setup_complete));

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.login_failed_title)+" ("+result.toString()+")")
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, (dialog, id) -> onLoginFailedAcknowledged(result));
            builder.setMessage(ssb);

            resetT4Service();
            mAlertDialog = builder.show();
            TextView textView = mAlertDialog.findViewById(android.R.id.message);
            textView.setMovementMethod(LinkMovementMethod.getInstance());

            return;
        }
        else if (result == LoginResult.TwoFactorAuthenticationFailed) {
            loginFailedMessage = getString(R.string.login_failed_message_twofactorauthenticationfailed);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getString(R.string.login_failed_title)+" ("+result.toString()+")")
                .setMessage(loginFailedMessage)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, clickListener);
        resetT4Service();
        mAlertDialog = builder.show();
    }

    /**
     * For an expired password the fields are switched to password change in place, keeping the
     * typed account and old password. Any other result relaunches the screen with its intent,
     * which drops any two-factor state.
     */
    private void onLoginFailedAcknowledged(LoginResult result)
    {
        if(result == LoginResult.PasswordExpired)
        {
            mLoginMode = LoginMode.ChangePassword;

            // The fade-in runs only the first time. Acknowledging a second expiry does not replay
            // it.
            if(mNewPasswordRow.getVisibility() != View.VISIBLE)
            {
                mNewPasswordRow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                mNewPasswordRow.setVisibility(View.VISIBLE);
                mConfirmNewPasswordRow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                mConfirmNewPasswordRow.setVisibility(View.VISIBLE);

                mSimRegistration.setVisibility(View.GONE);
                mPwdEditText.setImeOptions(EditorInfo.IME_NULL);
                mResetPasswordTextView.setVisibility(View.GONE);
            }
            mNewPwdEditText.requestFocus();
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Service.INPUT_METHOD_SERVICE);
            if (inputManager != null)
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        else
        {

            m2FAMsg = null;
            mLoginMode = LoginMode.Login;
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * Returns true only when all three fields are non-empty and the new password equals its
     * confirmation exactly, with no trimming. Empty fields fail with the warning hidden and no
     * other message. A mismatch shows the warning row.
     */
    private boolean validatePasswordChangeEntries()
    {
        String currentPassword = mPwdEditText.getText().toString();
        String newPassword = mNewPwdEditText.getText().toString();
        String confirmPassword = mConfirmNewPwdEditText.getText().toString();

        if (currentPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
            hideWarning();
            return false;
        }

        if (!newPassword.equals(confirmPassword)) {
            showWarning();
            return false;
        } else {
            hideWarning();
            return true;
        }
    }

    /**
     * Changes visibility, and plays the fade, only when the visibility actually changes. Repeated
     * calls do not restart the animation.
     */
    private void showWarning()
    {
        if (mPasswordsDoNotMatchWarnRow.getVisibility() != View.VISIBLE) {
            mPasswordsDoNotMatchWarnRow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mPasswordsDoNotMatchWarnRow.setVisibility(View.VISIBLE);
        }
    }

    private void hideWarning() {
        if (mPasswordsDoNotMatchWarnRow.getVisibility() == View.VISIBLE) {
            mPasswordsDoNotMatchWarnRow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            mPasswordsDoNotMatchWarnRow.setVisibility(View.GONE);
        }
    }

    /**
     * Starts or repeats the token prompt for a server request. A WarnNotConfigured request shows
     * no prompt. Each accepted request, including an invalid-token retry, resets m2FAStartTime, so
     * the email wait starts over. mLoggingIn is cleared so the user can submit.
     */
    private void beginTwoFactorAuthentication(Msg2FactorAuthentication m2FAMsg)
    {
        mLoggingIn = false;
        saveLogin();
        if(mProgressDialog != null)
        {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }

        if (mLoginMode == LoginMode.ChangePassword) {
            notifyPasswordChangeSuccess();
        }

        if (m2FAMsg.RequestType != TwoFactorTokenRequestType.WarnNotConfigured) {
            this.m2FAMsg = m2FAMsg;
            m2FASendToEmailRow.setVisibility(View.GONE);

            m2FAStartTime = NDateTime.now();
            promptTwoFactorToken(m2FAMsg);
        }
    }

    /**
     * Puts the screen into token entry. It starts the SMS retriever so a matching text can be
     * caught by the app's receiver, shows the account line, hides the login rows, sets the prompt
     * text for the delivery method, and shows an error for a rejected token. For SMS delivery it
     * also schedules the send-to-email option.
     */
    private void promptTwoFactorToken(Msg2FactorAuthentication msg2FA) {
        mLoginMode = LoginMode.TwoFactorAuthentication;

        // Start the SMS Retriever to intercept the incoming TextSMS with the 2-Factor Authentication code.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();
        // The listeners only log. A failure to start the retriever leaves manual entry working.
        task.addOnSuccessListener((Void aVoid) ->
        {
            Log.d(TAG, "promptTwoFactorToken(), Successfully started the TextSMS retriever to intercept the incoming TextSMS message.");
        });
        task.addOnFailureListener((Exception e) ->
        {
            Log.d(TAG, "promptTwoFactorToken(), Failed to started the TextSMS retriever.", e);
        });

        String serverDescr, firm, username;
        // The account line comes from the launch extras, otherwise from the service's user data,
        // otherwise it is blank and hidden.
        if (getIntent().hasExtra(EXTRA_SAVED_SERVER)) {
            serverDescr = ServerType.get(getIntent().getIntExtra(EXTRA_SAVED_SERVER, 0)).getAbbrDescr();
            firm = getIntent().getStringExtra(EXTRA_SAVED_FIRM);
            username = getIntent().getStringExtra(EXTRA_SAVED_USERNAME);
        } else if (mService != null) {
            serverDescr = mService.host.getUserData().getServerType().getAbbrDescr();
            firm = mService.host.getUserData().getFirm();
            username = mService.host.getUserData().getUserName();
        } else {
            serverDescr = firm = username = "";
        }
        String recentAccountDescription = serverDescr + "   " + firm + "/" + username;
        if (!firm.equals("") && !username.equals(""))
        {
            mRecentAccountDescription.setVisibility(View.VISIBLE);
            mRecentAccountDescription.setText(recentAccountDescription);
            mRecentAccountDescription.setVisibility(View.VISIBLE);
        } else {
            mRecentAccountDescription.setVisibility(View.GONE);
        }

        mServerRow.setVisibility(View.GONE);
        mFirmRow.setVisibility(View.GONE);
        mUserNameRow.setVisibility(View.GONE);
        mPasswordRow.setVisibility(View.GONE);
        mSimRegistration.setVisibility(View.GONE);
        mLoginButtonLayout.setVisibility(View.GONE);
        mPasswordsDoNotMatchWarnRow.setVisibility(View.GONE);
        mNewPasswordRow.setVisibility(View.GONE);
        mConfirmNewPasswordRow.setVisibility(View.GONE);

        // The fade-in runs only when the token rows first appear. Later retries reuse the visible
        // rows.
        if (m2FAPromptRow.getVisibility() != View.VISIBLE) {
            m2FAPromptRow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            m2FAPromptRow.setVisibility(View.VISIBLE);

            m2FAAuthCodeRow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            m2FAAuthCodeRow.setVisibility(View.VISIBLE);

            m2FASubmitButtonLayout.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            m2FASubmitButtonLayout.setVisibility(View.VISIBLE);
        }

        // Set text to prompt user for the 2-factor authentication token.
        if (msg2FA.DeliveryMethod == TwoFactorAuthTokenDeliveryMethod.SMS) {
            m2FAPromptTextView.setText(R.string.login2fa_prompt_token_sms);
        } else if (msg2FA.DeliveryMethod == TwoFactorAuthTokenDeliveryMethod.Email) {
            m2FAPromptTextView.setText(R.string.login2fa_prompt_token_email);
        } else {
            m2FAPromptTextView.setText(R.string.login2fa_prompt_token_generic);
        }

        // Show an error message if the last token entered is invalid.
        if (msg2FA.RequestType == TwoFactorTokenRequestType.InvalidToken) {
            m2FAErrorRow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            m2FAErrorRow.setVisibility(View.VISIBLE);
            m2FAErrorTextView.setText(R.string.login2fa_invalid_token);
        } else {
            // INVISIBLE, not GONE, keeps the row's space, so the layout does not shift when an
            // error appears.
            m2FAErrorRow.setVisibility(View.INVISIBLE);
        }

        // Wait 20 seconds before showing the 'Send to Email' button.
        if (m2FAMsg.DeliveryMethod == TwoFactorAuthTokenDeliveryMethod.SMS) {
            // If the wait has already passed, for example after rotating the screen 25 seconds in,
            // the option appears at once.
            if (NDateTime.now().Subtract(m2FAStartTime).getTotalSeconds() >= PROMPT_2FA_SEND_TO_EMAIL_DELAY_SECONDS) {
                // Must wait at least n seconds before prompting user to send to the email address.
                m2FASendToEmailRow.setVisibility(View.VISIBLE);
            } else {
                m2FASendToEmailRow.setVisibility(View.INVISIBLE);
                m2FASendToEmailPromptCallback = () ->
                {
                    m2FASendToEmailRow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
                    m2FASendToEmailRow.setVisibility(View.VISIBLE);
                };

                // Waits only the remaining time, truncated to whole seconds before converting to
                // milliseconds. For example, 7.4 seconds elapsed leaves 12.6, which becomes a
                // 12000 ms delay.
                double seconds = PROMPT_2FA_SEND_TO_EMAIL_DELAY_SECONDS-NDateTime.now().Subtract(m2FAStartTime).getTotalSeconds();
                handler.postDelayed(m2FASendToEmailPromptCallback, (long)seconds*1000);
            }
        } else {
            m2FASendToEmailRow.setVisibility(View.INVISIBLE);
        }

        m2FAAuthCodeEditText.requestFocus();
        InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Service.INPUT_METHOD_SERVICE);
        if (inputManager != null)
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Checks the token and sends it back inside the stored request. The code must be exactly six
     * digits, so "12345" or "12a456" shows an error and reopens the keyboard. The service must
     * still be in Connecting, waiting for the token. Otherwise the login is cancelled and the
     * screen closes.
     */
    private void sendTwoFactorToken()
    {
        m2FAErrorRow.setVisibility(View.INVISIBLE);
        String authToken = m2FAAuthCodeEditText.getText().toString();
        if (!authToken.matches("[0-9]{6,6}")) {
            m2FAErrorRow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            m2FAErrorRow.setVisibility(View.VISIBLE);
            m2FAErrorTextView.setText(R.string.login2fa_invalid_token_entry);
            m2FAAuthCodeEditText.requestFocus();
            InputMethodManager inputManager = (InputMethodManager)
                    getSystemService(Service.INPUT_METHOD_SERVICE);
            if (inputManager != null)
                inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            return;
        }

        if (mService == null || m2FAMsg == null ||
                mService.host.getServiceState() !=
                        T4HostService.ServiceState.Connecting) {
            cancelLogin();
        } else {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            // Show progress dialog to allow the user to cancel the login attempt.
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.login2fa_submitting));
            mProgressDialog.setCancelable(true);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mProgressDialog.show();
            mProgressDialog.setOnCancelListener((dialog) -> cancelLogin());

            // Submit the two-factor authentication code.
            m2FAMsg.AuthorizationType = TwoFactorAuthorizationType.Forever;
            m2FAMsg.AuthorizationToken = authToken;
            mService.host.sendMessage(m2FAMsg);
        }
    }

    /**
     * Asks the server to resend an SMS token by email. It only works while the service is waiting
     * in Connecting, and otherwise cancels the login. After one resend, DeliveryMethod is Email,
     * so later taps return at the SMS check.
     */
    public void send2FAToEmail(View view) {
        if (mLoginMode != LoginMode.TwoFactorAuthentication) return;
        if (m2FAMsg == null) return;

        if (m2FAMsg.DeliveryMethod != TwoFactorAuthTokenDeliveryMethod.SMS) return;

        if (mService != null &&
                mService.host.getServiceState() == T4HostService.ServiceState.Connecting) {
            // Resend the message with an empty token to request that the token be delivered by email.
            m2FAMsg.AuthorizationToken = "";
            m2FAMsg.DeliveryMethod = TwoFactorAuthTokenDeliveryMethod.Email;
            mService.host.sendMessage(m2FAMsg);
        } else {
            cancelLogin();
        }
    }

    private void onIncorrectVersion()
    {
    }
}
