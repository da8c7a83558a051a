package com.mitetia.t4android.chart.touchlisteners.touchregions;

import com.mitetia.t4android.chart.touchlisteners.IChartTouchListener;

/**
 * Standard interface for defining a touch region that passes events to a touch listener.
 */
public interface ITouchRegion {
    boolean hitTest(float x, float y);
    IChartTouchListener getTouchListener();
}
