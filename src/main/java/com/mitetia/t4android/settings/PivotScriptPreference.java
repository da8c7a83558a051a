/*
 * A string preference kept in mValue and persisted through setValue, edited in a text field
 * without suggestions. A new field is created for each dialog. On bind it is filled with the
 * current text, with the cursor at the end. It is read back, trimmed, only when the dialog closes
 * positively and the change listener accepts the value.
 */
package com.mitetia.t4android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

/**
 * Edits a pivot-point formula (for example "2 * PP - L") as text in a dialog.
 */
public class PivotScriptPreference extends DialogPreference {
    private String mValue = "";
    private EditText mEditText;

    public PivotScriptPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        // On restore, the persisted string is read with the current mValue as the fallback.
        // Otherwise the XML default read by onGetDefaultValue is used.
        setValue(restore ? getPersistedString(mValue) : (String) defaultValue);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getString(index);
    }

    @Override
    protected View onCreateDialogView() {
        mEditText = new EditText(getContext());
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        return mEditText;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        mEditText.setText(mValue);
        mEditText.setSelection(mValue.length());
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
        persistString(value);
        notifyChanged();
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            // Surrounding spaces are dropped, so " 2 * PP " is stored as "2 * PP".
            String value = mEditText.getText().toString().trim();
            if (callChangeListener(value)) {
                setValue(value);
            }
        }
    }
}
