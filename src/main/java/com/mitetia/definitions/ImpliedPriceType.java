package com.mitetia.definitions;

import com.mitetia.Resource;
import com.mitetia.application.configuration.IEnum;
import com.mitetia.application.configuration.Summary;

import java.util.HashMap;
import java.util.Map;

/**
 * An enum for implied price types.
 * 
 * <br/><br/><strong>ImpliedPriceType.All</strong>: Value of 0.
 * <br/>All values returned by the exchange are used.
 * 
 * <br/><br/><strong>ImpliedPriceType.ExchangeMatched</strong>: Value of 1.
 * <br/>Only matches from the exchange are used.
 * 
 * <br/><br/><strong>ImpliedPriceType.None</strong>: Value of 2.
 * <br/>No implied prices are used.
 */
public enum ImpliedPriceType implements IEnum {
    @Summary("impliedpricetype_all_summary")All (0, "prefs_marketdata_impliedpricedisp_all"),
    @Summary("impliedpricetype_exchangematched_summary")ExchangeMatched (1, "prefs_marketdata_impliedpricedisp_exchangematched"),
    @Summary("impliedpricetype_none_summary")None (2, "prefs_marketdata_impliedpricedisp_none");

    private final int value;
    private final String descr_loc;


    private ImpliedPriceType(int value, String descr_loc) {
        this.value  = value;
        this.descr_loc = descr_loc;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDescription() {
        // The stored string is a resource key, not display text, so it is localized again on every
        // call.
        return Resource.localizeString(this.descr_loc);
    }

    /**
     * Built from values(), so each constant's int maps to that constant. get() returns null for an
     * int with no constant (for example 3) and, unlike the other enum-like types here, does not
     * create one.
     */
    private static Map<Integer, ImpliedPriceType> map = new HashMap<>();
    static {
        for (ImpliedPriceType type : ImpliedPriceType.values()) {
            map.put(type.getValue(), type);
        }
    }

    public static ImpliedPriceType get(int impliedPriceType) {
        return map.get(impliedPriceType);
    }


}
