/*
 * Each method returns a renderer for one kind of chart element, so a platform supplies every
 * renderer through one implementation. The interface fixes only the return types; whether a call
 * builds a new instance or reuses one is up to the implementation.
 */
package com.mitetia.application.chart.render;

/**
 * Creates the platform's renderers for bars, studies, summaries and track labels.
 */
public interface IRendererFactory
{
	IBarRenderer createBarRenderer();

	IStudyAreaRenderer createStudyAreaRenderer();

	IStudyIndicatorBarRenderer createStudyIndicatorBarRenderer();

	IStudyLineRenderer createStudyLineRenderer();

	IStudyPivotPointRender createStudyPivotPointRenderer();

	IStudyPointRenderer createStudyPointRenderer();

	IStudyRibbonRenderer createStudyRibbonRenderer();

	IStudyStepRenderer createStudyStepRenderer();

	IStudyWaveLineRenderer createStudyWaveLineRenderer();

	IStudyZeroLineRenderer createStudyZeroLineRenderer();

	ISummaryRenderer createSummaryRenderer();

	ITrackLabelRenderer createTrackLabelRenderer();
}
