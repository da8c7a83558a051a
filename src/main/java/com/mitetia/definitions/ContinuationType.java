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

/**
 * Type of continuation.
 */
@AsEnum
public class ContinuationType {

	private static final String TAG = "ContinuationType";

	private static Map<Integer, ContinuationType> map = new HashMap<>();

	/**
	 * Keyed by name. get() never adds to it, so valueOf finds only Volume and Expiry.
	 */
	private static Map<String, ContinuationType> names = new HashMap<>();

	/**
	 * Volume based continuation type.
	 */
	@Constant(0)
	public static final ContinuationType Volume;

	/**
	 * Expiry based continuation type.
	 */
	@Constant(1)
	public static final ContinuationType Expiry;

	private static ContinuationType[] mValues;

	static {
		List<ContinuationType> mList = new ArrayList<ContinuationType>();

		// The third argument is the localization key that getDescription resolves.
		Volume = new ContinuationType(0, "Volume", "continuationtype_volume"); 
		mList.add(Volume);

		Expiry = new ContinuationType(1, "Expiry", "continuationtype_expiry"); 
		mList.add(Expiry);

		for (ContinuationType t : mList)
		{
			map.put(t.getValue(), t);
			names.put(t.name, t);
		}

		mValues = new ContinuationType[mList.size()];
		mValues = mList.toArray(mValues);
	}

	private final int value;

	private final String name;

	private final String descr_loc;

	/**
	 * Continuation type
	 * 
	 * @param value
	 *            Value for enumeration.
	 * @param name
	 *            Name of enumeration value. <em>MUST</em>
	 *            match static property name.
	 * @param descr_loc
	 *            loc.string description of value.
	 */
	private ContinuationType(int value, String name, String descr_loc) {
		this.value = value;
		this.name = name;
		this.descr_loc = descr_loc;
	}

	/**
	 * Get name of value.
	 * 
	 * @return
	 */
	public String name() {
		return this.name;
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
	 * Gets localized description.
	 * 
	 * @return
	 */
	public String getDescription() {
		// Only types created by get() have a null key, so their description is the number, e.g.
		// "5".
		if (this.descr_loc != null)
			return Resource.localizeString(this.descr_loc);

		// unknown, default to value string
		return Integer.toString(this.value);
	}

	/**
	 * Value of class name.
	 * 
	 * @param name
	 *            Name of static property.
	 * 
	 * @return Continuation type.
	 */
	public static ContinuationType valueOf(String name) {
		return names.get(name);
	}

	/**
	 * Gets ContinuationType enum value created and added if non existent.
	 * 
	 * @param value
	 *            int value.
	 * 
	 * @return ContinuationType enum value.
	 */
	public static ContinuationType get(int value) {
		ContinuationType result = map.get(value);
		// non existent value
		if (result == null) {
			Log.e(TAG,"get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			// The created type is named by its number and has no localization key, and it is
			// cached so later calls return the same instance.
			result = new ContinuationType(value, Integer.toString(value), null);
			map.put(value, result);

			List<ContinuationType> mList = new ArrayList<ContinuationType>();
			Collections.addAll(mList, mValues);
			mList.add(result);
			mValues = new ContinuationType[mList.size()];
			mValues = mList.toArray(mValues);
		}

		return result;
	}

	/**
	 * Gets the array of enum values.
	 * 
	 * @return Array of enum values.
	 */
	public static ContinuationType[] values() {
		// Unlike most of these types, this is static, so it can be called without an instance.
		return mValues;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "(" + this.getValue() + ")";
	}

	@Override
	public boolean equals(Object o) {
		// Equality is by int value alone. instanceof makes this false for null.
		return o instanceof ContinuationType && this.value == ((ContinuationType) o).value;
	}

	@Override
	public int hashCode() {
		// Returning the value keeps hashCode consistent with equals.
		return this.value;
	}
}// end of ContinuationType
