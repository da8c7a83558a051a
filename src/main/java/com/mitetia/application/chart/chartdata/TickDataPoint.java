/*
 * Captures one trade as an immutable record: trade date, time, price, size, the side that
 * initiated it and a live flag. Its plotted value is the trade price converted to a double, so
 * TradePrice must be non-null when getValue is called.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BidOffer;
import com.mitetia.definitions.priceconversion.Price;

public class TickDataPoint implements IDataPointValue {

    public final NDateTime TradeDate;

    public final NDateTime Time;

    public final Price TradePrice;

    public final int Volume;

    public final BidOffer Aggressor;

    public final boolean IsLive;

    @Override
    public double getValue() {
        return TradePrice.getDoubleValue();
    }

    @Override
    public NDateTime getTime() {
        return Time;
    }

    public TickDataPoint(NDateTime tradeDate, NDateTime time, Price tradePrice, int volume, BidOffer aggressor, boolean isLive) {
        TradeDate = tradeDate;
        Time = time;
        TradePrice = tradePrice;
        Volume = volume;
        Aggressor = aggressor;
        IsLive = isLive;

    }
}
