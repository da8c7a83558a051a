package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.Resource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CTI class
 */
@AsEnum
public class CTI {
	private static final String TAG = "CTI";
	/**
	 * Initialized above the static block that fills it, since static initializers run in text
	 * order.
	 */
	private static Map<Integer, CTI> map = new HashMap<Integer, CTI>();

	/**
	 * None (-1) and Undefined (0) are separate constants with separate lookups and descriptions.
	 */
	@Constant(-1) public static final CTI None;
	@Constant(0)  public static final CTI Undefined;
	@Constant(1)  public static final CTI Member;
	@Constant(2)  public static final CTI Proprietary;
	@Constant(3)  public static final CTI BrokerMember;
	@Constant(4)  public static final CTI BrokerCustomer;

	private static CTI mValues[];
	static {
		List<CTI> list = new ArrayList<CTI>();
	    None = new CTI(-1,"cti_none"); list.add(None);
	    Undefined = new CTI(0,"cti_undefined"); list.add(Undefined);
	    Member = new CTI(1, "cti_member"); list.add(Member);
	    Proprietary = new CTI(2, "cti_proprietary"); list.add(Proprietary);
	    BrokerMember = new CTI(3, "cti_brokermember"); list.add(BrokerMember);
	    BrokerCustomer = new CTI(4, "cti_brokercustomer"); list.add(BrokerCustomer);
	    for (CTI e : list) {
	    	map.put(e.getValue(),e);
	    }
	    mValues = new CTI[list.size()];
		list.toArray(mValues);
	}

	private final int value;
	private final String descr_loc;

	/**
	 * descr_loc is a key for Resource.localizeString, or null for values created by get().
	 */
	CTI(int value, String descr_loc) {
		this.value = value;
		this.descr_loc = descr_loc;
	}

	/*
	 * The getValue() method returns the associated integer value
	 */
	public int getValue() { return value; }

	
	/**
	 * getDescription()
	 * 
	 * Returns the localized description for the CTI object,
	 * or the integer value when it has no description
	 */
    public String getDescription() {
        // A value created by get() has no key, so get(9) describes itself as "9".
        if (descr_loc != null)
            return Resource.localizeString(descr_loc);
        return Integer.toString(value);
    }
   
	/**
	 * CTI.get()
	 *
	 * Return the enum object that corresponds to the given integer value.
	 * For any constant values not already defined by a static object
	 * create a new enum object and add to the enum list and map if not already there.
	 */
	public static CTI get(int v) {
		// Never returns null. An unknown value is logged, cached and appended to a new mValues
		// array, so later calls return the same instance.
		CTI result = map.get(v);
		if (result == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(v) + " created and added without name.");
			result = new CTI(v, null);
			map.put(v, result);
			List<CTI> list = new ArrayList<CTI>();
			java.util.Collections.addAll(list, mValues);
			list.add(result);
			mValues = new CTI[list.size()];
			list.toArray(mValues);
		}
		return result;
	}

	/**
	 * String representation of enum object (constant)
	 * i.e.
	 *   CTI(getValue())
	 */
	public String toString() {
		// Shows the number, not the localized description. CTI.Member prints "CTI(1)".
		return "CTI(" + Integer.toString(getValue()) + ")" ;
	}
}
