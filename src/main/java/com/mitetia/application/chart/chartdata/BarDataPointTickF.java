package com.mitetia.application.chart.chartdata;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.priceconversion.Price;

import java.math.BigDecimal;

/**
 * A single trade shown as a bar, with the price kept as a decimal rather than in ticks. Every
 * price getter returns that one value as a double, the trade count is always 1, and every setter
 * throws UnsupportedOperationException, since isAggregable reports false.
 */
public final class BarDataPointTickF implements IBarDataPoint
{
	private final NDateTime tradeDate, time;

	/**
	 * The decimal is taken once at construction and never changes afterwards. Readers get it
	 * through doubleValue, so it can lose precision beyond what a double holds.
	 */
	private BigDecimal tradePrice;

	private int volume;
	private BuySell side;

	private boolean isLive = false;

	public BarDataPointTickF(NDateTime tradeDate, NDateTime time, Price tradePrice, int volume, BuySell side, boolean isLive)
	{
		this.tradeDate = tradeDate;
		this.time = time;

		// tradePrice must be non-null, because its decimal value is read here.
		this.tradePrice = tradePrice.getDecimalValue();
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
	public double getValue() { return this.tradePrice.doubleValue(); }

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
	public double getOpen() { return this.tradePrice.doubleValue(); }

	/**
	 * Set the price at open.
	 */
	public void setOpen(double price) { throw new UnsupportedOperationException("This data point does not support aggregation."); }

	/**
	 * Get the price at high.
	 */
	public double getHigh() { return this.tradePrice.doubleValue(); }

	/**
	 * Set the price at high.
	 */
	public void setHigh(double price) { throw new UnsupportedOperationException("This data point does not support aggregation."); }

	/**
	 * Get the price at low.
	 */
	public double getLow() { return this.tradePrice.doubleValue(); }

	/**
	 * Set the price at low.
	 */
	public void setLow(double price) { throw new UnsupportedOperationException("This data point does not support aggregation."); }

	/**
	 * Get the price at close.
	 */
	public double getClose() { return this.tradePrice.doubleValue(); }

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
