/*
 * Describes each server environment the app can connect to and holds its display names, server URL
 * list, firm admin URL base and notification group. The URL list and admin URL are looked up
 * through Resource.localizeString once, when the enum class is initialised. The two description
 * keys are looked up again on every call. A static map built after all constants exist lets
 * callers turn a stored integer back into a constant with get().
 */
package com.mitetia.connection;

import com.mitetia.Resource;

import java.util.HashMap;
import java.util.Map;

/**
 * Determines server to be interfaced
 */
public enum ServerType {
    /**
     * Every constant passes the same number for value and serverType. The string arguments are
     * resource keys, not final text.
     */
    Live(1, 1, "servers_live", "servers_live_abbr", "live_urls", "live_admin_url", "live"),
    Simulator(2, 2, "servers_simulator", "servers_simulator_abbr", "simulator_urls", "simulator_admin_url", "simulator"),
    Test(3, 3, "servers_test", "servers_test_abbr", "test_urls", "test_admin_url", "test"),
    Mirror(4, 4, "servers_mirror", "servers_mirror_abbr", "mirror_urls", "mirror_admin_url", "mirror"),
    /**
     * Unknown is reachable through get(9999) like any other constant.
     */
    Unknown(9999, 9999, "servers_unknown", "servers_unknown_abbr", "unknown_urls", "unknown_admin_url", "unknown");

    private final int value;
    private final int serverType;
    private final String descr_loc;
    private final String abbrDescr_loc;
    private final String urls;
    private final String firmAdminURL;
    private final String notificationGroup;

    /**
     * urls and firmAdminURL hold resolved strings from class initialisation, while descr_loc and
     * abbrDescr_loc stay keys that are resolved per call.
     */
    ServerType(int value, int serverType, String descr_loc, String abbrDescr_loc, String urls, String firmAdminUrl, String notificationGroup) {
        this.value = value;
        this.serverType = serverType;
        this.descr_loc = descr_loc;
        this.abbrDescr_loc = abbrDescr_loc;
        this.urls = Resource.localizeString(urls);
        this.firmAdminURL = Resource.localizeString(firmAdminUrl);
        this.notificationGroup = notificationGroup;
    }

    public String getDescr() {
        return Resource.localizeString(descr_loc);
    }

    public String getAbbrDescr() {
        return Resource.localizeString(abbrDescr_loc);
    }

    public String getNotificationGroup() {
        return notificationGroup;
    }

    public int getValue() {
        return value;
    }

    public int getServerType() {
        return serverType;
    }

    /**
     * The pipe is escaped because split takes a regex. For example, "h1|h2" gives ["h1", "h2"],
     * and a string with no pipe gives a single element.
     */
    public String[] getUrls() {
        return urls.split("\\|");
    }

    /**
     * The suffix is written into the fresh array from getUrls, so the stored urls string is
     * unchanged. For example, "h1|h2" gives "h1/marketdata/active/" and "h2/marketdata/active/".
     */
    public String[] getMarketDataURLs() {
        String[] servers = this.getUrls();
        for (int i = 0; i < servers.length; i++) {
            servers[i] = servers[i] + "/marketdata/active/";
        }
        return servers;
    }

    /**
     * Plain concatenation with no separator, so the resolved base must already end where the user
     * name belongs.
     */
    public String getFirmAdminURL(String userName) {
        return this.firmAdminURL + userName;
    }

    /**
     * Returns null for any number with no constant, such as 5.
     */
    public static ServerType get(int val) {
        return map.get(val);
    }

    @Override
    public String toString() {
        return Resource.localizeString(this.descr_loc);
    }

    /**
     * Keys are each constant's value. The static block fills the map once, after all constants
     * have been constructed.
     */
    private static Map<Integer, ServerType> map = new HashMap<Integer, ServerType>();

    static {
        for (ServerType serverType : ServerType.values())
            map.put(serverType.getValue(), serverType);
    }
}
