package com.mitetia.application.chart;

/**
 * Turns a plotted value into its display label.
 */
public interface IValueFormatter
{
	String formatValue(double value);
}
