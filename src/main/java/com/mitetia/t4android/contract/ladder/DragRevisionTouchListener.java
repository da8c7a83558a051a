/*
 * Drags an order revision up and down the price ladder and submits it on release. The constructor
 * stores the side, the start price and the touch Y, sets drag feedback on the start price and
 * gives a short vibration. Each move maps Y to a ladder price, highlights the start price once the
 * finger leaves it, updates the feedback when the price changes, and sets an auto-scroll speed
 * near the top or bottom edge. Release submits the start and last price. Release and cancel both
 * stop auto-scrolling and clear the highlight and feedback.
 */
package com.mitetia.t4android.contract.ladder;

import android.content.Context;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.util.Range;

public class DragRevisionTouchListener implements View.OnTouchListener {

    private static final String TAG = "DragRevTouchListener";
    /**
     * Edge zone for auto-scroll in density-independent units, converted to pixels in the
     * constructor.
     */
    private static final float AUTO_SCROLL_MARGIN_BASE = 50.0f;

    private final LadderView mLadder;
    private final BuySell mSide;
    private final Price mStartPrice;
    private Price mCurrentPrice;
    private int mCurrentPosition;
    private final int mAutoScrollMargin;

    public DragRevisionTouchListener(LadderView ladder, MotionEvent event, BuySell side, Price
            startPrice) {
        mLadder = ladder;
        mSide = side;
        mStartPrice = startPrice;
        mCurrentPrice = startPrice;
        // Keeping the Y from the start lets updatePriceHighlight work before the first move.
        mCurrentPosition = (int)(event.getY());

        DisplayMetrics displayMetrics = ladder.getContext().getResources().getDisplayMetrics();
        // For example, at density 2.0 this is 50*2+0.5=100.5, truncated to 100 px.
        mAutoScrollMargin = (int) (AUTO_SCROLL_MARGIN_BASE * displayMetrics.density + 0.5f);
        Log.d(TAG, "DragRevisionTouchListener(), mAutoScrollMargin (scaled): " + mAutoScrollMargin);

        // Set feedback for price drag drop
        mLadder.setPriceFeedbackPrice(mCurrentPrice, LadderView.FeedbackPriceType.DragReviseDrag);

        //start vibration
        Vibrator v = (Vibrator) ladder.getContext().getSystemService(Context.VIBRATOR_SERVICE);
        // The vibration is skipped when the service is missing or the device has no vibrator.
        if( (v != null) && (v.hasVibrator()) ) {
            // Vibrate for 45 milliseconds
            v.vibrate(45);
        }

    }

    public BuySell getSide() {
        return mSide;
    }

    public Price getStartPrice() {
        return mStartPrice;
    }

    public Price getCurrentPrice() {
        return mCurrentPrice;
    }

    public int getCurrentYPosition() { return mCurrentPosition; }

    /**
     * Repeats the move logic's price lookup for the last recorded Y without a new touch event.
     */
    public void updatePriceHighlight() {
        Price price = mLadder.getPositionPrice(mCurrentPosition);
        // A Y that maps to no price leaves the current price and the highlight unchanged.
        if (price != null) {
            // Highlight the start price once the drag has moved off it
            if (!price.equals(mStartPrice)) {
                mLadder.setHighlightPrice(mStartPrice);
            }
            // Ensure we're not feeding back the same price
            if (!price.equals(mCurrentPrice)) {
                mLadder.setPriceFeedbackPrice(price, LadderView.FeedbackPriceType.DragReviseDrag);
            }
            mCurrentPrice = price;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                int yPosition = (int)(event.getY());
                // Y is stored even when it maps to no price, so updatePriceHighlight can retry
                // there.
                mCurrentPosition = yPosition;
                Price price = mLadder.getPositionPrice(yPosition);
                if (price != null) {
                    // Highlight the start price once the drag has moved off it
                    if (!price.equals(mStartPrice)) {
                        mLadder.setHighlightPrice(mStartPrice);
                    }
                    // Ensure we're not feeding back the same price
                    if (!price.equals(mCurrentPrice)) {
                        mLadder.setPriceFeedbackPrice(price, LadderView.FeedbackPriceType.DragReviseDrag);
                    }

                    mCurrentPrice = price;
                    Range<Integer> ladderVRange = mLadder.getLadderVerticalPlotRange();
                    int speed;
                    // Auto-scroll Up
                    if (yPosition < ladderVRange.start() + mAutoScrollMargin) {
                        // Speed grows from 0 at the margin edge to 16 at the range start; the max
                        // clamps a Y above the start to 16. For example, start 0, margin 100, y=30
                        // gives 70*16/100=11.2, truncated to 11.
                        speed = (int)((((ladderVRange.start() + mAutoScrollMargin) - Math.max(yPosition, ladderVRange.start())) * 16.0f) / mAutoScrollMargin);
                        Log.d(TAG, "onTouch(), [ACTION_MOVE], mAutoScrollMargin: " + mAutoScrollMargin + ", yPos: " + Math.max(yPosition, mAutoScrollMargin) + ", ladderVRange.start() :" + ladderVRange.start() + ", pct: " + speed);
                        mLadder.setDragReviseAutoScroll(speed);
                    }
                    // Auto-scroll Down
                    else if (yPosition > ladderVRange.end() - mAutoScrollMargin) {
                        // Gives a negative speed for downward scrolling. For example, end 1000,
                        // margin 100, y=950 gives -50*16/100=-8. Y is not clamped here, so a Y
                        // past the end gives a magnitude above 16.
                        speed = (int)(((ladderVRange.end() - mAutoScrollMargin) - yPosition) * 16.0f / mAutoScrollMargin);
                        Log.d(TAG, "onTouch(), [ACTION_MOVE], mAutoScrollMargin: " + mAutoScrollMargin + ", yPos: " + yPosition + ", ladderVRange.start() :" + ladderVRange.start() + ", pct: " + speed);
                        mLadder.setDragReviseAutoScroll(speed);
                    }
                    else {
                        // Between the two edge zones the speed is set to 0, which stops the
                        // scroll.
                        mLadder.setDragReviseAutoScroll(0);
                    }

                    mLadder.invalidate();
                }
                // A move is consumed even when no price was found.
                return true;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                Log.d(TAG, "onTouch(), UP, " + event.toString());
                // Release and cancel pass null here, unlike the 0 used in the middle zone while
                // moving.
                mLadder.setDragReviseAutoScroll(null);
                // Cancel falls through to here too, but only a release submits with the last
                // price reached.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    mLadder.submitRevision(mSide, mStartPrice, mCurrentPrice);
                }
                mLadder.setHighlightPrice(null);
                // Feedback is reset with the zero price and the None type, not with null.
                mLadder.setPriceFeedbackPrice(Price.Zero, LadderView.FeedbackPriceType.None);

                mLadder.invalidate();
                return false;
        }
        // Any other action is consumed without changing the drag.
        return true;
    }
}
