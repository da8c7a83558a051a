/*
 * Lists chart bar units, each with a stored int code and localization keys for a full and a short
 * name. The codes skip 3 and 4, and a static map turns a code back into its constant. Declaration
 * order runs from the non-time units to Year, and BarInterval.compareTo relies on that order. Most
 * constants carry a RequiresRole annotation, while Minute through Month carry none.
 */
package com.mitetia.application.chart;

import com.mitetia.Resource;
import com.mitetia.application.configuration.RequiresRole;
import com.mitetia.application.configuration.UserRole;

import java.util.HashMap;
import java.util.Map;

public enum ChartInterval {

	@RequiresRole(UserRole.Standard) Tick				(0,    "chartinterval_tick",        "chartinterval_tick_abbr"),
	@RequiresRole(UserRole.Standard) TickRange			(1,    "chartinterval_tickrange",   "chartinterval_tickrange_abbr"),
	@RequiresRole(UserRole.Standard) Volume				(2,    "chartinterval_volume",      "chartinterval_volume_abbr"),

	@RequiresRole(UserRole.Standard) Second				(5,    "chartinterval_second",      "chartinterval_second_abbr"),
	                                 Minute				(6,    "chartinterval_minute",      "chartinterval_minute_abbr"),
	                                 Hour				(7,    "chartinterval_hour",        "chartinterval_hour_abbr"),
	                                 Day				(8,    "chartinterval_day",         "chartinterval_day_abbr"),
	                                 Week				(9,    "chartinterval_week",        "chartinterval_week_abbr"),
	                                 Month				(10,   "chartinterval_month",       "chartinterval_month_abbr"),

	@RequiresRole(UserRole.NotAllowed) Year				(11,   "chartinterval_year",        "chartinterval_year_abbr"),
	;

	private final int value;
	private final String descr_loc;
	private final String abbrDescr_loc;

	/**
	 * Filled once from values(). Unlike the filter enums, get returns null for an unknown code
	 * such as 3 or 4.
	 */
	private static Map<Integer, ChartInterval> map = new HashMap<Integer, ChartInterval>();
	static {
		for (ChartInterval ci : ChartInterval.values()) {
			map.put(ci.getValue(), ci);
		}
	}

	ChartInterval(int value, String descr_loc, String abbrDescr_loc) {
		this.value = value;
		this.descr_loc = descr_loc;
		this.abbrDescr_loc = abbrDescr_loc;
	}

	/**
	 * The text is localized on each call, so it follows the current language.
	 */
	public String getDescr() {
		return Resource.localizeString(descr_loc);
	}

	public String getAbbrDescr() {
		return Resource.localizeString(abbrDescr_loc);
	}

	public int getValue() {
		return value;
	}

	public static ChartInterval get(int value) {
		return map.get(value);
	}

	/**
	 * Any string formatting of a constant yields localized text rather than the constant's name.
	 */
	@Override
	public String toString() {
		return getDescr();
	}

}
