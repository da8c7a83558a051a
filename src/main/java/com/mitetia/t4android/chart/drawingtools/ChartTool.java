/*
 * Drawing-tool choices for the chart, from None through the ClearAll command.
 */
package com.mitetia.t4android.chart.drawingtools;

public enum ChartTool {
	None,
	HorizontalLine,
	VerticalLine,
	DownArrow,
	UpArrow,
	Annotation,
	ClearAll
}
