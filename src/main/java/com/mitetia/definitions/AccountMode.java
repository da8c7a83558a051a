/*
 * Gives each integer account-mode code from -1 to 4 a single shared AccountMode object, created in
 * the static block and found by get(int). The static block fills map and mValues from the same
 * list, and get() registers any unseen code in both, so one code always yields one object.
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
public class AccountMode {
	private final static String TAG = "AccountMode";
	private final int value;
	/**
	 * Declared above the static block on purpose: static initializers run in text order, and map
	 * must exist before the block calls put.
	 */
	private static Map<Integer, AccountMode> map = new HashMap<Integer, AccountMode>();

	@Constant(-1)
	public static final AccountMode Unknown;

	@Constant(0)
	public static final AccountMode ByMarket;

	@Constant(1)
	public static final AccountMode ByContract;

	@Constant(2)
	public static final AccountMode ByAccount;

	@Constant(3)
	public static final AccountMode ByAccountDay;

	@Constant(4)
	public static final AccountMode ByPortfolio;


	private static AccountMode[] mValues;

	static {
		List<AccountMode> enumList = new ArrayList<AccountMode>();
		Unknown = new AccountMode(-1);
		enumList.add(Unknown);

		ByMarket = new AccountMode(0);
		enumList.add(ByMarket);

		ByContract = new AccountMode(1);
		enumList.add(ByContract);

		ByAccount = new AccountMode(2);
		enumList.add(ByAccount);

		ByAccountDay = new AccountMode(3);
		enumList.add(ByAccountDay);

		ByPortfolio = new AccountMode(4);
		enumList.add(ByPortfolio);

		for (AccountMode val : enumList) {
			map.put(val.getValue(), val);
		}

		mValues = new AccountMode[enumList.size()];
		enumList.toArray(mValues);
	}

	AccountMode(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Example: get(3) returns ByAccountDay. get(9) logs, builds AccountMode(9) and appends it, so
	 * mValues grows from 6 to 7 entries, and a later get(9) returns that object without logging.
	 */
	public static AccountMode get(int value) {
		AccountMode val = map.get(value);
		if(val == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			val = new AccountMode(value);
			map.put(value, val);
			List<AccountMode> enumList = new ArrayList<AccountMode>();
			Collections.addAll(enumList, mValues);
			enumList.add(val);
			mValues = new AccountMode[enumList.size()];
			enumList.toArray(mValues);
		}
		return val;
	}


	public AccountMode[] values() {
		return mValues;
	}

	public String toString() {
		return "AccountMode(" + this.getValue() + ")";		
	}
}
