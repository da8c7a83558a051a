/*
 * An integer preference whose row adds a SeekBar and a value label below the standard title and
 * summary. The bar's progress is the value minus mMinValue, so its range is 0 to max - min.
 * onBindView finds both widgets by their position in the layout built by onCreateView. Every
 * slider move passes through onProgressChanged, which snaps to the step, asks the change listener
 * and persists the accepted value. notifyChanged waits until the touch ends.
 */
package com.mitetia.t4android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Integer preference set with a slider under its title and summary, from the minimum to the
 * maximum in steps, with the value and its units shown beside the slider. Each move is persisted.
 */
public class SeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    private static final int DEFAULT_VALUE = 50;

    private int mMaxValue = 100;
    private int mMinValue = 0;
    private int mInterval = 1;
    private int mCurrentValue;
    private String mUnitsRight = "";
    private TextView mStatusText;

    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setMinValue(int min) {
        mMinValue = min;
    }

    public void setMaxValue(int max) {
        mMaxValue = max;
    }

    public void setStep(int step) {
        mInterval = step;
    }

    public void setUnitsRight(String units) {
        mUnitsRight = units;
    }

    public int getValue() {
        return mCurrentValue;
    }

    public void setValue(int value) {
        mCurrentValue = value;
        persistInt(value);
        notifyChanged();
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, DEFAULT_VALUE);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // Unlike setValue, this writes the field directly and neither persists nor notifies.
        mCurrentValue = restoreValue ? getPersistedInt(mCurrentValue) : (Integer) defaultValue;
    }

    /** The usual title and summary, with a row holding the slider and the value below them. */
    @Override
    protected View onCreateView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.onCreateView(parent));
        LinearLayout row = new LinearLayout(getContext());
        row.addView(new SeekBar(getContext()), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(new TextView(getContext()));
        layout.addView(row);
        return layout;
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Child 1 is the row added in onCreateView, holding the bar at index 0 and the label at
        // index 1. Changing that layout means changing these indices.
        ViewGroup row = (ViewGroup) ((ViewGroup) view).getChildAt(1);
        SeekBar seekBar = (SeekBar) row.getChildAt(0);
        mStatusText = (TextView) row.getChildAt(1);
        // The listener is removed while the bar is set up, so the setProgress here does not run
        // onProgressChanged and persist a value the user did not move.
        seekBar.setOnSeekBarChangeListener(null);
        seekBar.setMax(mMaxValue - mMinValue);
        seekBar.setProgress(mCurrentValue - mMinValue);
        seekBar.setEnabled(isEnabled());
        seekBar.setOnSeekBarChangeListener(this);
        mStatusText.setText(mCurrentValue + mUnitsRight);
    }

    /**
     * Snaps the slider position to the nearest step; a value the change listener refuses puts the
     * slider back.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int newValue = progress + mMinValue;
        if (mInterval != 1 && newValue % mInterval != 0)
            newValue = Math.min(mMaxValue, Math.round((float) newValue / mInterval) * mInterval);

        if (!callChangeListener(newValue)) {
            // Moving the bar back re-enters this method with the stored value.
            seekBar.setProgress(mCurrentValue - mMinValue);
            return;
        }

        mCurrentValue = newValue;
        mStatusText.setText(newValue + mUnitsRight);
        persistInt(newValue);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The preference is redrawn only when the finger lifts. During the drag only the label
        // text changes.
        notifyChanged();
    }
}
