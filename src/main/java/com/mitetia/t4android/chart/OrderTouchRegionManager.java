/*
 * Tracks rectangular touch regions laid over working-order handles on a chart and resolves touches
 * against them. Callers clear the manager, register one region per handle, then query it. hit
 * returns one shared OrderHandleTouchListener configured for the topmost region under the point.
 * getStack gathers every Revise region under the point into a sorted OrderPriceStack for stepping
 * through overlapping orders. Region objects move between the active list and a pool, so repeated
 * passes reuse them instead of allocating new ones.
 */
package com.mitetia.t4android.chart;

import android.graphics.Rect;
import android.graphics.RectF;
import android.util.Log;

import com.mitetia.api.accounts.PositionWorkingOrders;
import com.mitetia.definitions.BuySell;
import com.mitetia.t4android.chart.touchlisteners.IChartTouchListener;
import com.mitetia.t4android.chart.touchlisteners.OrderHandleTouchListener;
import com.mitetia.util.SortUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Helper class to handle touch regions that allows
 * interactions with working orders.
 */
public class OrderTouchRegionManager
{
    private static final String TAG = "OrderTouchRegionManager";

    /**
     * Regions registered since the last clear; later entries take priority in hit.
     */
    private final List<OrderTouchRegion> mActiveRegions = new ArrayList<OrderTouchRegion>();
    /**
     * Pool of regions released by clear and handed back out by registerTouchRegion.
     */
    private final List<OrderTouchRegion> mInactiveRegions = new ArrayList<OrderTouchRegion>();

    /**
     * One listener instance is reused for every hit, so its order details are overwritten on each
     * call.
     */
    private final OrderHandleTouchListener mTouchListener;

    public OrderTouchRegionManager(IPanel panel,
                                   OrderHandleTouchListener.OnTouchResultHandler touchResultHandler)
    {
        mTouchListener = new OrderHandleTouchListener(panel, touchResultHandler);
    }

    /**
     * Moves every active region into the pool rather than discarding it; their old rect and detail
     * values remain until reused.
     */
    public void clear()
    {
        for(OrderTouchRegion x : mActiveRegions) {
            mInactiveRegions.add(x);
        }
        mActiveRegions.clear();
    }

    public void registerTouchRegion(RectF rect, PositionWorkingOrders.PriceDetail p, OrderHandleType type)
    {
        // Empty rectangles and missing price details are ignored, so such handles can never be
        // hit.
        if(rect.isEmpty() || p == null) {
            return;
        }
        OrderTouchRegion reg = null;
        if(mInactiveRegions.size() > 0) {
            // Taking from the end of the pool avoids shifting the rest of the list.
            reg = mInactiveRegions.remove(mInactiveRegions.size()-1);
        }
        else {
            reg = new OrderTouchRegion();
        }
        reg.set(rect, p, type);
        mActiveRegions.add(reg);
    }

    public OrderPriceStack getStack(float x, float y)
    {
        List<PositionWorkingOrders.PriceDetail> stack = new ArrayList<PositionWorkingOrders.PriceDetail>();
        // Only Revise handles join the stack; Pull and None regions are skipped even when they
        // contain the point.
        for(int i = 0; i < mActiveRegions.size(); ++i) {
            OrderTouchRegion region = mActiveRegions.get(i);
            if(region.Handle == OrderHandleType.Revise) {
                if(region.Rect.contains(x, y)) {
                    stack.add(region.PriceDetail);
                }
            }
        }
        // Orders are grouped by side using the side values, then buys sort by descending price and
        // other sides by ascending price: buys at 100 and 101 become [101, 100], sells at 101 and
        // 100 become [100, 101].
        Collections.sort(stack, new Comparator<PositionWorkingOrders.PriceDetail>() {
            @Override
            public int compare(PositionWorkingOrders.PriceDetail a, PositionWorkingOrders.PriceDetail b)
            {
                if(a.side != b.side) {
                    return SortUtil.compare(a.side.getValue(), b.side.getValue());
                }
                if(a.side.equals(BuySell.Buy)) {
                    return b.price.compareTo(a.price);
                }
                return a.price.compareTo(b.price);
            }
        });

        // The result may be empty when no Revise region contains the point; it is a new instance,
        // not OrderPriceStack.Empty.
        return new OrderPriceStack(stack);
    }

    public IChartTouchListener hit(float x, float y)
    {
        // Scans from the newest registration back, so where regions overlap the one registered
        // last wins.
        for(int i = mActiveRegions.size()-1; i >= 0; --i) {
            OrderTouchRegion region = mActiveRegions.get(i);
            if(region.Rect.contains(x, y)) {
                mTouchListener.setOrderDetails(region.PriceDetail, region.Handle);
                return mTouchListener;
            }
        }
        return null;
    }

    public static enum OrderHandleType {
        None,
        Revise,
        Pull
    }

    private static class OrderTouchRegion
    {
        public final RectF Rect = new RectF();
        public PositionWorkingOrders.PriceDetail PriceDetail;
        public OrderHandleType Handle;

        public void set(RectF rect, PositionWorkingOrders.PriceDetail d, OrderHandleType handle)
        {
            this.Rect.set(rect);
            this.PriceDetail = d;
            this.Handle = handle;
        }

        public void set(Rect rect, PositionWorkingOrders.PriceDetail d, OrderHandleType handle)
        {
            this.Rect.set(rect);
            this.PriceDetail = d;
            this.Handle = handle;
        }
    }

    /**
     * Wraps the sorted list it is given, stored as passed in, and lets a caller step through
     * orders stacked at one touch point.
     */
    public static class OrderPriceStack
    {
        public static final OrderPriceStack Empty = new OrderPriceStack();

        private final List<PositionWorkingOrders.PriceDetail> mPrices;

        private OrderPriceStack()
        {
            mPrices = new ArrayList<PositionWorkingOrders.PriceDetail>();
        }

        public OrderPriceStack(List<PositionWorkingOrders.PriceDetail> prices)
        {
            mPrices = prices;
            int i = prices.size();
        }

        public boolean isEmpty()
        {
            return mPrices.size() == 0;
        }

        public boolean inStack(PositionWorkingOrders.PriceDetail p)
        {
            return indexOf(p) >= 0;
        }

        /**
         * Returns the element at the end of the list; on an empty stack the list access throws, so
         * check isEmpty first.
         */
        public PositionWorkingOrders.PriceDetail getFirst()
        {
            return mPrices.get(mPrices.size()-1);
        }

        /**
         * Advances one index with wraparound: in a three-entry stack index 2 goes back to 0. An
         * unknown detail has index -1 and so yields the element at index 0.
         */
        public PositionWorkingOrders.PriceDetail getNext(PositionWorkingOrders.PriceDetail p)
        {
            int i = indexOf(p);
            return mPrices.get((i+1)%mPrices.size());
        }

        /**
         * Searches from the end using equals, so with duplicates the last matching index is
         * returned.
         */
        private int indexOf(PositionWorkingOrders.PriceDetail p)
        {
            for(int i = mPrices.size()-1; i >= 0; --i) {
                if(mPrices.get(i).equals(p)) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Logs the entries at debug level in reverse list order.
         */
        public void dump()
        {
            Log.d(TAG, "OrderPriceStack.dump(), -----------");
            for(int i = mPrices.size()-1; i >= 0; --i) {
                Log.d(TAG, "                        " + String.valueOf(mPrices.get(i)));
            }
        }
    }
}
