package com.mitetia.application.chart.render;

import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;

/**
 * Draws each value of a study field as a separate marker. Point size is in device pixels, while
 * stroke width is a float set separately. The offset is counted in data points. Setters return the
 * renderer for chaining.
 */
public interface IStudyPointRenderer extends IChartRenderer {

    /**
     * Shape used for every marker.
     */
    public enum PointStyle {
        Box,
        Circle
    }

    /**
     * Sets the point style
     *
     * @param pointStyle The style to use when rendering individual points
     */
    IStudyPointRenderer setPointStyle(PointStyle pointStyle);

    /**
     * Offsets the line by the number of points supplied.
     *
     * @param offset Number of data points to offset the rendering of the line by.
     */
    IStudyPointRenderer setOffset(int offset);

    /**
     * Sets the fill color of the points
     * @param color Color of the painted points
     */
    IStudyPointRenderer setColor(int color);

    /**
     * Sets the size of the point which will be sized on screen
     * @param pointSize Size of each point in Device pixels
     */
    IStudyPointRenderer setPointSize(int pointSize);

    /**
     * Sets stroke width of the lines drawn
     * @param strokeWidth Width of the Paint Device
     */
    IStudyPointRenderer setStrokeWidth(float strokeWidth);

    /**
     * Sets the visibility of the line
     * @param hidden Whether the Line should be visible on the chart
     */
    IStudyPointRenderer setHidden(boolean hidden);

    /**
     * Sets the data source field which contains the information used to draw the line
     *
     * @param dataSource Data source containing the underlying data points
     * @param dataField The data field within the source to be used
     */
    IStudyPointRenderer updateDateSource(IDataSource<? extends IDataPointValue> dataSource, DataField dataField);
}
