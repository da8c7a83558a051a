/*
 * Holds the server data for one subscription: historical binary batches and aggregated blocks,
 * each keyed by trade date, plus a live BarDataSeries that collects trades, mode changes and
 * settlements. TreeMaps keep both historical collections in trade-date order, and a later entry
 * for the same date replaces the earlier one. mLastTradeDate tracks the earliest trade date loaded
 * so far. mLastHistoricalTradeTime only moves forward and filters out live trades older than the
 * newest historical trade. clear restores the state right after construction.
 */
package com.mitetia.api.chartdata;

import com.mitetia.application.chart.ChartInterval;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.chart.chartdata.MarketModeDataPoint;
import com.mitetia.application.chart.chartdata.SettlementDataPoint;
import com.mitetia.application.chart.chartdata.TickDataPoint;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.chartdata.ChartDataType;
import com.mitetia.messages.MsgChartAggregatedData;
import com.mitetia.messages.MsgChartDataBatch.MarketData;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

public class SubscriptionServerData {

    private final TreeMap<NDateTime, MarketData> mHistoricalData;
    private final TreeMap<NDateTime, MsgChartAggregatedData> mHistoricalDataAggr;
    private final DataLoadArgs mArgs;
    /**
     * Earliest trade date added so far. It starts at MaxValue so the first added date always
     * replaces it; MaxValue therefore means nothing is loaded.
     */
    private NDateTime mLastTradeDate = NDateTime.MaxValue;

    private final DataLoadArgs mLiveArgs;
    private BarDataSeries mAggregatedLiveUpdates;
    /**
     * Starts at MinValue, so every live trade is accepted until a historical time is set.
     */
    private NDateTime mLastHistoricalTradeTime = NDateTime.MinValue;

    public SubscriptionServerData(DataLoadArgs args) {

        mArgs = args;
        mHistoricalData = new TreeMap<NDateTime, MarketData>();
        mHistoricalDataAggr = new TreeMap<NDateTime, MsgChartAggregatedData>();

        mLiveArgs = args;
        mAggregatedLiveUpdates = new BarDataSeries(args);
    }

    /**
     * The live series is replaced with a new empty one rather than cleared, so a caller still
     * holding the series from getLiveDataSeries keeps the old data.
     */
    public void clear() {
        mHistoricalData.clear();
        mHistoricalDataAggr.clear();
        mLastTradeDate = NDateTime.MaxValue;
        mAggregatedLiveUpdates = new BarDataSeries(mLiveArgs);
        mLastHistoricalTradeTime = NDateTime.MinValue;
    }

    public void setLastHistoricalTradeTime(NDateTime value) {
        // Only a later time moves the cutoff; an earlier or equal value is ignored.
        if(value.compareTo(mLastHistoricalTradeTime) > 0) {
            mLastHistoricalTradeTime = value;
        }
    }

    public BarDataSeries getLiveDataSeries() {
        return mAggregatedLiveUpdates;
    }

    /**
     * Returns a new list in ascending trade-date order; changing the list does not affect the map.
     */
    public List<MarketData> getHistoricalData() {
        return new ArrayList<MarketData>(mHistoricalData.values());
    }
    public List<MsgChartAggregatedData> getHistoricalDataAggr() {
        return new ArrayList<MsgChartAggregatedData>(mHistoricalDataAggr.values());
    }

    public NDateTime getLastTradeDate() { return mLastTradeDate; }

    public void addHistoricalData(MarketData data) {
        // Keyed by the date part of the trade date, so a second batch for the same date replaces
        // the first.
        mHistoricalData.put(data.TradeDate.getDate(), data);
        // Example: adding a later date, then an earlier one, then one in between leaves
        // mLastTradeDate at the earliest of the three.
        if(data.TradeDate.getDate().isBefore(mLastTradeDate)) {
            mLastTradeDate = data.TradeDate.getDate();
        }
    }

    public void addHistoricalDataAggr(MsgChartAggregatedData data) {
        // Aggregated blocks are keyed by the date of TradeDateStart and share mLastTradeDate with
        // the batch data, so it tracks the earliest date across both maps.
        mHistoricalDataAggr.put(data.TradeDateStart.getDate(), data);
        if(data.TradeDateStart.getDate().isBefore(mLastTradeDate)) {
            mLastTradeDate = data.TradeDateStart.getDate();
        }
    }

    public void addLiveTrade(TickDataPoint item) {
        // A trade at exactly the cutoff time is kept because of >=; earlier trades are dropped.
        if(item.getTime().compareTo(mLastHistoricalTradeTime) >= 0) {
            mAggregatedLiveUpdates.addLiveTrade(item);
        }
    }

    /**
     * Mode changes and settlements skip the time cutoff and are always added.
     */
    public void addLiveMode(MarketModeDataPoint item) {
        mAggregatedLiveUpdates.addModeChange(item);
    }

    public void addLiveSettlement(SettlementDataPoint item) {
        mAggregatedLiveUpdates.addSettlement(item);
    }

    private static ChartInterval getChartIntervalForDataType(ChartDataType type) {

        if(type == ChartDataType.Tick) {
            return ChartInterval.Tick;
        }
        else if(type == ChartDataType.Second) {
            return ChartInterval.Second;
        }
        else if(type == ChartDataType.Minute) {
            return ChartInterval.Minute;
        }
        else if(type == ChartDataType.Hour) {
            return ChartInterval.Hour;
        }
        else if(type == ChartDataType.Day) {
            return ChartInterval.Day;
        }

        return ChartInterval.Tick;
    }
}
