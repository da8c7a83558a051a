package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chart Reset Interval
 */
@AsEnum
public class ChartResetInterval {
	private static final String TAG = "ChartResetInterval";
	private static Map<Integer, ChartResetInterval> map = new HashMap<Integer, ChartResetInterval>();
	/**
	 * Both maps are initialized above the static block that writes into them, since static
	 * initializers run in text order.
	 */
	private static Map<String, ChartResetInterval> names = new HashMap<String, ChartResetInterval>();

	@Constant(0)  public static final ChartResetInterval None;
	@Constant(1)  public static final ChartResetInterval TradingDay;
	@Constant(2)  public static final ChartResetInterval TradingWeek;
	@Constant(3)  public static final ChartResetInterval ExpiryChange;

	private static ChartResetInterval mValues[];
	static {
		List<ChartResetInterval> list = new ArrayList<ChartResetInterval>();
	    // The names stored here are the only strings valueOf() accepts.
	    None = new ChartResetInterval(0, "None"); list.add(None);
	    TradingDay = new ChartResetInterval(1, "TradingDay"); list.add(TradingDay);
	    TradingWeek = new ChartResetInterval(2, "TradingWeek"); list.add(TradingWeek);
	    ExpiryChange = new ChartResetInterval(3, "ExpiryChange"); list.add(ExpiryChange);
	    for (ChartResetInterval e : list) {
	    	map.put(e.getValue(),e);
	    	names.put(e.name, e);
	    }
	    mValues = new ChartResetInterval[list.size()];
		list.toArray(mValues);
	}

	private final int value;
	private final String name;

	ChartResetInterval(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public String name() {
		return name;
	}


	public int getValue() { return value; }

	/**
	 * Exact, case-sensitive match. Returns null for any other phrase, including names like "7" of
	 * values created by get().
	 */
	public static ChartResetInterval valueOf(String phrase) {
		return names.get(phrase);
	}


	/**
	 * ChartResetInterval.get()
	 *
	 * Return the enum object that corresponds to the given integer value.
	 * For any constant values not already defined by a static object
	 * create a new enum object and add to the enum list and map if not already there.
	 */
	public static ChartResetInterval get(int v) {
		// Never returns null. An unknown value is logged and cached under its number as name, so
		// get(7) has name() "7" and prints "ChartResetInterval(7)".
		ChartResetInterval result = map.get(v);
		if (result == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(v) + " created and added without name.");
			result = new ChartResetInterval(v, Integer.toString(v));
			map.put(v, result);
			List<ChartResetInterval> list = new ArrayList<ChartResetInterval>();
			// mValues is replaced, so arrays returned earlier by values() lack the new entry.
			java.util.Collections.addAll(list, mValues);
			list.add(result);
			mValues = new ChartResetInterval[list.size()];
			list.toArray(mValues);
		}
		return result;
	}

	/**
	 * Returns the shared array itself, not a copy.
	 */
	public ChartResetInterval[] values() {
		return mValues;
	}

	/**
	 * String representation of enum object (constant)
	 * The value is displayed but not the name of the field.
	 * i.e.
	 *   ChartResetInterval(getValue())
	 */
	public String toString() {
		return "ChartResetInterval(" + Integer.toString(getValue()) + ")" ;
	}
}
