/*
 * Lists the ways an account can be labelled, each with a stable integer code and a localization
 * key. A static map built once from `values()` turns a stored code back into its constant.
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.IEnum;
import com.mitetia.application.configuration.Summary;

import java.util.HashMap;
import java.util.Map;

public enum AccountDisplayType implements IEnum {
    @Summary("accountdisplaytype_accountnumber_summary")
    AccountNumber(0, "accountdisplaytype_accountnumber"),
    @Summary("accountdisplaytype_accountname_summary")
    AccountName(1, "accountdisplaytype_accountname"),
    @Summary("accountdisplaytype_accountdescription_summary")
    AccountDescription(2, "accountdisplaytype_accountdescription");

    private static Map<Integer, AccountDisplayType> map = new HashMap<>();

    static {
        AccountDisplayType[] values = AccountDisplayType.values();
        for(AccountDisplayType value : values) {
            // Codes 0, 1 and 2 are unique, so no entry overwrites another in the map.
            map.put(value.getValue(), value);
        }
    }
    
    private final int value;
    private final String descr_loc;

    AccountDisplayType(int value, String descr_loc) {
        this.value = value;
        this.descr_loc = descr_loc;
    }

    public int getValue() {
        return value;
    }

    /**
     * Localizes the key on every call, so the text follows the current resource language.
     */
    public String getDescription() {
        return Resource.localizeString(descr_loc);
    }
    
    /**
     * Returns null for any code outside 0–2, because `HashMap.get` finds no entry.
     */
    public static AccountDisplayType get(int value) {
        return map.get(value);
    }
}
