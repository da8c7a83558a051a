package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * CategoryType class
 */
@AsEnum
public class CategoryType {
	private static final String TAG = "CategoryType";
	/**
	 * Initialized above the static block that fills it, since static initializers run in text
	 * order.
	 */
	private static Map<Integer, CategoryType> map = new HashMap<Integer, CategoryType>();

	@Constant(0)  public static final CategoryType Unknown;
	@Constant(1)  public static final CategoryType Currency;
	@Constant(2)  public static final CategoryType InterestRate;
	@Constant(3)  public static final CategoryType FXCurrency;
	@Constant(4)  public static final CategoryType SSF;

	private static CategoryType mValues[];
	static {
		// The list order here becomes the order of values().
		List<CategoryType> list = new ArrayList<CategoryType>();
	    Unknown = new CategoryType(0); list.add(Unknown);
	    Currency = new CategoryType(1); list.add(Currency);
	    InterestRate = new CategoryType(2); list.add(InterestRate);
	    FXCurrency = new CategoryType(3); list.add(FXCurrency);
	    SSF = new CategoryType(4); list.add(SSF);
	    for (CategoryType e : list) {
	    	map.put(e.getValue(),e);
	    }
	    mValues = new CategoryType[list.size()];
		list.toArray(mValues);
	}

	private final int value;

	CategoryType(int value) {
		this.value = value;
	}


	public int getValue() { return value; }


	/**
	 * CategoryType.get()
	 *
	 * Return the enum object that corresponds to the given integer value.
	 * For any constant values not already defined by a static object
	 * create a new enum object and add to the enum list and map if not already there.
	 */
	public static CategoryType get(int v) {
		// Never returns null. An unknown value is logged, built once and cached, so later calls
		// for it return the same instance.
		CategoryType result = map.get(v);
		if (result == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(v) + " created and added without name.");
			result = new CategoryType(v);
			map.put(v, result);
			List<CategoryType> list = new ArrayList<CategoryType>();
			// mValues is replaced by a longer copy, so arrays returned earlier by values() lack
			// the new entry.
			java.util.Collections.addAll(list, mValues);
			list.add(result);
			mValues = new CategoryType[list.size()];
			list.toArray(mValues);
		}
		return result;
	}

	/**
	 * Returns the internal array itself, not a copy.
	 */
	public CategoryType[] values() {
		return mValues;
	}

	/**
	 * String representation of enum object (constant)
	 * i.e.
	 *   CategoryType(getValue())
	 */
	public String toString() {
		// For example, CategoryType.SSF prints "CategoryType(4)".
		return "CategoryType(" + Integer.toString(getValue()) + ")" ;
	}
}
