/*
 * Maps integer order-type codes to shared OrderType instances and converts between a bit-flag
 * integer and a set of those instances. Each named constant except None holds a single bit, from 1
 * up to 524288, so combinations fit in one int. The static block registers all constants in map
 * and mValues. get returns the registered instance, or logs, creates and registers one for an
 * unknown code. fromFlags and toFlags then work over mValues and the given set.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Object for the enum OrderType
 *  
 */
@AsEnum
public class OrderType {
    private static final String TAG = "OrderType";
    /**
     * Built before the static block runs, since its initializer appears first; filled with every
     * constant there and grown by get.
     */
    private static Map<Integer, OrderType> map = new HashMap<Integer, OrderType>();

	private final int value;
    @Constant(0) public static final OrderType None;
    @Constant(1) public static final OrderType Market;
    @Constant(2) public static final OrderType Limit;
    @Constant(4) public static final OrderType StopMarket;
    @Constant(8) public static final OrderType StopLimit;
    @Constant(16) public static final OrderType MarketOnOpen;
    @Constant(32) public static final OrderType ImmediateAndCancel;
    @Constant(64) public static final OrderType CompleteVolume;
    @Constant(128) public static final OrderType StatusRequest;
    @Constant(256) public static final OrderType StopSameLimit;
    @Constant(512) public static final OrderType GoodTillCancelled;
    @Constant(1024) public static final OrderType MarketOnClose;
    @Constant(2048) public static final OrderType MarketModeReliable;
    @Constant(4096) public static final OrderType ImpliedMatching;
    @Constant(8192) public static final OrderType MaxShow;
    @Constant(16384) public static final OrderType NoQuotes;
    @Constant(32768) public static final OrderType NoStrategyLegFills;
    @Constant(65536) public static final OrderType NoDayOrders;
    @Constant(131072) public static final OrderType RFQ;
    @Constant(262144) public static final OrderType NotReducible;
    @Constant(524288) public static final OrderType MarketPreClosed;
    /**
     * Holds the constants in declaration order plus any codes later added by get; fromFlags scans
     * it, so added codes can appear in its results.
     */
    private static OrderType[] mValues;
	static {
    	List<OrderType> values = new ArrayList<OrderType>();
		None = new OrderType(0);
		values.add(None);
		Market = new OrderType(1);
		values.add(Market);
		Limit = new OrderType(2);
		values.add(Limit);
		StopMarket = new OrderType(4);
		values.add(StopMarket);
		StopLimit = new OrderType(8);
		values.add(StopLimit);
		MarketOnOpen = new OrderType(16);
		values.add(MarketOnOpen);
		ImmediateAndCancel = new OrderType(32);
		values.add(ImmediateAndCancel);
		CompleteVolume = new OrderType(64);
		values.add(CompleteVolume);
		StatusRequest = new OrderType(128);
		values.add(StatusRequest);
		StopSameLimit = new OrderType(256);
		values.add(StopSameLimit);
		GoodTillCancelled = new OrderType(512);
		values.add(GoodTillCancelled);
		MarketOnClose = new OrderType(1024);
		values.add(MarketOnClose);
		MarketModeReliable = new OrderType(2048);
		values.add(MarketModeReliable);
		ImpliedMatching = new OrderType(4096);
		values.add(ImpliedMatching);
		MaxShow = new OrderType(8192);
		values.add(MaxShow);
		NoQuotes = new OrderType(16384);
		values.add(NoQuotes);
		NoStrategyLegFills = new OrderType(32768);
		values.add(NoStrategyLegFills);
		NoDayOrders = new OrderType(65536);
		values.add(NoDayOrders);
		RFQ = new OrderType(131072);
		values.add(RFQ);
		NotReducible = new OrderType(262144);
		values.add(NotReducible);
		MarketPreClosed = new OrderType(524288);
		values.add(MarketPreClosed);
		for (OrderType v : values) {
			map.put(v.getValue(), v);
		}
		mValues = new OrderType[values.size()];
		values.toArray(mValues);
	}

	OrderType(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}

	/**
	 * Returns the same instance for the same code, which lets a HashSet, relying on Object
	 * identity here since equals is not overridden, treat repeated lookups as one member.
	 */
	public static OrderType get(int value) {
    	OrderType ret = map.get(value);
    	if (ret == null) {
        	Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
    		ret = new OrderType(value);
    		map.put(value, ret);
    		List<OrderType> values = new ArrayList<OrderType>();
    		Collections.addAll(values, mValues);
    		values.add(ret);
    		mValues = new OrderType[values.size()];
    		values.toArray(mValues);
    	}
    	return ret;
    }

	public OrderType[] values()
	{
		return mValues;
	}
	
	/**
	 * Example: fromFlags(3) checks every entry and returns {None, Market, Limit}, since 0&3==0,
	 * 1&3==1 and 2&3==2. None has code 0 and so is in every result, even for 0. A code added by
	 * get that spans several bits, such as 3, is included only when all of its bits are set.
	 */
	public static Set<OrderType> fromFlags(int value)
	{
		Set<OrderType> ret = new HashSet<OrderType>();
		for (OrderType type : mValues) {
			if ((type.getValue() & value) == type.getValue()) {
				ret.add(type);
			}
		}
		return ret;
	}

	/**
	 * ORs the codes together, so an empty set gives 0 and repeating a bit adds nothing;
	 * toFlags({Market, Limit}) is 3, and passing that to fromFlags gives those two back plus None.
	 */
	public static int toFlags(Set<OrderType> types)
	{
		int ret = 0;
		for (OrderType type : types) {
			ret |= type.getValue();
		}
		return ret;
	}
}
