package com.mitetia.application.chart.render;

import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;

/**
 * Draws the lines of a pivot study, with labels at a LabelPosition. setDrawHistoricalValues and
 * the three-argument updateDateSource both carry the historical flag, and the two-argument
 * overload does not. Historical values are drawn as segments. Setters return the renderer for
 * chaining.
 */
public interface IStudyPivotPointRender extends IChartRenderer {

   /**
     * Sets the stroke with of the line
     *
     * @param lineWidth Width of the line to be drawn
     */
    IStudyPivotPointRender setWidth(float lineWidth);

   /**
     * Sets whether historical values should be drawn in. If true then the calculated historical values
     * are drawn using a segment model
     * @param drawHistoricalValues Whether historical values should be drawn on the chart
     */
    IStudyPivotPointRender setDrawHistoricalValues(boolean drawHistoricalValues);

   /**
     * Sets the labelPosition which is used when rendering the lines associated with the pivot study
     *
     * @param labelPosition Position where text should be render when render in segmented mode
     */
    IStudyPivotPointRender setLabelPosition(LabelPosition labelPosition);

   /**
     * Sets colour of the lines used within the pivot study
     *
     * @param color Color to be used when rending the pivot study
     */
    IStudyPivotPointRender setColor(int color);

   /**
     * Sets the visibility of the study line
     * @param hidden Visibility of the study
     */
    IStudyPivotPointRender setHidden(boolean hidden);

    /**
     * Sets the data source field which contains the information used to draw the line. Historical values will be rendered
     * using a segmented mode.
     *
     * @param dataSource Data source containing the underlying data points
     * @param dataField The data field within the source to be used
     * @param drawHistoricalValues Whether historical values should be drawn on the chart
     */
    IStudyPivotPointRender updateDateSource(IDataSource<? extends IDataPointValue> dataSource, DataField dataField, boolean drawHistoricalValues);

    /**
     * Sets the data source field which contains the information used to draw the line. Historical values will be rendered
     * using a segmented mode.
     *
     * @param dataSource Data source containing the underlying data points
     * @param dataField The data field within the source to be used
     */
    IStudyPivotPointRender updateDateSource(IDataSource<? extends IDataPointValue> dataSource, DataField dataField);
}
