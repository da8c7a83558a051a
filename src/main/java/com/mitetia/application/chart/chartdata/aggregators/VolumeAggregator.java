/*
 * Builds volume bars: each trade or bar is poured into the bar being filled until that bar's
 * volume reaches the interval's Period, and any excess spills into new bars. addTrade and addBar
 * share mPreviousBar, the bar being filled, which is seeded from the series' last point on first
 * use so aggregation carries on from history already in the series. Each pass of their do/while
 * loop either tops up that bar or adds a new one, and the loop repeats while volume is left over.
 * Settlements and mode changes go straight to the series.
 */
package com.mitetia.application.chart.chartdata.aggregators;

import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.ChartInterval;
import com.mitetia.application.chart.SessionTimeRange;
import com.mitetia.application.chart.chartdata.BarDataPoint;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.chartdata.MarketModeDataPoint;
import com.mitetia.application.chart.chartdata.SettlementDataPoint;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BidOffer;
import com.mitetia.definitions.priceconversion.Price;

public class VolumeAggregator implements IAggregator
{
	private final BarDataSeries mSeries;
	private final BarInterval mBarInterval;
	private final SessionTimeRange mSession;
	/**
	 * The bar being filled; once its volume reaches Period it counts as full and the next volume
	 * opens a new bar.
	 */
	private IBarDataPoint mPreviousBar = null;

	public VolumeAggregator(BarDataSeries series)
	{
		super();
		mSeries = series;
		mBarInterval = series.getArgs().Interval;
		mSession = series.getArgs().Session;
	}

	@Override
	public void addTrade(NDateTime tradeTime, Price price, int volume, BidOffer bidOffer,
		NDateTime tradeDate, boolean isLive)
	{
		NDateTime closeTime = tradeTime;

		// Trades outside the session range are dropped before any state changes, so they neither
		// open nor extend a bar.
		if (!mSession.contains(tradeTime))
		{
			return;
		}

		// Adopt the series' last bar so a partly filled bar loaded from history keeps filling; on
		// an empty series this stays null and the loop takes part 1.
		if (mPreviousBar == null)
		{
			IBarDataPoint lastBar = mSeries.getLast();
			if (lastBar != null)
			{
				mPreviousBar = lastBar;
			}
		}

		int freeVolume;

		do
		{
			freeVolume = 0;

			if (mPreviousBar == null)
				// part 1 - there is no previous bar => first bar created
			{
				// Only a Volume interval caps the first bar at Period; for other intervals the
				// whole trade goes into it.
				if (mBarInterval.Interval == ChartInterval.Volume)
				{
					if (volume > mBarInterval.Period)
					{
						freeVolume = volume - mBarInterval.Period;
						volume = mBarInterval.Period;
					}
				}

				mPreviousBar = BarDataPoint.CreateBar(
					tradeDate, closeTime, closeTime, price, price, price, price,
					volume, bidOffer.equals(BidOffer.Bid) ? volume : 0, bidOffer.equals(BidOffer.Offer) ? volume : 0,
					1, bidOffer.equals(BidOffer.Bid) ? 1 : 0, bidOffer.equals(BidOffer.Offer) ? 1 : 0, isLive);
				mSeries.AddDataPoint(mPreviousBar);
			}
			else // part 2 - a previous bar does exist
			{
				// A bar is full once its volume is at least Period: with Period 100, a bar at 100
				// is full and a bar at 99 still takes volume.
				boolean previousBarIsNotFull = mPreviousBar.getVolume() < mBarInterval.Period;

				// The close time never moves behind the open bar's time, and when a new bar must
				// follow a full one at that same time 1 ms is added, so split pieces of one trade
				// land 1 ms apart.
				if (closeTime.isBefore(mPreviousBar.getTime()))
					closeTime = mPreviousBar.getTime();

				if (!previousBarIsNotFull && closeTime.equals(mPreviousBar.getTime()))
				{
					closeTime = closeTime.AddMilliseconds(1);
				}

				// Top the open bar up exactly to Period and carry the rest to the next pass. With
				// Period 100, an open bar at 70 and a trade of 250: 30 fills the bar, then passes
				// add bars of 100, 100 and 20.
				if (previousBarIsNotFull && mPreviousBar.getVolume() + volume > mBarInterval.Period)
				{
					freeVolume = volume - (mBarInterval.Period - mPreviousBar.getVolume());
					volume = mBarInterval.Period - mPreviousBar.getVolume();
				}
				else if (!previousBarIsNotFull && volume > mBarInterval.Period)
				{
					// With a full open bar, a new bar takes at most Period and the rest waits for
					// the next pass.
					freeVolume = volume - mBarInterval.Period;
					volume = mBarInterval.Period;
				}

				if (previousBarIsNotFull)
				{
					// A bar that can't be changed in place is replaced by an aggregable bar built
					// from it, which is added to the series; the setters below update that bar.
					if (mPreviousBar != null && !mPreviousBar.isAggregable())
					{
						mPreviousBar = BarDataPoint.CreateAggregableBar(mPreviousBar);
						mSeries.AddDataPoint(mPreviousBar);
					}

					// High and low widen to include the price, close becomes the price, and
					// bid/offer totals grow on the side the trade hit. Each pass counts as one
					// trade, so a trade split over several bars adds one to the trade count of
					// each.
					mPreviousBar.setCloseTime(closeTime);
					mPreviousBar.setHigh(Math.max(mPreviousBar.getHigh(), price.getDoubleValue()));
					mPreviousBar.setLow(Math.min(mPreviousBar.getLow(), price.getDoubleValue()));
					mPreviousBar.setClose(price.getDoubleValue());
					mPreviousBar.setVolume(mPreviousBar.getVolume() + volume);
					mPreviousBar.setVolumeAtBid(mPreviousBar.getVolumeAtBid() + (bidOffer.equals(BidOffer.Bid) ? volume : 0));
					mPreviousBar.setVolumeAtOffer(mPreviousBar.getVolumeAtOffer() + (bidOffer.equals(BidOffer.Offer) ? volume : 0));
					mPreviousBar.setTradeCount(mPreviousBar.getTradeCount() + 1);
					mPreviousBar.setTradesAtBid(mPreviousBar.getTradesAtBid() + (bidOffer.equals(BidOffer.Bid) ? 1 : 0));
					mPreviousBar.setTradesAtOffer(mPreviousBar.getTradesAtOffer() + (bidOffer.equals(BidOffer.Offer) ? 1 : 0));
					mPreviousBar.setIsLive(isLive);
					// No point was added, so the series is told this bar changed in place.
					mSeries.dataPointUpdated(mPreviousBar);
				}
				else
				{
					// The full bar is being left behind, so it stops being marked live before the
					// new bar takes over.
					if (mPreviousBar != null && mPreviousBar.isLive())
					{
						mPreviousBar.setIsLive(false);
						mSeries.dataPointUpdated(mPreviousBar);
					}
					mPreviousBar = BarDataPoint.CreateBar(
						tradeDate, closeTime, closeTime, price, price, price, price,
						volume, bidOffer.equals(BidOffer.Bid) ? volume : 0, bidOffer.equals(BidOffer.Offer) ? volume : 0,
						1, bidOffer.equals(BidOffer.Bid) ? 1 : 0, bidOffer.equals(BidOffer.Offer) ? 1 : 0, isLive);
					mSeries.AddDataPoint(mPreviousBar);
				}
			}

			// Leftover volume becomes the next pass's volume at the same price and side.
			if (freeVolume > 0)
				volume = freeVolume;
		}
		while (freeVolume > 0);
	}

	@Override
	public void addBar(
		NDateTime tradeTime, NDateTime closeTime,
		Price open, Price high, Price low, Price close,
		int volume, int volumeAtBid, int volumeAtOffer, int tradeCount,
		int tradesAtBid, int tradesAtOffer, NDateTime tradeDate, boolean isLive)
	{
		// Converts the prices to doubles and reuses the double overload.
		addBar(tradeTime, closeTime, open.getDoubleValue(), high.getDoubleValue(), low.getDoubleValue(), close.getDoubleValue(),
			volume, volumeAtBid, volumeAtOffer, tradeCount, tradesAtBid, tradesAtOffer,
			tradeDate, isLive);
	}

	@Override
	public void addBar(
		NDateTime tradeTime, NDateTime closeTime,
		double open, double high, double low, double close,
		int volume, int volumeAtBid, int volumeAtOffer, int tradeCount,
		int tradesAtBid, int tradesAtOffer, NDateTime tradeDate, boolean isLive)
	{
		// Same seeding of the open bar from the series' last point as in addTrade.
		if (mPreviousBar == null)
		{
			IBarDataPoint lastBar = mSeries.getLast();
			if (lastBar != null)
			{
				mPreviousBar = lastBar;
			}
		}

		int freeVolume;

		do
		{
			freeVolume = 0;

			if (mPreviousBar == null)
			// part 1 - there is no previous bar => first bar created
			{
				if (mBarInterval.Interval == ChartInterval.Volume)
				{
					if (volume > mBarInterval.Period)
					{
						freeVolume = volume - mBarInterval.Period;
						volume = mBarInterval.Period;
					}
				}

				mPreviousBar = BarDataPoint.CreateBar(
					tradeDate, tradeTime, closeTime, open, high, low, close,
					volume, volumeAtBid, volumeAtOffer, tradeCount, tradesAtBid, tradesAtOffer, isLive);

				mSeries.AddDataPoint(mPreviousBar);
			}
			else // part 2 - a previous bar does exist
			{
				// Same fill rule and time nudging as addTrade, but on tradeTime: it sets the
				// merged bar's close time and both times of any new bar, while the incoming
				// closeTime is used only for a first bar in part 1.
				boolean previousBarIsNotFull = mPreviousBar.getVolume() < mBarInterval.Period;

				if (tradeTime.isBefore(mPreviousBar.getTime()))
					tradeTime = mPreviousBar.getTime();

				if (!previousBarIsNotFull && tradeTime.equals(mPreviousBar.getTime()))
				{
					tradeTime = tradeTime.AddMilliseconds(1);
				}

				if (previousBarIsNotFull && mPreviousBar.getVolume() + volume > mBarInterval.Period)
				{
					freeVolume = volume - (mBarInterval.Period - mPreviousBar.getVolume());
					volume = mBarInterval.Period - mPreviousBar.getVolume();
				}
				else if (!previousBarIsNotFull && volume > mBarInterval.Period)
				{
					freeVolume = volume - mBarInterval.Period;
					volume = mBarInterval.Period;
				}

				if (previousBarIsNotFull)
				{
					if (mPreviousBar != null && !mPreviousBar.isAggregable())
					{
						mPreviousBar = BarDataPoint.CreateAggregableBar(mPreviousBar);
						mSeries.AddDataPoint(mPreviousBar);
					}

					mPreviousBar.setCloseTime(tradeTime);
					// High and low merge with the incoming bar's range, close takes the incoming
					// close, and the counts add up field by field.
					mPreviousBar.setHigh(Math.max(mPreviousBar.getHigh(), high));
					mPreviousBar.setLow(Math.min(mPreviousBar.getLow(), low));
					mPreviousBar.setClose(close);
					mPreviousBar.setVolume(mPreviousBar.getVolume() + volume);
					mPreviousBar.setVolumeAtBid(mPreviousBar.getVolumeAtBid() + volumeAtBid);
					mPreviousBar.setVolumeAtOffer(mPreviousBar.getVolumeAtOffer() + volumeAtOffer);
					mPreviousBar.setTradeCount(mPreviousBar.getTradeCount() + tradeCount);
					mPreviousBar.setTradesAtBid(mPreviousBar.getTradesAtBid() + tradesAtBid);
					mPreviousBar.setTradesAtOffer(mPreviousBar.getTradesAtOffer() + tradesAtOffer);
					mPreviousBar.setIsLive(isLive);

					mSeries.dataPointUpdated(mPreviousBar);
				}
				else
				{
					if (mPreviousBar != null && mPreviousBar.isLive())
					{
						mPreviousBar.setIsLive(false);
						mSeries.dataPointUpdated(mPreviousBar);
					}

					mPreviousBar = BarDataPoint.CreateBar(
						tradeDate, tradeTime, tradeTime, open, high, low, close,
						volume, volumeAtBid, volumeAtOffer, tradeCount, tradesAtBid, tradesAtOffer, isLive);
					mSeries.AddDataPoint(mPreviousBar);
				}
			}

			// Bars split off the remainder are flat at the close price and carry no trades, so
			// tradeCount and the bid/offer totals are counted only once.
			if (freeVolume > 0)
			{
				open = high = low = close;
				volume = freeVolume;
				tradeCount = 0;
				volumeAtBid = 0;
				volumeAtOffer = 0;
				tradesAtBid = 0;
				tradesAtOffer = 0;
			}
		}
		while (freeVolume > 0);
	}

	@Override
	public void addSettlement(SettlementDataPoint settlement)
	{
		mSeries.addSettlement(settlement);
	}

	@Override
	public void addModeChange(MarketModeDataPoint modeChange)
	{
		mSeries.addModeChange(modeChange);
	}
}
