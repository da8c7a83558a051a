/*
 * Identifies a market by exchange, contract and market ID, or, when the market ID is empty, a
 * continuation of a contract described by its continuation type, rollover days, forward months and
 * expiry months. create builds one from a Market, and the constructors decide which kind is made.
 * equals and hashCode follow the same split: a non-empty market ID is compared on the three IDs
 * alone, while an empty or null one is compared on the continuation fields, and volume
 * continuations ignore the rule details.
 */
package com.mitetia.api;

import com.mitetia.definitions.ContinuationType;
import com.mitetia.definitions.ContractMonths;

import org.jetbrains.annotations.NotNull;

import java.util.Arrays;
import java.util.Locale;

public final class MarketID
{
    /**
     * Reserved market ID string; the continuation picker group uses it as the ID of its single
     * volume-continuation entry.
     */
    public static final String VOLUME_CONTINUATION_MARKETID = "VOLUME_CONTINUATION";
    public static final String EXPIRY_CONTINUATION_MARKETID = "EXPIRY_CONTINUATION";
    /**
     * Has an empty exchange ID, so isEmpty returns true for it, and its empty market ID makes it a
     * volume continuation under equals.
     */
    public static final MarketID Empty = new MarketID("", "", "");

    //--------------------------------
    // Factories
    //--------------------------------

    /**
     * Creates the market ID for the specified market
     * @param market the market
     * @return the market ID
     */
    public static MarketID create(Market market)
    {
        return new MarketID(market.getExchangeID(), market.getContractID(), market.getMarketID());
    }

    //--------------------------------
    // MarketID
    //--------------------------------

    public final String ExchangeID;
    public final String ContractID;
    public final String MarketID;
    public final ContinuationType continuationType;
    public final int RolloverDays;
    public final int ForwardMonths;
    /**
     * The six-argument constructor stores the array as passed, so changing that array later
     * changes equals and hashCode results.
     */
    @NotNull
    public final ContractMonths[] ExpiryMonths;

    /**
     * Defaults the continuation fields to volume with zero days and months and no expiry months;
     * they only matter to equals and hashCode when marketID is empty or null.
     */
    public MarketID(String exchangeID, String contractID, String marketID)
    {
        ExchangeID = exchangeID;
        ContractID = contractID;
        MarketID = marketID;
        continuationType = ContinuationType.Volume;
        RolloverDays = 0;
        ForwardMonths = 0;
        ExpiryMonths = new ContractMonths[0];
    }

    /**
     * Leaves the market ID empty, so the result stands for the volume continuation of the
     * contract.
     */
    public MarketID(String exchangeID, String contractID)
    {
        ExchangeID = exchangeID;
        ContractID = contractID;
        MarketID = "";
        continuationType = ContinuationType.Volume;
        RolloverDays = 0;
        ForwardMonths = 0;
        ExpiryMonths = new ContractMonths[0];
    }

    public MarketID(String exchangeID, String contractID, ContinuationType continuationType, int rolloverDays, int forwardMonths, @NotNull ContractMonths[] expiryMonths)
    {
        ExchangeID = exchangeID;
        ContractID = contractID;
        MarketID = "";
        this.continuationType = continuationType;
        RolloverDays = rolloverDays;
        ForwardMonths = forwardMonths;
        ExpiryMonths = expiryMonths;
    }

    public boolean isEmpty()
    {
        // Only the exchange ID is checked, so a key with contract and market IDs but no exchange
        // still counts as empty.
        return ExchangeID == null || ExchangeID.isEmpty();
    }

    @Override
    @NotNull
    public String toString()
    {
        if (MarketID == null || MarketID.length() <= 0)
        {
            if (continuationType.equals(ContinuationType.Volume))
            {
                return "MarketID{" +
                        "ExchangeID='" + ExchangeID + '\'' +
                        ", ContractID='" + ContractID + '\'' +
                        ", Market By Volume";
            }

            // Continuations other than Volume print the rollover days and forward months; for
            // example, 5 days and 1 month give "NE-5+1".
            return String.format(Locale.US, "MarketID(%s, %s, NE-%d+%d", ExchangeID, ContractID, RolloverDays, ForwardMonths);
        }

        return "MarketID{" +
                "ExchangeID='" + ExchangeID + '\'' +
                ", ContractID='" + ContractID + '\'' +
                ", MarketID='" + MarketID + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MarketID marketID = (MarketID) o;

        //null aware equals check
        if (ContractID != null ? !ContractID.equals(marketID.ContractID) : marketID.ContractID != null)
        {
            return false;
        }

        //null aware equals check
        if (ExchangeID != null ? !ExchangeID.equals(marketID.ExchangeID) : marketID.ExchangeID != null)
        {
            return false;
        }

        // A null and an empty market ID are treated alike here, and both fall through to the
        // continuation comparison; hashCode gives both 0 for that field, since "".hashCode() is 0.
        if (MarketID == null || MarketID.length() <= 0)
        {
            if (marketID.MarketID != null && marketID.MarketID.length() > 0)
            {
                return false;
            }

            if (!continuationType.equals(marketID.continuationType))
            {
                return false;
            }

            // Volume continuations with equal IDs match whatever their rollover days, forward
            // months and expiry months are.
            if (continuationType.equals((ContinuationType.Volume)))
            {
                return true;
            }

            if (RolloverDays != marketID.RolloverDays)
            {
                return false;
            }

            if (ForwardMonths != marketID.ForwardMonths)
            {
                return false;
            }

            //null aware compare
            return Arrays.equals(ExpiryMonths, marketID.ExpiryMonths);
        }

        //null aware compare
        return !(MarketID != null ? !MarketID.equals(marketID.MarketID) : marketID.MarketID != null);

    }

    @Override
    public int hashCode()
    {
        // Only fields that equals compares are mixed in, so two volume continuations that differ
        // only in RolloverDays get the same hash.
        int result = ExchangeID != null ? ExchangeID.hashCode() : 0;
        result = 31 * result + (ContractID != null ? ContractID.hashCode() : 0);
        result = 31 * result + (MarketID != null ? MarketID.hashCode() : 0);
        // The continuation fields are mixed in only when the market ID is null or empty, and the
        // rule details only for non-volume continuations.
        if (MarketID == null || MarketID.length() == 0)
        {
            result = 31 * result + continuationType.hashCode();
            if (!continuationType.equals(ContinuationType.Volume))
            {
                result = 31 * result + RolloverDays;
                result = 31 * result + ForwardMonths;
                result = 31 * result + Arrays.hashCode(ExpiryMonths);
            }
        }
        return result;
    }
}
