package com.mitetia.application.chart.render;

/**
 * Draws a horizontal reference line at a chosen value. Setters return the renderer for chaining.
 */
public interface IStudyZeroLineRenderer extends IChartRenderer {

    /**
     * Sets the rendering of the zero line
     * @param style Style of the line to draw
     * @return The renderer zero line
     */
    IStudyZeroLineRenderer setLineStyle(LineStyle style);
    
    /**
     * Sets the stroke width of the zero line
     * @param width Width of the stroke used to draw the line
     * @return The renderer zero line
     */
    IStudyZeroLineRenderer setWidth(float width);
    
    IStudyZeroLineRenderer setColor(Integer color);
    
    IStudyZeroLineRenderer setHidden(boolean hidden);
    
    /**
     * The line is drawn at this value, which need not be zero.
     */
    IStudyZeroLineRenderer setValue(double value);
}
