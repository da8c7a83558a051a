/*
 * Singleton picker group for continuation markets. Its one market is the volume-continuation
 * entry, keyed by MarketID.VOLUME_CONTINUATION_MARKETID with a localized label; its description is
 * localized, and every instance compares equal to every other.
 */
package com.mitetia.api;

import com.mitetia.Resource;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.StrategyType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Group representing Continuation markets
 */
public final class MarketPickerContinuationGroup extends MarketPickerGroup
{
    /**
     * Built before the static list below, which works because the constructor only passes fixed
     * values to the superclass.
     */
    public static final MarketPickerContinuationGroup instance = new MarketPickerContinuationGroup();

    //--------------------------------
    // MarketPickerGroup
    //--------------------------------

    private static final List<MarketPickerMarket> markets;
    static
    {
        List<MarketPickerMarket> contMarkets = new ArrayList<>();
        contMarkets.add(new MarketPickerMarket(MarketID.VOLUME_CONTINUATION_MARKETID, Resource.localizeString("market_picker_volume_continuation"), 0, ContractType.Future, StrategyType.None));
        markets = Collections.unmodifiableList(contMarkets);
    }

    private MarketPickerContinuationGroup()
    {
        // Uses no strategy, expiry 0 and a market count of 1, matching the one entry in the list.
        super(StrategyType.None, 0, 1);
    }

    @Override
    public String getDescription()
    {
        return Resource.localizeString("market_picker_continuation");
    }

    public List<MarketPickerMarket> getMarkets()
    {
        return markets;
    }

    //--------------------------------
    // Object
    //--------------------------------

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        return (o != null && getClass() == o.getClass());
    }

    @Override
    public int hashCode()
    {
        // Hashes the localized description, so the hash is the same for all the equal instances.
        return getDescription().hashCode();
    }

    @Override
    public String toString()
    {
        return "MarketPickerGroup{*Continuation*}";
    }
}
