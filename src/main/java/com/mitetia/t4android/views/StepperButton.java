/*
 * An image button that, when released, stops the auto-repeat of the IAutoIncrementable it is
 * linked to. A touch release or cancel, and a release of the centre or Enter key, both lead to
 * cancelLongpress before the normal ImageButton handling runs. cancelLongpress picks which repeat
 * to stop from this button's view ID.
 */
package com.mitetia.t4android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.michaelnovakjr.numberpicker.IAutoIncrementable;
import com.mitetia.t4android.R;

/**
 * Step button of a TextStepper (or next/previous button of a RecordPicker): a long press starts
 * repeated stepping in the stepper, and
 * releasing the button stops it.
 */
public class StepperButton extends ImageButton {
    private IAutoIncrementable mNumberPicker;

    public StepperButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNumberPicker(IAutoIncrementable picker) {
        mNumberPicker = picker;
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
        if (mNumberPicker == null)
            return;
        // Only these four IDs have an effect. A button with any other ID, or with no linked
        // picker, stops nothing.
        if (getId() == R.id.increment || getId() == R.id.record_picker_navigate_next_button)
            mNumberPicker.cancelIncrement();
        else if (getId() == R.id.decrement || getId() == R.id.record_picker_navigate_prev_button)
            mNumberPicker.cancelDecrement();
    }
}
