/*
 * Holds one bar's trade date, open and close times, open/high/low/close prices as ints, volume and
 * trade counts split between bid and offer, and a live flag. The static CreateBar factories choose
 * among four classes. A bar with one trade, four identical prices and the same NDateTime object as
 * both time and close time becomes BarDataPointTick when its prices are integral, or
 * BarDataPointTickF otherwise. Any other bar becomes this class when all four prices are integral,
 * or BarDataPointF otherwise. CreateAggregableBar turns a bar back into one of the two full bar
 * classes, and the price setters accept doubles but store truncated ints.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.priceconversion.Price;

/**
 * A bar data point with its prices stored as integer values.
 */
public final class BarDataPoint implements IBarDataPoint {

    /**
     * Uses Price.isIntegral to choose between int and decimal storage; Price.getIntegerValue
     * supplies the int form.
     */
    public static IBarDataPoint CreateBar(NDateTime tradeDate,
                                          NDateTime time,
                                          NDateTime closeTime,
                                          Price open,
                                          Price high,
                                          Price low,
                                          Price close,
                                          int volume,
                                          int volumeAtBid,
                                          int volumeAtOffer,
                                          int tradeCount,
                                          int tradeCountAtBid,
                                          int tradeCountAtOffer,
                                          boolean live) {

        // Computed before the tick check and used only when the bar qualifies as a tick.
        boolean isSingleTick = open.isIntegral()
                && high.isIntegral()
                && low.isIntegral()
                && close.isIntegral();

        // time == closeTime compares references, so an equal but separate NDateTime does not
        // qualify and the bar stays a full bar.
        boolean isPossibleTick = tradeCount == 1
                && open.equals(high)
                && open.equals(low)
                && open.equals(close)
                && (time == closeTime);

        if(isPossibleTick) {

            // The side comes from the trade counts, bid first: bid 2 and offer 3 gives Buy, bid 0
            // and offer 1 gives Sell, and both 0 gives Undefined.
            BuySell b = BuySell.Undefined;
            if(tradeCountAtBid > 0) b = BuySell.Buy;
            else if(tradeCountAtOffer > 0) b = BuySell.Sell;

            if(isSingleTick) {
                // The tick receives one price, the volume and the side; close time, bid/offer
                // volumes and trade counts are not passed on.
                return new BarDataPointTick(tradeDate, time, open.getIntegerValue(), volume, b, live);
            }

            // A single trade at a fractional price keeps that price as a Price in the decimal tick
            // class.
            return new BarDataPointTickF(tradeDate, time, open, volume, b, live);
        }

        boolean isIntegerMath = open.isIntegral()
                && high.isIntegral()
                && low.isIntegral()
                && close.isIntegral();

        // For example, open 100, high 105, low 98 and close 102 are all integral and are stored as
        // ints here.
        if(isIntegerMath) {

            return new BarDataPoint(tradeDate, time, closeTime, open.getIntegerValue(), high.getIntegerValue(), low.getIntegerValue(), close.getIntegerValue(), volume, volumeAtBid, volumeAtOffer, tradeCount, tradeCountAtBid, tradeCountAtOffer, live);
        }

        // A single fractional price, such as a close of 102.5, sends all four prices to decimal
        // storage.
        return new BarDataPointF(tradeDate, time, closeTime, open, high, low, close, volume, volumeAtBid, volumeAtOffer, tradeCount, tradeCountAtBid, tradeCountAtOffer, live);
    }

    public static IBarDataPoint CreateBar(NDateTime tradeDate,
                                           NDateTime time,
                                           NDateTime closeTime,
                                           double open,
                                           double high,
                                           double low,
                                           double close,
                                           int volume,
                                           int volumeAtBid,
                                           int volumeAtOffer,
                                           int tradeCount,
                                           int tradeCountAtBid,
                                           int tradeCountAtOffer,
                                           boolean live) {

        // x % 1 == 0.0 is the integral test: 101.0 passes, while 101.25 leaves 0.25 and fails.
        boolean isSingleTick = (open % 1 == 0.0 )
                && ( high % 1 == 0.0 )
                && ( low % 1 == 0.0 )
                && ( close % 1 == 0.0 );

        // Uses exact double equality, so prices that differ only in the last bit do not form a
        // tick.
        boolean isPossibleTick = tradeCount == 1
                && open == high
                && open == low
                && open == close
                && (time == closeTime);

        if(isPossibleTick) {

            BuySell b = BuySell.Undefined;
            if(tradeCountAtBid > 0) b = BuySell.Buy;
            else if(tradeCountAtOffer > 0) b = BuySell.Sell;

            if(isSingleTick) {
                // The cast is exact here because open has no fractional part, for values inside
                // int range.
                return new BarDataPointTick(tradeDate, time, (int)open, volume, b, live);
            }

            return new BarDataPointTickF(tradeDate, time, Price.of(open), volume, b, live);
        }

        boolean isIntegerMath = (open % 1 == 0.0 )
                && ( high % 1 == 0.0 )
                && ( low % 1 == 0.0 )
                && ( close % 1 == 0.0 );

        if(isIntegerMath) {

            // Each cast is exact because every price passed the integral test above.
            return new BarDataPoint(tradeDate, time, closeTime, (int)open, (int)high, (int)low, (int)close, volume, volumeAtBid, volumeAtOffer, tradeCount, tradeCountAtBid, tradeCountAtOffer, live);
        }

        return new BarDataPointF(tradeDate, time, closeTime, Price.of(open), Price.of(high), Price.of(low), Price.of(close), volume, volumeAtBid, volumeAtOffer, tradeCount, tradeCountAtBid, tradeCountAtOffer, live);
    }

    /**
     * Only a BarDataPointTickF source becomes BarDataPointF. Every other source, whatever its
     * class, becomes this class with its prices cast by (int), truncating toward zero. All fields
     * are read through the IBarDataPoint getters.
     */
    public static IBarDataPoint CreateAggregableBar(IBarDataPoint src) {

        if(src instanceof BarDataPointTickF)
            return new BarDataPointF(src.getTradeDate(), src.getTime(), src.getCloseTime(), Price.of(src.getOpen()), Price.of(src.getHigh()), Price.of(src.getLow()), Price.of(src.getClose()), src.getVolume(), src.getVolumeAtBid(), src.getVolumeAtOffer(), src.getTradeCount(), src.getTradesAtBid(), src.getTradesAtOffer(), src.isLive());

        return new BarDataPoint(src.getTradeDate(), src.getTime(), src.getCloseTime(), (int)src.getOpen(), (int)src.getHigh(), (int)src.getLow(), (int)src.getClose(), src.getVolume(), src.getVolumeAtBid(), src.getVolumeAtOffer(), src.getTradeCount(), src.getTradesAtBid(), src.getTradesAtOffer(), src.isLive());
    }

    /**
     * Trade date and open time are fixed once the bar is built; close time and all other values
     * can be updated through setters.
     */
    private final NDateTime tradeDate;
    private final NDateTime time;

    private NDateTime closeTime;
    /**
     * Price values are kept as plain ints, and the getters widen them to double.
     */
    private int openTicks;
    private int highTicks;
    private int lowTicks;
    private int closeTicks;
    private int volume;
    private int volumeAtBid;
    private int volumeAtOffer;
    private int tradeCount;
    private int tradeCountAtBid;
    private int tradeCountAtOffer;
    /**
     * The default false is always replaced by the constructor argument.
     */
    private boolean isLive = false;

    public BarDataPoint(NDateTime tradeDate,
                        NDateTime time,
                        NDateTime closeTime,
                        int openTicks,
                        int highTicks,
                        int lowTicks,
                        int closeTicks,
                        int volume,
                        int volumeAtBid,
                        int volumeAtOffer,
                        int tradeCount,
                        int tradeCountAtBid,
                        int tradeCountAtOffer,
                        boolean isLive) {

        this.tradeDate = tradeDate;
        this.time = time;
        this.closeTime = closeTime;
        this.openTicks = openTicks;
        this.highTicks = highTicks;
        this.lowTicks = lowTicks;
        this.closeTicks = closeTicks;
        this.volume = volume;
        this.volumeAtBid = volumeAtBid;
        this.volumeAtOffer = volumeAtOffer;
        this.tradeCount = tradeCount;
        this.tradeCountAtBid = tradeCountAtBid;
        this.tradeCountAtOffer = tradeCountAtOffer;
        this.isLive = isLive;
    }

    @Override
    public NDateTime getTradeDate() {
        return this.tradeDate;
    }

    @Override
    public NDateTime getTime() {
        return this.time;
    }

    /**
     * A bar's value is its close, the same as getClose.
     */
    @Override
    public double getValue() {

        return (double) this.closeTicks;
    }

    @Override
    public NDateTime getCloseTime() {
        return this.closeTime;
    }

    @Override
    public void setCloseTime(NDateTime closeTime) {
        // Close time is the one bar time that can change after construction.
        this.closeTime = closeTime;
    }

    @Override
    public double getOpen() {
        return (double) this.openTicks;
    }

    @Override
    public void setOpen(double open) {
        // (int) truncates toward zero, so 101.9 becomes 101 and -2.7 becomes -2.
        this.openTicks = (int)open;
    }

    @Override
    public double getHigh() {
        return (double) this.highTicks;
    }

    @Override
    public void setHigh(double high) {
        this.highTicks = (int)high;
    }

    @Override
    public double getLow() {
        return (double) this.lowTicks;
    }

    @Override
    public void setLow(double low) {
        this.lowTicks = (int)low;
    }

    @Override
    public double getClose() {
        return (double) this.closeTicks;
    }

    @Override
    public void setClose(double close) {
        this.closeTicks = (int)close;
    }

    @Override
    public int getVolume() {
        return this.volume;
    }

    @Override
    public void setVolume(int value) {
        this.volume = value;
    }

    @Override
    public int getVolumeAtBid() {
        return this.volumeAtBid;
    }

    @Override
    public void setVolumeAtBid(int value) {
        this.volumeAtBid = value;
    }

    @Override
    public int getVolumeAtOffer() {
        return this.volumeAtOffer;
    }

    @Override
    public void setVolumeAtOffer(int value) {
        this.volumeAtOffer = value;
    }

    @Override
    public int getTradeCount() {
        return this.tradeCount;
    }

    @Override
    public void setTradeCount(int value) {
        this.tradeCount = value;
    }

    @Override
    public int getTradesAtBid() {
        return this.tradeCountAtBid;
    }

    @Override
    public void setTradesAtBid(int value) {
        this.tradeCountAtBid = value;
    }

    @Override
    public int getTradesAtOffer() {
        return this.tradeCountAtOffer;
    }

    @Override
    public void setTradesAtOffer(int value) {
        this.tradeCountAtOffer = value;
    }

    @Override
    public boolean isLive() { return this.isLive; }

    @Override
    public void setIsLive(boolean value) { this.isLive = value; }

    /**
     * Returns true unconditionally, as BarDataPointF also does.
     */
    @Override
    public boolean isAggregable() {
        return true;
    }
}
