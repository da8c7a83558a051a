package com.mitetia.t4android.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Next or previous button of a RecordPicker: a long press starts moving through the records, and
 * releasing the button stops it (the same release handling as a TextStepper's StepperButton).
 */
public class RecordPickerButton extends StepperButton {
    public RecordPickerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRecordPicker(RecordPicker picker) {
        setNumberPicker(picker);
    }
}
