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
 * Type of token request to be used in two factor authentication
 */
@AsEnum
public final class TwoFactorTokenRequestType {

	//==============VARIABLES===============
	private static final String TAG = "TwoFactorTokenRequestType";
	private static Map<Integer, TwoFactorTokenRequestType> map = new HashMap<Integer, TwoFactorTokenRequestType>();
	private final int value;
	private final String name;
	
	//==============STATIC ITEMS===============
	private static TwoFactorTokenRequestType[] mValues;
	//==============INSTANCE===============
	/// -1
	@Constant(-1)
	public static final TwoFactorTokenRequestType WarnNotConfigured = new TwoFactorTokenRequestType(-1, "WarnNotConfigured");
	///Requesting an initial token
	@Constant(0)
	public static final TwoFactorTokenRequestType InitialRequest = new TwoFactorTokenRequestType(0, "InitialRequest");
	///Requesting a new token after an invalid token
	@Constant(1)
	public static final TwoFactorTokenRequestType InvalidToken = new TwoFactorTokenRequestType(1, "InvalidToken");
	///Requesting a new token after an expired token
	@Constant(2)
	public static final TwoFactorTokenRequestType TokenExpired = new TwoFactorTokenRequestType(2, "TokenExpired");

	//==============CONSTRUCTORS===============
	static{
		// This has to come after the constant fields. Static initializers run in textual order, so
		// earlier it would register nulls.
		List<TwoFactorTokenRequestType> list = new ArrayList<TwoFactorTokenRequestType>();
			list.add(WarnNotConfigured);
			list.add(InitialRequest);
			list.add(InvalidToken);
			list.add(TokenExpired);
		for (TwoFactorTokenRequestType e : list) map.put(e.getValue(), e);
		mValues = new TwoFactorTokenRequestType[list.size()];
		list.toArray(mValues); 
	}
	/**
	 * name is used by toString alone; lookups go only through value.
	 */
	private TwoFactorTokenRequestType(int value, String name){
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
	 * Fetches an instance of TwoFactorTokenRequestType based on an integer passed in.
	 * @param value Value to search for.
	 * @return Instance of TwoFactorTokenRequestType represented by specified value.
	 */
	public static TwoFactorTokenRequestType get(int value){
		TwoFactorTokenRequestType e = map.get(value);
		// An unknown number is not rejected. A new instance named "?" plus the number is cached
		// and appended to mValues. For example, get(5) prints "TwoFactorTokenRequestType.?5", and
		// every later get(5) returns that same instance.
		if (e==null){
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			e = new TwoFactorTokenRequestType(value, "?" + Integer.toString(value));
			map.put(value, e);
			List<TwoFactorTokenRequestType> list = new ArrayList<TwoFactorTokenRequestType>();
			Collections.addAll(list, mValues);
			list.add(e);
			mValues = new TwoFactorTokenRequestType[list.size()];
			list.toArray(mValues);
		}
		return e;
	}
	/**
	 * There is no equals override, so two instances are equal only if identical. get() keeps that
	 * true by caching per value.
	 */
	@Override
	public String toString() {
		return "TwoFactorTokenRequestType." + name;
	}
}
