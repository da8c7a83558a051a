/*
 * Lets the logged-in user change their password through the bound T4Service. Edits in the three
 * text fields switch the Submit button on and off. Submitting checks the confirmation, rejects an
 * unchanged password and applies complexity rules before calling changePassword on the service's
 * user data. mPasswordChangeRequestID is non-empty while a request is pending; it blocks
 * resubmission and is kept across recreation through the saved state. The service is bound in
 * onResume and unbound in onPause. The reply arrives through the registered message handler, or,
 * after a recreation, is worked out from the user record when the service reconnects.
 */
package com.mitetia.t4android.passwordchange;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mitetia.api.Password;
import com.mitetia.api.User;
import com.mitetia.api.UserData;
import com.mitetia.connection.IMessageHandler;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.LoginResult;
import com.mitetia.messages.Message;
import com.mitetia.messages.MsgChangePasswordResponse;
import com.mitetia.t4android.R;

import java.util.Locale;
import java.util.UUID;

public class PasswordChangeActivity extends AppCompatActivity {

    private T4Service     mT4Service;
    /**
     * Created together with the activity, so runnables posted to it from onMessage run on that
     * thread's looper.
     */
    private Handler                 mHandler = new Handler();
    /**
     * Empty when no change is pending, otherwise a random uppercase UUID set in
     * submitPasswordChange; only its emptiness is ever tested.
     */
    private String                  mPasswordChangeRequestID = "";

    private TextView                mLoginDescription;
    private EditText                mCurrentPasswordEditText;
    private EditText                mNewPasswordEditText;
    private EditText                mConfirmPasswordEditText;
    private TableRow                mPwdNoMatchWarning;
    private Button                  mSubmitButton;

    private static final String TAG = "PasswordChangeActivity";

    /**
     * Bundle key under which a pending request id is kept across activity recreation.
     */
    private static final String STATE_REQUEST_IN_PROGRESS = "state_request_id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_passwordchange);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);          // Enable the Up button
        }

        mLoginDescription = (TextView) findViewById(R.id.login_description);
        mCurrentPasswordEditText = (EditText) findViewById(R.id.old_pwd);
        mNewPasswordEditText = (EditText) findViewById(R.id.new_pwd);
        mConfirmPasswordEditText = (EditText) findViewById(R.id.new_pwd2);
        mSubmitButton = (Button) findViewById(R.id.submit_button);
        mPwdNoMatchWarning = (TableRow) findViewById(R.id.nomatch_row);

        // Any editor action on the confirmation field, such as the keyboard's done key, submits
        // just as the button does.
        mConfirmPasswordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                submitPasswordChange(textView);
                return true;
            }
        });

        // Starts disabled; the text watcher and onServiceConnected switch it on once all three
        // fields are filled.
        mSubmitButton.setEnabled(false);

        mCurrentPasswordEditText.addTextChangedListener(mTextWatcher);
        mNewPasswordEditText.addTextChangedListener(mTextWatcher);
        mConfirmPasswordEditText.addTextChangedListener(mTextWatcher);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Handle presses on the action bar items
        if (menuItem.getItemId() == android.R.id.home) {
            Intent returnIntent = new Intent();
            setResult(1, returnIntent);
            finish();
            return true;

        }
        return false;
    }


    @Override
    protected void onRestoreInstanceState(Bundle saveInstanceState) {
        super.onRestoreInstanceState(saveInstanceState);

        // This runs after onCreate, so the button already exists and is switched off again while
        // the restored request is pending.
        mPasswordChangeRequestID = saveInstanceState.getString(STATE_REQUEST_IN_PROGRESS, "");
        if (!mPasswordChangeRequestID.isEmpty()) {
            mSubmitButton.setEnabled(false);
        }
    }


    @Override
    protected void onSaveInstanceState (Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending id is saved; otherwise the key is absent and restores as the empty
        // default.
        if (!mPasswordChangeRequestID.isEmpty()) {
            outState.putString(STATE_REQUEST_IN_PROGRESS, mPasswordChangeRequestID);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();

        Intent intent = new Intent(this, T4Service.class);
        // Binding here and unbinding in onPause ties the connection to the visible period, and
        // each new connection registers the message handler again.
        bindService(intent, t4Connection, Context.BIND_AUTO_CREATE);
    }


    @Override
    protected void onPause() {
        super.onPause();

        if (mT4Service != null) {
            // Unregistering before unbinding stops responses from arriving while paused;
            // mT4Service is null if the service never connected.
            mT4Service.host.unregisterMessagehandler(mMsgHandler);
        }
        unbindService(t4Connection);
    }


    ///
    // Service binding
    /////

    private ServiceConnection t4Connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast requires the service to run in this process and return its LocalBinder.
            T4Service.LocalBinder b = (T4Service.LocalBinder) binder;
            mT4Service = b.getService();
            PasswordChangeActivity.this.onServiceConnected();
        }

        public void onServiceDisconnected(ComponentName name) {
            mT4Service = null;
            PasswordChangeActivity.this.onServiceDisconnected();
        }
    };


    private void onServiceConnected() {
        // Registering first means a response arriving from this point on reaches onMessage.
        mT4Service.host.registerMessageHandler(mMsgHandler);

        UserData userData = mT4Service.host.getUserData();
        String loginDesc = userData.getServerType().getAbbrDescr() + "   " +
                userData.getFirm() + "/" + userData.getUserName();
        mLoginDescription.setText(loginDesc);

        // The mismatch check and warning run only when all fields are filled and no request is
        // pending.
        if (enableSubmitButton()) {
            validateEntries();
        }

        // A request was already in progress; resolve it from the current user state.
        if (!mPasswordChangeRequestID.isEmpty()) {
            // A response may have been missed while the activity was unbound. An empty
            // getNewPassword is treated as the request having finished, and the stored password is
            // compared with the typed new one. For example, if it equals the new-password field
            // the result is Success; otherwise it is Failed.
            User user = mT4Service.host.getUserData().getUser();
            if (user.getNewPassword().isEmpty()) {
                MsgChangePasswordResponse msg = new MsgChangePasswordResponse();
                msg.UserID = user.getUserID();

                String newPassword = mNewPasswordEditText.getText().toString();
                if (user.getPassword().equals(newPassword)) {
                    msg.Result = LoginResult.Success;
                }
                else {
                    msg.Result = LoginResult.Failed;
                }

                // The built message takes the same path as a real response, so a failure clears
                // the pending id and re-enables input.
                processChangePasswordResponse(msg);
            }
        }
    }


    private void onServiceDisconnected() {
        // The button stays off until the service reconnects and onServiceConnected evaluates it
        // again.
        mSubmitButton.setEnabled(false);
    }


    ///
    // Validation of password change data
    /////

    private boolean enableSubmitButton() {
        // Enable the button whenever the current password and two new password fields are all non-blank

        if ( ! mPasswordChangeRequestID.isEmpty()) {
            mSubmitButton.setEnabled(false);   // Never enable the Submit button if a password request is in progress
            return false;
        }

        String currentPassword = mCurrentPasswordEditText.getText().toString();
        String newPassword  = mNewPasswordEditText.getText().toString();
        String confirmPassword  = mConfirmPasswordEditText.getText().toString();

        // Only emptiness is checked here; whether the two new entries match is left to
        // validateEntries.
        if (currentPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
            mSubmitButton.setEnabled(false);
            return false;
        }
        else {
            mSubmitButton.setEnabled(true);
            return true;
        }
    }


    /**
     * Unlike enableSubmitButton, this compares the new and confirmation fields and ignores the
     * pending id. On a mismatch it shows the warning and leaves the button in its current state.
     */
    private boolean validateEntries() {
        String currentPassword = mCurrentPasswordEditText.getText().toString();
        String newPassword  = mNewPasswordEditText.getText().toString();
        String confirmPassword  = mConfirmPasswordEditText.getText().toString();

        if (currentPassword.isEmpty() || newPassword.isEmpty() || confirmPassword.isEmpty()) {
            hideWarning();
            mSubmitButton.setEnabled(false);
            return false;
        }

        if ( ! newPassword.equals(confirmPassword)) {
            showWarning();
            return false;
        }

        hideWarning();
        mSubmitButton.setEnabled(true);
        return true;
    }


    private void showWarning() {
        // The visibility check keeps the fade from replaying when the warning is already shown.
        if (mPwdNoMatchWarning.getVisibility() != View.VISIBLE) {
            mPwdNoMatchWarning.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
            mPwdNoMatchWarning.setVisibility(View.VISIBLE);
        }
    }


    private void hideWarning() {
        if (mPwdNoMatchWarning.getVisibility() == View.VISIBLE) {
            mPwdNoMatchWarning.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            // INVISIBLE rather than GONE, so the row keeps its space and the layout does not
            // shift.
            mPwdNoMatchWarning.setVisibility(View.INVISIBLE);
        }
    }


    TextWatcher mTextWatcher = new TextWatcher() {

        public void afterTextChanged(Editable s) {
            // Runs after every edit in any of the three fields and only updates the button state,
            // not the mismatch warning.
            enableSubmitButton();
        }

        public void  beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Do nothing
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Do nothing
        }
    };



    ///
    // Password Change Processing
    /////

    public void submitPasswordChange(View v) {

        // Taps and editor actions are ignored while a request is pending.
        if ( ! mPasswordChangeRequestID.isEmpty()) {
            return;
        }

        // Close the soft keyboard
        if (getCurrentFocus() != null && (getCurrentFocus() instanceof EditText )) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        if ( ! validateEntries()) {
            return;
        }

        // The user name is passed to the complexity check together with the new password.
        String userName = mT4Service.host.getUserData().getUserName();
        String oldPwd = mCurrentPasswordEditText.getText().toString();
        String newPwd = mNewPasswordEditText.getText().toString();

        // An unchanged password is rejected locally, before the complexity rules are applied.
        if (oldPwd.equals(newPwd)) {
            new AlertDialog.Builder(this).setTitle(R.string.pwdchg_alert_title_nochange).setMessage(R.string.pwdchg_alert_msg_nochange).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // OK button processing ...
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();

            return;
        }

        // Check the new password for compliance with complexity rules
        String errMsg = Password.checkComplexity(newPwd, userName);
        // An empty result means the rules are met; any other text is shown as the reason for
        // rejecting the password.
        if (!errMsg.isEmpty()) {  // Complexity rules violated
            new AlertDialog.Builder(this).setTitle(R.string.pwdchg_alert_title_complexity).setMessage(errMsg).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // OK button processing ...
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();

            return;
        }

        // Mark a request as in progress
        mPasswordChangeRequestID = UUID.randomUUID().toString().toUpperCase(Locale.US);

        // Submit the password change
        errMsg = mT4Service.host.getUserData().changePassword(oldPwd, newPwd);

        // The pending id is already set at this point, so a response that comes back through
        // onMessage finds the request marked as in progress.
        Log.d(TAG, "submitPasswordChange(), Password change submitted.");

        // A non-empty message from changePassword is handled as an immediate failure. The pending
        // id is cleared and the button state is recomputed so the user can retry.
        if ( ! errMsg.isEmpty()) {
            // Process any errors
            new AlertDialog.Builder(this).setTitle(R.string.pwdchg_alert_title_failure).setMessage(getString(R.string.pwdchg_alert_msg_failure) + " (" + errMsg + ")").setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // OK button processing ...
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }).show();

            mPasswordChangeRequestID = "";
            enableSubmitButton();
            mNewPasswordEditText.requestFocus();
            return;
        }

        // Disable the Submit button while the request is in progress.
        mSubmitButton.setEnabled(false);
    }


    ///
    // Message Processing
    //////

    IMessageHandler mMsgHandler = new IMessageHandler() {
        public void onMessage(Message msg) {
            PasswordChangeActivity.this.onMessage(msg);
        }
    };

    private void onMessage(Message msg) {

        // Only ChangePasswordResponse is acted on; every other message type falls through and is
        // ignored.
        switch (msg.getMessageType()) {
            case ChangePasswordResponse: {
                final MsgChangePasswordResponse resp = (MsgChangePasswordResponse) msg;

                // Dialogs and view changes are posted to mHandler instead of running on the thread
                // that delivered the message.
                mHandler.post(
                    new Runnable() {
                        public void run() {
                            processChangePasswordResponse(resp);
                        }
                    }
                );
                break;
            }
        }
    }


    private void processChangePasswordResponse(MsgChangePasswordResponse msg) {
        // Process a change password response

        if (msg.Result == LoginResult.Success) {
            new AlertDialog.Builder(this).setTitle(R.string.pwdchg_alert_title_success).setMessage(R.string.pwdchg_alert_msg_success).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // OK button processing ...
                public void onClick(DialogInterface dialog, int whichButton) {
                    // On success the activity closes only after the user acknowledges the dialog.
                    PasswordChangeActivity.this.finish();
                }
            }).show();
        }
        else
        {
            String errMsg = this.getString(R.string.pwdchg_alert_msg_failure);
            // PasswordAlreadyUsed gets its own text; every other non-success result shares the
            // generic failure message.
            if (msg.Result == LoginResult.PasswordAlreadyUsed) {
                errMsg = this.getString(R.string.pwdchg_alert_msg_alreadyused);
            }

            new AlertDialog.Builder(this).setTitle(R.string.pwdchg_alert_title_failure).setMessage(errMsg).setCancelable(false).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                // OK button processing ...
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Leave the activity visible
                }
            }).show();

            // The pending id is cleared before enableSubmitButton, so the button comes back on if
            // all fields are still filled.
            mPasswordChangeRequestID = "";
            enableSubmitButton();
            mNewPasswordEditText.requestFocus();

        }
    }

}
