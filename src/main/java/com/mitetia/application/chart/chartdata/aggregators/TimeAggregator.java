/*
 * Builds a BarDataSeries from incoming trades, bars and settlements, grouped by the series'
 * BarInterval. Time-based intervals group by rounded start time, taken from the trade date for
 * daily and longer bars. Tick intervals group by trade count, tick-range intervals by price
 * spread, and, for bars only, volume intervals by volume. mPreviousBar is updated in place while
 * input fits; when input does not fit, a new bar replaces it. When a live bar is superseded by
 * input from another trade date and CloseWithSettlement is set, its close is overwritten with a
 * matching settlement.
 */
package com.mitetia.application.chart.chartdata.aggregators;

import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.ChartInterval;
import com.mitetia.application.chart.SessionTimeRange;
import com.mitetia.application.chart.chartdata.BarDataPoint;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.chartdata.MarketModeDataPoint;
import com.mitetia.application.chart.chartdata.SettlementDataPoint;
import com.mitetia.datetime.NDateTime;
import com.mitetia.datetime.NTimeSpan;
import com.mitetia.definitions.BidOffer;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.util.Range;

public class TimeAggregator implements IAggregator {

    /**
     * The destination series; through getArgs it also supplies the interval, session, market,
     * settlement data and the CloseWithSettlement flag.
     */
    private final BarDataSeries mSeries;

    /**
     * Null until the first input; it is then taken from mSeries.getLast() or created, and this
     * class never sets it back to null.
     */
    private IBarDataPoint mPreviousBar = null;

    private final BarInterval mBarInterval;

    private final SessionTimeRange mSession;

    public TimeAggregator(BarDataSeries series) {
        mSeries = series;

        mBarInterval = series.getArgs().Interval;
        mSession = series.getArgs().Session;
    }

    /**
     * True for Bar1Day and every interval that compares above it; for these, bar time comes from
     * the trade date rather than from the input's own timestamp.
     */
    private boolean getAlignToTradeDate() {
        // Daily or longer intervals
        return mBarInterval.compareTo(BarInterval.Bar1Day) >= 0;
    }

    /**
     * Places one trade. The trade either merges into mPreviousBar or starts a new single-trade bar
     * whose open, high, low and close all equal its price. aggressor must be non-null, since
     * equals is called on it.
     */
    @Override
    public void addTrade(NDateTime time, Price price, int volume, BidOffer aggressor, NDateTime tradeDate, boolean isLive) {
        // If this time is not in the session, skip it
        if (!mSession.contains(time)) {
            return;
        }

        NDateTime barTime;

        if (getAlignToTradeDate()) {
            barTime = mBarInterval.roundDownToInterval(tradeDate, NTimeSpan.Zero);
        } else {
            barTime = mBarInterval.roundDownToInterval(time, NTimeSpan.Zero);
        }


        // sanity check we have the previous bar data
        if (mPreviousBar == null) {
            // Picks up the series' existing last bar, so a new aggregator keeps extending that bar
            // instead of always starting fresh.
            IBarDataPoint lastBarDatum = mSeries.getLast();
            if (lastBarDatum != null) {
                mPreviousBar = lastBarDatum;
            }
        }

        // If we _never_ have any bar data
        if (mPreviousBar == null) {
            // The first bar holds one trade, so its trade count is 1; volume and counts go to the
            // bid or offer side by aggressor, and an aggressor that is neither leaves both sides
            // at zero.
            mPreviousBar = BarDataPoint.CreateBar(tradeDate, barTime, time,
                    price, price, price, price,
                    volume,
                    aggressor.equals(BidOffer.Bid) ? volume : 0,
                    aggressor.equals(BidOffer.Offer) ? volume : 0,
                    1,
                    aggressor.equals(BidOffer.Bid) ? 1 : 0,
                    aggressor.equals(BidOffer.Offer) ? 1 : 0,
                    isLive);
            mSeries.AddDataPoint(mPreviousBar);
            return;
        }


        final boolean dataPointFitsInCurrentInterval;

        if (mBarInterval.isTimeBased()) {

            // Fits if it rounds to the same bar time as the previous bar.
            dataPointFitsInCurrentInterval = barTime.equals(mPreviousBar.getTime());

        } else {

            if (mBarInterval.Interval == ChartInterval.Tick) {

                // If tick, then do we have tick space for this dataPoint?
                dataPointFitsInCurrentInterval = mPreviousBar.getTradeCount() < mBarInterval.Period;

                // Don't let the next bar go back in time
                if (barTime.compareTo(mPreviousBar.getTime()) < 0) {
                    barTime = mPreviousBar.getTime();
                }

                // So we don't create a new bar with the same time
                if (!dataPointFitsInCurrentInterval && barTime.equals(mPreviousBar.getTime())) {
                    // barTime has already been raised to at least the previous bar's time, so the
                    // 1 ms bump makes the new bar's time strictly later.
                    barTime = barTime.AddMilliseconds(1);
                }

            } else if (mBarInterval.Interval == ChartInterval.TickRange) {

                // Expand the range to fit this price
                Range<Double> currentRange = new Range<>(mPreviousBar.getLow(), mPreviousBar.getHigh());
                // The range is the bar's low and high before this trade, widened to include the
                // new price.
                currentRange = currentRange.expanded(price.getDoubleValue());

                // Is this within range of X ticks?
                final double spread = (currentRange.end() - currentRange.start());
                // With Period 4 and a minimum increment of 0.25 the limit is 1.0: a bar spanning
                // 100.00 to 100.75 accepts a trade at 101.00 (spread 1.0) but not one at 101.25
                // (spread 1.25).
                dataPointFitsInCurrentInterval = spread <= mBarInterval.Period * mSeries.getArgs().Market.getMinPriceIncrement().getDoubleValue();

                // Don't let the next bar go back in time
                if (barTime.compareTo(mPreviousBar.getTime()) < 0) {
                    barTime = mPreviousBar.getTime();
                }

                // So we don't create a new bar with the same time
                if (!dataPointFitsInCurrentInterval && barTime.equals(mPreviousBar.getTime())) {
                    barTime = barTime.AddMilliseconds(1);
                }

            } else {

                // Any other non-time-based interval type never extends a bar from a trade, so each
                // trade starts its own bar.
                dataPointFitsInCurrentInterval = false;
            }

        }


        // If this data point fits in the interval
        if (dataPointFitsInCurrentInterval) {

            // After the checks above, mPreviousBar is non-null here. A non-aggregable bar is
            // swapped for the bar CreateAggregableBar builds from it; that bar is added to the
            // series and receives the updates below.
            if (mPreviousBar != null) {
                if (!mPreviousBar.isAggregable()) {
                    mPreviousBar = BarDataPoint.CreateAggregableBar(mPreviousBar);
                    mSeries.AddDataPoint(mPreviousBar);
                }
            }

            mPreviousBar.setCloseTime(time);

            mPreviousBar.setHigh(Math.max(mPreviousBar.getHigh(), price.getDoubleValue()));
            mPreviousBar.setLow(Math.min(mPreviousBar.getLow(), price.getDoubleValue()));
            mPreviousBar.setClose(price.getDoubleValue());

            // For example, a bar with volume 10 (bid 4, offer 6) plus an Offer trade of 3 becomes
            // 13 (bid 4, offer 9), and the trade count and offer trade count each rise by one.
            mPreviousBar.setVolume(mPreviousBar.getVolume() + volume);
            mPreviousBar.setVolumeAtBid(mPreviousBar.getVolumeAtBid() + (aggressor.equals(BidOffer.Bid) ? volume : 0));
            mPreviousBar.setVolumeAtOffer(mPreviousBar.getVolumeAtOffer() + (aggressor.equals(BidOffer.Offer) ? volume : 0));

            mPreviousBar.setTradeCount(mPreviousBar.getTradeCount() + 1);
            mPreviousBar.setTradesAtBid(mPreviousBar.getTradesAtBid() + (aggressor.equals(BidOffer.Bid) ? 1 : 0));
            mPreviousBar.setTradesAtOffer(mPreviousBar.getTradesAtOffer() + (aggressor.equals(BidOffer.Offer) ? 1 : 0));

            // The bar takes the live flag of its latest trade, so a bar that began non-live
            // becomes live once a live trade joins it.
            mPreviousBar.setIsLive(isLive);

            // Reports the in-place change to the series; new bars go through AddDataPoint instead.
            mSeries.dataPointUpdated(mPreviousBar);

        } else {

            // Before adding a new bar, has the current time passed the close settlement?
            if (mPreviousBar != null && mPreviousBar.isLive()) {

                // Applies only when settlement closing is enabled and the new input has a
                // different trade date; a new bar within the same trade date leaves the previous
                // close as traded.
                if (mSeries.getArgs().CloseWithSettlement && !mPreviousBar.getTradeDate().equals(tradeDate)) {

                    @SuppressWarnings("unchecked")
                    SettlementDataPoint settlementPrice = mSeries.getSettlementData().getNearestGreater(mPreviousBar.getCloseTime());

                    // Skips settlements stamped for a trade date earlier than the closing bar's;
                    // if none remains, the close is left unchanged.
                    while (settlementPrice != null && settlementPrice.TradeDate.compareTo(mPreviousBar.getTradeDate()) < 0) {
                        settlementPrice = mSeries.getSettlementData().getNext(settlementPrice.getTime());
                    }

                    if (settlementPrice != null) {
                        // Update the close with the settlement price
                        if (mPreviousBar != null && !mPreviousBar.isAggregable()) {
                            mPreviousBar = BarDataPoint.CreateAggregableBar(mPreviousBar);
                            mSeries.AddDataPoint(mPreviousBar);
                        }

                        mPreviousBar.setClose(settlementPrice.getValue());
                        // Low and high widen when the settlement lies outside the traded range,
                        // keeping low <= close <= high.
                        mPreviousBar.setLow(Math.min(mPreviousBar.getLow(), mPreviousBar.getClose()));
                        mPreviousBar.setHigh(Math.max(mPreviousBar.getHigh(), mPreviousBar.getClose()));
                    }

                }

                // Once superseded the bar is no longer live, so later inputs never settle it again
                // through this path.
                mPreviousBar.setIsLive(false);
            }

            // this data point doesn't fit in the current interval, create a new bar
            mPreviousBar = BarDataPoint.CreateBar(tradeDate, barTime, time,
                    price, price, price, price,
                    volume,
                    aggressor.equals(BidOffer.Bid) ? volume : 0,
                    aggressor.equals(BidOffer.Offer) ? volume : 0,
                    1,
                    aggressor.equals(BidOffer.Bid) ? 1 : 0,
                    aggressor.equals(BidOffer.Offer) ? 1 : 0,
                    isLive);
            // For tick and tick-range intervals, barTime may have been raised or bumped above, so
            // the new bar never starts before the previous one.
            mSeries.AddDataPoint(mPreviousBar);
        }

    }

    /**
     * Converts each Price to a double and delegates, so both overloads follow one set of rules;
     * every Price argument must be non-null.
     */
    @Override
    public void addBar(NDateTime startTime, NDateTime endTime, Price open, Price high, Price low, Price close, int volume, int volumeAtBid, int volumeAtOffer, int tradeCount, int tradesAtBid, int tradesAtOffer, NDateTime tradeDate, boolean isLive) {
        addBar(startTime, endTime, open.getDoubleValue(), high.getDoubleValue(), low.getDoubleValue(), close.getDoubleValue(), volume, volumeAtBid, volumeAtOffer, tradeCount, tradesAtBid, tradesAtOffer, tradeDate, isLive);
    }

    /**
     * Merges a prebuilt bar. It follows the addTrade flow, but with no session filter and with
     * Volume intervals supported. It adds the incoming bar's own high, low, volumes and counts
     * rather than one trade's values.
     */
    @Override
    public void addBar(NDateTime time, NDateTime closeTime, double open, double high, double low, double close, int volume, int volumeAtBid, int volumeAtOffer, int tradeCount, int tradesAtBid, int tradesAtOffer, NDateTime tradeDate, boolean isLive) {
        NDateTime barTime;

        if (getAlignToTradeDate()) {
            barTime = mBarInterval.roundDownToInterval(tradeDate, NTimeSpan.Zero);
        } else {
            barTime = mBarInterval.roundDownToInterval(time, NTimeSpan.Zero);
        }


        // sanity check we have the previous bar data
        if (mPreviousBar == null) {
            IBarDataPoint lastBarDatum = mSeries.getLast();
            if (lastBarDatum != null) {
                mPreviousBar = lastBarDatum;
            }
        }

        // If we _never_ have any bar data
        if (mPreviousBar == null) {

            // Need to prevent big volume bars.
            if (mBarInterval.Interval == ChartInterval.Volume && volume > mBarInterval.Period) {
                // Caps only the very first bar: with Period 1000, an incoming volume of 2500 is
                // stored as 1000, while volumeAtBid and volumeAtOffer keep their given values.
                volume = mBarInterval.Period;
            }

            mPreviousBar = BarDataPoint.CreateBar(tradeDate, barTime, closeTime,
                    open, high, low, close,
                    volume, volumeAtBid, volumeAtOffer,
                    tradeCount, tradesAtBid, tradesAtOffer, isLive);

            mSeries.AddDataPoint(mPreviousBar);
            return;
        }


        final boolean dataPointFitsInCurrentInterval;

        if (mBarInterval.isTimeBased()) {

            // if it's past the previous bar's interval
            if (barTime.compareTo(mPreviousBar.getTime()) > 0) {
                dataPointFitsInCurrentInterval = false;
            } else {
                dataPointFitsInCurrentInterval = true;
            }

        } else {

            if (mBarInterval.Interval == ChartInterval.Tick) {

                // If tick, then do we have tick space for this dataPoint?
                dataPointFitsInCurrentInterval = mPreviousBar.getTradeCount() < mBarInterval.Period;

                // Don't let the next bar go back in time
                if (barTime.compareTo(mPreviousBar.getTime()) < 0) {
                    barTime = mPreviousBar.getTime();
                }

                // So we don't create a new bar with the same time
                if (!dataPointFitsInCurrentInterval && barTime.equals(mPreviousBar.getTime())) {
                    barTime = barTime.AddMilliseconds(1);
                }

            } else if (mBarInterval.Interval == ChartInterval.TickRange) {

                // Expand the range to fit this price
                Range<Double> currentRange = Range.of(mPreviousBar.getLow(), mPreviousBar.getHigh());
                // Both the incoming high and low widen the range, so an incoming bar whose own
                // span exceeds the limit never fits.
                currentRange = currentRange.expanded(high);
                currentRange = currentRange.expanded(low);

                // Is this within range of X ticks?
                final double spread = (currentRange.end() - currentRange.start());
                dataPointFitsInCurrentInterval = spread <= mBarInterval.Period * mSeries.getArgs().Market.getMinPriceIncrement().getDoubleValue();


            } else if (mBarInterval.Interval == ChartInterval.Volume) {

                // A bar fits while the current bar is still below Period, and the incoming volume
                // is added whole, so a bar can end above Period: 900 of 1000 plus 300 gives 1200.
                dataPointFitsInCurrentInterval = mPreviousBar.getVolume() < mBarInterval.Period;
            } else {

                dataPointFitsInCurrentInterval = false;
            }

        }


        // If this data point fits in the interval
        if (dataPointFitsInCurrentInterval) {

            if (mPreviousBar != null) {
                if (!mPreviousBar.isAggregable()) {
                    mPreviousBar = BarDataPoint.CreateAggregableBar(mPreviousBar);
                    mSeries.AddDataPoint(mPreviousBar);
                }
            }

            mPreviousBar.setCloseTime(closeTime);

            // High and low widen to the incoming extremes, and every volume and count field adds,
            // so a merged bar's totals are the sums of its inputs.
            mPreviousBar.setHigh(Math.max(mPreviousBar.getHigh(), high));
            mPreviousBar.setLow(Math.min(mPreviousBar.getLow(), low));
            mPreviousBar.setClose(close);

            mPreviousBar.setVolume(mPreviousBar.getVolume() + volume);
            mPreviousBar.setVolumeAtBid(mPreviousBar.getVolumeAtBid() + volumeAtBid);
            mPreviousBar.setVolumeAtOffer(mPreviousBar.getVolumeAtOffer() + volumeAtOffer);

            mPreviousBar.setTradeCount(mPreviousBar.getTradeCount() + tradeCount);
            mPreviousBar.setTradesAtBid(mPreviousBar.getTradesAtBid() + tradesAtBid);
            mPreviousBar.setTradesAtOffer(mPreviousBar.getTradesAtOffer() + tradesAtOffer);

            mPreviousBar.setIsLive(isLive);

            mSeries.dataPointUpdated(mPreviousBar);

        } else {

            // Before adding a new bar, has the current time passed the close settlement?
            if (mPreviousBar != null && mPreviousBar.isLive()) {

                // Uses the same settlement close as addTrade: it applies only to a live bar when
                // the trade date changes.
                if (mSeries.getArgs().CloseWithSettlement && !mPreviousBar.getTradeDate().equals(tradeDate)) {

                    @SuppressWarnings("unchecked")
                    SettlementDataPoint settlementPrice = mSeries.getSettlementData().getNearestGreater(mPreviousBar.getCloseTime());

                    while (settlementPrice != null && settlementPrice.TradeDate.compareTo(mPreviousBar.getTradeDate()) < 0) {
                        settlementPrice = mSeries.getSettlementData().getNext(settlementPrice.getTime());
                    }

                    if (settlementPrice != null) {
                        // Update the close with the settlement price
                        if (mPreviousBar != null && !mPreviousBar.isAggregable()) {
                            mPreviousBar = BarDataPoint.CreateAggregableBar(mPreviousBar);
                            mSeries.AddDataPoint(mPreviousBar);
                        }

                        mPreviousBar.setClose(settlementPrice.getValue());
                        mPreviousBar.setLow(Math.min(mPreviousBar.getLow(), mPreviousBar.getClose()));
                        mPreviousBar.setHigh(Math.max(mPreviousBar.getHigh(), mPreviousBar.getClose()));
                    }

                }

                mPreviousBar.setIsLive(false);
            }

            // this data point doesn't fit in the current interval, create a new bar
            mPreviousBar = BarDataPoint.CreateBar(tradeDate, barTime, closeTime,
                    open, high, low, close,
                    volume, volumeAtBid, volumeAtOffer,
                    tradeCount, tradesAtBid, tradesAtOffer, isLive);
            mSeries.AddDataPoint(mPreviousBar);
        }
    }

    /**
     * Always stores the settlement in the series. When CloseWithSettlement is set, it then writes
     * the settlement value over the current bar's close if the settlement's trade date is the same
     * as or later than the bar's. Unlike the bar-closing path, it does not check the live flag.
     */
    @Override
    public void addSettlement(SettlementDataPoint settlementDataPoint) {
        mSeries.addSettlement(settlementDataPoint);

        if (mSeries.getArgs().CloseWithSettlement) {

            // sanity check we have the previous bar data
            if (mPreviousBar == null) {
                IBarDataPoint lastBarDatum = mSeries.getLast();
                if (lastBarDatum != null) {
                    mPreviousBar = lastBarDatum;
                }
            }

            // Runs even when the trade-date check below fails, so a non-aggregable last bar can be
            // swapped for its aggregable form without its close changing.
            if (mPreviousBar != null && !mPreviousBar.isAggregable()) {
                mPreviousBar = BarDataPoint.CreateAggregableBar(mPreviousBar);
                mSeries.AddDataPoint(mPreviousBar);
            }

            // For example, a settlement for an earlier trade date that arrives after a newer bar
            // has started leaves that newer bar untouched.
            if (mPreviousBar != null && settlementDataPoint.TradeDate.compareTo(mPreviousBar.getTradeDate()) >= 0) {
                mPreviousBar.setClose(settlementDataPoint.getValue());
                mPreviousBar.setLow(Math.min(mPreviousBar.getLow(), mPreviousBar.getClose()));
                mPreviousBar.setHigh(Math.max(mPreviousBar.getHigh(), mPreviousBar.getClose()));
                mSeries.dataPointUpdated(mPreviousBar);
            }

        }
    }

    @Override
    public void addModeChange(MarketModeDataPoint marketMode) {
        // Mode changes go straight to the series and never alter a bar here.
        mSeries.addModeChange(marketMode);
    }
}
