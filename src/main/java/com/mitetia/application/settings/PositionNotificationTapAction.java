/*
 * Lists what a tap on a position notification opens, each with a stored integer, a description key
 * and a Summary key. Unlike the other setting enums here, it does not implement IEnum. A static
 * map built at class load lets get turn a stored integer back into its constant.
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.Summary;

import java.util.HashMap;
import java.util.Map;

public enum PositionNotificationTapAction
{
	@Summary("positionnotificationtapaction_recentfills_summary") RecentFills(0, "prefs_notification_tap_recentfills"),
	@Summary("positionnotificationtapaction_contract_summary") Contract(1, "prefs_notification_tap_contract");

	private final int value;
	private final String descr_loc;

	PositionNotificationTapAction(int value, String descr_loc)
	{
		this.value = value;
		this.descr_loc = descr_loc;
	}

	public int getValue() { return value; }
	public String getDescription() { return Resource.localizeString(this.descr_loc); }

	/**
	 * Holds one entry per constant, keyed by getValue.
	 */
	static private Map<Integer, PositionNotificationTapAction> map = new HashMap<Integer, PositionNotificationTapAction>();

	static {
		for (PositionNotificationTapAction entry: PositionNotificationTapAction.values())
			map.put(entry.getValue(), entry);
	}

	/**
	 * Returns null for any number other than 0 or 1.
	 */
	public static PositionNotificationTapAction get(int key)
	{
		return map.get(key);
	}
}
