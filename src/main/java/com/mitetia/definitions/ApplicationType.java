/*
 * Holds application-type codes 0 to 8 as nine shared ApplicationType objects. The static block
 * creates them and indexes them in map and mValues. get(int) resolves a code through map and
 * registers any unknown code as a new object, so repeated lookups of one code yield the same
 * instance.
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
public class ApplicationType {
	private final static String TAG = "ApplicationType";
	private final int value;
	private static Map<Integer, ApplicationType> map = new HashMap<Integer, ApplicationType>();

	@Constant(0)
	public static final ApplicationType Manual;

	@Constant(1)
	public static final ApplicationType ATS;

	@Constant(2)
	public static final ApplicationType Professional;

	@Constant(3)
	public static final ApplicationType NonProfessional;

	@Constant(4)
	public static final ApplicationType Desk;

	@Constant(5)
	public static final ApplicationType Wallboard;

	@Constant(6)
	public static final ApplicationType SubVendor;

	@Constant(7)
	public static final ApplicationType ATSDisplay;

	@Constant(8)
	public static final ApplicationType FinancialProfessional;


	private static ApplicationType[] mValues;

	static {
		// Temporary list that fixes the order of mValues. The constants go in by rising code, so
		// here each index equals its code: for example, mValues[4] is Desk.
		List<ApplicationType> enumList = new ArrayList<ApplicationType>();
		Manual = new ApplicationType(0);
		enumList.add(Manual);

		ATS = new ApplicationType(1);
		enumList.add(ATS);

		Professional = new ApplicationType(2);
		enumList.add(Professional);

		NonProfessional = new ApplicationType(3);
		enumList.add(NonProfessional);

		Desk = new ApplicationType(4);
		enumList.add(Desk);

		Wallboard = new ApplicationType(5);
		enumList.add(Wallboard);

		SubVendor = new ApplicationType(6);
		enumList.add(SubVendor);

		ATSDisplay = new ApplicationType(7);
		enumList.add(ATSDisplay);

		FinancialProfessional = new ApplicationType(8);
		enumList.add(FinancialProfessional);

		for (ApplicationType val : enumList) {
			map.put(val.getValue(), val);
		}

		mValues = new ApplicationType[enumList.size()];
		enumList.toArray(mValues);
	}

	/**
	 * Private, so new instances come only from the static block and get(), and both register them
	 * in map.
	 */
	private ApplicationType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * The declared codes run from 0 to 8 with no gaps, so get(9) is the first miss above them: it
	 * logs, adds ApplicationType(9) and makes mValues ten long.
	 */
	public static ApplicationType get(int value) {
		ApplicationType val = map.get(value);
		if(val == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			val = new ApplicationType(value);
			map.put(value, val);
			List<ApplicationType> enumList = new ArrayList<ApplicationType>();
			Collections.addAll(enumList, mValues);
			enumList.add(val);
			mValues = new ApplicationType[enumList.size()];
			enumList.toArray(mValues);
		}
		return val;
	}


	public ApplicationType[] values() {
		return mValues;
	}

	public String toString() {
		// For example, Professional prints as "ApplicationType(2)".
		return "ApplicationType(" + this.getValue() + ")";		
	}
}
