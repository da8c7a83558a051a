// Stand-in for the numberpicker library's DecimalPicker (the library is served by no registry).
package com.michaelnovakjr.numberpicker;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.Locale;

/**
 * A NumberPicker over decimal values: min, min + step, ... max, shown with a set number of decimals.
 */
public class DecimalPicker extends FrameLayout {
    private final NumberPicker mPicker;
    private float mMin = 0;
    private float mStep = 1;
    private int mDecimals = 0;

    public DecimalPicker(Context context) {
        this(context, null);
    }

    public DecimalPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPicker = new NumberPicker(context);
        mPicker.setFormatter(new NumberPicker.Formatter() {
            @Override public String toString(int index) {
                return String.format(Locale.getDefault(), "%." + mDecimals + "f", valueOf(index));
            }
            @Override public int fromString(String text) {
                return indexOf(Float.parseFloat(text.trim().replace(',', '.')));
            }
        });
        addView(mPicker);
    }

    public void setWrap(boolean wrap) {
        mPicker.setWrap(wrap);
    }

    public void setRange(float min, float max, float step) {
        mMin = min;
        mStep = step;
        mPicker.setRange(0, indexOf(max), 1);
    }

    public void setDisplayDecimals(int decimals) {
        mDecimals = decimals;
        mPicker.setCurrent(mPicker.getCurrent());
    }

    public void setCurrent(float value) {
        mPicker.setCurrent(indexOf(value));
    }

    public float getCurrent() {
        return valueOf(mPicker.getCurrent());
    }

    private float valueOf(int index) {
        return mMin + index * mStep;
    }

    private int indexOf(float value) {
        return Math.round((value - mMin) / mStep);
    }
}
