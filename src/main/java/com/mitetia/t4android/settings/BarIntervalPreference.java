/*
 * A settings entry that holds a BarInterval, shows it as text in its widget area and opens a
 * BarIntervalPickerDialogFragment2 when tapped. The picker is added to the hosting activity's
 * fragment manager under a tag built from the preference key, and onAttachedToActivity looks that
 * tag up again so a picker that survived activity recreation is pointed back at this preference.
 * After construction mValue changes only through setValue, which asks the change listener, stores
 * the value, persists its serialization string and triggers a rebind so onBindView redraws the
 * text.
 */
package com.mitetia.t4android.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.mitetia.application.chart.BarInterval;
import com.mitetia.t4android.AppCompatPreferenceActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.chart.barintervalpicker.BarIntervalPickerDialogFragment2;

public class BarIntervalPreference extends Preference {
    private BarInterval mValue;
    private int mItemLayoutId;

    public BarIntervalPreference(Context context) {
        super(context);
        // Bar1Day is the starting value; onSetInitialValue serializes it as the fallback when
        // nothing is persisted.
        mValue = BarInterval.Bar1Day;
        mItemLayoutId = R.layout.bar_interval_preference_preview;
        initAttrs(null, 0);
    }

    public BarIntervalPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mValue = BarInterval.Bar1Day;
        mItemLayoutId = R.layout.bar_interval_preference_preview;
        initAttrs(attrs, 0);
    }

    public BarIntervalPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mValue = BarInterval.Bar1Day;
        mItemLayoutId = R.layout.bar_interval_preference_preview;
        initAttrs(attrs, defStyle);
    }

    private void initAttrs(AttributeSet attrs, int defStyle) {
        TypedArray a = getContext().getTheme().obtainStyledAttributes(
                attrs, R.styleable.BarIntervalPreference, defStyle, defStyle);
        try {
            // A custom itemLayout attribute replaces the preview layout; without one the default
            // set by the constructor stays.
            mItemLayoutId = a.getResourceId(R.styleable.BarIntervalPreference_itemLayout, mItemLayoutId);
        } finally {
            a.recycle();
        }

        setWidgetLayoutResource(mItemLayoutId);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);

        // The widget layout must contain interval_description, otherwise setText is called on
        // null.
        TextView intervalTextView = view.findViewById(R.id.interval_description);
        intervalTextView.setText(mValue.toString());
    }

    public void setValue(BarInterval value) {
        // A listener returning false vetoes the change: nothing is stored, persisted or redrawn.
        if (callChangeListener(value)) {
            mValue = value;
            persistString(BarInterval.toSerializationString(mValue));
            notifyChanged();
        }
    }

    @Override
    protected void onClick() {
        super.onClick();

        BarIntervalPickerDialogFragment2 barIntervalPicker = new BarIntervalPickerDialogFragment2();
        barIntervalPicker.setPreference(this);

        // getContext must be an AppCompatPreferenceActivity, or this cast throws
        // ClassCastException.
        AppCompatPreferenceActivity activity = (AppCompatPreferenceActivity) getContext();
        activity.getFragmentManager().beginTransaction().add(barIntervalPicker, getFragmentTag()).commit();
    }

    @Override
    protected void onAttachedToActivity() {
        super.onAttachedToActivity();

        AppCompatPreferenceActivity activity = (AppCompatPreferenceActivity)getContext();
        BarIntervalPickerDialogFragment2 barIntervalPicker = (BarIntervalPickerDialogFragment2)
                activity.getFragmentManager().findFragmentByTag(getFragmentTag());
        if (barIntervalPicker != null) {
            barIntervalPicker.setPreference(this);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // On restore, the persisted string is read with the current value's serialization as
        // default, so a missing entry parses back to the current value.
        setValue(restoreValue ? BarInterval.fromSerializationString(getPersistedString(BarInterval.toSerializationString(mValue)))
                : (defaultValue instanceof BarInterval ? (BarInterval)defaultValue : mValue));
    }

    public String getFragmentTag() {
        return "bar_interval_" + getKey();
    }

    public BarInterval getValue() {
        return mValue;
    }
}
