/*
 * Makes a rectangle on the chart touchable, counting touches inside it or near its border as hits
 * and returning its tag.
 */
package com.mitetia.t4android.chart.drawingtools;

import android.graphics.PointF;
import android.graphics.RectF;

import com.mitetia.t4android.T4Application;
import com.mitetia.util.GeometryUtil;

public class RectRegion implements IObjectRegion {
    public final RectF Rect = new RectF();
    public Object Tag = null;

    public RectRegion() {

    }

    public RectRegion(RectF rect) {
        // Copies the rectangle's edges, so later changes to the passed RectF do not move the
        // region.
        this.Rect.set(rect);
    }

    public RectRegion(RectF rect, Object tag) {
        this.Rect.set(rect);
        this.Tag = tag;
    }

    public RectRegion(float left, float top, float right, float bottom) {
        this.Rect.set(left, top, right, bottom);
    }

    public RectRegion(float left, float top, float right, float bottom, Object tag) {
        Rect.set(left, top, right, bottom);
        this.Tag = tag;
    }

    @Override
    public boolean hitTest(float touchX, float touchY) {
        // A touch outside the rectangle must fall within 4 dp of it; at density 1.5 that margin is
        // 6 px.
        final float distance = GeometryUtil.rectPointDist(Rect, new PointF(touchX, touchY));

        // a negative distance means the point lies inside the rectangle
        return distance < 0 || distance < (T4Application.getContext().getResources().getDisplayMetrics().density * 4);
    }

    @Override
    public Object getTag() {
        return Tag;
    }
}
