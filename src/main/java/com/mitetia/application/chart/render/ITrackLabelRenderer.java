/*
 * Declares a track label renderer's setters, each returning the renderer for chaining. They cover
 * fill and border styling, an optional fixed alpha, the tracked value with or without preset text,
 * a scale position, explicit bounds and a value formatter.
 */
package com.mitetia.application.chart.render;

import com.mitetia.application.chart.IValueFormatter;
import com.mitetia.application.chart.scales.IValueScale;

public interface ITrackLabelRenderer extends IChartRenderer {

    ITrackLabelRenderer setFillColor(int color);

    ITrackLabelRenderer setBorderColor(int color);

    ITrackLabelRenderer setBorderWidth(Float width);

    ITrackLabelRenderer setFixedAlpha(Integer alpha);

    ITrackLabelRenderer setTrackValue(Double value);

    ITrackLabelRenderer setTrackValue(Double value, String valueText);

    ITrackLabelRenderer setPosition(IValueScale.Position position);

    ITrackLabelRenderer setBounds(float left, float top, float right, float bottom);

    ITrackLabelRenderer setValueFormatter(IValueFormatter formatter);
}
