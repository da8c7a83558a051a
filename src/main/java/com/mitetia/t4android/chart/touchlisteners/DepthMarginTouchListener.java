package com.mitetia.t4android.chart.touchlisteners;

import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.t4android.chart.ChartPanel;
import com.mitetia.util.ReturnFlag;

/**
 * Handles touches on the bid and offer trade margins. It reports price and side while the finger
 * moves, and submits on lift, flagging presses shorter than TAP_MS as taps.
 */
public class DepthMarginTouchListener implements IChartTouchListener {

    public interface OnDepthMarginTouchListener {
        void onPosition(Double price, BuySell side);
        void onSubmit(Double price, BuySell side, boolean consideredTap);
    }

    private OnDepthMarginTouchListener mListener;
    private BuySell mSide = BuySell.Undefined; // Side of the margin being tapped
    private NDateTime mFirstTouchTime = NDateTime.now();
    private final static double TAP_MS = 400; // Longest press (after touch down) that still counts as a tap
    private float mFingerYOffset = 45.0f; // density points
    private final ChartPanel mPanel;

    private static final String TAG = "DepthMarginTchListener";

    public DepthMarginTouchListener(ChartPanel panel, OnDepthMarginTouchListener listener) {

        mPanel = panel;
        mListener = listener;

        // Replaces the 45-point default with zero, so the reported price is the one directly under
        // the finger.
        mFingerYOffset = 0.0f;

        panel.getContext();
    }

    private void refreshView() {
        mPanel.postInvalidateOnAnimation();
    }

    // Handle A position event, either onDown() or onTouch()
    Float mLastPosX = null;
    Float mLastPosY = null;
    private void onPosition(float posX, float posY) {

        // Verify posY is within vertical bound of PlotAreaRect
        posY =  Math.max(mPanel.getLayout().PlotAreaRect.top, Math.min(posY, mPanel.getLayout().PlotAreaRect.bottom));

        // Remember last position
        mLastPosX = posX;
        mLastPosY = posY;

        // Move cross hair up so finger is not hovering over it
        posY -= mFingerYOffset;

        // Determine what side we are tapping
        BuySell side = mSide;
        // While the finger is over the value scale, the side is reported as Undefined, but mSide
        // keeps the side chosen on touch down.
        if (posX > mPanel.getLayout().ValueScaleRect.left) {
            side = BuySell.Undefined;
        }

        // Get Price at finger point
        double priceOS = mPanel.getValueScale().getPositionValue(posY, true);

        // Report position event to our parent
        if (mListener != null) {
            try { mListener.onPosition(priceOS, side); }
            catch (Exception ex) { Log.e(TAG, "onPosition(), OnDepthMarginTouchListener.onPosition() handler raised an unhandled exception.", ex); }
        }
    }

    private void onSubmit(float posX, float posY, boolean tap) {

        // Verify posY is within vertical bound of PlotAreaRect
        posY =  Math.max(mPanel.getLayout().PlotAreaRect.top, Math.min(posY, mPanel.getLayout().PlotAreaRect.bottom));

        // Set mLastPosX/Y
        mLastPosX = posX;
        mLastPosY = posY;

        // Move cross hair up so finger is not hovering over it
        posY -= mFingerYOffset;

        // Determine what side we are tapping
        BuySell side = mSide;
        if (posX > mPanel.getLayout().ValueScaleRect.left) {
            side = BuySell.Undefined;
        }

        // Get Price at finger point
        double priceOS = mPanel.getValueScale().getPositionValue(posY, true);

        // Report submit event to our parent
        if (mListener != null) {
            try { mListener.onSubmit(priceOS, side, tap); }
            catch (Exception ex) { Log.e(TAG, "onPosition(), OnDepthMarginTouchListener.onSubmit() handler raised an unhandled exception.", ex); }
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {

        int action = event.getAction();
        boolean consumed = false;

        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                if (mListener != null) {
                    try { mListener.onPosition(null, null); }
                    catch (Exception ex) { Log.e(TAG, "onTouch(), OnCrossHairListener.onPosition() handler raised an unhandled exception.", ex); }
                }

                // Determine what side we are tapping
                if (mPanel.getLayout().BidTradeMarginRect.contains(event.getX(), event.getY())) {
                    mSide = BuySell.Buy; // Remember which side we are tapping
                } else if (mPanel.getLayout().OfferTradeMarginRect.contains(event.getX(), event.getY())) {
                    mSide = BuySell.Sell; // Remember which side we are tapping
                } else {
                    mSide = BuySell.Undefined; // How did we even get here?
                }
                mFirstTouchTime = NDateTime.now();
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
                // Clear the last position
                mLastPosX = null;
                mLastPosY = null;

                // Report the user submit event
                boolean tap = NDateTime.now().Subtract(mFirstTouchTime).getTotalMilliseconds() < TAP_MS;
                if (mListener != null) {
                    // A null position report always precedes the submit.
                    try { mListener.onPosition(null, null); }
                    catch (Exception ex) { Log.e(TAG, "onTouch(), OnCrossHairListener.onPosition() handler raised an unhandled exception.", ex); }
                }
                if (action == MotionEvent.ACTION_UP) {
                    onSubmit(event.getX(), event.getY(), tap);
                }
                break;
            }
        }

        return consumed;
    }

    @Override
    public void onEndTouch() {
        refreshView();
    }

    /**
     * This listener has no drag scrolling, so there is nothing to advance per frame.
     */
    @Override
    public void computeScroll(ReturnFlag refreshView) {
    }
}
