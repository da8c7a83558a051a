/*
 * Names the two ways a market can be shown: as a ladder or as a chart.
 */
package com.mitetia.t4android;

public enum DisplayAs {
	Ladder,
	Chart
}
