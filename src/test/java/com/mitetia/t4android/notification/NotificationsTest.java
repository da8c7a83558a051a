package com.mitetia.t4android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.firebase.messaging.RemoteMessage;
import com.mitetia.api.AlertManager;
import com.mitetia.api.User;
import com.mitetia.api.alerts.ActionSet;
import com.mitetia.api.alerts.SavedActionSets;
import com.mitetia.api.user.notification.NotificationConfig;
import com.mitetia.api.user.notification.PositionUpdateMessageData;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.ThreeState;
import com.mitetia.messages.MsgAccountNotify;
import com.mitetia.messages.MsgNotification;
import com.mitetia.notification.T4FirebaseMessagingService;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.alerts.alertmanager.actionset.ActionSetDialogFragment;
import com.mitetia.t4android.contract.FragmentContract;
import com.mitetia.t4android.contract.ladder.LadderView;
import com.mitetia.t4android.login.LoginAccountsActivity;
import com.mitetia.t4android.login.RunningApp;
import com.mitetia.t4android.settings.AppSettingsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/** Notifications and alerts: position pushes, tapping, dismissing, account/system messages, the opt-in, audible order alerts. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /** Each test starts as a fresh app process would: no notification counted yet. */
    @Before public void freshProcess() {
        T4FirebaseMessagingService.pendingFillNotifications = 0;
        T4FirebaseMessagingService.pendingPositionUpdateMessages.clear();
        AlertManager.pendingAccountMessages.clear();
    }

    /** With two positions notified, dismissing the older notification still drops its pending message. */
    @Test public void olderPositionPushDismissed() throws Exception {
        T4FirebaseMessagingService fcm = Robolectric.buildService(T4FirebaseMessagingService.class).create().get();
        PositionUpdateMessageData wheat = positionUpdate("RecentFills");
        wheat.marketID = "XCME_C ZW (H27)";
        wheat.market = "Wheat Mar 27";
        fcm.onMessageReceived(push(positionUpdate("RecentFills")));
        fcm.onMessageReceived(push(wheat));

        assertEquals(2, notifications.size());
        for (Notification n : notifications.getAllNotifications())
            if (n.extras.getString(Notification.EXTRA_TITLE).endsWith("Corn Mar 27")) n.deleteIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(1, T4FirebaseMessagingService.pendingPositionUpdateMessages.size());
    }

    /** A position push is shown with its fill and counted; dismissing it clears the counter and its pending message. */
    @Test public void positionPushShownThenDismissed() throws Exception {
        T4FirebaseMessagingService fcm = Robolectric.buildService(T4FirebaseMessagingService.class).create().get();
        fcm.onMessageReceived(push(positionUpdate("RecentFills")));
        fcm.onMessageReceived(push(positionUpdate("RecentFills")));

        assertEquals(1, notifications.size());
        Notification n = notifications.getAllNotifications().get(0);
        assertEquals("Simulator: A1 - Corn Mar 27", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Net: 3 (3-0) Working: 0-0", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, n.number);

        n.deleteIntent.send();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, T4FirebaseMessagingService.pendingFillNotifications);
        assertTrue(T4FirebaseMessagingService.pendingPositionUpdateMessages.isEmpty());
    }

    /** A fill pushed after a position-only push (no fills) for the same position is listed in the combined notification. */
    @Test public void fillAfterPositionOnlyPushIsShown() throws Exception {
        T4FirebaseMessagingService fcm = Robolectric.buildService(T4FirebaseMessagingService.class).create().get();
        PositionUpdateMessageData positionOnly = positionUpdate("RecentFills");
        positionOnly.fills.clear();
        fcm.onMessageReceived(push(positionOnly));
        fcm.onMessageReceived(push(positionUpdate("RecentFills")));

        CharSequence[] lines = notifications.getAllNotifications().get(0).extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        assertEquals(2, lines.length);
        assertTrue(lines[1].toString(), lines[1].toString().startsWith("Buy 3@450.25 CT "));
    }

    /** A position push encrypted for the device's messaging key (the one the app registered on opting in) is decrypted and shown. */
    @Test public void encryptedPositionPushIsDecryptedAndShown() throws Exception {
        try (RunningApp app = new RunningApp()) {
            User user = optInToPositionUpdates(app);
            Robolectric.buildService(T4FirebaseMessagingService.class).create().get()
                    .onMessageReceived(encrypted(positionUpdate("RecentFills"), user.getUserMessagingToken().MessagingPKey));
            assertEquals("Simulator: A1 - Corn Mar 27", notifications.getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        }
    }

    /** After opting in, logging out and in again (the app asks for its registration anew) keeps the device's messaging key, so a push encrypted for the registered key is still shown. */
    @Test public void encryptedPositionPushShownAfterLoggingInAgain() throws Exception {
        try (RunningApp app = new RunningApp()) {
            optInToPositionUpdates(app);
            app.menu(R.id.action_logout);
            app.tap(app.app.getString(android.R.string.yes));
            app.waitFor(LoginAccountsActivity.class);
            AppSettingsTest.logIn(app);
            app.waitUntil(() -> app.service().host.getUserData().getUser().getUserMessagingToken() != null);
            Robolectric.buildService(T4FirebaseMessagingService.class).create().get()
                    .onMessageReceived(encrypted(positionUpdate("RecentFills"), app.service().host.getUserData().getUser().getUserMessagingToken().MessagingPKey));
            assertEquals(1, notifications.size());
        }
    }

    /** Tapping a fills notification for the logged-in user opens the main screen on the Fills tab and drops the notification's pending message. */
    @Test public void tappedPositionNotificationOpensFills() throws Exception {
        try (RunningApp app = new RunningApp()) {
            AppSettingsTest.logIn(app);
            PositionUpdateMessageData update = positionUpdate("RecentFills");
            update.user.serverType = "Live";
            update.user.userID = "TRADER1";
            Robolectric.buildService(T4FirebaseMessagingService.class).create().get().onMessageReceived(push(update));
            notifications.getAllNotifications().get(0).contentIntent.send();
            app.waitUntil(() -> app.current() instanceof MainActivity
                    && ((MainActivity) app.current()).getSupportFragmentManager().findFragmentByTag(MainActivity.NavAction.Fills.toString()) != null);
            assertTrue(T4FirebaseMessagingService.pendingPositionUpdateMessages.isEmpty());
        }
    }

    /** A notification for another user asks whether to log out; OK logs out to the login screen. */
    @Test public void notificationForAnotherUserOffersLogout() throws Exception {
        try (RunningApp app = new RunningApp()) {
            AppSettingsTest.logIn(app);
            PositionUpdateMessageData update = positionUpdate("RecentFills");
            update.user.serverType = "Live";
            update.user.userID = "TRADER9";
            Robolectric.buildService(T4FirebaseMessagingService.class).create().get().onMessageReceived(push(update));
            notifications.getAllNotifications().get(0).contentIntent.send();
            app.waitUntil(() -> app.texts().contains(app.app.getString(R.string.nav_wrong_user_title)));
            // The new main screen asks about position updates again (the server keeps no opt-in yet).
            if (app.texts().contains("Receive notifications when your positions change?")) app.tap("No");
            app.tap("OK");
            app.waitFor(LoginAccountsActivity.class);
        }
    }

    /** A system message and an account message from the server each pop up an "Alert!"; the account one is also posted as a notification, whose dismissal drops it. */
    @Test public void systemAndAccountMessagesShown() throws Exception {
        try (RunningApp app = new RunningApp()) {
            AppSettingsTest.logIn(app);
            T4Service service = app.service();
            MsgNotification system = new MsgNotification();
            system.Important = true;
            system.ExchangeID = "";
            system.MarketID = "";
            system.Text = "Markets close early today";
            service.host.onMessage(system);
            app.waitUntil(() -> app.dialog() != null);
            assertEquals("Alert!", app.texts().get(app.texts().size() - 3));
            assertTrue(app.texts().toString(), app.texts().get(app.texts().size() - 2).endsWith("] - Markets close early today"));
            app.tap("OK");

            MsgAccountNotify account = new MsgAccountNotify();
            account.AccountID = "A1";
            account.Text = "Margin call";
            account.Important = true;
            service.host.onMessage(account);
            app.waitUntil(() -> app.dialog() != null);
            assertTrue(app.texts().toString(), app.texts().get(app.texts().size() - 2).endsWith(": Margin call"));
            Notification n = notifications.getNotification(0);
            assertTrue(n.extras.getString(Notification.EXTRA_TITLE).endsWith(" Margin call"));
            assertTrue(AlertManager.pendingAccountMessages.containsKey("A1"));
            n.deleteIntent.send();
            app.waitUntil(() -> !AlertManager.pendingAccountMessages.containsKey("A1"));
        }
    }

    /** After login the user is asked about position updates; Yes, then ticking only account A1, sends that choice to the server. */
    @Test public void optInToPositionNotificationsForOneAccount() throws Exception {
        try (RunningApp app = new RunningApp()) {
            app.launch();
            app.logIn("SIMFIRM", "trader1", "pass1");
            app.waitUntil(() -> app.current() instanceof MainActivity && app.dialog() != null);
            assertTrue(app.texts().contains("Receive notifications when your positions change?"));
            app.tap("Yes");
            app.waitUntil(() -> ((ListView) app.find(R.id.account_listview)).getCount() == 2);
            AppSettingsTest.tapRow(app, "SIM-0001");
            app.tap("OK");
            T4Service service = app.service();
            app.waitUntil(() -> service.host.getUserData().getUser().getUserMessagingToken().DeliverPositionUpdates == ThreeState.True);
            NotificationConfig config = service.host.getUserData().getUser().getUserNotificationConfig();
            assertEquals(false, config.accounts.all);
            assertEquals(List.of("A1"), config.accounts.include);
        }
    }

    /** Flattening the seeded ES position from the ladder fills, and the fill plays the Fill alert sound. */
    @Test @Config(qualifiers = "w411dp-h891dp")
    public void flattenFillPlaysAlertSound() throws Exception {
        try (RunningApp app = new RunningApp()) {
            MainActivity main = AppSettingsTest.logIn(app);
            View tabs = main.findViewById(R.id.activity_tabs);
            app.waitUntil(() -> tabs.getWidth() > 0);
            touch(tabs, MotionEvent.ACTION_DOWN, tabs.getWidth() - 2, tabs.getHeight() / 2);
            FragmentContract[] trade = new FragmentContract[1];
            app.waitUntil(() -> (trade[0] = (FragmentContract) main.getSupportFragmentManager().findFragmentByTag("Ladder")) != null
                    && trade[0].getMarket() != null && trade[0].getView() != null
                    && ((LadderView) trade[0].getView().findViewById(R.id.contract_ladder)).getDepthCenterPrice() != null);
            app.tap("Flatten");
            if (app.dialog() != null) app.tap(android.R.id.button1);
            SoundPool pool = ReflectionHelpers.getStaticField(AlertManager.class, "mSoundPool");
            app.waitUntil(() -> shadowOf(pool).wasResourcePlayed(R.raw.alert_onfill));
        }
    }

    /** An existing alert action set edited, an email action added, then Cancel: the saved set keeps its actions. */
    @Test public void cancelledActionSetEditLeavesTheSavedSet() {
        int actions = SavedActionSets.instance.ActionSets.get(0).getActionCount();
        AlertDialog dialog = show(ActionSetDialogFragment.newInstance(0));
        dialog.findViewById(R.id.alert_actionset_add_action_button).performClick();
        dialog.findViewById(R.id.new_action_email_radiobutton).performClick();
        ((EditText) dialog.findViewById(R.id.new_action_email_edittext)).setText("user2@company.example");
        dialog.findViewById(R.id.add_button).performClick();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(actions, SavedActionSets.instance.ActionSets.get(0).getActionCount());
    }

    /** An existing alert action set renamed, then OK: the saved set takes the new name. */
    @Test public void renamedActionSetIsSaved() {
        AlertDialog dialog = show(ActionSetDialogFragment.newInstance(0));
        ((EditText) dialog.findViewById(R.id.alert_actionset_name_textview)).setText("Flash and notify");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Flash and notify", SavedActionSets.instance.ActionSets.get(0).getName());
    }

    /** A new alert action set named and OKed, with a listener and no target fragment: the listener gets the set's JSON. */
    @Test public void newActionSetReachesTheListener() {
        String[] json = new String[1];
        ActionSetDialogFragment fragment = ActionSetDialogFragment.newInstance();
        fragment.setOnNewActionSetListener(j -> json[0] = j);
        AlertDialog dialog = show(fragment);
        ((EditText) dialog.findViewById(R.id.alert_actionset_name_textview)).setText("Stops");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stops", ActionSet.newFromJson(json[0]).getName());
    }

    /** Shows the dialog over a screen of its own and returns it. */
    private static AlertDialog show(DialogFragment fragment) {
        fragment.show(Robolectric.buildActivity(FragmentActivity.class).setup().get().getSupportFragmentManager(), "dialog");
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Launches the app, logs trader1 in and opts in to position updates for both accounts; returns the user once the server confirms. */
    private static User optInToPositionUpdates(RunningApp app) {
        app.launch();
        app.logIn("SIMFIRM", "trader1", "pass1");
        app.waitUntil(() -> app.current() instanceof MainActivity && app.dialog() != null);
        app.tap("Yes");
        app.waitUntil(() -> ((ListView) app.find(R.id.account_listview)).getCount() == 2);
        app.tap("OK");
        User user = app.service().host.getUserData().getUser();
        app.waitUntil(() -> user.getUserMessagingToken().DeliverPositionUpdates == ThreeState.True);
        return user;
    }

    private static void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    static PositionUpdateMessageData positionUpdate(String onTap) {
        PositionUpdateMessageData m = new PositionUpdateMessageData();
        m.user.serverType = "Simulator";
        m.user.userID = "U1";
        m.user.firm = "SIMFIRM";
        m.user.userName = "trader1";
        m.accountID = "A1";
        m.account = "A1";
        m.marketID = "XCME_C ZC (H27)";
        m.market = "Corn Mar 27";
        PositionUpdateMessageData.FillData fill = new PositionUpdateMessageData.FillData();
        fill.timeStamp = 639000000000000000L;
        fill.buySell = "Buy";
        fill.volume = 3;
        fill.price = "450.25";
        fill.tradeID = "T1";
        m.fills.add(fill);
        m.position.buys = 3;
        m.position.net = 3;
        m.options.onTapAction = onTap;
        return m;
    }

    /** The push for a device with a messaging key: a fresh AES key wrapped with that RSA key (k), the IV (i) and the AES-CBC payload (c). */
    static RemoteMessage encrypted(PositionUpdateMessageData m, byte[] messagingKey) throws Exception {
        SecretKey aes = KeyGenerator.getInstance("AES").generateKey();
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding"), cbc = Cipher.getInstance("AES/CBC/PKCS5Padding");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(messagingKey)));
        cbc.init(Cipher.ENCRYPT_MODE, aes);
        Map<String, String> data = new HashMap<>();
        data.put("msgType", "positionUpdate");
        data.put("k", Base64.getEncoder().encodeToString(rsa.doFinal(aes.getEncoded())));
        data.put("i", Base64.getEncoder().encodeToString(cbc.getIV()));
        data.put("c", Base64.getEncoder().encodeToString(cbc.doFinal(m.buildJSON().toString().getBytes(StandardCharsets.UTF_8))));
        return new RemoteMessage.Builder("t4@fcm").setData(data).build();
    }

    static RemoteMessage push(PositionUpdateMessageData m) {
        Map<String, String> data = new HashMap<>();
        data.put("msgType", "positionUpdate");
        data.put("msgData", m.buildJSON().toString());
        return new RemoteMessage.Builder("t4@fcm").setData(data).build();
    }
}
