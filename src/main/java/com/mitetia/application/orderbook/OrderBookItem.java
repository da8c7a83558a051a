/*
 * Wraps one Order and its Market as a row of the order book and turns the order's state into
 * display strings. The submit and update times are copied from the order's last update when the
 * item is built and again in updateItem. The other getters read the current Order on each call.
 * Price text comes from a caller-supplied PriceFormatter, which getOrderTypeDisplay binds to this
 * item's market before handing it to Order.getOrderTypeDisplay.
 */
package com.mitetia.application.orderbook;

import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketPriceFormatter;
import com.mitetia.api.PriceFormatter;
import com.mitetia.api.accounts.Order;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.OrderStatus;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.messages.MsgOrderUpdateD;

import java.text.SimpleDateFormat;

public class OrderBookItem {
    /**
     * Time-only pattern with milliseconds and AM/PM, for example "2:05:07.123 PM"; both time
     * display methods use it.
     */
    public static final SimpleDateFormat DefaultTimeFormatter = NDateTime.createDateFormat("h:mm:ss.SSS a");

    private Order mOrder;
    private Market mMarket;
    /**
     * Cached copies; they change only in the constructor and updateItem, so replacing mOrder any
     * other way would leave them stale.
     */
    private NDateTime mSubmitTime;
    private NDateTime mUpdateTime;


    public OrderBookItem(Order o, Market m) {
        mOrder = o;
        mMarket = m;
        mSubmitTime = mOrder.getLastUpdate().SubmitTime;
        mUpdateTime = mOrder.getLastUpdate().Time;
    }

    @Override
    public String toString() {
        // Formats prices through PriceFormat using the app-wide price display setting, so the
        // order type text in this string follows the user's configured price format.
        PriceFormatter prcFmt = new PriceFormatter(){
            @Override
            public String formatPrice(Market market, Price price) {
                return PriceFormat.convertPriceToDisplayFormat(price, market, AppSettings.instance.MarketData.PriceDisplay);
            }
        };

        // Passing null market data makes getMarketDescription fall back to the market's plain
        // description.
        return String.format("OrderBookItem, time: %s market: %s, side: %s, volume: %s, typ: %s, status: %s",
                getSubmitTimeDisplay(), getMarketDescription(null), getSide().getDescription(),
                getVolumeDisplay(), getOrderDescription(prcFmt), getOrderStatusDisplay());
    }



    public Market getMarket(){ return mMarket; }

    public String getOrderID(){
        return mOrder.getUniqueID();
    }

    public long getUniqueOrderID(){ return mOrder.UniqueOrderID; }

    public String getOrderDescription(PriceFormatter pricefmt){
        return  getOrderTypeDisplay(pricefmt) + ", " + mMarket.getDescription();
    }

    /**
     * Working requires a status of Working or None and a positive working volume; status Working
     * with WorkingVolume 0 returns false.
     */
    public boolean isWorking(){
        MsgOrderUpdateD update = mOrder.getLastUpdate();
        return (update.Status.equals(OrderStatus.Working) || update.Status.equals(OrderStatus.None)) && update.WorkingVolume > 0;
    }

    /**
     * Swaps in the newer order and re-reads both times from its last update; mMarket is left
     * unchanged.
     */
    public void updateItem(Order o){
        mOrder = o;
        mSubmitTime = mOrder.getLastUpdate().SubmitTime;
        mUpdateTime = mOrder.getLastUpdate().Time;
    }

    public NDateTime getUpdateTime(){ return mUpdateTime;}

    /**
     * A missing update time shows as an empty string, not "null".
     */
    public String getUpdateTimeDisplay(){
        if(mUpdateTime != null)
            return mUpdateTime.toString(DefaultTimeFormatter);
        else
            return "";
    }

    public NDateTime getSubmitTime(){ return mSubmitTime; }

    public String getSubmitTimeDisplay(){
        if(mSubmitTime != null)
            return mSubmitTime.toString(DefaultTimeFormatter);
        else
            return "";
    }

    /**
     * With market data the formatted description is used; with null, the market's own description.
     */
    public String getMarketDescription(MarketData marketdata){
        if (marketdata != null)
            return marketdata.getFormattedMarketDescription(mMarket);
        else
            return mMarket.getDescription();
    }

    public BuySell getSide(){
        return mOrder.getSide();
    }

    /**
     * Fills over current volume: 3 filled of a 10-lot shows "3/10".
     */
    public String getVolumeDisplay(){
        return mOrder.getTotalFillVolume() + "/" + mOrder.getCurrentVolume();
    }

    /**
     * Adapts the two-argument PriceFormatter into a MarketPriceFormatter fixed to mMarket, so
     * Order.getOrderTypeDisplay can format prices without being told the market.
     */
    public String getOrderTypeDisplay(final PriceFormatter prcFmt){

         return Order.getOrderTypeDisplay(mOrder.getLastUpdate(), new MarketPriceFormatter() {
            public Market getMarket() {
                return mMarket;
            }

            public String formatPrice(Price rawPrice) {
                return prcFmt.formatPrice(getMarket(), rawPrice);
            }
        });
    }

    public String getOrderStatusDisplay(){
        return Order.getOrderStatusSummary(mOrder);
    }

}
