package com.mitetia.api;

import com.mitetia.definitions.priceconversion.Price;

/**
 * Formats prices for display in the format of one market.
 */
public interface MarketPriceFormatter {
	String formatPrice(Price price);

	Market getMarket();
}
