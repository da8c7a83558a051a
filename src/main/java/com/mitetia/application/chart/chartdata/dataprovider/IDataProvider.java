package com.mitetia.application.chart.chartdata.dataprovider;

/**
 * The source of a data series together with the definition of its fields.
 */
public interface IDataProvider
{
	DataDefinition getDataDefinition();

	IDataSource getDataSource();
}
