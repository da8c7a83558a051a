package com.mitetia.application.contract.ladder.pricescale;

import com.mitetia.Log;
import com.mitetia.api.Market;
import com.mitetia.api.accounts.PositionWorkingOrders;
import com.mitetia.application.contract.ladder.DepthSnapshot;
import com.mitetia.application.contract.ladder.PriceHighlight;
import com.mitetia.application.settings.AutoTrackMode;
import com.mitetia.definitions.ImpliedPriceType;
import com.mitetia.definitions.priceconversion.IMarketConversion;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.util.Range;

import java.math.BigDecimal;

/**
 * Maps between scale indexes and pixel positions. A view is a center index plus a pixel scroll
 * offset; subclasses decide which price each index stands for.
 */
public abstract class PriceScale {

    private static final String TAG = "ChartPriceScale";

    public enum ScrollUnit {
		Pixels,
		Rows,
		Pages,
	}

	private int mScaleCenter = 0;
	/**
	 * Added to every row position; commitScrollPosition folds whole rows of it into mScaleCenter.
	 */
	private int mScrollOffset = 0;
	private final boolean mIsPlaceholder;
    private com.mitetia.util.Range<Integer> mPlotRange = Range.empty();
	private int mIntervalSize = 18;
	private final IMarketConversion mMarket;

    public PriceScale(boolean isPlaceholder, IMarketConversion market, com.mitetia.util.Range<Integer> plotRange, int intervalSize) {
		mIsPlaceholder = isPlaceholder;
        mMarket = market;
        mPlotRange = plotRange;
        mIntervalSize = intervalSize;
    }

    /**
     * An empty plot range becomes one row, 0 to intervalSize. A null market gives a placeholder on
     * Market.Empty, and a cached market's scale is also a placeholder.
     */
    public static PriceScale createPriceScale(Market market, com.mitetia.util.Range<Integer> plotRange, int intervalSize, AutoTrackMode depthIntervalMode) {
        if (plotRange.isEmpty()) {
            plotRange = new Range<Integer>(0, intervalSize);
        }
		if (market == null) {
			return new LadderPriceScale(true, Market.Empty, plotRange, intervalSize);
		}
        else if (depthIntervalMode == AutoTrackMode.Depth) {
            return new DepthPriceScale(market.isCachedMarket(), market, plotRange, intervalSize);
        } else {
            return new LadderPriceScale(market.isCachedMarket(), market, plotRange, intervalSize);
        }
    }

    /**
     * True when the scale can stay. A null or cached market fits only a placeholder. Otherwise, a
     * placeholder, a different market ID, or a depth/ladder type that differs from
     * depthIntervalMode needs a new scale.
     */
    public static boolean checkPriceScale(PriceScale scale, Market market, com.mitetia.util.Range<Integer> plotRange, int intervalSize, AutoTrackMode depthIntervalMode) {
        if (market == null || market.isCachedMarket()) {
            return scale.mIsPlaceholder;
        }

        if (scale.mIsPlaceholder
            || !scale.mMarket.getMarketID().equals(market.getMarketID())
            || (depthIntervalMode == AutoTrackMode.Depth && !(scale instanceof DepthPriceScale)) // Market mode requested doesn't match scale value
            || (depthIntervalMode != AutoTrackMode.Depth && (scale instanceof DepthPriceScale))) { // Market mode requested doesn't match scale value
                Log.d(TAG, "checkPriceScale(),  isPlaceHolder: " + scale.mIsPlaceholder+ ", market: " + market);
                Log.d(TAG, "                   markets differ: " + !scale.mMarket.getMarketID().equals(market.getMarketID()));
                Log.d(TAG, "                   <> depth scale: " + ((depthIntervalMode == AutoTrackMode.Depth && !(scale instanceof DepthPriceScale)) || (depthIntervalMode != AutoTrackMode.Depth && (scale instanceof DepthPriceScale))));
                return false;
        }
        return true;
    }

    public final IMarketConversion getMarket() {
		return mMarket;
	}

    public final int getIntervalSize() {
        return mIntervalSize;
    }

	public final void setIntervalSize(int value) {
		mIntervalSize = value;
	}

    public final com.mitetia.util.Range<Integer> getPlotRange() {
        return mPlotRange;
    }

    public final void setPlotRange(com.mitetia.util.Range<Integer> value) {
        mPlotRange = value;
    }

	protected final int getScaleCenter() {
		return mScaleCenter;
	}

	/**
	 * Returns the true center-of-plot price with respect to current scroll offset 
	 */
	public final Price getVisCenterPrice() {
		// Scroll counts only in whole rows, truncated toward zero: scroll -40 with interval 18
		// moves the center by -2.
		double whole = Math.abs(mScrollOffset) / (float) mIntervalSize;
		double full = Math.floor(whole);
		double val = full * (mScrollOffset < 0 ? -1 : 1);
		BigDecimal bd = new BigDecimal((double) mScaleCenter + val);
		return Price.fromIncrements(mMarket, bd).round(mMarket);		
	}

	public final int getVisOffset() {
		// The remainder keeps the scroll's sign: -40 % 18 is -4.
		return mScrollOffset % mIntervalSize;
	}

	/**
	 * Centers the scale on the specified price
	 * @return returns offset change in pixels
     */
	public int centerOnPrice(Price price) {
		Integer increments;
		if ((increments = price.toIncrements(mMarket).intValue()) != null) {
			return centerOnPriceIncrements(increments);
		}
		mScaleCenter = 0;
		mScrollOffset = 0;
		return 0;
	}

	/**
	 * Centers the scale on the specified price
	 * @param increments - the price as increments
     * @return returns offset change in pixels
     */
	public int centerOnPriceIncrements(int increments) {
		// Pixel shift caused by recentering, including the dropped scroll: center 100, target 103,
		// interval 18, scroll 6 gives ((100-103)*18+6)*-1 = 48.
		int newOffset = ((mScaleCenter - increments) * mIntervalSize + mScrollOffset) * -1;
		mScaleCenter = increments;
		mScrollOffset = 0;
		return newOffset;
	}

	/**
	 * Pages moves by the plot range height in pixels. This never changes mScaleCenter.
	 */
	public final void scrollScale(ScrollUnit unit, int amount) {
		switch (unit) {
			case Pixels:
				mScrollOffset += amount;
				break;
			case Rows:
				mScrollOffset += (amount * mIntervalSize);
				break;
			case Pages:
                mScrollOffset += (amount * (mPlotRange.end() - mPlotRange.start()));
				break;
		}
	}

	/**
	 * Gets the visible scale prices as a range of prices, ie. the scale drawing range offset by
     * the visible pixel offset
	 */
    public com.mitetia.util.Range<Price> getVisibleScalePriceRange() {
        return getPriceRangeForPlotRange(mPlotRange);
    }

    /**
     * Gets the visible scale prices as a range of prices, ie. the scale drawing range offset by
     * the visible pixel offset
     */
    public com.mitetia.util.Range<Price> getPriceRangeForPlotRange(com.mitetia.util.Range<Integer> plotRange) {
        // With start below end, the start gives the larger index, so max and min are passed
        // reversed and then normalized.
        int min = getScaleIndexAtPosition(plotRange.start());
        int max = getScaleIndexAtPosition(plotRange.end());
        return new Range<Price>(Price.fromIncrements(mMarket, max), Price.fromIncrements(mMarket, min)).normalized();
    }

	/**
	 *  Gets the used price indexes from the scale
	 *  @return a normalised range of indexes
	 */
	public com.mitetia.util.Range<Integer> getPriceIndexRangeForPlotRange(com.mitetia.util.Range<Integer> plotRange) {
		int min = getScaleIndexAtPosition(plotRange.start());
		int max = getScaleIndexAtPosition(plotRange.end());
		return new Range<Integer>(max, min).normalized();
	}

	/**
	 * Returns the drawing position where the specified price lies, offset by the visible pixel offset
	 * @return returns null if price is null.
     */
	public Integer priceOffset(Price price) {
		if (price == null) {
			return null;
		}
		Integer inc = price.toIncrements(mMarket).intValue();
		// The price's increment count is taken as its scale index.
		return ((mScaleCenter - inc) * mIntervalSize + mScrollOffset) * -1;
	}

	/**
	 * Finds the price row plot range, normalised, based on the current interval size
	 */
    public com.mitetia.util.Range<Integer> getPlotRangeForPrice(Price price) {
        // Ensure plot range is set.
        if (mPlotRange.isEmpty()) {
            Log.e(TAG, "getPlotRangeForPrice(), Plot range not set.");
            return Range.empty();
        }

        Integer pos;
        if ((pos = getIndexPosition(price.toWholeIncrements(mMarket))) != null) {
            // A row spans intervalSize pixels around pos: interval 18 gives pos-9 to pos+8, and
            // interval 17 gives pos-8 to pos+8.
            int shift = (int) Math.floor(mIntervalSize / 2F);
            return new Range<Integer>(pos - shift, pos - (mIntervalSize + 1) % 2 + shift);
        } else {
            return Range.empty();
        }
    }

    /**
     * Gets the price at the zero-based position specified
     */
    public Price getPriceAtPosition(int position) {
        // Ensure plot range is set.
        if (mPlotRange.isEmpty()) {
            Log.e(TAG, "getScaleIndexAtPosition(), Plot range not set.");
            return Price.Zero;
        }

        final int centerTrue = (int) Math.ceil((mPlotRange.start() +  mPlotRange.end()) / 2F);
        // Same mapping as getScaleIndexAtPosition.
        int priceIndex = mScaleCenter + (int) Math.ceil(((centerTrue + mScrollOffset - position - Math.floor(mIntervalSize / 2.0)) / (float) mIntervalSize));
        return this.getPriceForScaleIndex(priceIndex);
    }

    /**
     * Gets the price at the zero-based position specified, as number of increments
     */
    public int getPriceIncrementsAtPosition(int position) {
        // Ensure plot range is set.
        if (mPlotRange.isEmpty()) {
            Log.e(TAG, "getScaleIndexAtPosition(), Plot range not set.");
            return 0;
        }

        final int centerTrue = (int) Math.ceil((mPlotRange.start() +  mPlotRange.end()) / 2F);
        int priceIndex = mScaleCenter + (int) Math.ceil(((centerTrue + mScrollOffset - position - Math.floor(mIntervalSize / 2.0)) / (float) mIntervalSize));
        return this.getPriceIncrementForScaleIndex(priceIndex);
    }

	protected final void setScaleCenter(int index) {
		mScaleCenter = index;
	}

	protected final int getScrollOffset() {
		return mScrollOffset;
	}

	protected final void setScrollOffset(int value) {
		mScrollOffset = value;
	}

	/**
	 * Finds the real price row position, including scroll offset. Does not check whether the position is within the plot range.
	 * @param value - An index price
	 */
	protected Integer getIndexPosition(Integer value) {
		// Ensure plot range is set.
		if (mPlotRange.isEmpty()) {
			Log.e(TAG, "getIndexPosition(), Plot range not set.");
			// With no plot range this returns 0, not null.
			return 0;
		}

		// Index mScaleCenter lands on the rounded-up plot midpoint, and each index above it is
		// intervalSize pixels smaller. For example, with plot 0 to 199, interval 18, center 50 and
		// scroll 0, index 52 sits at 100 - 36 = 64.
		if (value == null) {
			return null;
		} else {
			// Anchor value:  The center of the plot
			final double centerTrue = Math.ceil((mPlotRange.start() + mPlotRange.end()) / 2F);

			// Price difference from scale center to value center
			int diff = (value - mScaleCenter) * mIntervalSize;

			// Return pixel offset position of the requested value
			return (int) centerTrue + -1 * diff + mScrollOffset;
		}
	}

	// Doesn't check whether the position is out of bounds.
	protected int getScaleIndexAtPosition(int viewPos) {
		// Ensure plot range is set.
		if (mPlotRange.isEmpty()) {
			Log.e(TAG, "getScaleIndexAtPosition(), Plot range not set.");
			return 0;
		}

		final int centerTrue = (int) Math.ceil((mPlotRange.start() +  mPlotRange.end()) / 2F);
		// Inverse of getIndexPosition, rounding so each row owns intervalSize pixels. For example,
		// with plot 0 to 199 (midpoint 100), interval 18 and scroll 0, positions 91 to 108 give
		// mScaleCenter, 90 gives one index higher, and 109 one lower.
		return mScaleCenter + (int) Math.ceil(((centerTrue + mScrollOffset - viewPos - Math.floor(mIntervalSize / 2.0)) / (float) mIntervalSize));
	}

	/**
	 * Returns the drawing position range containing the specified value, offset by the visible pixel offset
	 * @return returns an empty range if value is null.
     */
	private com.mitetia.util.Range<Integer> getPositionRangeForValue(Integer value) {
		// Ensure plot range is set.
        if (mPlotRange.isEmpty()) {
            Log.e(TAG, "getPositionRangeForValue(), Plot range not set.");
            return Range.empty();
        }

		Integer pos;
		if ((pos = getIndexPosition(value)) != null) {
			// Same span rule as getPlotRangeForPrice.
			int shift = (int)Math.floor(mIntervalSize / 2F);
			return new Range<Integer>(pos - shift, pos - (mIntervalSize + 1) % 2 + shift);
		}
		else {
            return Range.empty();
		}
	}

    /**
     * Given a value, finds a normalised range of positions, taking into account scroll offset, in
     * which it lies, with respect to current interval size
     */
    public com.mitetia.util.Range<Integer> getIndexPositionRange(Integer value) {
        // Ensure plot range is set.
        if (mPlotRange.isEmpty()) {
            Log.e(TAG, "getIndexPositionRange(), Plot range not set.");
            return Range.empty();
        }

        Integer pos;
        if ((pos = getIndexPosition(value)) != null) {
            int shift = (int) Math.floor(mIntervalSize / 2F);
            return new Range<Integer>(pos - shift, pos - (mIntervalSize + 1) % 2 + shift);
        }

        return Range.empty();
    }

	/**
	 * Returns the drawing position range containing the values range specified, offset by the visible pixel offset
	 * @param values - A normalised value range
	 */
	public com.mitetia.util.Range<Integer> getPositionRangeForValueRange(com.mitetia.util.Range<Integer> values) {
		// Ensure plot range is set.
        if (mPlotRange.isEmpty()) {
            Log.e(TAG, "getPositionRangeForValueRange(), Plot range not set.");
            return Range.empty();
        }

		return getPositionRangeForValue(values.end())
            .expanded(getPositionRangeForValue(values.start()));
	}

	/** Commits scroll pos to simply center index.
	 *
	 */
	public void commitScrollPosition() {
		// Folds whole rows of scroll into the center and keeps the signed remainder, leaving every
		// row where it was: scroll -40 with interval 18 gives center -2 and scroll -4.
		final int pixels = mScrollOffset;
		int mult = pixels < 0 ? -1 : 1;
		double floor = Math.floor(Math.abs(pixels) / (float) mIntervalSize);
		mScaleCenter += (int) (floor * mult);
		mScrollOffset = pixels % mIntervalSize;
	}

    public abstract boolean getIsDepthScale();

    public abstract Price getPriceForScaleIndex(int index);

    public abstract int getPriceIncrementForScaleIndex(int index);
    
    public abstract Integer getPriceIndex(Price price);

	/**
	 * Updates depth prices.
	 * Returns true if bound pool should be re-bound. False otherwise.
	 * Only DepthPriceScale will do this.
	 */
    public boolean updateDepthPrices(DepthSnapshot depthSnapshot, PositionWorkingOrders workingOrders, PriceHighlight priceHighlight, ImpliedPriceType impliedPriceType) {
		// Non-depth scales never need re-binding.
		return false;
	}
}
