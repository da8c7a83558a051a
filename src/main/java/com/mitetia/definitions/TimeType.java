package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.Resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Additional order attributes.
 */
@AsEnum
public class TimeType implements Serializable {

	//==============VARIABLES===============
	private static final String TAG = "TimeType";
	private static Map<Integer, TimeType> map = new HashMap<Integer, TimeType>();
	private final int value;
	/**
	 * This is null only for instances made by get() for unknown numbers.
	 */
	private final String descr_loc; //Description is a localization key
	
	//==============STATIC ITEMS===============
	private static TimeType[] mValues;
	/**
	 * Returns an array of all values currently known to this class.
	 * @return Array of possible values within enum.
	 */
	public TimeType[] values(){
		// This returns the live internal array, not a copy. get() swaps in a new array when it
		// adds a value, so an array taken earlier misses later additions.
		return mValues;
	}
	//==============INSTANCE===============
	/**
	 * Time type undefined
	 */
	@Constant(-1)
	public static final TimeType Undefined = new TimeType(-1, "timetype_undefined");
	/**
	 * Time type normal
	 */
	@Constant(0)
	public static final TimeType Normal = new TimeType(0, "timetype_normal");
	/**
	 * Time type Immediate and cancel
	 */
	@Constant(1)
	public static final TimeType ImmediateAndCancel = new TimeType(1, "timetype_immediateandcancel");
	/**
	 * Time type Good till cancelled
	 */
	@Constant(2)
	public static final TimeType GoodTillCancelled = new TimeType(2, "timetype_goodtillcancelled");
	/**
	 * Time type Complete volume
	 */
	@Constant(3)
	public static final TimeType CompleteVolume = new TimeType(3, "timetype_completevolume");
	/**
	 * Time type Market order on open
	 */
	@Constant(4)
	public static final TimeType MarketOnOpen = new TimeType(4, "timetype_marketonopen");
	/**
	 * Time type Market order on close
	 */
	@Constant(5)
	public static final TimeType MarketOnClose = new TimeType(5, "timetype_marketonclose");

	//==============CONSTRUCTORS===============
	static{
		// This must follow the constant fields. Static initializers run in textual order, so
		// earlier it would register nulls.
		List<TimeType> list = new ArrayList<TimeType>();
			list.add(Undefined);
			list.add(Normal);
			list.add(ImmediateAndCancel);
			list.add(GoodTillCancelled);
			list.add(CompleteVolume);
			list.add(MarketOnOpen);
			list.add(MarketOnClose);
		for (TimeType e : list) map.put(e.getValue(), e);
		mValues = new TimeType[list.size()];
		list.toArray(mValues); 
	}
	private TimeType(int value, String descr_loc){
		this.value = value;
		this.descr_loc = descr_loc;
	}
	//==============VALUE===============
	/**
	 * Returns the numerical value the enum instance represents
	 * @return Numerical value.
	 */
	public int getValue(){
		return value;
	}
	//==============FUNCTIONS===============
	/**
	 * Returns a String describing the instance of the enum, including localized name if available.
	 * @return Description of this instance of enum.
	 */
	public String getDescription(){
		// Unnamed instances have no key and fall back to the bare number. For example,
		// get(9).getDescription() returns "9".
		if (descr_loc!=null) return Resource.localizeString(descr_loc);
		return Integer.toString(value);
	}
	/**
	 * Fetches an instance of TimeType based on an integer passed in.
	 * @param value Value to search for.
	 * @return Instance of TimeType represented by specified value.
	 */
	public static TimeType get(int value){
		TimeType e = map.get(value);
		// An unknown number is kept, not rejected. It is registered and appended to mValues, so
		// later calls return this same instance and values() lists it.
		if (e==null){
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			e = new TimeType(value, null);
			map.put(value, e);
			List<TimeType> list = new ArrayList<TimeType>();
			Collections.addAll(list, mValues);
			list.add(e);
			mValues = new TimeType[list.size()];
			list.toArray(mValues);
		}
		return e;
	}
	@Override
	public String toString() {
		// This shows only the number, never the localized description.
		return "TimeType(" + getValue() + ")";
	}
	//==============EQUALITY===============
	/**
	 * Returns whether a passed in object is a TimeType
	 * and has the same value as this one.
	 */
	public boolean equals(Object o) {
		// Only value is compared, in line with hashCode, so a deserialized copy equals its
		// constant.
		return (o != null && o instanceof TimeType) && value == (((TimeType)o).value);
	}
	public int hashCode() {
		return value;
	}
}
