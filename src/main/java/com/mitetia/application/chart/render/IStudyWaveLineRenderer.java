package com.mitetia.application.chart.render;

import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;

/**
 * Draws an oscillator line around a center level, between overbought and oversold levels. The
 * crest color fills the surface between those two levels. The offset moves only the line, not the
 * filled surface, so the two are out of step by the offset in data points. The source must be
 * exactly IDataSource<IDataPointValue>. Setters return the renderer for chaining.
 */
public interface IStudyWaveLineRenderer extends IChartRenderer {

    /**
     * Offsets the line by the number of points supplied.  The offset is only affected on the rendering
     * of the line and does not impact the rending of the area surface.
     *
     * @param offset Number of data points to offset the rendering of the line by.
     */
    IStudyWaveLineRenderer setOffset(int offset);

    /**
     * Sets the line color of the surface which will be rendered into the top and bottom
     * @param lineColor Line color to apply to the area surface
     */
    IStudyWaveLineRenderer setLineColor(int lineColor);

    /**
     * Sets the width of the stroke used to draw the wave line.
     * @param lineWidth  Line width to apply
     */
    IStudyWaveLineRenderer setWidth(float lineWidth);

    /**
     * Sets the style of the line rendered.
     * @param lineStyle  Style of the line to be painted
     */
    IStudyWaveLineRenderer setLineStyle(IChartRenderer.LineStyle lineStyle);

    /**
     * Sets the level that the wave indicator is said to be in over bought state
     * @param value Level of the over bought indicator
     */
    IStudyWaveLineRenderer setOverBoughtLevel(double value);

    /**
     * Sets the level that the wave indicator is said to be in over sold state
     * @param value Level of the over sold indicator
     */
    IStudyWaveLineRenderer setOverSoldLevel(double value);

    /**
     * Sets the level that the center line is said to rendered over, effective the zero line
     * @param value value to draw the wave line around
     */
    IStudyWaveLineRenderer setCenterLevel(double value);

    /**
     * Sets the fill color of the surface between the overBought and overSold levels.
     * @param color Fill color of the crest area
     */
    IStudyWaveLineRenderer setCrestColor(int color);

    /**
     * Sets the visibility of the area renderer
     * @param hidden Visibility of the renderer
     */
    IStudyWaveLineRenderer setHidden(boolean hidden);

    /**
     * Sets the data source field which contains the information used to draw the line
     *
     * @param dataSource Data source containing the underlying data points
     * @param dataField The data field within the source to be used
     */
    IStudyWaveLineRenderer updateDateSource(IDataSource<IDataPointValue> dataSource, DataField dataField);
}
