package com.mitetia.definitions.priceconversion;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * An exact decimal price. Conversions to and from price increments (ticks) use the market's VPT
 * when it has one, otherwise its minimum price increment; cash conversions use its point value.
 * Equality and hashing are by numeric value (1.50 equals 1.5).
 */
public class Price implements Comparable<Price>, Serializable {
    private static final long serialVersionUID = 1L;

    public static final Price Zero = new Price(BigDecimal.ZERO);

    /** How a price between two increments is brought onto one. */
    public enum RoundingDirection {
        /** Towards the lower price. */
        Down,
        /** Towards the higher price. */
        Up,
        /** To the closer one; halfway goes away from zero. */
        Nearest
    }

    private final BigDecimal value;

    public Price(BigDecimal value) {
        this.value = value;
    }

    public static Price of(double value) {
        return new Price(BigDecimal.valueOf(value));
    }

    /** Null stays null. */
    public static Price of(Double value) {
        return value == null ? null : of(value.doubleValue());
    }

    public static Price of(int value) {
        return new Price(BigDecimal.valueOf(value));
    }

    /** Parses decimal text such as "-1.25". */
    public static Price of(String value) {
        return new Price(new BigDecimal(value));
    }

    // region Increments and cash

    public static Price fromIncrements(IMarketConversion market, int increments) {
        return fromIncrements(market, BigDecimal.valueOf(increments));
    }

    public static Price fromIncrements(IMarketConversion market, BigDecimal increments) {
        VPT vpt = market.getVPT();
        if (vpt != null) return new Price(vpt.fromIncrements(increments));
        return new Price(increments.multiply(market.getMinPriceIncrement().getDecimalValue()));
    }

    public static Price fromCash(IMarketConversion market, BigDecimal cash) {
        return new Price(VPT.divide(cash, market.getPointValue()));
    }

    /** Number of increments (fractional when off the tick grid) from zero to this price. */
    public BigDecimal toIncrements(IMarketConversion market) {
        VPT vpt = market.getVPT();
        if (vpt != null) return vpt.toIncrements(value);
        return VPT.divide(value, market.getMinPriceIncrement().getDecimalValue());
    }

    public int toWholeIncrements(IMarketConversion market) {
        return toWholeIncrements(market, RoundingDirection.Nearest);
    }

    public int toWholeIncrements(IMarketConversion market, RoundingDirection direction) {
        RoundingMode mode = direction == RoundingDirection.Down ? RoundingMode.FLOOR
                : direction == RoundingDirection.Up ? RoundingMode.CEILING : RoundingMode.HALF_UP;
        return toIncrements(market).setScale(0, mode).intValue();
    }

    public BigDecimal toCash(IMarketConversion market) {
        return value.multiply(market.getPointValue());
    }

    public Price addIncrements(IMarketConversion market, int increments) {
        return fromIncrements(market, toIncrements(market).add(BigDecimal.valueOf(increments)));
    }

    public Price roundDown(IMarketConversion market) {
        return fromIncrements(market, toWholeIncrements(market, RoundingDirection.Down));
    }

    public Price roundUp(IMarketConversion market) {
        return fromIncrements(market, toWholeIncrements(market, RoundingDirection.Up));
    }

    public Price roundToNearest(IMarketConversion market) {
        return fromIncrements(market, toWholeIncrements(market, RoundingDirection.Nearest));
    }

    /** Same as roundToNearest. */
    public Price round(IMarketConversion market) {
        return roundToNearest(market);
    }

    // endregion

    // region Arithmetic

    public Price add(Price other) {
        return new Price(value.add(other.value));
    }

    public Price subtract(Price other) {
        return new Price(value.subtract(other.value));
    }

    public Price negated() {
        return new Price(value.negate());
    }

    public Price abs() {
        return value.signum() < 0 ? negated() : this;
    }

    public Price divide(BigDecimal divisor) {
        return new Price(value.divide(divisor, MathContext.DECIMAL128));
    }

    public Price divide(double divisor) {
        return divide(BigDecimal.valueOf(divisor));
    }

    // endregion

    public BigDecimal getDecimalValue() {
        return value;
    }

    public double getDoubleValue() {
        return value.doubleValue();
    }

    /** The integer part (truncated towards zero). */
    public int getIntegerValue() {
        return value.intValue();
    }

    /** True when the price has no fractional part. */
    public boolean isIntegral() {
        return value.signum() == 0 || value.stripTrailingZeros().scale() <= 0;
    }

    @Override
    public int compareTo(Price other) {
        return value.compareTo(other.value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Price && value.compareTo(((Price) o).value) == 0;
    }

    @Override
    public int hashCode() {
        return value.signum() == 0 ? 0 : value.stripTrailingZeros().hashCode();
    }

    @Override
    public String toString() {
        return value.toPlainString();
    }
}
