// Stand-in for the numberpicker library's NumberPickerDialog (the library is served by no registry).
package com.michaelnovakjr.numberpicker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * A dialog holding one NumberPicker; the positive button reports the picked number.
 */
public class NumberPickerDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public interface OnNumberSetListener {
        void onNumberSet(int selectedNumber);
    }

    private final NumberPicker mNumberPicker;
    private OnNumberSetListener mListener;

    /** theme: a dialog theme resource, or a value below 0x01000000 (e.g. -1) for the default one. */
    public NumberPickerDialog(Context context, int theme, int initialValue, CharSequence title,
                              CharSequence positiveButtonText, CharSequence negativeButtonText) {
        super(context, theme);
        mNumberPicker = new NumberPicker(context);
        mNumberPicker.setCurrent(initialValue);
        setView(mNumberPicker);
        setTitle(title);
        setButton(BUTTON_POSITIVE, positiveButtonText, this);
        setButton(BUTTON_NEGATIVE, negativeButtonText, (OnClickListener) null);
    }

    public void setOnNumberSetListener(OnNumberSetListener listener) {
        mListener = listener;
    }

    public NumberPicker getNumberPicker() {
        return mNumberPicker;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (mListener != null)
            mListener.onNumberSet(mNumberPicker.getCurrent());
    }
}
