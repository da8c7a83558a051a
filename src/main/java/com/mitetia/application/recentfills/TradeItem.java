/*
 * Represents one row of recent fills built from one or more trades that share an order, side,
 * price and time bucket. The constructor seeds the row with a first trade, and `aggregate` folds
 * in each later trade that matches it. Identity accessors read the first trade. `getTime` and
 * `getFillDescription` combine values across all collected trades.
 */
package com.mitetia.application.recentfills;

import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.PriceFormatter;
import com.mitetia.api.accounts.Order;
import com.mitetia.api.accounts.Trade;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.util.Pair;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class TradeItem {
    /**
     * Static formatter shared by every item; the pattern renders a time such as 1:05:09.042 PM.
     */
    private static final SimpleDateFormat DefaultTimeFormatter = NDateTime.createDateFormat("h:mm:ss.SSS a");

    private List<Trade> mTrades = new ArrayList<>();

    private Market mMarket;

    /**
     * Fixed at construction from the first trade's unique order ID and trade sequence, so it stays
     * the same as more trades are aggregated.
     */
    public final Pair<Long, Integer> ID;
    private int mSortID;

    /**
     * Adds the trade before anything else, so the list is never empty; every `mTrades.get(0)`
     * accessor relies on this.
     */
    public TradeItem(Trade trade, Market market, int itemSortID) {
        mTrades.add(trade);

        mMarket = market;

        this.ID = new Pair<>(trade.getUniqueOrderID(), trade.getTradeSeq());
        this.mSortID = itemSortID;
    }

    /**
     * Accepts the trade only when all four keys equal the first trade's: unique order ID, side,
     * price (`Objects.equals` also treats two null prices as equal) and time bucket (`compareTo`
     * result 0). It returns false and leaves the item unchanged otherwise, so the caller can start
     * a new item.
     */
    public boolean aggregate(Trade trade) {
        boolean ret = false;

        Trade baseTrade = mTrades.get(0);

        long orderIDBase = baseTrade.getUniqueOrderID();
        long orderIDToCompare = trade.getUniqueOrderID();

        BuySell buySellBase = baseTrade.getSide();
        BuySell buySellToCompare = trade.getSide();

        Price priceBase = baseTrade.getPrice();
        Price priceToCompare = trade.getPrice();

        NDateTime timeBucketBase = baseTrade.getTimeBucket();
        NDateTime timeBucketToCompare = trade.getTimeBucket();

        if (orderIDBase == orderIDToCompare &&
                buySellBase == buySellToCompare &&
                Objects.equals(priceBase, priceToCompare) &&
                timeBucketBase.compareTo(timeBucketToCompare) == 0)
        {
            mTrades.add(trade);
            ret = true;
        }

        return ret;
    }

    public Order getOrder() { return mTrades.get(0).getOrder(); }

    public int getSortID() {
        return mSortID;
    }
    public long getUniqueOrderID() {
        return mTrades.get(0).getUniqueOrderID();
    }
    public int getTradeSeq() {
        return mTrades.get(0).getTradeSeq();
    }
    public String getOrderID() {
        return mTrades.get(0).getOrderID();
    }
    public Market getMarket() {
        return mMarket;
    }
    /**
     * Scans every trade and keeps the latest time; for trades at 10:00:01 and 10:00:03, it returns
     * 10:00:03 whatever their order in the list.
     */
    public NDateTime getTime() {
        NDateTime mostRecent = mTrades.get(0).getTime();
        for (int i = 1; i < mTrades.size(); i++) {
            NDateTime time = mTrades.get(i).getTime();
            if (time.compareTo(mostRecent) > 0)
                mostRecent = time;
        }

        return mostRecent;
    }
    public String getTimeDisplay() {
        String ret = "";
        NDateTime time = getTime();
        // A null time yields an empty string instead of calling the formatter.
        if (null != time) {
            ret = time.toString(DefaultTimeFormatter);
        }

        return ret;
    }

    public int getCount() {
        return mTrades.size();
    }
    public BuySell getSide() {
        return mTrades.get(0).getSide();
    }
    /**
     * Sums volume over all trades and pairs it with the first trade's price, which all aggregated
     * trades share; volumes 2, 1 and 5 give the side description, a space, then "8@" and the
     * formatted price.
     */
    public String getFillDescription(PriceFormatter priceFormatter) {
        int volume = 0;
        for (Trade t : mTrades) {
            volume += t.getVolume();
        }

        StringBuilder sb = new StringBuilder();
        sb.append(getSide().getDescription()).append(" ");
        sb.append(volume).append("@").append(priceFormatter.formatPrice(getMarket(), mTrades.get(0).getPrice()));
        return sb.toString();
    }
    public String getMarketDescription(MarketData marketData) {
        String ret;

        // Uses the market-data formatted description when a provider is given, and otherwise falls
        // back to the market's own description.
        if (null != marketData) {
            ret = marketData.getFormattedMarketDescription(mMarket);
        } else {
            ret = mMarket.getDescription();
        }

        return ret;
    }
}
