/*
 * Gives empty bodies for the IMarketDataHandler callbacks listed here, so a subclass overrides
 * only the events it needs and every other event is silently ignored. None of these methods keeps
 * state or returns a value, so the order in which events arrive does not matter here.
 */
package com.mitetia.api;

import com.mitetia.messages.MsgCreateUDSResponse;

import java.util.List;
import java.util.Map;

/**
 * Base class with empty implementations of the IMarketDataHandler events.
 *
 */
public abstract class MarketDataHandler implements IMarketDataHandler {

    @Override
	public void onDayChange() {}
	
    @Override
	public void onContractsLoaded(String exchange) {}
	
    @Override
	public void onMarketListUpdated(String exchangeID, String contractID) {}
	
    @Override
	public void onMarketListComplete(String exchangeID, String contractID, List<Market> markets) {}
	
    @Override
	public void onMarketDetails(Market market) {}
	
    @Override
	public void onMarketUpdate(MarketDataSnapshot snapshot) {}
	
    @Override
	public void onCheckSubscriptions(Map<String, SubscriptionLevel>subscriptions) {}

    @Override
    public void onMarketDepthTrade() {}

    @Override
    public void onCreateUDSResponse(MsgCreateUDSResponse msg) {}
}
