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
 * Delivery method for two-step verification tokens
 */
@AsEnum
public final class TwoFactorAuthTokenDeliveryMethod {

	//==============VARIABLES===============
	private static final String TAG = "TwoFactorAuthTokenDeliveryMethod";
	private static Map<Integer, TwoFactorAuthTokenDeliveryMethod> map = new HashMap<Integer, TwoFactorAuthTokenDeliveryMethod>();
	private final int value;
	private final String name;
	
	//==============STATIC ITEMS===============
	private static TwoFactorAuthTokenDeliveryMethod[] mValues;
	//==============INSTANCE===============
	/// 0
	@Constant(0)
	public static final TwoFactorAuthTokenDeliveryMethod SMS = new TwoFactorAuthTokenDeliveryMethod(0, "TextSMS");
	/// 1
	@Constant(1)
	public static final TwoFactorAuthTokenDeliveryMethod Email = new TwoFactorAuthTokenDeliveryMethod(1, "Email");

	//==============CONSTRUCTORS===============
	static{
		List<TwoFactorAuthTokenDeliveryMethod> list = new ArrayList<TwoFactorAuthTokenDeliveryMethod>();
			list.add(SMS);
			list.add(Email);
		// This must stay after the constant fields, because static initializers run in textual
		// order; moved above them, it would register nulls.
		for (TwoFactorAuthTokenDeliveryMethod e : list) map.put(e.getValue(), e);
		mValues = new TwoFactorAuthTokenDeliveryMethod[list.size()];
		list.toArray(mValues); 
	}
	/**
	 * name feeds only toString and need not match the field name. For example, SMS carries
	 * "TextSMS".
	 */
	private TwoFactorAuthTokenDeliveryMethod(int value, String name){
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
	 * Fetches an instance of TwoFactorAuthTokenDeliveryMethod based on an integer passed in.
	 * @param value Value to search for.
	 * @return Instance of TwoFactorAuthTokenDeliveryMethod represented by specified value.
	 */
	public static TwoFactorAuthTokenDeliveryMethod get(int value){
		TwoFactorAuthTokenDeliveryMethod e = map.get(value);
		// An unknown number is kept, not rejected. The name becomes "?" plus the number, so get(7)
		// prints "TwoFactorAuthTokenDeliveryMethod.?7". It is also appended to mValues.
		if (e==null){
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			e = new TwoFactorAuthTokenDeliveryMethod(value, "?" + Integer.toString(value));
			map.put(value, e);
			List<TwoFactorAuthTokenDeliveryMethod> list = new ArrayList<TwoFactorAuthTokenDeliveryMethod>();
			Collections.addAll(list, mValues);
			list.add(e);
			mValues = new TwoFactorAuthTokenDeliveryMethod[list.size()];
			list.toArray(mValues);
		}
		return e;
	}
	/**
	 * equals is not overridden, so comparison is by identity. get() returns the same instance for
	 * a repeated value.
	 */
	@Override
	public String toString() {
		return "TwoFactorAuthTokenDeliveryMethod." + name;
	}
}
