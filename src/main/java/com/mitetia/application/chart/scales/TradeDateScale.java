package com.mitetia.application.chart.scales;

import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataPointComparer;
import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.application.chart.chartdata.TradeDateDataPoint;
import com.mitetia.collections.TreeSetDictionary;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * A scale to determine the position of trade date lines on a Time scale
 */
public class TradeDateScale {
    
    /**
     * Kept sorted ascending by trade date time, which nearest() lookups rely on.
     */
    private TreeSetDictionary<TradeDatePosition, NDateTime> mTradeDatePositions = new TreeSetDictionary<TradeDatePosition, NDateTime>(DataPointComparer.ASCENDING);
    
    /**
     * Creates a new TradeDateScale
     * @param bardata - the dataseries to get the TradeDates from 
     * @param xscale - a TimeScale set up for display
     */
    public TradeDateScale(BarDataSeries bardata, TimeScale xscale) {
        if (bardata != null)
        {
            // Copied into a list so neighbouring trade dates can be reached by index.
            List<TradeDateDataPoint> tradeDates = new ArrayList<TradeDateDataPoint>();
                
            for (TradeDateDataPoint tradeDate : bardata.getTradeDates()) {
                tradeDates.add(tradeDate);
            }
                
            // Compute the plot positions for the trade dates
            for (int i = 0; i < tradeDates.size(); i++)
            {
                NDateTime start = tradeDates.get(i).timeRange.start();
                NDateTime end = tradeDates.get(i).timeRange.end();
                if (i > 0) {
                    // Moves the start back by half the gap to the previous trade date's end, so
                    // adjacent ranges meet mid-gap. For example, previous end at tick 100 and
                    // start at tick 140 gives 120.
                    start = start.AddTicks(start.Subtract(tradeDates.get(i-1).timeRange.end())._ticks/-2);
                }
                if (i < tradeDates.size() - 1) {
                    // Moves the end forward by half the gap to the next trade date's start.
                    end = end.AddTicks(tradeDates.get(i+1).timeRange.start().Subtract(end)._ticks/2);
                }
                
                float startposition = xscale.getTimePosition(start);
                float endposition = xscale.getTimePosition(end); 
                
                if (i == tradeDates.size()-1) {
                    // The last trade date is open-ended, so every position to its right falls
                    // inside it.
                    endposition = Float.MAX_VALUE;
                }
                
                mTradeDatePositions.add(
                    new TradeDatePosition(
                        tradeDates.get(i),
                        new Range<Float>(startposition, endposition)));
            }

        }
    }

    /**
     * Get the nearest pixel position to a time, based on where a trade date starts.
     * 
     * @param time - the time to get position for.
     */
    public Float getTradeDatePosition(NDateTime time) {
        // Picks the trade date whose time is closest in ticks and returns the start of its widened
        // pixel range.
        TradeDatePosition position = mTradeDatePositions.nearest(time, new TreeSetDictionary.DistanceComparer<TradeDatePosition, NDateTime>() {
            @Override
            public int compareDistanceTo(NDateTime toItem, TradeDatePosition item1, TradeDatePosition item2) {
                long itemDiff1 = Math.abs(toItem.getTicks() - item1.getTime().getTicks());
                long itemDiff2 = Math.abs(toItem.getTicks() - item2.getTime().getTicks());
                if (itemDiff1 < itemDiff2) {
                    return -1;
                }
                // Returns 0 only for identical times. At equal distance with different times,
                // item1 ranks after item2.
                if (item1.getTime().getTicks() == item2.getTime().getTicks()) {
                    return 0;
                }
                return 1;
            }
        });
        // Null when there are no trade dates, including when bardata was null.
        if (position != null) {
            return position.PlotRange.start();
        }
        // DataSeries is probably empty
        return null;
    }
    
        
    /**
     * Get the plot range for trade dates at a particular time.
     * 
     * @param time   the time to get positions for
     * @return The plot range that represents the time period of the trade date
     */
    public Range<Float> getTradeDatePositionsRange(NDateTime time)
    {
        TradeDatePosition position = mTradeDatePositions.nearest(time, new TreeSetDictionary.DistanceComparer<TradeDatePosition, NDateTime>() {
            @Override
            public int compareDistanceTo(NDateTime toItem, TradeDatePosition item1, TradeDatePosition item2) {
                long itemDiff1 = Math.abs(toItem.getTicks() - item1.getTime().getTicks());
                long itemDiff2 = Math.abs(toItem.getTicks() - item2.getTime().getTicks());
                if (itemDiff1 < itemDiff2) {
                    return -1;
                }
                if (item1.getTime().getTicks() == item2.getTime().getTicks()) {
                    return 0;
                }
                return 1;
            }
        });
        if (position != null) {
            return position.PlotRange;
        }
        // DataSeries is probably empty
        return Range.empty();
    }
    
    /**
     * Pairs a trade date with its pixel range. It exposes the trade date's time so
     * DataPointComparer can order it.
     */
    private static class TradeDatePosition implements IDataPoint {
        public final TradeDateDataPoint TradeDate;
        public final Range<Float> PlotRange;
        public TradeDatePosition(TradeDateDataPoint tp, Range<Float> pr) {
            TradeDate = tp;
            PlotRange = pr;
        }
        @Override
        public NDateTime getTime() {
            return TradeDate.getTime();
        }
    }
}
