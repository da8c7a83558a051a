/*
 * A dialog fragment that edits a date and reports the choice back to its target fragment.
 * newInstance stores the title and the starting date, as ticks, in the arguments. onCreateDialog
 * reads them, falls back to today, and converts NDateTime's 1-based month to the dialog's 0-based
 * one. When the user sets a date, onDateSet converts the month back and delivers the ticks through
 * the target's onActivityResult, under RESULT_DATE_TICKS with RESULT_OK.
 */
package com.mitetia.t4android.views;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import com.mitetia.datetime.NDateTime;

/**
 * Shows a DatePickerDialog and returns the picked date, at midnight, to the target fragment as
 * ticks.
 */
public class DatePickerDialogFragment extends AppCompatDialogFragment implements DatePickerDialog.OnDateSetListener {

    private static final String ARG_TITLE = "dialog_title";
    private static final String ARG_VALUE = "datepicker_initial_value";

    public static final String RESULT_DATE_TICKS = "datepickerdialogfragment_result_date_ticks";

    public static DatePickerDialogFragment newInstance(String titleIn, NDateTime valueIn) {
        DatePickerDialogFragment fragment = new DatePickerDialogFragment();

        Bundle args = new Bundle();
        args.putString(ARG_TITLE, titleIn);
        args.putLong(ARG_VALUE, valueIn.getTicks());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true);

        Bundle args = getArguments();
        String title = null;
        NDateTime dateToSet = NDateTime.today();
        // The title key stands in for both arguments, so the starting date is read only when
        // newInstance set them. Otherwise today is used, with no title.
        if (args != null && args.containsKey(ARG_TITLE)) {
            title = args.getString(ARG_TITLE);
            dateToSet = new NDateTime(args.getLong(ARG_VALUE));
        }

        // NDateTime months run 1..12, DatePicker months 0..11.
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), this,
                dateToSet.getYear(), dateToSet.getMonth() - 1, dateToSet.getDay());
        if (title != null) {
            dialog.setTitle(title);
        }

        return dialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Fragment targetFragment = getTargetFragment();
        // With no target fragment set, the chosen date is dropped.
        if (targetFragment != null) {
            Intent dataReturn = new Intent();
            dataReturn.putExtra(RESULT_DATE_TICKS, new NDateTime(year, month + 1, dayOfMonth).getTicks());
            targetFragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, dataReturn);
        }
    }
}
