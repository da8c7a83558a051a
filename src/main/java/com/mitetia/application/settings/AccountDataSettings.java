/*
 * Holds the account-display preferences: which account label to show, how unrealized profit and
 * loss is calculated, and whether cash shows cents. Each `@DefaultValue` string matches its field
 * initializer.
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.PropertyConfig;

public class AccountDataSettings extends Configurable {

    @DefaultValue("AccountNumber")
    @PropertyConfig(name = "prefs_account_accountdisplay", description = "prefs_account_accountdisplay_summary", idx = 0)
    public AccountDisplayType AccountDisplay = AccountDisplayType.AccountNumber;

    @DefaultValue("BidOffer")
    @PropertyConfig(name = "prefs_account_uplcacltype", description = "prefs_account_uplcacltype_summary", idx = 2)
    public UPLCalcType UPLCalculation = UPLCalcType.BidOffer;

    /**
     * Read by `AppSettings.getCashFormat` to choose between the two-decimal and whole-number cash
     * patterns.
     */
    @DefaultValue("false")
    @PropertyConfig(name = "prefs_account_displaycents", description = "prefs_account_displaycents_summary", idx = 3)
    public boolean DisplayCents = false;

    public AccountDataSettings() {
        super();
    }

    @Override
    public String configurableName() {
        return Resource.localizeString("prefs_account_title");
    }

    /**
     * Fixed identifier string for this settings group, distinct from the localized display name.
     */
    @Override
    public String configID() {
        return "AccountData";
    }

}
