/*
 * Defines the order book filter choices, each with an integer code and two localization keys, one
 * for a menu label and one for a screen title. A static map from code to constant is filled once
 * when the class loads. get(int) resolves a stored code back to a filter and falls back to All
 * when the code is unknown. Labels and titles are localized on each call, not stored.
 */
package com.mitetia.application.orderbook;

import com.mitetia.Resource;

import java.util.HashMap;
import java.util.Map;

public enum OrderBookFilter {
    All(0,"orderbookfilter_menu_all", "orderbookfilter_title_all"),
    AllCurrentDay(1, "orderbookfilter_menu_allcurrentday", "orderbookfilter_title_allcurrentday"),
    Filled(2 , "orderbookfilter_menu_filled", "orderbookfilter_title_filled"),
    PreviousDayFills(3, "orderbookfilter_menu_previousdayfills", "orderbookfilter_title_previousdayfills"),
    CurrentDayFills(4, "orderbookfilter_menu_currentdayfills","orderbookfilter_title_currentdayfills"),
    Working(5, "orderbookfilter_menu_working", "orderbookfilter_title_working"),
    WorkingGTC(6,"orderbookfilter_menu_workinggtc", "orderbookfilter_title_workinggtc"),
    WorkingNonGTC(7, "orderbookfilter_menu_workingnongtc", "orderbookfilter_title_workingnongtc"),
    Canceled(8, "orderbookfilter_menu_canceled", "orderbookfilter_title_canceled"),
    HeldOnServer(9,"orderbookfilter_menu_heldonserver", "orderbookfilter_title_heldonserver"),
    Rejected(10, "orderbookfilter_menu_rejected", "orderbookfilter_title_rejected"),
    CurrentDayFillsNoPit(11, "orderbookfilter_menu_currentdayfillsnopit", "orderbookfilter_title_currentdayfillsnopit")
        ;

    /**
     * Code used as the key in map and by get(int); the shown constants use 0 through 11 with no
     * repeats, so each code finds exactly one filter.
     */
    private final int value;
    /**
     * Resource keys, not display text; getMenuLabel and getActivityTitle pass them to
     * Resource.localizeString on every call, so the text reflects the resources at that moment.
     */
    private final String menuLabel_loc, activityTitle_loc;

    /**
     * Keyed by getValue(); the static block below runs after every constant is constructed, so all
     * of them are present. A repeated code would replace the earlier entry.
     */
    private static Map<Integer, OrderBookFilter> map = new HashMap<>();

    static {
        for (OrderBookFilter filter : OrderBookFilter.values()) {
            map.put(filter.getValue(), filter);
        }
    }

    OrderBookFilter(int value, String menuLabel_loc, String activityTitle_loc) {
        this.value = value;
        this.menuLabel_loc = menuLabel_loc;
        this.activityTitle_loc = activityTitle_loc;
    }

    public int getValue(){
        return value;
    }

    public String getMenuLabel(){
        return Resource.localizeString(menuLabel_loc);
    }

    public String getActivityTitle(){
        return Resource.localizeString(activityTitle_loc);
    }


    /**
     * Never returns null: get(6) gives WorkingGTC, while an unlisted code such as 42 or -1 gives
     * All.
     */
    public static OrderBookFilter get(int value){
        OrderBookFilter filter = map.get(value);
        return filter == null ? All : filter;
    }

    /**
     * Returns the constant name, for example "WorkingGTC", not the localized text; UI text comes
     * from getMenuLabel or getActivityTitle.
     */
    @Override
    public String toString() {
        return name();
    }
}
