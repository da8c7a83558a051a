package com.mitetia.api;

import java.util.List;

/**
 * Receives the results of market list requests. A null list means the request failed.
 */
public interface MarketPickerListHandler {
	void onMarketPickerListComplete(String exchangeID, String contractID, MarketPickerGroup group, List<MarketPickerMarket> markets);

	void onMarketGroupsComplete(String exchangeID, String contractID, List<MarketPickerGroup> groups);
}
