/*
 * Tracks one subscribed market: its current Market, the latest data snapshot, the depth buffer and
 * levels subscribed, and a cache of display-formatted prices. updateSnapshot builds each new
 * snapshot from the previous one plus an incoming message under the object lock, while getSnapshot
 * reads the volatile field without locking. The price cache is replaced whenever the market
 * changes, the display mode setting changes, or clearCachedValues is called.
 */
package com.mitetia.api;

import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.PriceDisplayMode;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.definitions.util.MarketUtil;
import com.mitetia.messages.Message;
import com.mitetia.messages.MessageType;
import com.mitetia.messages.MsgMarketSnapshotD;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.HashMap;
import java.util.Map;

public class MarketSubscription
{
    private static final String TAG = "MarketSubscription";

    @NotNull
    private Market market;
    @NotNull
    private volatile MarketDataSnapshot snapshot;

    /**
     * Starts with no subscription and best-only levels until a levels update raises them.
     */
    private DepthBuffer mSubscriptionBuffer = DepthBuffer.NoSubscription;
    private DepthLevels mSubscriptionLevels = DepthLevels.BestOnly;

    private Map<Price, String> mDisplayPrices = new HashMap<>();
    /**
     * The mode the cached strings were formatted with; each lookup compares it against the app
     * setting.
     */
    private PriceDisplayMode mDisplayPricesFormat  = PriceDisplayMode.PriceFormatAndDecimal;

    public MarketSubscription(@NotNull Market market)
    {
        this.market = market;
        this.snapshot = new MarketDataSnapshot(this.market);
    }

    @Override
    public String toString()
    {
        String marketId = this.market.getMarketID();
        DepthBuffer depthBuffer = this.mSubscriptionBuffer;
        DepthLevels depthLevels = this.mSubscriptionLevels;
        return "Market: " + marketId + ", DepthBuffer: " + depthBuffer + ", DepthLevels: " + depthLevels;
    }

    @NotNull
    public Market getMarket()
    {
        return this.market;
    }

    public void updateMarket(@NotNull Market market)
    {
        this.market = market;
        // Formatted prices depend on the market, so the cache starts over; the snapshot keeps its
        // old market until the next updateSnapshot builds from this one.
        this.mDisplayPrices = new HashMap<>();
    }

    @NotNull
    public synchronized MarketDataSnapshot updateSnapshot(@Nullable Message message)
    {
        // A null or other message is handed to the snapshot as is, while a MarketSnapshotD is
        // unwrapped so its inner Messages are applied together; the current buffer decides whether
        // it is a trade feed.
        if (message == null || message.getMessageType() != MessageType.MarketSnapshotD)
        {
            this.snapshot = new MarketDataSnapshot(this.market, this.snapshot, message, this.mSubscriptionBuffer.getIsTradeFeed());
        }
        else
        {
            MsgMarketSnapshotD msd = (MsgMarketSnapshotD) message;
            this.snapshot = new MarketDataSnapshot(this.market, this.snapshot, msd.Messages, this.mSubscriptionBuffer.getIsTradeFeed());
        }

        return this.snapshot;
    }

    @NotNull
    public MarketDataSnapshot getSnapshot()
    {
        return this.snapshot;
    }

    /**
     * Raises the subscription to at least the requested depth buffer and levels.
     * @return true if the subscription changed
     */
    public boolean updateSubscriptionLevels(@NotNull DepthBuffer depthBuffer, @NotNull DepthLevels depthLevels)
    {
        // If a window requests lower than the amount we are currently subscribed to we will ignore
        // the new level request and maintain the current subscription
        depthBuffer = MarketUtil.depthSubscribeAtLeast(depthBuffer, this.mSubscriptionBuffer);
        depthLevels = MarketUtil.depthSubscribeAtLeast(depthLevels, this.mSubscriptionLevels);
        // True only when either value actually rose; an equal or lower request leaves both fields
        // unchanged and returns false.
        if (!this.mSubscriptionBuffer.equals(depthBuffer) || !this.mSubscriptionLevels.equals(depthLevels))
        {
            this.mSubscriptionBuffer = depthBuffer;
            this.mSubscriptionLevels = depthLevels;
            return true;
        }

        return false;
    }

    /**
     * Unlike updateSubscriptionLevels, sets both values as given, so it can also lower the
     * subscription; it returns true if either value differs from before.
     */
    public boolean setSubscriptionLevels(@NotNull DepthBuffer depthBuffer, @NotNull DepthLevels depthLevels)
    {
        DepthBuffer oldBuffer = this.mSubscriptionBuffer;
        DepthLevels oldLevels = this.mSubscriptionLevels;
        this.mSubscriptionBuffer = depthBuffer;
        this.mSubscriptionLevels = depthLevels;
        return (!depthBuffer.equals(oldBuffer) || !depthLevels.equals(oldLevels));
    }

    public DepthBuffer getDepthBuffer()
    {
        return mSubscriptionBuffer;
    }

    public DepthLevels getDepthLevels()
    {
        return mSubscriptionLevels;
    }

    /**
     * Converts the specified price to the user-configured display format, caching the result.
     */
    public String getFormattedDisplayPrice(@NotNull Price idxPrice)
    {
        PriceDisplayMode priceMode = AppSettings.instance.MarketData.PriceDisplay;
        // If the display setting has changed since the last call, every cached string is
        // discarded, so no price is shown in the old format.
        if (priceMode != this.mDisplayPricesFormat)
        {
            this.mDisplayPrices = new HashMap<>();
            this.mDisplayPricesFormat = priceMode;
        }

        String strP = this.mDisplayPrices.get(idxPrice);
        if (strP == null)
        {
            // Each distinct Price is formatted once and then reused until the cache is next reset.
            strP = PriceFormat.convertPriceToDisplayFormat(idxPrice, this.market, priceMode);
            this.mDisplayPrices.put(idxPrice, strP);
        }

        return strP;
    }

    public void clearCachedValues()
    {
        this.mDisplayPrices = new HashMap<>();
    }
}
