package com.mitetia.application.chart.render;

import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;

/**
 * Draws one field of a data source as a line. The offset shifts the line by data points, not by
 * pixels. Every setter returns the renderer, so configuration calls can be chained.
 */
public interface IStudyLineRenderer extends IChartRenderer {

    /**
     * Offsets the line by the number of points supplied.
     *
     * @param offset Number of data points to offset the rendering of the line by.
     */
    IStudyLineRenderer setOffset(int offset);

    /**
     * Sets the color of the line.
     *
     * @param color Color that the line should be rendered in
     */
    IStudyLineRenderer setColor(int color);

    /**
     * Sets the stroke width of the line.
     *
     * @param lineWidth LineWidth to apply
     */
    IStudyLineRenderer setWidth(float lineWidth);

    /**
     * Sets the line style used when drawing the line.
     *
     * @param lineStyle Line style to apply
     */
    IStudyLineRenderer setLineStyle(IChartRenderer.LineStyle lineStyle);

    /**
     * Sets the visibility of the line
     * @param hidden Whether the Line should be visible on the chart
     */
    IStudyLineRenderer setHidden(boolean hidden);

    /**
     * Sets the data source field which contains the information used to draw the line
     *
     * @param dataSource Data source containing the underlying data points
     * @param dataField The data field within the source to be used
     */
    IStudyLineRenderer updateDataSource(IDataSource<? extends IDataPointValue> dataSource, DataField dataField);
}
