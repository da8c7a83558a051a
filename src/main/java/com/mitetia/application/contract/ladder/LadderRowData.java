/*
 * One price level of a ladder: outright and implied bid and offer quantities, trade volumes and
 * marker flags. The display getters decide whether implied quantity counts, using the requested
 * ImpliedPriceType and, when a market is attached, whether it supports implied matching.
 * compareRows diffs two rows at the same price into the set of DepthRowChange kinds that differ.
 */
package com.mitetia.application.contract.ladder;

import com.mitetia.Log;
import com.mitetia.api.Market;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ImpliedPriceType;
import com.mitetia.definitions.OrderType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.util.ValueCompare;

import java.util.EnumSet;
import java.util.Locale;
import java.util.Objects;

public final class LadderRowData
{
    public static final String TAG = "LadderRowData";
    /**
     * Shared row with no market, zero price and zero increments; its quantities start null and
     * Flags 0, so isEmpty is true.
     */
    public static final LadderRowData empty = new LadderRowData(null, Price.Zero, 0);

    public final Price RowPrice;

    /**
     * compareRows matches rows by this value, not by RowPrice.
     */
    public final int PriceIncrements;

    /**
     * Null means nothing at this price and differs from zero: isEmpty and the hasDisplayable
     * methods test for null, not for the value.
     */
    public Integer Bids = null;
    public Integer ImpliedBids = null;
    public Integer Offers = null;
    public Integer ImpliedOffers = null;
    public Integer TradeVolume = null;
    public Integer LastTradeVolume = null;
    public NDateTime LastTradeTime = NDateTime.MinValue;
    /**
     * Bit mask of PriceFlags constants.
     */
    public int Flags = 0;

    // Reference to parent market is used to determine contract capabilities (e.g. whether to
    //  show implied or not).
    private final Market mMarket;

    public LadderRowData(Market market, Price price, int priceIncrements)
    {
        RowPrice = price;
        mMarket = market;       // Ladder Row can be placed without a Market - temp rows.
        PriceIncrements = priceIncrements;
    }

    @Override
    public String toString()
    {
        return String.format(Locale.US, "Price: #%s, Displayable Bids: %s, Displayable Offers: %s, BidVolume: %d, OfferVolume: %d",
                RowPrice,
                hasDisplayableBids(ImpliedPriceType.All),
                hasDisplayableOffers(ImpliedPriceType.All),
                getTotalBidVolume(),
                getTotalOfferVolume());
    }


    /**
     * LastTradeVolume and LastTradeTime are not checked, so a row holding only those counts as
     * empty.
     */
    public boolean isEmpty() {
        return  (Bids == null) &&
                (Offers == null) &&
                (ImpliedBids == null) &&
                (ImpliedOffers == null) &&
                (TradeVolume == null) &&
                (Flags == 0);
    }

    public Market getMarket() {
        return mMarket;
    }

    /**
     * A positive implied quantity is added to the outright one; otherwise the outright quantity
     * stands if positive, else the implied magnitude is used. Examples: Bids 5 and ImpliedBids 3
     * give 8; Bids 5 and ImpliedBids -2 give 5; Bids null and ImpliedBids -4 give 4.
     */
    public int getTotalBidVolume() {
        int iret = Bids != null ? Bids : 0;
        int iimp = ImpliedBids != null ? ImpliedBids : 0;
        if (iimp > 0)
            iret += iimp;
        else if (iret <= 0)
            iret = Math.abs(iimp);
        return iret;
    }

    /**
     * Same rule as getTotalBidVolume, applied to offers.
     */
    public int getTotalOfferVolume() {
        int iret = Offers != null ? Offers : 0;
        int iimp = ImpliedOffers != null ? ImpliedOffers : 0;
        if (iimp > 0)
            iret += iimp;
        else if (iret <= 0)
            iret = Math.abs(iimp);
        return iret;
    }

    /**
     * Implied volume is included when the type is All, or when the attached market supports
     * implied matching and the type is not None, so a row without a market shows implied only for
     * All. Otherwise returns the outright bids, or 0 when there are none.
     */
    public int getDisplayableBids(ImpliedPriceType implied)
    {
        if (ImpliedBids != null)
        {
            if (implied == ImpliedPriceType.All)
                return getTotalBidVolume();

            if (mMarket != null
                    && mMarket.isOrderTypeSupported(OrderType.ImpliedMatching)
                    && implied != ImpliedPriceType.None)
                return getTotalBidVolume();
        }

        if (Bids != null)
            return Bids;

        return 0;
    }

    /**
     * Mirror of getDisplayableBids for the offer side.
     */
    public int getDisplayableOffers(ImpliedPriceType implied)
    {
        if (ImpliedOffers != null)
        {
            if (implied == ImpliedPriceType.All)
                return getTotalOfferVolume();

            if (mMarket != null
                    && mMarket.isOrderTypeSupported(OrderType.ImpliedMatching)
                    && implied != ImpliedPriceType.None)
                return getTotalOfferVolume();
        }

        if (Offers != null)
            return Offers;

        return 0;
    }

    /**
     * Any non-null outright bid, even zero, counts as displayable; implied bids follow the same
     * rule as getDisplayableBids.
     */
    public boolean hasDisplayableBids(ImpliedPriceType implied)
    {
        if (Bids != null)
            return true;

        if (ImpliedBids != null)
        {
            if (implied == ImpliedPriceType.All)
                return true;

            if (mMarket != null
                    && mMarket.isOrderTypeSupported(OrderType.ImpliedMatching)
                    && implied != ImpliedPriceType.None)
                return true;
        }

        return false;
    }

    /**
     * Mirror of hasDisplayableBids for the offer side.
     */
    public boolean hasDisplayableOffers(ImpliedPriceType implied)
    {
        if (Offers != null)
            return true;

        if (ImpliedOffers != null)
        {
            if (implied == ImpliedPriceType.All)
                return true;

            if (mMarket != null
                    && mMarket.isOrderTypeSupported(OrderType.ImpliedMatching)
                    && implied != ImpliedPriceType.None)
                return true;
        }

        return false;
    }

    /**
     * If exactly one row is empty, every change kind is reported, while two empty rows report
     * none. Rows with different PriceIncrements report all kinds after logging.
     */
    public static EnumSet<DepthRowChange> compareRows(LadderRowData a, LadderRowData b)
    {
        EnumSet<DepthRowChange> result = EnumSet.noneOf(DepthRowChange.class);
        if (a.isEmpty() || b.isEmpty())
        {
            if (a.isEmpty() && b.isEmpty())
                return result;
            result = EnumSet.allOf(DepthRowChange.class);
            return result;
        }
        if (a.PriceIncrements != b.PriceIncrements)
        {
            Log.e(TAG, "CompareRows(), Row prices are different. a: #" + a.PriceIncrements + ", b: #" + b.PriceIncrements);
            result = EnumSet.allOf(DepthRowChange.class);
            return result;
        }

        // Price change = last trade price, settlement price or spread high/low price.
        if ((a.Flags & ~PriceFlags.History) != (b.Flags & ~PriceFlags.History))
        {
            // The History bit is masked out, so rows differing only in History do not report a
            // Price change.
            result.add(DepthRowChange.Price);
        }

        if (!Objects.equals(a.Bids, b.Bids) || !Objects.equals(a.ImpliedBids, b.ImpliedBids))
        {
            result.add(DepthRowChange.Bid);
        }
        if (!Objects.equals(a.Offers, b.Offers) || !Objects.equals(a.ImpliedOffers, b.ImpliedOffers))
        {
            result.add(DepthRowChange.Offer);
        }
        // Trade covers the last-trade-price bit and TradeVolume, while Total below reacts to
        // TradeVolume alone, so a row gaining only the last-trade bit reports Trade but not Total.
        // LastTradeVolume and LastTradeTime are never compared.
        if ((a.Flags & PriceFlags.LastTradePrice) != (b.Flags & PriceFlags.LastTradePrice) || ValueCompare.Compare(a.TradeVolume, b.TradeVolume) != 0)
        {
            result.add(DepthRowChange.Trade);
        }
        if (ValueCompare.Compare(a.TradeVolume, b.TradeVolume) != 0)
        {
            result.add(DepthRowChange.Total);
        }

        return result;
    }
}
