package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ChartRequestStatus class
 */
@AsEnum
public class ChartRequestStatus {
	private static final String TAG = "ChartRequestStatus";
	/**
	 * Initialized above the static block that fills it, since static initializers run in text
	 * order.
	 */
	private static Map<Integer, ChartRequestStatus> map = new HashMap<Integer, ChartRequestStatus>();

	@Constant(0)  public static final ChartRequestStatus Success;
	@Constant(1)  public static final ChartRequestStatus Failed;
	@Constant(2)  public static final ChartRequestStatus ExceedsLimits;
	@Constant(3)  public static final ChartRequestStatus NoPermission;

	private static ChartRequestStatus mValues[];
	static {
		List<ChartRequestStatus> list = new ArrayList<ChartRequestStatus>();
	    // Only 0 is Success. Every other built-in value is some kind of refusal or error.
	    Success = new ChartRequestStatus(0); list.add(Success);
	    Failed = new ChartRequestStatus(1); list.add(Failed);
	    ExceedsLimits = new ChartRequestStatus(2); list.add(ExceedsLimits);
	    NoPermission = new ChartRequestStatus(3); list.add(NoPermission);
	    for (ChartRequestStatus e : list) {
	    	map.put(e.getValue(),e);
	    }
	    mValues = new ChartRequestStatus[list.size()];
		list.toArray(mValues);
	}

	private final int value;

	ChartRequestStatus(int value) {
		this.value = value;
	}


	public int getValue() { return value; }


	/**
	 * ChartRequestStatus.get()
	 *
	 * Return the enum object that corresponds to the given integer value.
	 * For any constant values not already defined by a static object
	 * create a new enum object and add to the enum list and map if not already there.
	 */
	public static ChartRequestStatus get(int v) {
		// A status outside 0 to 3 comes back as a new cached instance that is identical to none of
		// the constants, so == checks against them are all false.
		ChartRequestStatus result = map.get(v);
		if (result == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(v) + " created and added without name.");
			result = new ChartRequestStatus(v);
			map.put(v, result);
			List<ChartRequestStatus> list = new ArrayList<ChartRequestStatus>();
			// mValues is replaced by a longer copy, so earlier values() arrays lack the new entry.
			java.util.Collections.addAll(list, mValues);
			list.add(result);
			mValues = new ChartRequestStatus[list.size()];
			list.toArray(mValues);
		}
		return result;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public ChartRequestStatus[] values() {
		return mValues;
	}

	/**
	 * String representation of enum object (constant)
	 * i.e.
	 *   ChartRequestStatus(getValue())
	 */
	public String toString() {
		// For example, Success prints "ChartRequestStatus(0)".
		return "ChartRequestStatus(" + Integer.toString(getValue()) + ")" ;
	}
}
