/*
 * Records a market mode taking effect at a time within a trade date; these points reach the series
 * through TimeAggregator.addModeChange.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.MarketMode;

public class MarketModeDataPoint implements IDataPointValue, Comparable<MarketModeDataPoint> {

    public final NDateTime TradeDate;

    public final NDateTime Time;

    public MarketMode Mode;

    public MarketModeDataPoint(NDateTime tradeDate, NDateTime time, MarketMode mode) {
        TradeDate = tradeDate;
        Time = time;
        Mode = mode;
    }

    @Override
    public NDateTime getTime() {
        return Time;
    }

    @Override
    public int compareTo(MarketModeDataPoint other) {
        // Returning -1 puts this point before a null argument; otherwise only Time orders points,
        // and TradeDate plays no part.
        if (other == null) { return -1;}

        return Time.compareTo(other.Time);
    }

    @Override
    public double getValue() {
        // A mode carries no price, so its value is fixed at zero.
        return 0;
    }
}
