package com.mitetia.application.chart.render;

import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;

/**
 * Draws a study field as a line and fills the area against zero. The positive color is used above
 * zero and the negative color below it. The offset is counted in data points. Every setter returns
 * the renderer, so calls can be chained.
 */
public interface IStudyAreaRenderer extends IChartRenderer {

    /**
     * Offsets the line by the number of points supplied.
     *
     * @param offset Number of data points to offset the rendering of the line by.
     */
    IStudyAreaRenderer setOffset(int offset);

    /**
     * Sets the line color of the surface
     * @param lineColor Line color to apply to the area surface
     */
    IStudyAreaRenderer setLineColor(int lineColor);

    /**
     * Sets the line width of the surface
     * @param lineWidth Line width to apply
     */
    IStudyAreaRenderer setLineWidth(float lineWidth);

    /**
     * Sets the style of the line
     * @param lineStyle Style of the line that will be painted
     */
    IStudyAreaRenderer setLineStyle(IChartRenderer.LineStyle lineStyle);

    /**
     * Sets the fill color of the positive area
     * @param color Fill color of the area painted when onscreen values are above zero
     */
    IStudyAreaRenderer setPositiveAreaColor(int color);

    /**
     * Sets the fill color of the negative area
     * @param color Fill color of the area painted when onscreen values are below zero
     */
    IStudyAreaRenderer setNegativeAreaColor(int color);

    /**
     * Sets the visibility of the area renderer
     * @param hidden Visibility of the renderer
     */
    IStudyAreaRenderer setHidden(boolean hidden);

    /**
     * Sets the data source field which contains the information used to draw the line
     *
     * @param dataSource Data source containing the underlying data points
     * @param dataField The data field within the source to be used
     */
    IStudyAreaRenderer updateDateSource(IDataSource<? extends IDataPointValue> dataSource, DataField dataField);
}
