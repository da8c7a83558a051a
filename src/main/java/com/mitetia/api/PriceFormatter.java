package com.mitetia.api;

import com.mitetia.definitions.priceconversion.Price;

/**
 * Formats a price for display in the format of the given market.
 */
public interface PriceFormatter {
	String formatPrice(Market market, Price price);
}
