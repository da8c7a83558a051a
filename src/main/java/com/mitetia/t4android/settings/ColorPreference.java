/*
 * A settings entry holding an int color, shown as a chip in its widget area and edited through
 * ColorPickerDialogFragment. Tapping adds the picker to the hosting activity's fragment manager
 * under "color_" plus the key, and onAttachedToActivity finds a picker with that tag after
 * recreation and reconnects it. The picker reports back through setValue, which persists the int
 * and rebinds the view.
 */
package com.mitetia.t4android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;

import com.mitetia.t4android.AppCompatPreferenceActivity;
import com.mitetia.t4android.R;

public class ColorPreference extends Preference {
    private int mItemLayoutId;
    private int mValue;

    public ColorPreference(Context context) {
        super(context);
        mItemLayoutId = R.layout.color_preference_preview;
        initAttrs(null, 0);
    }

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mItemLayoutId = R.layout.color_preference_preview;
        initAttrs(attrs, 0);
    }

    public ColorPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mItemLayoutId = R.layout.color_preference_preview;
        initAttrs(attrs, defStyle);
    }

    private void initAttrs(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.ColorPreference, defStyle, defStyle);
        try {
            // itemLayout can swap the default chip preview for another layout.
            mItemLayoutId = a.getResourceId(R.styleable.ColorPreference_itemLayout, mItemLayoutId);
        } finally {
            a.recycle();
        }

        setWidgetLayoutResource(mItemLayoutId);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        View color_chip_view = view.findViewById(R.id.color_chip);
        // A missing color_chip view is tolerated; setColorViewValue does nothing with null.
        setColorViewValue(color_chip_view, mValue, isEnabled());
    }

    public void setValue(int value) {
        // The change listener can veto; only an accepted value is stored, persisted and redrawn
        // via notifyChanged.
        if (callChangeListener(value)) {
            mValue = value;
            persistInt(mValue);
            notifyChanged();
        }
    }

    @Override
    protected void onClick() {
        super.onClick();

        ColorPickerDialogFragment colorPicker = ColorPickerDialogFragment.newInstance();
        colorPicker.setPreference(this);

        // The context must be an AppCompatPreferenceActivity for this cast to succeed.
        AppCompatPreferenceActivity activity = (AppCompatPreferenceActivity) getContext();
        activity.getFragmentManager().beginTransaction().add(colorPicker, getFragmentTag()).commit();
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();

        // Same tag as onClick uses, which is how a picker restored by the fragment manager is
        // matched to this preference.
        AppCompatPreferenceActivity activity = (AppCompatPreferenceActivity)getContext();
        ColorPickerDialogFragment colorPicker = (ColorPickerDialogFragment)
                activity.getFragmentManager().findFragmentByTag(getFragmentTag());
        if (colorPicker != null) {
            colorPicker.setPreference(this);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // A restored preference with nothing persisted reads 0.
        setValue(restoreValue ? getPersistedInt(0) : (Integer)defaultValue);
    }

    public String getFragmentTag() {
        return "color_" + getKey();
    }

    public int getValue() {
        return mValue;
    }

    /**
     * Disabled entries keep the color's RGB but drop alpha to 50 of 255, so 0xFF0000FF is drawn as
     * 0x320000FF.
     */
    private static void setColorViewValue(View view, int color, boolean enabled) {
        if (view != null) {
            view.setBackgroundColor(
                enabled ?
                    color :
                    Color.argb(50, Color.red(color), Color.green(color), Color.blue(color)));
        }
    }
}
