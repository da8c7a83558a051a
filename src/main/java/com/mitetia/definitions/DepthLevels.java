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
 * Specifies levels of depth of market.
 */
@AsEnum
public class DepthLevels {

	private static final String TAG = "DepthLevels";
	
	/**
	 * Keyed by int value. Only the four constants are present at start.
	 */
	private static Map<Integer, DepthLevels> map = new HashMap<>();

	/**
	 * Undefined number of levels.
	 */
	@Constant(0)
	public static final DepthLevels Undefined;
						
	/**
	 * Best bid/ask only.
	 */
	@Constant(1)
	public static final DepthLevels BestOnly;
	
	/**
	 * Normal number of levels.
	 */
	@Constant(10)
	public static final DepthLevels Normal;

	/**
	 * All levels.
	 */
	@Constant(255)
	public static final DepthLevels All;
	
	private static DepthLevels[] mValues;
	
	static 
	{
		List<DepthLevels> mList = new ArrayList<DepthLevels>();
		
		// The constants are sparse (0, 1, 10, 255), so any other value, such as 5, becomes a new
		// instance through get().
		Undefined = new DepthLevels(0); 
		mList.add(Undefined);
		
		BestOnly = new DepthLevels(1); 
		mList.add(BestOnly);
		
		Normal = new DepthLevels(10); 
		mList.add(Normal);

		All = new DepthLevels(255); 
		mList.add(All);
		
		for (DepthLevels t : mList)
		{
			map.put(t.getValue(), t);
		}
		
		mValues = new DepthLevels[mList.size()];
		mValues = mList.toArray(mValues);
	}

	private final int value;
		
	DepthLevels(int value) {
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
	 * Gets DepthLevels enum value created and added if non existent.
	 * 
	 * @param value
	 *            int value.
	 * 
	 * @return DepthLevels enum value.
	 */
	public static DepthLevels get(int value) {
		// An unknown value is logged, created and cached, so repeated calls return one instance
		// and mValues grows only once per value.
		DepthLevels result = map.get(value);
		// non existent value
		if (result == null) {
			Log.e(TAG,"get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			result = new DepthLevels(value);
			map.put(value, result);

			List<DepthLevels> mList = new ArrayList<DepthLevels>();
			Collections.addAll(mList, mValues);
			mList.add(result);
			mValues = new DepthLevels[mList.size()];
			mValues = mList.toArray(mValues);
		}		
		return result;
	}

	@Override
	public String toString() {
		// Prints the class name and value, e.g. "DepthLevels(255)" for All.
		return this.getClass().getSimpleName() + "(" + this.getValue() + ")";
	}
}// end of DepthLevels
