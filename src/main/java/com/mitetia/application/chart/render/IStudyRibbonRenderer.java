package com.mitetia.application.chart.render;

import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;

/**
 * Draws two lines, A and B, each from its own source and field, which may differ. The area between
 * them is drawn with the set alpha. Each color applies to its own line. Setters return the
 * renderer for chaining.
 */
public interface IStudyRibbonRenderer extends IChartRenderer {

    /**
     * Offsets the line by the number of points supplied.
     *
     * @param offset Number of data points to offset the rendering of the line by.
     */
    IStudyRibbonRenderer setOffset(int offset);

    /**
     * Sets the alpha of colors when rendering the area.
     * @param alpha Alpha used to render the area
     */
    IStudyRibbonRenderer setAlpha(int alpha);

    /**
     * Sets the color of line A
     * @param color Color used to render line a of the ribbon when it is used as a channel indicator
     */
    IStudyRibbonRenderer setColorA(int color);

    /**
     * Sets the color of line B
     * @param color Color used to render line b of the ribbon when it is used as a channel indicator
     */
    IStudyRibbonRenderer setColorB(int color);

    /**
     * Sets the visibility of the study line
     * @param hidden Whether the Line should be visible on the chart
     */
    IStudyRibbonRenderer setHidden(boolean hidden);

    /**
     * Sets the data source field which contains the information used to draw the line and its final render.
     *
     * @param dataSourceA Data source containing the underlying data points for line A
     * @param dataFieldA The data field within the source to be used for line A
     * @param dataSourceB Data source containing the underlying data points for line B
     * @param dataFieldB The data field within the source to be used for line B
     */
    IStudyRibbonRenderer updateDataSource(IDataSource<? extends IDataPointValue> dataSourceA, DataField dataFieldA, IDataSource<? extends IDataPointValue> dataSourceB, DataField dataFieldB);
}
