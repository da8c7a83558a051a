package com.mitetia.application.chart.chartdata;

/**
 * Where the data of a series came from.
 */
public enum DataSource
{
	Unknown
}
