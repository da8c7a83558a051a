/*
 * Maps integer codes 0 to 3 to shared PrimaryUserType instances, built once in the static block
 * and indexed in map and mValues. get returns the registered instance. For an unknown code it logs
 * an error and registers a new one, which values() and later get calls then include.
 */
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
 * Object for the enum PrimaryUserType
 *  
 */
@AsEnum
public class PrimaryUserType {
    private static final String TAG = "PrimaryUserType";
    /**
     * Its initializer runs before the static block because it appears first; the block's put calls
     * depend on it.
     */
    private static Map<Integer, PrimaryUserType> map = new HashMap<Integer, PrimaryUserType>();

	private final int value;
    @Constant(0) public static final PrimaryUserType Primary;
    @Constant(1) public static final PrimaryUserType Secondary;
    @Constant(2) public static final PrimaryUserType SecondaryApplied;
    @Constant(3) public static final PrimaryUserType SecondaryNotApplied;
    private static PrimaryUserType[] mValues;
	static {
    	List<PrimaryUserType> values = new ArrayList<PrimaryUserType>();
		Primary = new PrimaryUserType(0);
		values.add(Primary);
		Secondary = new PrimaryUserType(1);
		values.add(Secondary);
		SecondaryApplied = new PrimaryUserType(2);
		values.add(SecondaryApplied);
		SecondaryNotApplied = new PrimaryUserType(3);
		values.add(SecondaryNotApplied);
		for (PrimaryUserType v : values) {
			map.put(v.getValue(), v);
		}
		mValues = new PrimaryUserType[values.size()];
		values.toArray(mValues);
	}

	PrimaryUserType(int value)
	{
		this.value = value;
	}
	
	public int getValue()
	{
		return value;
	}

	public static PrimaryUserType get(int value) {
    	PrimaryUserType ret = map.get(value);
    	if (ret == null) {
        	Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
    		ret = new PrimaryUserType(value);
    		map.put(value, ret);
    		// Appending keeps the existing entries in their order; e.g. after get(7), values() has
    		// five entries ending with code 7.
    		List<PrimaryUserType> values = new ArrayList<PrimaryUserType>();
    		Collections.addAll(values, mValues);
    		values.add(ret);
    		mValues = new PrimaryUserType[values.size()];
    		values.toArray(mValues);
    	}
    	return ret;
    }

	public PrimaryUserType[] values()
	{
		return mValues;
	}
	
	/**
	 * Prints the code only, e.g. "PrimaryUserType(2)" for SecondaryApplied.
	 */
	public String toString() {
		return "PrimaryUserType(" + getValue() + ")";
	}
}
