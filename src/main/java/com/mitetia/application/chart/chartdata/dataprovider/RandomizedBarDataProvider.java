/*
 * Produces made-up bars without any data feed. getBarData builds them once, on its first call,
 * covering the last four days interval by interval, and the loading methods do nothing.
 * getDataDefinition goes through getBarData, so it also triggers generation.
 */
package com.mitetia.application.chart.chartdata.dataprovider;

import com.mitetia.api.Market;
import com.mitetia.application.chart.chartdata.BarDataPointF;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.chart.markets.ExpiryMarket;
import com.mitetia.datetime.NDateTime;
import com.mitetia.datetime.NTimeSpan;
import com.mitetia.definitions.priceconversion.Price;

import java.util.Random;

public class RandomizedBarDataProvider implements IBarDataProvider
{
	private final DataLoadArgs mDataLoadArgs;
	private BarDataSeries mBarData = null;

	public RandomizedBarDataProvider(DataLoadArgs dataLoadArgs)
	{
		mDataLoadArgs = dataLoadArgs;
	}

	public RandomizedBarDataProvider()
	{
		this(new DataLoadArgs.Builder()
		.setMarket(new ExpiryMarket(Market.Empty))
		.createDataLoadArgs());
	}

	@Override
	public DataLoadArgs args()
	{
		return mDataLoadArgs;
	}

	@Override
	public BarDataSeries getBarData()
	{
		// Built once on the first call. Before that, getDataSource returns null.
		if (mBarData == null)
		{
			Random rnd = new Random();

			// Only the market and bar interval are copied from the args into the generated series.
			mBarData = new BarDataSeries(new DataLoadArgs.Builder()
				.setMarket(mDataLoadArgs.Market)
				.setBarInterval(mDataLoadArgs.Interval)
				.createDataLoadArgs());

			double o, h, l, c;

			// Start four days back, rounded down to an interval boundary; prices start at 1000.
			NDateTime t = NDateTime.now().AddDays(-4);
			t = mDataLoadArgs.Interval.roundDownToInterval(t, NTimeSpan.Zero);

			o = h = l = c = 1000;

			int totalVol;
			int volAtBid, volAtOffer;
			int tradesAtBid, tradesAtOffer;

			while (t.compareTo(NDateTime.now()) < 0)
			{
				volAtBid = volAtOffer = 0;
				tradesAtBid = tradesAtOffer = 0;

				// Draws 0 to 49 trades per interval; with 10 or fewer the interval gets no bar,
				// which leaves gaps.
				int totalTradeCount = rnd.nextInt(50);

				if (totalTradeCount > 10)
				{
					// Each bar opens at the previous bar's close (o = c below), so prices run on
					// across gaps.
					h = l = c = o;

					while (tradesAtBid + tradesAtOffer < totalTradeCount)
					{
						// Even draws go to bid and odd draws to offer, about half each; each trade
						// adds 1 to 50 volume and moves close by -1, 0 or +1 (1000 becomes 999,
						// 1000 or 1001), with high and low following it.
						if (rnd.nextInt(100) % 2 == 0)
						{
							++tradesAtBid;
							volAtBid += rnd.nextInt(50) + 1;
							c = c + rnd.nextInt(3) - 1;
							h = Math.max(h, c);
							l = Math.min(l, c);
						}
						else
						{
							++tradesAtOffer;
							volAtOffer += rnd.nextInt(50) + 1;
							c = c + rnd.nextInt(3) - 1;
							h = Math.max(h, c);
							l = Math.min(l, c);
						}
					}

					totalVol = volAtBid + volAtOffer;

					// When the inner loop ends, totalTradeCount equals tradesAtBid +
					// tradesAtOffer, and totalVol is the sum of both sides.
					BarDataPointF bar = new BarDataPointF(
						t, t, t, Price.of(o), Price.of(h), Price.of(l), Price.of(c),
						totalVol, volAtBid, volAtOffer, totalTradeCount, tradesAtBid, tradesAtOffer,
						false);

					mBarData.AddDataPoint(bar);

					o = c;
				}

				// Step one interval even when no bar was added.
				t = mDataLoadArgs.Interval.addIntervals(t, 1, NTimeSpan.Zero);
			}
		}

		return mBarData;
	}

	@Override
	public DataDefinition getDataDefinition()
	{
		return getBarData().getDataDefinition();
	}

	@Override
	public IDataSource getDataSource()
	{
		return mBarData;
	}

	@Override
	public IBarDataProvider getCustomized(DataLoadArgs args)
	{
		return new RandomizedBarDataProvider(args);
	}

	@Override
	public boolean isLoading()
	{
		return false;
	}

	@Override
	public void loadData(NDateTime from)
	{

	}

	@Override
	public void loadNextTradeDate()
	{

	}
}
