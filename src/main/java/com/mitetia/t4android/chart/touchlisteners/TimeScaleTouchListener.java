/*
 * Turns touches on a chart panel into horizontal scrolling and zooming of a TimeScale, and
 * invalidates the panel after each change. Every event goes to a pinch detector and a gesture
 * detector. A drag or pinch changes the scale at once, and a double tap scrolls it to its end. A
 * fling starts a Scroller, and computeScroll later applies its X movement frame by frame, using
 * mLastScrollX to track the position already applied.
 */
package com.mitetia.t4android.chart.touchlisteners;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Scroller;

import com.mitetia.application.chart.scales.TimeScale;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.IPanel;
import com.mitetia.util.ReturnFlag;

public final class TimeScaleTouchListener implements IChartTouchListener {
    private final String TAG = TimeScaleTouchListener.class.getSimpleName();

    private final IPanel mPanel;
    private final TimeScale mTimeScale;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private Scroller mScroller;

    public TimeScaleTouchListener(IPanel panel, TimeScale scale) {
        mPanel = panel;
        mTimeScale = scale;

        mGestureDetector = new GestureDetector(mPanel.getContext(), mGestureListener);
        mGestureDetector.setOnDoubleTapListener(mDoubleTapListener);
        mScaleGestureDetector = new ScaleGestureDetector(mPanel.getContext(), mScaleGestureListener);
        mScroller = new Scroller(mPanel.getContext());
    }




    // GestureDetection

    private GestureDetector.OnGestureListener mGestureListener = new GestureDetector.OnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Touching the panel stops any running fling where it is, and the panel is redrawn.
            mScroller.forceFinished(true);
            mPanel.postInvalidateOnAnimation();

            // Returning true claims the down event, so the rest of the gesture reaches this
            // listener.
            return true;
        }


        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // Clearing the last position makes the first computeScroll step measure from the
            // fling's start.
            mLastScrollX = null;
            // The fling starts at 0 with no limits; only X is read back, so vertical velocity has
            // no effect.
            mScroller.fling(0, 0, (int) velocityX, (int) velocityY, Integer.MIN_VALUE, Integer.MAX_VALUE,
                    Integer.MIN_VALUE, Integer.MAX_VALUE);

            mPanel.postInvalidateOnAnimation();
            return false;
        }


        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // distanceX is the previous X minus the current X, so dragging left from x=100 to x=90
            // passes +10; computeScroll negates its deltas to keep the same sign.
            mTimeScale.scrollScale(distanceX);

            mPanel.postInvalidateOnAnimation();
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
            mTimeScale.scrollToEnd();

            mPanel.postInvalidateOnAnimation();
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
            float previousSpanX = detector.getPreviousSpanX();
            // A zero previous span would make the ratio infinite or NaN, so that step is skipped.
            if (previousSpanX == 0f) {
                return true;
            }
            // Fingers going from 200 px apart horizontally to 300 px give 1.5; unlike the price
            // scale, no focus point is passed.
            float spanRatio = detector.getCurrentSpanX() / previousSpanX;
            mTimeScale.zoomScale(spanRatio);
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

    @Override
    public boolean onTouch(View touchView, MotionEvent touchEvent) {
        boolean scaleEventResult = mScaleGestureDetector.onTouchEvent(touchEvent);
        boolean gestureEventResult = mGestureDetector.onTouchEvent(touchEvent);

        // Both detectors were already fed above, and the event counts as consumed if either one
        // used it.
        return gestureEventResult || scaleEventResult;
    }



    Integer mLastScrollX = null;

    @Override
    public void computeScroll(ReturnFlag flag) {
        if (mScroller.computeScrollOffset())
        {
            // The first step measures from the start X: start 0 and current -30 scroll by +30 and
            // store -30; a next current of -50 then scrolls by +20.
            if (mLastScrollX == null) {
                int scrollerDeltaX = mScroller.getCurrX() - mScroller.getStartX();
                mLastScrollX = mScroller.getCurrX();
                mTimeScale.scrollScale(-scrollerDeltaX);
            } else {
                int scrollerDeltaX = mScroller.getCurrX() - mLastScrollX;
                mLastScrollX = mScroller.getCurrX();
                mTimeScale.scrollScale(-scrollerDeltaX);
            }

            // The flag is set only on frames where the fling is still moving.
            flag.set();
        }
    }

    @Override
    public void onEndTouch() {
        // When the touch is finished, any fling is ended and the panel is redrawn.
        mScroller.forceFinished(true);
        mPanel.postInvalidateOnAnimation();
    }
}
