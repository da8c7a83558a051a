package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Specifies level of the depth buffer.
 */
@AsEnum
public class DepthBuffer {

	private static final String TAG = "DepthBuffer";
	
	/**
	 * Keyed by int value. This type has no name lookup.
	 */
	private static Map<Integer, DepthBuffer> map = new HashMap<>();
	
	/**
	 * No market data subscription.
	 */
	@Constant(0)
	public static final DepthBuffer NoSubscription;
						
	/**
	 * Slow trade feed.
	 */
	@Constant(1)
	public static final DepthBuffer SlowTrade;
	
	/**
	 * Smart trade feed.
	 */
	@Constant(2)
	public static final DepthBuffer SmartTrade;

	/**
	 * Slow smart depth feed.
	 */
	@Constant(3)
	public static final DepthBuffer SlowSmart;
	
	/**
	 * Smart depth feed.
	 */
	@Constant(4)
	public static final DepthBuffer Smart;
	
	/**
	 * Fast smart depth feed.
	 */
	@Constant(5)
	public static final DepthBuffer FastSmart;

	/**
	 * Trade and depth feed.
	 */
	@Constant(6)
	public static final DepthBuffer All;

	/**
	 * Fast trade feed.
	 */
	@Constant(7)
	public static final DepthBuffer FastTrade;
	
	/**
	 * Trade only feed.
	 */
	@Constant(8)
	public static final DepthBuffer TradeOnly;

	private static DepthBuffer[] mValues;
	
	static 
	{
		List<DepthBuffer> mList = new ArrayList<DepthBuffer>();
		
		// The second argument marks trade feeds. SlowTrade, SmartTrade, All, FastTrade and
		// TradeOnly are trade feeds. NoSubscription and the three smart depth levels are not.
		NoSubscription = new DepthBuffer(0, false, "NoSubscription"); 
		mList.add(NoSubscription);
		
		SlowTrade = new DepthBuffer(1, true, "SlowTrade"); 
		mList.add(SlowTrade);
		
		SmartTrade = new DepthBuffer(2, true, "SmartTrade"); 
		mList.add(SmartTrade);
		
		SlowSmart = new DepthBuffer(3, false, "SlowSmart"); 
		mList.add(SlowSmart);			
		
		Smart = new DepthBuffer(4, false, "Smart"); 
		mList.add(Smart);
		
		FastSmart = new DepthBuffer(5, false, "FastSmart"); 
		mList.add(FastSmart);
		
		All = new DepthBuffer(6, true, "All"); 
		mList.add(All);
		
		FastTrade = new DepthBuffer(7, true, "FastTrade"); 
		mList.add(FastTrade);	

		TradeOnly = new DepthBuffer(8, true, "TradeOnly"); 
		mList.add(TradeOnly);	
		
		for (DepthBuffer t : mList)
		{
			map.put(t.getValue(), t);
		}
		
		mValues = new DepthBuffer[mList.size()];
		mValues = mList.toArray(mValues);
	}

	private final int value;

	private final boolean isTradeFeed;

	private final String name;

	/**
	 * Depth buffer value.
	 * 
	 * @param value
	 *            Int value of enumeration value.
	 * @param isTradeFeed
	 *            Is a trade feed (has trade data)
	 * @param name
	 *            Name of enumeration value.
	 */
	DepthBuffer(int value, boolean isTradeFeed, String name) {
		this.value = value;
		this.isTradeFeed = isTradeFeed;
		this.name = name;
	}

	/**
	 * Get int value.
	 * 
	 * @return The int representation of enum value.
	 */
	public int getValue() {
		return this.value;
	}

	/**
	 * True if is a trade feed.
	 * 
	 * @return
	 */
	public boolean getIsTradeFeed() {
		return this.isTradeFeed;
	}

	/**
	 * Gets DepthBuffer enum value created and added if non existent.
	 * 
	 * @param value
	 *            int value.
	 * 
	 * @return DepthBuffer enum value.
	 */
	public static DepthBuffer get(int value) {
		DepthBuffer result = map.get(value);
		// non existent value
		if (result == null) {
			Log.e(TAG,"get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			// A created value is never a trade feed, and its name includes the number, e.g. get(9)
			// prints "DepthBuffer(9)". It is cached, so later calls return the same instance.
			result = new DepthBuffer(value, false, "DepthBuffer(" + value + ")");
			map.put(value, result);

			List<DepthBuffer> mList = new ArrayList<DepthBuffer>();
			Collections.addAll(mList, mValues);
			mList.add(result);
			mValues = new DepthBuffer[mList.size()];
			mValues = mList.toArray(mValues);
		}		
		return result;
	}

	@Override
	public String toString() {
		// Prints the name alone, not the class and value as the other types here do.
		return this.name;
	}
}// end of DepthBuffer
