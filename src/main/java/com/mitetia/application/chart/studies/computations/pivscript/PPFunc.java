package com.mitetia.application.chart.studies.computations.pivscript;

/**
 * A pivot-point line formula, evaluated on the context's current bar.
 */
public interface PPFunc
{
	double compute(PPContext context);
}
