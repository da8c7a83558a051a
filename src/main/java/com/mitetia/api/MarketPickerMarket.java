package com.mitetia.api;

import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.StrategyType;

import org.jetbrains.annotations.NotNull;

/**
 * An individual market that is available for trading
 */
public final class MarketPickerMarket
{
    /**
     * Placeholder with an empty ID and description, zero expiry date, and Any for both contract
     * and strategy type.
     */
    public static final MarketPickerMarket Empty;
    static
    {
        Empty = new MarketPickerMarket("", "", 0, ContractType.Any, StrategyType.Any);
    }

    /**
     * The market ID
     */
    public final String MarketID;
    /**
     * The expiry description for this market
     */
    public final String ExpiryDescription;
    /**
     * The expiry date of this market
     */
    public final int ExpiryDate;
    /**
     * The contract type of this market
     */
    @NotNull
    public final ContractType contractType;
    /**
     * The strategy type of this market
     */
    @NotNull
    public final StrategyType strategyType;

    /**
     * Creates a market picker market
     * @param marketID the market ID
     * @param expiryDescription the expiry description
     * @param expiryDate the expiry date
     * @param contractType the contract type
     * @param strategyType the strategy type
     */
    public MarketPickerMarket(String marketID, String expiryDescription, int expiryDate, @NotNull ContractType contractType, @NotNull StrategyType strategyType)
    {
        // Values are stored as given, with no validation.
        MarketID = marketID;
        ExpiryDescription = expiryDescription;
        ExpiryDate = expiryDate;
        this.contractType = contractType;
        this.strategyType = strategyType;
    }

    //--------------------------------
    // Object
    //--------------------------------

    @Override
    public String toString()
    {
        // Lists that display markets show only the expiry description. For Empty this is an empty
        // string.
        return ExpiryDescription;
    }
}
