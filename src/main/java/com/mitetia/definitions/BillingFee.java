package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Billing Fee
 */
@AsEnum
public class BillingFee {
	private static final String TAG = "BillingFee";
	/**
	 * Initialized above the static block that fills it, since static initializers run in text
	 * order.
	 */
	private static Map<Integer, BillingFee> map = new HashMap<Integer, BillingFee>();

	@Constant(0)  public static final BillingFee Undefined;
	@Constant(1)  public static final BillingFee Customer;
	@Constant(2)  public static final BillingFee EquityMember;
	@Constant(3)  public static final BillingFee Firm106HJ;
	@Constant(4)  public static final BillingFee Lessee106FEmployee;
	@Constant(5)  public static final BillingFee CBOEMember;

	private static BillingFee mValues[];
	static {
		// Constants are keyed by value, so two constants with the same value would leave only the
		// last in map while both stay in mValues.
		List<BillingFee> list = new ArrayList<BillingFee>();
	    Undefined = new BillingFee(0); list.add(Undefined);
	    Customer = new BillingFee(1); list.add(Customer);
	    EquityMember = new BillingFee(2); list.add(EquityMember);
	    Firm106HJ = new BillingFee(3); list.add(Firm106HJ);
	    Lessee106FEmployee = new BillingFee(4); list.add(Lessee106FEmployee);
	    CBOEMember = new BillingFee(5); list.add(CBOEMember);
	    for (BillingFee e : list) {
	    	map.put(e.getValue(),e);
	    }
	    mValues = new BillingFee[list.size()];
		list.toArray(mValues);
	}

	private final int value;

	BillingFee(int value) {
		this.value = value;
	}


	public int getValue() { return value; }


	/**
	 * BillingFee.get()
	 *
	 * Return the enum object that corresponds to the given integer value.
	 * For any constant values not already defined by a static object
	 * create a new enum object and add to the enum list and map if not already there.
	 */
	public static BillingFee get(int v) {
		// Never returns null. An unknown value is logged, built once and cached, so later calls
		// for it return that same instance.
		BillingFee result = map.get(v);
		if (result == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(v) + " created and added without name.");
			result = new BillingFee(v);
			map.put(v, result);
			List<BillingFee> list = new ArrayList<BillingFee>();
			// Copies the current values and appends the new one. mValues is replaced, so arrays
			// obtained earlier from values() lack it.
			java.util.Collections.addAll(list, mValues);
			list.add(result);
			mValues = new BillingFee[list.size()];
			list.toArray(mValues);
		}
		return result;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public BillingFee[] values() {
		return mValues;
	}

	/**
	 * String representation of enum object (constant)
	 * The value is displayed but not the name of the field.
	 * i.e.
	 *   BillingFee(getValue())
	 */
	public String toString() {
		return "BillingFee(" + Integer.toString(getValue()) + ")" ;
	}
}
