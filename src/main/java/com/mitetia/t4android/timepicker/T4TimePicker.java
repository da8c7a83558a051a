/*
 * A row of NumberPicker wheels for hour, minute, second and AM/PM that edits a time of day. The
 * hour lives in mHour as 0..23, while the hour wheel shows either that value or 1..12. The hour
 * and AM/PM listeners translate wheel values back into mHour, and updateHourViews pushes mHour and
 * the 24-hour flag out to the wheels. Minute and second have no field of their own and are read
 * from their wheels. Each user change on any wheel reaches the listener, if one is set, with the
 * full time.
 */
package com.mitetia.t4android.timepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.DateFormatSymbols;
import java.util.Locale;

/**
 * A time picker with hours, minutes and seconds: one wheel for each, plus an AM/PM wheel when not
 * in 24-hour view. The hour is always kept as 0..23.
 */
public class T4TimePicker extends LinearLayout {

    /**
     * Called on every change the user makes to the hour, minute, second or AM/PM.
     */
    public interface T4OnTimeChangedListener {
        void onTimeChanged(T4TimePicker view, int hourOfDay, int minute, int second);
    }

    private final NumberPicker mHourPicker;
    private final NumberPicker mMinutePicker;
    private final NumberPicker mSecondPicker;
    private final NumberPicker mAmPmPicker;
    /**
     * Hour of day, 0..23, and the only source for getHour. The hour wheel just mirrors it.
     */
    private int mHour;
    private boolean mIs24HourView;
    private T4OnTimeChangedListener mListener;

    public T4TimePicker(Context context) {
        this(context, null);
    }

    public T4TimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);

        NumberPicker.Formatter twoDigits = value -> String.format(Locale.getDefault(), "%02d", value);
        mHourPicker = addPicker(context, 0, 23);
        mMinutePicker = addPicker(context, 0, 59);
        mMinutePicker.setFormatter(twoDigits);
        mSecondPicker = addPicker(context, 0, 59);
        mSecondPicker.setFormatter(twoDigits);
        mAmPmPicker = addPicker(context, 0, 1);
        // Index 0 of the AM/PM wheel shows the AM string and index 1 the PM string, matching the
        // 12 * value offset used for the hour.
        mAmPmPicker.setDisplayedValues(new DateFormatSymbols().getAmPmStrings());

        mHourPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // In 12-hour view, 12 maps to 0 before the AM/PM offset is added. So 12 with PM (1)
            // gives 0 + 12 = 12, 12 with AM gives 0, and 3 with PM gives 15.
            mHour = mIs24HourView ? newVal : newVal % 12 + 12 * mAmPmPicker.getValue();
            notifyTimeChanged();
        });
        mAmPmPicker.setOnValueChangedListener((picker, oldVal, newVal) -> {
            // Switching AM/PM keeps the hour within its half-day position: 9 becomes 21, and 21
            // becomes 9.
            mHour = mHour % 12 + 12 * newVal;
            notifyTimeChanged();
        });
        mMinutePicker.setOnValueChangedListener((picker, oldVal, newVal) -> notifyTimeChanged());
        mSecondPicker.setOnValueChangedListener((picker, oldVal, newVal) -> notifyTimeChanged());

        // The constructor starts in 12-hour view at hour 0, shown as 12 AM.
        updateHourViews();
    }

    private NumberPicker addPicker(Context context, int min, int max) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        addView(picker);
        return picker;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinutePicker.getValue();
    }

    public int getSecond() {
        return mSecondPicker.getValue();
    }

    public void setHour(int hourOfDay) {
        mHour = hourOfDay;
        // Setting the hour updates the wheels but does not notify the listener. The same holds for
        // setMinute and setSecond.
        updateHourViews();
    }

    public void setMinute(int minute) {
        mMinutePicker.setValue(minute);
    }

    public void setSecond(int second) {
        mSecondPicker.setValue(second);
    }

    public boolean is24HourView() {
        return mIs24HourView;
    }

    public void setIs24HourView(boolean is24HourView) {
        mIs24HourView = is24HourView;
        updateHourViews();
    }

    public void setOnTimeChangedListener(T4OnTimeChangedListener listener) {
        mListener = listener;
    }

    /** 24-hour view shows 0..23; otherwise 1..12 (12 for hour 0 and 12) with AM/PM. */
    private void updateHourViews() {
        if (mIs24HourView) {
            mHourPicker.setMinValue(0);
            mHourPicker.setMaxValue(23);
            mHourPicker.setValue(mHour);
        } else {
            mHourPicker.setMinValue(1);
            mHourPicker.setMaxValue(12);
            mHourPicker.setValue(mHour % 12 == 0 ? 12 : mHour % 12);
            mAmPmPicker.setValue(mHour / 12);
        }
        mAmPmPicker.setVisibility(mIs24HourView ? GONE : VISIBLE);
    }

    private void notifyTimeChanged() {
        if (mListener != null)
            mListener.onTimeChanged(this, getHour(), getMinute(), getSecond());
    }
}
