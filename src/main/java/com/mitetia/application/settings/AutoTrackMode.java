/*
 * Lists the automatic tracking modes for the contract view, each with an integer code and a
 * localization key. A static map built at class load turns a stored code back into its constant.
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.IEnum;
import com.mitetia.application.configuration.Summary;

import java.util.HashMap;
import java.util.Map;

public enum AutoTrackMode implements IEnum {
    @Summary("autotrackmode_centered_summary")
    Centered(2, "prefs_contract_autotrackmode_centered"),
    /**
     * `ContractSettings` uses this constant as the default tracking mode.
     */
    @Summary("autotrackmode_smooth_summary")
    Smooth(3, "prefs_contract_autotrackmode_smooth"),
    @Summary("autotrackmode_autorecenter_summary")
    AutoRecenter(4, "prefs_contract_autotrackmode_autorecenter"),
    @Summary("autotrackmode_depth_summary")
    Depth(5, "prefs_contract_autotrackmode_depth");

    private static Map<Integer, AutoTrackMode> map = new HashMap<>();

    static {
        AutoTrackMode[] values = AutoTrackMode.values();
        for(AutoTrackMode value : values) {
            map.put(value.getValue(), value);
        }

    }

    private final int value;
    private final String descr_loc;

    AutoTrackMode(int value, String descr_loc) {
        this.value = value;
        this.descr_loc = descr_loc;
    }

    public int getValue() {
        return value;
    }

    /**
     * Localizes the key on every call, not once at load.
     */
    public String getDescription() {
        return Resource.localizeString(descr_loc);
    }
    
    /**
     * Codes run from 2 to 5, so `get(0)`, `get(1)` or any other unknown code returns null.
     */
    public static AutoTrackMode get(int value) {
        return map.get(value);
    }
}
