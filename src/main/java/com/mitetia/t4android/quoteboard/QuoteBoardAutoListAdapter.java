package com.mitetia.t4android.quoteboard;

import android.util.Log;

import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.accounts.PositionProfit;
import com.mitetia.application.quoteboard.QuoteBoardItem;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.collections.TreeSet;
import com.mitetia.definitions.DepthLevels;

import java.util.Comparator;
import java.util.Hashtable;

/**
 * An adapter to provide a dynamic set of market data subscriptions, based on incoming account position updates.
 */
public class QuoteBoardAutoListAdapter extends QuoteBoardListAdapter {

    private final static String TAG = "QuoteBoardAutoListAdapter";
    private Hashtable<String, QuoteBoardItem> mItemsByMarketID = new Hashtable<>();
    /**
     * Null items sort first. If a market comparison throws, it is logged and the pair compares as
     * 0.
     */
    private TreeSet<QuoteBoardItem> mItems = new TreeSet<>(new Comparator<QuoteBoardItem>() {
        @Override
        public int compare(QuoteBoardItem o1, QuoteBoardItem o2) {

            if ((o1 == null || o2 == null) && (o1 != null || o2 != null)) {

                return o1 == null ? -1 : 1;
            } else if (o1 != null) {
                try {
                    return o1.getMarket().compareTo(o2.getMarket());
                } catch (Exception ex) {
                    Log.d(TAG, "mItems.compare(), Error.", ex);
                }
            }
            return 0;
        }
    });

    public QuoteBoardAutoListAdapter(QuoteBoardPage page, MarketDataAccess access) {
        super(page, access);
    }

    /**
     * The list is driven by addPositionMarket and clear, not by the page's stored entries.
     */
    @Override
    public void update() {
        // Maintain this in other ways.
    }

    public void clear() {
        mItemsByMarketID.clear();
        mItems.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    /**
     * Returns true only when an item was added or removed. A position that already has an item, or
     * one whose market cannot be resolved, returns false.
     */
    public boolean addPositionMarket(PositionProfit profit) {

        // Returns True if something was changed.

        // See if we need to add or remove this item.

        // Get position details.

        boolean remove;

        // A profit without data always removes its market.
        if (profit.HasData) {

            boolean has_position = true;

            switch (getPage().AutoPagePositionFilter) {

                case All:
                    // Default.
                    break;

                // Example: net 0 with 2 working buys stays listed under Active but is hidden under
                // Open.
                case Active:
                    // Hide markets with no position and no active orders.
                    if (profit.getNet() == 0 && profit.getWorkingBuys() == 0 && profit.getWorkingSells() == 0)
                        has_position = false;
                    break;

                case Open:
                    // Open filter?  Hide if no position.
                    if (profit.getNet() == 0)
                        has_position = false;
                    break;

                case Flat:
                    // Flat filter? Hide if any position.
                    if (profit.getNet() != 0)
                        has_position = false;
                    break;
            }

            remove = !has_position;
        } else remove = true;


        // Check for existing item
        QuoteBoardItem item = mItemsByMarketID.get(profit.MarketID);

        // Removing a market with no item is a no-op and returns false.
        if (remove) {
            if (item != null) {

                // Remove subscription.

                mItemsByMarketID.remove(profit.MarketID);
                mItems.remove(item);
                return true;
            }
            return false;
        }

        // Add subscription for this account position.
        if (item == null) {

            MarketData provider = getMarketData();
            if (provider != null) {

                // Get details for this market.
                Market market = provider.getMarket(profit.MarketID);
                if (market != null) {

                    // Create item to represent market.
                    QuoteBoardPage.PageEntry entry = new QuoteBoardPage.PageEntry();
                    entry.ExchangeID = market.getExchangeID();
                    entry.ContractID = market.getContractID();
                    entry.MarketID = market.getMarketID();

                    item = new QuoteBoardItem(entry);

                    Log.d(TAG, "addPositionMarket(), Market: " + market.getMarketID() + ", Item: " + item);

                    item.setMarket(market);

                    // Can we load a snapshot of this market immediately?
                    MarketDataSnapshot snap = provider.getMarketDataSnapshot(market.getMarketID());
                    if (snap != null) {
                        // Seeds the item from a cached snapshot so it has prices before the first
                        // depth update arrives.
                        item.Update(snap);
                    }

                    item.setItemState(QuoteBoardItem.ItemState.Complete);

                    // Subscribe.
                    provider.subscribeForMarketDepth(market, this.getDepthBuffer(), DepthLevels.BestOnly);

                    // Make reference.
                    mItemsByMarketID.put(market.getMarketID(), item);
                    mItems.add(item);

                    return true;
                }
            }
        }
        return false;
    }
}
