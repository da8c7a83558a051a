/*
 * Declares a bar that an aggregator can grow in place as data arrives. It holds open, high, low
 * and close as doubles, volume and trade counts split by bid and offer aggressor, a close time, a
 * trade date and a live flag.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.datetime.NDateTime;

public interface IBarDataPoint extends IDataPointValue {

    int getVolume();

    void setVolume(int value);

    int getVolumeAtBid();

    void setVolumeAtBid(int value);

    int getVolumeAtOffer();

    void setVolumeAtOffer(int value);

    int getTradeCount();

    void setTradeCount(int value);

    int getTradesAtBid();

    void setTradesAtBid(int value);

    int getTradesAtOffer();

    void setTradesAtOffer(int value);

    double getOpen();

    void setOpen(double value);

    double getHigh();

    void setHigh(double value);

    double getLow();

    void setLow(double value);

    double getClose();

    void setClose(double value);

    NDateTime getCloseTime();

    void setCloseTime(NDateTime value);

    boolean isLive();

    void setIsLive(boolean isLive);

    /**
     * TimeAggregator checks this before any in-place update; a bar reporting false is first
     * replaced by BarDataPoint.CreateAggregableBar and the replacement is added to the series.
     */
    boolean isAggregable();

    NDateTime getTradeDate();

}
