/*
 * Keeps account-status codes 0 to 8, each tied to one shared AccountStatus instance. The static
 * block builds the nine constants, indexes them by code in map and copies them in order into
 * mValues. get(int) reads map and, for a code it has never seen, logs it and registers a new
 * instance, so values() afterwards also reports it.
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
public class AccountStatus {
	private final static String TAG = "AccountStatus";
	private final int value;
	private static Map<Integer, AccountStatus> map = new HashMap<Integer, AccountStatus>();

	@Constant(0)
	public static final AccountStatus Unknown;

	@Constant(1)
	public static final AccountStatus Blocked;

	@Constant(2)
	public static final AccountStatus OK;

	@Constant(3)
	public static final AccountStatus Unrestricted;

	@Constant(4)
	public static final AccountStatus Deleted;

	@Constant(5)
	public static final AccountStatus Disabled;

	@Constant(6)
	public static final AccountStatus OutsideActiveTime;

	@Constant(7)
	public static final AccountStatus NotAccessible;

	@Constant(8)
	public static final AccountStatus PitTradesOnly;


	private static AccountStatus[] mValues;

	static {
		List<AccountStatus> enumList = new ArrayList<>();
		Unknown = new AccountStatus(0);
		enumList.add(Unknown);

		Blocked = new AccountStatus(1);
		enumList.add(Blocked);

		OK = new AccountStatus(2);
		enumList.add(OK);

		Unrestricted = new AccountStatus(3);
		enumList.add(Unrestricted);

		Deleted = new AccountStatus(4);
		enumList.add(Deleted);

		Disabled = new AccountStatus(5);
		enumList.add(Disabled);

		OutsideActiveTime = new AccountStatus(6);
		enumList.add(OutsideActiveTime);

		NotAccessible = new AccountStatus(7);
		enumList.add(NotAccessible);

		PitTradesOnly = new AccountStatus(8);
		enumList.add(PitTradesOnly);

		for (AccountStatus val : enumList) {
			map.put(val.getValue(), val);
		}

		mValues = new AccountStatus[enumList.size()];
		enumList.toArray(mValues);
	}

	AccountStatus(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * An unknown code such as 12 is not rejected: the new AccountStatus(12) goes into map and onto
	 * the end of a rebuilt mValues.
	 */
	public static AccountStatus get(int value) {
		AccountStatus val = map.get(value);
		if(val == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			val = new AccountStatus(value);
			map.put(value, val);
			List<AccountStatus> enumList = new ArrayList<>();
			Collections.addAll(enumList, mValues);
			enumList.add(val);
			mValues = new AccountStatus[enumList.size()];
			enumList.toArray(mValues);
		}
		return val;
	}


	/**
	 * Returns the shared array itself; after get() adds a code, mValues points to a new, longer
	 * array, while a reference taken earlier keeps the old entries.
	 */
	public AccountStatus[] values() {
		return mValues;
	}

	public String toString() {
		return "AccountStatus(" + this.getValue() + ")";		
	}
}
