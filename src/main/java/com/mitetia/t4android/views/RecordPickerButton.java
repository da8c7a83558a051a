package com.mitetia.t4android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.mitetia.t4android.R;

/**
 * Next or previous button of a RecordPicker: a long press starts moving through the records, and
 * releasing the button stops it.
 */
public class RecordPickerButton extends ImageButton {
    private RecordPicker mRecordPicker;

    public RecordPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordPicker(RecordPicker picker) {
        mRecordPicker = picker;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
            cancelLongpress();
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
            cancelLongpress();
        return super.onKeyUp(keyCode, event);
    }

    private void cancelLongpress() {
        if (mRecordPicker == null)
            return;
        if (getId() == R.id.record_picker_navigate_next_button)
            mRecordPicker.cancelIncrement();
        else if (getId() == R.id.record_picker_navigate_prev_button)
            mRecordPicker.cancelDecrement();
    }
}
