/*
 * Keeps per-price depth entries for bids and offers, plus the set of prices changed since the last
 * ClearUpdates. Update merges an incoming WorkingData: a Refresh first marks every held price as
 * changed and clears both sides. Then each incoming entry with positive volume is stored, and zero
 * or negative volume removes its price. The change sets keep growing across Update calls until
 * ClearUpdates empties them.
 */
package com.mitetia.application.contract.ladder;

import com.mitetia.Log;
import com.mitetia.definitions.priceconversion.Price;

import java.util.Collection;
import java.util.HashMap;

public class WorkingData
{
    /**
     * Only Refresh alters behavior, and only on the WorkingData passed into Update; None and
     * Update merge the same way.
     */
    public enum WorkingUpdateType
    {
        None,
        Refresh,
        Update,
    }

    private static final String TAG = "WorkingData";
    private HashMap<Price, PriceDepth> mWorkingBids;
    private HashMap<Price, PriceDepth> mWorkingOffers;
    /**
     * Used as sets of changed prices, with the same Price as key and value; the values are read
     * only by Dump.
     */
    private HashMap<Price, Price> mWorkingBidUpdates;
    private HashMap<Price, Price> mWorkingOfferUpdates;
    private WorkingUpdateType mUpdateType;

    public WorkingData(WorkingUpdateType updateType)
    {
        mWorkingBids = new HashMap<Price, PriceDepth>();
        mWorkingOffers = new HashMap<Price, PriceDepth>();

        mWorkingBidUpdates = new HashMap<Price, Price>();
        mWorkingOfferUpdates = new HashMap<Price, Price>();

        mUpdateType = updateType;
    }

    /**
     * Defaults to None, so passing this object to Update merges without clearing.
     */
    public WorkingData()
    {
        this(WorkingUpdateType.None);
    }

    /**
     * Returns a live view of the map's values, which later Update calls change.
     */
    public Collection<PriceDepth> getBids()
    {
        return mWorkingBids.values();
    }

    public Collection<PriceDepth> getOffers()
    {
        return mWorkingOffers.values();
    }

    public void Update(WorkingData working)
    {
        // Marking every held price before clearing means prices absent from the new data are still
        // reported by BidUpdated and OfferUpdated. Example: with bids held at 100 and 101, a
        // refresh carrying only 101 marks both prices and leaves only 101 held.
        if (working.mUpdateType == WorkingUpdateType.Refresh)
        {
            for (Price bidPrice : mWorkingBids.keySet())
                mWorkingBidUpdates.put(bidPrice, bidPrice);
            for (Price offerPrice : mWorkingOffers.keySet())
                mWorkingOfferUpdates.put(offerPrice, offerPrice);
            mWorkingBids.clear();
            mWorkingOffers.clear();
        }

        for (PriceDepth bidDepth : working.mWorkingBids.values())
        {
            // Positive volume stores or replaces the entry. Zero or negative volume removes it and
            // marks the price only if it was held, so removing an unknown price records nothing.
            // Lookups rely on Price's equals and hashCode.
            if (bidDepth.Volume > 0)
            {
                mWorkingBids.put(bidDepth.Price, bidDepth);
                mWorkingBidUpdates.put(bidDepth.Price, bidDepth.Price);
            }
            else if (mWorkingBids.containsKey(bidDepth.Price))
            {
                mWorkingBids.remove(bidDepth.Price);
                mWorkingBidUpdates.put(bidDepth.Price, bidDepth.Price);
            }
        }
        // Same rule as for bids, applied to offers.
        for (PriceDepth offerDepth : working.mWorkingOffers.values())
        {
            if (offerDepth.Volume > 0)
            {
                mWorkingOffers.put(offerDepth.Price, offerDepth);
                mWorkingOfferUpdates.put(offerDepth.Price, offerDepth.Price);
            }
            else if (mWorkingOffers.containsKey(offerDepth.Price))
            {
                mWorkingOffers.remove(offerDepth.Price);
                mWorkingOfferUpdates.put(offerDepth.Price, offerDepth.Price);
            }
        }
    }

    /**
     * Empties only the change sets; the held entries stay.
     */
    public void ClearUpdates()
    {
        mWorkingBidUpdates.clear();
        mWorkingOfferUpdates.clear();
    }

    /**
     * True for prices touched by Update since the last ClearUpdates, including removed ones.
     */
    public boolean BidUpdated(Price price)
    {
        return mWorkingBidUpdates.containsKey(price);
    }

    public boolean OfferUpdated(Price price)
    {
        return mWorkingOfferUpdates.containsKey(price);
    }

    /**
     * Null when no bid is held at this price.
     */
    public PriceDepth GetWorkingBids(Price price)
    {
        return mWorkingBids.get(price);
    }

    public PriceDepth GetWorkingOffers(Price price)
    {
        return mWorkingOffers.get(price);
    }

    /**
     * Logs at debug level; entries come out in HashMap order, not by price.
     */
    public void Dump()
    {
        Log.d(TAG, TAG + ".Dump():  " + mUpdateType);

        for (PriceDepth depth : mWorkingBids.values())
            Log.d(TAG, "     " + depth);
        for (PriceDepth depth : mWorkingOffers.values())
            Log.d(TAG, "     " + depth);

        for (Price price : mWorkingBidUpdates.values())
            Log.d(TAG, "     * " + price + " (bid)");
        for (Price price : mWorkingOfferUpdates.values())
            Log.d(TAG, "     * " + price + " (offer)");
    }
}
