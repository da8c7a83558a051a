package com.mitetia.t4android.chart.drawingtools;

/**
 * Binding member of the chart with an object.
 */
public interface IObjectHandle {
	/**
	 * hitTest is true when the touch lands on this handle.
	 */
	int handleID();
	boolean hitTest(float touchX, float touchY);
}
