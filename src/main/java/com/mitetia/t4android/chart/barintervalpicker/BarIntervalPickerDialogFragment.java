/*
 * Shows a dialog where the user picks a bar period from a number picker and a chart interval from
 * a list, then reports the choice. Callers set the starting BarInterval, and optionally a
 * BarIntervalPreference, before the dialog is shown; onCreateDialog reads both to fill the views
 * and the title. Tapping a row updates mSelectedInterval. OK packs the picker value and that
 * interval into an Intent, sends it through notifyToTarget, then writes them to the preference if
 * one is set. Cancel sends RESULT_CANCELED with no data.
 */
package com.mitetia.t4android.chart.barintervalpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.michaelnovakjr.numberpicker.NumberPicker;
import com.mitetia.application.ConfigContext;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.ChartInterval;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.t4android.R;
import com.mitetia.t4android.settings.BarIntervalPreference;

public class BarIntervalPickerDialogFragment extends AppCompatDialogFragment {
    private static final String TAG = "BarPickerDlg";

    /**
     * Intent extra keys under which OK stores the picker's current int and the selected
     * ChartInterval.
     */
    public static final String RESULT_PERIOD = "RESULT_PERIOD";
    public static final String RESULT_INTERVAL = "RESULT_INTERVAL";

    private BarIntervalPreference mPreference;
    private BarInterval mBarInterval = BarInterval.Default;
    /**
     * Holds the interval that OK will report; it starts as the starting bar's interval and changes
     * only when a list row is tapped, so OK without a tap returns the starting interval.
     */
    private ChartInterval mSelectedInterval = BarInterval.Default.Interval;

    /**
     * Unlike the other picker's setter, this one does not load the preference's value, so the
     * starting bar must be supplied separately through setBarInterval.
     */
    public void setPreference(BarIntervalPreference barIntervalPreference) {
        mPreference = barIntervalPreference;
    }

    public void setBarInterval(BarInterval barInterval) {
        mBarInterval = barInterval;
        // A null bar still leaves the selection at the default interval.
        mSelectedInterval = barInterval != null ? barInterval.Interval : BarInterval.Default.Interval;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.dialog_barinterval_picker, null);

        // number picker
        final NumberPicker numPicker = (NumberPicker) view.findViewById(R.id.number_picker);
        numPicker.setCurrent(mBarInterval.Period);

        // interval list
        ListView intervalList = (ListView) view.findViewById(R.id.interval_list);
        final ChartInterval[] chartIntervals;
        // Standard users get all nine intervals, including Second, Tick, TickRange and Volume;
        // every other role sees only Month down to Minute. If the starting interval is missing
        // from the list, for example Tick for a non-Standard user, no row is checked, yet
        // mSelectedInterval still holds Tick and OK returns it unless a row is tapped.
        if (ConfigContext.Default.getUserRole() == UserRole.Standard) {
            chartIntervals = new ChartInterval[] { ChartInterval.Month,
                    ChartInterval.Week,
                    ChartInterval.Day,
                    ChartInterval.Hour,
                    ChartInterval.Minute,
                    ChartInterval.Second,
                    ChartInterval.Tick,
                    ChartInterval.TickRange,
                    ChartInterval.Volume };
        } else {
            chartIntervals = new ChartInterval[] { ChartInterval.Month,
                    ChartInterval.Week,
                    ChartInterval.Day, ChartInterval.Hour,
                    ChartInterval.Minute};

        }
        final ArrayAdapter<ChartInterval> adapter =
                new ArrayAdapter<>(getActivity(),
                        R.layout.dialog_barinterval_picker_list_item,
                        chartIntervals);
        intervalList.setAdapter(adapter);
        intervalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // List positions line up with array indices because the adapter is built straight
                // from chartIntervals.
                mSelectedInterval = adapter.getItem(position);
            }
        });
        // Checks the row whose interval equals the starting one, scrolls it into view and unchecks
        // every other row; with Day as the start, index 2 is checked.
        for (int intervalIndex = 0; intervalIndex < chartIntervals.length; intervalIndex++) {
            if (chartIntervals[intervalIndex].equals(mBarInterval.Interval)) {
                intervalList.setItemChecked(intervalIndex, true);
                intervalList.smoothScrollToPosition(intervalIndex);
            } else {
                intervalList.setItemChecked(intervalIndex, false);
            }
        }

        // title
        CharSequence title = getString(R.string.barinterval_picker);
        // When a preference is set, its own title replaces the generic picker title.
        if (mPreference != null) {
            title = mPreference.getTitle();
        }

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        builder.setView(view)
                .setTitle(title)
                // Add action buttons
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent result = new Intent();
                        result.putExtra(RESULT_PERIOD, numPicker.getCurrent());
                        result.putExtra(RESULT_INTERVAL, mSelectedInterval);
                        // The result goes out before the preference is updated; the preference
                        // then gets a new BarInterval built from the same picker value and
                        // interval.
                        notifyToTarget(Activity.RESULT_OK, result);

                        // set the preference if it wasnt null
                        if (mPreference != null) {
                            mPreference.setValue(new BarInterval(numPicker.getCurrent(), mSelectedInterval));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel passes null data, so receivers must not read the extras for
                        // RESULT_CANCELED.
                        notifyToTarget(Activity.RESULT_CANCELED, null);
                    }
                });

        return builder.create();
    }

    private void notifyToTarget(int resultCode, Intent data) {
        // A target fragment takes priority and gets the result through onActivityResult with the
        // stored request code. Otherwise the hosting activity is called only if it implements
        // BarIntervalResultHandler, and if neither applies the result goes nowhere.
        final Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            targetFragment.onActivityResult(getTargetRequestCode(), resultCode, data);
        } else if (getActivity() != null && getActivity() instanceof BarIntervalResultHandler) {
            ((BarIntervalResultHandler) getActivity()).onResult(resultCode, data);
        }
    }

    /**
     * Callback for activities that host the dialog without a target fragment; resultCode is
     * RESULT_OK or RESULT_CANCELED, and result is null on cancel.
     */
    public interface BarIntervalResultHandler {
        void onResult(int resultCode, Intent result);
    }
}
