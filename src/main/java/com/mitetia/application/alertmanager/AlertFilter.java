/*
 * Lists the alert views, each with a stable int code and localization keys for a menu label and a
 * screen title. A static int-to-constant map restores a filter from a stored code, and get falls
 * back to All.
 */
package com.mitetia.application.alertmanager;

import com.mitetia.Resource;

import java.util.HashMap;
import java.util.Map;

public enum AlertFilter {

	All(0,       "alertfilter_menu_all",         "alertfilter_title_all"),
	Active(1,    "alertfilter_menu_active",      "alertfilter_title_active"),
	Inactive(2,  "alertfilter_menu_inactive",    "alertfilter_title_inactive"),
	;

	private final int value;
	private final String menuLabel_loc;
	private final String activityTitle_loc;

	/**
	 * Built once in the static block from values(), so the codes 0, 1 and 2 each map to their
	 * constant.
	 */
	private static Map<Integer, AlertFilter> map = new HashMap<Integer, AlertFilter>();
	static {
		for (AlertFilter filter : AlertFilter.values()) {
			map.put(filter.getValue(), filter);
		}
	}

	AlertFilter(int value, String menuLabel_loc, String activityTitle_loc) {
		this.value = value;
		this.menuLabel_loc = menuLabel_loc;
		this.activityTitle_loc = activityTitle_loc;
	}

	public int getValue() {
		return value;
	}

	public String getMenuLabel() {
		// Both label getters look up the localized text each time they are called.
		return Resource.localizeString(menuLabel_loc);
	}

	public String getActivityTitle() {
		return Resource.localizeString(activityTitle_loc);
	}

	public static AlertFilter get(int value) {
		AlertFilter af = map.get(value);
		if(af==null)
			af=All;  // For old values/ no filter/cant find type
		return af;
	}

	@Override
	public String toString() {
		return name();
	}

}
