/*
 * Lists the ways an expiry can be shown, each with a stored integer, a description key and a
 * summary key. The summary key is given twice, once to the Summary annotation and once to the
 * constructor, and getSummary localizes the constructor copy. A static map built at class load
 * lets get turn a stored integer back into its constant.
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.IEnum;
import com.mitetia.application.configuration.Summary;

import java.util.HashMap;
import java.util.Map;

public enum ExpiryDisplayMode implements IEnum
{
	/**
	 * Values start at 1, so a stored 0 has no matching constant.
	 */
	@Summary("expirydisplaymode_short2digit_summary") ShortMonthNameAnd2DigitYear(1, "expirydisplaymode_short2digit", "expirydisplaymode_short2digit_summary"),
	@Summary("expirydisplaymode_monthcode1digit_summary") MonthCodeAnd1DigitYear(2, "expirydisplaymode_monthcode1digit", "expirydisplaymode_monthcode1digit_summary"),
	@Summary("expirydisplaymode_monthcode2digit_summary") MonthCodeAnd2DigitYear(3, "expirydisplaymode_monthcode2digit", "expirydisplaymode_monthcode2digit_summary");

	private final int value;
	private final String descr_loc;
	private final String summary_loc;

	ExpiryDisplayMode(int value, String descr_loc, String summary_loc)
	{
		this.value = value;
	    this.descr_loc = descr_loc;
		this.summary_loc = summary_loc;
	}

	public int getValue() { return value; }
	public String getDescription() { return Resource.localizeString(this.descr_loc); }
	public String getSummary() { return Resource.localizeString(this.summary_loc); }

	/**
	 * Filled once by the static block with one entry per constant, keyed by getValue.
	 */
	static private Map<Integer, ExpiryDisplayMode> map = new HashMap<Integer, ExpiryDisplayMode>();

	static {
        for (ExpiryDisplayMode entry: ExpiryDisplayMode.values())
        	map.put(entry.getValue(), entry);
    }

	/**
	 * Returns null for any number without a constant, such as 0 or 4.
	 */
	public static ExpiryDisplayMode get(int key)
	{
		return map.get(key);
	}
}
