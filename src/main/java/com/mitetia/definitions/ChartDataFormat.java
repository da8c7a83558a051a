package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chart Data Format
 */
@AsEnum
public class ChartDataFormat {
	private static final String TAG = "ChartDataFormat";
	/**
	 * Initialized above the static block that fills it, since static initializers run in text
	 * order.
	 */
	private static Map<Integer, ChartDataFormat> map = new HashMap<Integer, ChartDataFormat>();

	@Constant(0)  public static final ChartDataFormat CSV;
	@Constant(1)  public static final ChartDataFormat T4C;
	@Constant(2)  public static final ChartDataFormat T4Bin;

	private static ChartDataFormat mValues[];
	static {
		List<ChartDataFormat> list = new ArrayList<ChartDataFormat>();
	    CSV = new ChartDataFormat(0); list.add(CSV);
	    T4C = new ChartDataFormat(1); list.add(T4C);
	    T4Bin = new ChartDataFormat(2); list.add(T4Bin);
	    for (ChartDataFormat e : list) {
	    	map.put(e.getValue(),e);
	    }
	    mValues = new ChartDataFormat[list.size()];
		list.toArray(mValues);
	}

	private final int value;

	ChartDataFormat(int value) {
		this.value = value;
	}


	public int getValue() { return value; }


	/**
	 * ChartDataFormat.get()
	 *
	 * Return the enum object that corresponds to the given integer value.
	 * For any constant values not already defined by a static object
	 * create a new enum object and add to the enum list and map if not already there.
	 */
	public static ChartDataFormat get(int v) {
		// Never returns null. An unknown format is logged, cached and returned as the same
		// instance on later calls.
		ChartDataFormat result = map.get(v);
		if (result == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(v) + " created and added without name.");
			result = new ChartDataFormat(v);
			map.put(v, result);
			List<ChartDataFormat> list = new ArrayList<ChartDataFormat>();
			// mValues is replaced, so arrays returned earlier by values() do not include the new
			// entry.
			java.util.Collections.addAll(list, mValues);
			list.add(result);
			mValues = new ChartDataFormat[list.size()];
			list.toArray(mValues);
		}
		return result;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public ChartDataFormat[] values() {
		return mValues;
	}

	/**
	 * String representation of enum object (constant)
	 * i.e.
	 *   ChartDataFormat(getValue())
	 */
	public String toString() {
		// For example, T4Bin prints "ChartDataFormat(2)".
		return "ChartDataFormat(" + Integer.toString(getValue()) + ")" ;
	}
}
