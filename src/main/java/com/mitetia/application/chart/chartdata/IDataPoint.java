package com.mitetia.application.chart.chartdata;

import com.mitetia.datetime.NDateTime;

/**
 * A point of a time series.
 */
public interface IDataPoint
{
	NDateTime getTime();
}
