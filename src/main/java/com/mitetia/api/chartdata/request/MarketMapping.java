/*
 * Holds an exchange, contract and market ID together with the range of dates it is active, all in
 * final public fields that the constructor sets once.
 */
package com.mitetia.api.chartdata.request;

import com.mitetia.datetime.NDateTime;
import com.mitetia.util.Range;

public class MarketMapping
{
    public final String ExchangeID;
    public final String ContractID;
    public final String MarketID;
    public final Range<NDateTime> ActiveDates;

    public MarketMapping(String exchangeID, String contractID,
                         String marketID, Range<NDateTime> activeDates)
    {
        ExchangeID = exchangeID;
        ContractID = contractID;
        MarketID = marketID;
        ActiveDates = activeDates;
    }
}
