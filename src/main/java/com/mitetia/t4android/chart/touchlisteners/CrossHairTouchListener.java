/*
 * Turns single-finger touches on a chart panel into crosshair readings. Each down or move event
 * lifts the finger point by a pixel offset, converts it to a time and a value with the panel's
 * scales, and reports both to the listener. When the finger is in the left or right third of the
 * plot area, the listener also stores a drag-scroll speed. computeScroll then moves the time scale
 * by that speed on each frame and reports the stored finger point again. Up or cancel clears the
 * speed and the stored point, which stops the scrolling.
 */
package com.mitetia.t4android.chart.touchlisteners;

import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mitetia.datetime.NDateTime;
import com.mitetia.t4android.chart.IPanel;
import com.mitetia.util.ReturnFlag;

public class CrossHairTouchListener implements IChartTouchListener {

    private final String TAG = "CrossHairTouchListener";

    /**
     * On touch down the listener is first called with null time and null value, and only after
     * that with the first real position.
     */
    public interface OnCrossHairListener {
        void onPosition(NDateTime datetime, Double price);
    }

    private OnCrossHairListener mListener;
    private final IPanel mPanel;
    /**
     * Starts in density points and is turned into pixels once in the constructor. For example, a
     * density of 2.0 gives a 90 px lift.
     */
    private float mFingerYOffset = 45.0f; // density points

    public CrossHairTouchListener(IPanel panel, OnCrossHairListener listener) {
        mPanel = panel;
        mListener = listener;
        mFingerYOffset *= mPanel.getContext().getResources().getDisplayMetrics().density;
        mPanel.getContext();
    }

    private void refreshView() {
        mPanel.postInvalidateOnAnimation();
    }

    // Handle A position event, either onDown() or onTouch()
    Float mLastPosX = null;
    /**
     * Both fields keep the finger point before the lift is applied. computeScroll passes them back
     * to onPosition, so the offset is subtracted once per report and never stacks up.
     */
    Float mLastPosY = null;
    private void onPosition(float posX, float posY) {

        // Set mLastPosX/Y for computeScroll() method
        mLastPosX = posX;
        mLastPosY = posY;
        // Move cross hair up so finger is not hovering over it
        posY -= mFingerYOffset;

        // Get NDateTime and Price at finger point
        NDateTime datetime = mPanel.getTimeScale().getPositionTime(posX, true);
        double priceOS = mPanel.getValueScale().getPositionValue(posY, true);

        // Report position event to our parent
        if (mListener != null) {
            // An exception from the handler is logged and dropped, so the drag-scroll speed below
            // is still updated for this event.
            try { mListener.onPosition(datetime, priceOS); }
            catch (Exception ex) { Log.e(TAG, "onDown(), OnCrossHairListener.onPosition() handler raised an unhandled exception.", ex); }
        }

        // Start/stop drag scrolling if needed
        RectF plotArea = mPanel.getPlotAreaBounds();
        // Each scroll zone is one third of the plot width. A 300 px wide plot gives 100 px zones
        // at each side.
        final float XScrollEdgeM = plotArea.width() / 3;
        if (posX < plotArea.left + XScrollEdgeM) {
            final float maxScrollSpeed = 25.0f;
            // Example with plot left at 0 and a 100 px zone: posX 25 gives (100 - 25) * 25 / 100 =
            // 18.75, which becomes speed -18. Any point left of the plot is clamped to the left
            // edge, so the speed there stays at -25. The int cast truncates toward zero, so points
            // near the inner edge of the zone give 0.
            float scrollPct = (plotArea.left + XScrollEdgeM - Math.max(posX, plotArea.left)) * maxScrollSpeed / XScrollEdgeM;
            mDragScrollSpeed = -(int)scrollPct;
        } else if (posX > plotArea.right - XScrollEdgeM) {
            final float maxScrollSpeed = 25.0f;
            // Example: 25 px inside the right edge gives (-75) * 25 / 100 = -18.75, so speed 18.
            // Right of the plot area the speed stays at 25.
            float scrollPct = (plotArea.right - XScrollEdgeM - Math.min(posX, plotArea.right)) * maxScrollSpeed / XScrollEdgeM;
            mDragScrollSpeed = -(int)scrollPct;
        } else {
            // In the middle third no drag scrolling happens.
            mDragScrollSpeed = null;
        }
    }

    Integer mLastScrollX = null;
    /**
     * Null means no drag scroll. The sign gives the direction handed to the time scale's scrollBy.
     */
    private Integer mDragScrollSpeed = null; // used for drag scrolling

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        // getAction() carries pointer-index bits for secondary pointers, so those events match no
        // case and are not consumed.
        int action = event.getAction();
        boolean consumed = false;

        switch (action) {
            // The null report comes first so the listener can drop an earlier crosshair before the
            // new position arrives.
            case MotionEvent.ACTION_DOWN: {
                if (mListener != null) {
                    try { mListener.onPosition(null, null); }
                    catch (Exception ex) { Log.e(TAG, "onTouch(), OnCrossHairListener.onPosition() handler raised an unhandled exception.", ex); }
                }
                onPosition(event.getX(), event.getY());
                consumed = true;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                onPosition(event.getX(), event.getY());
                consumed = true;
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Clearing the speed is what stops computeScroll from scrolling any further after
                // the finger lifts.
                mDragScrollSpeed = null;
                mLastPosX = null;
                mLastPosY = null;
                break;
            }
        }

        // Only down and move return true. Up and cancel return false.
        return consumed;
    }

    @Override
    public void computeScroll(ReturnFlag refreshView) {
        // A speed of zero is skipped. This can happen just inside a zone boundary, where
        // truncation rounds the speed down to 0.
        if (mDragScrollSpeed != null && mDragScrollSpeed != 0) {
            mPanel.getTimeScale().scrollBy(mDragScrollSpeed);
            // Re-reporting the stored point updates the crosshair's time, because the same screen
            // x now sits over scrolled data.
            if (mLastPosY != null && mLastPosX != null) onPosition(mLastPosX, mLastPosY);
        }
    }

    @Override
    public void onEndTouch() {
        // Only requests a redraw. The drag speed and the stored point are left as they are.
        refreshView();
    }
}
