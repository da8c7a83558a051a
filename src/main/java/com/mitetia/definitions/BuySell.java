package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.Resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Buy or Sell side
 */
@AsEnum
public class BuySell implements Serializable {
	private static final String TAG = "BuySell";
	/**
	 * Initialized above the static block that fills it, since static initializers run in text
	 * order.
	 */
	private static Map<Integer, BuySell> map = new HashMap<Integer, BuySell>();

	@Constant(0)  public static final BuySell Undefined;
	@Constant(1)  public static final BuySell Buy;
	/**
	 * Sell is -1, not 2, and map keys and getValue() use this signed value.
	 */
	@Constant(-1) public static final BuySell Sell;

	private static BuySell mValues[];
	static {
		List<BuySell> list = new ArrayList<BuySell>();
	    Undefined = new BuySell(0, "buysell_undefined"); list.add(Undefined);
	    Buy = new BuySell(1, "buysell_buy"); list.add(Buy);
	    Sell = new BuySell(-1, "buysell_sell"); list.add(Sell);
	    for (BuySell e : list) {
	    	map.put(e.getValue(),e);
	    }
	    mValues = new BuySell[list.size()];
		list.toArray(mValues);
	}

	private final int value;
	/**
	 * Key passed to Resource.localizeString, or null for values created by get().
	 */
	private final String descr_loc;

	BuySell(int value, String descr_loc) {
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
	 * Returns the localized description for the BuySell object,
	 * or the integer value when it has no description
	 */
	public String getDescription() {
		// Values created by get() have no key, so get(-2) describes itself as "-2".
		if (descr_loc != null)
			return Resource.localizeString(descr_loc);
		return Integer.toString(value);
	}

	/**
	 * BuySell.get()
	 *
	 * Return the enum object that corresponds to the given integer value.
	 * For any constant values not already defined by a static object
	 * create a new enum object and add to the enum list and map if not already there.
	 */
	public static BuySell get(int v) {
		BuySell result = map.get(v);
		if (result == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(v) + " created and added without name.");
			// A null key makes getDescription() fall back to the number.
			result = new BuySell(v, null);
			map.put(v, result);
			List<BuySell> list = new ArrayList<BuySell>();
			java.util.Collections.addAll(list, mValues);
			list.add(result);
			mValues = new BuySell[list.size()];
			list.toArray(mValues);
		}
		return result;
	}

	/**
	 * This values() is static and returns the shared array, not a copy.
	 */
	public static BuySell[] values() {
		return mValues;
	}

	/**
	 * String representation of enum object (constant)
	 * Returns the description; for unknown internal values the value is displayed.
	 */
	@Override
	public String toString() {
		return getDescription();
	}

	@Override
	public boolean equals(Object other) {
		// Compares by value, not identity, because a deserialized BuySell is a new object rather
		// than one of the constants. Use equals() instead of ==.
		return (other != null && other instanceof BuySell && this.value == ((BuySell)other).value );
	}

	@Override
	public int hashCode() {
		// Equal values give equal hash codes, as the value-based equals() requires.
		return value;
	}
}
