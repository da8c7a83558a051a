// Stand-in for the numberpicker library's NumberPicker (the library is served by no registry).
package com.michaelnovakjr.numberpicker;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * An integer picker: a "+" button, an editable value and a "-" button. Values run from the
 * range's start to its end in steps; going past an end wraps to the other end when wrapping is on.
 */
public class NumberPicker extends LinearLayout {

    /** Converts between a value and its text. */
    public interface Formatter {
        String toString(int value);
        int fromString(String text);
    }

    /** Plain integers; fromString throws NumberFormatException for text that is not one. */
    public static final Formatter defaultFormatter = new Formatter() {
        @Override public String toString(int value) { return Integer.toString(value); }
        @Override public int fromString(String text) { return Integer.parseInt(text.trim()); }
    };

    private final EditText mText;
    private Formatter mFormatter = defaultFormatter;
    private int mStart = 0;
    private int mEnd = 200;
    private int mStep = 1;
    private boolean mWrap = true;
    private int mCurrent;

    public NumberPicker(Context context) {
        this(context, null);
    }

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        Button increment = new Button(context);
        increment.setText("+");
        increment.setOnClickListener(v -> step(1));
        mText = new EditText(context);
        mText.setGravity(Gravity.CENTER);
        mText.setSingleLine();
        mText.setInputType(InputType.TYPE_CLASS_TEXT);
        mText.setOnFocusChangeListener((v, hasFocus) -> { if (!hasFocus) commitText(); });
        Button decrement = new Button(context);
        decrement.setText("-");
        decrement.setOnClickListener(v -> step(-1));
        addView(increment, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(decrement, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        updateView();
    }

    public void setRange(int start, int end, int step) {
        mStart = start;
        mEnd = end;
        mStep = step;
        mCurrent = Math.max(start, Math.min(end, mCurrent));
        updateView();
    }

    public void setWrap(boolean wrap) {
        mWrap = wrap;
    }

    public void setFormatter(Formatter formatter) {
        mFormatter = formatter;
        updateView();
    }

    public Formatter getFormatter() {
        return mFormatter;
    }

    public void setCurrent(int current) {
        mCurrent = current;
        updateView();
    }

    /** The value, including text typed and not yet committed. */
    public int getCurrent() {
        commitText();
        return mCurrent;
    }

    private void step(int direction) {
        commitText();
        setCurrent(constrain((long) mCurrent + (long) direction * mStep));
    }

    private int constrain(long value) {
        if (value > mEnd) return mWrap ? mStart : mEnd;
        if (value < mStart) return mWrap ? mEnd : mStart;
        return (int) value;
    }

    /** Typed text that the formatter cannot read, or outside the range, is replaced by the current value. */
    private void commitText() {
        try {
            int value = mFormatter.fromString(mText.getText().toString());
            if (value >= mStart && value <= mEnd) mCurrent = value;
        } catch (RuntimeException e) {
            // keep the current value
        }
        updateView();
    }

    private void updateView() {
        mText.setText(mFormatter.toString(mCurrent));
    }
}
