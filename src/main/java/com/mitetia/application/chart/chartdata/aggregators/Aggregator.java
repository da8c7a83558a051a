package com.mitetia.application.chart.chartdata.aggregators;

import com.mitetia.application.chart.ChartInterval;
import com.mitetia.application.chart.chartdata.BarDataSeries;

/**
 * Chooses the aggregator for a series' bar interval.
 */
public final class Aggregator
{
	private Aggregator()
	{
	}

	/**
	 * Creates the aggregator for the series' bar interval (Volume bars split trades by volume,
	 * every other interval is handled by TimeAggregator) and sets it on the series.
	 */
	public static IAggregator createAggregator(BarDataSeries series)
	{
		IAggregator aggregator;
		if (series.getArgs().Interval.Interval == ChartInterval.Volume)
			aggregator = new VolumeAggregator(series);
		else
			aggregator = new TimeAggregator(series);
		series.setAggregator(aggregator);
		return aggregator;
	}
}
