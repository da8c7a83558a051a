/*
 * Maps the auto-pull codes 0, 1 and 2 to three shared AutoPullType objects. The static block
 * registers them, and get(int) finds them by code; for any code it has not seen, get(int) also
 * creates and registers a new object.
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

@AsEnum
public class AutoPullType {
	private final static String TAG = "AutoPullType";
	private final int value;
	private static Map<Integer, AutoPullType> map = new HashMap<Integer, AutoPullType>();

	@Constant(0)
	public static final AutoPullType None;

	@Constant(1)
	public static final AutoPullType Account;

	@Constant(2)
	public static final AutoPullType User;


	private static AutoPullType[] mValues;

	static {
		List<AutoPullType> enumList = new ArrayList<AutoPullType>();
		None = new AutoPullType(0);
		enumList.add(None);

		Account = new AutoPullType(1);
		enumList.add(Account);

		User = new AutoPullType(2);
		enumList.add(User);

		for (AutoPullType val : enumList) {
			map.put(val.getValue(), val);
		}

		mValues = new AutoPullType[enumList.size()];
		enumList.toArray(mValues);
	}

	AutoPullType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * get(1) returns Account. -1 is not declared here, so get(-1) logs and adds AutoPullType(-1)
	 * after User in mValues.
	 */
	public static AutoPullType get(int value) {
		AutoPullType val = map.get(value);
		if(val == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			val = new AutoPullType(value);
			map.put(value, val);
			List<AutoPullType> enumList = new ArrayList<AutoPullType>();
			Collections.addAll(enumList, mValues);
			enumList.add(val);
			mValues = new AutoPullType[enumList.size()];
			enumList.toArray(mValues);
		}
		return val;
	}


	/**
	 * This is an instance method, so a caller needs some AutoPullType, such as None, to reach the
	 * list; the array returned is the live one, not a copy.
	 */
	public AutoPullType[] values() {
		return mValues;
	}

	public String toString() {
		return "AutoPullType(" + this.getValue() + ")";		
	}
}
