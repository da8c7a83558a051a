/*
 * Draws a row or column of circles, one per page, with the current page filled over them, and can
 * fade the whole indicator out some time after each change. The page count and current page come
 * from setPageCountAndCurrent, setPageCount and setCurrentPage, or from a ViewPager via
 * setViewPager, whose page-change listener also forwards events to an optional second listener.
 * onMeasure sizes the long axis from the page count and radius. onDraw spaces the circle centres 3
 * radii apart, starting from the start padding or centred. With auto-fade on, each change restarts
 * an ObjectAnimator that drives setFadeoutLevel, whose value scales the alpha of all three paints.
 */
package com.mitetia.t4android.views;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.mitetia.t4android.R;
import com.viewpagerindicator.PageIndicator;

/**
 * Draws circles (one for each page). The current page position is drawn
 * with the fill color on top of the other circles.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    private static final String TAG = "CirclePageIndicator";
    /**
     * The three paints are the page circle fill, the page circle outline and the current-page
     * fill. onDraw overwrites each paint's alpha from mFadeoutLevel on every frame, replacing any
     * alpha carried by the configured colours.
     */
    private final Paint mPaintPageFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The current page may be past the count here; onDraw clamps it.
     */
    private int mPageCount = 0;
    private int mCurrentPage = 0;
    private boolean mCentered;
    /**
     * LinearLayout.HORIZONTAL or VERTICAL; chooses which view axis is the long one.
     */
    private int mOrientation;
    private float mRadius;

    private static final int INVALID_POINTER = -1;

    /**
     * With auto-fade on, the indicator rests at mFadeTo opacity and returns to full opacity for a
     * while after each page change. mFadeoutLevel is the current opacity multiplier in 0..1, and
     * it is 1 when auto-fade is off.
     */
    private boolean mAutoFade = false;
    private float mFadeTo = 0f;
    private ObjectAnimator mFadeoutAnimator = null;
    private float mFadeoutLevel = 0f;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.vpiCirclePageIndicatorStyle);
    }

    /**
     * Resource defaults are overridden by any matching style attributes. In the layout editor the
     * constructor returns before loading anything, leaving the radius and page count at zero, so
     * nothing is drawn.
     */
    public CirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (isInEditMode())
            return;

        //Load defaults from resources
        final Resources res = getResources();
        final int defaultPageColor = res.getColor(R.color.default_circle_indicator_page_color);
        final int defaultFillColor = res.getColor(R.color.default_circle_indicator_fill_color);
        final int defaultOrientation = res.getInteger(R.integer.default_circle_indicator_orientation);
        final int defaultStrokeColor = res.getColor(R.color.default_circle_indicator_stroke_color);
        final float defaultStrokeWidth = res.getDimension(R.dimen.default_circle_indicator_stroke_width);
        final float defaultRadius = res.getDimension(R.dimen.default_circle_indicator_radius);
        final boolean defaultCentered = res.getBoolean(R.bool.default_circle_indicator_centered);
        final boolean defaultSnap = res.getBoolean(R.bool.default_circle_indicator_snap);

        //Retrieve styles attributes
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CirclePageIndicator, defStyle, 0);

        mCentered = a.getBoolean(R.styleable.CirclePageIndicator_centered, defaultCentered);
        mOrientation = a.getInt(R.styleable.CirclePageIndicator_android_orientation, defaultOrientation);

        mPaintPageFill.setStyle(Paint.Style.FILL);
        mPaintPageFill.setColor(a.getColor(R.styleable.CirclePageIndicator_pageColor, defaultPageColor));

        mPaintStroke.setStyle(Paint.Style.STROKE);
        mPaintStroke.setColor(a.getColor(R.styleable.CirclePageIndicator_strokeColor, defaultStrokeColor));
        mPaintStroke.setStrokeWidth(a.getDimension(R.styleable.CirclePageIndicator_strokeWidth, defaultStrokeWidth));

        mPaintFill.setStyle(Paint.Style.FILL);
        mPaintFill.setColor(a.getColor(R.styleable.CirclePageIndicator_fillColor, defaultFillColor));

        mRadius = a.getDimension(R.styleable.CirclePageIndicator_radius, defaultRadius);
        mAutoFade = a.getBoolean(R.styleable.CirclePageIndicator_autoFade, false);
        mFadeTo = a.getFloat(R.styleable.CirclePageIndicator_fadeTo, 0);
        // fadeTo is clamped to 0..1, e.g. 1.4 becomes 1 and −0.2 becomes 0.
        mFadeTo = Math.max(0f, mFadeTo);
        mFadeTo = Math.min(1f, mFadeTo);
        // With auto-fade the indicator starts already faded to mFadeTo; without it, fully opaque.
        if (!mAutoFade)
            mFadeoutLevel = 1f;
        else
            mFadeoutLevel = mFadeTo;

        //Retrieve the background drawable from the attributes
        Drawable background = a.getDrawable(R.styleable.CirclePageIndicator_android_background);
        if (background != null) {
            setBackground(background);
        }

        // The TypedArray has to be recycled after its last read.
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        //Nothing to draw if there are no pages
        if (mPageCount == 0)
            return;

        // A current page past the end is clamped to the last page and this frame is skipped. The
        // clamped page appears on the next draw, which is requested here.
        if (mCurrentPage >= mPageCount) {
            mCurrentPage = mPageCount-1;
            invalidate();
            return;
        }

        // A fully faded indicator skips all drawing.
        if (mFadeoutLevel == 0)
            return;

        // Alpha follows the fade level, e.g. 0.5 gives 127 after truncation.
        mPaintPageFill.setAlpha((int)(255 * mFadeoutLevel));
        mPaintStroke.setAlpha((int)(255 * mFadeoutLevel));
        mPaintFill.setAlpha((int)(255 * mFadeoutLevel));
        final boolean isHorizontal = (mOrientation == LinearLayout.HORIZONTAL);
        final int width;
        final int paddingLeft;
        final int paddingStart;
        final int paddingRight;
        final int paddingEnd;
        final int paddingTop;

        if (isHorizontal) {
            width = getWidth();
            paddingLeft = getPaddingLeft();
            paddingStart = paddingLeft;
            paddingRight = getPaddingRight();
            paddingEnd = paddingRight;
            paddingTop = getPaddingTop();
        } else {
            // Vertical orientation swaps the axes: the view height becomes the long length, top
            // and bottom padding become start and end, and left padding becomes the short-axis
            // offset.
            width = getHeight();
            paddingLeft = getPaddingTop();
            paddingStart = paddingLeft;
            paddingRight = getPaddingBottom();
            paddingEnd = paddingRight;
            paddingTop = getPaddingLeft();
        }

        //Properly draw leftmost position
        final float radius = mRadius;
        // Circle centres sit one radius in from the short-axis padding and one radius in from the
        // start padding.
        final float shortOffset = paddingTop + radius;
        float longOffset = paddingStart + radius;

        if (mCentered) {
            // Centring shifts the row by half the free length minus half of pageCount × 3r.
            // Example: length 300, no padding, r 6, 4 pages: 6 + 150 − 36 = 120, so the centres
            // fall at 120, 138, 156 and 174.
            longOffset += ((width - paddingStart - paddingEnd) / 2.0f) - ((mPageCount * 3 * radius) / 2);
        }

        //Draw page circles, stroked when a stroke width is set
        float radiusStroked = radius;
        // A stroke is centred on the circle outline, so shrinking the fill by half the stroke
        // width makes the fill meet the stroke's inner edge.
        if (mPaintStroke.getStrokeWidth() > 0) {
            //... account for stroke width inside circle
            radiusStroked -= (mPaintStroke.getStrokeWidth() / 2.0f);
        }
        for (int iLoop = 0; iLoop < mPageCount; iLoop++) {
            final float drawLong = longOffset + (iLoop * 3 * radius);
            final float drawShort = shortOffset;
            final float pX = (isHorizontal ? drawLong : drawShort);
            final float pY = (isHorizontal ? drawShort : drawLong);
            // A zero alpha, from a transparent page colour or a fade level below 1/255, skips the
            // fill draw.
            if (mPaintPageFill.getAlpha() > 0) {
                canvas.drawCircle(pX, pY, radiusStroked, mPaintPageFill);
            }
            // The outline is drawn only when a stroke width is set, since that is the only case
            // where the two radii differ.
            if (radiusStroked != radius) {
                canvas.drawCircle(pX, pY, radius, mPaintStroke);
            }
        }

        //Draw the filled position last (so it appears above the other circles)
        final float cx = (longOffset + mCurrentPage * 3 * radius);
        // The current page uses the full radius, covering the page circle's fill and outline at
        // the same spot.
        final float pX = (isHorizontal ? cx : shortOffset);
        final float pY = (isHorizontal ? shortOffset : cx);
        canvas.drawCircle(pX, pY, mRadius, mPaintFill);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The long axis follows the orientation; the short axis holds a single circle.
        if (mOrientation == LinearLayout.HORIZONTAL) {
            //Long axis is horizontal
            setMeasuredDimension(measureLong(widthMeasureSpec), measureShort(heightMeasureSpec));
        } else {
            //Long axis is vertical
            setMeasuredDimension(measureShort(widthMeasureSpec), measureLong(heightMeasureSpec));
        }
    }

    /**
     * Determines the size of this view along its long axis
     * @param measureSpec A measureSpec packed into an int
     * @return The size of the view, honoring constraints from measureSpec
     */
    private int measureLong(int measureSpec) {
        final int mode = MeasureSpec.getMode(measureSpec);
        final int size = MeasureSpec.getSize(measureSpec);

        // An exact size is used as given, even if the circles do not fit.
        if (mode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            return size;
        }
        //Calculate the size according the page count
        final int padding = (mOrientation == LinearLayout.HORIZONTAL) ? getPaddingLeft() + getPaddingRight() : getPaddingTop() + getPaddingBottom();
        // The long length is the padding plus pageCount diameters plus a one-radius gap between
        // neighbours, plus 1. Example: r 6, 4 pages, no padding: 48 + 18 + 1 = 67, which covers
        // the last circle's far edge at 10r + r = 66 in onDraw.
        int result = (int) (padding + (mPageCount * 2 * mRadius) + (mPageCount - 1) * mRadius + 1);
        //Respect AT_MOST value if that was what is called for by measureSpec
        if (mode == MeasureSpec.AT_MOST)
            result = Math.min(result, size);

        return result;
    }

    /**
     * Determines the size of this view along its short axis
     * @param measureSpec A measureSpec packed into an int
     * @return The size of the view, honoring constraints from measureSpec
     */
    private int measureShort(int measureSpec) {
        final int mode = MeasureSpec.getMode(measureSpec);
        final int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            //We were told how big to be
            return size;
        }
        // Room for one diameter plus top and bottom padding, plus 1; e.g. r 6 with 4 px padding on
        // each side gives 12 + 8 + 1 = 21.
        int result;
        //Measure the size
        result = (int) (2 * mRadius + getPaddingTop() + getPaddingBottom() + 1);
        //Respect AT_MOST value if that was what is called for by measureSpec
        if (mode == MeasureSpec.AT_MOST)
            result = Math.min(result, size);

        return result;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Only the current page is saved and restored. The page count has to be set again, and
        // while it is zero nothing is drawn.
        SavedState savedState = (SavedState) state;
        super.onRestoreInstanceState(savedState.getSuperState());
        mCurrentPage = savedState.currentPage;
        requestLayout();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState savedState = new SavedState(superState);
        savedState.currentPage = mCurrentPage;
        return savedState;
    }

    /**
     * Sets both values together, restarts the fade when auto-fade is on, and requests layout
     * because the long-axis size depends on the count.
     */
    public void setPageCountAndCurrent(int pageCount, int currentPage) {
        mPageCount = pageCount;
        mCurrentPage = currentPage;
        beginFadeoutAnimation();
        requestLayout();
        invalidate();
    }

    public int getPageCount() { return mPageCount; }

    private ViewPager.OnPageChangeListener mListener;

    /** Shows the pager's page count and follows its current page. */
    @Override
    public void setViewPager(ViewPager pager) {
        // The pager's adapter must already be set, because its count is read once at the end;
        // later changes to that count are not followed here. Only onPageSelected updates the
        // indicator. All three events are forwarded to the listener from setOnPageChangeListener,
        // which is read at event time, so it may be set before or after this call.
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                if (mListener != null) mListener.onPageScrolled(position, offset, offsetPixels);
            }

            public void onPageSelected(int position) {
                setCurrentPage(position);
                if (mListener != null) mListener.onPageSelected(position);
            }

            public void onPageScrollStateChanged(int state) {
                if (mListener != null) mListener.onPageScrollStateChanged(state);
            }
        });
        setPageCountAndCurrent(pager.getAdapter().getCount(), pager.getCurrentItem());
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    /**
     * A new count changes the size, so layout is requested. The current page is left as is and
     * clamped in onDraw if it is now past the end.
     */
    public void setPageCount(int pageCount) {
        mPageCount = pageCount;
        beginFadeoutAnimation();
        requestLayout();
        invalidate();
    }

    /**
     * The size does not depend on the current page, so only a redraw is needed.
     */
    public void setCurrentPage(int currentPage) {
        mCurrentPage = currentPage;
        beginFadeoutAnimation();
        invalidate();
    }

    /**
     * Set whether or not the indicator should be centered.
     * @param centered  True if it should be centered, false if not.
     */
    public void setCentered(boolean centered) {
        mCentered = centered;
        invalidate();
    }

    public boolean isCentered() {
        return mCentered;
    }

    public void setPageColor(int pageColor) { mPaintPageFill.setColor(pageColor); invalidate(); }

    public int getPageColor() {
        return mPaintPageFill.getColor();
    }

    public void setFillColor(int fillColor) {
        mPaintFill.setColor(fillColor);
        invalidate();
    }

    public int getFillColor() {
        return mPaintFill.getColor();
    }

    /**
     * Orientation swaps the long and short axes, so a new layout is requested; any other value
     * throws.
     */
    public void setOrientation(int orientation) {
        switch (orientation) {
        // 0 = horizontal, 1 = vertical
        case LinearLayout.HORIZONTAL:
        case LinearLayout.VERTICAL:
            mOrientation = orientation;
            requestLayout();
            break;

        default:
            throw new IllegalArgumentException("Orientation must be either HORIZONTAL or VERTICAL.");
        }
    }

    public int getOrientation() {
        return mOrientation;
    }

    public void setStrokeColor(int strokeColor) {
        mPaintStroke.setColor(strokeColor);
        invalidate();
    }

    public int getStrokeColor() {
        return mPaintStroke.getColor();
    }

    public void setStrokeWidth(float strokeWidth) {
        mPaintStroke.setStrokeWidth(strokeWidth);
        invalidate();
    }

    public float getStrokeWidth() {
        return mPaintStroke.getStrokeWidth();
    }

    public void setRadius(float radius) {
        mRadius = radius;
        invalidate();
    }

    public float getRadius() { return mRadius; }

    /**
     * Applies the new resting opacity at once: full when auto-fade is off, fadeTo when it is on.
     */
    public void setAutoFade(boolean autoFade, float fadeTo) {
        mAutoFade = autoFade;
        mFadeTo = fadeTo;
        if (!mAutoFade)
            mFadeoutLevel = 1f;
        else
            mFadeoutLevel = mFadeTo;
    }

    /**
     * Shows the indicator at full opacity, then after 2.5 s fades it to mFadeTo over 400 ms,
     * accelerating toward the end. A running fade is cancelled first, so repeated changes keep the
     * indicator visible until 2.5 s after the last one. Does nothing when auto-fade is off.
     */
    private void beginFadeoutAnimation() {
        if (!mAutoFade)
            return;

        if (mFadeoutAnimator == null) {
            // ObjectAnimator finds its setter from the property name, so it calls setFadeoutLevel
            // on every frame; that method has to keep its name and stay public. The animator's
            // start and end values are fixed when it is first built.
            mFadeoutAnimator = ObjectAnimator.ofFloat(this, "FadeoutLevel", 1f, mFadeTo);
            mFadeoutAnimator.setInterpolator(new AccelerateInterpolator(1.5f));
        }
        else {
            mFadeoutAnimator.cancel();
        }

        mFadeoutAnimator.setDuration(400);
        mFadeoutAnimator.setStartDelay(2500);
        // Set without invalidating; every caller invalidates afterwards.
        mFadeoutLevel = 1f;
        mFadeoutAnimator.start();
    }

    /**
     * Animator target; redraws for each new value.
     */
    public void setFadeoutLevel(float value) {
        mFadeoutLevel = value;
        invalidate();
    }

    /**
     * The parcel holds the superclass state first, then currentPage; the reading constructor uses
     * the same order.
     */
    static class SavedState extends BaseSavedState {
        int currentPage;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            currentPage = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(currentPage);
        }

        /**
         * Parcelable requires this static CREATOR to rebuild the state from a parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

}
