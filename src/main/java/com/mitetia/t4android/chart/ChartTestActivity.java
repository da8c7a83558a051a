/*
 * Displays a chart of a profile using randomized bar data. It offers spinners to switch profile
 * and bar interval, two mutually exclusive toggles for crosshair or drawing touch mode, and menu
 * actions to add or remove studies and open settings. All of these work on the shared mProfile,
 * mutating it in place, and then redraw through displayProfile with a fresh
 * RandomizedBarDataProvider. Results from the custom-interval dialog arrive in onResult and are
 * forwarded into onActivityResult, so every returned result is handled in one place.
 * changeBarInterval stores the new interval and saves the profile. It then resyncs the interval
 * spinner under a re-entry flag before redrawing.
 */
package com.mitetia.t4android.chart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.ChartInterval;
import com.mitetia.application.chart.chartdata.dataprovider.RandomizedBarDataProvider;
import com.mitetia.application.chart.settings.ChartProfile;
import com.mitetia.application.chart.settings.ChartProfiles;
import com.mitetia.application.chart.studies.BarStudy;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.t4android.R;
import com.mitetia.t4android.chart.barintervalpicker.BarIntervalPickerDialogFragment;
import com.mitetia.t4android.chart.settings.ChartSettingsActivity;
import com.mitetia.t4android.chart.studypicker.StudyPickerActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the dialog's result handler so the custom bar-interval picker can report back to this
 * activity.
 */
public class ChartTestActivity extends AppCompatActivity implements BarIntervalPickerDialogFragment.BarIntervalResultHandler
{
    private static final String TAG = "ChartTestActivity";

    /**
     * Set to the default profile in onCreate and replaced when another profile is picked. The
     * study and interval handlers change it in place.
     */
    private ChartProfile mProfile = null;

    private ViewHolder mViewHolder;

    /**
     * Holds the views looked up once in onCreate, plus the two spinner adapters.
     */
    private class ViewHolder {
        ChartView chartView;
        Spinner profileSpinner;
        ArrayAdapter<ChartProfile> profileAdapter;
        Spinner barIntervalSpinner;
        BarIntervalSpinnerAdapter barIntervalAdapter;
        ToggleButton crosshairToggleButton;
        ToggleButton drawingToggleButton;
        ToggleButton depthBarToggleButton;
    }

    /**
     * These request codes tell results apart in onActivityResult. BARINTERVAL_PICKER_REQUEST is
     * never passed to startActivityForResult and reaches that method only through onResult.
     */
    static final int STUDY_PICKER_REQUEST = 99;  // The request code
    static final int CHART_SETTINGS_CHANGE = 98;
    static final int BARINTERVAL_PICKER_REQUEST = 199;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Makes the hardware volume keys adjust the music stream while this activity is shown.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Fetched before the views are wired so both spinners can preselect this profile's
        // entries.
        mProfile = ChartProfiles.getDefaultProfile();

        setContentView(R.layout.fragment_chart);

        mViewHolder = new ViewHolder();

        mViewHolder.chartView = (ChartView) findViewById(R.id.chart_view);
        mViewHolder.profileSpinner = (Spinner) findViewById(R.id.chart_profile_spinner);
        mViewHolder.barIntervalSpinner = (Spinner) findViewById(R.id.chart_barinterval_spinner);
        mViewHolder.crosshairToggleButton = (ToggleButton) findViewById(R.id.chart_crosshair_toggle);
        mViewHolder.drawingToggleButton = (ToggleButton) findViewById(R.id.chart_drawing_toggle);
        mViewHolder.depthBarToggleButton = (ToggleButton) findViewById(R.id.chart_trading_toggle);


        mViewHolder.profileAdapter = new ArrayAdapter<ChartProfile>(ChartTestActivity.this, android.R.layout.simple_spinner_item, ChartProfiles.instance.Profiles);
        mViewHolder.profileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mViewHolder.profileSpinner.setAdapter(mViewHolder.profileAdapter);
        mViewHolder.profileSpinner.setSelection(mViewHolder.profileAdapter.getPosition(mProfile));
        mViewHolder.profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                ChartProfile profile = mViewHolder.profileAdapter.getItem(position);
                // A reference check skips work when the shown profile is selected again, so the
                // chart is not rebuilt for no change.
                if ( profile == mProfile )
                    return;

                mProfile = profile;
                mViewHolder.chartView.displayProfile(mProfile, new RandomizedBarDataProvider());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Uses the fixed six-interval list. getPosition also loads the profile's interval into the
        // custom entry, so an unlisted interval selects the custom position.
        mViewHolder.barIntervalAdapter = new BarIntervalSpinnerAdapter(this);
        mViewHolder.barIntervalSpinner.setAdapter(mViewHolder.barIntervalAdapter);
        mViewHolder.barIntervalSpinner.setSelection(mViewHolder.barIntervalAdapter.getPosition(mProfile.Data.barInterval) );
        mViewHolder.barIntervalSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // If the chosen entry holds the interval already in the profile, changeBarInterval
                // only logs.
                changeBarInterval( mViewHolder.barIntervalAdapter.getInterval(position) );
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        mViewHolder.barIntervalSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                if ( mViewHolder.barIntervalAdapter.isCustom(position) ) {
                    BarIntervalPickerDialogFragment dialog = new BarIntervalPickerDialogFragment();
                    dialog.setBarInterval(mProfile.Data.barInterval);
                    dialog.show(getSupportFragmentManager(), "custom_interval");
                }
            }
        });

        // The shared click listener does nothing, and each toggle's behaviour lives in its
        // checked-change handler.
        mViewHolder.crosshairToggleButton.setOnClickListener( toggleClickListener );
        mViewHolder.crosshairToggleButton.setOnCheckedChangeListener(onCrossHairToggledHandler);

        mViewHolder.drawingToggleButton.setOnClickListener( toggleClickListener );
        mViewHolder.drawingToggleButton.setOnCheckedChangeListener(onDrawingToolsToggledHandler);

        mViewHolder.depthBarToggleButton.setOnClickListener( toggleClickListener );
        mViewHolder.depthBarToggleButton.setOnCheckedChangeListener(onDepthBarToggledHandler);



        // First draw of the chart, done after all the controls are wired.
        mViewHolder.chartView.displayProfile(mProfile, new RandomizedBarDataProvider());
    }

    /**
     * Checking this toggle first unchecks the drawing toggle, whose handler sets the mode to None.
     * The mode is set to CrossHairs only after that, so CrossHairs is the mode that stays.
     * Swapping these two steps would leave the mode at None.
     */
    private CompoundButton.OnCheckedChangeListener onCrossHairToggledHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            Log.d(TAG, "onCrossHairToggledHandler.onCheckedChanged(), checked: " + checked);
            if ( checked ) {
                mViewHolder.drawingToggleButton.setChecked(false);
                mViewHolder.chartView.setTouchMode(ChartView.TouchMode.CrossHairs);
            }
            else {
                mViewHolder.chartView.setTouchMode(ChartView.TouchMode.None);
            }
        }
    };

    /**
     * Mirrors the crosshair handler: unchecking the crosshair toggle runs before Drawing is set,
     * so Drawing remains.
     */
    private CompoundButton.OnCheckedChangeListener onDrawingToolsToggledHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            Log.d(TAG, "onDrawingToolsToggledHandler.onCheckedChanged(), checked: " + checked);
            if ( checked ) {
                mViewHolder.crosshairToggleButton.setChecked(false);
                mViewHolder.chartView.setTouchMode(ChartView.TouchMode.Drawing);
            }
            else {
                mViewHolder.chartView.setTouchMode(ChartView.TouchMode.None);
            }
        }
    };

    /**
     * Only logs the new state and does not change the chart.
     */
    private CompoundButton.OnCheckedChangeListener onDepthBarToggledHandler = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton button, boolean checked) {
            Log.d(TAG, "onDepthBarToggledHandler.onCheckedChanged(), checked: " + checked);
        }
    };

    View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        super.onCreateOptionsMenu(menu);

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.chart, menu);

        // Returning true makes the inflated chart menu visible.
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_chart_add_study:
                openAddStudyDialog();
                return true;

            case R.id.action_chart_remove_study:
                openRemoveStudyDialog();
                return true;

            case R.id.action_chart_settings:
                openSettings();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     *  Result handler that receives the result from the bar interval custom picker
     */
    @Override
    public void onResult(int resultCode, Intent data)
    {
        // Sends the dialog's result down the same path as activity results, tagged with the
        // bar-interval request code.
        onActivityResult(BARINTERVAL_PICKER_REQUEST, resultCode, data);
    }

    /**
     *  Result handler from calling an activity
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Check which request we're responding to
        if (resultCode == RESULT_OK && requestCode == STUDY_PICKER_REQUEST) {
            // A study id in the result is turned into a configuration. A null configuration adds
            // nothing and skips the redraw.
            if ( data.hasExtra("RESULT_STUDY_ID") ) {
                Configurable config = Configurable.createConfig(data.getStringExtra("RESULT_STUDY_ID"), "");
                if (config != null) {
                    mProfile.addStudy(config);
                    if (mViewHolder.chartView != null) {
                        mViewHolder.chartView.displayProfile(mProfile, new RandomizedBarDataProvider());
                    }
                }
            }
        }
        if (resultCode == RESULT_OK && requestCode == BARINTERVAL_PICKER_REQUEST) {
            // The period defaults to 0 if RESULT_PERIOD is missing, and the unit is read back as a
            // serialized ChartInterval.
            changeBarInterval(new BarInterval(data.getIntExtra("RESULT_PERIOD", 0), (ChartInterval) data.getSerializableExtra("RESULT_INTERVAL")));
        }
        // The chart is refreshed after the settings screen closes, whatever the result code.
        if ( requestCode == CHART_SETTINGS_CHANGE ) {
            mViewHolder.chartView.refresh();
        }
    }


    /**
     *  Show the Add Study dialog
     */
    private void openAddStudyDialog()
    {
        startActivityForResult( new Intent(this, StudyPickerActivity.class), STUDY_PICKER_REQUEST );
    }

    /**
     *  Show a dialog to remove a study from the chart profile
     */
    private void openRemoveStudyDialog()
    {
        List<Configurable> studyConfigs = new ArrayList<Configurable>();
        for (Configurable config : mProfile.studies) {
            // make sure we don't add the base study configuration
            if (config instanceof BarStudy.Configuration == false)
                studyConfigs.add(config);
        }

        // When only the base bar study is present, a message dialog is shown instead of an empty
        // list.
        if ( studyConfigs.size() > 0 ) {
            ArrayAdapter<Configurable> adapter;
            adapter = new ArrayAdapter<Configurable>(this, android.R.layout.simple_selectable_list_item, studyConfigs);

            new AlertDialog.Builder(this)
                .setTitle(R.string.study_remove_picker)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is an index into studyConfigs, the same list and order the adapter
                        // shows.
                        doRemoveStudy(studyConfigs.get(which));
                    }
                })
                .setCancelable(true)
                .show();
        }
        else {
            new AlertDialog.Builder(this)
                .setTitle(R.string.study_remove_picker)
                .setMessage(R.string.no_studies_to_remove_message)
                .show();
        }
    }

    /**
     *  Remove a specific study from the chart profile
     */
    private void doRemoveStudy(Configurable config)
    {
        // The profile is saved through profileUpdated before the chart is redrawn without the
        // study.
        mProfile.removeStudy(config);
        ChartProfiles.profileUpdated(mProfile);

        mViewHolder.chartView.displayProfile(mProfile, new RandomizedBarDataProvider());
    }

    /**
     *  Launch the ChartSettingsActivity activity
     */
    protected void openSettings()
    {
        Intent intent = new Intent(this, ChartSettingsActivity.class);
        // Passes the profile id so the settings screen edits this profile. The chart is refreshed
        // when it returns under CHART_SETTINGS_CHANGE.
        intent.putExtra("CHART_PROFILE_ID", mProfile.profileID);
        startActivityForResult(intent, CHART_SETTINGS_CHANGE);
    }

    // Suppresses re-entry while the spinner selection is being reset
    boolean mResettingIntervalSpinner = false;

    /**
     *  Change the specified bar interval
     */
    private void changeBarInterval(BarInterval intvl)
    {
        // Any call that arrives while the spinner is being reset below returns at once without
        // changing the profile.
        if (mResettingIntervalSpinner)
            return;

        // A null interval, or one equal to the current one, is only logged.
        if (intvl != null && intvl.equals(mProfile.Data.barInterval) == false) {
            Log.d(TAG, "changeBarInterval(), new: " + intvl);
            mProfile.Data.barInterval = intvl;
            ChartProfiles.profileUpdated(mProfile);

            // The custom entry must hold the new interval before getPosition runs, so an interval
            // with no preset is found at the custom position.
            mViewHolder.barIntervalAdapter.setCustomInterval(intvl);
            mResettingIntervalSpinner = true;
            // Moving to position 0 without animation first means the next call changes position
            // whenever the target is not 0. For example, going from custom at 6 with one interval
            // to custom at 6 with another.
            mViewHolder.barIntervalSpinner.setSelection(0, false);
            mViewHolder.barIntervalSpinner.setSelection( mViewHolder.barIntervalAdapter.getPosition(intvl) );
            // The flag is cleared before the redraw, so later user selections go through normally.
            mResettingIntervalSpinner = false;

            // Redraws with the new interval after the profile and spinner are both updated.
            mViewHolder.chartView.displayProfile(mProfile, new RandomizedBarDataProvider());
        }
        else
            Log.d(TAG, "changeBarInterval(), already: " + intvl);
    }
}
