package com.mitetia.api;

import com.mitetia.api.accounts.Order;
import com.mitetia.definitions.ActivationType;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.OrderSource;
import com.mitetia.definitions.OrderSourceMethod;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.priceconversion.Price;

import java.io.Serializable;

/**
 * Contains information about an order submission along with the
 * result information of the submission.
 */
public class OrderSubmitAction extends OrderAction implements Serializable
{
    /// <summary>
    ///   Typically this would be set to 'JavaApi' meaning the order came from this API
    /// </summary>
    public OrderSource Source = OrderSource.JavaAPI;

    /// <summary>
    /// For 'auditing' purposes, set this property to indicate where the order action
    /// originated.
    /// </summary>
    public OrderSourceMethod Method = OrderSourceMethod.Unknown;

    /**
     * Reference to the order concerned by the submission.
     */
    public Order mOrder;

    /**
     * The Account ID sending the order.
     */
    public final String AccountID;

    /**
     * The market that will receive the order.
     */
    public final Market Market;

    /**
     * The user Side of the order (Buy, Sell)
     */
    public final BuySell Side;

    /**
     * How the order is to be treated in the matching engine
     */
    public final PriceType PriceType_2;

    /**
     * When the order is to expire
     */
    public TimeType TimeType;

    /**
     * The volume of orders to be submitted
     */
    public int Volume;

    /**
     * Max Shown - must not be greater than Volume
     */
    public int MaxShow;

    /**
     * The limit price of the order.
     */
    public final Price LimitPrice;

    /**
     * The initial stop price of the order.
     */
    public final Price StopPrice;

    /**
     * The trail amount of the order.
     */
    public final Price TrailPrice;

    /// <summary>
    /// The activation of the order (normal, held...)
    /// </summary>
    public ActivationType Activation;

    /**
     * Creates a new instance of OrderSubmitAction
     */
    public OrderSubmitAction(
            String accountID,
            Market market,
            BuySell buySell,
            PriceType priceType,
            TimeType timeType,
            int volume, int maxShow,
            Price limitPrice, Price stopPrice, Price trailPrice)
    {
        // Only the identity and price fields are final. TimeType, Volume, MaxShow and Activation
        // stay mutable, so an action can be adjusted after add(...).
        AccountID   = accountID;
        Market      = market;
        Side        = buySell;
        PriceType_2 = priceType;
        TimeType    = timeType;

        Volume      = volume;
        MaxShow     = maxShow;
        LimitPrice  = limitPrice;
        StopPrice   = stopPrice;
        TrailPrice  = trailPrice;

        // Every action starts as Immediate. AutoOCO legs must be switched to Hold by the caller.
        Activation  = ActivationType.Immediate;
    }

    /**
     * The order concerned by the submission.
     */
    public Order getOrder()
    {
        // Null until setOrder is called.
        return mOrder;
    }

    public void setOrder(Order order) {
        mOrder = order;
    }

    @Override
    public Market getMarket() {
        return Market;
    }

    @Override
    public BuySell getSide() {
        return Side;
    }

    @Override
    public PriceType getPriceType() {
        return PriceType_2;
    }

    @Override
    public TimeType getTimeType()
    {
        return TimeType;
    }

    @Override
    public int getVolume()
    {
        return Volume;
    }

    @Override
    public int getMaxShow()
    {
        return MaxShow;
    }

    @Override
    public Price getLimitPrice()
    {
        return LimitPrice;
    }

    @Override
    public Price getStopPrice()
    {
        return StopPrice;
    }

    @Override
    public Price getTrailPrice()
    {
        return TrailPrice;
    }

    @Override
    public ActivationType getActivationType()
    {
        return Activation;
    }

    /**
     * Indicates whether the action is submitted or ready to be.
     */
    @Override
    public boolean getReadyToValidate()
    {
        // Always true, so a submission action can be validated as soon as it is built.
        return true;
    }

    /**
     * Indicates whether the action requires a ticket.
     */
    @Override
    public boolean requiresTicket()
    {
        // Always false for a submission action.
        return false;
    }

    // Helper method
    public boolean isStop()
    {
        // PriceType_2 must be non-null.
        return PriceType_2.equals(PriceType.StopLimit)
                ||  PriceType_2.equals(PriceType.StopMarket)
                ||  PriceType_2.equals(PriceType.StopSameLimit);

    }

    // Helper method
    public boolean isLimit()
    {
        // Counts MarketIfTouched, Hit and Join as limit-style for OCO pairing. A price type
        // matching neither helper fails that pairing check.
        return PriceType_2.equals(PriceType.Limit)
                ||  PriceType_2.equals(PriceType.MarketIfTouched)
                ||  PriceType_2.equals(PriceType.Hit)
                ||  PriceType_2.equals(PriceType.Join);
    }

}
