/*
 * Runs the launcher's login screen end to end through RunningApp against the replacement server.
 * Each test types a firm, user and password, then waits on the screen or on the visible texts. The
 * cases are a good password reaching the quote board, a wrong one leaving the login screen, and an
 * expired one being replaced and then logging in.
 */
package com.mitetia.t4android.login;

import static org.junit.Assert.assertTrue;

import android.view.View;

import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Password logins from the launcher against the replacement server (users in stubs/server's server-data.json). */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginTest {
    /**
     * Each test gets a fresh RunningApp: its constructor starts the server and its close stops it.
     */
    private RunningApp app;

    @Before public void launch() throws Exception {
        app = new RunningApp();
        app.launch();
    }

    @After public void close() { app.close(); }

    @Test public void aPasswordLogsInToTheQuoteBoard() {
        app.logIn("SIMFIRM", "trader1", "pass1");
        app.waitFor(MainActivity.class);
        // Reaching MainActivity is not enough; the test also waits for the quote board to show
        // "Open".
        app.waitUntil(() -> app.texts().contains("Open"));
    }

    @Test public void aWrongPasswordIsShownAndTheLoginScreenStays() {
        app.logIn("SIMFIRM", "trader1", "wrong");
        app.waitUntil(() -> app.texts().contains(app.app.getString(R.string.login_failed_message)));
        app.tap(app.app.getString(android.R.string.ok));
        // Checking the screen only once the dialog is gone shows the login activity stayed under
        // it.
        app.waitUntil(() -> app.dialog() == null);
        assertTrue(app.current() instanceof LoginActivity);
    }

    @Test public void anExpiredPasswordIsChangedOnTheLoginScreenAndTheNewOneLogsIn() {
        app.logIn("SIMFIRM", "expired", "old1");
        app.waitUntil(() -> app.texts().contains(app.app.getString(R.string.login_failed_message_passwordexpired)));
        app.tap(app.app.getString(android.R.string.ok));
        // The field is looked up now because it is laid out already but shows only after the
        // dialog closes.
        View newPassword = app.current().findViewById(R.id.login_new_password);
        app.waitUntil(newPassword::isShown);
        app.type(R.id.login_new_password, "Fresh#Pass42");
        app.type(R.id.login_confirm_new_password, "Fresh#Pass42");
        app.tap("Log in");
        app.waitUntil(() -> app.texts().contains(app.app.getString(R.string.pwdchg_alert_msg_success)));
        app.tap(app.app.getString(android.R.string.ok));
        // The login screen stays on its "Logging in..." spinner; the user backs out and logs in with the new password.
        app.back();
        // Back finishes the login activity, and step then closes it, so the stack is empty before
        // the relaunch.
        app.waitUntil(() -> app.current() == null);
        app.launch();
        app.logIn("SIMFIRM", "expired", "Fresh#Pass42");
        app.waitFor(MainActivity.class);
    }
}
