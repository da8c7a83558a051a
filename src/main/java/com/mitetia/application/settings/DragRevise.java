/*
 * Lists the drag-revise choices, each with a stored integer, a localization key for its
 * description and a Summary key. At class load the static block fills a map from integer to
 * constant, so get turns a stored number back into its choice.
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.IEnum;
import com.mitetia.application.configuration.Summary;

import java.util.HashMap;
import java.util.Map;

public enum DragRevise implements IEnum
{
	@Summary("dragrevise_all_summary") All(0, "prefs_contract_dragrevise_all"),
	@Summary("dragrevise_disabled_summary") Disabled(1, "prefs_contract_dragrevise_disabled"),
	@Summary("dragrevise_last_summary") Last(2, "prefs_contract_dragrevise_last"),
	@Summary("dragrevise_ticket_summary") UseTicket(3, "prefs_contract_dragrevise_ticket");

	private final int value;
	private final String descr_loc;

	DragRevise(int value, String descr_loc)
	{
		this.value = value;
	    this.descr_loc = descr_loc;
	}

	public int getValue() { return value; }
	public String getDescription() { return Resource.localizeString(this.descr_loc); }

	/**
	 * Built once in the static block below. It holds one entry per constant, keyed by getValue.
	 */
	static private Map<Integer, DragRevise> map = new HashMap<Integer, DragRevise>();

	static {
        for (DragRevise entry: DragRevise.values())
        	map.put(entry.getValue(), entry);
    }

	/**
	 * Returns null for numbers outside 0 to 3; for example, get(4) gives null.
	 */
	public static DragRevise get(int key)
	{
		return map.get(key);
	}
}
