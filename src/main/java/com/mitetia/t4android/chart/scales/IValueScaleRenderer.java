/*
 * Contract for a renderer that draws a value axis inside a bounding rectangle, reports the width
 * it needs, formats axis values, and exposes the positions of its major ticks for other drawing.
 */
package com.mitetia.t4android.chart.scales;

import android.graphics.RectF;

import com.mitetia.t4android.chart.IRenderer;

public interface IValueScaleRenderer extends IRenderer
{
	public static final float LABEL_HEIGHT_RATIO = 1.3f;

	int getOptimalScaleWidth();
	float getLabelHeight();

	public String formatScaleValue(double value);

	public void setBoundingRect(RectF rect);
	public RectF getBoundingRect();

	public void setPaintScale(boolean paintScale);
	public boolean getPaintScale();

	public Float[] getScaleBreakPositions();
}
