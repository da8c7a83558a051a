/*
 * Edits one section of a chart profile. onCreate reads the profile_id and config_uuid arguments
 * set by the chart settings activities, looks up the profile and hands the matching Configurable
 * to the base SettingsFragment. When the fragment stops, it reports through
 * AppSettings.settingsUpdated(false).
 */
package com.mitetia.t4android.chart.settings;

import android.os.Bundle;

import com.mitetia.application.chart.settings.ChartProfile;
import com.mitetia.application.chart.settings.ChartProfiles;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.settings.AppSettings;

public class ChartSettingsFragment extends SettingsFragment {
    public static final String TAG = "ChartSettingsFragment";

    // ================================================================
    // Fragment Events
    // ================================================================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        // Precondition: arguments are set and profile_id names an existing profile, because the
        // looked-up profile is used below without a null check.
        long profleID = args.getLong("profile_id");
        String uuid = args.getString("config_uuid");
        final ChartProfile profile = ChartProfiles.getProfile(profleID);
        setConfigurable(profile.getConfigurable(uuid));
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Called on every stop, whether or not a value changed, so settings are reported as
        // updated each time the user leaves this section.
        AppSettings.settingsUpdated(false);
    }

    // ================================================================
    // Configuration Event Handlers
    // ================================================================
    @Override
    public void onRegisterConfigChangedHandler(Configurable.ConfigurationChangedHandler handler) {
        // Chart settings do not listen for configuration changes.
    }

    @Override
    public void onUnregisterConfigChangedHandler(Configurable.ConfigurationChangedHandler handler) {
        // Chart settings do not listen for configuration changes.
    }
}
