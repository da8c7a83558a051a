package com.mitetia.application.chart.render;

/**
 * Draws one element of a chart into a paint context.
 */
public interface IChartRenderer
{
	/** The stroke pattern of a line. */
	enum LineStyle
	{
		Solid,
		Dashed,
		Dotted
	}

	void paintToContext(ChartPaintContext context);
}
