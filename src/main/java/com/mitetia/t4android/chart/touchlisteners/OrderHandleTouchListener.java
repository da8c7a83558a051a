/*
 * Handles touches on a chart order handle. The caller picks the price level and handle type with
 * setOrderDetails before touches arrive. Normally events go through a GestureDetector. A tap on a
 * Pull handle asks for those orders to be pulled, and a tap on a Revise handle asks for them to be
 * cycled. A show-press sends indicate feedback, and a long press on a Revise handle enters
 * drag-revise mode when settings allow it. In that mode raw events skip the detector: moves report
 * the price under the finger, and lifting the finger revises the orders at that price unless it
 * has moved past the value scale.
 */
package com.mitetia.t4android.chart.touchlisteners;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.mitetia.api.accounts.PositionWorkingOrders;
import com.mitetia.application.chart.PriceFeedbackType;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.DragRevise;
import com.mitetia.definitions.BuySell;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.IPanel;
import com.mitetia.t4android.chart.OrderTouchRegionManager;
import com.mitetia.util.ReturnFlag;

public class OrderHandleTouchListener implements IChartTouchListener {

    private final String TAG = "OrderHandleTouchListener";

    public interface OnTouchResultHandler {
        void onOrderFeedback(PositionWorkingOrders.PriceDetail order, PriceFeedbackType feedback, Double priceOS);
        void onPullOrders(Double price, BuySell side);
        void onReviseOrders(PositionWorkingOrders.PriceDetail order, Double price, BuySell side);
        void onCycleOrders(float posX, float posY, PositionWorkingOrders.PriceDetail order);
    }

    /**
     * Holds null until setOrderDetails is called. The Pull and Revise tap paths read its fields,
     * so it must be set before those handles are tapped.
     */
    private PositionWorkingOrders.PriceDetail mPriceDetail = null;
    /**
     * When this is null, or a type other than Pull or Revise, taps, show-press and long press do
     * nothing.
     */
    private OrderTouchRegionManager.OrderHandleType mHandle = null;
    private final OnTouchResultHandler mResultHandler;
    private final IPanel mPanel;
    private final GestureDetector mGestureDetector;
    public OrderHandleTouchListener(IPanel panel, OnTouchResultHandler resultHandler) {
        mPanel = panel;
        mResultHandler = resultHandler;
        mGestureDetector = new GestureDetector(panel.getContext(), mSimpleGestureListener);
    }

    /**
     * Set by a long press and cleared on up or cancel. While it is true, onTouch handles events
     * itself instead of passing them to the detector.
     */
    private boolean mIsDragRevising = false;

    public void setOrderDetails(PositionWorkingOrders.PriceDetail priceDetail, OrderTouchRegionManager.OrderHandleType handle) {
        mPriceDetail = priceDetail;
        mHandle = handle;
    }

    private GestureDetector.SimpleOnGestureListener mSimpleGestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true here makes the detector's onTouchEvent report the down event as
            // consumed. The view then keeps sending the rest of the gesture, which the detector
            // needs to find taps and long presses.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {

            if (mHandle == OrderTouchRegionManager.OrderHandleType.Pull) {
                // Plays an interface click at half volume before the handler is called.
                T4Application.playInterfaceClick(0.5f);
                if (mResultHandler != null) mResultHandler.onPullOrders(mPriceDetail.price.getDoubleValue(), mPriceDetail.side);
            } else if (mHandle == OrderTouchRegionManager.OrderHandleType.Revise) {
                T4Application.playInterfaceClick(0.5f);
                if (mResultHandler != null) mResultHandler.onCycleOrders(e.getX(), e.getY(), mPriceDetail);
            }
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            if (mHandle == OrderTouchRegionManager.OrderHandleType.Revise) {
                // The feedback carries no price, because the finger has not moved to a new level
                // yet.
                if (mResultHandler != null) mResultHandler.onOrderFeedback(mPriceDetail, PriceFeedbackType.DragReviseIndicate, null);
            }
        }

        @Override
        public void onLongPress(MotionEvent e) {
            if (mHandle == OrderTouchRegionManager.OrderHandleType.Revise) {
                // Drag-revise starts only when the setting is not Disabled and a result handler
                // exists. Without a handler the mode flag stays false.
                if (AppSettings.instance.Tap2Trade.DragReviseMethod != DragRevise.Disabled) {
                    if (mResultHandler != null) {
                        mIsDragRevising = true;
                        mResultHandler.onOrderFeedback(mPriceDetail, PriceFeedbackType.DragReviseStart, null);
                    }
                }
            }
        }
    };

    @Override
    public boolean onTouch(View view, MotionEvent e) {

        boolean consumed = false;
        if (mIsDragRevising == true) {

            // Get price at finger point
            int scaledTouchX = (int)e.getX();
            int scaledTouchY = (int)e.getY();
            IValueScale valueScale = mPanel.getValueScale();
            double priceOS = valueScale.getPositionValue(scaledTouchY, true);
            // Example: with the value scale's left edge at 900, a finger at x 950 counts as moved
            // beyond it. A move there sends cancel feedback, and lifting there sends Spotlight
            // instead of a revise.
            boolean movedBeyondValueScale = scaledTouchX > mPanel.getValueScaleRect().left;

            switch (e.getAction()) {

                // Only moves return true. Up and cancel return false even though they end
                // drag-revise.
                case MotionEvent.ACTION_MOVE: {
                    consumed = true;
                    if (mResultHandler != null) {
                        PriceFeedbackType feedbackType;
                        if (movedBeyondValueScale == true) {
                            feedbackType = PriceFeedbackType.DragReviseDragCancel;
                        } else {
                            feedbackType = PriceFeedbackType.DragReviseDrag;
                        }
                        mResultHandler.onOrderFeedback(mPriceDetail, feedbackType, priceOS);
                    }
                    break;
                }
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    // Cleared on both UP and CANCEL so the next gesture goes through the gesture
                    // detector again. CANCEL never revises the orders.
                    mIsDragRevising = false;
                    if (movedBeyondValueScale == true || e.getAction() == MotionEvent.ACTION_CANCEL) {
                        if (mResultHandler != null) mResultHandler.onOrderFeedback(mPriceDetail, PriceFeedbackType.Spotlight, null);
                    } else {
                        // The revise uses the price under the finger at lift time and keeps the
                        // order's own side.
                        if (mResultHandler != null) mResultHandler.onReviseOrders(mPriceDetail, priceOS, mPriceDetail.side);
                    }
                    break;
                }
            }
        } else {
            // Outside drag-revise, the result is whatever the detector returns. Because onDown
            // returns true, a down event counts as consumed.
            consumed = mGestureDetector.onTouchEvent(e);
        }
        return consumed;
    }

    /**
     * Nothing scrolls from this listener, so the refresh flag is never set.
     */
    @Override
    public void computeScroll(ReturnFlag flag) {
        // Override abstract method to do nothing
    }

    @Override
    public void onEndTouch() {
        // Override abstract method to do nothing
    }
}
