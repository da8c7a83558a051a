/*
 * Defines two bandwidth settings, codes 0 and 1, each with a localization key for its description.
 * The static block creates and registers both. get(int) finds them by code or registers a new
 * instance with no key, and getDescription turns the key into text through
 * Resource.localizeString.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AsEnum
public class BandwidthType {
	private final static String TAG = "BandwidthType";
	private final int value;
	private final String descr_loc;
	private static Map<Integer, BandwidthType> map = new HashMap<Integer, BandwidthType>();

	@Constant(0)
	public static final BandwidthType Normal;

	@Constant(1)
	public static final BandwidthType Reduced;


	private static BandwidthType[] mValues;

	static {
		List<BandwidthType> enumList = new ArrayList<BandwidthType>();
		Normal = new BandwidthType(0, "bandwidthtype_normal");
		enumList.add(Normal);

		Reduced = new BandwidthType(1, "bandwidthtype_reduced");
		enumList.add(Reduced);

		for (BandwidthType val : enumList) {
			map.put(val.getValue(), val);
		}

		mValues = new BandwidthType[enumList.size()];
		enumList.toArray(mValues);
	}

	BandwidthType(int value, String description) {

		this.value = value;
		this.descr_loc = description;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Falls back to the code as text when descr_loc is null, as it is for instances that get()
	 * creates: get(5).getDescription() returns "5".
	 */
	public String getDescription() {
		String localized_description = this.descr_loc;
		if(localized_description != null) {
			localized_description = Resource.localizeString(localized_description);
		}
		else {
			localized_description = Integer.toString(this.value);
		}
		return(localized_description);
	}

	public static BandwidthType get(int value) {
		BandwidthType val = map.get(value);
		if(val == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			// Passes null as the key, so the description falls back to the number.
			val = new BandwidthType(value, null);
			map.put(value, val);
			List<BandwidthType> enumList = new ArrayList<BandwidthType>();
			Collections.addAll(enumList, mValues);
			enumList.add(val);
			mValues = new BandwidthType[enumList.size()];
			enumList.toArray(mValues);
		}
		return val;
	}


	public BandwidthType[] values() {
		return mValues;
	}

	public String toString() {
		// Ignores the description: Reduced prints as "BandwidthType(1)" whatever its localized
		// text.
		return "BandwidthType(" + this.getValue() + ")";		
	}
}
