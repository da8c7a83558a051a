/*
 * Holds whether bid and offer highlighting is on, plus the two prices to highlight; empty is the
 * off state with no prices.
 */
package com.mitetia.application.contract.ladder;

import com.mitetia.definitions.priceconversion.Price;

import java.util.Locale;

public final class PriceHighlight
{
    public final boolean HighlightBidOffer;
    public final Price BidHighlightPrice;
    public final Price OfferHighlightPrice;

    public static final PriceHighlight empty = new PriceHighlight(false, null, null);

    public PriceHighlight(boolean highlightBidOffer, Price bid, Price offer)
    {
        HighlightBidOffer = highlightBidOffer;
        BidHighlightPrice = bid;
        OfferHighlightPrice = offer;
    }

    /**
     * A null other, or a flip of the on flag, counts as a change. When both are on, the prices are
     * compared with equals, so this object's prices must be non-null then; when both are off,
     * differing prices are ignored.
     */
    public boolean IsChangedFrom(PriceHighlight other)
    {
        if (other == null)
            return true;

        if (HighlightBidOffer ^ other.HighlightBidOffer)
            return true;

        if (HighlightBidOffer)
        {
            return !BidHighlightPrice.equals(other.BidHighlightPrice)
                    || !OfferHighlightPrice.equals(other.OfferHighlightPrice);
        }

        return false;
    }


    @Override
    public String toString()
    {
        return String.format(Locale.US, "Highlights enabled: %s, Bid: %s, Offer: %s", HighlightBidOffer, BidHighlightPrice, OfferHighlightPrice);
    }
}
