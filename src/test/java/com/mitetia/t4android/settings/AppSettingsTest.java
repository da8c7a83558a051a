package com.mitetia.t4android.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.Settings;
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
import com.mitetia.definitions.ThreeState;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.about.AboutActivity;
import com.mitetia.t4android.chart.settings.AppSettingsActivity;
import com.mitetia.t4android.login.RunningApp;
import com.mitetia.t4android.login.SetupSSIActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** App settings, About and the privacy policy link, reached from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    /** Nine headers; a change on the Battery page is kept by the server (restored at the next login) and keeps the screen on; turned off, it lets the screen dim. */
    @Test public void changedSettingIsSavedAndApplied() throws Exception {
        try (RunningApp app = new RunningApp()) {
            MainActivity main = logIn(app);
            app.menu(R.id.action_settings);
            AppSettingsActivity headers = app.waitFor(AppSettingsActivity.class);
            assertEquals(List.of("General", "Market data", "Account", "Tap 2 Trade", "Contract", "Colors",
                    "Sound settings", "Notification settings", "Bandwidth"), titles(headers));

            tapRow(app, "Bandwidth");
            tapRow(app, "Prevent screen dimming");
            assertTrue(AppSettings.instance.BatteryAndBandwidth.PreventScreenDimming);
            // The app is already exempt from battery optimisation, so the button opens the system's list of exemptions.
            tapRow(app, "Disable android optimizations");
            assertTrue(started(app, Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS) != null);
            app.back();
            app.back();
            app.waitUntil(() -> app.current() == main);
            assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

            settle(app);
            app.menu(R.id.action_logout);
            app.tap("OK");
            AppSettings.instance.resetToDefaults();
            MainActivity again = logIn(app);
            assertTrue(AppSettings.instance.BatteryAndBandwidth.PreventScreenDimming);

            // Turned off again, the setting lets the screen dim.
            app.menu(R.id.action_settings);
            app.waitFor(AppSettingsActivity.class);
            tapRow(app, "Bandwidth");
            tapRow(app, "Prevent screen dimming");
            backToMain(app);
            assertEquals(0, again.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /** Every header opens a page of preferences built from its settings group. */
    @Test public void everyHeaderBuildsItsPage() throws Exception {
        try (RunningApp app = new RunningApp()) {
            logIn(app);
            app.menu(R.id.action_settings);
            AppSettingsActivity settings = app.waitFor(AppSettingsActivity.class);
            List<String> headers = titles(settings);
            for (String header : headers) {
                tapRow(app, header);
                List<String> page = rows(app);
                assertTrue(header + ": " + page, !page.isEmpty() && !page.equals(headers));
                app.back();
            }
            backToMain(app);
        }
    }

    /** A colour preference opens the picker; a swatch tapped on its palette and OK sets the colour. */
    @Test public void colourPickedFromPalette() throws Exception {
        try (RunningApp app = new RunningApp()) {
            openBidColourPicker(app);
            PaletteView palette = (PaletteView) find(app.dialog().getWindow().getDecorView(), PaletteView.class);
            long t = SystemClock.uptimeMillis();
            palette.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
            app.tap("OK");
            assertEquals(0xFFFF0000, AppSettings.instance.getDisplaySettings().BidColor);
            backToMain(app);
        }
    }

    /** Channel values typed into the picker's fields, one with a leading zero and one above 255, set the colour channel by channel. */
    @Test public void colourTypedAsNumbers() throws Exception {
        try (RunningApp app = new RunningApp()) {
            openBidColourPicker(app);
            app.type(R.id.red_text, "080");
            app.type(R.id.green_text, "300");
            app.type(R.id.blue_text, "16");
            app.tap("OK");
            assertEquals(0xFF50FF10, AppSettings.instance.getDisplaySettings().BidColor);
            backToMain(app);
        }
    }

    /** Turning position updates on reaches the server, then choosing one account sends that account list. */
    @Test public void positionNotificationSettings() throws Exception {
        try (RunningApp app = new RunningApp()) {
            logIn(app);
            app.menu(R.id.action_settings);
            app.waitFor(AppSettingsActivity.class);
            tapRow(app, "Notification settings");
            tapRow(app, "Enable position updates");
            T4Service service = app.service();
            app.waitUntil(() -> service.host.getUserData().getUser().getUserMessagingToken().DeliverPositionUpdates == ThreeState.True);
            settle(app);
            if (app.dialog() != null) app.tap("OK");
            assertTrue(AppSettings.instance.Notifications.EnablePositionUpdateNotifications);

            tapRow(app, "Position update accounts");
            app.waitUntil(() -> app.dialog() != null);
            tapRow(app, "Simulated Account 1");
            app.tap("OK");
            app.waitUntil(() -> service.host.getUserData().getUser().getUserNotificationConfig().accounts.include != null);
            assertEquals(List.of("A1"), service.host.getUserData().getUser().getUserNotificationConfig().accounts.include);
            backToMain(app);
        }
    }

    /** A sound setting lists the app's alert tones; the one picked becomes the alert's sound. */
    @Test public void alertSoundPicked() throws Exception {
        try (RunningApp app = new RunningApp()) {
            logIn(app);
            app.menu(R.id.action_settings);
            app.waitFor(AppSettingsActivity.class);
            // The device can play any tone the picker previews.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
            tapRow(app, "Sound settings");
            tapRow(app, "Settings sound");
            tapRow(app, "Partial fill tone");
            app.tap("OK");
            assertEquals("T4:PartialFill", AppSettings.instance.Sounds.OnFill.AudioFile);
            backToMain(app);
        }
    }

    /** About shows the firm's contact detail and the app version. */
    @Test public void aboutShowsContactAndVersion() throws Exception {
        try (RunningApp app = new RunningApp()) {
            logIn(app);
            app.menu(R.id.action_about);
            AboutActivity about = app.waitFor(AboutActivity.class);
            WebView web = about.findViewById(R.id.about_content);
            app.waitUntil(() -> shadowOf(web).getLastLoadData() != null);
            String html = new String(android.util.Base64.decode(shadowOf(web).getLastLoadData().data, 0));
            assertTrue(html, html.contains("support: simulation only"));
            assertTrue(html, html.contains("Version 4.7.14.66"));
            backToMain(app);
        }
    }

    /** The privacy policy opens in the browser; without a browser the menu item does nothing. */
    @Test public void privacyPolicyOpensInBrowser() throws Exception {
        try (RunningApp app = new RunningApp()) {
            logIn(app);
            app.menu(R.id.action_privacy_policy);
            assertEquals(null, started(app, Intent.ACTION_VIEW));
            Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.tradingfirm.example/privacy-policy/"));
            ResolveInfo browser = new ResolveInfo();
            browser.activityInfo = new ActivityInfo();
            browser.activityInfo.packageName = "com.example.browser";
            browser.activityInfo.name = "Browser";
            shadowOf(app.app.getPackageManager()).addResolveInfoForIntent(view, browser);
            app.menu(R.id.action_privacy_policy);
            assertEquals(view.getData(), started(app, Intent.ACTION_VIEW).getData());
        }
    }

    /** The screen the app last asked Android to open with this action, if any. */
    private static Intent started(RunningApp app, String action) {
        for (Intent i; (i = shadowOf(app.app).getNextStartedActivity()) != null; )
            if (action.equals(i.getAction())) return i;
        return null;
    }

    /** Launches the app (or picks the recent login), logs in as trader1, puts off the sign-in setup and answers the position-notification prompt with No (asked at the first login only). */
    public static MainActivity logIn(RunningApp app) {
        boolean first = app.current() == null;
        if (first) app.launch();
        else tapRow(app, "Live   SIMFIRM/trader1");
        app.logIn("SIMFIRM", "trader1", "pass1");
        app.waitUntil(() -> app.current() instanceof MainActivity && (app.dialog() != null || !first) || app.current() instanceof SetupSSIActivity);
        if (app.current() instanceof SetupSSIActivity) app.tap("Remind me later");
        app.waitUntil(() -> app.current() instanceof MainActivity && (app.dialog() != null || !first));
        if (first) app.tap("No");
        return (MainActivity) app.current();
    }

    /** Backs out to the main screen and lets it reconnect, as a user leaving a sub-screen does (RunningApp.close
     *  otherwise meets the main screen's bind still pending). */
    /** Logs in and opens the bid colour's picker from the settings' Colors page. */
    private static void openBidColourPicker(RunningApp app) {
        logIn(app);
        app.menu(R.id.action_settings);
        app.waitFor(AppSettingsActivity.class);
        tapRow(app, "Colors");
        tapRow(app, "Color bid");
    }

    static void backToMain(RunningApp app) {
        while (!(app.current() instanceof MainActivity)) app.back();
        settle(app);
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

    /** The rows of the list shown on the current screen. */
    static List<String> rows(RunningApp app) {
        for (View v : all(app.current().getWindow().getDecorView()))
            if (v instanceof ListView && v.isShown()) {
                List<String> out = new ArrayList<>();
                ListAdapter adapter = ((ListView) v).getAdapter();
                for (int i = 0; i < adapter.getCount(); i++) out.add(title(app.current(), adapter.getItem(i)));
                return out;
            }
        return List.of();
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
