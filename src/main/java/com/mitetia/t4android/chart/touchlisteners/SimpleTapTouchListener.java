/*
 * Detects single taps on a chart area, plays an interface click and calls the OnTapHandler.
 * Scrolling and zooming are not handled, so the IChartTouchListener scroll and end-of-touch hooks
 * do nothing.
 */
package com.mitetia.t4android.chart.touchlisteners;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mitetia.t4android.T4Application;
import com.mitetia.util.ReturnFlag;

// Simply notifies on a single tap.
public class SimpleTapTouchListener implements IChartTouchListener {
    private final String TAG = SimpleTapTouchListener.class.getSimpleName();

    final private GestureDetector mGestureDetector;
    final private OnTapHandler mTapHandler;


    public SimpleTapTouchListener(Context context, final OnTapHandler tapHandler) {
        mTapHandler = tapHandler;
        mGestureDetector = new GestureDetector(context, mSimpleGestureListener);
    }

    private GestureDetector.SimpleOnGestureListener mSimpleGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Claiming the down event keeps later events of the gesture coming, which is needed
            // for the tap-up to be seen.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Runs on the finger lifting from a tap, even when that tap turns out to be part of a
            // double tap.
            T4Application.playInterfaceClick(0.5f);

            mTapHandler.onTap();

            return false;
        }
    };




    // OnTouch

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        return mGestureDetector.onTouchEvent(motionEvent);
    }







    // IChartTouchListener

    @Override
    public void computeScroll(ReturnFlag flag) { }

    /**
     * With no fling animation, there is nothing to stop when the touch ends.
     */
    @Override
    public void onEndTouch() { }










    public interface OnTapHandler {
        void onTap();
    }
}
