/*
 * A standalone variant of the chart profile settings screen built directly on
 * AppCompatPreferenceActivity, so it does not bind to the T4 service, follow its state or use the
 * custom header adapter. It reads the CHART_PROFILE_ID long extra, titles the screen with the
 * profile name, and lists one ChartSettingsFragment header per ChartPreferenceHeader, passing
 * profile_id and config_uuid. The Up button finishes the activity with result code 1.
 */
package com.mitetia.t4android.chart.settings;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;

import com.mitetia.application.chart.settings.ChartPreferenceHeader;
import com.mitetia.application.chart.settings.ChartProfile;
import com.mitetia.application.chart.settings.ChartProfiles;
import com.mitetia.t4android.AppCompatPreferenceActivity;
import com.mitetia.t4android.T4Application;

import java.util.List;

public class ChartSettingsTestActivity extends AppCompatPreferenceActivity {
    public static final String TAG = "ChartSettingsActivity";
    public static final String CHART_PROFILE_ID = "CHART_PROFILE_ID";

    private ChartProfile mChartProfile = null;

    // ================================================================
    // Member Variables
    // ================================================================
    private Handler mHandler;

    public ChartSettingsTestActivity() {
        mHandler = new Handler();
    }

    // ================================================================
    // Activity Events
    // ================================================================
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // While this screen is showing, the hardware volume keys adjust the music stream; Up
        // navigation is enabled only when an action bar exists.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();
        long profileID = intent.getLongExtra(CHART_PROFILE_ID, -1);
        if (profileID >= 0)
        {
            mChartProfile = ChartProfiles.getProfile(profileID);
            if (mChartProfile != null)
            {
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
        // Unlike ChartSettingsActivity, this does not call super.onBuildHeaders. It also sets the
        // title here, so the title does not rely on the lookup in onCreate having run.
        Intent intent = getIntent();
        long profileID = intent.getLongExtra(CHART_PROFILE_ID, -1);
        if (profileID >= 0)
        {
            // A negative or missing ID, or one with no matching profile, leaves target empty and
            // the title unchanged.
            mChartProfile = ChartProfiles.getProfile(profileID);
            if (mChartProfile != null)
            {
                setTitle(mChartProfile.profileName);
                List<ChartPreferenceHeader> listHeaders = mChartProfile.getPreferenceHeaders();
                for (ChartPreferenceHeader item : listHeaders)
                {
                    Header header = new Header();
                    header.fragment = ChartSettingsFragment.class.getName();
                    header.titleRes = T4Application.instance().getStringResourceId(item.titleRes);
                    header.title = item.title;
                    header.fragmentArguments = new Bundle();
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

    // ================================================================
    // Options Menu
    // ================================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishes with result code 1 and an empty intent; any other item returns false
            // without calling the base class.
            setResult(1, new Intent());
            finish();
            return true;
        }
        return false;
    }
}
