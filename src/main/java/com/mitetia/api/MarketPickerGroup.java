package com.mitetia.api;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.StrategyType;

import org.jetbrains.annotations.NotNull;

import java.text.SimpleDateFormat;

/**
 * Group representing a set of markets
 */
public class MarketPickerGroup implements Cloneable
{
    /**
     * The "MMMyy" pattern gives an abbreviated month name and a two-digit year.
     */
    private static final SimpleDateFormat ExpiryDateFormat = NDateTime.createDateFormat("MMMyy");

    /**
     * The strategy type
     */
    @NotNull
    public final StrategyType strategyType;
    /**
     * The expiry date as YYYYMMDD, or 0 when not applicable
     */
    public final int ExpiryDate;
    /**
     * The number of markets available for this grouping
     */
    public final int MarketCount;

    /**
     * Creates a market picker group with the requested market data
     * @param strategyType the strategy type
     * @param expiryDate the expiry date, YYYYMMDD, 0 when not applicable
     * @param marketCount the market count for this group
     */
    public MarketPickerGroup(@NotNull StrategyType strategyType, int expiryDate, int marketCount)
    {
        this.strategyType = strategyType;
        this.ExpiryDate = expiryDate;
        this.MarketCount = marketCount;
    }

    /**
     * Gets the description of this group
     * @return the group description
     */
    public String getDescription()
    {
        // 0 means no expiry, so the description is the strategy alone.
        if (this.ExpiryDate == 0)
        {
            return strategyType.getDescription();
        }

        // For 20240315, year = 2024 and month = 202403 - 202400 = 3. The day is dropped and the
        // first of the month is used.
        int year = this.ExpiryDate / 10000;
        int month = (this.ExpiryDate / 100) - (year * 100);
        NDateTime dt = new NDateTime(year, month, 1);

        return strategyType.getDescription() + ' ' + dt.toString(ExpiryDateFormat);
    }

    //--------------------------------
    // Object
    //--------------------------------

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MarketPickerGroup that = (MarketPickerGroup) o;

        // MarketCount is left out of equality, so groups that differ only in count are equal.
        // hashCode leaves it out too, which keeps the two consistent.
        return ExpiryDate == that.ExpiryDate && !(strategyType != that.strategyType);
    }

    @Override
    public int hashCode()
    {
        int result = strategyType.hashCode();
        result = 31 * result + ExpiryDate;
        return result;
    }

    @Override
    public Object clone() throws CloneNotSupportedException
    {
        // Field-by-field copy from Object.clone; fields are not deep-copied.
        return super.clone();
    }

    @Override
    public String toString()
    {
        return "MarketPickerGroup{" +
                "StrategyType=" + strategyType +
                ", ExpiryDate=" + ExpiryDate +
                ", MarketCount=" + MarketCount +
                '}';
    }
}
