/*
 * Maps integer origin codes 0 through 12 to shared Origin instances, each carrying a resource key
 * for a localized label. The static block creates the thirteen constants, indexes them by code in
 * map and stores them in mValues. get serves lookups from map and registers an unnamed instance
 * for any unknown code, logging an error first. getDescription turns the key into text through
 * Resource, and toString gives a code-only form.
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
 * Object for the enum Origin
 *  
 */
@AsEnum
public class Origin {
    private static final String TAG = "Origin";
    /**
     * Must be initialized before the static block, which its earlier position in the source
     * ensures; get adds to it after class setup.
     */
    private static Map<Integer, Origin> map = new HashMap<Integer, Origin>();

	private final int value;
	/**
	 * Null only for instances that get creates for unknown codes; getDescription then falls back
	 * to the number.
	 */
	private final String descr_loc;
    @Constant(0) public static final Origin Undefined;
    @Constant(1) public static final Origin Customer;
    @Constant(2) public static final Origin NonCustomer;
    @Constant(3) public static final Origin OtherMembers;
    @Constant(4) public static final Origin FloorBrokers;
    @Constant(5) public static final Origin PostingNone;
    @Constant(6) public static final Origin PostingManual;
    @Constant(7) public static final Origin PostingAutomatic;
    @Constant(8) public static final Origin PostingGiveUp;
    @Constant(9) public static final Origin PostingAutoAndActAuthorisation;
    @Constant(10) public static final Origin PostingManualAndActAuthorisation;
    @Constant(11) public static final Origin Principal;
    @Constant(12) public static final Origin MarketMaker;
    private static Origin[] mValues;
	static {
    	List<Origin> values = new ArrayList<Origin>();
		Undefined = new Origin(0, "origin_undefined");
		values.add(Undefined);
		Customer = new Origin(1, "origin_customer");
		values.add(Customer);
		NonCustomer = new Origin(2, "origin_noncustomer");
		values.add(NonCustomer);
		OtherMembers = new Origin(3, "origin_othermembers");
		values.add(OtherMembers);
		FloorBrokers = new Origin(4, "origin_floorbrokers");
		values.add(FloorBrokers);
		PostingNone = new Origin(5, "origin_postingnone");
		values.add(PostingNone);
		PostingManual = new Origin(6, "origin_postingmanual");
		values.add(PostingManual);
		PostingAutomatic = new Origin(7, "origin_postingautomatic");
		values.add(PostingAutomatic);
		PostingGiveUp = new Origin(8, "origin_postinggiveup");
		values.add(PostingGiveUp);
		PostingAutoAndActAuthorisation = new Origin(9, "origin_postingautoandactauthorisation");
		values.add(PostingAutoAndActAuthorisation);
		PostingManualAndActAuthorisation = new Origin(10, "origin_postingmanualandactauthorisation");
		values.add(PostingManualAndActAuthorisation);
		Principal = new Origin(11, "origin_principal");
		values.add(Principal);
		MarketMaker = new Origin(12, "origin_marketmaker");
		values.add(MarketMaker);
		for (Origin v : values) {
			map.put(v.getValue(), v);
		}
		mValues = new Origin[values.size()];
		values.toArray(mValues);
	}

	Origin(int value, String descr_loc)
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
		// Example: Customer returns Resource.localizeString("origin_customer"), while an instance
		// from get(20) returns "20".
		if (descr_loc != null) {
			return Resource.localizeString(descr_loc);
		}
		return Integer.toString(value);
	}
	
    /**
     * Keeps one instance per code: a second get(20) finds the entry stored by the first, and
     * neither logs nor grows mValues again.
     */
    public static Origin get(int value) {
    	Origin ret = map.get(value);
    	if (ret == null) {
        	Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
    		ret = new Origin(value, null);
    		map.put(value, ret);
    		List<Origin> values = new ArrayList<Origin>();
    		Collections.addAll(values, mValues);
    		values.add(ret);
    		mValues = new Origin[values.size()];
    		values.toArray(mValues);
    	}
    	return ret;
    }

	public Origin[] values()
	{
		return mValues;
	}
	
	/**
	 * Shows only the code, e.g. "Origin(1)" for Customer, never the localized label.
	 */
	public String toString() {
		return "Origin(" + getValue() + ")";
	}
}
