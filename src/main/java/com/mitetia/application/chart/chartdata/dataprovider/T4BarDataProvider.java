/*
 * Bar provider that forwards every call to the host service's chart data, keyed by this provider's
 * DataLoadArgs. It keeps no series of its own, so getBarData asks chart data each time, and
 * getCustomized returns a provider on the same service with new args.
 */
package com.mitetia.application.chart.chartdata.dataprovider;

import com.mitetia.api.T4HostService;
import com.mitetia.api.chartdata.ChartData;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.datetime.NDateTime;

public class T4BarDataProvider implements IBarDataProvider
{
	private final T4HostService mService;
	private final DataLoadArgs mDataLoadArgs;

	public T4BarDataProvider(T4HostService service, DataLoadArgs dataLoadArgs)
	{
		mDataLoadArgs = dataLoadArgs;
		mService = service;
	}

	@Override
	public DataLoadArgs args()
	{
		return mDataLoadArgs;
	}

	@Override
	public BarDataSeries getBarData()
	{
		// Unlike the load methods, this has no null guard, so it needs a service with chart data;
		// getDataDefinition and getDataSource rely on it.
		return mService.getChartData().getBarDataSeries(mDataLoadArgs);
	}

	@Override
	public void loadData(NDateTime from)
	{
		// A missing service or chart data makes loading a quiet no-op.
		if (mService == null) return;

		ChartData chartData = mService.getChartData();
		if (chartData == null) return;

		chartData.loadBarData(mDataLoadArgs, from);
	}

	@Override
	public void loadNextTradeDate()
	{
		if (mService == null) return;

		ChartData chartData = mService.getChartData();
		if (chartData == null) return;

		chartData.loadNextTradeDate(mDataLoadArgs);
	}

	@Override
	public boolean isLoading()
	{
		// With no service or chart data, nothing counts as loading.
		if (mService == null) return false;

		ChartData chartData = mService.getChartData();
		if (chartData == null) return false;

		return chartData.isLoading(mDataLoadArgs);
	}

	@Override
	public DataDefinition getDataDefinition()
	{
		return getBarData().getDataDefinition();
	}

	@Override
	public IDataSource getDataSource()
	{
		return getBarData();
	}

	@Override
	public IBarDataProvider getCustomized(DataLoadArgs args)
	{
		return new T4BarDataProvider(mService,args);
	}
}
