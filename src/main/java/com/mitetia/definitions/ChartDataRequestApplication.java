/*
 * Turns integer codes into shared objects: nine fixed constants with codes 0 to 8 are built once
 * at class load, indexed by code in a map and listed in an array in declaration order. get(int)
 * looks a code up in that map. For a code it has not seen, it logs an error, builds a new object
 * and adds it to both the map and the array, so later lookups and values() include it.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chart Data Request Application
 */
@AsEnum
public class ChartDataRequestApplication {
	private static final String TAG = "AccountBuffer";
	/**
	 * Code-to-object index that get() reads and extends. The class does not override equals, so
	 * holding one object per code here is what lets callers compare results with ==.
	 */
	private static Map<Integer, ChartDataRequestApplication> map = new HashMap<Integer, ChartDataRequestApplication>();

	@Constant(0)  public static final ChartDataRequestApplication Unknown;
	@Constant(1)  public static final ChartDataRequestApplication Chart;
	@Constant(2)  public static final ChartDataRequestApplication MarketProfile;
	@Constant(3)  public static final ChartDataRequestApplication QuoteBoard;
	@Constant(4)  public static final ChartDataRequestApplication API;
	@Constant(5)  public static final ChartDataRequestApplication Spreader;
	@Constant(6)  public static final ChartDataRequestApplication OptionSheet;
	@Constant(7)  public static final ChartDataRequestApplication OptionHistory;
	@Constant(8)  public static final ChartDataRequestApplication PortfolioAnalysis;

	/**
	 * Replaced by a new, longer array each time get() adds an unknown code, rather than grown in
	 * place.
	 */
	private static ChartDataRequestApplication mValues[];
	static {
		List<ChartDataRequestApplication> list = new ArrayList<ChartDataRequestApplication>();
	    Unknown = new ChartDataRequestApplication(0); list.add(Unknown);
	    Chart = new ChartDataRequestApplication(1); list.add(Chart);
	    MarketProfile = new ChartDataRequestApplication(2); list.add(MarketProfile);
	    QuoteBoard = new ChartDataRequestApplication(3); list.add(QuoteBoard);
	    API = new ChartDataRequestApplication(4); list.add(API);
	    Spreader = new ChartDataRequestApplication(5); list.add(Spreader);
	    OptionSheet = new ChartDataRequestApplication(6); list.add(OptionSheet);
	    OptionHistory = new ChartDataRequestApplication(7); list.add(OptionHistory);
	    PortfolioAnalysis = new ChartDataRequestApplication(8); list.add(PortfolioAnalysis);
	    // Keys each constant by its own code. Codes are unique, so no entry overwrites another.
	    for (ChartDataRequestApplication e : list) {
	    	map.put(e.getValue(),e);
	    }
	    mValues = new ChartDataRequestApplication[list.size()];
		list.toArray(mValues);
	}

	private final int value;

	/**
	 * Package-private constructor. Objects built here outside get() are in neither the map nor the
	 * array.
	 */
	ChartDataRequestApplication(int value) {
		this.value = value;
	}


	public int getValue() { return value; }


	/**
	 * ChartDataRequestApplication.get()
	 *
	 * Return the enum object that corresponds to the given integer value.
	 * For any constant values not already defined by a static object
	 * create a new enum object and add to the enum list and map if not already there.
	 */
	public static ChartDataRequestApplication get(int v) {
		ChartDataRequestApplication result = map.get(v);
		if (result == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(v) + " created and added without name.");
			result = new ChartDataRequestApplication(v);
			// Caching the new object means a second get(9) returns the same instance without
			// logging again.
			map.put(v, result);
			List<ChartDataRequestApplication> list = new ArrayList<ChartDataRequestApplication>();
			// Copies the current array and appends the new object: a first get(9) turns 9 entries
			// into 10.
			java.util.Collections.addAll(list, mValues);
			list.add(result);
			mValues = new ChartDataRequestApplication[list.size()];
			list.toArray(mValues);
		}
		return result;
	}

	/**
	 * Returns the shared array itself, so any write to it is seen by later calls.
	 */
	public ChartDataRequestApplication[] values() {
		return mValues;
	}

	/**
	 * String representation of enum object (constant)
	 * i.e.
	 *   ChartDataRequestApplication(getValue())
	 */
	public String toString() {
		return "ChartDataRequestApplication(" + Integer.toString(getValue()) + ")" ;
	}
}
