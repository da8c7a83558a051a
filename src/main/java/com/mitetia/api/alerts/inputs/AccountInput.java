/*
 * Wraps an account ID, stored under the "accountid" key, in the JSON-backed Input; the public
 * static factory is the only way to build one, since both constructors are private.
 */
package com.mitetia.api.alerts.inputs;

import com.google.gson.JsonObject;

/**
 * Holds account information.
 */
public class AccountInput extends Input {
    public static AccountInput AccountInput(String accountID, String as) {
        AccountInput accountInput = new AccountInput(as);
        accountInput.mJson.addProperty("accountid", accountID);
        return accountInput;
    }

    private AccountInput(String as) {
        super(as);
    }

    private AccountInput(JsonObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Gets the Account ID.
     */
    public String getAccountID() {
        // Yields an empty string, not null, when no account ID is stored.
        return getStringProperty(mJson, "accountid", "");
    }
}
