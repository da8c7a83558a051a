/*
 * Lists the settings sections of one chart profile, chosen by the CHART_PROFILE_ID long extra of
 * the launching intent. onCreate titles the window with the profile name. onBuildHeaders adds one
 * header per ChartPreferenceHeader of that profile, each opening ChartSettingsFragment with the
 * profile ID and the section's uuid as arguments. A missing or negative ID, or an ID with no
 * profile, leaves the title unchanged and the header list empty.
 */
package com.mitetia.t4android.chart.settings;

import android.content.Intent;
import android.os.Bundle;

import com.mitetia.application.chart.settings.ChartPreferenceHeader;
import com.mitetia.application.chart.settings.ChartProfile;
import com.mitetia.application.chart.settings.ChartProfiles;
import com.mitetia.t4android.T4Application;

import java.util.List;

public class ChartSettingsActivity extends T4PreferenceActivity {
    public static final String TAG = "ChartSettingsActivity";
    public static final String CHART_PROFILE_ID = "CHART_PROFILE_ID";

    private ChartProfile mChartProfile = null;

    // ================================================================
    // Activity Events
    // ================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // -1 marks a missing extra; any ID of 0 or more is looked up, so 0 is a usable profile ID.
        long profileID = intent.getLongExtra(CHART_PROFILE_ID, -1);
        if (profileID >= 0)
        {
            mChartProfile = ChartProfiles.getProfile(profileID);
            if (mChartProfile != null) {
                setTitle(mChartProfile.profileName);
            }
        }
    }

    // ================================================================
    // Preference Headers
    // ================================================================
    @Override
    public void onBuildHeaders(List<Header> target)
    {
        super.onBuildHeaders(target);

        Intent intent = getIntent();
        long profileID = intent.getLongExtra(CHART_PROFILE_ID, -1);
        if (profileID >= 0)
        {
            // The lookup is repeated here so that header building does not depend on onCreate
            // having set the field.
            mChartProfile = ChartProfiles.getProfile(profileID);
            if (mChartProfile != null) {
                List<ChartPreferenceHeader> listHeaders = mChartProfile.getPreferenceHeaders();
                for (ChartPreferenceHeader item : listHeaders) {
                    Header header = new Header();
                    header.fragment = ChartSettingsFragment.class.getName();
                    // The resource ID comes from mapping item.titleRes through T4Application; when
                    // item.title is non-empty, the header adapter shows it instead.
                    header.titleRes = T4Application.instance().getStringResourceId(item.titleRes);
                    header.title = item.title;
                    header.fragmentArguments = new Bundle();
                    // ChartSettingsFragment.onCreate reads back these two keys to find the profile
                    // and the Configurable for this section.
                    header.fragmentArguments.putLong("profile_id", mChartProfile.profileID);
                    header.fragmentArguments.putString("config_uuid", item.uuid);
                    target.add(header);
                }
            }
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        return ChartSettingsFragment.class.getName().equals(fragmentName);
    }
}
