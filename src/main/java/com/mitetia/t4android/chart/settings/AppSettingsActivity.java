/*
 * Shows the app-wide settings as a list of preference headers, each opening an
 * AppSettingsFragment. onBuildHeaders lets the base class record the target list first, then
 * appends one header per settings group. Each header passes that group's configID in the
 * "config_id" argument, so the fragment knows which configuration to edit. The colours header
 * picks the dark or light display configuration from the theme in effect when the headers are
 * built. isValidFragment limits the fragments these headers may open to AppSettingsFragment.
 */
package com.mitetia.t4android.chart.settings;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.Menu;

import com.mitetia.Host;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.DisplayTheme;
import com.mitetia.t4android.R;

import java.util.List;

public class AppSettingsActivity extends T4PreferenceActivity {
    public static final String TAG = "AppSettingsActivity";
    private Handler mHandler;

    // ================================================================
    // Constructor
    // ================================================================
    public AppSettingsActivity()
    {
        mHandler = new Handler();
    }
    // ================================================================
    // Options Menu
    // ================================================================
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true so the menu is shown; nothing is added here beyond what the base class
        // adds.
        super.onCreateOptionsMenu(menu);
        return true;
    }

    // ================================================================
    // Preference Headers
    // ================================================================
    @Override
    public void onBuildHeaders(List<Header> target)
    {
        // The base call must come first: it stores target as the list behind the custom header
        // adapter, so the headers appended below appear in that adapter.
        super.onBuildHeaders(target);
        Log.d(TAG, "onBuildHeaders()");

        Header header;
        header = new Header();
        header.fragment = AppSettingsFragment.class.getName();
        header.titleRes = R.string.prefs_general_title;
        header.fragmentArguments = new Bundle();
        // Each header carries only the group's configuration ID under "config_id"; the fragment
        // named in header.fragment receives this Bundle as its arguments.
        header.fragmentArguments.putString("config_id", AppSettings.instance.General.configID());
        target.add(header);

        header = new Header();
        header.fragment = AppSettingsFragment.class.getName();
        header.titleRes = R.string.prefs_marketdata_title;
        header.fragmentArguments = new Bundle();
        header.fragmentArguments.putString("config_id", AppSettings.instance.MarketData.configID());
        target.add(header);

        header = new Header();
        header.fragment = AppSettingsFragment.class.getName();
        header.titleRes = R.string.prefs_account_title;
        header.fragmentArguments = new Bundle();
        header.fragmentArguments.putString("config_id", AppSettings.instance.AccountData.configID());
        target.add(header);

        header = new Header();
        header.fragment = AppSettingsFragment.class.getName();
        header.titleRes = R.string.prefs_tap2trade_title;
        // Both titleRes and a styled title are set; the header adapter shows title whenever it is
        // non-empty, so this HTML text (bold, with the 2 in red) replaces the plain resource
        // string in the list.
        header.title = Html.fromHtml("<b>Tap <font color=\"red\">2</font> Trade</b>");
        header.fragmentArguments = new Bundle();
        header.fragmentArguments.putString("config_id", AppSettings.instance.Tap2Trade.configID());
        target.add(header);

        header = new Header();
        header.fragment = AppSettingsFragment.class.getName();
        header.titleRes = R.string.prefs_contract_title;
        header.fragmentArguments = new Bundle();
        header.fragmentArguments.putString("config_id", AppSettings.instance.Contract.configID());
        target.add(header);

        header = new Header();
        header.fragment = AppSettingsFragment.class.getName();
        header.titleRes = R.string.prefs_colors_title;
        header.fragmentArguments = new Bundle();
        // Chosen once per header build: the Dark theme edits the dark display configuration, any
        // other theme the light one, so the headers must be rebuilt to point at the other set
        // after a theme change.
        if (Host.getDisplayTheme() == DisplayTheme.Dark)
            header.fragmentArguments.putString("config_id", AppSettings.instance.DisplayDark.configID());
        else
            header.fragmentArguments.putString("config_id", AppSettings.instance.DisplayLight.configID());
        target.add(header);

        header = new Header();
        header.fragment = AppSettingsFragment.class.getName();
        header.titleRes = R.string.prefs_sounds_settings_title;
        header.fragmentArguments = new Bundle();
        header.fragmentArguments.putString("config_id", AppSettings.instance.Sounds.configID());
        target.add(header);

        header = new Header();
        header.fragment = AppSettingsFragment.class.getName();
        header.titleRes = R.string.prefs_notification_settings_title;
        header.fragmentArguments = new Bundle();
        header.fragmentArguments.putString("config_id", AppSettings.instance.Notifications.configID());
        target.add(header);

        header = new Header();
        header.fragment = AppSettingsFragment.class.getName();
        header.titleRes = R.string.prefs_bandwidth_title;
        header.fragmentArguments = new Bundle();
        header.fragmentArguments.putString("config_id", AppSettings.instance.BatteryAndBandwidth.configID());
        target.add(header);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any fragment name other than AppSettingsFragment is rejected, so every header built
        // above must name that class.
        return AppSettingsFragment.class.getName().equals(fragmentName);
    }

}
