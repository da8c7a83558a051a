package com.mitetia.definitions;

import com.mitetia.Resource;

import java.util.HashMap;
import java.util.Map;

/**
 * Trading mode of a market, as sent on the wire, with the names of its string (description) and
 * drawable (icon) resources.
 */
public enum MarketMode {
	Undefined(0, "marketmode_undefined", "t4_mode_undef"),
	PreOpen(1, "marketmode_preopen", "t4_mode_preopen"),
	Open(2, "marketmode_open", "t4_mode_open"),
	Expired(3, "marketmode_expired", "t4_mode_expired"),
	Unavailable(4, "marketmode_unavailable", "t4_mode_unavailable");

	private static final Map<Integer, MarketMode> map = new HashMap<Integer, MarketMode>();

	static {
		for (MarketMode v : values()) map.put(v.value, v);
	}

	private final int value;
	private final String descrResID;
	private final String iconResID;

	MarketMode(int value, String descrResID, String iconResID) {
		this.value = value;
		this.descrResID = descrResID;
		this.iconResID = iconResID;
	}

	public int getValue() {
		return value;
	}

	/** Name of the string resource describing this mode. */
	public String getDescrResID() {
		return descrResID;
	}

	/** Name of the drawable resource showing this mode. */
	public String getIconResID() {
		return iconResID;
	}

	/** Localized description. */
	public String getDescription() {
		return Resource.localizeString(descrResID);
	}

	/**
	 * Unknown wire values map to Undefined.
	 */
	public static MarketMode get(int value) {
		MarketMode v = map.get(value);
		return v != null ? v : Undefined;
	}
}
