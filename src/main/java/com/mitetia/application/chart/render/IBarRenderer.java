package com.mitetia.application.chart.render;

import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.studies.BarStudy;

/**
 * Renders price bars from a BarDataSeries. Both setters return the renderer, so configuration
 * calls can be chained.
 */
public interface IBarRenderer extends IChartRenderer {

    /**
     * Sets the config that will be used in the bar renderer
     * @param config bar configuration to apply to the renderer
     */
    IBarRenderer setBarConfig(BarStudy.Configuration config);

    /**
     * Sets up the data source which has all the chart information
     * @param dataSeries data series
     */
    IBarRenderer updateDataSeries(BarDataSeries dataSeries);
}
