/*
 * Accepts a chart's incoming feed and folds it into bars. The feed is single trades, prebuilt bars
 * with prices as doubles or as Price objects, settlements and market-mode changes.
 */
package com.mitetia.application.chart.chartdata.aggregators;

import com.mitetia.application.chart.chartdata.MarketModeDataPoint;
import com.mitetia.application.chart.chartdata.SettlementDataPoint;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BidOffer;
import com.mitetia.definitions.priceconversion.Price;

public interface IAggregator {
    /**
     * tradeDate is passed separately from the timestamp; in TimeAggregator it becomes the bar's
     * trade date and keys daily bars, and isLive is copied onto the bar the trade lands in.
     */
    void addTrade(NDateTime time, Price price, int volume, BidOffer aggressor, NDateTime tradeDate, boolean isLive);

    /**
     * In TimeAggregator, the Price overload converts each price to a double and calls this
     * overload.
     */
    void addBar(NDateTime time, NDateTime closeTime, double open, double high, double low, double close, int volume, int volumeAtBid, int volumeAtOffer, int tradeCount, int tradesAtBid, int tradesAtOffer, NDateTime tradeDate, boolean isLive);

    void addBar(NDateTime time, NDateTime closeTime, Price open, Price high, Price low, Price close, int volume, int volumeAtBid, int volumeAtOffer, int tradeCount, int tradesAtBid, int tradesAtOffer, NDateTime tradeDate, boolean isLive);

    void addSettlement(SettlementDataPoint settlementDataPoint);

    void addModeChange(MarketModeDataPoint marketMode);
}
