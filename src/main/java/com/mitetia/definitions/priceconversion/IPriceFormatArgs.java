package com.mitetia.definitions.priceconversion;

/**
 * What price display formatting needs to know about a market.
 */
public interface IPriceFormatArgs {
    String getPriceCode();

    int getDenominator();

    int getRealDecimals();

    int getClearingDecimals();

    Price getMinCabPrice();
}
