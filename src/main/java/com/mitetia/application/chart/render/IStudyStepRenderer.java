package com.mitetia.application.chart.render;

import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.datetime.NDateTime;

/**
 * Draws a study field as steps, optionally with risers between values. setExtendTo takes a date,
 * or null, for where the last step ends. It is ignored when the value lies outside the rendering
 * area. The line style chooses dashed or dotted drawing where data is missing. Setters return the
 * renderer for chaining.
 */
public interface IStudyStepRenderer extends IChartRenderer {

    /**
     * Offsets the line by the number of points supplied.
     *
     * @param offset Number of data points to offset the rendering of the line by
     */
    IStudyStepRenderer setOffset(int offset);

    /**
     * Sets the paint rendering color for the step
     * @param color Color which will be drawn
     */
    IStudyStepRenderer setColor(int color);

    /**
     * Sets the line width of the steps
     * @param lineWidth Width of the rendered line
     */
    IStudyStepRenderer setWidth(float lineWidth);

    /**
     * Sets the line style used when drawing the line. Specifies between plain Line and dashed/dotted where
     * data is missing.
     * @param lineStyle Line style to apply
     */
    IStudyStepRenderer setLineStyle(IChartRenderer.LineStyle lineStyle);

    /**
     * Sets the visibility of the steps
     * @param hidden Whether the Line should be visible on the chart
     */
    IStudyStepRenderer setHidden(boolean hidden);

    /**
     * Sets whether the renderer should draw the risers between the high and low of a data values
     *
     * @param draw Whether to draw the riser line, if false then only the step line will be drawn
     */
    IStudyStepRenderer setDrawRisers(boolean draw);

    /**
     * Extends to the last step value to the next future date point rather than the end of the rendering area.
     * Not used when the value is not contained within the chart rendering area.
     *
     * @param lastDate Null/DateTime to indicate where the last step should be rendered.
     */
    IStudyStepRenderer setExtendTo(NDateTime lastDate);

    /**
     * Sets the data source field which contains the information used to draw the line
     *
     * @param dataSource Data source containing the underlying data points
     * @param dataField The data field within the source to be used
     */
    IStudyStepRenderer updateDateSource(IDataSource<? extends IDataPointValue> dataSource, DataField dataField);
}
