package com.mitetia.application.chart.chartdata;

/**
 * A point of a time series with the value it plots.
 */
public interface IDataPointValue extends IDataPoint
{
	double getValue();
}
