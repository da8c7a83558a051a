package com.mitetia.t4android.contract.ladder;

import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.mitetia.api.Market;
import com.mitetia.application.contract.ladder.LadderPriceDisplayMode;
import com.mitetia.application.contract.ladder.pricescale.PriceScale;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.AutoTrackMode;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.util.VBMath;

/**
 * Scrolls the ladder smoothly toward the market center price.
 */
@SuppressWarnings("FieldCanBeLocal")
public class SmoothScroller {

    public static final String TAG = "SmoothScroller";

    private final int mScrollInterval = 300;
    private final int mScrollIntervalRate = 6;
    private long mLastScrollTime = 0;
    private Price mLastBidPrice = null;
    private Price mLastOfferPrice = null;
    private int mScrollDistance = 3;
    private Price mLastScrollScaleCenterPrice = null;
    private ScrollState mLastScrollDirection = ScrollState.Centered;

    private LadderView mLadder;
    private Handler mHandler;
    private boolean mScrolling = false;
    private Price mCenterPrice;

    SmoothScroller(LadderView ladderView) {
        mLadder = ladderView;
        // new Handler() binds to the calling thread's looper, so the ticks run on that thread.
        mHandler = new Handler();

        DisplayMetrics displayMetrics = mLadder.getContext().getResources().getDisplayMetrics();
        mScrollDistance = (int)(mScrollDistance * displayMetrics.density + 0.5f);
    }

    /**
     * Reschedules itself every 50 ms while scrolling. The flag is checked again after the tick
     * because Scroll can call stopScroll. A post already queued when scrolling stops runs once and
     * does nothing.
     */
    private final Runnable mScrollAction = new Runnable() {
        public void run() {
            if (mScrolling) {
                onScrollTick();
            }
            if (mScrolling) {
                mHandler.postDelayed(mScrollAction, 50);
            }
        }
    };

    void startScroll() {
        // Prevents a second chain of posts running in parallel.
        if (mScrolling) return;
        mScrolling = true;
        mHandler.postDelayed(mScrollAction, 50);
    }

    void stopScroll() {
        mScrolling = false;
    }

    private void onScrollTick() { Scroll(false); }

    public enum ScrollState {
        Up(-1),
        Centered(0),
        Down(1);

        private final int value;
        ScrollState(int value) { this.value = value; }
        public int getValue() { return value; }
    }

    /**
     * Scroll a few pixels at a time toward the market center price, at most once per
     * scroll interval unless the interval is ignored.
     */
    public void Scroll(boolean ignoreScrollInterval) {
        try {
            // The setting is read on every call, so leaving Smooth mode stops the timer on the
            // next tick.
            if (AppSettings.instance.Contract.AutoTrack != AutoTrackMode.Smooth) {
                stopScroll();
                return;
            }
            // Nothing to track until UpdateCenter has supplied a non-null price.
            if (mCenterPrice == null) return;

            long time = System.nanoTime() / 1000000;
            // Ticks arrive every 50 ms, but the ladder moves at most once per 300 ms unless the
            // caller ignores the interval.
            if (ignoreScrollInterval || (time > mLastScrollTime + mScrollInterval)) {
                mLastScrollTime = time;

                PriceScale priceScale = mLadder.getPriceScale();

                // don't scroll in Pit ladder mode
                if (mLadder.getLadderProperties().PriceDisplay == LadderPriceDisplayMode.Pit) return;

                // The step is never larger than one row. For example, 3 dp at density 2.0 is 6 px.
                int scrollDistance = Math.min(mLadder.getRowHeight(), mScrollDistance);
                int priceScaleIntervalSize = priceScale.getIntervalSize();

                // compute signed distance in pixels between price scale center and current market center price
                Price centerPrice = priceScale.getVisCenterPrice();
                int centerPriceVisOffset = priceScale.getVisOffset();
                long ticksFromCenter =
                        centerPrice.subtract(mCenterPrice).toWholeIncrements(priceScale.getMarket());
                long remainder = centerPriceVisOffset;
                // Pixel distance from target to scale center. For example, 2 ticks, an interval of
                // 20 and a vis offset of 5 give 5 + 40 = 45, and a magnitude of -45.
                long offset = remainder + (ticksFromCenter * priceScaleIntervalSize);
                long offsetMagnitude = offset * -1;

                if (offsetMagnitude > 0 && (mLastScrollDirection == ScrollState.Up) &&
                        (centerPrice == mLastScrollScaleCenterPrice) && (centerPriceVisOffset != 0)) {
                    // if last scroll was up, don't let scroller cross the mark from above
                    offsetMagnitude = (priceScaleIntervalSize - Math.abs(centerPriceVisOffset)) * -1;
                } else if (offsetMagnitude < 0 && (mLastScrollDirection == ScrollState.Down) &&
                        (centerPrice == mLastScrollScaleCenterPrice) && (centerPriceVisOffset != 0)) {
                    // if last scroll was down, don't let scroller cross the mark from below
                    offsetMagnitude = priceScaleIntervalSize - Math.abs(centerPriceVisOffset);
                }

                // don't scroll past the next interval boundary
                if (Math.abs(offsetMagnitude) % priceScaleIntervalSize != 0) {
                    // The step is cut to land on the next boundary. With magnitude 45 and interval
                    // 20, the remainder is 5, so the step is min(6, 5) = 5.
                    long absMag = Math.abs(offsetMagnitude) % priceScaleIntervalSize;
                    int absMagInt = VBMath.CInt(absMag);
                    scrollDistance = Math.min(scrollDistance, absMagInt);
                }

                // scroll to keep pace with market center price
                if (offsetMagnitude > 0) {
                    mLadder.scrollDisplay(PriceScale.ScrollUnit.Pixels, scrollDistance);

                    // reset to centered state when we scroll to target price
                    Price newScalePrice = priceScale.getVisCenterPrice();
                    // Centered clears the guard above, so the next call uses the full offset
                    // again.
                    if ((offset > 0) && (mLastScrollDirection == ScrollState.Down) &&
                            (newScalePrice != mLastScrollScaleCenterPrice)) {
                        mLastScrollDirection = ScrollState.Centered;
                    } else {
                        mLastScrollDirection = ScrollState.Down;
                        mLastScrollScaleCenterPrice = newScalePrice;
                    }
                } else if (offsetMagnitude < 0) {
                    mLadder.scrollDisplay(PriceScale.ScrollUnit.Pixels, -scrollDistance);

                    // reset to centered state when we scroll to target price
                    Price newScalePrice = priceScale.getVisCenterPrice();
                    if ((offset < 0) && (mLastScrollDirection == ScrollState.Up) &&
                            (newScalePrice != mLastScrollScaleCenterPrice)) {
                        mLastScrollDirection = ScrollState.Centered;
                    } else {
                        mLastScrollDirection = ScrollState.Up;
                        mLastScrollScaleCenterPrice = newScalePrice;
                    }
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "Scroll(), Error.", ex);
        }
    }

    /**
     * Sampled from the market update feed; nudges or recenters the display as the
     * market center price moves.
     */
    void UpdateCenter(Market market, Price centerPrice, Price bidPrice, Price offerPrice,
                       boolean isCentered) {
        // The first non-null center price forces a recenter.
        if (mCenterPrice == null && centerPrice != null) {
            mCenterPrice = centerPrice;
            isCentered = true;
        }

        // grab position of current scale center relative to target price
        PriceScale priceScale = mLadder.getPriceScale();
        int ticksFromLastCenter = 0;
        int ticksFromNewCenter = 0;
        // A null offset from the scale is stored as 0 ticks but never satisfies the nudge test below.
        Integer ticksFromLastCenterNull = priceScale.priceOffset(mCenterPrice);
        if (ticksFromLastCenterNull != null) {
            ticksFromLastCenter = ticksFromLastCenterNull;
        }
        Integer ticksFromNewCenterNull = priceScale.priceOffset(centerPrice);
        if (ticksFromNewCenterNull != null) {
            ticksFromNewCenter = ticksFromNewCenterNull;
        }

        // smooth-scroll if markets bid/offer set stepped away from previous set,
        // unless we jumped a tick or more this frame
        if (!isCentered &&
                (ticksFromLastCenterNull != null) && (ticksFromNewCenterNull != null) &&
                (ticksFromLastCenter == 0) && (ticksFromNewCenter == 0) &&
                (((bidPrice != null) && !bidPrice.equals(mLastBidPrice)) ||	// scroll if bid or offer has changed
                        ((offerPrice != null) && !offerPrice.equals(mLastOfferPrice)))) {
            // Only for small moves: both old and new centers sit on the scale center and the bid
            // or offer changed. The Down state then arms the crossing guard in Scroll.
            mLadder.scrollDisplay(PriceScale.ScrollUnit.Pixels, mScrollDistance);
            mLastScrollDirection = ScrollState.Down;
            mLastScrollScaleCenterPrice = priceScale.getVisCenterPrice();
        }

        // recenter the display on the new center price
        if (isCentered) {
            mLadder.centerDisplay(centerPrice);
        }
        // Null is stored as null, so the next non-null price runs the first-price branch above.
        mCenterPrice = centerPrice;
        mLastBidPrice = bidPrice;
        mLastOfferPrice = offerPrice;
    }
}
