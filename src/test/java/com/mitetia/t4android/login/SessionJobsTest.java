package com.mitetia.t4android.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.mitetia.stubs.server.T4ReplacementServer;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.accountpicker.AccountPickerActivity;
import com.mitetia.t4android.passwordchange.PasswordChangeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;

/** Saved logins, two-factor codes, simple sign-in and the jobs of a logged-in session, from the launcher against the server. */
@RunWith(RobolectricTestRunner.class)
public class SessionJobsTest {
    private RunningApp app;

    @Before public void launch() throws Exception {
        app = new RunningApp();
        app.launch();
    }

    @After public void close() { app.close(); }

    private String text(int id) { return app.app.getString(id); }

    /** Logs in from the login screen and waits for the main screen. */
    private MainActivity logIn(String user, String password) {
        app.logIn("SIMFIRM", user, password);
        return onMainScreen();
    }

    private MainActivity onMainScreen() {
        MainActivity main = app.waitFor(MainActivity.class);
        answerPositionUpdatesQuestion(app);
        return main;
    }

    /** Once the quote board has market data and the server has answered the app's messaging token, the main screen may
     *  ask about position updates (posted on that answer); the answer is "No". */
    public static void answerPositionUpdatesQuestion(RunningApp app) {
        app.waitUntil(() -> app.texts().contains("Open") && app.service().host.getUserData().getUser().getUserMessagingToken() != null);
        app.waitUntil(() -> true);
        if (app.texts().contains(app.app.getString(R.string.dialog_position_updates_prompt_title))) app.tap(app.app.getString(R.string.dialog_no));
    }

    private void logOut() {
        app.menu(R.id.action_logout);
        app.tap(text(android.R.string.yes));
        app.waitFor(LoginAccountsActivity.class);
    }

    /** Taps a row of the current screen's list once it is laid out. */
    private View pick(int listId, int position) {
        ListView list = app.current().findViewById(listId);
        app.waitUntil(() -> list.getChildCount() > position);
        View row = list.getChildAt(position);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        return row;
    }

    @Test public void savedLoginsAreListedPickedAndForgotten() {
        logIn("trader1", "pass1");
        logOut();
        View saved = pick(R.id.recent_accounts_list, 0);
        assertTrue(((TextView) saved.findViewById(R.id.recent_account_description)).getText().toString().contains("trader1"));
        LoginActivity login = app.waitFor(LoginActivity.class);
        assertFalse(login.findViewById(R.id.firm_row).isShown());
        app.type(R.id.login_password, "pass1");
        app.tap("Log in");
        app.waitFor(SetupSSIActivity.class);
        app.tap("Skip");
        onMainScreen();
        logOut();

        ListView list = app.current().findViewById(R.id.recent_accounts_list);
        app.waitUntil(() -> list.getChildCount() == 2);
        list.getChildAt(0).performLongClick();
        String forget = app.app.getResources().getStringArray(R.array.recent_account_list_item_context_menu)[0];
        app.waitUntil(() -> app.texts().contains(forget));
        app.tap(forget);
        app.waitFor(LoginActivity.class);
    }

    private void toTwoFactorCode() {
        app.logIn("SIMFIRM", "trader2fa", "pass2");
        View code = app.current().findViewById(R.id.login2fa_auth_code_text);
        app.waitUntil(code::isShown);
    }

    @Test public void aTwoFactorCodeCompletesTheLogin() {
        toTwoFactorCode();
        app.type(R.id.login2fa_auth_code_text, "123456");
        app.tap("Submit code");
        onMainScreen();
    }

    /** The phone is turned while a typed-in login waits for its two-factor code: the screen comes back asking for it, and the code logs in. */
    @Test public void aTwoFactorCodeCompletesTheLoginAfterTheScreenTurns() {
        toTwoFactorCode();
        app.current().recreate();
        app.waitUntil(() -> app.current().findViewById(R.id.login2fa_auth_code_text).isShown());
        app.type(R.id.login2fa_auth_code_text, "123456");
        app.tap("Submit code");
        app.waitFor(MainActivity.class);
    }

    /** Google Play services hands the app the SMS it caught; the app takes the code from it and logs in. */
    @Test public void aTwoFactorCodeArrivingBySmsCompletesTheLogin() {
        toTwoFactorCode();
        app.app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "Your login code is 123456"));
        onMainScreen();
    }

    /** A saved login offers simple sign-in once the password has logged in again. */
    private void toSimpleSignInSetup() {
        logIn("trader1", "pass1");
        logOut();
        pick(R.id.recent_accounts_list, 0);
        app.waitFor(LoginActivity.class);
        app.type(R.id.login_password, "pass1");
        app.tap("Log in");
        app.waitFor(SetupSSIActivity.class);
    }

    @Test public void aPinIsSetUpAfterLoginAndThenLogsIn() {
        toSimpleSignInSetup();
        app.tap(R.id.radio_pin_code);
        app.tap("Continue");
        app.waitFor(SSICreatePINActivity.class);
        app.type(R.id.ssi_pin_edittext, "2468");
        app.type(R.id.ssi_pin_edittext, "2468");
        app.waitUntil(() -> app.texts().contains(text(R.string.setup_ssi_pin_code_complete_msg)));
        app.tap(text(android.R.string.ok));
        onMainScreen();
        logOut();

        pick(R.id.recent_accounts_list, 0);
        LoginActivity login = app.waitFor(LoginActivity.class);
        app.waitUntil(() -> login.findViewById(R.id.login_ssipin_pincode_text).isShown());
        app.type(R.id.login_ssipin_pincode_text, "2468");
        onMainScreen();
    }

    /** Fingerprint sign-in is set up after login (its key registered with the server); the saved login then signs in with a fingerprint. */
    @Test public void fingerprintIsSetUpAfterLoginAndThenLogsIn() {
        ((ShadowBiometricManager) Shadow.extract(app.app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        toSimpleSignInSetup();
        app.tap(R.id.radio_fingerprint);
        app.tap("Continue");
        app.waitUntil(() -> app.texts().contains(text(R.string.setup_ssi_fingerprint_complete_msg)));
        app.tap(text(android.R.string.ok));
        onMainScreen();
        logOut();

        pick(R.id.recent_accounts_list, 0);
        app.waitFor(LoginActivity.class);
        app.touchFingerprintSensor();
        onMainScreen();
    }

    @Test public void thePasswordIsChangedFromSettingsAndTheNewOneLogsIn() {
        MainActivity main = logIn("trader1", "pass1");
        main.startActivity(new Intent(main, PasswordChangeActivity.class));   // what Settings › General › Change password starts
        app.waitFor(PasswordChangeActivity.class);
        app.type(R.id.old_pwd, "pass1");
        app.type(R.id.new_pwd, "Fresh#Pass42");
        app.type(R.id.new_pwd2, "Fresh#Pass42");
        app.tap("Change password");
        app.waitUntil(() -> app.texts().contains(text(R.string.pwdchg_alert_msg_success)));
        app.tap(text(android.R.string.ok));
        app.waitFor(MainActivity.class);
        logOut();
        pick(R.id.recent_accounts_list, 1);                                   // "New login"
        logIn("trader1", "Fresh#Pass42");
    }

    @Test public void theAccountIsSwitchedAndADroppedConnectionIsRiddenOut() throws Exception {
        MainActivity main = logIn("trader1", "pass1");
        app.menu(R.id.action_switch_account);
        app.waitFor(AccountPickerActivity.class);
        app.waitUntil(() -> app.texts().contains("SIM-0002"));
        app.tap("SIM-0002");
        app.waitFor(MainActivity.class);
        app.waitUntil(() -> "A2".equals(app.service().host.getAccountData().getActiveAccountID()));
        answerPositionUpdatesQuestion(app);

        app.restartServer();
        app.waitUntil(() -> app.texts().contains(text(R.string.relogin_progress_label)));
        app.waitUntil(() -> !app.texts().contains(text(R.string.relogin_progress_label)));
        app.waitUntil(() -> app.texts().contains(text(R.string.dialog_position_updates_prompt_title)));   // the fresh server has no answer, so the app asks again
        app.tap(text(R.string.dialog_no));
        assertSame(main, app.current());
        logOut();
    }

    /** The menu is rebuilt while the connection is down; once the server is back no reconnect spinner stays on screen. */
    @Test public void aMenuRebuiltWhileDisconnectedLeavesNoSpinnerOnceBack() throws Exception {
        MainActivity main = logIn("trader1", "pass1");
        app.server.close();
        app.waitUntil(() -> app.texts().contains(text(R.string.relogin_progress_label)));
        main.invalidateOptionsMenu();
        app.waitUntil(() -> true);
        app.server = T4ReplacementServer.startWhenFree();
        app.waitUntil(() -> !app.texts().contains(text(R.string.relogin_progress_label)));
    }
}
