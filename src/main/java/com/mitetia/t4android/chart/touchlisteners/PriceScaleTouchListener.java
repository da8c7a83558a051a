/*
 * Turns touches on the price scale into vertical scrolling and zooming of a ChartPriceScale, and
 * reports each change to the owning OnTouchListener. Every event goes to a pinch detector and a
 * gesture detector. A drag or pinch changes the scale at once. A fling starts a Scroller, and
 * computeScroll later applies its Y movement frame by frame, using mLastScrollY to track the
 * position already applied.
 */
package com.mitetia.t4android.chart.touchlisteners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import com.mitetia.application.chart.scales.ChartPriceScale;
import com.mitetia.t4android.T4Application;
import com.mitetia.util.ReturnFlag;

public class PriceScaleTouchListener implements IChartTouchListener {
    private final String TAG = PriceScaleTouchListener.class.getSimpleName();

    private final OnTouchListener mTouchListener;
    private final ChartPriceScale mScale;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private Scroller mScroller;

    public PriceScaleTouchListener(Context context, OnTouchListener chartListener, ChartPriceScale scale) {
        mTouchListener = chartListener;
        mScale = scale;

        mGestureDetector = new GestureDetector(context, mGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        mScaleGestureDetector = new ScaleGestureDetector(context, mScaleGestureListener);
        mScroller = new Scroller(context);
    }

    private void onScrolledOrZoomed() {
        mTouchListener.onScrolledOrZoomed();
    }
    private void onReset() {
        mTouchListener.onReset();
    }
    private void onRefresh() {
        mTouchListener.onRefresh();
    }




    // OnTouch

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Both detectors are called before the results are combined, so each one sees every event;
        // calling them inside the || would skip the gesture detector whenever the scale detector
        // returned true.
        boolean scaleEventResult = mScaleGestureDetector.onTouchEvent(motionEvent);
        boolean gestureEventResult = mGestureDetector.onTouchEvent(motionEvent);

        return gestureEventResult || scaleEventResult;
    }






    // GestureDetection

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Touching the scale stops any running fling where it is.
            mScroller.forceFinished(true);
            onRefresh();

            // Returning true claims the down event, so the view keeps receiving the rest of the
            // gesture.
            return true;
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            mLastScrollY = null;
            // The fling starts at 0 with no limits; only Y is read back, so horizontal velocity
            // has no effect.
            mScroller.fling(0, 0, (int) velocityX, (int) velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE,
                                Integer.MIN_VALUE, Integer.MAX_VALUE);

            onRefresh();

            return false;
        }


        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceY is the previous Y minus the current Y, so dragging down from y=300 to
            // y=320 gives -20, and the scale scrolls by +20.
            mScale.scrollScale(-distanceY);

            onScrolledOrZoomed();
            return true;
        }


        @Override
        public boolean onSingleTapUp(MotionEvent e) { return false; }

        @Override
        public void onLongPress(MotionEvent e) { }

        @Override
        public void onShowPress(MotionEvent e) { }
    };

    private GestureDetector.OnDoubleTapListener mDoubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onDoubleTap(MotionEvent e) {
            T4Application.playInterfaceClick(0.5f);
            onReset();

            return true;
        }


        @Override
        public boolean onDoubleTapEvent(MotionEvent e) { return false; }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) { return false; }
    };

    private ScaleGestureDetector.OnScaleGestureListener mScaleGestureListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // the spans are the distance between the detected pointers.
            if (detector.getPreviousSpanY() == 0) {
                // A zero previous span would make the ratio infinite or NaN, so that step is
                // skipped.
                return true;
            }
            // Fingers going from 200 px apart vertically to 250 px give 1.25, applied around the
            // focus Y.
            float spanRatio = detector.getCurrentSpanY() / detector.getPreviousSpanY();
            mScale.zoomScale(spanRatio, detector.getFocusY());

            onScrolledOrZoomed();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            return true;
        }


        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {

        }
    };






    // IChartTouchListener

    Integer mLastScrollY = null;

    @Override
    public void computeScroll(ReturnFlag flag) {
        if (mScroller.computeScrollOffset())
        {
            // Null means no step of this fling has been applied yet, so the first step measures
            // from the start: start 0 and current 40 scroll by 40, and a next current of 65
            // scrolls by 25.
            if (mLastScrollY == null) {
                int scrollerDeltaY = mScroller.getCurrY() - mScroller.getStartY();
                mLastScrollY = mScroller.getCurrY();
                mScale.scrollScale(scrollerDeltaY);
            } else {
                int scrollerDeltaY = mScroller.getCurrY() - mLastScrollY;
                mLastScrollY = mScroller.getCurrY();
                mScale.scrollScale(scrollerDeltaY);
            }

            // The flag is set only on frames where the fling is still moving.
            flag.set();
        }
    }

    @Override
    public void onEndTouch() {
        mScroller.forceFinished(true);
        onRefresh();
    }










    /**
     * onScrolledOrZoomed follows each drag or pinch step, onReset follows a double tap, and
     * onRefresh follows a touch-down, a fling start and the end of a touch.
     */
    public interface OnTouchListener {
        void onScrolledOrZoomed();
        void onReset();
        void onRefresh();
    }
}
