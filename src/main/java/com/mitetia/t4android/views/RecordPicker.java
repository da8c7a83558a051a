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

/**
 * Shows "current of count" between previous and next buttons. Records are numbered from 1 to the
 * count; 0 is used when there are no records, and setCurrentRecord also accepts it.
 */
public class RecordPicker extends  LinearLayout implements View.OnClickListener, View.OnLongClickListener, IAutoIncrementable {

    // Type-define a RecordPicker interface for this class.
    public static interface RecordChangedHandler {
        void onRecordChanged(RecordPicker picker, int newVal);
    }

    // Implement this interface for a custom formatter for the record number and count.
    public static interface Formatter {
        String toString(int value, int recordCount);
    }

    protected RecordChangedHandler mListener; // Reference to the listener method handler
    protected boolean mWrapRecords;           // Switch to see if next/prev should wrap.
    protected Formatter mFormatter;           // Custom string formatter
    protected int mRecordCount;               // Total number of records
    protected int mCurrentRecord;             // Currently viewed record
    /**
     * Delay in milliseconds between steps while a button is held after a long click.
     */
    protected long mSpeed = 300;              // Speed of the next/prev for increment/decrement

    // Define our default Formatter method if none if defined.
    private static final Formatter defaultFormatter = new Formatter() {
        // Example: value 4 and count 9 give "4 of 9".
        public String toString(int value, int recordCount) { return  Integer.toString(value) + " of " + Integer.toString(recordCount);}
    };

    // Buttons to record 1 back and forwards.
    private RecordPickerButton mIncrementButton;
    private RecordPickerButton mDecrementButton;

    private final TextView mText;

    public RecordPicker(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs);

        // Lay the children out horizontally.
        setOrientation(LinearLayout.HORIZONTAL);

        // Inflate the view from the layout resource.
        android.view.LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.record_picker, this, true);

        // Initialize
        mHandler = new Handler();

        // Get the buttons
        mIncrementButton = findViewById(R.id.record_picker_navigate_next_button);
        mDecrementButton = findViewById(R.id.record_picker_navigate_prev_button);

        // In the layout editor preview no listeners are attached and the text is not filled in.
        if(!isInEditMode())
        {
            // Set the button listeners
            mIncrementButton.setOnClickListener(this);
            mIncrementButton.setOnLongClickListener(this);
            mIncrementButton.setRecordPicker(this);

            mDecrementButton.setOnClickListener(this);
            mDecrementButton.setOnLongClickListener(this);
            mDecrementButton.setRecordPicker(this);
        }

        // Pushes a disabled state set from XML down to the buttons. This runs before mText is
        // assigned, which setEnabled tolerates.
        boolean isEnabled = isEnabled();
        if (!isEnabled)
            setEnabled(false);

        // Initialize with the default formatter.
        mFormatter = defaultFormatter;

        // Get the start record and recotd count from the attributes.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.recordpicker);
        // Indexes are positions in R.styleable.recordpicker: 0 is the start record (default 1), 1
        // is the record count (default 0) and 2 is the wrap flag.
        mWrapRecords = a.getBoolean(R.styleable.recordpicker_wrapRecords, false);
        mRecordCount = a.getInt(R.styleable.recordpicker_recordCount,0);
        mCurrentRecord = a.getInt(R.styleable.recordpicker_currentRecord, 1);

        // Dispose of the attribute editor.
        a.recycle();

        // Ensure we have something that makes sense.
        if (mRecordCount < 0) mRecordCount = 0;
        // With the default start of 1 and no count given, the current record becomes 0, showing "0
        // of 0".
        if (mCurrentRecord > mRecordCount) mCurrentRecord = mRecordCount;

        mText = findViewById(R.id.record_picker_current_text);
        if(!isInEditMode())
            updateView();
    }

    public RecordPicker(Context context) {
        this(context, null);
    }

    public RecordPicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.mIncrementButton.setEnabled(enabled);
        this.mDecrementButton.setEnabled(enabled);
        // The text view is not yet assigned when called from the constructor.
        if (this.mText != null)
            this.mText.setEnabled(enabled);
    }

    /**
     * Register a callback to be invoked when the current record is changed.
     *
     * @param ChangedHandler The record picker callback handler.
     */
    public void setRecordChangedHandler(RecordChangedHandler ChangedHandler) {
        mListener = ChangedHandler;
    }

    /**
     * Set the formatter.
     * @param formatter  The custom formatter to use for the record counters.
     */
    public void setFormatter(Formatter formatter) {
        mFormatter = formatter;
    }

    /**
     * Set the maximum record count.
     * @param value The total number of records.
     */
    public void setRecordcount(int value) {
        // The listener is not told, even when the current record is adjusted. Examples: current 7
        // with count 4 gives current 4; current 0 with count 3 gives current 1; count 0 gives
        // current 0.
        mRecordCount = value;

        // if current is greater than max, then set it to the max
        if (mCurrentRecord > value)
            mCurrentRecord = value;

        // if Current is zero, but the count is not, then set it to one.
        if ((value > 0) && (mCurrentRecord == 0))
            mCurrentRecord = 1;

        updateView();
    }

    /**
     * Set if the record picker should wrap from first to last and vice versa. If false,
     * the record picker will not wrap. When attempting to move the record,
     * the current record will be capped at the capped value and the picker
     * direction will not change.
     * @param value  The wrap setting.
     */
    public void setWrap(boolean value) {
        mWrapRecords=value;
    }

    /**
     * Set the current record for the picker. The current record must be between the Recordcount
     * and zero.
     *
     * @param value  The new current record.
     */
    public void setCurrentRecord(int value) {
        // Throws before anything changes if value is outside 0..count, and the listener is not
        // called.
        setCurrentInternal(value);
        updateView();
    }

    /**
     * Set the current recorc and notify the listener.
     * @param value  The new current record.
     */
    public void setCurrentAndNotify(int value) {
        setCurrentInternal(value);
        // The listener runs before the text is refreshed, but getCurrentRecord already returns the
        // new value.
        notifyChange();
        updateView();
    }

    /**
     * Validate and set the current record.
     * @param value  The new current record.
     */
    private void setCurrentInternal(int value) {
        // The valid range is 0 to the record count inclusive, so 0 is accepted even when records
        // exist.
        if (value > mRecordCount)
            throw new IllegalArgumentException("Current value cannot be greater than record count.");
        if (value < 0)
            throw new IllegalArgumentException("Current value cannot be less than 0.");

        mCurrentRecord = value;
    }

    /**
     * Set the delay between moving between the records when the button is hold in the Up or Down state.
     * @param value  The delay in milliseconds
     */
    public void setSpeed(long value) {
        mSpeed = value;
    }

    /**
     * Handle the button click
     * @param view  The view that was clicked.
     */
    @Override
    public void onClick(View view) {

        // Have we pressed the increment button?
        if (R.id.record_picker_navigate_next_button == view.getId()) {
            changeCurrent(mCurrentRecord + 1);
        } else  if (R.id.record_picker_navigate_prev_button == view.getId()) {
            changeCurrent(mCurrentRecord - 1);
        }
    }

    /**
     * Use the formatter to format the number to a string
     * @param value  The value to format
     * @return  A formatted string.
     */
    protected String formatNumber(int value) {
        // A null formatter falls back to the same "value of count" text as the default one.
        return (mFormatter != null) ?
                mFormatter.toString(value, mRecordCount) :
                String.valueOf(value) + " of " + Integer.toString(mRecordCount);
    }


    /**
     * Move to the new record, maybe wrap, maybe cap.
     * @param value  The record to move to.
     */
    protected void changeCurrent(int value) {

        // With a count of 5, 6 becomes 1 with wrapping or 5 without, and 0 becomes 5 with wrapping
        // or 1 without. Any value past an end goes to the opposite end or stops at it, never to a
        // modulo position.
        if (mRecordCount == 0)
            value = 0;        // Nothing to go to, as we have no records
        else if (value > mRecordCount) {
            if (mWrapRecords)   value = 1;
            else                value = mRecordCount;
        }
        else if (value < 1)  {
            if (!mWrapRecords)
                value = 1;
            else
                value = mRecordCount;
        }

        // Next, set the current
        mCurrentRecord = value;

        // The listener is called even when capping leaves the record unchanged.
        notifyChange();
        updateView();
    }

    /**
     * Notify the listener, passing in the new value
     */
    protected void notifyChange() {
        if (mListener != null) {
            mListener.onRecordChanged(this, mCurrentRecord);
        }
    }

    /**
     * Update our textview with the ret of the current record and record count.
     * e.g. 4 of 9
     */
    protected void updateView() {
        mText.setText(formatNumber(mCurrentRecord));
    }

    /**
     * Handle the long click
     * @param view  The view that was long clicked.
     * @return  Always true, the long click is consumed.
     */
    @Override
    public boolean onLongClick(View view) {
        // Clear focus on the text view/
        mText.clearFocus();
        mText.requestFocus();

        // Have we pressed the increment button?
        if (R.id.record_picker_navigate_next_button == view.getId()) {
            // The runnable reposts itself every mSpeed ms for as long as this flag stays set; only
            // cancelIncrement clears it.
            mIncrement=true;
            mHandler.post(mRunnable);
        }
        else if (R.id.record_picker_navigate_prev_button == view.getId()) {
            mDecrement=true;
            mHandler.post(mRunnable);
        }
        // Returning true consumes the long click, so the release does not also fire onClick and
        // add an extra step.
        return true;
    }

    /**
     * Stop moving to the next record on a long click
     */
    public void cancelIncrement() {
        mIncrement=false;
    }

    /**
     * Stop moving to the previous record on a long click
     */
    public void cancelDecrement() {
        mDecrement=false;
    }

    /**
     * Incremental movement to the next record
     */
    private boolean mIncrement;
    private boolean mDecrement;
    /**
     * Each run moves one record and schedules the next run after mSpeed ms. Increment takes
     * precedence if both flags are set, and rescheduling stops once both are clear.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {
            if (mIncrement) {
                changeCurrent(mCurrentRecord + 1);
                mHandler.postDelayed(this, mSpeed);
            } else if (mDecrement) {
                changeCurrent(mCurrentRecord - 1);
                mHandler.postDelayed(this, mSpeed);
            }
        }
    };

    // Handler for any runnable timers
    private final Handler mHandler;

    // Public readonly access to the current record
    public int getCurrentRecord() {return mCurrentRecord; }
}
