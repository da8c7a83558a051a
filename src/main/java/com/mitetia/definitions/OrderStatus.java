/*
 * Maps integer order-status codes to shared OrderStatus instances, acting like an enum that can
 * grow at run time. The static block builds the six named constants, indexes them by code in map
 * and copies them into mValues. get looks codes up in map. For an unknown code it logs an error,
 * makes an unnamed instance and appends it to both map and mValues, so later values() calls
 * include it.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object for the enum OrderStatus
 *  
 */
@AsEnum
public class OrderStatus {
    private static final String TAG = "OrderStatus";
    /**
     * Initialized at declaration, which runs before the static block below because it appears
     * earlier in the source; the block's map.put calls rely on that order.
     */
    private static Map<Integer, OrderStatus> map = new HashMap<Integer, OrderStatus>();

	private final int value;
	/**
	 * Resource key for the localized label; null only for instances that get creates for unknown
	 * codes.
	 */
	private final String descr_loc;
    @Constant(0) public static final OrderStatus None;
    @Constant(1) public static final OrderStatus Working;
    @Constant(2) public static final OrderStatus Finished;
    @Constant(3) public static final OrderStatus Rejected;
    @Constant(4) public static final OrderStatus Held;
    @Constant(5) public static final OrderStatus NoChange;
    private static OrderStatus[] mValues;
	static {
    	List<OrderStatus> values = new ArrayList<OrderStatus>();
		None = new OrderStatus(0, "orderstatus_none");
		values.add(None);
		Working = new OrderStatus(1, "orderstatus_working");
		values.add(Working);
		Finished = new OrderStatus(2, "orderstatus_finished");
		values.add(Finished);
		Rejected = new OrderStatus(3, "orderstatus_rejected");
		values.add(Rejected);
		Held = new OrderStatus(4, "orderstatus_held");
		values.add(Held);
		NoChange = new OrderStatus(5, "orderstatus_nochange");
		values.add(NoChange);
		for (OrderStatus v : values) {
			map.put(v.getValue(), v);
		}
		mValues = new OrderStatus[values.size()];
		values.toArray(mValues);
	}

	OrderStatus(int value, String descr_loc)
	{
		this.value = value;
		this.descr_loc = descr_loc;
	}
	
	public int getValue()
	{
		return value;
	}

	public String getDescription()
	{
		// Example: Working passes "orderstatus_working" to Resource.localizeString, while the
		// instance from get(9) has no key and describes itself as the plain text "9".
		if (descr_loc != null) {
			return Resource.localizeString(descr_loc);
		}
		return Integer.toString(value);
	}
	
    public static OrderStatus get(int value) {
    	OrderStatus ret = map.get(value);
    	if (ret == null) {
        	Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
    		ret = new OrderStatus(value, null);
    		map.put(value, ret);
    		// Copies the old array into a list and back into a new array one slot longer, so the
    		// new instance is appended after the existing entries in mValues.
    		List<OrderStatus> values = new ArrayList<OrderStatus>();
    		Collections.addAll(values, mValues);
    		values.add(ret);
    		mValues = new OrderStatus[values.size()];
    		values.toArray(mValues);
    	}
    	return ret;
    }

	public OrderStatus[] values()
	{
		return mValues;
	}
	
	public String toString() {
		return "OrderStatus(" + getValue() + ")";
	}
}
