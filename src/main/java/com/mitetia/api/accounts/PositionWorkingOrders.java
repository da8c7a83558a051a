/*
 * Tracks one account's working orders in one market and aggregates them by price level. Each order
 * contributes its working volume to a bid or offer volume table keyed by price, and a per-order
 * record keyed by unique id, so a later update can subtract exactly what that order added.
 * updateOrders removes each order's previous record and then re-adds it if it is still working,
 * and removeOrders only subtracts. Derived views (price-level details with order-type summaries,
 * the overall price range, and price/volume lists) are built lazily on first read and cached. Both
 * mutators drop all caches afterwards, so every read after a change rebuilds from the tables.
 */
package com.mitetia.api.accounts;

import com.mitetia.Log;
import com.mitetia.api.MarketPriceFormatter;
import com.mitetia.api.PriceVolume;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.OrderStatus;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.util.PriceRange;
import com.mitetia.util.Range;
import com.mitetia.util.SortUtil;
import com.mitetia.util.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class PositionWorkingOrders {
    public static final String TAG = "PositionWorkingOrders";

    /**
     * One aggregated price level for one side, with its total working volume and a text listing
     * each order-type summary with its volume.
     */
    public static class PriceDetail {
        /**
         * Returned by the lookup methods when no orders work at the requested price or side.
         */
        public static final PriceDetail Empty = new PriceDetail(BuySell.Undefined, Price.Zero, 0, "");

        public final BuySell side;
        public final Price price;
        public final int workingVolume;

        public final String orderTypeSummary;

        public PriceDetail(BuySell side, Price price, int workingVolume, String orderTypeSummary) {
            this.side = side;
            this.price = price;
            this.workingVolume = workingVolume;
            this.orderTypeSummary = orderTypeSummary;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;
            PriceDetail that = (PriceDetail) other;
            // Prices are compared with compareTo, and the order-type summary plays no part in
            // equality.
            if (that.price.compareTo(this.price) != 0) return false;
            if (workingVolume != that.workingVolume) return false;
            return side.equals(that.side);
        }

        @Override
        public int hashCode() {
            int result = side.hashCode();
            long temp = this.price.hashCode();
            result = 31 * result + (int) (temp ^ (temp >>> 32));
            result = 31 * result + this.workingVolume;
            return result;
        }

        @Override
        public String toString() {
            return String.format("%s %s@%s (%s)", side, workingVolume, price, orderTypeSummary);
        }
    }

    /**
     * The four detail caches below are always created together by initializePriceDetails and
     * cleared together by the mutators.
     */
    private List<PriceDetail> mBuyPriceDetails = null;
    private Map<Price,PriceDetail> mBuyPriceDetailsByPrice = null;
    private List<PriceDetail> mSellPriceDetails = null;
    private Map<Price,PriceDetail> mSellPriceDetailsByPrice = null;
    /**
     * Cached span of all bid and offer prices; null means it must be rebuilt.
     */
    private Range<Price> mPriceRange = null;

    private List<PriceVolume> mBidVolumes = null;
    private List<PriceVolume> mOfferVolumes = null;

    public final String AccountID;
    public final String MarketID;
    /**
     * Total working volume per price for buy orders; a level is removed when its total drops to
     * zero or below.
     */
    private final Hashtable<Price,Integer> mWorkingBidVolume;
    private final Hashtable<Price,Integer> mWorkingOfferVolume;
    /**
     * Keyed by order unique id, this holds what each tracked order last added, so it can be
     * subtracted on its next update or removal.
     */
    private final Hashtable<String,OrderDetail> mOrderDetails;

    public PositionWorkingOrders(String accountID, String marketID) {
        AccountID = accountID;
        MarketID = marketID;

        mWorkingBidVolume = new Hashtable<>();
        mWorkingOfferVolume = new Hashtable<>();
        mOrderDetails = new Hashtable<>();
    }

    /**
     * Shares the given tables as they are rather than creating new ones.
     */
    private PositionWorkingOrders(String accountID, String marketID, Hashtable<Price, Integer> workingBidVolume, Hashtable<Price, Integer> workingOfferVolume, Hashtable<String, OrderDetail> orders) {
        AccountID = accountID;
        MarketID = marketID;
        mWorkingBidVolume = workingBidVolume;
        mWorkingOfferVolume = workingOfferVolume;
        mOrderDetails = orders;
    }

    /**
     * Prices with no working bids give 0 rather than null.
     */
    public int getBidVolume(Price price) {
        Integer volume = mWorkingBidVolume.get(price);
        return volume != null ? volume.intValue() : 0;
    }

    public int getOfferVolume(Price price) {
        Integer volume = mWorkingOfferVolume.get(price);
        return volume != null ? volume.intValue() : 0;
    }

    public List<PriceDetail> getBuyPriceDetails() {
        if (mBuyPriceDetails == null) {
            initializePriceDetails();
        }
        return mBuyPriceDetails;
    }


    /**
     * The double is wrapped with Price.of, so the lookup matches only if that yields a key equal
     * to one stored from an order's working price.
     */
    public PriceDetail getBuyPriceDetails(double price) {
        if (mBuyPriceDetails == null) {
            initializePriceDetails();
        }
        PriceDetail details = mBuyPriceDetailsByPrice.get(Price.of(price));
        return details == null ? PriceDetail.Empty : details;
    }

    public List<PriceDetail> getSellPriceDetails() {
        // The buy list serves as the flag for all four caches, since they are built and cleared
        // together.
        if (mBuyPriceDetails == null) {
            initializePriceDetails();
        }
        return mSellPriceDetails;
    }

    public PriceDetail getSellPriceDetails(double price) {
        if (mBuyPriceDetails == null) {
            initializePriceDetails();
        }
        PriceDetail details = mSellPriceDetailsByPrice.get(Price.of(price));
        return details == null ? PriceDetail.Empty : details;
    }

    /**
     * Any side other than Buy or Sell gives the empty detail.
     */
    public PriceDetail getPriceDetails(BuySell side, double price) {
        if (side.equals(BuySell.Buy)) {
            return getBuyPriceDetails(price);
        } else if (side.equals(BuySell.Sell)) {
            return getSellPriceDetails(price);
        }
        return PriceDetail.Empty;
    }

    /**
     * Expands one range over every bid and then every offer price, e.g. bids at 99 and 100 with an
     * offer at 102 give 99 to 102; with no working orders it caches an empty range.
     */
    public Range<Price> getPriceRange() {
        if (mPriceRange == null) {
            PriceRange working = new PriceRange();
            for(Price price : mWorkingBidVolume.keySet()) {
                working.expand(price);
            }
            for(Price price : mWorkingOfferVolume.keySet()) {
                working.expand(price);
            }
            if (!working.isEmpty()) {
                mPriceRange = Range.of(working.start(), working.end());
            } else {
                mPriceRange = Range.empty();
            }
        }
        return mPriceRange;
    }

    /**
     * Groups the tracked orders by side and price, then reduces each group to one PriceDetail.
     * Orders whose side is neither Buy nor Sell are left out here.
     */
    private void initializePriceDetails() {
        mBuyPriceDetails = new ArrayList<>();
        mSellPriceDetails = new ArrayList<>();
        mBuyPriceDetailsByPrice = new HashMap<>();
        mSellPriceDetailsByPrice = new HashMap<>();
        Map<Price,List<OrderDetail>> tmpBuys = new HashMap<>();
        Map<Price,List<OrderDetail>> tmpSells = new HashMap<>();

        for(OrderDetail detail : mOrderDetails.values()) {
            if (detail.Side.equals(BuySell.Buy)) {
                List<OrderDetail> list = tmpBuys.get(detail.Price);
                if (list == null) {
                    list = new ArrayList<>();
                    tmpBuys.put(detail.Price, list);
                }
                list.add(detail);
            } else if (detail.Side.equals(BuySell.Sell)) {
                List<OrderDetail> list = tmpSells.get(detail.Price);
                if (list == null) {
                    list = new ArrayList<>();
                    tmpSells.put(detail.Price, list);
                }
                list.add(detail);
            }
        }

        for (Price price : tmpBuys.keySet()) {
            PriceDetail priceDetail = computePriceDetail(tmpBuys.get(price));
            if (priceDetail != null) {
                mBuyPriceDetails.add(priceDetail);
                mBuyPriceDetailsByPrice.put(priceDetail.price, priceDetail);
            }
        }
        for (Price price : tmpSells.keySet()) {
            PriceDetail priceDetail = computePriceDetail(tmpSells.get(price));
            if (priceDetail != null) {
                mSellPriceDetails.add(priceDetail);
                mSellPriceDetailsByPrice.put(priceDetail.price, priceDetail);
            }
        }
        // Buy levels are sorted from lowest to highest price.
        Collections.sort(mBuyPriceDetails, new Comparator<PriceDetail>() {
            @Override
            public int compare(PriceDetail lhs, PriceDetail rhs) {
                return lhs.price.compareTo(rhs.price);
            }
        });
        // Sell levels are sorted from highest to lowest price.
        Collections.sort(mSellPriceDetails, new Comparator<PriceDetail>() {
            @Override
            public int compare(PriceDetail lhs, PriceDetail rhs) {
                return rhs.price.compareTo(lhs.price);
            }
        });
    }

    /**
     * Sorting by price-type value fixes the order in which summaries appear. Volumes are totalled
     * per summary text, and each text is listed once, where it first appears. For example, orders
     * with summaries A 5, B 3, A 2 give total volume 10 and the text "A x7, B x3" when A's price
     * type sorts first. The side and price are taken from the first order, since every order in a
     * group shares them.
     */
    private PriceDetail computePriceDetail(List<OrderDetail> orders) {
        // An empty group yields null, and the caller skips it.
        if (orders.size() == 0) {
            return null;
        }

        BuySell side = orders.get(0).Side;
        Price price = orders.get(0).Price;

        Map<String,Integer> orderTypeCounts = new HashMap<>();
        Collections.sort(orders, new Comparator<OrderDetail>() {
            @Override
            public int compare(OrderDetail lhs, OrderDetail rhs) {
                return SortUtil.compare(lhs.OrderPriceType.getValue(), rhs.OrderPriceType.getValue());
            }
        });

        int workingVolume = 0;
        for (OrderDetail order : orders) {
            workingVolume += order.WorkingVolume;
            if (!orderTypeCounts.containsKey(order.OrderTypeSummary)) {
                orderTypeCounts.put(order.OrderTypeSummary, order.WorkingVolume);
            } else {
                orderTypeCounts.put(order.OrderTypeSummary, orderTypeCounts.get(order.OrderTypeSummary) + order.WorkingVolume);
            }
        }

        List<String> orderTypeSummaryList = new ArrayList<>();
        for (OrderDetail order : orders) {
            // Removing the entry after printing it keeps a summary shared by several orders from
            // being listed more than once.
            if (orderTypeCounts.containsKey(order.OrderTypeSummary)) {
                orderTypeSummaryList.add(String.format("%s x%s", order.OrderTypeSummary, orderTypeCounts.get(order.OrderTypeSummary)));
                orderTypeCounts.remove(order.OrderTypeSummary);
            }
        }
        String orderTypeSummary = TextUtils.join(", ", orderTypeSummaryList);

        return new PriceDetail(side, price, workingVolume, orderTypeSummary);
    }

    /**
     * For each order, its old contribution is removed before the new one is added, so an order
     * that is no longer working or has no volume left simply drops out. The result is true if any
     * order was removed or added.
     */
    public boolean updateOrders(Iterable<Order> list, MarketPriceFormatter formatter) {
        boolean bOrdersChanged = false;

        for (Order order : list) {
            bOrdersChanged |= removePrevOrder(order);
            bOrdersChanged |= addOrder(order, formatter);
        }

        // Every cached view is dropped so the next read rebuilds it from the updated tables.
        mBuyPriceDetails = null;
        mSellPriceDetails = null;
        mBuyPriceDetailsByPrice = null;
        mSellPriceDetailsByPrice = null;
        mPriceRange = null;

        mBidVolumes = null;
        mOfferVolumes = null;

        return bOrdersChanged;
    }

    /**
     * Only subtracts the orders' previous contributions; orders not being tracked are ignored and
     * leave the result false.
     */
    public boolean removeOrders(Iterable<Order> list) {
        boolean bOrdersChanged = false;

        for (Order order : list) {
            bOrdersChanged |= removePrevOrder(order);
        }

        mBuyPriceDetails = null;
        mSellPriceDetails = null;
        mBuyPriceDetailsByPrice = null;
        mSellPriceDetailsByPrice = null;
        mPriceRange = null;

        mBidVolumes = null;
        mOfferVolumes = null;

        return bOrdersChanged;
    }

    // Only orders that are working (or have no status yet) with volume left are tracked.
    private boolean addOrder(Order order, MarketPriceFormatter formatter) {
        boolean bOrdersChanged = false;

        if (order.getOrderStatus() == OrderStatus.Working || order.getOrderStatus() == OrderStatus.None) {
            if (order.getWorkingVolume() > 0) {
                OrderDetail detail = new OrderDetail(order, formatter);
                // An order without a working price adds no volume, but its record is still stored
                // under its id below.
                if (detail.Price != null) {
                    // Any side other than Buy is counted in the offer table, although the
                    // price-detail grouping uses only Buy and Sell.
                    if (detail.Side.equals(BuySell.Buy)) {
                        Integer workingBidQuantity = mWorkingBidVolume.get(detail.Price);
                        if (workingBidQuantity == null) {
                            workingBidQuantity = detail.WorkingVolume;
                        } else {
                            workingBidQuantity += detail.WorkingVolume;
                        }
                        mWorkingBidVolume.put(detail.Price, workingBidQuantity);
                    } else {
                        Integer workingOfferQuantity = mWorkingOfferVolume.get(detail.Price);
                        if (workingOfferQuantity == null) {
                            workingOfferQuantity = detail.WorkingVolume;
                        } else {
                            workingOfferQuantity += detail.WorkingVolume;
                        }
                        mWorkingOfferVolume.put(detail.Price, workingOfferQuantity);
                    }
                }
                // Storing under the unique id replaces any earlier record for the same order,
                // which is why callers remove the previous record first.
                mOrderDetails.put(order.getUniqueID(), detail);
                bOrdersChanged = true;
            }
        }

        return bOrdersChanged;
    }

    /**
     * Subtracts exactly the volume the stored record added, e.g. a bid level of 8 loses an order
     * of 5 and keeps 3, while losing 8 removes the level.
     */
    private boolean removePrevOrder(Order order) {

        OrderDetail detail = mOrderDetails.get(order.getUniqueID());
        boolean bOrdersChanged = false;
        if (detail != null) {
            if (detail.Price != null) {
                if (detail.Side.equals(BuySell.Buy)) {
                    Integer workingQuantity = mWorkingBidVolume.get(detail.Price);
                    if (workingQuantity == null) {
                        // A missing level only logs an error; the order record is still removed
                        // and the call still reports a change.
                        Log.e(TAG, "removePrevOrder(), No bids found at specified price.");
                    } else {
                        workingQuantity -= detail.WorkingVolume;
                        if (workingQuantity > 0) {
                            mWorkingBidVolume.put(detail.Price, workingQuantity);
                        } else {
                            mWorkingBidVolume.remove(detail.Price);
                        }
                    }
                } else {
                    Integer workingQuantity = mWorkingOfferVolume.get(detail.Price);
                    if (workingQuantity == null) {
                        Log.e(TAG, "removePrevOrder(), No offers found at specified price.");
                    } else {
                        workingQuantity -= detail.WorkingVolume;
                        if (workingQuantity > 0) {
                            mWorkingOfferVolume.put(detail.Price, workingQuantity);
                        } else {
                            mWorkingOfferVolume.remove(detail.Price);
                        }
                    }
                }
            }
            mOrderDetails.remove(order.getUniqueID());

            bOrdersChanged = true;
        }

        return bOrdersChanged;
    }

    /**
     * Lists each bid price level with its total; the order follows the hashtable's iteration and
     * is not sorted.
     */
    public Iterable<PriceVolume> getBidVolumes() {
        if (mBidVolumes == null) {
            List<PriceVolume> working = new ArrayList<>();
            for(Map.Entry<Price,Integer> level : mWorkingBidVolume.entrySet()) {
                working.add(new PriceVolume(level.getKey(), level.getValue().intValue()));
            }
            mBidVolumes = working;
        }
        return mBidVolumes;
    }

    public Iterable<PriceVolume> getOfferVolumes() {
        if (mOfferVolumes == null) {
            List<PriceVolume> working = new ArrayList<>();
            for(Map.Entry<Price,Integer> level : mWorkingOfferVolume.entrySet()) {
                working.add(new PriceVolume(level.getKey(), level.getValue().intValue()));
            }
            mOfferVolumes = working;
        }
        return mOfferVolumes;
    }

    /**
     * Snapshot of the order's id, side, price type, display summary, working price and volume
     * taken when it was added; later changes reach it only through remove and re-add.
     */
    private static class OrderDetail {
        public final String OrderID;
        public final BuySell Side;
        public final PriceType OrderPriceType;
        public final String OrderTypeSummary;
        public final Price Price;
        public final int WorkingVolume;

        public OrderDetail(Order order, MarketPriceFormatter formatter) {
            OrderID = order.getUniqueID();
            Side = order.getSide();
            OrderPriceType = order.getPriceType();
            OrderTypeSummary = Order.getOrderTypeDisplay(order.getLastUpdate(), formatter);

            Price = order.getWorkingPrice();
            this.WorkingVolume = order.getWorkingVolume();
        }
    }
}
