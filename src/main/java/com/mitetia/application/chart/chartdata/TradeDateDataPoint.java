/*
 * Pairs a trade date with the span of times observed on it. Both fields are final, so widening the
 * span through expanded returns a new point and leaves this one unchanged.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.datetime.NDateTime;
import com.mitetia.util.Range;

///
/// A trade date together with the range of times seen for it.<br/>
///
public final class TradeDateDataPoint implements IDataPoint {

    public final NDateTime tradeDate;
    public final Range<NDateTime> timeRange;

    public TradeDateDataPoint(NDateTime tradeDate, Range<NDateTime> timeRange) {
        this.tradeDate = tradeDate;
        this.timeRange = timeRange;
    }

    public TradeDateDataPoint(NDateTime tradeDate, NDateTime time) {
        this.tradeDate = tradeDate;
        this.timeRange = Range.of(time);
    }

    /**
     * Starts from Range.empty(), whereas the two-argument constructors take a given range or
     * Range.of(time).
     */
    public TradeDateDataPoint(NDateTime tradeDate) {
        this.tradeDate = tradeDate;
        this.timeRange = Range.empty();
    }

    @Override
    public NDateTime getTime() {
        // The point's time is the trade date itself, not any time inside timeRange, so ordering by
        // getTime orders points by date.
        return tradeDate;
    }

    public TradeDateDataPoint expanded(NDateTime newTime) {
        return new TradeDateDataPoint(this.tradeDate, timeRange.expanded(newTime));
    }

    @Override
    public String toString() {
        return String.format("Trade Date: %s, Times: %s", this.tradeDate.toDateString(), this.timeRange);
    }
}
