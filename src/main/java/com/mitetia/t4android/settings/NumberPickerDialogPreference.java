/*
 * An integer preference held in mValue and persisted as an int, edited in a dialog that shows a
 * message above a NumberPicker. Range, step and wrap come from styled attributes in the
 * constructor or from the setters. They are pushed into the picker, together with the current
 * value, each time the dialog binds. Only a positive close reads the picker back, and setValue
 * clamps to the range and persists only on a change.
 */
package com.mitetia.t4android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.michaelnovakjr.numberpicker.NumberPicker;
import com.mitetia.t4android.R;

/**
 * Integer preference edited in a NumberPicker dialog, within a range and step, optionally
 * wrapping; the integer counterpart of DecimalPickerDialogPreference.
 */
public class NumberPickerDialogPreference extends DialogPreference {
    private static final int DEFAULT_VALUE = 0;

    private boolean mWrap;
    private int mMinValue;
    private int mMaxValue;
    private int mStep;
    private int mValue;
    private NumberPicker mPicker;

    public NumberPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumberPickerDialogPreference, 0, 0);
        try {
            mWrap = a.getBoolean(R.styleable.NumberPickerDialogPreference_npWrap, true);
            // The styleable attributes are read as floats and truncated, so 2.9 becomes 2. The
            // defaults give a range of 0 to 100 in steps of 1, with wrapping on.
            mMinValue = (int) a.getFloat(R.styleable.NumberPickerDialogPreference_npMinValue, 0);
            mMaxValue = (int) a.getFloat(R.styleable.NumberPickerDialogPreference_npMaxValue, 100);
            mStep = (int) a.getFloat(R.styleable.NumberPickerDialogPreference_npStep, 1);
        } finally {
            a.recycle();
        }

        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // On restore the persisted int is used, or 0 when none is stored. Otherwise the XML
        // default is used, which onGetDefaultValue read as an int.
        setValue(restore ? getPersistedInt(DEFAULT_VALUE) : (Integer) defaultValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, DEFAULT_VALUE);
    }

    /** The dialog message above the picker. */
    @Override
    protected View onCreateDialogView() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView message = new TextView(getContext());
        message.setText(getDialogMessage());
        mPicker = new NumberPicker(getContext());
        layout.addView(message);
        layout.addView(mPicker);
        return layout;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        // Setters called after this bind take effect only the next time the dialog is bound.
        mPicker.setRange(mMinValue, mMaxValue, mStep);
        mPicker.setWrap(mWrap);
        mPicker.setCurrent(mValue);
    }

    public void setWrap(boolean wrap) {
        mWrap = wrap;
    }

    public void setMinValue(int min) {
        mMinValue = min;
    }

    public void setMaxValue(int max) {
        mMaxValue = max;
    }

    public void setStep(int step) {
        mStep = step;
    }

    public int getValue() {
        return mValue;
    }

    /** Clamps the value into the range, then persists it if it changed. */
    public void setValue(int value) {
        // Clamp example: with range 0..100, 150 becomes 100 and -5 becomes 0.
        value = Math.max(Math.min(value, mMaxValue), mMinValue);

        if (value != mValue) {
            mValue = value;
            persistInt(mValue);
            notifyChanged();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            int current = mPicker.getCurrent();
            // The change listener can veto. A refused value is neither stored nor persisted.
            if (callChangeListener(current)) {
                setValue(current);
            }
        }
    }
}
