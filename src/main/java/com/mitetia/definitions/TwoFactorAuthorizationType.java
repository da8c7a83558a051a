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
 * Type of needed authorization for use in two step authentication.
 */
@AsEnum
public final class TwoFactorAuthorizationType {

	//==============VARIABLES===============
	private static final String TAG = "TwoFactorAuthorizationType";
	private static Map<Integer, TwoFactorAuthorizationType> map = new HashMap<Integer, TwoFactorAuthorizationType>();
	private final int value;
	private final String name;
	
	//==============STATIC ITEMS===============
	private static TwoFactorAuthorizationType[] mValues;
	//==============INSTANCE===============
	/// 0
	@Constant(0)
	public static final TwoFactorAuthorizationType Forever = new TwoFactorAuthorizationType(0, "Forever");
	/// 1
	@Constant(1)
	public static final TwoFactorAuthorizationType ThirtyDays = new TwoFactorAuthorizationType(1, "ThirtyDays");
	/// 2
	@Constant(2)
	public static final TwoFactorAuthorizationType SessionOnly = new TwoFactorAuthorizationType(2, "SessionOnly");
	/// 3
	@Constant(3)
	public static final TwoFactorAuthorizationType Banned = new TwoFactorAuthorizationType(3, "Banned");

	//==============CONSTRUCTORS===============
	static{
		// This must stay below the constant fields. Static initializers run in textual order, so
		// above them each list entry would be null.
		List<TwoFactorAuthorizationType> list = new ArrayList<TwoFactorAuthorizationType>();
			list.add(Forever);
			list.add(ThirtyDays);
			list.add(SessionOnly);
			list.add(Banned);
		for (TwoFactorAuthorizationType e : list) map.put(e.getValue(), e);
		mValues = new TwoFactorAuthorizationType[list.size()];
		list.toArray(mValues); 
	}
	/**
	 * name serves only toString, so it does not affect lookup or equality.
	 */
	private TwoFactorAuthorizationType(int value, String name){
		this.value = value;
		this.name = name;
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
	 * Fetches an instance of TwoFactorAuthorizationType based on an integer passed in.
	 * @param value Value to search for.
	 * @return Instance of TwoFactorAuthorizationType represented by specified value.
	 */
	public static TwoFactorAuthorizationType get(int value){
		TwoFactorAuthorizationType e = map.get(value);
		// An unknown number is accepted. It gets the name "?" plus the number, so get(9) prints
		// "TwoFactorAuthorizationType.?9". It is cached in map and appended to mValues, so repeat
		// calls return this instance.
		if (e==null){
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			e = new TwoFactorAuthorizationType(value, "?" + Integer.toString(value));
			map.put(value, e);
			List<TwoFactorAuthorizationType> list = new ArrayList<TwoFactorAuthorizationType>();
			Collections.addAll(list, mValues);
			list.add(e);
			mValues = new TwoFactorAuthorizationType[list.size()];
			list.toArray(mValues);
		}
		return e;
	}
	/**
	 * With no equals override, instances compare by identity. That works for lookups only because
	 * get() caches one instance per value.
	 */
	@Override
	public String toString() {
		return "TwoFactorAuthorizationType." + name;
	}
}
