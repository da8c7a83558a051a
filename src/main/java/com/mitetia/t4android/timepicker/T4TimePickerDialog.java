package com.mitetia.t4android.timepicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;

import com.mitetia.t4android.R;

/**
 * Alert dialog around a T4TimePicker. It reports the hour, minute and second to its listener only
 * when OK is pressed.
 */
class T4TimePickerDialog extends AlertDialog implements
        DialogInterface.OnClickListener, T4TimePicker.T4OnTimeChangedListener {

    /**
     * Keys shared by onSaveInstanceState and onRestoreInstanceState. Changing one breaks restoring
     * state that was saved under the old key.
     */
    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String SECONDS = "seconds";
    private static final String IS_24_HOUR = "is24hour";

    private final T4TimePicker mTimePicker;
    private final OnTimeSetListener mCallback;

    /**
     * The callback interface used to indicate the user is done filling in
     * the time (e.g. they clicked on the 'OK' button).
     */
    public interface OnTimeSetListener {

        /**
         * @param view      The view associated with this listener.
         * @param hourOfDay The hour that was set.
         * @param minute    The minute that was set.
         * @param second    The seconds that was set.
         */
        void onTimeSet(T4TimePicker view, int hourOfDay, int minute, int second);
    }

    /**
     * @param context        Parent.
     * @param callBack       How parent is notified.
     * @param hourOfDay      The initial hour.
     * @param minute         The initial minute.
     * @param second         The initial second.
     * @param is24HourView   Whether this is a 24 hour view, or AM/PM.
     */
    public T4TimePickerDialog(Context context,
                              OnTimeSetListener callBack,
                              int hourOfDay, int minute, int second, boolean is24HourView) {
        // A theme of 0 lets AlertDialog fall back to its default theme.
        this(context, 0, callBack, hourOfDay, minute, second, is24HourView);
    }

    /**
     * @param context        Parent.
     * @param theme          the theme to apply to this dialog
     * @param callBack       How parent is notified.
     * @param hourOfDay      The initial hour.
     * @param minute         The initial minute.
     * @param second         The initial second.
     * @param is24HourView   Whether this is a 24 hour view, or AM/PM.
     */
    public T4TimePickerDialog(Context context, int theme,
                              OnTimeSetListener callBack, int hourOfDay, int minute, int second,
                              boolean is24HourView) {
        super(context, theme);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mCallback = callBack;

        // Only the OK button routes to onClick. Cancel has no listener, so it dismisses without
        // calling back.
        setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok),
                this);
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel),
                (OnClickListener) null);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.time_picker_dialog, null);
        setView(view);
        mTimePicker = (T4TimePicker) view.findViewById(R.id.timePicker);

        // initialize state
        mTimePicker.setHour(hourOfDay);
        mTimePicker.setMinute(minute);
        mTimePicker.setSecond(second);
        mTimePicker.setIs24HourView(is24HourView);
        // Registered after the initial values are set, so those setters are not reported as
        // changes.
        mTimePicker.setOnTimeChangedListener(this);
    }

    public void onClick(DialogInterface dialog, int which) {
        // With a null callback, OK still dismisses but the selection is dropped.
        if (mCallback != null) {
            // Focus is cleared first, so no field is still being edited when the values are read.
            mTimePicker.clearFocus();
            mCallback.onTimeSet(mTimePicker, mTimePicker.getHour(),
                    mTimePicker.getMinute(), mTimePicker.getSecond());
        }
    }

    /**
     * Values are read only on OK, so live changes need no handling here.
     */
    public void onTimeChanged(T4TimePicker view, int hourOfDay, int minute, int second) {

    }

    /**
     * Sets the current time.
     *
     * @param hourOfDay The current hour within the day.
     * @param minute    The current minute within the hour.
     * @param second    The current second within the minute.
     */
    public void setTime(int hourOfDay, int minute, int second) {
        // The 12/24-hour mode is left unchanged.
        mTimePicker.setHour(hourOfDay);
        mTimePicker.setMinute(minute);
        mTimePicker.setSecond(second);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle state = super.onSaveInstanceState();
        state.putInt(HOUR, mTimePicker.getHour());
        state.putInt(MINUTE, mTimePicker.getMinute());
        state.putInt(SECONDS, mTimePicker.getSecond());
        state.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // A missing key reads as 0, or false for IS_24_HOUR. That restores 00:00:00 in AM/PM mode.
        int hour = savedInstanceState.getInt(HOUR);
        int minute = savedInstanceState.getInt(MINUTE);
        int second = savedInstanceState.getInt(SECONDS);
        mTimePicker.setHour(hour);
        mTimePicker.setMinute(minute);
        mTimePicker.setSecond(second);
        mTimePicker.setIs24HourView(savedInstanceState.getBoolean(IS_24_HOUR));
        // Re-registered after restoring, so the restored values are not reported as changes.
        mTimePicker.setOnTimeChangedListener(this);
    }
}
