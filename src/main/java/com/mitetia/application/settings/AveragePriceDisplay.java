/*
 * Lists the choices for how an average fill price is shown, each with an integer code from 0 to 3
 * and a localization key. A static map filled at class load from `values()` resolves a stored code
 * to its constant.
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.IEnum;
import com.mitetia.application.configuration.Summary;

import java.util.HashMap;
import java.util.Map;

public enum AveragePriceDisplay implements IEnum {
    @Summary("averagefillpricedisplay_avgopenfill_summary")
    AvgOpenFill(0,"prefs_contract_averagefillpricedisplay_avgopenfill"),
    @Summary("averagefillpricedisplay_avgtotalfill_summary")
    AvgTotalFill(1,"prefs_contract_averagefillpricedisplay_avgtotalfill"),
    /**
     * `None` is an ordinary selectable choice with code 2, not a missing value.
     */
    @Summary("averagefillpricedisplay_none_summary")
    None(2,"prefs_contract_averagefillpricedisplay_none"),
    @Summary("averagefillpricedisplay_avgopenuntilclosed_summary")
    AvgOpenUntilClosed(3,"prefs_contract_averagefillpricedisplay_avgopenuntilclosed");

    private static Map<Integer, AveragePriceDisplay> map = new HashMap<>();

    static {
        // Runs once when the enum class initializes, after all constants exist, so every code is
        // in the map before `get` can be called.
        AveragePriceDisplay[] values = AveragePriceDisplay.values();
        for(AveragePriceDisplay value : values) {
            map.put(value.getValue(), value);
        }
    }
    
    private final int value;
    private final String descr_loc;

    AveragePriceDisplay(int value, String descr_loc) {
        this.value = value;
        this.descr_loc = descr_loc;
    }

    public int getValue() {
        return value;
    }

    public String getDescription() {
        return Resource.localizeString(descr_loc);
    }
    
    /**
     * Returns null for any code outside 0–3 instead of throwing.
     */
    public static AveragePriceDisplay get(int value) {
        return map.get(value);
    }
}
