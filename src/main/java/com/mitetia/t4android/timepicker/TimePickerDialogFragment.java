/*
 * Shows a 24-hour time picker dialog and hands the picked time to a target fragment as ticks.
 * newInstance stores the title and the initial value's ticks in the arguments. onCreateDialog
 * reads them back, or falls back to the current time, and builds the dialog with this fragment as
 * its callback. When OK is pressed, onTimeSet joins the picked time with today's date and sends
 * the ticks through the target's onActivityResult.
 */
package com.mitetia.t4android.timepicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.mitetia.datetime.NDateTime;

public class TimePickerDialogFragment extends AppCompatDialogFragment implements T4TimePickerDialog.OnTimeSetListener {

    private static final String TAG = "TimePickerDialogFragment";

    private static final String ARG_TITLE = "dialog_title";
    private static final String ARG_VALUE = "timepicker_initial_value";

    public static final String RESULT_TIME_TICKS = "timepickerdialogfragment_result_date_ticks";

    public static TimePickerDialogFragment newInstance(String titleIn, NDateTime valueUtcIn) {
        TimePickerDialogFragment fragment = new TimePickerDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, titleIn);
        args.putLong(ARG_VALUE, valueUtcIn.getTicks());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);

        Bundle args = getArguments();
        String title = null;
        NDateTime dateToSet = NDateTime.now();
        if (args != null) {
            // The initial value is read only when the title key exists; arguments without it keep
            // the current time.
            if (args.containsKey(ARG_TITLE)) {
                title = args.getString(ARG_TITLE);
                dateToSet = new NDateTime(args.getLong(ARG_VALUE));
            }
        }

        // Only the time of day reaches the picker; the date part of the initial value is dropped.
        int hour = dateToSet.getHour();
        int minute = dateToSet.getMinute();
        int second = dateToSet.getSecond();

        T4TimePickerDialog dialog = new T4TimePickerDialog(getActivity(),
                this, hour, minute, second, true);
        if (title != null) {
            dialog.setTitle(title);
        }

        return dialog;
    }

    public void onTimeSet(T4TimePicker view, int hour, int minute, int second) {
        // With no target fragment, the picked time is silently discarded.
        Fragment targetFragment = getTargetFragment();
        if (targetFragment != null) {
            // The result's date is today, not the initial value's date. For example, an initial
            // value of yesterday 10:00 with 11:30 picked returns today at 11:30.
            NDateTime date = NDateTime.today();

            NDateTime ndtSet = new NDateTime(date.getYear(), date.getMonth(), date.getDay(), hour, minute, second);

            Intent dataReturn = new Intent();
            dataReturn.putExtra(RESULT_TIME_TICKS, ndtSet.getTicks());
            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, dataReturn);
        }
    }
}
