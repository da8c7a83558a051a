package com.mitetia.application.chart.studies;

/**
 * Where a study is drawn.
 */
public enum StudyType
{
	/** Replaces the price bars. */
	Bar,
	/** Drawn over the price bars. */
	Overlay,
	/** Drawn behind the price bars. */
	Underlay,
	/** Drawn in its own indicator panel. */
	Indicator
}
