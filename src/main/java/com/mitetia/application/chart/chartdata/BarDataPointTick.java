package com.mitetia.application.chart.chartdata;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;

/**
 * A single trade shown as a bar. Open, high, low, close and value all return the same trade price
 * in ticks, the trade count is always 1, and every setter throws UnsupportedOperationException,
 * since isAggregable reports false.
 */
public final class BarDataPointTick implements IBarDataPoint
{
	public final NDateTime tradeDate, time;

	/**
	 * Holds the tradePrice constructor argument unchanged. The price getters widen it to double,
	 * so a price of 1234 ticks reads as 1234.0.
	 */
	public int tradeTicks;
	public int volume;
	public BuySell side;

	/**
	 * The constructor always overwrites this initial value.
	 */
	public boolean isLive = false;

	/**
	 * The time serves as both open and close time, because a single trade has no duration.
	 */
	public BarDataPointTick(NDateTime tradeDate, NDateTime time, int tradePrice, int volume, BuySell side, boolean isLive)
	{
		this.tradeDate = tradeDate;
		this.time = time;

		this.tradeTicks = tradePrice;
		this.volume = volume;
		this.side = side;

		this.isLive = isLive;
	}

	/**
	 * Get the trading date on which this bar exists.
	 */
	public NDateTime getTradeDate()
	{
		return this.tradeDate;
	}

	/**
	 * Get the time to the precision represented by this bar.
	 * For example, if this bar is aggregated at 1 minute intervals,
	 * then the time indicates the time at which the bin might represent.
	 */
	public NDateTime getTime()
	{
		return this.time;
	}

	/**
	 * Get a general value of the data point. The value can be
	 * any bar element.
	 */
	public double getValue() { return Double.valueOf(this.tradeTicks); }

	/*
	 * OHLC functions.
	 */

	/**
	 * Get the time at close.
	 */
	public NDateTime getCloseTime() { return this.time; }

	/**
	 * Set the time at close.
	 */
	public void setCloseTime(NDateTime time) { throw new UnsupportedOperationException("This data point does not support aggregation."); }

	/**
	 * Get the price at open.
	 */
	public double getOpen() { return Double.valueOf(this.tradeTicks); }

	/**
	 * Set the price at open.
	 */
	public void setOpen(double price) { throw new UnsupportedOperationException("This data point does not support aggregation."); }

	/**
	 * Get the price at high.
	 */
	public double getHigh() { return Double.valueOf(this.tradeTicks); }

	/**
	 * Set the price at high.
	 */
	public void setHigh(double price) { throw new UnsupportedOperationException("This data point does not support aggregation."); }

	/**
	 * Get the price at low.
	 */
	public double getLow() { return Double.valueOf(this.tradeTicks); }

	/**
	 * Set the price at low.
	 */
	public void setLow(double price) { throw new UnsupportedOperationException("This data point does not support aggregation."); }

	/**
	 * Get the price at close.
	 */
	public double getClose() { return Double.valueOf(this.tradeTicks); }

	/**
	 * Set the price at close.
	 */
	public void setClose(double price) { throw new UnsupportedOperationException("This data point does not support aggregation."); }

	/**
	 * Get the volume.
	 */
	public int getVolume() { return this.volume; }

	/**
	 * Set the volume.
	 */
	public void setVolume(int volume) { throw new UnsupportedOperationException("This data point does not support aggregation."); }

	/**
	 * Get the volume at bid.
	 */
	public int getVolumeAtBid()
	{
		// The side must be non-null, or this call throws NullPointerException. A Buy trade counts
		// all of its volume at bid, and any other side counts none here.
		if (this.side.equals(BuySell.Buy))
			return this.volume;
		else
			return 0;
	}

	/**
	 * Set the volume at bid.
	 */
	public void setVolumeAtBid(int volume) { throw new UnsupportedOperationException("This data point does not support aggregation."); }

	/**
	 * Get the volume at offer.
	 */
	public int getVolumeAtOffer()
	{
		// A Sell trade counts all of its volume at offer. A side that is neither Buy nor Sell adds
		// to neither bid nor offer.
		if (this.side.equals(BuySell.Sell))
			return this.volume;
		else
			return 0;
	}

	/**
	 * Set the volume at offer.
	 */
	public void setVolumeAtOffer(int volume) { throw new UnsupportedOperationException("This data point does not support aggregation."); }

	/**
	 * Get the trade count.
	 */
	public int getTradeCount() { return 1; }

	/**
	 * Set the trade count.
	 */
	public void setTradeCount(int count) { throw new UnsupportedOperationException("This data point does not support aggregation."); }

	/**
	 * Get the trades at bid.
	 */
	public int getTradesAtBid()
	{
		// The bid and offer trade counts follow the same side mapping as volume and are 1 or 0.
		// For a Buy, bid is 1 and offer is 0.
		if (this.side.equals(BuySell.Buy))
			return 1;
		else
			return 0;
	}

	/**
	 * Set the trades at bid.
	 */
	public void setTradesAtBid(int count) { throw new UnsupportedOperationException("This data point does not support aggregation."); }

	/**
	 * Get the trades at offer.
	 */
	public int getTradesAtOffer()
	{
		if (this.side.equals(BuySell.Sell))
			return 1;
		else
			return 0;
	}

	/**
	 * Set the trades at offer.
	 */
	public void setTradesAtOffer(int count) { throw new UnsupportedOperationException("This data point does not support aggregation."); }

	/**
	 * Indicates whether the bar is 'live' or not.
	 */
	public boolean isLive() { return this.isLive; }

	/**
	 * Set the live status for the bar.
	 */
	@Override
	public void setIsLive(boolean isLive) { this.isLive = isLive; }

	/**
	 * Indicates whether the bar is aggregable.
	 */
	public boolean isAggregable() { return false; }
}
