/*
 * Holds one account's unrealised profit for one market, in the trade currency and in USD, next to
 * the net position and the raw position message it was built from. Position counts come from the
 * net-position object. Working-order counts and realised profit are read straight from the stored
 * message. Total profit is the realised value plus the matching unrealised one. The static factory
 * yields a placeholder with zero profits and no data flag for markets that have no position yet.
 */
package com.mitetia.api.accounts;

import com.mitetia.messages.MsgAccountPosition2;
import com.mitetia.util.TextUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class PositionProfit {

    private final MsgAccountPosition2 mPositionUpdate;

    public final String AccountID;
    public final String MarketID;
    public final boolean IsOptions;
    public final boolean HasData;

    private final NetPosition mNet;

    public final BigDecimal UPL;
    public final BigDecimal UPLTrade;
    public final BigDecimal UPLUSD;
    public final BigDecimal UPLTradeUSD;

    /**
     * Builds a placeholder whose message carries only the two ids, with zero profits, the empty
     * net position and HasData false, so toString prints the no-data form.
     */
    public static PositionProfit getEmpty(String accountID, String marketID)
    {
        MsgAccountPosition2 update = new MsgAccountPosition2();
        update.AccountID = accountID;
        update.MarketID = marketID;
        return new PositionProfit(update, accountID, marketID, false, false, NetPosition.Empty, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO);
    }

    /**
     * All values are stored as given; the message is kept by reference and later read by the
     * working-order and realised-profit accessors.
     */
    public PositionProfit(MsgAccountPosition2 positionUpdate, String accountID, String marketID, boolean isOptions, boolean hasData, NetPosition netPosition, BigDecimal upl, BigDecimal uplTrade, BigDecimal uplUSD, BigDecimal uplTradeUSD)
    {
        mPositionUpdate = positionUpdate;
        AccountID = accountID;
        MarketID = marketID;
        IsOptions = isOptions;
        HasData = hasData;
        mNet = netPosition;
        UPL = upl;
        UPLTrade = uplTrade;
        UPLUSD = uplUSD;
        UPLTradeUSD = uplTradeUSD;
    }

    @Override
    public String toString()
    {
        // Placeholder instances stop here, so none of the other fields are printed.
        if (!HasData) {
            return "PositionProfit { <no data> }";
        }
        List<String> properties = new ArrayList<>();
        properties.add("AccountID: " + AccountID);
        properties.add("MarketID: " + MarketID);
        properties.add("IsOptions: " + IsOptions);
        properties.add("HasData: " + HasData);
        properties.add("mNet: " + mNet);
        // stripTrailingZeros with toPlainString prints 12.500 as "12.5" and 1E+2 as "100", never
        // in exponent form.
        properties.add("UPL: " + UPL.stripTrailingZeros().toPlainString());
        properties.add("UPLTrade: " + UPLTrade.stripTrailingZeros().toPlainString());
        properties.add("UPLUSD: " + UPLUSD.stripTrailingZeros().toPlainString());
        properties.add("UPLTradeUSD: " + UPLTradeUSD.stripTrailingZeros().toPlainString());
        return "PositionProfit[" + TextUtils.join(", ", properties) + "]";
    }

    public boolean isImplied() { return mNet.Implied; }
    public int getBuys() { return mNet.Buys; }
    public int getSells() { return mNet.Sells; }
    public int getNet() { return mNet.Net; }
    public String getNetDisplay() { return NetPosition.getNetDisplay(mNet); }

    public int getWorkingBuys() { return mPositionUpdate.WorkingBuys; }
    public int getWorkingSells() { return mPositionUpdate.WorkingSells; }

    public double getRPL() { return mPositionUpdate.RPL; }

    /**
     * The double RPL is turned into a BigDecimal from its exact binary value before the unrealised
     * profit is added, e.g. RPL 10.0 plus UPL 2.5 gives 12.5.
     */
    public BigDecimal getPL() { return new BigDecimal(mPositionUpdate.RPL).add(UPL); }
    public BigDecimal getPLTrade() { return new BigDecimal(mPositionUpdate.RPL).add(UPLTrade); }
}
