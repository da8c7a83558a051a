/*
 * Holds the contract-view display preferences, all in the scrolling-and-display category and
 * ordered by `idx` 0 to 8. Each `@DefaultValue` string matches its field initializer. The two
 * integer settings carry `@NumberFormatF` bounds and a step of 1 with no decimals.
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.NumberFormatF;
import com.mitetia.application.configuration.PropertyConfig;

@Category("prefs_contract_title")
public class ContractSettings extends Configurable {

    /**
     * Default tracking mode is `Smooth`, whose code is 3.
     */
    @Category("prefs_contract_scrolling_and_display")
    @DefaultValue("Smooth")
    @PropertyConfig(name = "prefs_contract_autotrackmode", description = "prefs_contract_autotrackmode_summary", idx = 0)
    public AutoTrackMode AutoTrack = AutoTrackMode.Smooth;

    @Category("prefs_contract_scrolling_and_display")
    @DefaultValue("true")
    @PropertyConfig(name = "prefs_contract_lasttradeinpricecolumn", description = "prefs_contract_lasttradeinpricecolumn_summary", idx = 1)
    public boolean LastTradeInPriceColumn = true;

    @Category("prefs_contract_scrolling_and_display")
    @DefaultValue("true")
    @PropertyConfig(name = "prefs_contract_proportionalvolume", description = "prefs_contract_proportionalvolume_summary", idx = 2)
    public boolean ProportionalVolume = true;

    /**
     * The default `AvgOpenFill` has code 0 in `AveragePriceDisplay`.
     */
    @Category("prefs_contract_scrolling_and_display")
    @DefaultValue("AvgOpenFill")
    @PropertyConfig(name = "prefs_contract_averagefillpricedisplay", description = "prefs_contract_averagefillpricedisplay_summary", idx = 3)
    public AveragePriceDisplay AverageFillPriceDisplay = AveragePriceDisplay.AvgOpenFill;

    @Category("prefs_contract_scrolling_and_display")
    @DefaultValue("true")
    @PropertyConfig(name = "prefs_contract_showpricelimits", description = "prefs_contract_showpricelimits_summary", idx = 4)
    public boolean ShowPriceLimits = true;

    /**
     * Bounded from 0 to 1500 in steps of 1; the default is 30, and 0 is within range.
     */
    @Category("prefs_contract_scrolling_and_display")
    @DefaultValue("30")
    @NumberFormatF(minValue=0, maxValue=1500, displayDecimals =0, increment = 1f)
    @PropertyConfig(name = "prefs_contract_fadetime", description = "prefs_contract_fadetime_summary", idx = 5)
    public int TradeFadeTime = 30;

    @Category("prefs_contract_scrolling_and_display")
    @DefaultValue("true")
    @PropertyConfig(name = "prefs_contract_showvolumeprofilecolumn", description = "prefs_contract_showvolumeprofilecolumn_summary", idx = 6)
    public boolean ShowVolumeProfileColumn = true;

    @Category("prefs_contract_scrolling_and_display")
    @DefaultValue("true")
    @PropertyConfig(name = "prefs_contract_showtradehistorycolumn", description = "prefs_contract_showtradehistorycolumn_summary", idx = 7)
    public boolean ShowTradeHistoryColumn = true;

    /**
     * Bounded from 1 to 100, so at least one history bar is always allowed; the default is 50.
     */
    @Category("prefs_contract_scrolling_and_display")
    @DefaultValue("50")
    @NumberFormatF(minValue=1, maxValue=100, displayDecimals =0, increment = 1f)
    @PropertyConfig(name = "prefs_contract_maxhistorybars", description = "prefs_contract_maxhistorybars_summary", idx = 8)
    public int MaxTradeHistoryBars = 50;

    public ContractSettings() {
        super();
    }

    @Override
    public String configurableName() {
        return Resource.localizeString("prefs_contract_title");
    }

    /**
     * Fixed identifier string, separate from the localized name.
     */
    @Override
    public String configID() {
        return "Contract";
    }
}
