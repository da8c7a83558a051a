/*
 * Lists the ways a contract can be labelled, each with an integer code from 1 to 3, a description
 * key and a summary key. A static map resolves a stored code to its constant. Unlike the sibling
 * enums, it also exposes the summary text through `getSummary`.
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.IEnum;
import com.mitetia.application.configuration.Summary;

import java.util.HashMap;
import java.util.Map;

public enum ContractDisplayMode implements IEnum {
    @Summary("contractdisplaymode_description_summary")
    Description(1, "contractdisplaymode_description", "contractdisplaymode_description_summary"),
    @Summary("contractdisplaymode_contractid_summary")
    ContractID(2, "contractdisplaymode_contractid", "contractdisplaymode_contractid_summary"),
    @Summary("contractdisplaymode_clearingcode_summary")
    ClearingCode(3, "contractdisplaymode_clearingcode", "contractdisplaymode_clearingcode_summary");

    private static Map<Integer, ContractDisplayMode> map = new HashMap<>();

    static {
        ContractDisplayMode[] values = ContractDisplayMode.values();
        for(ContractDisplayMode value : values) {
            map.put(value.getValue(), value);
        }
    }

    private final int value;
    private final String descr_loc;
    private final String summary_loc;

    ContractDisplayMode(int value, String descr_loc, String summary_loc) {
        this.value = value;
        this.descr_loc = descr_loc;
        this.summary_loc = summary_loc;
    }

    public int getValue() {
        return value;
    }
    /**
     * Both getters localize on each call.
     */
    public String getDescription() {
        return Resource.localizeString(descr_loc);
    }
    public String getSummary() { return Resource.localizeString(summary_loc); }

    /**
     * Codes start at 1, so `get(0)` and any code above 3 return null.
     */
    public static ContractDisplayMode get(int value) {
        return map.get(value);
    }
}
