/*
 * Shows the same period-and-interval picker dialog, built on the platform DialogFragment, and
 * stores the user's choice. Setting a preference also loads its current value as the starting bar,
 * which onCreateDialog uses to set the number picker and check the matching interval row. Row taps
 * update mSelectedInterval. OK builds an Intent with the picker value and that interval for
 * notifyToTarget, and writes a new BarInterval to the preference when one is set; Cancel passes
 * RESULT_CANCELED with no data.
 */
package com.mitetia.t4android.chart.barintervalpicker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.michaelnovakjr.numberpicker.NumberPicker;
import com.mitetia.application.ConfigContext;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.ChartInterval;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.t4android.R;
import com.mitetia.t4android.settings.BarIntervalPreference;

public class BarIntervalPickerDialogFragment2 extends DialogFragment {
    private static final String TAG = "BarPickerDlg";

    public static final String RESULT_PERIOD = "RESULT_PERIOD";
    public static final String RESULT_INTERVAL = "RESULT_INTERVAL";

    private BarIntervalPreference mPreference;
    private BarInterval mBarInterval = BarInterval.Default;
    /**
     * Starts as the default bar's interval and is replaced on each row tap, so OK without a tap
     * reports the starting interval.
     */
    private ChartInterval mSelectedInterval = BarInterval.Default.Interval;

    public void setPreference(BarIntervalPreference barIntervalPreference) {
        mPreference = barIntervalPreference;
        // Seeds the starting bar from the preference, so the argument must not be null; a later
        // setBarInterval call overrides what was loaded here.
        setBarInterval(mPreference.getValue());
    }

    public void setBarInterval(BarInterval barInterval) {
        mBarInterval = barInterval;
        // A null bar falls back to the default interval for the selection.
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
        // Only Standard users see Second, Tick, TickRange and Volume. A starting interval that is
        // absent from the shorter list checks no row, but OK still reports it if nothing is
        // tapped.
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
                // Adapter positions equal array indices because the adapter wraps chartIntervals
                // directly.
                mSelectedInterval = adapter.getItem(position);
            }
        });
        // Marks as checked only the row matching the starting interval and scrolls to it; for
        // example, Hour is at index 3.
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
        // When a preference is present, it supplies the dialog title instead of the generic picker
        // string.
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
                        notifyToTarget(Activity.RESULT_OK, result);

                        // set the preference if it wasnt null
                        if (mPreference != null) {
                            // Builds the stored value from the picker's current period and the
                            // selected interval, so a picker at 5 with Minute selected stores new
                            // BarInterval(5, Minute).
                            mPreference.setValue(new BarInterval(numPicker.getCurrent(), mSelectedInterval));
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel carries null data and leaves the preference untouched.
                        notifyToTarget(Activity.RESULT_CANCELED, null);
                    }
                });

        return builder.create();
    }

    private void notifyToTarget(int resultCode, Intent data) {
    }

    /**
     * Same callback shape as the handler of the other picker dialog: a result code plus an Intent
     * that may be null.
     */
    public interface BarIntervalResultHandler {
        void onResult(int resultCode, Intent result);
    }
}
