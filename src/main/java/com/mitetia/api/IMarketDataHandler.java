package com.mitetia.api;

import com.mitetia.messages.MsgCreateUDSResponse;

import java.util.List;
import java.util.Map;

public interface IMarketDataHandler {
	/**
	 * Used for debug purposes.
	 */
	String getDescription();

	void onMarketDetails(Market market);

	/**
	 * Receives the subscription levels keyed by string.
	 */
	void onCheckSubscriptions(Map<String, SubscriptionLevel> subscriptions);

	void onCreateUDSResponse(MsgCreateUDSResponse createUDSResponse);

	void onMarketListUpdated(String exchangeID, String contractID);
	void onMarketListComplete(String exchangeID, String contractID, List<Market> markets);
	void onContractsLoaded(String exchangeID);

	/**
	 * Delivers one market data snapshot per call.
	 */
	void onMarketUpdate(MarketDataSnapshot snapshot);

	void onDayChange();

	/**
	 * This event is set whenever a trade has occured or whenever the depth book is updated.
	 */
	void onMarketDepthTrade();

}
