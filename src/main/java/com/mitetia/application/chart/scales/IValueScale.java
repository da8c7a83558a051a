package com.mitetia.application.chart.scales;

import com.mitetia.util.Range;

/**
 * Maps chart values to pixel positions inside a plot range and back. Top and bottom margins shrink
 * the region where values are drawn.
 */
public interface IValueScale {
    public enum Position { Left, Right, Both, Hidden }
    
    /**
     * The Plot Range is the visible region of the scale.
     */
    public void setPlotRange(Range<Float> plotRange);
    /** The region of the plot to display value labels */
    public Range<Float> getPlotRange();
    /** ValueLabels are not drawn in this many pixels from the top */
    public void setPlotRangeMarginTop(float margin);
    public float getPlotRangeMarginTop();
    /** ValueLabels are not drawn in this many pixels from the bottom */
    public void setPlotRangeMarginBottom(float margin);
    public float getPlotRangeMarginBottom();
    /**
     * Defines the values the scale must cover. The shown implementations replace an empty or
     * zero-width range with a default.
     */
    public void setScaleValueRange(Range<Double> scaleValueRange);

    /**
     * Get coordinate on the value axis, of a pixel position in the plot
     * 
     * @param position
     *            - the pixel position
     * @param useScaleInterval
     *            - pass true to round this number to a scale increment
     * @return The coordinate on the value axis.
     */
    public double getPositionValue(float position, boolean useScaleInterval);
    /**
     * Get the pixel position that corresponds to a coordinate on the value axis
     * 
     * @param value
     *            - the corresponding value coordinate
     * @return The pixel position in the plot
     */
    public float getValuePosition(double value);
    /** Get the closest possible value increment */
    public double roundToScale(double value);
}
