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
 * Status of a UDS field
 */
@AsEnum
public class UDSStatus implements Serializable {

	//==============VARIABLES===============
	private static final String TAG = "UDSStatus";
	private static Map<Integer, UDSStatus> map = new HashMap<Integer, UDSStatus>();
	private final int value;
	
	//==============STATIC ITEMS===============
	private static UDSStatus[] mValues;
	/**
	 * Returns an array of all values currently known to this class.
	 * @return Array of possible values within enum.
	 */
	public UDSStatus[] values(){
		// This returns the live internal array, not a copy. get() replaces it when a value is
		// added, so an array taken earlier stays without the new value.
		return mValues;
	}
	//==============INSTANCE===============
	/**
	 * UDS field status, unknown
	 */
	@Constant(0)
	public static final UDSStatus Unknown = new UDSStatus(0);
	/**
	 * UDS field status, success
	 */
	@Constant(1)
	public static final UDSStatus Success = new UDSStatus(1);
	/**
	 * UDS field status, failed
	 */
	@Constant(2)
	public static final UDSStatus Failed = new UDSStatus(2);
	/**
	 * UDS field status, the field already exists
	 */
	@Constant(3)
	public static final UDSStatus AlreadyExists = new UDSStatus(3);

	//==============CONSTRUCTORS===============
	static{
		// This must follow the constant fields. Static initializers run in textual order, so
		// placed earlier it would register nulls.
		List<UDSStatus> list = new ArrayList<UDSStatus>();
			list.add(Unknown);
			list.add(Success);
			list.add(Failed);
			list.add(AlreadyExists);
		for (UDSStatus e : list) map.put(e.getValue(), e);
		mValues = new UDSStatus[list.size()];
		list.toArray(mValues); 
	}
	private UDSStatus(int value){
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
	 * Fetches an instance of UDSStatus based on an integer passed in.
	 * @param value Value to search for.
	 * @return Instance of UDSStatus represented by specified value.
	 */
	public static UDSStatus get(int value){
		UDSStatus e = map.get(value);
		// An unknown number is kept instead of rejected. It is registered and appended to mValues,
		// so get(9) returns the same instance on every call and values() lists it.
		if (e==null){
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			e = new UDSStatus(value);
			map.put(value, e);
			List<UDSStatus> list = new ArrayList<UDSStatus>();
			Collections.addAll(list, mValues);
			list.add(e);
			mValues = new UDSStatus[list.size()];
			list.toArray(mValues);
		}
		return e;
	}
	@Override
	public String toString() {
		// Only the number is shown. Unnamed values from get() print the same way, for example
		// "UDSStatus(9)".
		return "UDSStatus(" + getValue() + ")";
	}
	//==============EQUALITY===============
	/**
	 * Returns whether a passed in object is a UDSStatus
	 * and has the same value as this one.
	 */
	public boolean equals(Object o) {
		// Only value is compared, matching hashCode, so a deserialized copy equals its constant.
		return (o != null && o instanceof UDSStatus) && value == (((UDSStatus)o).value);
	}
	public int hashCode() {
		return value;
	}
}
