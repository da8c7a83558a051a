/*
 * Computed study data that can be rebuilt fully, updated incrementally or cleared.
 */
package com.mitetia.application.chart.studies.computations;

import com.mitetia.application.chart.chartdata.dataprovider.IDataProvider;

public interface IComputation extends IDataProvider
{
	void reCompute();
	void update();
	void reset();
}
