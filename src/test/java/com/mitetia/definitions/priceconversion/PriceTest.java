/*
 * Checks Price conversions between prices, increment counts and cash against stub markets built by
 * market(), which sets the increment, point value and optional tick table and returns fixed values
 * for everything else. Without a table one increment is a fixed step; with a VPT the step changes
 * at each break, and a cabinet price may sit below the first tick.
 */
package com.mitetia.definitions.priceconversion;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class PriceTest {

    /** A market with the given increment, point value and tick table. */
    private static IMarketConversion market(final String increment, final String pointValue, final VPT vpt) {
        return new IMarketConversion() {
            public String getMarketID() { return "M"; }
            public Price getMinPriceIncrement() { return Price.of(increment); }
            public BigDecimal getPointValue() { return new BigDecimal(pointValue); }
            public VPT getVPT() { return vpt; }
            public Integer getYieldBasis() { return null; }
            public Double getYieldParValue() { return null; }
            public Double getYieldPaymentsPerYear() { return null; }
            public Double getYieldRate() { return null; }
            public Double getYieldRedemption() { return null; }
            public Integer getYieldValueDenominator() { return null; }
            public Integer getYieldYears() { return null; }
            public String getPriceCode() { return ""; }
            public int getDenominator() { return 1; }
            public int getRealDecimals() { return 2; }
            public int getClearingDecimals() { return 2; }
            // The cabinet price comes from the tick table, so a market with no table has none.
            public Price getMinCabPrice() { return vpt != null ? vpt.minCabPrice : null; }
        };
    }

    private static void assertPrice(String expected, Price actual) {
        assertEquals(Price.of(expected), actual);
    }

    @Test
    public void fixedIncrementConversions() {
        IMarketConversion m = market("0.25", "50", null);
        Price p = Price.of("101.30");
        // 101.30 / 0.25 = 405.2 increments, kept as an exact decimal.
        assertEquals(0, new BigDecimal("405.2").compareTo(p.toIncrements(m)));
        assertEquals(405, p.toWholeIncrements(m, Price.RoundingDirection.Down));
        assertEquals(406, p.toWholeIncrements(m, Price.RoundingDirection.Up));
        assertPrice("101.25", p.roundToNearest(m));
        assertPrice("101.5", p.roundUp(m));
        // -0.3 is -1.2 increments; rounding down goes toward negative infinity to -2, which is
        // -0.5, not toward zero.
        assertPrice("-0.5", Price.of("-0.3").roundDown(m));
        assertPrice("101.75", Price.of("101.25").addIncrements(m, 2));
        // Cash is price times point value, 1.5 × 50 = 75, and fromCash divides it back.
        assertEquals(0, new BigDecimal("75").compareTo(Price.of("1.5").toCash(m)));
        assertPrice("1.5", Price.fromCash(m, new BigDecimal("75")));
    }

    @Test
    public void tickTableChangesTheIncrementAtEachBreak() {
        // Steps are 0.01 from 0 and 0.05 from 3.
        IMarketConversion m = market("0.01", "100", new VPT("0=0.01; 3=0.05", "M", Price.of("0.01"), null));
        // 300 steps of 0.01 reach 3.00, and 0.10 / 0.05 adds 2 more for 302.
        assertEquals(302, Price.of("3.10").toWholeIncrements(m));
        assertPrice("3.10", Price.fromIncrements(m, 302));
        // The first step of 0.01 reaches 3.00 and the second is already a 0.05 step.
        assertPrice("3.05", Price.of("2.99").addIncrements(m, 2));
        assertPrice("3.05", Price.of("3.07").roundDown(m));
        // Negative counts mirror the positive side.
        assertPrice("-3.10", Price.fromIncrements(m, -302));
    }

    @Test
    public void cabinetPriceIsOneIncrementBelowTheFirstTick() {
        IMarketConversion m = market("0.01", "100", new VPT("", "M", Price.of("0.01"), Price.of("0.005")));
        // The cabinet price takes index 1, so ordinary prices shift up by one: 0.01 is 2, and 1.00
        // is 100 steps plus 1, which is 101.
        assertEquals(1, Price.of("0.005").toWholeIncrements(m));
        assertEquals(2, Price.of("0.01").toWholeIncrements(m));
        assertPrice("0.005", Price.fromIncrements(m, 1));
        assertPrice("1.00", Price.fromIncrements(m, 101));
    }
}
