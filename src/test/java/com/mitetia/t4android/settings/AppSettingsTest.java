package com.mitetia.t4android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.mitetia.application.settings.AppSettings;
import com.mitetia.connection.T4Service;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.about.AboutActivity;
import com.mitetia.t4android.chart.settings.AppSettingsActivity;
import com.mitetia.t4android.login.RunningApp;
import com.mitetia.t4android.login.SetupSSIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** App settings (I1-I6), About (L1) and the privacy policy link (L3), reached from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /** I1 + I6: nine headers; a change on the Battery page is kept by the server (restored at the next login) and keeps the screen on. */
    @Test public void changedSettingIsSavedAndApplied() throws Exception {
        try (RunningApp app = new RunningApp()) {
            MainActivity main = logIn(app);
            shadowOf(main).clickMenuItem(R.id.action_settings);
            AppSettingsActivity headers = app.waitFor(AppSettingsActivity.class);
            assertEquals(List.of("General", "Market data", "Account", "Tap 2 Trade", "Contract", "Colors",
                    "Sound settings", "Notification settings", "Bandwidth"), titles(headers));

            tapRow(app, "Bandwidth");
            tapRow(app, "Prevent screen dimming");
            assertTrue(AppSettings.instance.BatteryAndBandwidth.PreventScreenDimming);
            back(app);
            back(app);
            app.waitUntil(() -> app.current() == main);
            assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

            settle(app);
            shadowOf(main).clickMenuItem(R.id.action_logout);
            app.tap("OK");
            AppSettings.instance.resetToDefaults();
            logIn(app);
            assertTrue(AppSettings.instance.BatteryAndBandwidth.PreventScreenDimming);
        }
    }

    /** I5: a colour preference opens the picker; a swatch tapped on its palette and OK sets the colour. */
    @Test public void colourPickedFromPalette() throws Exception {
        try (RunningApp app = new RunningApp()) {
            MainActivity main = logIn(app);
            shadowOf(main).clickMenuItem(R.id.action_settings);
            app.waitFor(AppSettingsActivity.class);
            tapRow(app, "Colors");
            int before = AppSettings.instance.getDisplaySettings().BidColor;
            tapRow(app, "Color bid");
            PaletteView palette = (PaletteView) find(app.dialog().getWindow().getDecorView(), PaletteView.class);
            long t = SystemClock.uptimeMillis();
            palette.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
            app.tap("OK");
            int after = AppSettings.instance.getDisplaySettings().BidColor;
            assertNotEquals(before, after);
            assertEquals(0xFFFF0000, after);
        }
    }

    /** I3: turning position updates on reaches the server, then choosing one account sends that account list. */
    @Test public void positionNotificationSettings() throws Exception {
        try (RunningApp app = new RunningApp()) {
            MainActivity main = logIn(app);
            shadowOf(main).clickMenuItem(R.id.action_settings);
            app.waitFor(AppSettingsActivity.class);
            tapRow(app, "Notification settings");
            tapRow(app, "Enable position updates");
            app.waitUntil(() -> app.texts().contains("Position updates on"));
            app.tap("OK");
            assertTrue(AppSettings.instance.Notifications.EnablePositionUpdateNotifications);

            tapRow(app, "Position update accounts");
            app.waitUntil(() -> app.dialog() != null);
            tapRow(app, "Simulated Account 1");
            app.tap("OK");
            T4Service service = com.mitetia.t4android.notification.NotificationsTest.service(app);
            app.waitUntil(() -> service.host.getUserData().getUser().getUserNotificationConfig().accounts.include != null);
            assertEquals(List.of("A1"), service.host.getUserData().getUser().getUserNotificationConfig().accounts.include);
        }
    }

    /** I4: a sound setting lists the app's alert tones; the one picked becomes the alert's sound. */
    @Test public void alertSoundPicked() throws Exception {
        try (RunningApp app = new RunningApp()) {
            MainActivity main = logIn(app);
            shadowOf(main).clickMenuItem(R.id.action_settings);
            app.waitFor(AppSettingsActivity.class);
            tapRow(app, "Sound settings");
            tapRow(app, "Settings sound");
            tapRow(app, "Partial fill tone");
            app.tap("OK");
            assertEquals("T4:PartialFill", AppSettings.instance.Sounds.OnFill.AudioFile);
        }
    }

    /** L1: About shows the firm's contact detail and the app version. */
    @Test public void aboutShowsContactAndVersion() throws Exception {
        try (RunningApp app = new RunningApp()) {
            MainActivity main = logIn(app);
            shadowOf(main).clickMenuItem(R.id.action_about);
            AboutActivity about = app.waitFor(AboutActivity.class);
            WebView web = about.findViewById(R.id.about_content);
            app.waitUntil(() -> shadowOf(web).getLastLoadData() != null);
            String html = new String(android.util.Base64.decode(shadowOf(web).getLastLoadData().data, 0));
            assertTrue(html, html.contains("support: simulation only"));
            assertTrue(html, html.contains("Version 4.7.14.66"));
        }
    }

    /** Launches the app (or picks the recent login), logs in as trader1, puts off the sign-in setup and answers the position-notification prompt with No. */
    public static MainActivity logIn(RunningApp app) {
        if (app.current() == null) app.launch();
        else tapRow(app, "Live   SIMFIRM/trader1");
        app.logIn("SIMFIRM", "trader1", "pass1");
        app.waitUntil(() -> app.current() instanceof MainActivity && app.dialog() != null || app.current() instanceof SetupSSIActivity);
        if (app.current() instanceof SetupSSIActivity) app.tap("Remind me later");
        app.waitUntil(() -> app.current() instanceof MainActivity && app.dialog() != null);
        app.tap("No");
        return (MainActivity) app.current();
    }

    /** The back key. */
    static void back(RunningApp app) {
        app.current().onBackPressed();
        app.waitUntil(() -> true);
    }

    /** Lets the screen finish what it posted (about half a second of the app's time). */
    static void settle(RunningApp app) {
        int[] steps = {0};
        app.waitUntil(() -> ++steps[0] > 25);
    }

    static List<String> titles(PreferenceActivity a) {
        List<String> out = new ArrayList<>();
        ListAdapter adapter = a.getListView().getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) out.add(title(a, adapter.getItem(i)));
        return out;
    }

    private static String title(Activity a, Object item) {
        if (item instanceof PreferenceActivity.Header) {
            PreferenceActivity.Header h = (PreferenceActivity.Header) item;
            return String.valueOf(h.title != null ? h.title : h.getTitle(a.getResources()));
        }
        return item instanceof Preference ? String.valueOf(((Preference) item).getTitle()) : String.valueOf(item);
    }

    /** Taps the list row (header, preference or account) with this title on the dialog or screen shown, as a finger on it would. */
    public static void tapRow(RunningApp app, String title) {
        Activity screen = app.current();
        List<View> views = all(screen.getWindow().getDecorView());
        if (app.dialog() != null) views.addAll(0, all(app.dialog().getWindow().getDecorView()));
        for (View v : views)
            if (v instanceof ListView && v.isShown()) {
                ListView list = (ListView) v;
                for (int i = 0; i < list.getAdapter().getCount(); i++)
                    if (title.equals(title(screen, list.getAdapter().getItem(i))) || texts(list.getAdapter().getView(i, null, list)).contains(title)) {
                        list.performItemClick(null, i, list.getItemIdAtPosition(i));
                        app.waitUntil(() -> true);
                        return;
                    }
            }
        throw new AssertionError("no row " + title + " on " + screen);
    }

    private static List<String> texts(View row) {
        List<String> out = new ArrayList<>();
        for (View v : all(row)) if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        return out;
    }

    static View find(View root, Class<?> type) {
        for (View v : all(root)) if (type.isInstance(v) && v.isShown()) return v;
        throw new AssertionError("no " + type.getSimpleName());
    }

    static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }
}
