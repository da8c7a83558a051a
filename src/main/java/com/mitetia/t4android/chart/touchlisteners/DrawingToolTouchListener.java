/*
 * Pans and zooms a chart's time scale and price scale from gestures. A GestureDetector turns drags
 * into direct scrolling of both scales and turns flings into a Scroller animation. A
 * ScaleGestureDetector turns pinches into a zoom on each axis on its own. computeScroll is called
 * once per frame; it passes the Scroller's movement since the previous frame to the scales and
 * sets the refresh flag. mLastScrollX and mLastScrollY hold the last applied Scroller position and
 * are reset at each fling. A new touch down or onEndTouch stops a fling in progress.
 */
package com.mitetia.t4android.chart.touchlisteners;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import com.mitetia.application.chart.scales.ChartPriceScale;
import com.mitetia.application.chart.scales.TimeScale;
import com.mitetia.t4android.chart.ChartPanel;
import com.mitetia.util.ReturnFlag;

public class DrawingToolTouchListener implements IChartTouchListener {

    private final String TAG = "DrawingToolTouchListener";
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mGestureDetector;
    private final ChartPanel mPanel;
    private final ChartPriceScale mPriceScale;
    private final TimeScale mTimeScale;
    private Scroller mScroller;

    public DrawingToolTouchListener(ChartPanel panel, ChartPriceScale priceScale, TimeScale timeScale) {
        mPanel = panel;
        mPriceScale = priceScale;
        mTimeScale = timeScale;
        // mGestureListener and mScaleGestureListener are field initializers. Java runs those
        // before the constructor body, so they are already non-null here even though they are
        // declared further down.
        mGestureDetector = new GestureDetector(panel.getContext(), mGestureListener);
        mScaleGestureDetector = new ScaleGestureDetector(panel.getContext(), mScaleGestureListener);
        mScroller = new Scroller(panel.getContext());
    }

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent motionEvent) {
            // Stop fling if in progress
            mScroller.forceFinished(true);
            mPanel.postInvalidateOnAnimation();
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Scroll
            mTimeScale.scrollScale(distanceX);
            mPriceScale.scrollScale(-distanceY);
            mPanel.postInvalidateOnAnimation();
            return true;
        }

        @Override
        public void onShowPress(MotionEvent motionEvent) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {

            // Fling
            mLastScrollX = null;
            mLastScrollY = null;
            // The fling starts at (0, 0) with unbounded limits, because only the changes in
            // position are used. The velocities are truncated to int.
            mScroller.fling(
                    0,
                    0,
                    (int)vX,
                    (int)vY,
                    Integer.MIN_VALUE,
                    Integer.MAX_VALUE,
                    Integer.MIN_VALUE,
                    Integer.MAX_VALUE);
            mPanel.postInvalidateOnAnimation();
            return false;
        }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTap(MotionEvent motionEvent) {
            return false;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent motionEvent) {
            return false;
        }
    };

    private ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {

            // Pinch zoom
            if (scaleGestureDetector.getPreviousSpanX() > 0) {
                // Example: an x span that grows from 200 to 220 px gives a factor of 1.1.
                float xPct = scaleGestureDetector.getCurrentSpanX() / scaleGestureDetector.getPreviousSpanX();
                mTimeScale.zoomScale(xPct);
            }
            if (scaleGestureDetector.getPreviousSpanY() > 0) {
                float yPct = scaleGestureDetector.getCurrentSpanY() / scaleGestureDetector.getPreviousSpanY();
                // The price axis zooms around the pinch focus y. The time axis is given no focus
                // point.
                mPriceScale.zoomScale(yPct, scaleGestureDetector.getFocusY());
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = mScaleGestureDetector.onTouchEvent(event);
        // The gesture detector is called before the || test, so it sees every event whatever the
        // scale detector returned.
        result = mGestureDetector.onTouchEvent(event) || result;
        return result;
    }

    Integer mLastScrollX = null;
    Integer mLastScrollY = null;

    @Override
    public void computeScroll(ReturnFlag refreshView) {
        // Each axis calls computeScrollOffset on its own. It returns true while the fling is still
        // running and moves the Scroller's current position forward.
        if (mScroller.computeScrollOffset()) {
            if (mLastScrollX == null) {
                int deltaX = mScroller.getCurrX() - mScroller.getStartX();
                mLastScrollX = mScroller.getCurrX();
                // The sign is flipped so that a fling moves the chart the same way a drag in that
                // direction does. Example: currX 120 after a stored 100 gives scrollScale(-20).
                mTimeScale.scrollScale(-deltaX);
            } else {
                int deltaX = mScroller.getCurrX() - mLastScrollX;
                mLastScrollX = mScroller.getCurrX();
                mTimeScale.scrollScale(-deltaX);
            }
            refreshView.set();
        }
        if (mScroller.computeScrollOffset()) {
            if (mLastScrollY == null) {
                int deltaY = mScroller.getCurrY() - mScroller.getStartY();
                mLastScrollY = mScroller.getCurrY();
                // Unlike x, deltaY is passed without a sign flip. This matches onScroll, which
                // already hands the price scale -distanceY.
                mPriceScale.scrollScale(deltaY);
            } else {
                int deltaY = mScroller.getCurrY() - mLastScrollY;
                mLastScrollY = mScroller.getCurrY();
                mPriceScale.scrollScale(deltaY);
            }
            // The flag asks the caller to redraw and keep calling computeScroll while the fling
            // lasts.
            refreshView.set();
        }
    }

    @Override
    public void onEndTouch() {
        mScroller.forceFinished(true);
        mPanel.postInvalidateOnAnimation();
    }
}
