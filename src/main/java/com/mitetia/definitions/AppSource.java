/*
 * Enumerates application-source codes -1 to 19 as shared AppSource objects. The static block
 * creates the twenty-one constants, fills map by code and fills mValues in creation order.
 * get(int) returns the registered object or, for an unknown code, logs it and registers a new one,
 * so later lookups and values() include it.
 */
package com.mitetia.definitions;

import com.mitetia.APIName;
import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@APIName("Application")
@AsEnum
public class AppSource {
	private final static String TAG = "AppSource";
	private final int value;
	/**
	 * Keyed by code. It must be initialized before the static block runs, and its position above
	 * the block guarantees that.
	 */
	private static Map<Integer, AppSource> map = new HashMap<Integer, AppSource>();

	@Constant(-1)
	public static final AppSource None;

	@Constant(0)
	public static final AppSource API;

	@Constant(1)
	public static final AppSource UserHandler;

	@Constant(2)
	public static final AppSource AccountHandler;

	@Constant(3)
	public static final AppSource ExchangeHandler;

	@Constant(4)
	public static final AppSource RemoteDataHandler;

	@Constant(5)
	public static final AppSource AccountLoader;

	@Constant(6)
	public static final AppSource DataImportHandler;

	@Constant(7)
	public static final AppSource LicenseHandler;

	@Constant(8)
	public static final AppSource ExchangeMaster;

	@Constant(9)
	public static final AppSource NewsHandler;

	@Constant(10)
	public static final AppSource Website;

	@Constant(11)
	public static final AppSource SelfReg;

	@Constant(12)
	public static final AppSource LetItTrade;

	@Constant(13)
	public static final AppSource Simulator;

	@Constant(14)
	public static final AppSource ChartServer;

	@Constant(15)
	public static final AppSource Billing;

	@Constant(16)
	public static final AppSource DataExport;

	@Constant(17)
	public static final AppSource SkewHandler;

	@Constant(18)
	public static final AppSource DataExtract;

	@Constant(19)
	public static final AppSource AutomationHandler;


	/**
	 * Holds twenty-one entries after class initialization, None first and AutomationHandler last;
	 * each unknown code passed to get() adds one more at the end.
	 */
	private static AppSource[] mValues;

	static {
		List<AppSource> enumList = new ArrayList<AppSource>();
		None = new AppSource(-1);
		enumList.add(None);

		API = new AppSource(0);
		enumList.add(API);

		UserHandler = new AppSource(1);
		enumList.add(UserHandler);

		AccountHandler = new AppSource(2);
		enumList.add(AccountHandler);

		ExchangeHandler = new AppSource(3);
		enumList.add(ExchangeHandler);

		RemoteDataHandler = new AppSource(4);
		enumList.add(RemoteDataHandler);

		AccountLoader = new AppSource(5);
		enumList.add(AccountLoader);

		DataImportHandler = new AppSource(6);
		enumList.add(DataImportHandler);

		LicenseHandler = new AppSource(7);
		enumList.add(LicenseHandler);

		ExchangeMaster = new AppSource(8);
		enumList.add(ExchangeMaster);

		NewsHandler = new AppSource(9);
		enumList.add(NewsHandler);

		Website = new AppSource(10);
		enumList.add(Website);

		SelfReg = new AppSource(11);
		enumList.add(SelfReg);

		LetItTrade = new AppSource(12);
		enumList.add(LetItTrade);

		Simulator = new AppSource(13);
		enumList.add(Simulator);

		ChartServer = new AppSource(14);
		enumList.add(ChartServer);

		Billing = new AppSource(15);
		enumList.add(Billing);

		DataExport = new AppSource(16);
		enumList.add(DataExport);

		SkewHandler = new AppSource(17);
		enumList.add(SkewHandler);

		DataExtract = new AppSource(18);
		enumList.add(DataExtract);

		AutomationHandler = new AppSource(19);
		enumList.add(AutomationHandler);

		for (AppSource val : enumList) {
			map.put(val.getValue(), val);
		}

		mValues = new AppSource[enumList.size()];
		enumList.toArray(mValues);
	}

	/**
	 * Package-private: an AppSource built directly by other code in this package is not in map,
	 * and because equals is not overridden it compares unequal to the registered object with the
	 * same code.
	 */
	AppSource(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * Example: get(10) returns Website. get(25) misses map, logs, stores AppSource(25) under 25,
	 * and rebuilds mValues by copying the 21 current entries plus the new one into a 22-element
	 * array.
	 */
	public static AppSource get(int value) {
		AppSource val = map.get(value);
		if(val == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			val = new AppSource(value);
			map.put(value, val);
			List<AppSource> enumList = new ArrayList<AppSource>();
			Collections.addAll(enumList, mValues);
			enumList.add(val);
			mValues = new AppSource[enumList.size()];
			enumList.toArray(mValues);
		}
		return val;
	}


	public AppSource[] values() {
		return mValues;
	}

	public String toString() {
		// Shows only the code, for example "AppSource(13)" for Simulator; no constant names are
		// stored.
		return "AppSource(" + this.getValue() + ")";		
	}
}
