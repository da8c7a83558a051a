package com.mitetia.t4android.chart.touchlisteners;

import android.view.View;

import com.mitetia.util.ReturnFlag;

/**
 * Contract shared by the chart touch modes: raw touch events, a per-frame scroll hook, and an
 * end-of-touch notice.
 */
public interface IChartTouchListener extends View.OnTouchListener {

    /**
     * Called from View.computeScroll().
     * Set refreshView to request a redraw of the view.
     */
    public void computeScroll(ReturnFlag refreshView);

    /**
     * Used to notify touch event listener that no more touches are registered
     * or other stuff that interrupts the touch request in some touch listeners
     */
    public void onEndTouch();
}
