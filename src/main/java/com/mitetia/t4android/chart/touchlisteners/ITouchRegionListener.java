/*
 * A chart touch listener that can be given an ITouchRegion through a setter.
 */
package com.mitetia.t4android.chart.touchlisteners;

import com.mitetia.t4android.chart.touchlisteners.touchregions.ITouchRegion;

public interface ITouchRegionListener extends IChartTouchListener {
    public void setTouchRegion(ITouchRegion touchRegion);
}
