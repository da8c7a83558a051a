package com.mitetia.application.contract.ladder;

import com.mitetia.Log;
import com.mitetia.api.Market;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.PriceIncrementVolume;
import com.mitetia.api.PriceVolume;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.definitions.ImpliedPriceType;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.messages.MsgMarketDepthD;
import com.mitetia.messages.MsgMarketTradeHistoryD;
import com.mitetia.messages.MsgMarketTradeVolumeD;
import com.mitetia.util.SparseArray;

import java.math.BigDecimal;
import java.util.List;

/**
 * Represents price depth in an organized way.
 */
public final class DepthSnapshot {

    private static final String TAG = "DepthSnapshot";

    /** The update parameters for this price depth snapshot. */
    private DepthUpdateArgs mDepthargs;

    /** The best bid without implied prices. (Only rounded to valid price increment.) */
    private PriceVolume mBestBidNoImplied;

    /** The best offer without implied prices. (Only rounded to valid price increment.) */
    private PriceVolume mBestOfferNoImplied;

    /** The best bid including implied spreads. */
    private PriceVolume mBestBid;

    /** The best offer including implied spreads. */
    private PriceVolume mBestOffer;

    /** The last trade. */
    private PriceDepth mLastTrade;

    /** The last settlement price. */
    private Price mSettlementPrice;

    /** The high price for this contract for the current trade day. */
    private Integer mHighPriceIncrements;

    /** The low price for this contract for the current trade day. */
    private Integer mLowPriceIncrements;

    /** The settlement price for this contract from the last trade day. */
    private Integer mSettlementPriceIncrements = null;

    /** The change in price from the last trade day (total net change from settlement). */
    private Price mNetChange;

    /** The change in price from the last trade day, as a percentage. */
    private BigDecimal mNetChangePercent;

    /** The price data representing all price points on this depth snapshot. */
    private SparseArray<LadderRowData> mPriceData = new SparseArray<LadderRowData>();

    /** The maximal bid or offer volume in any row. */
    private Integer mMaxBidOfferVolume = null;

    /** The maximal trade volume in any row. */
    private int mMaxRowVolume = 0;

    /** The computed center price for the price ladder. */
    private Price mCenterPrice = null;

    /** The net change to display in the price ladder. */
    private String mNetChangeText;

    /** The net change percent to display in the price ladder. */
    private String mNetChangePercentText;

    /**
     * Constructs a new depth snapshot instance.
     * @param args    The update parameters to use for building the depth snapshot.
     */
    public DepthSnapshot( DepthUpdateArgs args ) {

        // Getters for market, mode, history and price limits read through these arguments rather
        // than copying them, so they reflect whatever the snapshot object holds.
        mDepthargs = args;

        final PriceVolume bestBidActual = args.MarketDataSnapshot.BestBid();
        final PriceVolume bestOfferActual = args.MarketDataSnapshot.BestOffer();
        final PriceVolume bestBidImplied = args.MarketDataSnapshot.getDisplayBestBid( args.Market, args.Settings.MarketData.ImpliedPriceDisplay );
        final PriceVolume bestOfferImplied = args.MarketDataSnapshot.getDisplayBestOffer( args.Market, args.Settings.MarketData.ImpliedPriceDisplay );

        // Bids are rounded down and offers up onto the market's price grid, so a displayed best
        // price is never more aggressive than the quoted one.
        mBestBidNoImplied = bestBidActual.roundDown( args.Market );
        mBestOfferNoImplied = bestOfferActual.roundUp( args.Market );
        mBestBid = bestBidImplied.roundDown( args.Market );
        mBestOffer = bestOfferImplied.roundUp( args.Market );


        // --- LAST TRADE ---

        final PriceVolume lastTradeActual = args.MarketDataSnapshot.getDisplayLastTrade( args.Settings.MarketData.LastTradeCumulativeVolume,
                                                                                         args.Settings.MarketData.LastTradeIncludesSpreads );
        // Only a positive volume counts as a last trade. Otherwise an empty PriceDepth with a null
        // price is stored, so callers test isEmpty() rather than null.
        if( lastTradeActual.Volume > 0 ) {
            mLastTrade = new PriceDepth( DepthType.LastTrade, lastTradeActual.Price.roundDown( args.Market ), lastTradeActual.Volume );

            // Add this price and volume to the row data (flag 1 = last trade):
            if( !mLastTrade.isEmpty() ) {
                // Rows are keyed by whole price increments, so every marker on the same tick
                // shares one row. Flags are OR'd, so a tick that is both last trade and high
                // carries 1 | 4 = 5.
                final int lastTradeIncrements = mLastTrade.Price.toWholeIncrements( args.Market );
                final LadderRowData row = mPriceData.get( lastTradeIncrements );
                if( row != null ) {
                    row.LastTradeVolume = mLastTrade.Volume;
                    row.Flags |= PriceFlags.LastTradePrice;
                } else {
                    final LadderRowData newRow = new LadderRowData( args.Market, mLastTrade.Price.roundDown( args.Market ), lastTradeIncrements );
                    mPriceData.put( lastTradeIncrements, newRow );
                    newRow.LastTradeVolume = mLastTrade.Volume;
                    newRow.Flags |= PriceFlags.LastTradePrice;
                }
            }
        } else {
            mLastTrade = new PriceDepth( DepthType.LastTrade, null, 0 );
        }


        // --- LAST SETTLEMENT PRICE (flag 2) ---

        mSettlementPrice = args.MarketDataSnapshot.getDisplaySettlement( args.Settings.MarketData.UseHeldSettlement );
        if( mSettlementPrice != null ) {

            // Settlement is rounded down like bids. The increment stays null when there is no
            // settlement, which the next check relies on.
            mSettlementPriceIncrements = mSettlementPrice.toWholeIncrements( args.Market, Price.RoundingDirection.Down );

        }
        if( mSettlementPriceIncrements != null ) {

            final LadderRowData row = mPriceData.get( mSettlementPriceIncrements );
            if( row != null ) {
                row.Flags |= PriceFlags.SettlementPrice;
            } else {
                final LadderRowData newRow = new LadderRowData( args.Market, mSettlementPrice.roundDown( args.Market ), mSettlementPriceIncrements );
                mPriceData.put( mSettlementPriceIncrements, newRow );
                newRow.Flags |= PriceFlags.SettlementPrice;
            }

        }


        // --- HIGH/LOW (flags 4 and 8) ---

        mHighPriceIncrements = args.MarketDataSnapshot.getHighPrice() != null ? args.MarketDataSnapshot.getHighPrice().toWholeIncrements( args.Market, Price.RoundingDirection.Down ) : null;
        if( mHighPriceIncrements != null ) {

            final LadderRowData row = mPriceData.get( mHighPriceIncrements );
            if( row != null ) {
                row.Flags |= PriceFlags.HighPrice;
            } else {
                final LadderRowData newRow = new LadderRowData( args.Market, args.MarketDataSnapshot.getHighPrice().roundDown( args.Market ), mHighPriceIncrements );
                mPriceData.put( mHighPriceIncrements, newRow );
                newRow.Flags |= PriceFlags.HighPrice;
            }

        }
        mLowPriceIncrements = args.MarketDataSnapshot.getLowPrice() != null ? args.MarketDataSnapshot.getLowPrice().toWholeIncrements( args.Market, Price.RoundingDirection.Up ) : null;
        if( mLowPriceIncrements != null ) {

            final LadderRowData row = mPriceData.get( mLowPriceIncrements );
            if( row != null ) {
                row.Flags |= PriceFlags.LowPrice;
            } else {
                final LadderRowData newRow = new LadderRowData( args.Market, args.MarketDataSnapshot.getLowPrice().roundUp( args.Market ), mLowPriceIncrements );
                mPriceData.put( mLowPriceIncrements, newRow );
                newRow.Flags |= PriceFlags.LowPrice;
            }

        }


        // --- NET CHANGE ---

        mNetChange = args.MarketDataSnapshot.getNetChange( args.Settings.MarketData.LastTradeIncludesSpreads,
                                                           args.Settings.MarketData.UseHeldSettlement );
        // Either net change value may be null. The display getters then return an empty string.
        mNetChangePercent = args.MarketDataSnapshot.getNetChangePercent( args.Settings.MarketData.LastTradeIncludesSpreads,
                                                                         args.Settings.MarketData.UseHeldSettlement );


        // --- TRADE VOLUMES ---

        if( args.MarketDataSnapshot.tradeVolumeMessage() != null ) {

            for( MsgMarketTradeVolumeD.TradeVolume v : args.MarketDataSnapshot.tradeVolumeMessage().Volume ) {
                final int priceIncrements = v.Price.toWholeIncrements( args.Market, Price.RoundingDirection.Down );
                final LadderRowData row = mPriceData.get( priceIncrements );
                // The maximum is taken over every trade volume entry, whether it creates a new row
                // or updates an existing one.
                mMaxRowVolume = Math.max( mMaxRowVolume, v.Volume );

                if( row != null ) {
                    row.TradeVolume = v.Volume;
                    row.LastTradeTime = v.Time;
                } else {

                    final LadderRowData newRow = new LadderRowData( args.Market, v.Price.roundDown( args.Market ), priceIncrements );
                    mPriceData.put( priceIncrements, newRow );

                    newRow.TradeVolume = v.Volume;
                    newRow.LastTradeTime = v.Time;

                }
            }

        }


        // --- MARKET DEPTH ---

        final MsgMarketDepthD.DepthData depth = args.MarketDataSnapshot.marketDepthMessage().Depth;
        // Each depth list overwrites its field rather than adding to it. Two lines that round to
        // the same tick keep only the later volume.
        if( depth != null ) {

            // Gather bids and offers from the depth message:
            for( MsgMarketDepthD.DepthLine d : depth.Bids ) {
                final PriceIncrementVolume bid = new PriceIncrementVolume( d.Price.toWholeIncrements( args.Market, Price.RoundingDirection.Down ), d.Volume );
                final LadderRowData row = mPriceData.get( bid.PriceIncrements );
                if( row != null ) {
                    row.Bids = bid.Volume;
                } else {

                    final LadderRowData newRow = new LadderRowData( args.Market, d.Price.roundDown( args.Market ), bid.PriceIncrements );
                    mPriceData.put( bid.PriceIncrements, newRow );

                    newRow.Bids = bid.Volume;

                }

            }
            for( MsgMarketDepthD.DepthLine d : depth.Offers ) {
                final PriceIncrementVolume offer = new PriceIncrementVolume( d.Price.toWholeIncrements( args.Market, Price.RoundingDirection.Up ), d.Volume );
                final LadderRowData row = mPriceData.get( offer.PriceIncrements );
                if( row != null ) {
                    row.Offers = offer.Volume;
                } else {

                    final LadderRowData newRow = new LadderRowData( args.Market, d.Price.roundUp( args.Market ), offer.PriceIncrements );
                    mPriceData.put( offer.PriceIncrements, newRow );

                    newRow.Offers = offer.Volume;

                }

            }
            // Implied volumes go in their own fields, so getDisplayableBids/Offers can pick them
            // by ImpliedPriceType.
            for( MsgMarketDepthD.DepthLine d : depth.ImpliedBids ) {
                final PriceIncrementVolume bid = new PriceIncrementVolume( d.Price.toWholeIncrements( args.Market, Price.RoundingDirection.Down ), d.Volume );
                final LadderRowData row = mPriceData.get( bid.PriceIncrements );
                if( row != null ) {
                    row.ImpliedBids = bid.Volume;
                } else {

                    final LadderRowData newRow = new LadderRowData( args.Market, d.Price.roundDown( args.Market ), bid.PriceIncrements );
                    mPriceData.put( bid.PriceIncrements, newRow );

                    newRow.ImpliedBids = bid.Volume;


                }

            }
            for( MsgMarketDepthD.DepthLine d : depth.ImpliedOffers ) {
                final PriceIncrementVolume offer = new PriceIncrementVolume( d.Price.toWholeIncrements( args.Market, Price.RoundingDirection.Up ), d.Volume );
                final LadderRowData row = mPriceData.get( offer.PriceIncrements );
                if( row != null ) {
                    row.ImpliedOffers = offer.Volume;
                } else {
                    final LadderRowData newRow = new LadderRowData( args.Market, d.Price.roundUp( args.Market ), offer.PriceIncrements );
                    mPriceData.put( offer.PriceIncrements, newRow );

                    newRow.ImpliedOffers = offer.Volume;

                }

            }
        }


        // --- AVERAGE POSITION FILL PRICE (flag 16 = long, 32 = short) ---

        if( args.AverageFillPrice != null ) {

            // A flat position (net 0) adds no marker even when an average fill price exists.
            int avgPositionFillFlags = 0;
            // AverageFillPrice is non-null only when a position update was supplied, so
            // getNetPosition has one to read here.
            if( args.getNetPosition() > 0 ) {
                avgPositionFillFlags = PriceFlags.AvgOpenPriceLong;
            } else if( args.getNetPosition() < 0 ) {
                avgPositionFillFlags = PriceFlags.AvgOpenPriceShort;
            }

            if( avgPositionFillFlags != 0 ) {

                // The average usually falls between ticks and is snapped to the nearest one. With
                // a 0.25 tick, 100.10 becomes 100.00.
                final Price roundedAvgFillPrice = args.AverageFillPrice.roundToNearest( args.Market );
                final int priceIncrements = roundedAvgFillPrice.toWholeIncrements( args.Market, Price.RoundingDirection.Down );

                final LadderRowData row = mPriceData.get( priceIncrements );
                if( row != null ) {
                    row.Flags |= avgPositionFillFlags;
                } else {
                    final LadderRowData newRow = new LadderRowData( args.Market, roundedAvgFillPrice, priceIncrements );
                    mPriceData.put( priceIncrements, newRow );
                    newRow.Flags |= avgPositionFillFlags;
                }

            }

        }

    }


    /** Gets the depth update arguments for this depth snapshot. */
    public DepthUpdateArgs getArgs() {
        return mDepthargs;
    }

    /** Gets the market. */
    public Market getMarket() {
        return mDepthargs.Market;
    }

    /** Gets the current market mode from the snapshot for quick access. */
    public MarketMode getMarketMode() {
        return mDepthargs.MarketDataSnapshot.getMarketMode();
    }

    /** Gets the best bid including the best bid from implied markets. */
    public PriceVolume getBestBid() {
        return mBestBid;
    }

    /** Gets the best offer including the best offer from implied markets. */
    public PriceVolume getBestOffer() {
        return mBestOffer;
    }

    /** Gets the last trade price (or null) along with the volume involved in the last trade. */
    public PriceDepth getLastTrade() {
        return mLastTrade;
    }

    /** Gets the high price for the trade day, converted to integral price increments. */
    public Integer getHighPriceIncrements() {
        return mHighPriceIncrements;
    }

    /** Gets the low price for the trade day, converted to integral price increments. */
    public Integer getLowPriceIncrements() {
        return mLowPriceIncrements;
    }

    /** Gets the settlement price for yesterday, converted to integral price increments. */
    public Integer getSettlementPriceIncrements() {
        return mSettlementPriceIncrements;
    }

    /** Gets the trade history. */
    public List<MsgMarketTradeHistoryD.TradeHistory> getTradeHistory() {
        return mDepthargs.MarketDataSnapshot.tradeHistoryMessage().History;
    }

    /** Gets the net change amount. */
    public Price getNetChange() {
        return mNetChange;
    }

    /** Gets the net change percent. */
    public BigDecimal getNetChangePercent() {
        return mNetChangePercent;
    }

    /** Gets the net change amount to display. */
    public String getNetChangeDisplay() {

        // The text is built once and cached. It uses the global AppSettings price display, so
        // later setting changes do not alter text already cached. A null net change is not cached
        // and yields "" on every call.
        if( mNetChangeText == null ) {

            if( mNetChange != null ) {
                mNetChangeText = PriceFormat.convertPriceToDisplayFormat( mNetChange, mDepthargs.Market, AppSettings.instance.MarketData.PriceDisplay );
                // Only positive values get a "+". Zero stays unprefixed.
                if( mNetChange.compareTo( Price.Zero ) > 0 ) {

                    // Positive, prepend + sign:
                    mNetChangeText = "+" + mNetChangeText;

                }
            } else {
                return "";
            }
        }

        return mNetChangeText;
    }

    /** Gets the net change percent to display. */
    public String getNetChangePercentDisplay() {

        if( mNetChangePercentText == null ) {

            if( mNetChangePercent != null ) {
                // Two decimals with a percent sign: 1.234 gives "1.23%", then "+1.23%".
                mNetChangePercentText = String.format( "%01.2f%%", mNetChangePercent );
                if( mNetChangePercent.compareTo( BigDecimal.ZERO ) > 0 ) {

                    // Positive, prepend + sign:
                    mNetChangePercentText = "+" + mNetChangePercentText;

                }
            } else {
                return "";
            }
        }

        return mNetChangePercentText;
    }

    /** Gets all of the ladder rows from this depth snapshot. */
    public Iterable<LadderRowData> getLadderRows() {
        // This returns the snapshot's own row collection, not a copy.
        return mPriceData;
    }

    /** Gets the ladder row obtained at a particular price point. */
    public LadderRowData getLadderRowAtPriceIncrement( int priceIncrements ) {
        final LadderRowData row = mPriceData.get( priceIncrements );
        if( row != null ) {
            return row;
        }
        // A missing row yields a fresh empty row that is not stored. Each call returns a new
        // object, and changes to it are not kept.
        return new LadderRowData( mDepthargs.Market, Price.fromIncrements( mDepthargs.Market, priceIncrements ), priceIncrements );
    }


    /** Gets the high price limit. */
    public Price getHighPriceLimit() {
        return mDepthargs.MarketDataSnapshot.getHighPriceLimit();
    }

    /** Gets the low price limit. */
    public Price getLowPriceLimit() {
        return mDepthargs.MarketDataSnapshot.getLowPriceLimit();
    }

    /** Gets the maximum bid or offer volume. */
    public int getMaximalBidOfferVolume( ImpliedPriceType impliedMode ) {
        // Cached on first call. The impliedMode passed to later calls is ignored until a new
        // snapshot is built.
        if( mMaxBidOfferVolume == null ) {
            int max = 0;
            for( LadderRowData row : mPriceData ) {
                max = Math.max( max, row.getDisplayableBids( impliedMode ) );
                max = Math.max( max, row.getDisplayableOffers( impliedMode ) );
            }
            mMaxBidOfferVolume = max;
            return max;
        } else {
            return mMaxBidOfferVolume;
        }
    }

    /** Gets the maximum trade volume in any row. */
    public int getMaximalRowVolume() {
        // Only filled from the trade volume message, so this is 0 when that message is absent.
        return mMaxRowVolume;
    }

    /** Gets the market data snapshot. */
    public MarketDataSnapshot getMarketDataSnapshot() {
        return mDepthargs.MarketDataSnapshot;
    }

    /**
     * Gets the center price for the price ladder.
     * If there is an active marketplace and market is not PreOpen, (comparing best bid and best offer,)
     * then the center is the midpoint between com.mitetia.definitions.priceconversion.Price and com.mitetia.definitions.priceconversion.Price.
     * o/w the center is the last matched trade.
     * @return  The center price in decimal format.
     */
    public Price getCenterPrice() {
        return getCenterPrice( false );
    }

    /**
     * Gets the center price for the price ladder.
     * If there is an active marketplace (comparing best bid and best offer,)
     * then the center is the midpoint between com.mitetia.definitions.priceconversion.Price and com.mitetia.definitions.priceconversion.Price.
     * o/w the center is the last matched trade.
     * @param recalculate        Whether to recalculate the center price. (True=recalculate value even if already calculated)
     * @return  The center price in decimal format.
     */
    public Price getCenterPrice( boolean recalculate ) {
        // A null result is never cached, so without any price source the computation reruns on
        // every call.
        if( recalculate ) {
            mCenterPrice = null;
        }
        if( mCenterPrice != null ) {
            // The center price was already calculated:
            return mCenterPrice;
        }
        try {
            // The midpoint is rounded down to the grid. Bid 100.00 and offer 100.50 with a 0.25
            // tick give 100.25. Bid 100.00 and offer 100.25 give 100.125, which becomes 100.00.
            if( mBestBid.Volume > 0 && mBestOffer.Volume > 0 ) {
                // Pre-open or a crossed book (bid above offer) counts as no active marketplace. A
                // locked book (equal prices) still uses the midpoint.
                if( mDepthargs.MarketDataSnapshot.getMarketMode() == MarketMode.PreOpen || mBestBid.Price.compareTo( mBestOffer.Price ) > 0 ) {
                    // No active marketplace, center price best base on the last trade price:
                    if( !mLastTrade.isEmpty() ) {
                        mCenterPrice = mLastTrade.Price;
                    } else if( mBestBidNoImplied.Volume > 0 && mBestOfferNoImplied.Volume > 0 ) {
                        // Compute midpoint in actual depth, do not include implied prices:
                        mCenterPrice = mBestBidNoImplied.Price.add( mBestOfferNoImplied.Price ).divide( 2.0 ).roundDown( mDepthargs.Market );
                    } else {
                        // Compute midpoint in implied prices:
                        mCenterPrice = mBestBid.Price.add( mBestOffer.Price ).divide( 2.0 ).roundDown( mDepthargs.Market );
                    }
                } else {
                    // An active marketplace:
                    mCenterPrice = mBestBid.Price.add( mBestOffer.Price ).divide( 2.0 ).roundDown( mDepthargs.Market );
                }
            } else if( mBestBid.Volume > 0 ) {
                // With only one side quoted, that side's price is the center.
                mCenterPrice = mBestBid.Price;
            } else if( mBestOffer.Volume > 0 ) {
                mCenterPrice = mBestOffer.Price;
            } else if( !mLastTrade.isEmpty() ) {
                mCenterPrice = mLastTrade.Price;
            } else if( mSettlementPrice != null ) {
                mCenterPrice = mSettlementPrice;
            }
        } catch( Exception exc ) {

            // An unknown issue occurred:
            Log.e( TAG, "getCenterPrice(), Error computing center price.", exc );

            // Try the last trade price or settlement price:
            if( !mLastTrade.isEmpty() ) {
                // The fallback skips the bid/offer logic entirely and uses last trade, then
                // settlement.
                mCenterPrice = mLastTrade.Price;
            } else if( mSettlementPrice != null ) {
                mCenterPrice = mSettlementPrice;
            }

        }
        // May be null when there is no quote, trade or settlement.
        return mCenterPrice;
    }
}
