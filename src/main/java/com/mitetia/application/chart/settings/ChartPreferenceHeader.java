/*
 * Immutable record of a preference header: display title, title resource key and the
 * configurable's unique id.
 */
package com.mitetia.application.chart.settings;

public class ChartPreferenceHeader {

	public final String title;
	public final String titleRes;
	public final String uuid;
	
	public ChartPreferenceHeader(String title, String titleRes, String uuid) {
		this.title = title;
		this.titleRes = titleRes;
		this.uuid = uuid;
	}
}
