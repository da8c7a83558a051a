/*
 * Declares an empty class with no members and no interfaces.
 */
package com.mitetia.t4android.chart.touchlisteners;

public class IndicatorScaleTouchListener {}
