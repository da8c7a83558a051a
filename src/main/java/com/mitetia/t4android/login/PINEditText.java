/*
 * Hides the typed text of an EditText and draws a row of round indicators instead, one per
 * expected digit: filled for each character typed, empty for the rest. onMeasure and onDraw both
 * size the row from the empty-digit drawable, with gaps of 0.45 of the digit size, and onDraw
 * centres the row in the view. init removes the background, reads pinNumDigits from XML, blocks
 * the text-selection action mode and installs an inner click listener. That listener moves the
 * cursor to the end, then calls any listener set through setOnClickListener.
 */
package com.mitetia.t4android.login;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;

// PIN entry field that draws one indicator per digit instead of the text.
public class PINEditText extends AppCompatEditText {

    @SuppressWarnings("unused")
    private static final String TAG = "PINEditText";

    private int mNumDigits = 4;
    private int mDrawableEmptyRes = R.drawable.pinedittext_empty_digit_round;
    private int mDrawableFilledRes = R.drawable.pinedittext_filled_digit_round;
    /**
     * Screen density used for padding; it stays 1.0 in the layout editor, where T4Application's
     * context is not read.
     */
    private float mDD = 1.0f;
    /**
     * Caller's listener; the listener actually set on the view is the inner one from init, which
     * forwards to this.
     */
    private View.OnClickListener mClickListener;

    public PINEditText(Context context) {
        super(context);

        init(context, null);
    }

    public PINEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context, attrs);
    }

    public PINEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {

        // Resource 0 removes the default EditText background, so only the digit indicators are
        // drawn.
        this.setBackgroundResource(0);
        if (! this.isInEditMode()) {

            DisplayMetrics dm = T4Application.getContext().getResources().getDisplayMetrics();
            mDD = dm.density;
        }

        // Pick up the attribute(s) we want
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.pinedittext);
        // Falls back to 4 digits when the attribute is absent, including when attrs is null.
        mNumDigits = a.getInt(R.styleable.pinedittext_pinNumDigits, 4);
        a.recycle();

        // super is called because this class's override throws; returning false from
        // onCreateActionMode stops the selection menu (cut, copy, paste) from starting.
        super.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                return false;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {

                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }

        });

        // super is called because the overridden setOnClickListener only stores the listener in
        // mClickListener.
        super.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                // When the user clicks, move the cursor to the end of the text
                PINEditText.this.setSelection(PINEditText.this.getText().length());

                // Pass on the click to the listener that may have been registered ..
                if (mClickListener != null) {
                    // The view passed on is this field, so callers see the same view they
                    // registered on.
                    mClickListener.onClick(v);
                }
            }

        });
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        mClickListener = l;
    }

    @Override
    public void setCustomSelectionActionModeCallback(ActionMode.Callback actionModeCallback) {

        // Throwing keeps callers from replacing the callback that blocks selection.
        throw new RuntimeException("setCustomSelectionActionModeCallback() not supported.");
    }

    public int getNumDigits() {

        return mNumDigits;
    }

    public void setNumDigits(int numDigits) {
        // Only the field changes; nothing here requests layout or redraw, so the new count appears
        // the next time the view is measured or drawn.
        mNumDigits = numDigits;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Drawable drawable1 = ContextCompat.getDrawable(this.getContext(), mDrawableEmptyRes);
        Drawable drawable2 = ContextCompat.getDrawable(this.getContext(), mDrawableFilledRes);

        // The digit size ih is the smaller intrinsic side of the empty drawable, and the gap iw is
        // 45% of it; for example, a 40x40 drawable with 4 digits gives a row 4*40 + 3*18 = 214 px
        // wide.
        float idw = Math.min(drawable1.getIntrinsicHeight(), drawable1.getIntrinsicWidth());
        idw = Math.min(idw, drawable1.getIntrinsicWidth());

        float ih = Math.min(idw, drawable1.getIntrinsicHeight());
        float iw = ih * 0.45f; // Gap between the digits
        int scrollX = getScrollX();
        int scrollY = getScrollY();
        float width = ih * mNumDigits + iw * (mNumDigits - 1);
        // The canvas is translated by the scroll offset, so adding scrollX and scrollY keeps the
        // indicators fixed when the EditText scrolls its text.
        int left = (int)((this.getWidth() - width) / 2f) + scrollX;
        int top = (int)((this.getHeight() - ih) / 2f) + scrollY;
        int textLen = this.getText().length();

        for (int i=0; i<mNumDigits; i++, left += ih + iw) {
            // Positions below the text length are drawn filled; text longer than mNumDigits fills
            // every indicator but adds no more.
            if (i < textLen) {
                drawable2.setBounds(left, top, left + drawable1.getIntrinsicWidth(), top + drawable1.getIntrinsicHeight());
                drawable2.draw(canvas);
            } else {
                drawable1.setBounds(left, top, left + drawable1.getIntrinsicWidth(), top + drawable1.getIntrinsicHeight());
                drawable1.draw(canvas);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        Drawable drawable1 = ContextCompat.getDrawable(this.getContext(), mDrawableEmptyRes);

        float idw = Math.min(drawable1.getIntrinsicHeight(), drawable1.getIntrinsicWidth());
        idw = Math.min(idw, drawable1.getIntrinsicWidth());

        float ih = Math.min(idw, drawable1.getIntrinsicHeight());
        float iw = ih * 0.45f;
        // The total padding is 32 dp, added to both width and height; at density 2 with a 40 px
        // drawable and 4 digits, calcWidth is ceil(160 + 64 + 54) = 278 and calcHeight is 104.
        float pad = mDD * 8f * 4; // Padding around the digits

        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSize = MeasureSpec.getSize(widthMeasureSpec);

        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int calcWidth = (int) Math.ceil(ih * mNumDigits + pad + iw * (mNumDigits - 1));
        int calcHeight = (int) Math.ceil(ih + pad);
        int width = calcWidth;
        int height = calcHeight;

        // EXACTLY takes the parent's size, AT_MOST caps the computed size, and UNSPECIFIED keeps
        // it as computed.
        if (wMode == MeasureSpec.EXACTLY) {
            width = wSize;
        } else if (wMode == MeasureSpec.AT_MOST) {
            width = Math.min(calcWidth, wSize);
        }

        if (hMode == MeasureSpec.EXACTLY) {
            height = hSize;
        } else if (hMode == MeasureSpec.AT_MOST) {
            height = Math.min(calcHeight, hSize);
        }

        setMeasuredDimension(width, height);
    }
}
