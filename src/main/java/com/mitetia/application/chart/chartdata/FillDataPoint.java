/*
 * Wraps a Trade as a chart point whose time is the trade time and whose value is the trade price
 * as a double; the other getters delegate to the trade. Identity is fixed at construction from the
 * order's unique ID and the trade sequence. A mutable busted flag lets FillDataSeries mark the
 * fill as reversed without affecting equality.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.api.accounts.Trade;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.priceconversion.Price;

/**
 * IDataPointValue version of a Trade from the order
 */
public class FillDataPoint implements IDataPointValue
{
    private final Trade mTrade;
    /**
     * Captured once so equals and hashCode rest on values fixed at construction, while the getters
     * below read the trade on every call.
     */
    private final long mUniqueOrderID;
    private final int mTradeSeq;

    private boolean mIsBusted = false;

    public FillDataPoint(final Trade trade)
    {
        mTrade = trade;
        mUniqueOrderID = trade.getOrder().UniqueOrderID;
        mTradeSeq = trade.getTradeSeq();
    }

    public Trade getTrade()
    {
        return mTrade;
    }

    public boolean getIsBusted()
    {
        return mIsBusted;
    }

    public void setIsBusted(boolean isBusted)
    {
        mIsBusted = isBusted;
    }

    public String getMarketID()
    {
        return mTrade.getMarketID();
    }

    public String getExchangeTradeID()
    {
        return mTrade.getDetails().ExchangeTradeID;
    }

    public BuySell getSide()
    {
        return mTrade.getSide();
    }

    public Price getPrice()
    {
        return mTrade.getPrice();
    }

    public int getVolume()
    {
        return mTrade.getVolume();
    }

    public String getOrderID()
    {
        return mTrade.getOrderID();
    }

    public long getUniqueOrderID()
    {
        return mTrade.getUniqueOrderID();
    }

    public int getTradeSeq()
    {
        return mTrade.getTradeSeq();
    }

    @Override
    public NDateTime getTime()
    {
        return mTrade.getTime();
    }

    @Override
    public double getValue()
    {
        return mTrade.getPrice().getDoubleValue();
    }

    @Override
    public boolean equals(Object other)
    {
        if(this == other) return true;
        if(other == null || this.getClass() != other.getClass()) return false;
        FillDataPoint that = (FillDataPoint) other;

        // Two fills are equal when they share order unique ID and trade sequence. Price, volume,
        // time and the busted flag are ignored, which is what FillDataSeries.removeFill relies on.
        if(mUniqueOrderID != that.mUniqueOrderID) return false;
        if(mTradeSeq != that.mTradeSeq) return false;
        return true;
    }

    @Override
    public int hashCode()
    {
        // Folds the 64-bit order ID into 32 bits by XORing its high and low halves before mixing
        // in the sequence.
        int result = (int) (mUniqueOrderID ^ (mUniqueOrderID >>> 32));
        result = 31 * result + mTradeSeq;
        return result;
    }

    @Override
    public String toString()
    {
        return String.format("%s, %s %d@%s", mTrade.getTime(), mTrade.getSide().getDescription(),
                mTrade.getVolume(), mTrade.getPrice());
    }
}
