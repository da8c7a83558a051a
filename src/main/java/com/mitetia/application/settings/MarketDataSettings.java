/*
 * Defines the market-data preferences in three categories: how prices and strike prices are
 * formatted, how contracts and expiries are named, and how trades, implied prices, held
 * settlements and trade summaries are treated. Each annotated field is a row ordered by idx. Its
 * DefaultValue string matches the constant name or boolean of its initializer. The class supplies
 * only a localized title and the fixed ID "MarketData".
 */
package com.mitetia.application.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.definitions.ImpliedPriceType;

@Category("prefs_marketdata_title")
public class MarketDataSettings extends Configurable {

	/**
	 * Tag 10000, attached only to the ImpliedSpreadPositions row.
	 */
	public static final int TAG_MARKETDATA_IMPLY_SPREAD_POSITIONS = 10000;

	/**
	 * The DefaultValue text names the same PriceDisplayMode constant as the initializer,
	 * PriceFormatAndDecimal.
	 */
	@Category("prefs_marketdata_pricing_category")
	@DefaultValue("PriceFormatAndDecimal")
	@PropertyConfig(
			idx = 0,
			name = "prefs_marketdata_pricedisplay",
			description = "prefs_marketdata_pricedisplay_summary"
	)
	public PriceDisplayMode PriceDisplay = PriceDisplayMode.PriceFormatAndDecimal;

	/**
	 * Strike prices start from RealDecimal, not from the format used for ordinary prices.
	 */
	@Category("prefs_marketdata_pricing_category")
	@DefaultValue("RealDecimal")
	@PropertyConfig(
			idx = 1,
			name = "prefs_marketdata_strikepricedisplay",
			description = "prefs_marketdata_strikepricedisplay_summary"
	)
	public PriceDisplayMode StrikePriceDisplay = PriceDisplayMode.RealDecimal;

	/**
	 * Both contract-display rows use the description key "empty" as it stands.
	 */
	@Category("prefs_marketdata_contractdisplay_category")
	@DefaultValue("Description")
	@PropertyConfig(
			idx = 50,
			name = "prefs_marketdata_contractdisplay",
			description = "empty"
	)
	public ContractDisplayMode ContractDisplay = ContractDisplayMode.Description;

	/**
	 * The default names an ExpiryDisplayMode constant, whose stored value is 1.
	 */
	@Category("prefs_marketdata_contractdisplay_category")
	@DefaultValue("ShortMonthNameAnd2DigitYear")
	@PropertyConfig(
			idx = 51,
			name = "prefs_marketdata_expirydisplay",
			description = "empty"
	)
	public ExpiryDisplayMode ExpiryDisplay = ExpiryDisplayMode.ShortMonthNameAnd2DigitYear;

	@Category("prefs_marketdata_marketdata_category")
	@DefaultValue("true")
	@PropertyConfig(
			idx = 100,
			name = "prefs_marketdata_lasttradecumulativevolume",
			description = "prefs_marketdata_lasttradecumulativevolume_summary"
	)
	public boolean LastTradeCumulativeVolume = true;

	@Category("prefs_marketdata_marketdata_category")
	@DefaultValue("false")
	@PropertyConfig(
			idx = 101,
			name = "prefs_marketdata_lasttradespread",
			description = "prefs_marketdata_lasttradespread_summary"
	)
	public boolean LastTradeIncludesSpreads = false;

	/**
	 * Defaults to ImpliedPriceType.All, written as "All" in DefaultValue.
	 */
	@Category("prefs_marketdata_marketdata_category")
	@DefaultValue("All")
	@PropertyConfig(
			idx = 102,
			name = "prefs_marketdata_impliedpricedisp",
			description = "prefs_marketdata_impliedpricedisp_summary"
	)
	public ImpliedPriceType ImpliedPriceDisplay = ImpliedPriceType.All;

	@Category("prefs_marketdata_marketdata_category")
	@DefaultValue("false")
	@PropertyConfig(
			idx = 103,
			name = "prefs_marketdata_impliedspreadpositions",
			description = "prefs_marketdata_impliedspreadpositions_summary",
			tag = TAG_MARKETDATA_IMPLY_SPREAD_POSITIONS
	)
	public boolean ImpliedSpreadPositions = false;

	@Category("prefs_marketdata_marketdata_category")
	@DefaultValue("false")
	@PropertyConfig(
			idx = 104,
			name = "prefs_marketdata_useheldsettlement",
			description = "prefs_marketdata_useheldsettlement_summary"
	)
	public boolean UseHeldSettlement = false;

	/**
	 * The idx values in this category run 100 to 105 in field order.
	 */
	@Category("prefs_marketdata_marketdata_category")
	@DefaultValue("true")
	@PropertyConfig(
	        idx = 105,
	        name = "prefs_marketdata_tradesummary",
	        description = "prefs_marketdata_tradesummary_summary"
	)
	public boolean TradeSummary = true;

	@Override
	public String configurableName() {
		return Resource.localizeString("prefs_marketdata_title");
	}

	@Override
	public String configID() {
		return "MarketData";
	}

}
