/*
 * Wraps the latest order update message for one order and keeps it current as status, failure,
 * trade and trade-leg messages arrive, while static helpers turn order fields into display strings
 * and decide fill and filter membership. The constructor or processOrderUpdate adopts a whole
 * update and rebuilds the Trade list from it. The other process methods then patch fields of that
 * same held update object in place. processOrderTrade also appends each fill to the held update's
 * trade list and to the wrapper list, and every trade path advances the latest fill time, which
 * never moves back. Summaries, status text, fill checks and book filters all read the held update,
 * so they reflect whichever message was applied last.
 */
package com.mitetia.api.accounts;

import com.mitetia.Resource;
import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketPriceFormatter;
import com.mitetia.api.PriceFormatter;
import com.mitetia.application.orderbook.OrderBookFilter;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ActivationType;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.OrderChange;
import com.mitetia.definitions.OrderLink;
import com.mitetia.definitions.OrderStatus;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.ResponsePending;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.messages.MsgOrderHistory2;
import com.mitetia.messages.MsgOrderSubmission2;
import com.mitetia.messages.MsgOrderUpdateD;
import com.mitetia.messages.MsgOrderUpdateFailedD;
import com.mitetia.messages.MsgOrderUpdateStatusD;
import com.mitetia.messages.MsgOrderUpdateTradeD;
import com.mitetia.messages.MsgOrderUpdateTradeLegD;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Order
{
    /**
     * Shared by all instances; the pattern gives a 12-hour clock hour, seconds with milliseconds
     * and an AM/PM marker, e.g. 3:07:09.250 PM.
     */
    public static final SimpleDateFormat SubmitTimeFormat = NDateTime.createDateFormat("h:mm:ss.SSS a");
    
    /**
     * Keeps a reference to the caller's update object, which the process methods later patch in
     * place, and builds one Trade wrapper per entry in its trade list while tracking the latest
     * trade time.
     */
    public Order(MsgOrderUpdateD update)
    {
        mUpdate = update;
        
        mTrades.clear();
        for(MsgOrderUpdateD.Trade trade : mUpdate.Trades)
        {
        	mTrades.add(new Trade(this, trade));
        	
        	// Keeps the greatest time: with trades at 10:01 then 09:58, the first sets the value
        	// and the second is ignored because its compareTo result is not positive.
        	if(mLastFillTime == null || trade.Time.compareTo(mLastFillTime) > 0)
        	{
        		mLastFillTime = trade.Time;
        	}
        }
    }
    
    /**
     * Builds a compact label of price type, prices and qualifiers followed by the current volume,
     * formatting prices against the looked-up market and the app's price display setting.
     */
    public String getOrderSummary(MarketData marketData)
    {
    	final Market market = marketData.getMarket(mUpdate.MarketID);
    	
    	// Passing the held update means an order with status None shows its New prices and any
    	// other order its Current prices.
    	String formattedOrderType = getOrderTypeDisplay(mUpdate, 
    														new MarketPriceFormatter()
												    		{
												    			@Override
												    			public Market getMarket()
												    			{
												    				return market;
												    			}
												    			
												    			@Override
												    			public String formatPrice(Price price)
												    			{
												    				// The app-wide price display setting is read on
												    				// every call, so a settings change affects later
												    				// summaries.
												    				return PriceFormat.convertPriceToDisplayFormat(price, 
												    																market,
												    																AppSettings.instance.MarketData.PriceDisplay);
												    			}
												    		});
    	
    	// With CurrentVolume 5 the label ends in " x5".
    	return formattedOrderType + " x"  +mUpdate.CurrentVolume;
    }

	/**
	 * Returns empty when the market lookup gives null, since every price is formatted against the
	 * market.
	 */
	public String getFullOrderSummary(MarketData marketData)
	{
		final Market market = marketData.getMarket(mUpdate.MarketID);

		if(market != null)
		{
			// Fill volume is passed only for Trade and TradeCompleted changes, so only those show
			// the filled/total form.
			if(getChange() == OrderChange.Trade ||
				getChange() == OrderChange.TradeCompleted)
			{
				// Example: CurrentVolume 10 with TotalFillVolume 4 renders the volume as 4/10.
				return getFullOrderTypeSummary(market, 
						mUpdate.BuySell_2, 
						mUpdate.PriceType_2, 
						mUpdate.TimeType_2, 
						mUpdate.CurrentVolume, 
						mUpdate.CurrentLimitPrice, 
						mUpdate.CurrentStopPrice, 
						mUpdate.TotalFillVolume);
			}
			else
			{
				// Passing 0 makes getFullOrderTypeSummary show bare volume even when fills exist.
				return getFullOrderTypeSummary(market,
						mUpdate.BuySell_2,
						mUpdate.PriceType_2,
						mUpdate.TimeType_2,
						mUpdate.CurrentVolume,
						mUpdate.CurrentLimitPrice,
						mUpdate.CurrentStopPrice,
						0);
			}
		}
		else
		{
			return "";
		}
	}
    
    public OrderLink getOrderLink()
    {
    	return mUpdate.OrderLink_2;
    }
    
    public String getOrdersLinked()
    {
    	return mUpdate.OrdersLinked;
    }
    
    /**
     * Null until a trade has been seen; it only ever moves to a later time.
     */
    public NDateTime getLastFillTime()
    {
    	return mLastFillTime;
    }

	/**
	 * Returns the live list itself, so callers see later additions from processOrderTrade and the
	 * clear-and-rebuild done by processOrderUpdate.
	 */
	public Iterable<Trade> getTrades()
	{
		return mTrades;
	}

    public String getOrderStatusDisplay()
    {
    	// Delegates to the static status summary with this order's status, detail, change, price
    	// type and volumes.
    	return getOrderStatusSummary(this);
    }

    /**
     * The returned message is the same object the process methods mutate.
     */
    public MsgOrderUpdateD getLastUpdate()
    {
        return mUpdate;
    }

    /**
     * Null until processOrderHistory has been called.
     */
    public MsgOrderHistory2 getOrderHistory()
    {
        return mHistory;
    }

    public String getUserID()
    {
        return mUpdate.UserID;
    }

    public String getMarketID()
    {
        return mUpdate.MarketID;
    }

    public OrderChange getChange()
    {
        return mUpdate.Change;
    }

    public String getExecutingLoginID()
    {
        return mUpdate.ExecutingLoginID;
    }

    public OrderStatus getOrderStatus()
    {
        return mUpdate.Status;
    }

    public PriceType getPriceType()
    {
        return mUpdate.PriceType_2;
    }
    
    public TimeType getTimeType()
    {
        return mUpdate.TimeType_2;
    }

    /**
     * Matches the same three stop types that getWorkingPrice and processOrderTrade treat
     * specially; after a fill processOrderTrade converts them, so this turns false.
     */
    public boolean hasStopPrice()
    {
    	return mUpdate.PriceType_2.equals(PriceType.StopLimit) ||
    		   mUpdate.PriceType_2.equals(PriceType.StopMarket) ||
    		   mUpdate.PriceType_2.equals(PriceType.StopSameLimit);
    }
    
    public int getNewVolume()
    {
        return mUpdate.NewVolume;
    }

    public Price getNewStopPrice()
    {
        return mUpdate.NewStopPrice;
    }

    public Price getNewLimitPrice()
    {
        return mUpdate.NewLimitPrice;
    }

    public Price getCurrentStopPrice()
    {
        return mUpdate.CurrentStopPrice;
    }

    public Price getCurrentLimitPrice()
    {
        return mUpdate.CurrentLimitPrice;
    }

    public BuySell getSide()
    {
        return mUpdate.BuySell_2;
    }

    public int getCurrentVolume()
    {
        return mUpdate.CurrentVolume;
    }
    
    public int getCurrentMaxShow()
    {
    	return mUpdate.CurrentMaxShow;
    }

    /**
     * Stop types report the stop price and all other types the limit price. With status None the
     * New fields are used, as in getOrderTypeDisplay; any other status uses the Current fields.
     * Example: a Working StopMarket order returns CurrentStopPrice.
     */
    public Price getWorkingPrice()
    {
        if (mUpdate.PriceType_2.equals(PriceType.StopLimit) ||
        	mUpdate.PriceType_2.equals(PriceType.StopMarket) ||
        	mUpdate.PriceType_2.equals(PriceType.StopSameLimit))
        {
        	if(mUpdate.Status == OrderStatus.None)
        	{
        		return mUpdate.NewStopPrice;
        	}
        	else
        	{
        		return mUpdate.CurrentStopPrice;
        	}
        }
        else
        {
        	if(mUpdate.Status == OrderStatus.None)
        	{
        		return mUpdate.NewLimitPrice;
        	}
        	else
        	{
        		return mUpdate.CurrentLimitPrice;
        	}
        }
    }

    public int getWorkingVolume()
    {
        return mUpdate.WorkingVolume;
    }

    public int getTotalFillVolume()
    {
        return mUpdate.TotalFillVolume;
    }
    
    /**
     * Same value as getCurrentMaxShow.
     */
    public int getMaxShow()
    {
    	return mUpdate.CurrentMaxShow;
    }

    /**
     * Returns null for a missing, zero or negative trail price, so callers can treat null as no
     * trail.
     */
    public Price getTrailPrice()
    {
    	if(mUpdate.TrailPrice != null && mUpdate.TrailPrice.compareTo(Price.Zero) > 0)
    	{
    		return mUpdate.TrailPrice;
    	}
    	else
    	{
    		return null;
    	}
    }

    public ActivationType getActivationType()
    {
    	return mUpdate.ActivationType_2;
    }

    /**
     * Swaps in a full update and rebuilds the Trade list from it; the latest fill time is compared
     * against the old value rather than reset, so it stays at the latest time seen across all
     * updates.
     */
    void processOrderUpdate(MsgOrderUpdateD update)
    {
        mUpdate = update;
        
        mTrades.clear();
        for(MsgOrderUpdateD.Trade trade : mUpdate.Trades)
        {
        	mTrades.add(new Trade(this, trade));
        	
        	if(mLastFillTime == null || trade.Time.compareTo(mLastFillTime) > 0)
        	{
        		mLastFillTime = trade.Time;
        	}
        }
    }

    /**
     * Applies a failure onto the held update in place; price type, identities and trades are kept.
     */
    void processOrderFailed(MsgOrderUpdateFailedD msg)
    {
    	//
    	// Update status info
    	//
        mUpdate.Change = msg.Change;
        mUpdate.ExchangeTime = msg.ExchangeTime;
    	
        // A failed submission is marked Rejected with nothing working, and the requested New
        // values are copied into the Current fields so Current-based displays show what was asked
        // for. Example: NewVolume 5 gives CurrentVolume 5.
        if(msg.Change == OrderChange.SubmissionFailed)
        {
        	mUpdate.Status = OrderStatus.Rejected;
        	mUpdate.WorkingVolume = 0;
        	mUpdate.CurrentVolume = mUpdate.NewVolume;
        	mUpdate.CurrentLimitPrice = mUpdate.NewLimitPrice;
        	mUpdate.CurrentStopPrice = mUpdate.NewStopPrice;
        	mUpdate.CurrentMaxShow = mUpdate.NewMaxShow;
        	
        	// The failure time is recorded as the submit time only for a failed submission.
        	mUpdate.SubmitTime = msg.Time;
        }
        else if(msg.Change == OrderChange.RevisionFailed)
        {
        	//
        	// The revision failed so "roll back" the change
        	//
        	mUpdate.NewVolume = mUpdate.CurrentVolume;
        	// Copying Current back into New discards the requested revision, so New and Current
        	// agree again.
        	mUpdate.NewLimitPrice = mUpdate.CurrentLimitPrice;
        	mUpdate.NewStopPrice = mUpdate.CurrentStopPrice;
        	mUpdate.NewMaxShow = mUpdate.CurrentMaxShow;
        }
        
        // A NoChange value in the message leaves the stored pending-response value as it was; any
        // other value overwrites it.
        if(msg.PendingResponse != ResponsePending.NoChange)
        {
        	mUpdate.PendingResponse = msg.PendingResponse;
        }
        
        mUpdate.StatusDetail = msg.StatusDetail;
        mUpdate.Time = msg.Time;
        
        mUpdate.ExchangeSvr = msg.ExchangeSvr;
        mUpdate.AccountSvr = msg.AccountSvr;
        mUpdate.UserSvr = msg.UserSvr;
        
        // Only a positive sequence number replaces the stored one, so a message carrying 0 keeps
        // the earlier value.
        if(msg.SequenceOrder > 0)
        {
        	mUpdate.SequenceOrder = msg.SequenceOrder;
        }
    }
    
    /**
     * Copies a full status snapshot onto the held update, including Current and New prices and
     * volumes, price and time types, identities and tags; trades, trade legs and total fill volume
     * are left as they were.
     */
    void processOrderStatus(MsgOrderUpdateStatusD msg)
    {
        mUpdate.Change = msg.Change;
        mUpdate.ExchangeTime = msg.ExchangeTime;
        // Unlike processOrderFailed, status and pending response are always overwritten here.
        mUpdate.Status = msg.Status;
        mUpdate.PendingResponse = msg.PendingResponse;
        mUpdate.StatusDetail = msg.StatusDetail;
        mUpdate.Time = msg.Time;
        
        mUpdate.CurrentVolume = msg.CurrentVolume;
        mUpdate.CurrentLimitPrice = msg.CurrentLimitPrice;
        mUpdate.CurrentStopPrice = msg.CurrentStopPrice;
        mUpdate.PriceType_2 = msg.PriceType;
        mUpdate.TimeType_2 = msg.TimeType;
        mUpdate.ExchangeOrderID = msg.ExchangeOrderID;
        mUpdate.WorkingVolume = msg.WorkingVolume;
        
        mUpdate.ExecutingLoginID = msg.ExecutingLoginID;
        mUpdate.UserID = msg.UserID;
        mUpdate.UserName = msg.UserName;
        mUpdate.RoutingUserID = msg.RoutingUserID;
        mUpdate.RoutingUserName = msg.RoutingUserName;
        mUpdate.UserAddress = msg.UserAddress;
        mUpdate.SessionID = msg.SessionID;
        mUpdate.AppID = msg.AppID;
        mUpdate.AppName = msg.AppName;
        mUpdate.ActivationType_2 = msg.ActivationType;
        mUpdate.ActivationDetails = msg.ActivationDetails;
        mUpdate.TrailPrice = msg.TrailPrice;
        mUpdate.FirstExchangeTag = msg.FirstExchangeTag;
        mUpdate.LastExchangeTag = msg.LastExchangeTag;
        mUpdate.CurrentMaxShow = msg.CurrentMaxShow;
        
        mUpdate.NewVolume = msg.NewVolume;
        mUpdate.NewLimitPrice = msg.NewLimitPrice;
        mUpdate.NewStopPrice = msg.NewStopPrice;
        mUpdate.NewMaxShow = msg.NewMaxShow;
        
        mUpdate.ExchangeSvr = msg.ExchangeSvr;
        mUpdate.AccountSvr = msg.AccountSvr;
        mUpdate.UserSvr = msg.UserSvr;

        mUpdate.Tag = msg.Tag;
        mUpdate.SMPID = msg.SMPID;
        mUpdate.ExchangeLoginID = msg.ExchangeLoginID;
        mUpdate.ExchangeLocation = msg.ExchangeLocation;
        mUpdate.ATSRegulatoryID = msg.ATSRegulatoryID;
        
        // Same positive-only rule for the sequence number as in processOrderFailed.
        if(msg.SequenceOrder > 0)
        {
        	mUpdate.SequenceOrder = msg.SequenceOrder;
        }
    }

    /**
     * Applies one fill: status fields are copied, a triggered stop type becomes its resting type,
     * the fill is appended to both trade lists, and the new Trade wrapper is returned.
     */
    public Trade processOrderTrade(MsgOrderUpdateTradeD msg)
    {
        mUpdate.Change = msg.Change;
        mUpdate.ExchangeTime = msg.ExchangeTime;
        mUpdate.Status = msg.Status;
        mUpdate.PendingResponse = msg.PendingResponse;
        mUpdate.StatusDetail = msg.StatusDetail;
        mUpdate.Time = msg.Time;
        
        // StopLimit becomes Limit keeping its limit price and StopMarket becomes Market.
        // StopSameLimit becomes Limit with the stop price moved into the limit price and the stop
        // cleared; e.g. a stop at 101.5 ends as Limit 101.5 with no stop. getWorkingPrice then
        // reports the limit price.
        if(mUpdate.PriceType_2.equals(PriceType.StopLimit))
        {
        	mUpdate.PriceType_2 = PriceType.Limit;
        }
        else if(mUpdate.PriceType_2.equals(PriceType.StopSameLimit))
        {
        	mUpdate.PriceType_2 = PriceType.Limit;
        	mUpdate.CurrentLimitPrice = mUpdate.CurrentStopPrice;
        	mUpdate.CurrentStopPrice = null;
        }
        else if(mUpdate.PriceType_2.equals(PriceType.StopMarket))
        {
        	mUpdate.PriceType_2 = PriceType.Market;
        }
        
        // Working and total fill volumes are taken from the message rather than summed from
        // trades.
        mUpdate.WorkingVolume = msg.WorkingVolume;
        mUpdate.TotalFillVolume = msg.TotalFillVolume;
        
        mUpdate.ExchangeSvr = msg.ExchangeSvr;
        mUpdate.AccountSvr = msg.AccountSvr;
        mUpdate.UserSvr = msg.UserSvr;

        // The fill is stored in the held update's Trades too, so that list and mTrades stay in
        // step.
        MsgOrderUpdateD.Trade trade = new MsgOrderUpdateD.Trade();
        trade.Volume = msg.Volume;
        trade.Price = msg.Price;
        trade.ResidualVolume = msg.ResidualVolume;
        trade.Time = msg.Time;
        trade.ExchangeTradeID = msg.ExchangeTradeID;
        trade.ExchangeTime = msg.ExchangeTime;
        trade.ContraTrader = msg.ContraTrader;
        trade.ContraBroker = msg.ContraBroker;
        trade.TradeDate = msg.TradeDate;
        
        mUpdate.Trades.add(trade);
        
        // Same latest-time rule as the constructor.
        if(mLastFillTime == null || trade.Time.compareTo(mLastFillTime) > 0)
        {
        	mLastFillTime = trade.Time;
        }
        
        Trade result = new Trade(this, trade);
        mTrades.add(result);
        
        return result;
    }

    /**
     * Leg fills go only into the held update's TradeLegs; status, Trade wrappers and the latest
     * fill time stay unchanged.
     */
    public void processOrderTradeLeg(MsgOrderUpdateTradeLegD msg)
    {
        mUpdate.ExchangeSvr = msg.ExchangeSvr;
        mUpdate.AccountSvr = msg.AccountSvr;
        mUpdate.UserSvr = msg.UserSvr;

        MsgOrderUpdateD.TradeLeg leg = new MsgOrderUpdateD.TradeLeg();
        leg.LegIndex = msg.LegIndex;
        leg.Volume = msg.Volume;
        leg.Price = msg.Price;
        leg.Time = msg.Time;
        leg.ExchangeTradeID = msg.ExchangeTradeID;
        leg.ExchangeTime = msg.ExchangeTime;
        leg.ContraTrader = msg.ContraTrader;
        leg.ContraBroker = msg.ContraBroker;
        leg.ResidualVolume = msg.ResidualVolume;
        leg.TradeDate = msg.TradeDate;

        mUpdate.TradeLegs.add(leg);
    }

    /**
     * Replaces any earlier history; nothing else is updated.
     */
    public void processOrderHistory(MsgOrderHistory2 msg)
    {
        mHistory = msg;
    }

    public String getUniqueID()
    {
        return mUpdate.UniqueID;
    }

    public boolean getIsHeld()
    {
    	return mUpdate.Status.equals(OrderStatus.Held);
    }

    public boolean getIsWorking()
    {
    	return mUpdate.Status.equals(OrderStatus.Working);
    }

	public NDateTime getTradeDate()
	{
		return mUpdate.TradeDate;
	}

	/**
	 * Shortcut that formats the first order of a submission.
	 */
	public static String getOrderTypeDisplay(MsgOrderSubmission2 update, PriceFormatter priceFormatter, final Market market)
	{
		return Order.getOrderTypeDisplay(update, 0, priceFormatter, market);
	}
	
	/**
	 * Formats one order of a submission by copying its price, time, activation, trail, link and
	 * max-show fields into a scratch MsgOrderUpdateD and reusing the update formatter; an index
	 * past the end yields an empty string.
	 */
	public static String getOrderTypeDisplay(MsgOrderSubmission2 update, int index, final PriceFormatter priceFormatter, final Market market)
	{
		String formattedOrderType = "";
		
		if(update.Orders.size() > index)
		{
			MsgOrderSubmission2.Order order = update.Orders.get(index);
			
			// A fresh message each call, so the submission itself is not modified; prices go into
			// the Current fields.
			MsgOrderUpdateD msg = new MsgOrderUpdateD();
			msg.PriceType_2 = order.PriceType;
	        msg.CurrentLimitPrice = order.LimitPrice;
	        msg.CurrentStopPrice = order.StopPrice;
	        msg.TrailTicks = order.TrailTicks;
	        msg.TrailPrice = order.TrailPrice;
			msg.OrderLink_2 = update.OrderLink;
			msg.TimeType_2 = order.TimeType;
	        msg.ActivationType_2 = order.ActivationType;
	        msg.CurrentMaxShow = order.MaxShow;
	        
	        // The anonymous formatter adapts the two-argument PriceFormatter to
	        // MarketPriceFormatter by supplying the captured market.
	        formattedOrderType = getOrderTypeDisplay(msg,
					new MarketPriceFormatter()
					{
						@Override
						public Market getMarket()
						{
							return market;
						}

						@Override
						public String formatPrice(Price price)
						{
							return priceFormatter.formatPrice(market, price);
						}
					});
		}
		
		return formattedOrderType;
	}

	/**
	 * Status None selects the New limit and stop prices, any other status the Current ones; max
	 * show always comes from CurrentMaxShow.
	 */
	public static String getOrderTypeDisplay(MsgOrderUpdateD update, MarketPriceFormatter priceFormatter)
	{
		if(update.Status == OrderStatus.None)
		{
			return getOrderTypeDisplay(update.PriceType_2, 
				   update.TimeType_2, 
				   update.ActivationType_2, 
				   update.OrderLink_2, 
				   update.NewLimitPrice, 
				   update.NewStopPrice, 
				   update.TrailPrice, 
				   update.CurrentMaxShow,
				   priceFormatter);
		}
		else
		{
			return getOrderTypeDisplay(update.PriceType_2,
				   update.TimeType_2,
				   update.ActivationType_2,
				   update.OrderLink_2,
				   update.CurrentLimitPrice,
				   update.CurrentStopPrice,
				   update.TrailPrice,
				   update.CurrentMaxShow,
				   priceFormatter);
		}
	}

	/**
	 * Builds a comma-separated label: a price-type part, then optional trail, link, time-in-force,
	 * activation and max-show parts. Example: a Limit order at 100 with max show 3 and no other
	 * qualifiers gives the limit label, a colon and the formatted 100, then a comma and the
	 * max-show label with :3.
	 */
	public static String getOrderTypeDisplay(PriceType priceType,
											 TimeType timeType,
											 ActivationType activationType,
											 OrderLink orderLink, 
											 Price limitPrice, 
											 Price stopPrice, 
											 Price trailPrice, 
											 int currentMaxShow,
											 MarketPriceFormatter priceFormatter)
	{
		StringBuilder orderType = new StringBuilder();

		// A price type not listed below adds no price-type part.
		if(priceType.equals(PriceType.Limit))
		{
			orderType.append(Resource.localizeString("ordertype_fmt_pricetype_limit"));
			orderType.append(":");
			orderType.append(priceFormatter.formatPrice(limitPrice));
		}
		else if(priceType.equals(PriceType.Market))
		{
			orderType.append(Resource.localizeString("ordertype_fmt_pricetype_market"));
		}
		else if(priceType.equals(PriceType.MarketIfTouched))
		{
			orderType.append(Resource.localizeString("ordertype_fmt_pricetype_marketiftouched"));
			orderType.append(":");
			orderType.append(priceFormatter.formatPrice(limitPrice));
		}
		else if(priceType.equals(PriceType.Pit))
		{
			orderType.append(Resource.localizeString("ordertype_fmt_pricetype_pit"));
			orderType.append(":");
			orderType.append(priceFormatter.formatPrice(limitPrice));
		}
		else if(priceType.equals(PriceType.StopLimit))
		{
			// StopLimit shows the limit price, then a space and, under the stop-market label, the
			// stop price.
			orderType.append(Resource.localizeString("ordertype_fmt_pricetype_limit"));
			orderType.append(":");
			orderType.append(priceFormatter.formatPrice(limitPrice));
			orderType.append(" ");
			orderType.append(Resource.localizeString("ordertype_fmt_pricetype_stopmarket"));
			orderType.append(":");
			orderType.append(priceFormatter.formatPrice(stopPrice));
		}
		else if(priceType.equals(PriceType.StopMarket))
		{
			orderType.append(Resource.localizeString("ordertype_fmt_pricetype_stopmarket"));
			orderType.append(":");
			orderType.append(priceFormatter.formatPrice(stopPrice));
		}
		else if(priceType.equals(PriceType.OvernightPosition))
		{
			orderType.append(Resource.localizeString("ordertype_fmt_pricetype_overnightposition"));
		}
		else if(priceType.equals(PriceType.BackOfficePosition))
		{
			orderType.append(Resource.localizeString("ordertype_fmt_pricetype_backofficeposition"));
		}
		else if(priceType.equals(PriceType.StopSameLimit))
		{
			orderType.append(Resource.localizeString("ordertype_fmt_pricetype_stopsamelimit"));
			orderType.append(":");
			orderType.append(priceFormatter.formatPrice(stopPrice));
		}
		else if(priceType.equals(PriceType.Join))
		{
			orderType.append(Resource.localizeString("ordertype_fmt_pricetype_join"));
		}
		else if(priceType.equals(PriceType.Hit))
		{
			orderType.append(Resource.localizeString("ordertype_fmt_pricetype_hit"));
		}
		else if(priceType.equals(PriceType.RFQ))
		{
			orderType.append(Resource.localizeString("ordertype_fmt_pricetype_rfq"));
		}
		else if(priceType.equals(PriceType.Flatten))
		{
			orderType.append(Resource.localizeString("ordertype_fmt_pricetype_flatten"));
		}
		
		//
		// Trail
		//
		if(trailPrice != null && trailPrice.equals(Price.Zero) == false)
		{
			// A comma is added only when something precedes it, so a lone qualifier never starts
			// with a separator.
			if(orderType.length() > 0) orderType.append(", ");
			orderType.append(Resource.localizeString("ordertype_fmt_trail"));
			orderType.append(":");
			orderType.append(priceFormatter.formatPrice(trailPrice));
		}
		
		//
		// Link
		//
		if(orderLink != OrderLink.None)
		{
			if(orderType.length() > 0) orderType.append(", ");
			orderType.append(orderLink.getDescription());
		}
		
		//
		// Time-in-force
		//
		String timeInForce = null;
		// Only these four time types add text; any other leaves timeInForce null and contributes
		// nothing.
		if(timeType.equals(TimeType.CompleteVolume))
		{
			timeInForce = Resource.localizeString("ordertype_fmt_timetype_completevolume");
		}
		else if(timeType.equals(TimeType.GoodTillCancelled))
		{
			timeInForce = Resource.localizeString("ordertype_fmt_timetype_goodtillcancelled");
		}
		else if(timeType.equals(TimeType.ImmediateAndCancel))
		{
			timeInForce = Resource.localizeString("ordertype_fmt_timetype_immediateandcancel");
		}
		else if(timeType.equals(TimeType.MarketOnOpen))
		{
			timeInForce = Resource.localizeString("ordertype_fmt_timetype_marketonopen");
		}
		
		if(timeInForce != null)
		{
			if(orderType.length() > 0) orderType.append(", ");
			orderType.append(timeInForce);
		}
		
		//
		// Activation
		//
		String activation = null;
		// All four activation types map to the same label, so the part shows that activation is
		// set but not which kind.
		if(activationType.equals(ActivationType.AtOrAboveTradeTicks))
		{
			activation = Resource.localizeString("ordertype_fmt_activation");
		}
		else if(activationType.equals(ActivationType.AtOrBelowTradeTicks))
		{
			activation = Resource.localizeString("ordertype_fmt_activation");
		}
		else if(activationType.equals(ActivationType.AtOrAfterTime))
		{
			activation = Resource.localizeString("ordertype_fmt_activation");
		}
        else if (activationType.equals(ActivationType.OnMarketMode))
        {
        	activation = Resource.localizeString("ordertype_fmt_activation");
        }

		if(activation != null)
		{
			if(orderType.length() > 0) orderType.append(", ");
			orderType.append(activation);
		}
		
		//
		// Max show
		//
		if(currentMaxShow > 0)
		{
			if(orderType.length() > 0) orderType.append(", ");
			
			// Max show appears only when positive; 0 or a negative value adds nothing.
			orderType.append(Resource.localizeString("ordertype_fmt_maxshow"));
			orderType.append(":");
			orderType.append(Integer.toString(currentMaxShow));
		}

		return orderType.toString();
	}
	
	/**
	 * Builds a summary of side, volume, "@", price-type description and the relevant price, then
	 * an abbreviated time-in-force. Example: buy side, volume 10, 4 filled, Limit at 100 gives the
	 * buy description, " 4/10 @ ", the Limit description, ": " and 100 formatted per the app's
	 * price display setting.
	 */
	public static String getFullOrderTypeSummary(Market market, 
												 BuySell buySell, 
												 PriceType priceType, 
												 TimeType timeType, 
												 int currentVolume, 
												 Price currentLimitPrice, 
												 Price currentStopPrice, 
												 int totalFillVolume)
	{
		// Returns empty for a null market, since every price is formatted against it.
		if(market == null)
		{
			return "";
		}

		StringBuilder builder = new StringBuilder();
		
		String strVolume;
		
		// A positive fill count switches to filled/total form, e.g. 4 filled of 10 gives 4/10.
		if(totalFillVolume > 0)
		{
			strVolume = Integer.toString(totalFillVolume) + "/" + currentVolume;
		}
		else
		{
			strVolume = Integer.toString(currentVolume);
		}
		
		if(priceType.equals(PriceType.Market))
		{
			builder.append(buySell.getDescription());
			builder.append(" ");
			builder.append(strVolume);
			builder.append(" @ ");
			builder.append(priceType.getDescription());
		}
		else if(priceType.equals(PriceType.Limit) ||
				priceType.equals(PriceType.Pit))
		{
			builder.append(buySell.getDescription());
			builder.append(" ");
			builder.append(strVolume);
			builder.append(" @ ");
			builder.append(priceType.getDescription());
			builder.append(": ");
			builder.append(PriceFormat.convertPriceToDisplayFormat(currentLimitPrice, market, AppSettings.instance.MarketData.PriceDisplay));
		}
		else if(priceType.equals(PriceType.MarketIfTouched))
		{
			builder.append(buySell.getDescription());
			builder.append(" ");
			builder.append(strVolume);
			builder.append(" @ ");
			builder.append(priceType.getDescription());
			builder.append(": ");
			builder.append(PriceFormat.convertPriceToDisplayFormat(currentLimitPrice, market, AppSettings.instance.MarketData.PriceDisplay));
		}
		else if(priceType.equals(PriceType.StopMarket))
		{
			builder.append(buySell.getDescription());
			builder.append(" ");
			builder.append(strVolume);
			builder.append(" @ ");
			builder.append(priceType.getDescription());
			builder.append(": ");
			builder.append(PriceFormat.convertPriceToDisplayFormat(currentStopPrice, market, AppSettings.instance.MarketData.PriceDisplay));
		}
		else if(priceType.equals(PriceType.StopLimit))
		{
			// Stop-limit shows the limit price under the Limit description, then the stop price
			// under the StopLimit description.
			builder.append(buySell.getDescription());
			builder.append(" ");
			builder.append(strVolume);
			builder.append(" @ ");
			builder.append(PriceType.Limit.getDescription());
			builder.append(": ");
			builder.append(PriceFormat.convertPriceToDisplayFormat(currentLimitPrice, market, AppSettings.instance.MarketData.PriceDisplay));
			builder.append(", ");
			builder.append(PriceType.StopLimit.getDescription());
			builder.append(": ");
			builder.append(PriceFormat.convertPriceToDisplayFormat(currentStopPrice, market, AppSettings.instance.MarketData.PriceDisplay));
		}
		else if(priceType.equals(PriceType.StopSameLimit))
		{
			builder.append(buySell.getDescription());
			builder.append(" ");
			builder.append(strVolume);
			builder.append(" @ ");
			builder.append(priceType.getDescription());
			builder.append(": ");
			builder.append(PriceFormat.convertPriceToDisplayFormat(currentStopPrice, market, AppSettings.instance.MarketData.PriceDisplay));
		}
		else if(priceType.equals(PriceType.Hit))
		{
			// Hit and Join read as the type description, " the " and the side description, with no
			// volume or price.
			builder.append(priceType.getDescription());
			builder.append(" the ");
			builder.append(buySell.getDescription());
		}
		else if(priceType.equals(PriceType.Join))
		{
			builder.append(priceType.getDescription());
			builder.append(" the ");
			builder.append(buySell.getDescription());
		}
		else if(priceType.equals(PriceType.RFQ))
		{
			builder.append(priceType.getDescription());
		}
		else if(priceType.equals(PriceType.Flatten))
		{
			builder.append(priceType.getDescription());
		}

		//
		// Time-in-force
		//
		if(timeType.equals(TimeType.CompleteVolume))
		{
			// Uses the abbreviated time-type resources, unlike the fuller ordertype_fmt strings
			// used by getOrderTypeDisplay.
			builder.append(", ").append(Resource.localizeString("timetype_completevolume_abbr"));
		}
		else if(timeType.equals(TimeType.GoodTillCancelled))
		{
			builder.append(", ").append(Resource.localizeString("timetype_goodtillcancelled_abbr"));
		}
		else if(timeType.equals(TimeType.ImmediateAndCancel))
		{
			builder.append(", ").append(Resource.localizeString("timetype_immediateandcancel_abbr"));
		}
		else if(timeType.equals(TimeType.MarketOnOpen))
		{
			builder.append(", ").append(Resource.localizeString("timetype_marketonopen_abbr"));
		}

		return builder.toString();
	}

	/**
	 * Pulls each argument from the order, with StatusDetail read directly from the held update.
	 */
	public static String getOrderStatusSummary(final Order order)
	{
		return getOrderStatusSummary(order.getOrderStatus(), 
								     order.getLastUpdate().StatusDetail, 
								     order.getChange(), 
								     order.getPriceType(), 
								     order.getCurrentVolume(), 
								     order.getTotalFillVolume());
	}

	/**
	 * Picks a status phrase from the status and latest change, blanks the supplied detail for
	 * changes whose detail is not shown, then joins phrase and detail with a comma. When both end
	 * up empty, a "~ status, change" form still names the status and change.
	 */
	public static String getOrderStatusSummary(OrderStatus orderStatus,
											   String statusDetail,
											   OrderChange change,
											   PriceType priceType,
											   int currentVolume,
											   int totalFillVolume)
	{
		String statusDisplay = "";
		
		if(orderStatus == OrderStatus.None)
		{
			// With status None only submission-stage changes produce a phrase; any other change
			// leaves it empty, and the detail is kept.
			if(change == OrderChange.None)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_submitting") + "...";
			}
			else if(change == OrderChange.SubmissionRiskSuccess)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_submittingtoexchange");
			}
			else if(change == OrderChange.SubmissionRejected || change == OrderChange.SubmissionRiskRejected)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_submissionrejected");
			}
			else if(change == OrderChange.SubmissionFailed)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_submissionfailed");
			}
			else if(change == OrderChange.SubmissionSent || change == OrderChange.SubmissionSuccess)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_submissionsent");
			}
		}
		else if(orderStatus == OrderStatus.Working)
		{
			// For Working orders, revision, cancel, submission and status-request changes each get
			// a phrase; a successful revision or any unmatched change also clears the detail.
			if(change == OrderChange.RevisionSent || change == OrderChange.RevisionRiskSuccess)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_revising") + "...";
			}
			else if(change == OrderChange.RevisionSuccess)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_working") + ", " + Resource.localizeString("orderstatus_fmt_revised");
				statusDetail = "";
			}
			else if(change == OrderChange.RevisionFailed || change == OrderChange.RevisionRejected || change == OrderChange.RevisionRiskFailed)
			{
				// The revision failed, but the order is still working
				statusDisplay = Resource.localizeString("orderstatus_fmt_working") + ", " + Resource.localizeString("orderstatus_fmt_revisionfailed");
			}
			else if(change == OrderChange.RevisionFailed || change == OrderChange.RevisionRejected || change == OrderChange.RevisionRiskFailed)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_working") + ", " + Resource.localizeString("orderstatus_fmt_revisionfailed");
			}
			else if(change == OrderChange.PullSent || change == OrderChange.PullRiskSuccess || change == OrderChange.PullSuccess)
			{
				// A pull that succeeded while the status is still Working is shown as canceling.
				statusDisplay = Resource.localizeString("orderstatus_fmt_canceling") + "...";
			}
			else if(change == OrderChange.PullFailed || change == OrderChange.PullRejected || change == OrderChange.PullRiskFailed)
			{
				// The cancel failed, but the order is still working
				statusDisplay = Resource.localizeString("orderstatus_fmt_working") + ", " + Resource.localizeString("orderstatus_fmt_cancelfailed");
			}
			else if(change == OrderChange.Trade ||
					change == OrderChange.SubmissionSent ||
					change == OrderChange.SubmissionSuccess ||
					change == OrderChange.SubmissionRiskSuccess)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_working") + "...";
			}
			else if(change == OrderChange.Handover)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_working") + ", " + Resource.localizeString("orderstatus_fmt_handover");
			}
			else if(change == OrderChange.Rollover)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_working") + ", " + Resource.localizeString("orderstatus_fmt_rollover");
			}
			else if(change == OrderChange.StatusRequestFailed ||
					change == OrderChange.StatusRequestRejected ||
	        		change == OrderChange.StatusRequestRiskFailed ||
	        		change == OrderChange.StatusRequestRiskSuccess ||
	        		change == OrderChange.StatusRequestSent ||
	        		change == OrderChange.StatusRequestSuccess)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_working") + ", " + change.getDescription();
			}
			else
			{
				statusDetail = "";
			}
			
			// Any fill on a working order appends partial fill, e.g. change Trade with
			// TotalFillVolume 2 gives the working label with "...", then ", " and the partial-fill
			// label.
			if(totalFillVolume > 0)
			{
				statusDisplay += ", " + Resource.localizeString("orderstatus_fmt_partialfill");
			}
		}
		else if(orderStatus == OrderStatus.Rejected)
		{
			// Rejected orders add the change description only for status-request changes, and the
			// detail is always kept.
			if(change == OrderChange.StatusRequestFailed ||
			   change == OrderChange.StatusRequestRejected ||
			   change == OrderChange.StatusRequestRiskFailed ||
			   change == OrderChange.StatusRequestRiskSuccess ||
			   change == OrderChange.StatusRequestSent ||
			   change == OrderChange.StatusRequestSuccess)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_rejected") + ", " + change.getDescription();
			}
			else
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_rejected");
			}
		}
		else if(orderStatus == OrderStatus.Finished)
		{
			// Finished orders split by change; partial versus full is decided by comparing total
			// fill with current volume. Example: TradeCompleted with 10 of 10 filled gives
			// completed, filled; 4 of 10 gives completed, partial fill.
			if(change == OrderChange.TradeCompleted)
			{
				if(totalFillVolume < currentVolume)
				{
					statusDisplay = Resource.localizeString("orderstatus_fmt_completed") + ", " + 
									Resource.localizeString("orderstatus_fmt_partialfill");
				}
				else
				{
					statusDisplay = Resource.localizeString("orderstatus_fmt_completed") + ", " + 
						Resource.localizeString("orderstatus_fmt_filled");
				}
			}
			else if(change == OrderChange.TradeBusted)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_completed") + ", " + change.getDescription();
				
				statusDetail = "";
			}
			else if(change == OrderChange.RevisionRiskFailed)
			{
				// RevisionRiskFailed gets a phrase only when fully filled; otherwise phrase and
				// detail are both empty, which leads to the fallback form below.
				if(totalFillVolume == currentVolume)
				{
					statusDisplay = Resource.localizeString("orderstatus_fmt_completed") + ", " + 
									Resource.localizeString("orderstatus_fmt_filled") + ", " +
									change.getDescription();
					
					statusDetail = "";
				}
				else
				{
					statusDetail = "";
				}
			}
			else if(change == OrderChange.SubmissionSuccess && priceType.equals(PriceType.RFQ))
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_completed");
				
				statusDetail = "";
			}
			else if(change == OrderChange.PullSuccess || change == OrderChange.PullSent || change == OrderChange.PullRiskSuccess)
			{
				// A finished pull with no fills reads canceled; with some fills it reads completed
				// with partial fill.
				if(totalFillVolume == 0)
				{
					statusDisplay = Resource.localizeString("orderstatus_fmt_canceled");
				}
				else
				{
					statusDisplay = Resource.localizeString("orderstatus_fmt_completed") + ", " +
									Resource.localizeString("orderstatus_fmt_partialfill");
				}
			}
			else if(change == OrderChange.PullFailed || change == OrderChange.PullRejected || change == OrderChange.PullRiskFailed)
			{
				statusDisplay = Resource.localizeString("orderstatus_fmt_cancelfailed");
			}
			else if(change == OrderChange.StatusRequestFailed ||
					change == OrderChange.StatusRequestRejected ||
					change == OrderChange.StatusRequestRiskFailed ||
					change == OrderChange.StatusRequestRiskSuccess ||
					change == OrderChange.StatusRequestSent ||
					change == OrderChange.StatusRequestSuccess)
			{
				// Status-request changes on finished orders report partial or full fill plus the
				// change description, using the same comparison as TradeCompleted.
				if(totalFillVolume < currentVolume)
				{
					statusDisplay = Resource.localizeString("orderstatus_fmt_completed") + ", " +
									Resource.localizeString("orderstatus_fmt_partialfill") + ", " +
									change.getDescription();
				}
				else
				{
					statusDisplay = Resource.localizeString("orderstatus_fmt_completed") + ", " +
							        Resource.localizeString("orderstatus_fmt_filled") + ", " +
							        change.getDescription();
				}
			}
			else
			{
				statusDetail = "";
			}
		}
		else
		{
			// Held and any other status: no detail shown
			statusDetail = "";
		}
		
		// Trimming before the emptiness check means whitespace-only text counts as empty.
		statusDisplay = statusDisplay.trim();
		
		statusDetail = statusDetail.trim();
		
		if(statusDisplay.isEmpty() && statusDetail.isEmpty())
		{
			// Example: a Held order gets "~ ", the Held description, a comma and the change
			// description, because its detail was blanked and no phrase was set.
			statusDisplay = "~ " + orderStatus.getDescription() + ", " + change.getDescription();
		}

		// The detail follows a comma only when it is non-empty.
		return !statusDetail.isEmpty() ? statusDisplay + ", " + statusDetail : statusDisplay;
	}
	
	/**
	 * True only for a Trade or TradeCompleted change on a non-pit, non-overnight order with some
	 * fill and no working volume left. Example: 10 filled with 0 working gives true; 4 filled with
	 * 6 working gives false.
	 */
	public static boolean isFillUpdate(Order order)
	{
		// Pit and overnight-position orders are excluded before the change is looked at.
		if(order.getPriceType().equals(PriceType.Pit))
		{
			// Ignore pit trades
			return false;
		}
		else if(order.getPriceType().equals(PriceType.OvernightPosition))
		{
			// Ignore overnight positions
			return false;
		}
		else if(order.getChange() == OrderChange.Trade ||
				order.getChange() == OrderChange.TradeCompleted)
		{
			if(order.getTotalFillVolume() == 0)
			{
				//
				// No trades so ignore
				//
				return false;
			}

			if(order.getWorkingVolume() != 0)
			{
				//
				// Working volume still so ignore
				//
				return false;
			}
		}
		else
		{
			//
			// Not a trade so ignore
			//
			return false;
		}

		return true;
	}
	
	/**
	 * Mirrors isFillUpdate except for the working-volume test: true when some volume has filled
	 * and some still works. Example: 4 filled with 6 working gives true; 10 filled with 0 working
	 * gives false.
	 */
	public static boolean isPartialFillUpdate(Order order)
	{
		if(order.getPriceType().equals(PriceType.Pit))
		{
			// Ignore pit trades
			return false;
		}
		else if(order.getPriceType().equals(PriceType.OvernightPosition))
		{
			// Ignore overnight positions
			return false;
		}
		else if(order.getChange() == OrderChange.Trade ||
				order.getChange() == OrderChange.TradeCompleted)
		{
			if(order.getTotalFillVolume() == 0)
			{
				//
				// No trades so ignore
				//
				return false;
			}

			if(order.getWorkingVolume() == 0)
			{
				//
				// No working volume left, so this is a full fill
				//
				return false;
			}
		}
		else
		{
			//
			// Not a trade so ignore
			//
			return false;
		}

		return true;
	}
	
	/**
	 * Each case sets filteredOut when the held update does not match and the result is its
	 * negation, so a filter value without a case here leaves filteredOut false and the order
	 * passes.
	 */
	public static boolean passesFilter(Order order, OrderBookFilter orderBookFilter)
	{
		MsgOrderUpdateD update = order.getLastUpdate();

		boolean filteredOut = false;

		switch(orderBookFilter)
		{
			case Canceled:
			{
				// Canceled keeps orders with neither working nor filled volume whose status is
				// neither Rejected nor Held.
				if((update.WorkingVolume == 0 && update.TotalFillVolume == 0) && 
				    ((update.Status != OrderStatus.Rejected) && update.Status != OrderStatus.Held))
            	{
            		// Only show orders that were canceled.
            		// Not working (meaning no fills and no working volume), not rejected and not held.
            		break;
            	}

				filteredOut = true;
				break;
			}

			case Filled:
			{
        		if(update.TotalFillVolume == 0)
        		{
        			filteredOut = true;
        			break;
        		}

        		break;
			}

			case PreviousDayFills:
			{
				// PreviousDayFills keeps filled overnight or back-office position orders;
				// CurrentDayFills below keeps filled orders of every other price type.
				if(update.TotalFillVolume == 0 ||
				   (!update.PriceType_2.equals(PriceType.OvernightPosition) && 
					!update.PriceType_2.equals(PriceType.BackOfficePosition)))
				{
					filteredOut = true;
					break;
				}

				break;
			}
			case CurrentDayFills:
			{
				if(update.TotalFillVolume == 0 ||
				   update.PriceType_2.equals(PriceType.OvernightPosition) ||
				   update.PriceType_2.equals(PriceType.BackOfficePosition))
				{
					filteredOut = true;
					break;
				}

				break;
			}
			case CurrentDayFillsNoPit:
			{
				// Same as CurrentDayFills but also drops pit orders.
				if(update.TotalFillVolume == 0 ||
				   update.PriceType_2.equals(PriceType.OvernightPosition) ||
				   update.PriceType_2.equals(PriceType.BackOfficePosition) ||
				   update.PriceType_2.equals(PriceType.Pit))
				{
					filteredOut = true;
					break;
				}

				break;
			}
			case AllCurrentDay:
			{
				// AllCurrentDay looks at neither fill nor status and drops only the two position
				// types.
				if(update.PriceType_2.equals(PriceType.OvernightPosition) ||
				   update.PriceType_2.equals(PriceType.BackOfficePosition))
				{
					filteredOut = true;
					break;
				}

				break;
			}

			case HeldOnServer:
			{
        		// Held, Rejected and Working filters each keep only the matching status.
        		if(update.Status != OrderStatus.Held)
        		{
        			filteredOut = true;
        			break;
        		}

        		break;
			}

			case Rejected:
			{
        		if(update.Status != OrderStatus.Rejected)
        		{
        			filteredOut = true;
        			break;
        		}

        		break;
			}

			case Working:
			{
        		if(update.Status != OrderStatus.Working)
        		{
        			filteredOut = true;
        			break;
        		}

        		break;
			}

			case WorkingGTC:
			{
				// The two working filters split Working orders by whether the time type is
				// GoodTillCancelled.
				if(update.Status != OrderStatus.Working || !update.TimeType_2.equals(TimeType.GoodTillCancelled))
				{
					filteredOut = true;
					break;
				}

				break;
			}

			case WorkingNonGTC:
			{
				if(update.Status != OrderStatus.Working || update.TimeType_2.equals(TimeType.GoodTillCancelled))
				{
					filteredOut = true;
					break;
				}

				break;
			}
		}
		
		return !filteredOut;
	}
	
	//
	// Data members
	//
    public final long UniqueOrderID = Sequence.getAndIncrement();
    
    /**
     * Wrappers for the held update's trades; cleared and rebuilt on full updates and appended to
     * on trade messages.
     */
    private List<Trade> mTrades = new ArrayList<Trade>();
    /**
     * Set only by processOrderHistory.
     */
    private MsgOrderHistory2 mHistory;
    /**
     * The single update all getters read; replaced by processOrderUpdate and patched in place by
     * the other process methods.
     */
    private MsgOrderUpdateD mUpdate;
    /**
     * Latest trade time seen across all updates; it only ever moves forward.
     */
    private NDateTime mLastFillTime = null;
    
    /**
     * Shared by every Order; getAndIncrement gives each new instance a distinct UniqueOrderID
     * starting at 0, even when orders are created on several threads.
     */
    private static final AtomicLong Sequence = new AtomicLong(0);
}
