package com.mitetia.definitions.chartdata;

/**
 * What the last record read by a ChartDataStreamReader changed in its ChartDataState.
 */
public enum ChartDataChange {
	/** A new market definition (market, trade date, tick size and value). */
	MarketDefinition,
	/** A trade. */
	Trade,
	/** A finished bar. */
	TradeBar,
	/** A settlement price. */
	Settlement,
	/** A market mode change. */
	MarketMode,
	/** An open interest figure. */
	OpenInterest
}
