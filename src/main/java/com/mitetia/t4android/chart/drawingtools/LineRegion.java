/*
 * Makes a line segment on the chart touchable and reports the object tagged to it when it is hit.
 * Constructors copy the given coordinates into the region's own points.
 */
package com.mitetia.t4android.chart.drawingtools;

import android.graphics.PointF;

import com.mitetia.t4android.T4Application;
import com.mitetia.util.GeometryUtil;

public class LineRegion implements IObjectRegion {
	public final PointF Point1 = new PointF();
	public final PointF Point2 = new PointF();
	public Object Tag = null;

	public LineRegion() {

	}

	public LineRegion(PointF start, PointF end) {
		Point1.set(start);
		Point2.set(end);
	}

	public LineRegion(PointF start, PointF end, Object tag) {
		Point1.set(start);
		Point2.set(end);
		Tag = tag;
	}

	public LineRegion(float x1, float y1, float x2, float y2) {
		Point1.set(x1, y1);
		Point2.set(x2, y2);
	}

	public LineRegion(float x1, float y1, float x2, float y2, Object tag) {
		Point1.set(x1, y1);
		Point2.set(x2, y2);
		Tag = tag;
	}

	@Override
	public boolean hitTest(float touchX, float touchY) {
		// A touch hits when its distance from the segment is under 4 density-independent pixels;
		// at a density of 2.0 that is 8 px.
		return (GeometryUtil.linePointDist(Point1, Point2, new PointF(touchX, touchY), true) < (T4Application.getContext().getResources().getDisplayMetrics().density * 4));
	}

	@Override
	public Object getTag() {
		return Tag;
	}
}
