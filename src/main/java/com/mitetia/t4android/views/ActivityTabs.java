/*
 * Draws a bottom strip of navigation tabs, each an icon above a caption, and reports taps on them.
 * The tab list is built once at construction. computeLayout stores each tab's rectangles on every
 * size change, or on the first draw if that comes first, and onDraw and onTouchEvent then read
 * them. A down-touch inside a tab goes to onTabSelected, which updates the selection when the
 * action is selectable and a listener is set, tells the listener, plays a click and redraws.
 * setSelectedTab changes the highlighted tab from outside without notifying the listener.
 */
package com.mitetia.t4android.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.mitetia.Log;
import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.Colors;
import com.mitetia.t4android.MainActivity;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.util.GeometryUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class ActivityTabs extends View {
    /**
     * Minimum gap in milliseconds between two accepted taps; a down-touch arriving sooner after
     * the last accepted one is ignored, so a quick double tap selects only once.
     */
    private final static double MIN_TAP_INTERVAL = 75;
    public interface OnTabListener {
        /**
         * Called with the tapped tab's action on every accepted tap, including taps on actions
         * that are not selectable.
         */
        void onTabSelected(MainActivity.NavAction navAction);
    }

    private static final String TAG = "ActivityTabs";
    private int mColorSelected;
    private int mColorUnselected;
    private Paint mTabPaint;
    private OnTabListener mListener = null;
    /**
     * Quotes stays highlighted until another tab is selected.
     */
    private MainActivity.NavAction mSelectedTab = MainActivity.NavAction.Quotes;
    private List<ActivityTab> mTabs;
    /**
     * Set once computeLayout has filled every tab's rectangles; onDraw checks it so that a draw
     * never uses unset bounds.
     */
    private boolean mLayoutComputed = false;
    /**
     * Time of the last accepted tap, compared against MIN_TAP_INTERVAL in onTouchEvent.
     */
    private NDateTime mLastTapTime = NDateTime.MinValue;

    public ActivityTabs(Context context) {
        super(context);
        init();
    }

    public ActivityTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private static void tintDrawable(Drawable drawable, int color) {
        if (drawable != null)
            DrawableCompat.setTint(drawable, color);
    }

    /**
     * Builds the tab list in display order, which is also the column order used by computeLayout:
     * Quotes, Positions, Orders, Fills, the alert tab only in debuggable builds, then Ladder. Each
     * tab gets the drawable as loaded for its selected state and a second, mutated copy tinted
     * with the unselected colour. mutate() gives the copy its own state, so the tint does not
     * carry over to the selected drawable loaded from the same resource.
     */
    private void init() {
        mTabs = new ArrayList<>();
        mColorSelected = ContextCompat.getColor(getContext(), R.color.tab_selected);
        mColorUnselected = ContextCompat.getColor(getContext(), R.color.tab_unselected);

        Drawable dTabQuotesSelected = AppCompatResources.getDrawable(getContext(), R.drawable.ic_tab_quotes);
        Drawable dTabQuotesUnselected = Objects.requireNonNull(AppCompatResources.getDrawable(getContext(), R.drawable.ic_tab_quotes)).mutate();
        tintDrawable(dTabQuotesUnselected, mColorUnselected);
        mTabs.add(new ActivityTab(MainActivity.NavAction.Quotes, getResources().getString(R.string.navview_quotes), dTabQuotesSelected, dTabQuotesUnselected));

        Drawable dTabPositionsSelected = AppCompatResources.getDrawable(getContext(), R.drawable.ic_tab_positions);
        Drawable dTabPositionsUnselected = Objects.requireNonNull(AppCompatResources.getDrawable(getContext(), R.drawable.ic_tab_positions)).mutate();
        tintDrawable(dTabPositionsUnselected, mColorUnselected);
        mTabs.add(new ActivityTab(MainActivity.NavAction.Positions, getResources().getString(R.string.navview_positions), dTabPositionsSelected, dTabPositionsUnselected));

        Drawable dTabOrdersSelected = AppCompatResources.getDrawable(getContext(), R.drawable.ic_tab_orders);
        Drawable dTabOrdersUnselected = Objects.requireNonNull(AppCompatResources.getDrawable(getContext(), R.drawable.ic_tab_orders)).mutate();
        tintDrawable(dTabOrdersUnselected, mColorUnselected);
        mTabs.add(new ActivityTab(MainActivity.NavAction.Orders, getResources().getString(R.string.navview_orders), dTabOrdersSelected, dTabOrdersUnselected));

        Drawable dTabFillsSelected = AppCompatResources.getDrawable(getContext(), R.drawable.ic_tab_fills);
        Drawable dTabFillsUnselected = Objects.requireNonNull(AppCompatResources.getDrawable(getContext(), R.drawable.ic_tab_fills)).mutate();
        tintDrawable(dTabFillsUnselected, mColorUnselected);
        mTabs.add(new ActivityTab(MainActivity.NavAction.Fills, getResources().getString(R.string.navview_fills), dTabFillsSelected, dTabFillsUnselected));

        Drawable dTabAlertsSelected = AppCompatResources.getDrawable(getContext(), R.drawable.ic_tab_orders);
        Drawable dTabAlertsUnselected = Objects.requireNonNull(AppCompatResources.getDrawable(getContext(), R.drawable.ic_tab_orders)).mutate();
        tintDrawable(dTabAlertsUnselected, mColorUnselected);
        if (T4Application.isDebuggable()) {
            mTabs.add(new ActivityTab(MainActivity.NavAction.AlertManager, getResources().getString(R.string.navview_alerts), dTabAlertsSelected, dTabAlertsUnselected));
        }

        Drawable dTabMarketSelected = AppCompatResources.getDrawable(getContext(), R.drawable.ic_tab_market);
        Drawable dTabMarketUnselected = Objects.requireNonNull(AppCompatResources.getDrawable(getContext(), R.drawable.ic_tab_market)).mutate();
        tintDrawable(dTabMarketUnselected, mColorUnselected);
        mTabs.add(new ActivityTab(MainActivity.NavAction.Ladder, getResources().getString(R.string.navview_last_market), dTabMarketSelected, dTabMarketUnselected));


        mTabPaint = new Paint();
        mTabPaint.setAntiAlias(true);
        mTabPaint.setColor(mColorSelected);
        mTabPaint.setTypeface(Typeface.SANS_SERIF);
        mTabPaint.setTextAlign(Paint.Align.CENTER);
        // Caption size is 8 sp; scaledDensity includes the user's font scale, e.g. 8 × 3.0 = 24
        // px.
        float fontSizePixel = 8 * getContext().getResources().getDisplayMetrics().scaledDensity;
        mTabPaint.setTextSize(fontSizePixel);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Colors.backgroundColor());

        if (!mLayoutComputed)
            computeLayout();

        for (int i = 0; i < mTabs.size(); i++) {
            ActivityTab activityTab = mTabs.get(i);
            // Empty tabs keep their column but draw nothing.
            if (activityTab.NavAction == MainActivity.NavAction.Empty)
                continue;

            // The shared paint's colour is set for each tab because the caption colour follows the
            // selection.
            if (activityTab.NavAction == mSelectedTab) {
                activityTab.DrawableSelected.draw(canvas);
                mTabPaint.setColor(mColorSelected);
            } else {
                activityTab.DrawableUnselected.draw(canvas);
                mTabPaint.setColor(mColorUnselected);
            }

            float nameWidth = mTabPaint.measureText(activityTab.Name);

            // A caption wider than its box is squeezed horizontally to fit, but to no less than
            // 0.75 horizontal scale. Translating to the box's bottom centre first puts the scale
            // pivot at the centred text anchor.
            if (nameWidth > activityTab.CaptionRect.width()) {
                canvas.save();
                try {
                    canvas.translate(activityTab.CaptionRect.centerX(), activityTab.CaptionRect.bottom);
                    final float xscale = Math.max(activityTab.CaptionRect.width() / nameWidth, 0.75f);
                    canvas.scale(xscale, 1f);
                    canvas.drawText(activityTab.Name, 0, 0, mTabPaint);
                }
                finally {
                    canvas.restore();
                }
            }
            else {
                // The paint is centre-aligned, so centerX is the middle of the text and
                // CaptionRect.bottom is its baseline.
                canvas.drawText(activityTab.Name, activityTab.CaptionRect.centerX(), activityTab.CaptionRect.bottom, mTabPaint);
            }
        }

        // A light grey hairline (stroke width 0) runs along the top edge; the colour change is
        // harmless because the next draw sets the colour again for each tab before drawing any
        // caption.
        mTabPaint.setColor(Color.LTGRAY);
        mTabPaint.setStrokeWidth(0);
        canvas.drawLine(0, 0, getWidth(), 0, mTabPaint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        computeLayout();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A down event that misses every tab, or comes too soon, returns false, so Android does
        // not send the rest of that gesture to this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final int eventX = (int) event.getX();
            final int eventY = (int) event.getY();

            final List<ActivityTab> tabs = mTabs;
            for (int i = 0; i < tabs.size(); i++) {
                ActivityTab tab = tabs.get(i);
                if (tab.TabRect.contains(eventX, eventY)) {
                    // Elapsed milliseconds since the last accepted tap.
                    final double sinceLastTap = NDateTime.now().Subtract(mLastTapTime).getTotalMilliseconds();
                    if (sinceLastTap > MIN_TAP_INTERVAL) {
                        onTabSelected(tab.NavAction);
                        // The time is read after the listener returns, so the interval counts from
                        // the end of the selection work.
                        mLastTapTime = NDateTime.now();
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public void setListener(OnTabListener listener) {
        mListener = listener;
    }

    public MainActivity.NavAction getSelectedTab() {
        return mSelectedTab;
    }

    /**
     * Highlights the given tab without calling the listener. An action that is not in the tab
     * list, such as the alert tab outside debuggable builds, is logged and ignored. Selecting the
     * current tab again does not redraw.
     */
    public void setSelectedTab(MainActivity.NavAction selectedTab) {
        boolean found = false;
        for (int i = 0; i < mTabs.size(); i++) {
            if (mTabs.get(i).NavAction == selectedTab) {
                found = true;
                break;
            }
        }

        if (found) {
            if (mSelectedTab != selectedTab) {
                mSelectedTab = selectedTab;
                invalidate();
            }
        } else {
            Log.e(TAG, "setSelectedTab(), Error: Tab " + selectedTab + " is invalid.");
        }
    }

    /**
     * Divides the width into equal columns, one per slot, and centres an icon-over-caption block
     * in each column. Every icon uses one band as tall as the tallest icon, so all captions line
     * up. Example: a width of 1080 with 6 slots gives 180 px columns; at density 3 the caption box
     * is 180 − 18 = 162 px wide, and onDraw squeezes any wider text.
     */
    private void computeLayout() {
        // Debuggable builds reserve six slots; other builds use one slot per tab.
        int buttonCount = T4Application.isDebuggable() ? 6 : mTabs.size();
        int buttonWidth = (int)(getWidth() / (float)buttonCount);
        int imageBandHeight = 0;

        for (int i = 0; i < mTabs.size(); i++) {
            imageBandHeight = Math.max(mTabs.get(i).DrawableSelected.getIntrinsicHeight(), imageBandHeight);
        }

        // Ascent is negative because it lies above the baseline, so e.g. −22.3 rounds up to −22
        // and gives a 22 px caption band.
        int captionHeight = (int) Math.abs(Math.ceil(mTabPaint.ascent()));
        // 3 dp gap between the icon band and the caption.
        int interBandPadding = (int)(3 * getContext().getResources().getDisplayMetrics().density);

        for (int i = 0; i < mTabs.size(); i++) {
            // Columns follow list order. The More check below sets i to 5, which also advances the
            // loop, so More has to be the last tab in the list or the tabs after it get no layout.
            ActivityTab activityTab = mTabs.get(i);
            // The More tab is placed in the last slot
            if (activityTab.NavAction == MainActivity.NavAction.More)
                i = 5;

            int textWidth = (int) Math.ceil(mTabPaint.measureText(activityTab.Name));

            activityTab.TabRect.set(buttonWidth * i, 0, buttonWidth * i + buttonWidth, getHeight());
            // The block is as wide as the icon or the caption text, whichever is wider, and as
            // tall as the icon band, the gap and the caption together. Centring it vertically
            // leaves equal space above the icon and below the caption.
            Rect itemRect = new Rect(0, 0, Math.max(activityTab.DrawableSelected.getIntrinsicWidth(), textWidth), imageBandHeight + interBandPadding + captionHeight);
            GeometryUtil.centerRect(itemRect, activityTab.TabRect.centerX(), activityTab.TabRect.centerY());

            final int drawW = activityTab.DrawableSelected.getIntrinsicWidth();
            final int drawH = activityTab.DrawableSelected.getIntrinsicHeight();
            // The icon is centred on the column at the block's top; both state drawables share
            // these bounds.
            Rect imageRect = new Rect(activityTab.TabRect.centerX() - drawW / 2, itemRect.top, activityTab.TabRect.centerX() - drawW / 2 + drawW, itemRect.top + drawH);

            activityTab.DrawableSelected.setBounds(imageRect);
            activityTab.DrawableUnselected.setBounds(imageRect);

            int captionMaxWidth = (int) (activityTab.TabRect.width() - 6 * getContext().getResources().getDisplayMetrics().density);
            // The caption box spans the column less 3 dp on each side, and its bottom, the text
            // baseline, sits at the block's bottom.
            activityTab.CaptionRect.set(activityTab.TabRect.centerX() - captionMaxWidth/2, itemRect.bottom - captionHeight,  activityTab.TabRect.centerX() - captionMaxWidth/2 + captionMaxWidth, itemRect.bottom);
        }

        mLayoutComputed = true;
    }

    /**
     * Without a listener a tap changes nothing, though it still clicks and redraws. Non-selectable
     * actions are passed to the listener while the previous tab stays highlighted.
     */
    private void onTabSelected(MainActivity.NavAction selectedTab) {
        if (mListener != null) {
            if (selectedTab.getSelectable())
                mSelectedTab = selectedTab;
            mListener.onTabSelected(selectedTab);
        }

        T4Application.playInterfaceClick(0.5f);
        invalidate();
    }

    /**
     * Holds one tab's action, caption and state drawables, plus the rectangles computeLayout
     * fills: TabRect for hit testing and CaptionRect for placing the text.
     */
    private static class ActivityTab {
        final MainActivity.NavAction NavAction;
        final String Name;
        final Drawable DrawableSelected;
        final Drawable DrawableUnselected;
        final Rect TabRect = new Rect();
        final RectF CaptionRect = new RectF();

        /**
         * Uses the same drawable for both the selected and unselected states.
         */
        ActivityTab(MainActivity.NavAction navAction, String name, Drawable drawable) {
            NavAction = navAction;
            Name = name;
            DrawableSelected = drawable;
            DrawableUnselected = drawable;
        }

        ActivityTab(MainActivity.NavAction navAction, String name, Drawable drawableSelected, Drawable drawableUnselected) {
            NavAction = navAction;
            Name = name;
            DrawableSelected = drawableSelected;
            DrawableUnselected = drawableUnselected;

        }

    }

}
