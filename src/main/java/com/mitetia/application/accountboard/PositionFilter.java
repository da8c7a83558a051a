/*
 * Lists the position views, each with a stable int code and two localization keys for its title
 * and navigation label. An int-to-constant map is built once so stored codes can be turned back
 * into filters.
 */
package com.mitetia.application.accountboard;

import com.mitetia.Resource;

import java.util.HashMap;
import java.util.Map;

public enum PositionFilter {

	All			(0, "navview_allpositions_top", 	"navview_allpositions"),
	Active		(1, "navview_activepositions_top", 	"navview_activepositions"),
	Open		(2, "navview_openpositions_top", 	"navview_openpositions"),
	Flat		(3, "navview_flatpositions_top", 	"navview_flatpositions"),
	;
	private final int value;
	private final String mTitle_loc;
	private final String mNavLabel_loc;
	/**
	 * Filled by the static block below, which runs after all constants exist, so each of the four
	 * codes has an entry.
	 */
	private static Map<Integer, PositionFilter> map = new HashMap<Integer, PositionFilter>();
	static {
		for (PositionFilter filter : PositionFilter.values()) {
			map.put(filter.getValue(), filter);
		}
	}
	PositionFilter(int value, String title_loc, String navLabel_loc) {
		this.value = value;
		this.mTitle_loc = title_loc;
		this.mNavLabel_loc = navLabel_loc;
	}

	public int getValue() {
		return value;
	}

	public String getTitle() {
		// The string is localized on each call and is not cached.
		return Resource.localizeString(mTitle_loc);
	}

	public String getNavLabel() {
		return Resource.localizeString(mNavLabel_loc);
	}

	/**
	 * An unknown or stale code such as 7 returns All rather than null, so callers always get a
	 * usable filter.
	 */
	public static PositionFilter get(int value) {
		PositionFilter filter = map.get(value);
		if(filter == null)
			filter = All;
		return filter;
	}

	@Override
	public String toString() {
		return name();
	}

}
