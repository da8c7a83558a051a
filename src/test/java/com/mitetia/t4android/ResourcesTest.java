/*
 * Robolectric tests that check the app's packaged resources. Each layout XML file must inflate
 * under the app theme, and each manifest activity must start without resource, inflation or
 * class-loading errors. The raw default settings must parse into a quote board. The first two
 * tests collect every failure in a list and compare its newline-joined text with the empty string,
 * so one run reports all broken layouts or activities at once. The third reads the raw resource
 * into a settings message, parses it, then reads the first page of the shared QuoteBoardLayout
 * instance.
 */
package com.mitetia.t4android;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.ContextThemeWrapper;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.mitetia.api.usersettings.T4AndroidUserSettingsXmlParser;
import com.mitetia.application.quoteboard.settings.QuoteBoardLayout;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.messages.MsgUserSettings;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /** Every layout in src/main/res inflates with the app theme: view classes and attributes resolve. */
    @Test
    public void everyLayoutInflates() {
        // Theme attributes referenced from layouts resolve only through this themed context; with
        // the bare application they would fail to inflate.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
        LayoutInflater inflater = LayoutInflater.from(context);
        List<String> failures = new ArrayList<>();
        // The path is relative to the working directory, so the test must run from the module
        // root.
        File[] files = new File("src/main/res/layout").listFiles();
        // Sorting keeps the failure report in the same order on every file system.
        Arrays.sort(files);
        for (File file : files) {
            // For example "main_screen.xml" becomes "main_screen", the name the layout has as a
            // resource.
            String name = file.getName().replace(".xml", "");
            int id = context.getResources().getIdentifier(name, "layout", context.getPackageName());
            try {
                // A real parent with attachToRoot lets the root element's layout parameters be
                // applied as on screen.
                inflater.inflate(id, new LinearLayout(context), true);
            } catch (RuntimeException | LinkageError e) {
                // Inflation errors wrap the real cause, such as a missing class or attribute, so
                // the innermost throwable is reported.
                Throwable cause = e;
                while (cause.getCause() != null) cause = cause.getCause();
                failures.add(name + ": " + cause);
            }
        }
        assertEquals("", String.join("\n", failures));
    }

    /**
     * Opening each activity of the manifest raises no missing-resource, inflation or missing-class
     * error. (Without a running server other failures are expected and not looked at here.)
     */
    @Test
    public void manifestActivitiesOpenWithoutResourceErrors() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ActivityInfo[] activities = context.getPackageManager()
                .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        List<String> failures = new ArrayList<>();
        for (ActivityInfo info : activities) {
            try {
                // setup() drives the activity through create, start and resume, so its layout
                // inflation runs.
                Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).setup();
            } catch (Throwable e) {
                // Only the first matching cause in the chain is recorded; activities failing for
                // other reasons add nothing.
                for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                    if (cause instanceof Resources.NotFoundException || cause instanceof InflateException
                            || cause instanceof ClassNotFoundException) {
                        failures.add(info.name + ": " + cause);
                        break;
                    }
                }
            }
        }
        assertEquals("", String.join("\n", failures));
    }

    /** raw/default_settings parses as version-10 user settings whose quote board lists the server's markets. */
    @Test
    public void defaultSettingsHoldAQuoteBoardOfServerMarkets() throws Exception {
        MsgUserSettings msg = new MsgUserSettings();
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.default_settings)) {
            msg.Settings = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The parser's return value is checked as the settings version.
        assertEquals(10, new T4AndroidUserSettingsXmlParser().parse(msg));
        List<String> markets = new ArrayList<>();
        for (QuoteBoardPage.PageEntry entry : QuoteBoardLayout.instance.Pages.get(0).Entries) {
            markets.add(entry.ExchangeID + "/" + entry.ContractID + "/" + entry.MarketID);
        }
        // Entries are compared in page order, each as exchange/contract/market.
        assertEquals(Arrays.asList("CME_Eq/ES/F_ES_H27", "CME_Eq/ES/F_ES_M27", "CME_Eq/NQ/F_NQ_H27", "CME_Eq/NQ/F_NQ_M27"), markets);
    }
}
