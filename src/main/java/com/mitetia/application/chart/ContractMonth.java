/*
 * Names the twelve calendar months with zero-based int codes (January is 0 and December is 11),
 * each with keys for a full and an abbreviated localized name. As an IDescribable, it exposes
 * those names through getDescription and getAbbrevDescription. A static map restores a month from
 * its code.
 */
package com.mitetia.application.chart;

import com.mitetia.Resource;
import com.mitetia.application.configuration.IDescribable;

import java.util.HashMap;
import java.util.Map;

public enum ContractMonth implements IDescribable {

	January   (0,  "contractmonth_january",     "contractmonth_jan"),
	February  (1,  "contractmonth_february",    "contractmonth_feb"),
	March     (2,  "contractmonth_march",       "contractmonth_mar"),
	April     (3,  "contractmonth_april",       "contractmonth_apr"),
	May       (4,  "contractmonth_may",         "contractmonth_may"),
	June      (5,  "contractmonth_june",        "contractmonth_jun"),
	July      (6,  "contractmonth_july",        "contractmonth_jul"),
	August    (7,  "contractmonth_august",      "contractmonth_aug"),
	September (8,  "contractmonth_september",   "contractmonth_sep"),
	October   (9,  "contractmonth_october",     "contractmonth_oct"),
	November  (10, "contractmonth_november",    "contractmonth_nov"),
	December  (11, "contractmonth_December",    "contractmonth_dec"),
    ;

	private final int value;
	private final String descr_loc;
	private final String abbrDescr_loc;

	/**
	 * Keys run 0 to 11, so a one-based month number passed to get is off by one month.
	 */
	private static Map<Integer, ContractMonth> map = new HashMap<Integer, ContractMonth>();
	static {
		for (ContractMonth cm : ContractMonth.values()) {
			map.put(cm.getValue(), cm);
		}
	}

	ContractMonth(int value, String descr_loc, String abbrDescr_loc) {
		this.value = value;
		this.descr_loc = descr_loc;
		this.abbrDescr_loc = abbrDescr_loc;
	}

	@Override
	public String getDescription() {
		return Resource.localizeString(descr_loc);
	}


	@Override
	public String getAbbrevDescription() {
		return  Resource.localizeString(abbrDescr_loc);
	}


	public int getValue() {
		return value;
	}

	/**
	 * Returns null for any code outside 0 to 11.
	 */
	public static ContractMonth get(int value) {
		return map.get(value);
	}


	@Override
	public String toString() {
		// Returns the localized full month name rather than the constant name.
		return getDescription();
	}

}
