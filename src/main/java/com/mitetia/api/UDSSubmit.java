package com.mitetia.api;

import com.mitetia.definitions.OrderSource;
import com.mitetia.messages.MsgMarketDetails;

import java.util.Locale;
import java.util.UUID;

/**
 * Holds one order request for a market. Each instance gets its own RequestID at construction.
 */
public class UDSSubmit {
	
	/// <summary>
	/// The source of the request
	/// </summary>
	public OrderSource Source = OrderSource.JavaAPI;
	/// <summary>
	/// The market for the order
	/// </summary>
	public MsgMarketDetails MarketDetails = new MsgMarketDetails();
	/// <summary>
	/// The account the request is for
	/// </summary>
	public String AccountID;

	/// <summary>
	/// Unique identifier
	/// </summary>
	public String RequestID;

	/// <summary>
	/// Constructor
	/// </summary>
	/// <param name="accountID">Account of the request</param>
	/// <param name="source">Source of the order request</param>
	/// <param name="market">Market whose details and legs are copied</param>
	public UDSSubmit(String accountID, OrderSource source, Market market) {
		// A fixed locale keeps the upper-casing independent of the device's default locale.
		RequestID = UUID.randomUUID().toString().toUpperCase( Locale.US);
		AccountID = accountID;
		Source = source;
		MarketDetails.StrategyType_2 = market.getStrategyType();
		MarketDetails.ExchangeID = market.getExchangeID();
		MarketDetails.ContractID = market.getContractID();
		MarketDetails.ExpiryDate = market.getExpiryDate();
		// Legs are copied in the market's order. The last LegItem argument is always 0 here.
		for (int i = 0; i < market.getLegCount(); i++) {
			Market.Leg leg = market.getLeg(i);
			MarketDetails.Legs.add(new MsgMarketDetails.LegItem(leg.getMarketID(), leg.getMarketRef(), leg.getVolume(),
					leg.getDelta(), leg.getPrice(), 0));
		}
	}
}
