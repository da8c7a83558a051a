/*
 * Defines one configurable quote-board page and its entries; the configuration reader and
 * serializer read and write their annotated fields in the order given by idx. A page is either a
 * custom list of entries or an automatic page described by its position filter, and getPageTitle
 * and getDescription choose their text by that type. PageEntry holds the exchange, contract and
 * market identity plus stored descriptions, so a page can be shown before its markets are looked
 * up. The PageLayout enum gives each layout a numeric value and a localized label.
 */
package com.mitetia.application.quoteboard.settings;

import com.mitetia.Resource;
import com.mitetia.application.accountboard.PositionFilter;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.IncludeConfigs;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuoteBoardPage extends Configurable {
    public enum PageLayout{
        Quotes(0, "qb_pagelayout_quotes"),
        CondensedQuotes(1, "qb_pagelayout_condensed_quotes"),
        CondensedCharts(2, "qb_pagelayout_condensed_charts");

        private final int value;
        private final String descr_loc;

        /**
         * Filled once in the static block after all constants exist, keyed by each layout's
         * numeric value.
         */
        private static Map<Integer, PageLayout> map = new HashMap<>();

        static {
            for (PageLayout pageLayout : PageLayout.values()) {
                map.put(pageLayout.getValue(), pageLayout);
            }
        }

        PageLayout(int value, String descriptionID) {
            this.value = value;
            descr_loc = descriptionID;
        }

        public int getValue(){
            return value;
        }

        /**
         * The label is localized on every call, and toString returns it, so a layout appears under
         * its localized name wherever it is turned into text.
         */
        public String getDescr(){
            return Resource.localizeString(descr_loc);
        }

        @Override
        public String toString(){
            return getDescr();
        }

    }

    @PropertyConfig(name="quoteboard_page_name", idx = 0, description = "empty")
    public String PageName = "";

    @PropertyConfig(name="quoteboard_page_uuid", idx = 1, description = "empty")
    public int PageID = -1; // unassigned (for new pages)

    @PropertyConfig(name="quoteboard_page_type", idx = 2, description = "empty")
    public PageLayout Layout = PageLayout.Quotes;

    @PropertyConfig(name="quoteboard_page_autoentries", idx = 3, description = "empty")
    public QuoteBoardPageType PageType = QuoteBoardPageType.Custom;

    @PropertyConfig(name="quoteboard_page_position_filter", idx = 4, description = "empty")
    public PositionFilter AutoPagePositionFilter = PositionFilter.All;

    @IncludeConfigs(as = "Entry", idx = 5)
    public List<PageEntry> Entries = new ArrayList<>();

    public boolean isAuto(){
        return PageType.equals(QuoteBoardPageType.Automatic);
    }

    public String getPageTitle() {
        // Automatic pages are titled from the filter plus a localized suffix, and PageName is
        // ignored for them.
        if (isAuto()){
            return AutoPagePositionFilter.getTitle() + " " + Resource.localizeString("quoteboard_page_auto_page_name_suffix");
        }
        return PageName;
    }

    public String getDescription() {
        if (PageType.equals(QuoteBoardPageType.Automatic)){
            return AutoPagePositionFilter.getTitle();
        }

        // An empty custom page gets a localized placeholder instead of an empty string.
        if (Entries.size() == 0){
            return Resource.localizeString("quoteboard_page_description_empty");
        }

        List<String> strings = new ArrayList<>();
        // Only the first five entries are named, and empty descriptions are skipped. Example:
        // seven entries give up to five names followed by ...
        for (int i = 0; i < Math.min(5, Entries.size()); i++){
            PageEntry entry = Entries.get(i);
            if (!entry.ContractDescription.isEmpty()){
                strings.add(entry.ContractDescription);
            }
        }
        if (Entries.size() > 5){
            strings.add("...");
        }
        return TextUtils.join(", ", strings);
    }

    public static class PageEntry extends Configurable {

        @PropertyConfig(name="quoteboard_page_entry_exchangeid", idx=0, description = "empty")
        public String ExchangeID;

        @PropertyConfig(name="quoteboard_page_entry_contractid", idx=1, description = "empty")
        public String ContractID = "";

        @PropertyConfig(name="quoteboard_page_entry_marketid", idx=2, description = "empty")
        public String MarketID = "";

        @PropertyConfig(name="quoteboard_page_entry_marketdetail", idx=3, description = "empty")
        public String MarketDetail = "";

        @PropertyConfig(name="quoteboard_page_entry_basemarketid", idx=4, description = "empty")
        public String BaseMarketID = "";

        @PropertyConfig(name="quoteboard_page_entry_extra", idx=5, description = "empty")
        public String Extra = "";

        @PropertyConfig(name="quoteboard_page_entry_contractdescription", idx=6, description = "empty")
        public String ContractDescription = "";

        @PropertyConfig(name="quoteboard_page_entry_expirydescription", idx=7, description = "empty")
        public String ExpiryDescription = "";

        @DefaultValue("Unknown")
        @PropertyConfig(name="quoteboard_page_entry_contracttype", idx=8, description = "empty")
        public ContractType ContractType_2 = ContractType.Unknown;

        @DefaultValue("Any")
        @PropertyConfig(name="quoteboard_page_entry_strategytype", idx=9, description = "empty")
        public StrategyType StrategytType = StrategyType.Any;

        @DefaultValue("0")
        @PropertyConfig(name="quoteboard_page_entry_strikeprice", idx=10, description = "empty")
        public Integer StrikePrice = 0;

        @DefaultValue("")
        @PropertyConfig(name="quoteboard_page_entry_strikeprice", idx=11, description = "empty")
        public Long ProfileId = null;

        @Override
        public String configID() {
            // The ID names the nested class, which keeps it apart from the outer page's ID
            // QuoteBoardPage.
            return "QuoteBoardPage$PageEntry";
        }

        @Override
        public String configurableName() {
            return "Page Item";
        }
    }

    @Override
    public String configurableName() {
        return "Quote Board Page";
    }

    @Override
    public String configID() {
        return "QuoteBoardPage";
    }
}
