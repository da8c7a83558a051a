/*
 * Lists the order confirmation methods (none, prompt or ticket) with integer codes 0 to 2 and
 * localization keys. A static map built from `values()` resolves a stored code back to its
 * constant.
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.IEnum;
import com.mitetia.application.configuration.Summary;

import java.util.HashMap;
import java.util.Map;

public enum ConfirmationMethod implements IEnum {
    @Summary("confirmationmethod_none_summary")
    None(0, "prefs_contract_confirmationmethod_none"),
    @Summary("confirmationmethod_prompt_summary")
    Prompt(1, "prefs_contract_confirmationmethod_prompt"),
    @Summary("confirmationmethod_ticket_summary")
    Ticket(2, "prefs_contract_confirmationmethod_ticket");

    private static Map<Integer, ConfirmationMethod> map = new HashMap<>();

    static {
        // Fills the map once when the class initializes, keyed by each constant's code.
        ConfirmationMethod[] values = ConfirmationMethod.values();
        for(ConfirmationMethod value : values) {
            map.put(value.getValue(), value);
        }
    }

    private final int value;
    private final String descr_loc;

    ConfirmationMethod(int value, String descr_loc) {
        this.value = value;
        this.descr_loc = descr_loc;
    }

    public int getValue() {
        return value;
    }

    /**
     * Returns localized text looked up at call time from the stored key.
     */
    public String getDescription() {
        return Resource.localizeString(descr_loc);
    }
    
    /**
     * Returns null for any code other than 0, 1 or 2.
     */
    public static ConfirmationMethod get(int value) {
        return map.get(value);
    }
}
