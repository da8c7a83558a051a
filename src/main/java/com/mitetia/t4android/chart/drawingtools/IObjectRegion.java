package com.mitetia.t4android.chart.drawingtools;

/**
 * Mapping of an Object on the chart to an object.
 */
public interface IObjectRegion {
	/**
	 * hitTest reports a touch on the region, and getTag returns what it selects.
	 */
	boolean hitTest(float touchX, float touchY);
	Object getTag();
}
