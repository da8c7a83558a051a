package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bar interval break types
 */
@AsEnum
public class BarIntervalBreak {
	private static final String TAG = "BarIntervalBreak";
	/**
	 * Both lookup maps are initialized here, above the static block, because static initializers
	 * run in text order and the block below writes into them.
	 */
	private static Map<Integer, BarIntervalBreak> map = new HashMap<Integer, BarIntervalBreak>();
	private static Map<String, BarIntervalBreak> names = new HashMap<String, BarIntervalBreak>();

	@Constant(0)  public static final BarIntervalBreak Tick;
	@Constant(1)  public static final BarIntervalBreak TickRange;
	@Constant(2)  public static final BarIntervalBreak Volume;
	@Constant(3)  public static final BarIntervalBreak Second;
	@Constant(4)  public static final BarIntervalBreak Minute;
	@Constant(5)  public static final BarIntervalBreak Hour;
	@Constant(6)  public static final BarIntervalBreak Day;
	@Constant(7)  public static final BarIntervalBreak Week;

	private static BarIntervalBreak mValues[];
	static {
		// Each blank final constant is assigned exactly once in this block. The list order is the
		// order values() reports, not a sort by value.
		List<BarIntervalBreak> list = new ArrayList<BarIntervalBreak>();
	    Tick = new BarIntervalBreak(0, "Tick"); list.add(Tick);
	    TickRange = new BarIntervalBreak(1, "TickRange"); list.add(TickRange);
	    Volume = new BarIntervalBreak(2, "Volume"); list.add(Volume);
	    Second = new BarIntervalBreak(3, "Second"); list.add(Second);
	    Minute = new BarIntervalBreak(4, "Minute"); list.add(Minute);
	    Hour = new BarIntervalBreak(5, "Hour"); list.add(Hour);
	    Day = new BarIntervalBreak(6, "Day"); list.add(Day);
	    Week = new BarIntervalBreak(7, "Week"); list.add(Week);
	    for (BarIntervalBreak e : list) {
	    	map.put(e.getValue(),e);
	    	names.put(e.name, e);
	    }
	    mValues = new BarIntervalBreak[list.size()];
		list.toArray(mValues);
	}

	private final int value;
	private final String name;

	BarIntervalBreak(int value, String name) {
		this.value = value;
		this.name = name;
	}

	public String name() {
		return name;
	}

	public int getValue() { return value; }

	/**
	 * Matches only the exact, case-sensitive names set here and returns null for anything else.
	 * That includes names of values later created by get(), which go into map but never into
	 * names.
	 */
	public static BarIntervalBreak valueOf(String phrase) {
		return names.get(phrase);
	}

	/**
	 * BarIntervalBreak.get()
	 *
	 * Return the enum object that corresponds to the given integer value.
	 * For any constant values not already defined by a static object
	 * create a new enum object and add to the enum list and map if not already there.
	 */
	public static BarIntervalBreak get(int v) {
		// Never returns null. An unknown value is logged, built once and cached, so repeated calls
		// return the same instance. For example, get(9) has name() "9" and prints
		// "BarIntervalBreak(9)".
		BarIntervalBreak result = map.get(v);
		if (result == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(v) + " created and added without name.");
			result = new BarIntervalBreak(v, Integer.toString(v));
			map.put(v, result);
			List<BarIntervalBreak> list = new ArrayList<BarIntervalBreak>();
			// mValues is replaced by a new array, so an array returned earlier by values() keeps
			// its old length.
			java.util.Collections.addAll(list, mValues);
			list.add(result);
			mValues = new BarIntervalBreak[list.size()];
			list.toArray(mValues);
		}
		return result;
	}

	/**
	 * Returns the shared array itself, so writing into it changes what every caller sees.
	 */
	public BarIntervalBreak[] values() {
		return mValues;
	}

	/**
	 * String representation of enum object (constant)
	 * The value is displayed but not the name of the field.
	 * i.e.
	 *   BarIntervalBreak(getValue())
	 */
	public String toString() {
		return "BarIntervalBreak(" + Integer.toString(getValue()) + ")" ;
	}
}
