/*
 * Contract for a source of bar data: its load args, the bar series, a provider for other args, and
 * calls to load from a time or load the next trade date.
 */
package com.mitetia.application.chart.chartdata.dataprovider;

import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.datetime.NDateTime;

public interface IBarDataProvider extends IDataProvider
{
	DataLoadArgs args();
	BarDataSeries getBarData();
	IBarDataProvider getCustomized(DataLoadArgs args);
	void loadData(NDateTime from);
	boolean isLoading();
	void loadNextTradeDate();
}
