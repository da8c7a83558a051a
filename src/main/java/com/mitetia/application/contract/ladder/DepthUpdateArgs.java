package com.mitetia.application.contract.ladder;

import com.mitetia.api.Market;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.messages.MsgAccountPosition2;
import com.mitetia.util.ValueCompare;

import java.math.BigDecimal;

/**
 * Represents the parameters used to provide the update market snapshot to the price ladder.
 */
public final class DepthUpdateArgs {

    /** The market influenced by this depth update. */
    public final Market Market;

    /** The market data used to populate the depth update. */
    public final MarketDataSnapshot MarketDataSnapshot;

    /** The position update used for the average fill price and net position. */
    private final MsgAccountPosition2 mPositionUpdate;

    /** The settings used to render the depth update. */
    public final AppSettings Settings;

    /** The average fill price to display for the market. */
    public final Price AverageFillPrice;

    /** The maximum trade history to display. */
    public final int maxTradeHistory;

    /**
     * Instantiates a new update arguments set.
     *
     * @param market       The market to influence depth.
     * @param marketSnapshot   The snapshot to use for market bids, offers, etc..
     * @param positionUpdate   The position update if the current depth snapshot needs to include position price point information.
     *                         If this parameter is null, then no position price information will be displayed in the depth information.
     * @param settings         The current app settings used to render this depth update.
     */
    public DepthUpdateArgs( Market market, final MarketDataSnapshot marketSnapshot, final MsgAccountPosition2 positionUpdate, final AppSettings settings ) {

        this.Market = market;
        this.MarketDataSnapshot = marketSnapshot;
        this.Settings = settings;
        // Settings is dereferenced here, so it must not be null.
        this.maxTradeHistory = this.Settings.Contract.MaxTradeHistoryBars;
        this.mPositionUpdate = positionUpdate;

        // Without a position update AverageFillPrice stays null, and getNetPosition must not be
        // called.
        if( positionUpdate != null ) {
            // Any display mode not listed below shows no average fill price.
            switch( settings.Contract.AverageFillPriceDisplay ) {
                default:
                    this.AverageFillPrice = null;
                    break;
                case AvgOpenFill:
                    this.AverageFillPrice = positionUpdate.AverageOpenPrice;
                    break;
                case AvgTotalFill: {
                    // Total buy price minus total sell price, divided by the net quantity. Buys 3
                    // and sells 1 with totals 300.75 and 100.25 give 200.50 / 2 = 100.25. A flat
                    // net yields null.
                    BigDecimal divisor = new BigDecimal( positionUpdate.Buys - positionUpdate.Sells );
                    if( !ValueCompare.Equals( divisor, BigDecimal.ZERO ) ) {
                        this.AverageFillPrice = positionUpdate.TotalBuyFillPrice.subtract( positionUpdate.TotalSellFillPrice ).divide( divisor );
                    } else {
                        this.AverageFillPrice = null;
                    }
                }
                break;
                case AvgOpenUntilClosed:
                    // Total open price divided by open volume, only while some volume is open.
                    if( positionUpdate.TotalOpenVolume > 0 ) {
                        this.AverageFillPrice = positionUpdate.TotalOpenPrice.divide( new BigDecimal( positionUpdate.TotalOpenVolume ) );
                    } else {
                        this.AverageFillPrice = null;
                    }
                    break;
            }
        } else {
            this.AverageFillPrice = null;
        }

    }


    /** Gets the net position from the position update. */
    public int getNetPosition() {
        // Positive means long, negative short, zero flat.
        return mPositionUpdate.Buys - mPositionUpdate.Sells;
    }


    @Override
    public String toString() {
        return "Market: " + Market.getMarketID();
    }

}
