/*
 * Lets a Spinner take an item-click listener by writing it into AdapterView's private
 * mOnItemClickListener field through reflection. performItemClick also calls the listener directly
 * whenever that field holds something else. Item-selection handling is left to the base class
 * unchanged.
 */
package com.mitetia.t4android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

import java.lang.reflect.Field;

public class SpinnerEx extends AppCompatSpinner {

    private static final String TAG = "SpinnerEx";

    public SpinnerEx(Context context) {
        super(context);
    }

    public SpinnerEx(Context context, int mode) {
        super(context, mode);
    }

    public SpinnerEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SpinnerEx(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public SpinnerEx(Context context, AttributeSet attrs, int defStyleAttr, int mode) {
        super(context, attrs, defStyleAttr, mode);
    }

    AdapterView.OnItemSelectedListener  listener;
    AdapterView.OnItemClickListener     mClickListener;

    @Override
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {

        // Stored separately so performItemClick can still reach it when the reflective write fails
        // or is skipped; the superclass method is never called.
        mClickListener = listener;
        // Use reflection to set the listener in AdapterView if none is set there yet.
        try {
            Field f = AdapterView.class.getDeclaredField("mOnItemClickListener");
            f.setAccessible(true);
            // A listener already in the field is never replaced; only an empty field receives the
            // new one.
            Object currentListener = f.get(this);
            if (currentListener == null)
                f.set(this, listener);
        }
        catch (NoSuchFieldException e) {
            Log.e(TAG, "setOnItemClickListener(), Field 'mOnItemClickListener' not found.", e);
        }
        catch (IllegalAccessException e) {
            Log.e(TAG, "setOnItemClickListener(), Error accessing field 'mOnItemClickListener'.", e);
        }
    }


    @Override
    public boolean performItemClick(View v, int position, long id) {

        // The base implementation invokes whatever listener sits in AdapterView's field, which is
        // this one when the reflective write succeeded.
        boolean result = super.performItemClick(v, position, id);
        // The identity check stops the listener from running a second time when super has already
        // invoked it.
        if (mClickListener != null)
            if (mClickListener!= this.getOnItemClickListener())
                // Couldn't override parent listener so call ours here.
                mClickListener.onItemClick(this, v, position, id);

        return result;
    }
}
