/*
 * Defines activation-type codes -1 to 17 as shared, serializable ActivationType objects looked up
 * by integer. The static block creates the nineteen constants and registers each in map and in
 * mValues in declaration order. get(int) resolves a code through map and, for an unknown code,
 * creates and registers a new instance. equals and hashCode both use the code, so two distinct
 * objects carrying the same code compare equal and hash alike.
 */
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

@AsEnum
public class ActivationType implements Serializable {
	private final static String TAG = "ActivationType";
	private final int value;
	private static Map<Integer, ActivationType> map = new HashMap<>();

	@Constant(-1)
	public static final ActivationType Undefined;

	@Constant(0)
	public static final ActivationType Immediate;

	@Constant(1)
	public static final ActivationType Hold;

	@Constant(2)
	public static final ActivationType Triggered;

	@Constant(3)
	public static final ActivationType AtOrAfterTime;

	@Constant(4)
	public static final ActivationType AtOrAboveTradeTicks;

	@Constant(5)
	public static final ActivationType AtOrBelowTradeTicks;

	@Constant(6)
	public static final ActivationType OnMarketMode;

	@Constant(7)
	public static final ActivationType TriggeredAtOrAfterTime;

	@Constant(8)
	public static final ActivationType TriggeredAtOrAboveTradeTicks;

	@Constant(9)
	public static final ActivationType TriggeredAtOrBelowTradeTicks;

	@Constant(10)
	public static final ActivationType TriggeredOnMarketMode;

	@Constant(11)
	public static final ActivationType Queue;

	@Constant(12)
	public static final ActivationType TriggeredQueue;

	@Constant(13)
	public static final ActivationType PitFilledQueue;

	@Constant(14)
	public static final ActivationType AtOrAboveTicks;

	@Constant(15)
	public static final ActivationType AtOrBelowTicks;

	@Constant(16)
	public static final ActivationType TriggeredAtOrAboveTicks;

	@Constant(17)
	public static final ActivationType TriggeredAtOrBelowTicks;


	/**
	 * Order follows creation: index 0 is Undefined (-1) and index 1 is Immediate (0), so for the
	 * declared constants an entry's index is its code plus one; codes appended later by get()
	 * break that pattern.
	 */
	private static ActivationType[] mValues;

	static {
		List<ActivationType> enumList = new ArrayList<>();
		Undefined = new ActivationType(-1);
		enumList.add(Undefined);

		Immediate = new ActivationType(0);
		enumList.add(Immediate);

		Hold = new ActivationType(1);
		enumList.add(Hold);

		Triggered = new ActivationType(2);
		enumList.add(Triggered);

		AtOrAfterTime = new ActivationType(3);
		enumList.add(AtOrAfterTime);

		AtOrAboveTradeTicks = new ActivationType(4);
		enumList.add(AtOrAboveTradeTicks);

		AtOrBelowTradeTicks = new ActivationType(5);
		enumList.add(AtOrBelowTradeTicks);

		OnMarketMode = new ActivationType(6);
		enumList.add(OnMarketMode);

		TriggeredAtOrAfterTime = new ActivationType(7);
		enumList.add(TriggeredAtOrAfterTime);

		TriggeredAtOrAboveTradeTicks = new ActivationType(8);
		enumList.add(TriggeredAtOrAboveTradeTicks);

		TriggeredAtOrBelowTradeTicks = new ActivationType(9);
		enumList.add(TriggeredAtOrBelowTradeTicks);

		TriggeredOnMarketMode = new ActivationType(10);
		enumList.add(TriggeredOnMarketMode);

		Queue = new ActivationType(11);
		enumList.add(Queue);

		TriggeredQueue = new ActivationType(12);
		enumList.add(TriggeredQueue);

		PitFilledQueue = new ActivationType(13);
		enumList.add(PitFilledQueue);

		AtOrAboveTicks = new ActivationType(14);
		enumList.add(AtOrAboveTicks);

		AtOrBelowTicks = new ActivationType(15);
		enumList.add(AtOrBelowTicks);

		TriggeredAtOrAboveTicks = new ActivationType(16);
		enumList.add(TriggeredAtOrAboveTicks);

		TriggeredAtOrBelowTicks = new ActivationType(17);
		enumList.add(TriggeredAtOrBelowTicks);

		for (ActivationType val : enumList) {
			map.put(val.getValue(), val);
		}

		mValues = new ActivationType[enumList.size()];
		enumList.toArray(mValues);
	}

	/**
	 * Private, so the static block and get() are the only places instances are created.
	 */
	private ActivationType(int value) {
		this.value = value;
	}

	public int getValue() {
		return this.value;
	}

	/**
	 * For get(14), map returns AtOrAboveTicks. For get(20) the lookup misses, so an error is
	 * logged, ActivationType(20) is built, stored under 20 and appended, taking mValues from 19 to
	 * 20 entries; later calls with 20 hit map.
	 */
	public static ActivationType get(int value) {
		ActivationType val = map.get(value);
		if(val == null) {
			Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			val = new ActivationType(value);
			map.put(value, val);
			List<ActivationType> enumList = new ArrayList<>();
			Collections.addAll(enumList, mValues);
			enumList.add(val);
			mValues = new ActivationType[enumList.size()];
			enumList.toArray(mValues);
		}
		return val;
	}


	public ActivationType[] values() {
		return mValues;
	}

	public String toString() {
		return "ActivationType(" + this.getValue() + ")";		
	}

	@Override
	public boolean equals(Object val) {
		// Compares codes only, so an ActivationType with code 2 read back through Java
		// serialization equals Triggered even though it is a different object.
		return ((val != null) && (val instanceof ActivationType) && (this.value == ((ActivationType)val).value));
	}

	@Override
	public int hashCode() {
		// Returns the code itself, which keeps it consistent with equals: objects that compare
		// equal share a hash, and -1 for Undefined is a valid hash value.
		return this.value;
	}
}
