/*
 * Bar provider that serves a fixed series and never loads: the load methods do nothing and
 * isLoading is always false. The series is either built from the given args, built from default
 * empty-market args, or a series supplied by the caller, whose own args are then reported.
 */
package com.mitetia.application.chart.chartdata.dataprovider;

import com.mitetia.api.Market;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.chart.markets.ExpiryMarket;
import com.mitetia.datetime.NDateTime;

public class EmptyBarDataProvider implements IBarDataProvider
{
	private final DataLoadArgs mDataLoadArgs;
	private final BarDataSeries mSeries;

	public EmptyBarDataProvider(DataLoadArgs dataLoadArgs)
	{
		mDataLoadArgs = dataLoadArgs;
		mSeries = new BarDataSeries(dataLoadArgs);
	}

	public EmptyBarDataProvider()
	{
		this(new DataLoadArgs.Builder()
		.setMarket(new ExpiryMarket(Market.Empty))
		.createDataLoadArgs());
	}

	public EmptyBarDataProvider(BarDataSeries barDataSeries)
	{
		mDataLoadArgs = barDataSeries.getArgs();
		mSeries = barDataSeries;
	}

	@Override
	public DataLoadArgs args()
	{
		return mDataLoadArgs;
	}

	@Override
	public BarDataSeries getBarData()
	{
		return mSeries;
	}

	@Override
	public DataDefinition getDataDefinition()
	{
		return mSeries.getDataDefinition();
	}

	/**
	 * The series itself serves as the data source.
	 */
	@Override
	public IDataSource getDataSource()
	{
		return mSeries;
	}

	@Override
	public IBarDataProvider getCustomized(DataLoadArgs args)
	{
		// The passed args are ignored; the result is a fresh provider on default empty-market
		// args, not a copy of this one.
		return new EmptyBarDataProvider();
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
