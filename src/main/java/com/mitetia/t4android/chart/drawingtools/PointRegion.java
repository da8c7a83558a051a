/*
 * Makes a single chart point touchable, returning its tag when a touch lands close enough.
 */
package com.mitetia.t4android.chart.drawingtools;

import android.graphics.PointF;

import com.mitetia.t4android.T4Application;
import com.mitetia.util.GeometryUtil;

public class PointRegion implements IObjectRegion {
    public final PointF Point = new PointF();
    public Object Tag = null;

    public PointRegion() {

    }

    public PointRegion(PointF pt) {
        // Copies the coordinates, so later changes to the passed PointF do not move the region.
        this.Point.set(pt);
    }

    public PointRegion(PointF pt, Object tag) {
        this.Point.set(pt);
        this.Tag = tag;
    }

    public PointRegion(float x, float y) {
        this.Point.set(x, y);
    }

    public PointRegion(float x, float y, Object tag) {
        Point.set(x, y);
        this.Tag = tag;
    }

    @Override
    public boolean hitTest(float touchX, float touchY) {
        final float distance = GeometryUtil.distance(Point, new PointF(touchX, touchY));
        // The hit radius is 4 dp: a point at (10,10) and a touch at (16,18) are 10 px apart, which
        // is a hit at density 3 (12 px) but a miss at density 2 (8 px).
        return (distance < (T4Application.getContext().getResources().getDisplayMetrics().density * 4));
    }

    @Override
    public Object getTag() {
        return Tag;
    }
}
