/*
 * Keeps fills for charting in arrival order and turns a bust report into a flag on an earlier fill
 * instead of storing it. addFill is the only way in: positive-volume trades are appended. Trades
 * with zero or negative volume are matched against the stored fills and mark one of them as
 * busted.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class FillDataSeries implements Iterable<FillDataPoint>
{
    private static final String TAG = "FillDataSeries";
    private List<FillDataPoint> mFills = new ArrayList<FillDataPoint>();

    public void addFill(final FillDataPoint fill)
    {
        if(fill.getTrade().getVolume() > 0) // if fill
        {
            mFills.add(fill);
        }
        else // if bust
        {
            // A bust carrying an exchange trade ID marks the first stored fill with the same ID,
            // whether or not it is already busted. Without an ID, matching falls back to order ID
            // and price.
            boolean hasMatchingExchangeTradeID = !fill.getExchangeTradeID().isEmpty();
            boolean hasBeenMatched = false;
            if(hasMatchingExchangeTradeID)
            {
                for(FillDataPoint point : mFills)
                {
                    if(fill.getExchangeTradeID().equals(point.getExchangeTradeID()))
                    {
                        hasBeenMatched = true;
                        point.setIsBusted(true);
                        Log.d(TAG, "OrderManager.addFill(), Busted fill: " + point);
                        break;
                    }
                }
            }
            else
            {
                List<FillDataPoint> candidates = new ArrayList<FillDataPoint>();
                for(FillDataPoint point : mFills)
                {
                    // Prices compare with equals, and two null prices count as a match. Fills
                    // already busted are skipped, so repeated busts on one order and price mark
                    // successive fills.
                    if((fill.getOrderID().equals(point.getOrderID()))
                            && (fill.getPrice() == null ? point.getPrice() == null : fill.getPrice().equals(point.getPrice()))
                            && (!point.getIsBusted()))
                    {
                        candidates.add(point);
                    }
                }
                // Sorting by time makes the oldest matching fill the one busted, e.g. candidates
                // at 10:01 and 10:00 mark the 10:00 fill.
                Collections.sort(candidates, new Comparator<FillDataPoint>()
                {
                    @Override
                    public int compare(FillDataPoint pt1, FillDataPoint pt2)
                    {
                        return pt1.getTime().compareTo(pt2.getTime());
                    }
                });
                if(candidates.size() > 0)
                {
                    hasBeenMatched = true;
                    candidates.get(0).setIsBusted(true);
                    Log.d(TAG, "OrderManager.addFill(), Busted fill: " + candidates.get(0));
                }
            }

            if(!hasBeenMatched)
                Log.d(TAG, "addFill(), Unable to find a trade to match the bust: " + fill);
        }
    }

    public void removeFill(final FillDataPoint fill)
    {
        mFills.remove(fill);
    }

    public int count()
    {
        return mFills.size();
    }

    @Override
    public Iterator<FillDataPoint> iterator()
    {
        return mFills.iterator();
    }
}
