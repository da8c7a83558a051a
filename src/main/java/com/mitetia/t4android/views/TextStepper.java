/*
 * Provides a horizontal numeric stepper from an inflated layout: a value text, an optional label,
 * increment and decrement buttons, and left and right delta labels. The value is kept within mMin
 * and mMax. A tap snaps it to the neighbouring multiple of mStep, while a long press starts a
 * Handler-driven Runnable that steps every mSpeed milliseconds until cancelIncrement or
 * cancelDecrement clears its flag. Changes made through changeCurrent or setCurrentAndNotify
 * report the previous and new value to the StepperListener. updateView then redraws the text
 * through the Formatter and can show the signed difference from a base value.
 */
package com.mitetia.t4android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.michaelnovakjr.numberpicker.IAutoIncrementable;
import com.mitetia.t4android.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class TextStepper extends LinearLayout implements IAutoIncrementable, View.OnClickListener, View.OnLongClickListener {

    /**
     * Fallbacks the constructor uses when an XML attribute is absent; DEFAULT_SPEED is the
     * long-press repeat delay in milliseconds.
     */
    private static final int DEFAULT_MAX = 100;
    private static final int DEFAULT_MIN = 0;
    private static final int DEFAULT_SPEED = 100;
    private static final int DEFAULT_STEP = 1;
    private static final int DEFAULT_VALUE = 0;
    private static final boolean DEFAULT_WRAP = false;

    /**
     * Receives value changes from taps, long-press repeats and setCurrentAndNotify, plus onClicked
     * for taps on the text area.
     */
    public static interface StepperListener {
        void onValueChanged(TextStepper sender, int previousValue, int currentValue);
        void onClicked(TextStepper sender);
    }

    /**
     * Converts between the int value and its text; toString feeds the value text, the delta labels
     * and getText.
     */
    public static interface Formatter {

        String toString(int value);
        int fromString(String stringValue);
    }

    protected int mMin = DEFAULT_MIN;
    protected int mMax = DEFAULT_MAX;
    protected int mStep = DEFAULT_STEP;
    protected boolean mWrap = DEFAULT_WRAP;
    protected long mSpeed = DEFAULT_SPEED;
    protected int mCurrentValue = DEFAULT_VALUE;
    /**
     * Value before the latest notified change. It is set by changeCurrent and setCurrentAndNotify
     * so the listener gets both ends of a change; setValue leaves it untouched.
     */
    protected int mPreviousValue;
    protected TextStepper.StepperListener mListener;
    protected TextStepper.Formatter mFormatter;

    /**
     * Reference value for the delta labels; null keeps them hidden.
     */
    protected Integer mDeltaBaseValue = null;

    private DeltaLabelPosition mDeltaLabelPosition = DeltaLabelPosition.None;

    /**
     * Maps the integer deltaLabelPosition attribute to where the signed delta appears; None turns
     * the delta labels off.
     */
    private enum DeltaLabelPosition {
        None(0), Left(1), Right(2);

        /**
         * Lookup from attribute integer to constant, filled once by the static block. get returns
         * null for an integer with no matching constant, as HashMap.get does.
         */
        private static Map<Integer, TextStepper.DeltaLabelPosition> map = new HashMap<>();

        static {
            for (TextStepper.DeltaLabelPosition type : TextStepper.DeltaLabelPosition.values()) {
                map.put(type.getValue(), type);
            }
        }

        private final int value;

        private DeltaLabelPosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static TextStepper.DeltaLabelPosition get(int value) {
            return map.get(value);
        }
    }

    /**
     * Plain decimal text. fromString returns 0 for any text Integer.parseInt rejects, null
     * included, so bad input reads as zero instead of throwing.
     */
    public static final TextStepper.Formatter defaultFormatter = new TextStepper.Formatter() {
        public String toString(int value) {
            return Integer.toString(value);
        }

        @Override
        public int fromString(String stringValue) {
            int result = 0;
            try {
                result = Integer.parseInt(stringValue);
            }
            catch (NumberFormatException ex) {}

            return result;
        }
    };

    /**
     * Zero-pads to at least two digits: 7 becomes "07" while 123 stays "123". A single
     * StringBuilder and java.util.Formatter are reused across calls.
     */
    public static final TextStepper.Formatter TWO_DIGIT_FORMATTER = new TextStepper.Formatter() {
        final StringBuilder mBuilder = new StringBuilder();

        final java.util.Formatter mFmt = new java.util.Formatter(mBuilder);

        final Object[] mArgs = new Object[1];

        public String toString(int value) {
            mArgs[0] = value;
            // java.util.Formatter appends to its builder, so the builder is emptied first;
            // otherwise each result would carry all earlier ones.
            mBuilder.delete(0, mBuilder.length());
            mFmt.format("%02d", mArgs);
            return mFmt.toString();
        }

        @Override
        public int fromString(String stringValue) {
            int result = 0;
            try {
                result = Integer.parseInt(stringValue);
            }
            catch (NumberFormatException ex) {}

            return result;
        }
    };

    private final View mTextViewsLayout;
    private final TextView mLabelTextView;
    private final TextView mValueTextView;
    private final View mStepButtonsLayout;
    private final StepperButton mIncrementButton;
    private final StepperButton mDecrementButton;
    private final TextView mLeftDeltaLabel;
    private final TextView mRightDeltaLabel;

    public TextStepper(Context context) {
        this(context, null);
    }

    /**
     * Clamps amount into low..high, e.g. constrain(150, 0, 100) gives 100. It is called only after
     * min and max have been put in order.
     */
    private static int constrain(int amount, int low, int high) {
        return Math.min(Math.max(amount, low), high);
    }

    public TextStepper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextStepper(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        setOrientation(LinearLayout.HORIZONTAL);

        android.view.LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_textstepper, this, true);

        mTextViewsLayout = findViewById(R.id.text_views_layout);
        mLabelTextView = findViewById(R.id.label);
        mValueTextView = findViewById(R.id.text);
        mStepButtonsLayout = findViewById(R.id.step_buttons_layout);
        mIncrementButton = findViewById(R.id.increment);
        mDecrementButton = findViewById(R.id.decrement);
        mLeftDeltaLabel = findViewById(R.id.delta_label_left);
        mRightDeltaLabel = findViewById(R.id.delta_label_right);

        // Tapping the text area reports onClicked and leaves the value alone.
        mTextViewsLayout.setOnClickListener((View view) -> {
            if (mListener != null)
                mListener.onClicked(TextStepper.this);
        });

        // In the layout editor no listeners are attached, so the buttons do nothing there.
        if(!isInEditMode())
        {
            mIncrementButton.setOnClickListener(this);
            mIncrementButton.setOnLongClickListener(this);
            mIncrementButton.setNumberPicker(this);

            mDecrementButton.setOnClickListener(this);
            mDecrementButton.setOnLongClickListener(this);
            mDecrementButton.setNumberPicker(this);
        }

        // Passes a disabled state present at construction down to the value text and buttons
        // through the overridden setEnabled.
        boolean isEnabled = isEnabled();
        if (!isEnabled)
            setEnabled(false);

        mFormatter = defaultFormatter;

        // Now, pull the bit and bobs from the properties and set the view best they can.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.textstepper);
        boolean stepButtons = a.getBoolean(R.styleable.textstepper_showStepButtons,true);
        mSpeed = a.getInt(R.styleable.textstepper_stepSpeed, DEFAULT_SPEED);
        mWrap = a.getBoolean(R.styleable.textstepper_wrap, false);
        mStep = a.getInt(R.styleable.textstepper_step, DEFAULT_STEP);
        int min = a.getInt(R.styleable.textstepper_minValue, DEFAULT_MIN);
        int max = a.getInt(R.styleable.textstepper_maxValue, DEFAULT_MAX);
        int value = a.getInt(R.styleable.textstepper_initialValue, DEFAULT_VALUE);

        mDeltaLabelPosition = TextStepper.DeltaLabelPosition.get(a.getInt(R.styleable.textstepper_deltaLabelPosition, TextStepper.DeltaLabelPosition.None.getValue()));
        String labelText = a.getString(R.styleable.textstepper_labelText);
        a.recycle();

        // Hide the delta labels until there is a delta to show.
        mLeftDeltaLabel.setVisibility(GONE);
        mRightDeltaLabel.setVisibility(GONE);

        if (!stepButtons)
            mStepButtonsLayout.setVisibility(GONE);

        // Set the range. Swap if user has put it in revese.
        if (max < min) {
            int tmp = min;
            min = max;
            max = tmp;
        }

        // A missing or empty labelText hides the label view so it takes no space.
        if (labelText != null) {
            if (labelText.length() > 0) {
                mLabelTextView.setText(labelText);
            }
            else {
                mLabelTextView.setVisibility(GONE);
            }
        }
        else {
            mLabelTextView.setVisibility(GONE);
        }

        // Range and value are applied only outside edit mode. The range is set first, then the XML
        // initial value is clamped into it: min 0, max 10 and initialValue 25 start at 10.
        if(!isInEditMode())
        {
            setRangeInternal(min, max);
            setValueInternal(constrain(value, min, max));
            updateView();
        }
    }

    /**
     * Disables the value text and both buttons together with the layout; the label and delta
     * labels are not changed.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mValueTextView.setEnabled(enabled);

        mIncrementButton.setEnabled(enabled);
        mDecrementButton.setEnabled(enabled);
    }

    public void setListener(TextStepper.StepperListener listener) {
        mListener = listener;
    }

    public TextStepper.Formatter getFormatter() {
        return mFormatter;
    }

    /**
     * Redraws at once so the text follows the new formatter. null is accepted, and formatNumber
     * then falls back to String.valueOf.
     */
    public void setFormatter(TextStepper.Formatter formatter) {
        mFormatter = formatter;
        updateView();
    }

    /**
     * The range is applied before the step, so an inverted range throws and leaves mStep as it
     * was. The current value is clamped into the range without notifying the listener.
     */
    public void setRange(int min, int max, int step) {
        setRangeInternal(min, max);
        mStep = step;
        updateView();
    }

    public void setWrap(boolean value) {
        mWrap=value;
    }

    /**
     * Unlike the constructor, this rejects an inverted range instead of swapping it. A value
     * outside the new range moves to the nearer bound, e.g. 12 with range 0–10 becomes 10, with no
     * notification or redraw.
     */
    private void setRangeInternal(int min, int max) {
        if (max < min)
            throw new IllegalArgumentException("Max value cannot be less than the min value.");

        mMin = min;
        mMax = max;
        if (mCurrentValue < min)
            mCurrentValue = min;
        else if (mCurrentValue > max)
            mCurrentValue = max;
    }

    /**
     * Passing null hides the delta labels on the next redraw.
     */
    public void setDeltaBaseValue(Integer value) {
        mDeltaBaseValue = value;

        updateView();
    }

    /**
     * Sets the value without notifying the listener or touching mPreviousValue; an out-of-range
     * value throws from setValueInternal.
     */
    public void setValue(int value) {
        setValueInternal(value);
        updateView();
    }

    /**
     * The old value is captured first but stored only after validation passes, so a rejected value
     * leaves both fields and the listener untouched.
     */
    public void setCurrentAndNotify(int value) {
        int previous = mCurrentValue;
        setValueInternal(value);
        // The replaced value is recorded, so the listener receives both values.
        mPreviousValue = previous;
        notifyChange();
        updateView();
    }

    /**
     * Checks the range only, and throws IllegalArgumentException instead of clamping or wrapping.
     */
    private void setValueInternal(int value) {
        if (mMin > value)
            throw new IllegalArgumentException(String.format(Locale.US, "Current value  %d cannot be less than the min: %d", value, mMin));
        if (mMax < value)
            throw new IllegalArgumentException(String.format(Locale.US, "Current value  %d cannot be less than the max: %d", value, mMax));

        mCurrentValue = value;
    }

    public void setSpeed(long speed) {
        mSpeed = speed;
    }

    /**
     * Taps align to the step grid. With step 5, value 7 goes up to floor(7/5)*5+5 = 10 and down to
     * ceil(7/5)*5-5 = 5, while 10 goes to 15 or 5; changeCurrent then wraps or caps the result.
     */
    public void onClick(View view) {

        // Have we pressed the increment button? Snap to the next multiple of the step.
        if (R.id.increment == view.getId()) {
            changeCurrent((int)(Math.floor((float)mCurrentValue / (float)mStep) * (float)mStep) + mStep);
        } else  if (R.id.decrement == view.getId()) {
            changeCurrent((int)(Math.ceil((float)mCurrentValue / (float)mStep) * (float)mStep) - mStep);
        }
    }

    protected String formatNumber(int value) {
        return (mFormatter != null) ? mFormatter.toString(value) : String.valueOf(value);
    }

    /**
     * An out-of-range target wraps to the opposite bound when mWrap is set, otherwise it stops at
     * the bound it passed. With range 0–100, 105 becomes 0 with wrap or 100 without. The listener
     * is notified even when capping leaves the value unchanged.
     */
    protected void changeCurrent(int current) {
        int temp = current;

        // Wrap or cap the values if we go past the start or end
        if (temp > mMax)
            temp = mWrap ? mMin : mMax;
        else if (temp < mMin)
            temp = mWrap ? mMax : mMin;

        mPreviousValue = mCurrentValue;
        mCurrentValue = temp;

        notifyChange();
        updateView();
    }

    protected void notifyChange() {
        if (mListener != null) {
            mListener.onValueChanged(this, mPreviousValue, mCurrentValue);
        }
    }

    /**
     * Writes the formatted value, then, unless the position is None, shows current minus base in
     * one delta label. E.g. base 10 and value 13 give "+3". A null base or a zero difference hides
     * both labels.
     */
    protected void updateView() {

        mValueTextView.setText(formatNumber(mCurrentValue));

        if (mDeltaLabelPosition != TextStepper.DeltaLabelPosition.None) {

            if ((mDeltaBaseValue == null) || ((mCurrentValue - mDeltaBaseValue) == 0)) {
                mLeftDeltaLabel.setVisibility(GONE);
                mRightDeltaLabel.setVisibility(GONE);
            }
            else {

                // The difference goes through the same formatter as the value, so
                // TWO_DIGIT_FORMATTER would turn a difference of 3 into "+03".
                String delta = formatNumber(mCurrentValue - mDeltaBaseValue);
                if ((mCurrentValue - mDeltaBaseValue) > 0)
                    delta = "+" + delta;

                // Both labels get the text; the visibility lines that follow choose which one is
                // shown.
                mLeftDeltaLabel.setText(delta);
                mRightDeltaLabel.setText(delta);

                mLeftDeltaLabel.setVisibility(mDeltaLabelPosition == TextStepper.DeltaLabelPosition.Left ? VISIBLE : GONE);
                mRightDeltaLabel.setVisibility(mDeltaLabelPosition == TextStepper.DeltaLabelPosition.Right ? VISIBLE: GONE);
            }
        }
    }

    /**
     * Starts the repeat loop by posting the runnable at once. Returning true consumes the long
     * press, so no tap is performed for it.
     */
    @Override
    public boolean onLongClick(View view) {

        // Have we pressed the increment button?
        if (R.id.increment == view.getId()) {
            mIncrement=true;
            mHandler.post(mRunnable);
        }
        else if (R.id.decrement == view.getId()) {
            mDecrement=true;
            mHandler.post(mRunnable);
        }
        return true;
    }

    /**
     * Clearing the flag ends the loop at its next run, because the runnable reposts itself only
     * while a flag is set.
     */
    public void cancelIncrement() {
        mIncrement=false;
    }

    public void cancelDecrement() {
        mDecrement=false;
    }

    private boolean mIncrement;
    private boolean mDecrement;
    /**
     * Each run steps by mStep from the current value, without the snapping that onClick does, and
     * reposts itself after mSpeed milliseconds; increment wins if both flags are set.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {
            if (mIncrement) {
                changeCurrent(mCurrentValue + mStep);
                mHandler.postDelayed(this, mSpeed);
            } else if (mDecrement) {
                changeCurrent(mCurrentValue - mStep);
                mHandler.postDelayed(this, mSpeed);
            }
        }
    };

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the view.
     */
    private final Handler mHandler = new Handler();

    public int getValue() {return mCurrentValue;}
    /**
     * The value as displayed, passed through the current formatter.
     */
    public String getText() {return formatNumber(mCurrentValue);}
}
