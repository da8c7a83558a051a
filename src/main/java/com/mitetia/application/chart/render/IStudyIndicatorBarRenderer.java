package com.mitetia.application.chart.render;

import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;

/**
 * Draws a study as indicator bars. The source is bound with either one value field or three
 * fields. The rising and falling colors mark true and false values and appear in the fill only
 * when bars are wide enough. The source must be IDataSource<IDataPoint>, not a subtype. Setters
 * return the renderer for chaining.
 */
public interface IStudyIndicatorBarRenderer extends IChartRenderer {

    /**
     * Sets the line style of the indicator
     */
    IStudyIndicatorBarRenderer setLineStyle(IChartRenderer.LineStyle lineStyle);

    /**
     * Sets the width of the indicator bars
     * @param barWidth Width of the bar
     */
    IStudyIndicatorBarRenderer setWidth(float barWidth);

    /**
     * Sets the indicator fill color
     * @param color Color to fill the indicator with
     */
    IStudyIndicatorBarRenderer setFillColor(int color);

    /**
     * Sets the outline color of the indicator
     * @param color Color of the outline
     */
    IStudyIndicatorBarRenderer setOutlineColor(int color);

    /**
     * Sets the color of the true values
     * @param color color of the true values, rendered in the fill area if the rendering is sufficiently wide
     */
    IStudyIndicatorBarRenderer setRisingColor(int color);

    /**
     * Sets the color of the false values
     * @param color of the false values, rendered in the fill area if the rendering is sufficiently wide
     */
    IStudyIndicatorBarRenderer setFallingColor(int color);

    /**
     * Sets the visibility of the indicator bar
     * @param hidden Visibility of the bar
     */
    IStudyIndicatorBarRenderer setHidden(boolean hidden);

    /**
     * Sets the data source used to draw the indicator
     *
     * @param dataSource Data source containing the data used to render the indicator
     * @param valueField Data field which contains the value
     */
    IStudyIndicatorBarRenderer updateDateSource(IDataSource<IDataPoint> dataSource, DataField valueField);

    /**
     * Sets the data source used to draw the indicator
     *
     * @param dataSource Data source containing the data used to render the indicator
     * @param primaryField The first data field within the source to be used
     * @param secondaryField The second data field within the source to be used
     * @param tertiaryField The third data field within the source to be used
     */
    IStudyIndicatorBarRenderer updateDateSource(IDataSource<IDataPoint> dataSource, DataField primaryField, DataField secondaryField, DataField tertiaryField);
}
