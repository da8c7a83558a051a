/*
 * Holds a settlement price for a trade date, stamped with a time. TimeAggregator looks these up by
 * time and uses their value to overwrite the close of a bar.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;

public class SettlementDataPoint implements IDataPointValue, Comparable<SettlementDataPoint> {
    public final NDateTime TradeDate;

    public final NDateTime Time;

    public Price SettlementPrice;

    public SettlementDataPoint(NDateTime tradeDate, NDateTime time, Price settlementPrice) {
        TradeDate = tradeDate;
        Time = time;
        SettlementPrice = settlementPrice;
    }

    @Override
    public NDateTime getTime() {
        return Time;
    }

    @Override
    public double getValue() {
        // SettlementPrice must be non-null here because it is dereferenced to get the double
        // value.
        return SettlementPrice.getDoubleValue();
    }

    @Override
    public int compareTo(SettlementDataPoint other) {
        // Returning -1 puts this point before a null argument; otherwise points order by Time
        // alone, so two settlements at the same time compare equal whatever their trade dates.
        if (other == null) {return -1;}

        return Time.compareTo(other.Time);
    }
}
