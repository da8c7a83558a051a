/*
 * A dialog preference for choosing a float within a range on a DecimalPicker, with wrap, step and
 * bounds read from NumberPickerDialogPreference attributes. setValue clamps to the range, persists
 * the float and notifies only when the value changes; the min and max setters re-clamp the current
 * value through it. The dialog view copies the settings into the picker when bound, and a positive
 * close reads the picker back, lets the change listener veto, then stores it. The settings and
 * value are also written into SavedState when instance state is saved.
 */
package com.mitetia.t4android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.michaelnovakjr.numberpicker.DecimalPicker;
import com.mitetia.t4android.R;

public class DecimalPickerDialogPreference extends DialogPreference {
    private boolean mWrap;
    private float mMinValue;
    private float mMaxValue;
    private float mStep;
    private int mDecimals;
    private float mValue;
    /**
     * Set in onBindDialogView; onDialogClosed reads the chosen value from it.
     */
    private DecimalPicker mPicker;

    private static final float DEFAULT_VALUE = 0;
    private static final float DEFAULT_MIN_VALUE = 0;
    private static final float DEFAULT_MAX_VALUE = 100;
    private static final float DEFAULT_STEP = 0.5f;
    private static final int DEFAULT_DISPLAY_DECIMALS = 1;

    private static class SavedState extends Preference.BaseSavedState {
        boolean wrap;
        float minValue;
        float maxValue;
        float step;
        int decimals;
        float value;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        public SavedState(Parcel source) {
            super(source);

            // Fields are read back in exactly the order writeToParcel writes them; wrap travels as
            // an int, 1 for true.
            wrap = source.readInt() == 1;
            minValue = source.readFloat();
            maxValue = source.readFloat();
            step = source.readFloat();
            decimals = source.readInt();
            value = source.readFloat();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);

            dest.writeInt(wrap ? 1 : 0);
            dest.writeFloat(minValue);
            dest.writeFloat(maxValue);
            dest.writeFloat(step);
            dest.writeInt(decimals);
            dest.writeFloat(value);
        }

        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    public DecimalPickerDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.NumberPickerDialogPreference, 0, 0);
        try {
            // Wrap defaults to true; min, max and step fall back to 0, 100 and 0.5. Display
            // decimals are always 1 here.
            setWrap(a.getBoolean(R.styleable.NumberPickerDialogPreference_npWrap, true));
            setMinValue(a.getFloat(R.styleable.NumberPickerDialogPreference_npMinValue, DEFAULT_MIN_VALUE));
            setMaxValue(a.getFloat(R.styleable.NumberPickerDialogPreference_npMaxValue, DEFAULT_MAX_VALUE));
            setStep(a.getFloat(R.styleable.NumberPickerDialogPreference_npStep, DEFAULT_STEP));
            setDisplayDecimals(DEFAULT_DISPLAY_DECIMALS);
        } finally {
            a.recycle();
        }

        setDialogLayoutResource(R.layout.preference_decimal_picker_dialog);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // A restored preference with nothing persisted starts at 0, then setValue clamps it into
        // the range.
        setValue(restore ? getPersistedFloat(DEFAULT_VALUE) : (float)defaultValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getFloat(index, DEFAULT_VALUE);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        TextView title = view.findViewById(R.id.text_dialog_message);
        title.setText(getDialogMessage());

        mPicker = view.findViewById(R.id.decimal_picker);
        mPicker.setWrap(mWrap);
        // The picker gets the preference's settings each time the dialog opens, so changes made
        // through the setters show up on the next open.
        mPicker.setRange(mMinValue, mMaxValue, mStep);
        mPicker.setDisplayDecimals(mDecimals);
        mPicker.setCurrent(mValue);
    }

    public boolean getWrap() {
        return mWrap;
    }

    public void setWrap(boolean wrap) {
        mWrap = wrap;
    }

    public float getMinValue() {
        return mMinValue;
    }

    public void setMinValue(float min) {
        mMinValue = min;
        // Re-clamps the current value so it never sits below the new minimum.
        setValue(Math.max(mValue, mMinValue));
    }

    public float getMaxValue() {
        return mMaxValue;
    }

    public void setMaxValue(float max) {
        mMaxValue = max;
        setValue(Math.min(mValue, mMaxValue));
    }

    public float getStep() {
        return mStep;
    }

    public void setStep(float step) {
        mStep = step;
    }

    public int getDisplayDecimals() {
        return mDecimals;
    }

    public void setDisplayDecimals(int decimals) {
        this.mDecimals = decimals;
    }

    public float getValue() {
        return mValue;
    }

    public void setValue(float value) {
        // Clamping applies the minimum last, so with range 0 to 100 a value of 150 becomes 100 and
        // -3 becomes 0; if min exceeds max, min wins.
        value = Math.max(Math.min(value, mMaxValue), mMinValue);

        // An unchanged value skips persisting and the redraw. Unlike onDialogClosed, this path
        // does not consult the change listener.
        if (value != mValue) {
            mValue = value;
            persistFloat(mValue);
            notifyChanged();
        }
    }

    public String getFormattedValue() {
        // Uses the default locale with mDecimals digits, e.g. 3 becomes "3.0" with one decimal.
        return String.format("%." + mDecimals + "f", mValue);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            float current = mPicker.getCurrent();
            // The picker's value is offered to the listener before setValue clamps and stores it.
            if (callChangeListener(current)) {
                setValue(current);
            }
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();

        final SavedState myState = new SavedState(superState);
        myState.wrap = getWrap();
        myState.minValue = getMinValue();
        myState.maxValue = getMaxValue();
        myState.step = getStep();
        myState.decimals = getDisplayDecimals();
        myState.value = getValue();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only an exact SavedState is unpacked; anything else goes straight to the superclass.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        setWrap(myState.wrap);
        // Min is set before max and the value last, so each step re-clamps against the bounds
        // restored so far.
        setMinValue(myState.minValue);
        setMaxValue(myState.maxValue);
        setValue(myState.value);

        super.onRestoreInstanceState(myState.getSuperState());
    }
}
