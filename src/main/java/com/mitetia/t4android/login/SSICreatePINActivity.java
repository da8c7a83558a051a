/*
 * Runs a screen where the user types a four-character PIN and then types it again to confirm it.
 * The PIN is then sent to the server as a password change, which can be followed by a request that
 * registers PIN as this device's simple sign-in method. The State field drives the flow: the text
 * watcher moves PinEntry to PINVerify, and submitPINChange may first go through PwdVerify to
 * collect the current password before it sets PINSubmit and sends. onMessage runs on a background
 * thread, checks that state, and posts all UI work to the main-thread handler. Intent extras
 * decide whether activation follows and whether MainActivity is opened at the end.
 */
package com.mitetia.t4android.login;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.mitetia.Host;
import com.mitetia.connection.IMessageHandler;
import com.mitetia.definitions.LoginResult;
import com.mitetia.definitions.SimpleSignInMethod;
import com.mitetia.messages.Message;
import com.mitetia.messages.MessageType;
import com.mitetia.messages.MsgChangePassword;
import com.mitetia.messages.MsgChangePasswordResponse;
import com.mitetia.messages.MsgChangeSSI;
import com.mitetia.messages.MsgChangeSSIResponse;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Activity;

/**
 * Registers itself with the host as a message handler in onServiceConnected and unregisters in
 * onStop and onServiceDisconnected, so replies only reach it while it is connected and visible.
 */
public class SSICreatePINActivity extends T4Activity implements IMessageHandler{

    private static final String TAG = "SSICreatePINActivity";

    /**
     * Intent extra: when true, the back key goes through displayMainActivity instead of the
     * default back handling, so leaving this screen still ends the flow the same way a finished
     * PIN change does.
     */
    public static final String PIN_RESET_ON_LOGIN = "pin_reset_on_login";
    /**
     * Intent extra: when true, displayMainActivity starts MainActivity as the root of a fresh task
     * before finishing; when false, the activity only finishes.
     */
    public static final String DISPLAY_MAIN_ACTIVITY_ON_COMPLETEION = "display_main_activity_on_completeion";
    /**
     * Intent extra: when true, a successful password change is followed by activatePINLogin
     * instead of the success alert.
     */
    public static final String REQUIRES_ACTIVATION = "needs_activation";

    /**
     * These bundle keys keep mState and the first PIN entry across activity recreation.
     */
    private static final String KEY_ACTIVITY_STATE = "key_setupssiactivity_state";
    private static final String KEY_PINENTRY_STATE = "key_pinentry_state";

    private TextView mPINPromptTextView;
    private EditText mPwdEditText;
    private EditText mPINEditText;
    private TextView mPINInstrTextView;
    private Button mSubmitPwdButton;
    private ProgressDialog mProgressDialog;
    private AlertDialog mAlertDialog;
    /**
     * Created when the activity is constructed, so its runnables run on the main thread; it delays
     * keyboard and spinner display and moves onMessage results onto the UI thread.
     */
    final Handler handler = new Handler();

    /**
     * PINSubmit and PINActivate mark which server reply is expected; onMessage acts on success
     * replies only while the matching state is set.
     */
    private enum State {
        PinEntry,
        PINVerify,
        PwdVerify,
        PINSubmit,
        PINActivate
    };

    private State mState = State.PinEntry;
    /**
     * The first PIN typed, compared against the second entry; it stays empty until four characters
     * have been typed in PinEntry.
     */
    private String mPINEntry = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(getString(R.string.login_title));

        mAlertDialog = null;

        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_ACTIVITY_STATE)){
            mState = (State) savedInstanceState.getSerializable(KEY_ACTIVITY_STATE);
        }

        if ((savedInstanceState != null) && savedInstanceState.containsKey(KEY_PINENTRY_STATE)){
            mPINEntry = savedInstanceState.getString(KEY_PINENTRY_STATE);
        }

        mPINPromptTextView = (TextView) findViewById(R.id.ssi_pin_prompt);
        mPINEditText = (EditText)findViewById(R.id.ssi_pin_edittext);
        mPwdEditText = (EditText)findViewById(R.id.ssi_pin_password);
        mPINInstrTextView = (TextView) findViewById(R.id.ssi_pin_instructions);
        mSubmitPwdButton = (Button) findViewById(R.id.ssi_pin_submitbutton);

        // Only PINVerify rebuilds its own layout. Any other saved state, including PwdVerify or a
        // pending PINSubmit, falls back to resetView, which restarts at PinEntry while keeping the
        // restored mPINEntry.
        if (mState == State.PINVerify){
            setVerifyPINMode();
        }
        else{
            resetView();
        }

        // The listener is attached after the mode setup, so the fields cleared there never reach
        // the watcher on creation; later clears give length 0, which the watcher ignores.
        mPINEditText.addTextChangedListener(pinEditWatcher);

        mPINEditText.requestFocus();
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState){
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putSerializable(KEY_ACTIVITY_STATE, mState);

        // An empty first PIN is not saved, so on restore the field keeps its "" default.
        if (mPINEntry.length() > 0)
            savedInstanceState.putString(KEY_PINENTRY_STATE, mPINEntry);
    }


    @Override
    protected void onLoadLayout() {
        setContentView(R.layout.activity_setup_ssi_set_pin);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    }

    /**
     * Dialogs are dismissed here so they are not left attached to a window that is going away; the
     * progress dialog field is also nulled, which cancels any pending delayed show.
     */
    public void onStop() {
        if (mT4Service != null) {
            mT4Service.host.unregisterMessagehandler(this);
            Log.d(TAG, "onStop(), Service message handler was unregistered.");
        }

        if (mAlertDialog != null){
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        closeProgressDialog();

        super.onStop();
    }

    public void onBackPressed(){

        // During a PIN reset at login, back does not just return to the previous screen; it goes
        // through displayMainActivity, which may launch MainActivity and then finishes.
        if (getIntent().getBooleanExtra(PIN_RESET_ON_LOGIN, false)) {
            displayMainActivity();
        }
        else{
            super.onBackPressed();
        }
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        if (mT4Service != null) {
            mT4Service.host.registerMessageHandler(this);
        }
    }

    @Override
    protected void onServiceDisconnected(){
        super.onServiceDisconnected();

        if (mT4Service != null) {
            mT4Service.host.unregisterMessagehandler(this);
        }
    }

    /**
     * The three mode methods share one pattern: hide the keyboard, set the state, swap the prompt
     * and instruction texts, clear both fields, focus the visible field, show the keyboard 100 ms
     * later and fade the instructions from 0 to 1 over 750 ms. This one keeps the PIN field, so
     * the watcher compares the next four characters.
     */
    public void setVerifyPINMode(){

        InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );

        imm.hideSoftInputFromWindow(mPINEditText.getWindowToken(), 0);

        mState = State.PINVerify;
        mPINInstrTextView.setAlpha(0);
        mPINPromptTextView.setText(R.string.create_pin_prompt_verify_pin);
        mPINEditText.setVisibility(View.VISIBLE);
        mPwdEditText.setVisibility(View.GONE);
        mPINInstrTextView.setText(R.string.create_pin_instr_verify_pin);
        mSubmitPwdButton.setVisibility(View.GONE);
        // Clearing the field gives the watcher a length of 0, which it ignores, so the
        // confirmation entry starts empty.
        mPINEditText.setText("");
        mPwdEditText.setText("");
        mPINEditText.requestFocus();

        // The keyboard is requested after a short delay, once the focus change has taken effect.
        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.showSoftInput(mPINEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);

        mPINInstrTextView.animate().alpha(1).setDuration(750);
    }

    /**
     * Hides the PIN field and shows the password field and submit button, so only the button can
     * continue the flow from here.
     */
    public void setVerifyPwdMode(){

        InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );

        imm.hideSoftInputFromWindow(mPINEditText.getWindowToken(), 0);

        mState = State.PwdVerify;
        mPINInstrTextView.setAlpha(0);
        mPINPromptTextView.setText(R.string.create_pin_prompt_verify_pwd);
        mPINEditText.setVisibility(View.GONE);
        mPwdEditText.setVisibility(View.VISIBLE);
        mPINInstrTextView.setText(R.string.create_pin_instr_verify_pwd);
        mSubmitPwdButton.setVisibility(View.VISIBLE);
        mPINEditText.setText("");
        mPwdEditText.setText("");
        mPwdEditText.requestFocus();

        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.showSoftInput(mPwdEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);

        mPINInstrTextView.animate().alpha(1).setDuration(750);
    }

    /**
     * Returns to the first step; mPINEntry is not cleared here but is overwritten when the next
     * four characters are typed.
     */
    private void resetView(){

        InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );

        imm.hideSoftInputFromWindow(mPINEditText.getWindowToken(), 0);

        mState = State.PinEntry;
        mPINInstrTextView.setAlpha(0);
        mPINPromptTextView.setText(R.string.create_pin_prompt_create_pin);
        mPINEditText.setVisibility(View.VISIBLE);
        mPwdEditText.setVisibility(View.GONE);
        mPINInstrTextView.setText(R.string.create_pin_instr_create_pin);
        mSubmitPwdButton.setVisibility(View.GONE);
        mPINEditText.setText("");
        mPwdEditText.setText("");
        mPINEditText.requestFocus();

        handler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager imm = (InputMethodManager)getSystemService( Context.INPUT_METHOD_SERVICE );
                imm.showSoftInput(mPINEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        }, 100);

        mPINInstrTextView.animate().alpha(1).setDuration(750);
    }

    /**
     * With mState now PwdVerify, submitPINChange skips the password prompt and sends the typed
     * password.
     */
    public void submitButtonClicked(View v){
        submitPINChange();
    }

    private void submitPINChange(){
        // Without a service or user data it silently does nothing, and no progress dialog appears.
        if (mT4Service == null || mT4Service.host.getUserData() == null)
            return;

        SimpleSignInMethod ssiMethod = mT4Service.host.getUserData().getUser().getSimpleSignInMethod();

        String strOldPwd = mT4Service.host.getUserData().getUser().getPassword();

        // Asks for the current password unless it has already been asked for. This happens when
        // the stored sign-in method is PIN or Bio, or when no stored password exists. Example: the
        // method is PIN and mState is PINVerify, so the password mode is shown and the method
        // returns; after the submit click, mState is PwdVerify and sending goes ahead. Otherwise
        // the stored password is reused without a prompt.
        if (mState != State.PwdVerify && (ssiMethod == SimpleSignInMethod.PIN || ssiMethod == SimpleSignInMethod.Bio
                || strOldPwd == null || strOldPwd.isEmpty())){

            setVerifyPwdMode();
            return;
        }

        displayProgressDialog(getString(R.string.setup_ssi_pin_code_saving_msg));

        MsgChangePassword changePwdMsg = new MsgChangePassword();
        changePwdMsg.UserID = mT4Service.host.getUserData().getUser().getUserID();


        if (mState == State.PwdVerify)
            changePwdMsg.Password = mPwdEditText.getText().toString();
        else
            changePwdMsg.Password = mT4Service.host.getUserData().getUser().getPassword();


        // The first entry is sent; reaching this point means the second entry matched it.
        changePwdMsg.NewPIN = mPINEntry;
        // Set before sending so the reply handler accepts the response to this request.
        mState = State.PINSubmit;
        mT4Service.host.sendMessage(changePwdMsg);
    }

    /**
     * Registers PIN as the simple sign-in method for this device's ID. The state is set before
     * sending, so the ChangeSSIResponse handler accepts the reply.
     */
    private void activatePINLogin(){
        if (mT4Service == null || mT4Service.host.getUserData() == null)
            return;

        displayProgressDialog(getString(R.string.setup_ssi_pin_code_progress_msg));

        MsgChangeSSI ssiMsg = new MsgChangeSSI();
        ssiMsg.UserID = mT4Service.host.getUserData().getUser().getUserID();
        ssiMsg.DeviceID = Host.getUniqueDeviceID();
        ssiMsg.RegisterSSIMethod = SimpleSignInMethod.PIN;
        mState = State.PINActivate;
        mT4Service.host.sendMessage(ssiMsg);
    }

    private void displayMainActivity(){
        // Without this extra the activity only finishes and returns to whatever lies beneath it.
        // CLEAR_TASK combined with NEW_TASK clears the existing task so that MainActivity becomes
        // its root.
        if (getIntent().getBooleanExtra(DISPLAY_MAIN_ACTIVITY_ON_COMPLETEION, false)) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);

            // Navigation details are passed on only when the launching intent carried NAVIGATE_TO.
            if (getIntent().hasExtra("NAVIGATE_TO")){
                copyNavigationDetails(getIntent(), intent);
            }


            startActivity(intent);
        }

        finish();
    }

    private void onPINNoMatch()
    {
        // The alert cannot be cancelled, so OK is the only way out, and it restarts at the first
        // step so both entries are typed again.
        mAlertDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.create_pin_alert_pins_dont_match_title)
                .setMessage(R.string.create_pin_alert_pins_dont_match_msg)
                .setIcon(R.drawable.ic_dialog_warning)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        resetView();
                    }
                })
                .show();

    }

    /**
     * Any previous progress dialog is closed first, so only one is tracked at a time. Cancelling
     * it with back finishes the activity while the request may still be outstanding.
     */
    private void displayProgressDialog(CharSequence msg){
        closeProgressDialog();

        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setMessage(msg);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setCanceledOnTouchOutside(false);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // The spinner is shown only after 200 ms; if closeProgressDialog runs first, the field is
        // null and nothing appears, so quick replies never flash it.
        handler.postDelayed(new Runnable() {
            public void run() {
                if ((mProgressDialog != null) && (!mProgressDialog.isShowing())) {
                    mProgressDialog.show();
                }
            }
        }, 200);
    }

    private void closeProgressDialog(){
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing())
                mProgressDialog.dismiss();
            // Nulling the field makes any pending delayed show do nothing.
            mProgressDialog = null;
        }
    }

    private TextWatcher pinEditWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Acts only when the length is exactly four, so typing a fifth character does nothing.
            // In PinEntry it stores the entry and moves to the confirmation step. In any other
            // state it compares the entry with the first one, ignoring case: a match submits and a
            // mismatch shows the alert.
            if (s.length()==4) {
                if (mState == State.PinEntry) {

                    mPINEntry = s.toString();
                    setVerifyPINMode();

                } else {

                    if (s.toString().equalsIgnoreCase(mPINEntry)) {

                        submitPINChange();

                    } else {
                        onPINNoMatch();
                    }


                }
            }
        }
    };


    @Override
    public void onMessage(Message msg) {
        //Message receiver is called on a background thread - if it needs to make any UI changes, need to use either the handler (so that message is run on main thread), or use the 'runOnUiThread' method (inside an activity)
        if (msg.getMessageType() == MessageType.ChangePasswordResponse) {

            // The cast holds because the message type was checked just above.
            MsgChangePasswordResponse changePwdResponseMsg = (MsgChangePasswordResponse) msg;

            // A success reply is acted on only while a PIN change is pending; a success arriving
            // in any other state is ignored.
            if (mState == State.PINSubmit && changePwdResponseMsg.Result == LoginResult.Success) {
                // When activation is required, the saving spinner is closed and the activation
                // request and its own spinner follow at once.
                if (getIntent().getBooleanExtra(REQUIRES_ACTIVATION, false)) {
                    handler.post(new Runnable() {
                        public void run() {
                            closeProgressDialog();
                            activatePINLogin();
                        }
                    });
                }
                else{
                    handler.post(new Runnable() {
                        public void run() {
                            closeProgressDialog();
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(SSICreatePINActivity.this)
                                    .setTitle(R.string.change_ssi_pin_code_sucess_title)
                                    .setMessage(R.string.change_ssi_pin_code_sucess_msg)
                                    .setIcon(R.drawable.ic_ssi_setup_pin_code)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            displayMainActivity();
                                        }
                                    });

                            // The shown dialog is kept so onStop can dismiss it.
                            mAlertDialog = alertDlg.show();

                        }
                    });
                }

            }
            else if (changePwdResponseMsg.Result != LoginResult.Success){
                handler.post(new Runnable() {
                    public void run() {
                        closeProgressDialog();
                        AlertDialog.Builder alertDlg = new AlertDialog.Builder(SSICreatePINActivity.this)
                                .setTitle(R.string.change_ssi_pin_code_failed_title)
                                .setMessage(R.string.change_ssi_pin_code_failed_msg)
                                .setIcon(R.drawable.ic_dialog_warning)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        displayMainActivity();
                                    }
                                });

                        mAlertDialog = alertDlg.show();

                    }
                });
            }
        }
        else if (msg.getMessageType() == MessageType.ChangeSSIResponse) {

            MsgChangeSSIResponse ssiResponseMsg = (MsgChangeSSIResponse) msg;

            // Both outcomes of the sign-in registration are acted on only in PINActivate; replies
            // arriving in any other state are ignored.
            if (ssiResponseMsg.Result == LoginResult.Success) {
                if (mState == State.PINActivate) {
                    handler.post(new Runnable() {
                        public void run() {
                            closeProgressDialog();
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(SSICreatePINActivity.this)
                                    .setTitle(R.string.setup_ssi_pin_code_complete_title)
                                    .setMessage(R.string.setup_ssi_pin_code_complete_msg)
                                    .setIcon(R.drawable.ic_ssi_setup_pin_code)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            displayMainActivity();
                                        }
                                    });

                            mAlertDialog = alertDlg.show();

                        }
                    });
                }
            }
            else{
                if (mState == State.PINActivate) {
                    handler.post(new Runnable() {
                        public void run() {
                            closeProgressDialog();
                            AlertDialog.Builder alertDlg = new AlertDialog.Builder(SSICreatePINActivity.this)
                                    .setTitle(R.string.setup_ssi_pin_code_failed_title)
                                    .setMessage(R.string.setup_ssi_pin_code_failed_msg)
                                    .setIcon(R.drawable.ic_dialog_warning)
                                    .setCancelable(false)
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            displayMainActivity();
                                        }
                                    });

                            mAlertDialog = alertDlg.show();

                        }
                    });
                }
            }
        }
    }

    /**
     * Supplies this class's log tag to the base activity.
     */
    @Override
    protected String getTag() {
        return TAG;
    }
}
