package com.mitetia.api;

/**
 * Parts of a market data snapshot that can change from one snapshot to the next.
 */
public enum MarketDataChange {
	Description,
	Mode,
	Depth,
	BestBidPrice,
	BestBidVolume,
	BestOfferPrice,
	BestOfferVolume,
	LastTradePrice,
	LastTradeVolume,
	TotalTradedVolume,
	TradeVolume,
	TradeHistory,
	NetChange,
	HighPrice,
	LowPrice,
	OpenPrice,
	SettlementPrice,
	PriceLimits
}
