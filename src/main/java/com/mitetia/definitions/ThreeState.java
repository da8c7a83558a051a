package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A flag that can be true, false or not specified
 */
@AsEnum
public class ThreeState implements Serializable {

	//==============VARIABLES===============
	private static final String TAG = "ThreeState";
	/**
	 * Declared above the static block, which fills it; if this field came after that block, the
	 * block would write into a null map.
	 */
	private static Map<Integer, ThreeState> map = new HashMap<Integer, ThreeState>();
	private final int value;
	
	//==============STATIC ITEMS===============
	private static ThreeState[] mValues;
	/**
	 * Returns an array of all values currently known to this class.
	 * @return Array of possible values within enum.
	 */
	public ThreeState[] values(){
		// This returns the live internal array, not a copy. get() replaces the array when it adds
		// a value, so an array taken earlier does not show later additions.
		return mValues;
	}
	//==============INSTANCE===============
	/// -1
	@Constant(-1)
	public static final ThreeState True = new ThreeState(-1);
	/// 0
	@Constant(0)
	public static final ThreeState False = new ThreeState(0);
	/// 1
	@Constant(1)
	public static final ThreeState NotSpecified = new ThreeState(1);

	//==============CONSTRUCTORS===============
	static{
		// This must follow the constant fields. Static initializers run in textual order, so
		// placed above them it would register nulls.
		List<ThreeState> list = new ArrayList<ThreeState>();
			list.add(True);
			list.add(False);
			list.add(NotSpecified);
		for (ThreeState e : list) map.put(e.getValue(), e);
		mValues = new ThreeState[list.size()];
		list.toArray(mValues); 
	}
	/**
	 * This will return a ThreeState based on a boolean
	 * @param bool Boolean value to represent in three state enum
	 * @return ThreeState corresponding to boolean value passed in
	 */
	public static ThreeState valueOf(boolean bool){
		// True maps to -1, not 1, so getValue() on a converted true yields -1.
		if (bool) return ThreeState.True;
		else return ThreeState.False;
	}
	private ThreeState(int value){
		this.value = value;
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
	 * Returns a String describing the instance of the enum.
	 * @return Description of this instance of enum.
	 */
	public String getDescription(){
		switch(value){
			case 0: return "false";
			case -1: return "true";
			// Every value except 0 and -1 lands here, including unnamed ones made by get(). For
			// example, get(7) describes itself as "not specified".
			default: return "not specified";
		}
	}
	/**
	 * Fetches an instance of ThreeState based on an integer passed in.
	 * @param value Value to search for.
	 * @return Instance of ThreeState represented by specified value.
	 */
	public static ThreeState get(int value){
		ThreeState e = map.get(value);
		// Unknown numbers are kept, not rejected. The new instance is registered and appended to
		// mValues, so repeat calls return the same instance and values() lists it.
		if (e==null){
			Log.e(TAG, "get(), Non-existent value " + value + " created and added without name.");
			e = new ThreeState(value);
			map.put(value, e);
			List<ThreeState> list = new ArrayList<ThreeState>();
			Collections.addAll(list, mValues);
			list.add(e);
			mValues = new ThreeState[list.size()];
			list.toArray(mValues);
		}
		return e;
	}
	@Override
	public String toString() {
		return getDescription() + "(" + value + ")";
	}
	//==============EQUALITY===============
	/**
	 * Returns whether a passed in object is a ThreeState
	 * and has the same value as this one.
	 */
	public boolean equals(Object o) {
		// Only value is compared, matching hashCode, so a deserialized copy equals its constant.
		return (o instanceof ThreeState) && value == (((ThreeState)o).value);
	}
	public int hashCode() {
		return value;
	}
}
