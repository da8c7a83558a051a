package com.mitetia.definitions.priceconversion;

import java.math.BigDecimal;

/**
 * What price, increment and cash conversions need to know about a market.
 */
public interface IMarketConversion extends IPriceFormatArgs {
    String getMarketID();

    Price getMinPriceIncrement();

    /** Cash value of a price difference of 1. */
    BigDecimal getPointValue();

    /** Variable price tick table, or null when every tick is getMinPriceIncrement(). */
    VPT getVPT();

    Integer getYieldBasis();

    Double getYieldParValue();

    Double getYieldPaymentsPerYear();

    Double getYieldRate();

    Double getYieldRedemption();

    Integer getYieldValueDenominator();

    Integer getYieldYears();
}
