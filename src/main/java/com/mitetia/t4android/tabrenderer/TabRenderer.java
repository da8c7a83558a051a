/*
 * Lays out a horizontal strip of text tabs inside a bounding rectangle, scrolls it, maps touch x
 * positions to tabs and paints each tab. setBoundingRect() stores the bounds, rebuilds the
 * selected-tab gradient and lays the tabs out. Adding, removing or clearing tabs only marks the
 * layout stale, and paint() recomputes it lazily. Hit-testing, scrolling and painting all read
 * each tab's Position and Width together with the shared mScrollOffset. Painting walks
 * mRenderTabs, built from mTabs, and also reads each tab's PositionOffset, RenderAlpha and
 * TouchFeedbackLevel.
 */
package com.mitetia.t4android.tabrenderer;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.mitetia.application.chart.IndicatorTabs.RenderTab;
import com.mitetia.application.chart.IndicatorTabs.RenderTabs;
import com.mitetia.application.chart.IndicatorTabs.Tab;
import com.mitetia.application.util.GraphicsUtil;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.IRenderer;
import com.mitetia.t4android.chart.PaintArgs;

import java.util.ArrayList;
import java.util.List;

public class TabRenderer implements IRenderer {

    private static final String TAG = "TabRenderer";

    private final List<RenderTab> mTabs = new ArrayList<>();
    private final RenderTabs mRenderTabs;

    private int mSelectedTab = -1;
    private final Rect mBoundingRect = new Rect();
    private int mTabClientWidth = 0;    // actual width, in pixels, of all the tabs added (if we scrolled through all of them)
    /**
     * Pixels the strip is shifted left: hit-testing adds it to the touch x, and painting subtracts
     * it from each tab position.
     */
    private int mScrollOffset = 0;
    /**
     * Cleared by every tab list change so that paint() reruns computeTabLayout() before drawing.
     */
    private boolean mLayoutCurrent = false;

    // The background gradient depends on the bounds, so it is rebuilt in setBoundingRect().
    private LinearGradient mColHdrBgGradient = null;
    private final RectF mTabRect = new RectF();
    private final Rect mScratchRect = new Rect();

    private final Paint mTabPaint;

    private int mBackgroundColor = ContextCompat.getColor(T4Application.instance(), R.color.backgroundColor);
    private int mForeColor = ContextCompat.getColor(T4Application.instance(), R.color.textColorPrimary);

    public TabRenderer() {
        mRenderTabs = new RenderTabs(mTabs);
        mTabPaint = new Paint();
        mTabPaint.setAntiAlias(true);
        mTabPaint.setColor(0xFF000000);

        mColHdrBgGradient = new LinearGradient(0, mBoundingRect.bottom - mBoundingRect.height() / 2f, 0, mBoundingRect.top - mBoundingRect.height() / 2f,
                mBackgroundColor,
                GraphicsUtil.getHighlightColor(mBackgroundColor, 5f),
                Shader.TileMode.CLAMP);
    }

    public void setSelectedTab(int selectedTab) {
        mSelectedTab = selectedTab;
    }

    public List<RenderTab> getTabs() { return mTabs; }

    /**
     * Converts a view x into strip coordinates and matches the half-open range [Position, Position
     * + Width). For example, with offset 100, x 30 becomes 130, which matches a tab at Position
     * 120 with Width 50. Returns null between or past the tabs.
     */
    public Tab getTabAt(int x) {
        x += mScrollOffset;
        for (RenderTab tab : mTabs)
            if (tab.Position <= x && ((tab.Position + tab.Width) > x)) return tab.Tab;
        return null;
    }

    public RenderTab getRenderTabAt(int x) {
        x += mScrollOffset;
        for (RenderTab tab : mTabs)
            if (tab.Position <= x && ((tab.Position + tab.Width) > x)) return tab;
        return null;
    }

    public Rect getVisibleBounds() {
        return mBoundingRect;
    }

    public Paint getTabPaint() {
        return mTabPaint;
    }

    public void setBoundingRect(RectF bounds) {
        // roundOut widens the float bounds outward to whole pixels.
        bounds.roundOut(mBoundingRect);
        // The gradient starts at the vertical centre with the background colour and ends half a
        // height above the top. With bounds 0 to 40 it runs from y 20 to y -20, so the top edge
        // gets the midpoint blend. CLAMP keeps the lower half plain background.
        mColHdrBgGradient = new LinearGradient(0, mBoundingRect.bottom - mBoundingRect.height() / 2f, 0, mBoundingRect.top - mBoundingRect.height() / 2f,
                mBackgroundColor,
                GraphicsUtil.getHighlightColor(mBackgroundColor, 5f),
                Shader.TileMode.CLAMP);

        computeTabLayout();
    }

    public void scrollToTab(int index) {
        int xOffset = computeScrollToTab(index);
        // A negative result means the index was invalid, and the offset is left unchanged.
        if (xOffset >= 0)
            mScrollOffset = xOffset;
    }

    private int computeScrollToTab(int index) {
        if (index < 0 || index >= mTabs.size()) {
            Log.e(TAG, "scrollToTab(), Index " + index + " is not valid. There are " + mTabs.size() + " tabs.");
            return -1;
        }
        // Total strip width. If every tab fits, the offset is reset to 0 here as a side effect.
        int tabsDistance = 0;
        for (int k = 0; k < mTabs.size(); k++)
            tabsDistance += mTabs.get(k).Width;
        if (tabsDistance < mBoundingRect.width()) {
            mScrollOffset = tabsDistance = 0;
            return tabsDistance;
        }
        RenderTab tab = mTabs.get(index);
        tabsDistance = 0;
        for (int k = 0; k < index; k++)
            tabsDistance += mTabs.get(k).Width;
        // In the first two branches tabsDistance stays at the tab's start, so the tab becomes
        // left-aligned.
        if (tabsDistance - mScrollOffset < 0) {
            // Tab starts left of the visible area: scroll to its start.
        } else if (tab.Width >= mBoundingRect.width()) {
            // Tab is wider than the visible area: scroll to its start.
        } else if (tabsDistance + tab.Width > mScrollOffset + mBoundingRect.width()) {
            // Here the tab is narrower than the view, so the second term wins and right-aligns the
            // tab. With view width 300 and a tab at 400 of width 100 the offset is 200, and the
            // view ends at 500.
            tabsDistance = Math.min(tabsDistance, tabsDistance - (mBoundingRect.width() - (int)tab.Width));  // Minimal scroll to fit the tab.
        } else {
            tabsDistance = mScrollOffset;   // No change.
        }
        return tabsDistance;
    }

    /** Positive values of DeltaX will scroll right. This method clamps the offset to significant range
     *   and returns the delta of the offset. */
    public int scrollTabs(int deltaX) {
        int oldScroll = mScrollOffset;
        mScrollOffset = oldScroll + deltaX;

        // The upper bound is negative when all tabs fit (client 250, view 300 gives -50), and the
        // following max then forces 0.
        mScrollOffset = Math.min(mTabClientWidth - mBoundingRect.width(), mScrollOffset);
        mScrollOffset = Math.max(0, mScrollOffset);

        // Returns the delta actually applied. For example, at offset 180 with a maximum of 200,
        // asking for +50 returns 20.
        return mScrollOffset - oldScroll;
    }

    public void addTab(Tab newTab) {
        // No check for an existing ID, so duplicate IDs can be added.
        mTabs.add(new RenderTab(newTab));
        mLayoutCurrent = false;
    }

    public void removeTab(Tab removeTab) {
        // A null tab is ignored.
        if (removeTab == null)
            return;
        int idx = -1;
        // The loop keeps the last match, so with duplicate IDs the last one is removed.
        for (int k = 0; k < mTabs.size(); k++)
            if (mTabs.get(k).Tab.ID.equals(removeTab.ID))
                idx = k;
        if (idx >= 0) {
            mTabs.remove(idx);
            mLayoutCurrent = false;
        }
    }

    public void removeTab(String id) {
        int idx = -1;
        // A null id never equals a stored ID, so nothing is removed.
        for (int k = 0; k < mTabs.size(); k++)
            if (mTabs.get(k).Tab.ID.equals(id))
                idx = k;
        if (idx >= 0) {
            mTabs.remove(idx);
            mLayoutCurrent = false;
        }
    }

    public void clearTabs() {
        mTabs.clear();
        mLayoutCurrent = false;
    }

    public int indexOfTab(Tab tab) {
        if (tab == null)
            return -1;
        // Returns the first match, unlike removeTab, which takes the last.
        for (int k = 0; k < mTabs.size(); k++)
            if (mTabs.get(k).Tab.ID.equals(tab.ID))
                return k;
        return -1;
    }

    /** Returns null if ID not in tabs. */
    private Tab getTab(String id) {
        for (RenderTab renderTab : mTabs)
            if (renderTab.Tab.ID.equals(id))
                return renderTab.Tab;
        return null;
    }

    private void computeTabLayout() {
        // Positions start at the bounds' left edge, while computeScrollToTab measures from 0.
        int xPos = mBoundingRect.left;
        mTabClientWidth = 0;
        for (int k = 0; k < mTabs.size(); k++) {
            RenderTab tab = mTabs.get(k);
            // Text is measured with mTabPaint as currently configured, so paint settings such as
            // the typeface apply to later layouts.
            mTabPaint.getTextBounds(tab.Tab.getText(), 0, tab.Tab.getText().length(), mScratchRect);
            tab.Position = xPos;
            // Each width is three quarters of the strip height as padding plus the text width.
            // With height 40 and text 60 the width is 90.
            tab.Width = (int) (0.75f * mBoundingRect.height());
            tab.Width += mScratchRect.width();
            xPos += tab.Width;
            mTabClientWidth += tab.Width;
        }
        mLayoutCurrent = true;
    }

    @Override
    public void paint(Canvas canvas, PaintArgs p) {
        if (!mLayoutCurrent)
            computeTabLayout();

        // The gutter paint fills the whole strip before any tabs are drawn.
        canvas.drawRect(mBoundingRect.left, mBoundingRect.top, mBoundingRect.right, mBoundingRect.bottom, p.GutterPaint);

        // This save is paired with the restore in finally, so the clip is undone even if drawing
        // throws.
        canvas.save();
        canvas.clipRect(mBoundingRect);
        try {
            for (RenderTab tab : mRenderTabs) {
                // PositionOffset adds each tab's animated shift to its laid-out position.
                float xPos = tab.Position + tab.PositionOffset - mScrollOffset;
                float tabWidth = tab.Width;
                int tabAlpha = tab.RenderAlpha;
                mTabRect.set(xPos, mBoundingRect.top, xPos + tabWidth, mBoundingRect.bottom);
                // Tabs lying wholly outside the bounds are skipped.
                if (mTabRect.right <= mBoundingRect.left || mTabRect.left > mBoundingRect.right || mTabRect.top >= mBoundingRect.bottom)
                    continue;

                mTabPaint.setStyle(Paint.Style.FILL);
                mTabPaint.setColor(mBackgroundColor);
                mTabPaint.setAlpha(tabAlpha);
                // mSelectedTab is compared with the tab's list index, and only that tab gets the
                // gradient fill.
                if (mTabs.indexOf(tab) == mSelectedTab) {
                    mTabPaint.setShader(mColHdrBgGradient);
                    canvas.drawRect(mTabRect, mTabPaint);
                    mTabPaint.setShader(null);
                } else if (mColHdrBgGradient != null) {
                    mTabPaint.setShader(null);
                    canvas.drawRect(mTabRect, mTabPaint);
                    mTabPaint.setShader(null);
                } else
                    canvas.drawRect(mTabRect, mTabPaint);
                // Outline drawn in grey with the tab's own alpha.
                mTabPaint.setStyle(Paint.Style.STROKE);
                mTabPaint.setColor(0xFF444444);
                mTabPaint.setAlpha(tabAlpha);
                canvas.drawRect(mTabRect, mTabPaint);

                if (tab.TouchFeedbackLevel != 1) {
                    float cx = mTabRect.centerX();
                    float cy = mTabRect.centerY();
                    // A level of 1 draws nothing, and lower levels grow the circle. With height
                    // 40, width 90 and level 0.5 the radius is 65 × 0.5 = 32.5, clipped to the
                    // tab.
                    float radius = (mTabRect.height() + mTabRect.width()) / 2 * (1-tab.TouchFeedbackLevel);
                    canvas.save();
                    canvas.clipRect(mTabRect);
                    mTabPaint.setStyle(Paint.Style.FILL);
                    mTabPaint.setColor(0xFFFFFFFF);
                    mTabPaint.setAlpha(200);
                    canvas.drawCircle(cx, cy, radius, mTabPaint);
                    canvas.restore();
                }

                String text = tab.Tab.getText();
                mTabPaint.setColor(mForeColor);
                mTabPaint.setAlpha(tabAlpha);
                mTabPaint.setStyle(Paint.Style.FILL);
                mTabPaint.setTypeface(Typeface.SANS_SERIF);
                mTabPaint.setTextAlign(Paint.Align.CENTER);
                mTabPaint.getTextBounds(text, 0, text.length(), mScratchRect);
                // With center alignment, x is the tab's middle. The baseline sits half the text
                // height below the centre so the glyphs appear vertically centred.
                float cy = (mTabRect.top + mTabRect.bottom) / 2;
                canvas.save();
                canvas.clipRect(mTabRect);
                canvas.drawText(text, xPos + tabWidth / 2, cy + (mScratchRect.bottom - mScratchRect.top) / 2, mTabPaint);
                canvas.restore();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error rendering tabs.", e);
        } finally {
            canvas.restore();
        }
    }

}
