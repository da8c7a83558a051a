/*
 * Decimal-price counterpart of BarDataPoint with the same bar fields and accessors; its factories
 * use it whenever a price is fractional. Prices arrive as Price, are kept as BigDecimal and are
 * read back as double, and the setters rebuild each BigDecimal from a double. Volumes, trade
 * counts, close time and the live flag are plain mutable fields.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;

import java.math.BigDecimal;

/**
 * A bar data point with its prices stored as decimal values.
 */
public final class BarDataPointF implements IBarDataPoint {

    private final NDateTime tradeDate;
    private final NDateTime time;

    /**
     * Close time can change after construction; trade date and open time cannot.
     */
    private NDateTime closeTime;
    private BigDecimal openPrice;
    private BigDecimal highPrice;
    private BigDecimal lowPrice;
    private BigDecimal closePrice;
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

    public BarDataPointF(NDateTime tradeDate,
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
                        boolean isLive) {

        this.tradeDate = tradeDate;
        this.time = time;
        this.closeTime = closeTime;
        // Each Price is converted to a BigDecimal once, here; the Price object itself is not kept.
        this.openPrice = open.getDecimalValue();
        this.highPrice = high.getDecimalValue();
        this.lowPrice = low.getDecimalValue();
        this.closePrice = close.getDecimalValue();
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

    @Override
    public double getValue() {

        // The value of the bar is its close, converted to double.
        return closePrice.doubleValue();
    }

    @Override
    public NDateTime getCloseTime() {
        return this.closeTime;
    }

    @Override
    public void setCloseTime(NDateTime closeTime) {
        this.closeTime = closeTime;
    }

    @Override
    public double getOpen() {
        // doubleValue rounds to the nearest double, so decimals with more digits than a double
        // holds come back approximated.
        return openPrice.doubleValue();
    }

    @Override
    public void setOpen(double open) {
        // new BigDecimal(double) keeps the double's exact binary value, so setOpen(0.1) stores
        // 0.1000000000000000055511151231257827021181583404541015625 while getOpen still returns
        // 0.1.
        this.openPrice = new BigDecimal(open);
    }

    @Override
    public double getHigh() {
        return highPrice.doubleValue();
    }

    @Override
    public void setHigh(double high) {
        this.highPrice = new BigDecimal(high);
    }

    @Override
    public double getLow() {
        return lowPrice.doubleValue();
    }

    @Override
    public void setLow(double low) {
        this.lowPrice = new BigDecimal(low);
    }

    @Override
    public double getClose() {
        return closePrice.doubleValue();
    }

    @Override
    public void setClose(double close) {
        // Uses the same exact-binary conversion as setOpen; getValue reads this field too.
        this.closePrice = new BigDecimal(close);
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
     * Returns true unconditionally, as BarDataPoint does.
     */
    @Override
    public boolean isAggregable() {
        return true;
    }
}
