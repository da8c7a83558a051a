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
 * Type of commissions and fees.
 */
@AsEnum
public class CommissionAndFees {

	private static final String TAG = "CommissionAndFees";

	/**
	 * Keyed by int value. This type has no name lookup, only get().
	 */
	private static Map<Integer, CommissionAndFees> map = new HashMap<>();

	/**
	 * No commissions and fees.
	 */
	@Constant(0)
	public static final CommissionAndFees None;

	/**
	 * Customer.
	 */
	@Constant(1)
	public static final CommissionAndFees Customer;

	/**
	 * Member.
	 */
	@Constant(2)
	public static final CommissionAndFees Member;

	private static CommissionAndFees[] mValues;

	static {
		List<CommissionAndFees> mList = new ArrayList<CommissionAndFees>();
		
		None = new CommissionAndFees(0);
		mList.add(None);

		Customer = new CommissionAndFees(1);
		mList.add(Customer);

		Member = new CommissionAndFees(2);
		mList.add(Member);
		
		for (CommissionAndFees t : mList)
		{
			map.put(t.getValue(), t);
		}
		
		mValues = new CommissionAndFees[mList.size()];
		mValues = mList.toArray(mValues);
	}

	private final int value;

	/**
	 * Commissions and fees type
	 */
	CommissionAndFees(int value) {
		this.value = value;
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
	 * Gets CommissionAndFees enum value created and added if non existent.
	 * 
	 * @param value
	 *            int value.
	 * 
	 * @return CommissionAndFees enum value.
	 */
	public static CommissionAndFees get(int value) {
		// An unknown value is logged, created and cached, so repeated calls return one instance
		// and mValues grows by one entry only once.
		CommissionAndFees result = map.get(value);
		// non existent value
		if (result == null) {
			Log.e(TAG,"get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			result = new CommissionAndFees(value);
			map.put(value, result);

			List<CommissionAndFees> mList = new ArrayList<CommissionAndFees>();
			Collections.addAll(mList, mValues);
			mList.add(result);
			mValues = new CommissionAndFees[mList.size()];
			mValues = mList.toArray(mValues);
		}

		return result;
	}

	/**
	 * Gets the array of enum values.
	 * 
	 * @return Array of enum values.
	 */
	public CommissionAndFees[] values() {
		// Returns the stored array itself, including any values created by get() up to now.
		return mValues;
	}

	@Override
	public String toString() {
		// Prints the class name and value, e.g. "CommissionAndFees(2)" for Member.
		return this.getClass().getSimpleName() + "(" + this.getValue() + ")";
	}
}// end of CommissionAndFees
