/*
 * Declares a summary renderer's chainable setters for text color, background fill and outline,
 * text, icon (an enum choice or a resource name string) and alignment. It also declares two void
 * methods that take the shared ChartPaintContext.
 */
package com.mitetia.application.chart.render;

public interface ISummaryRenderer extends IChartRenderer {
	
	public enum TextAlign {
		Left,
		Right,
		Center
	}
	
	public enum SummaryIcon {
		None,
		Custom,
		PriceOHLC,
		PriceHLC,
		PriceCandleStick,
		PriceLine,
		Line,
		Area,
		Bar,
		Sar,
		NetChgUp,
		NetChgDown,
		HistBars,
		Oscillator
	}



	void getSummaryBounds(ChartPaintContext context);
	ISummaryRenderer setColor(Integer color);
	ISummaryRenderer setBackgroundColor(Integer fillColor, Integer outlineColor);
	ISummaryRenderer setText(String text);
	ISummaryRenderer setIcon(SummaryIcon summaryIcon);
	ISummaryRenderer setIconRes(String iconRes);
	ISummaryRenderer setTextAlign(TextAlign textAlign);
	void setSummaryBoundsToContext(ChartPaintContext context);

}
