/*
 * Maps integer price-type codes from -1 to 17 to shared PriceType instances, with lookup by code
 * through get and by name through valueOf. The static block builds the constants and fills map,
 * names and the mValues array. Instances are Serializable and compare equal by code, so a copy
 * made by deserialization matches the constant with the same code. isLimit and isStop use that
 * code to group related price types.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.Resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Object for the enum PriceType
 *  
 */
@AsEnum
public class PriceType implements Serializable {
    private static final String TAG = "PriceType";
    private static Map<Integer, PriceType> map = new HashMap<Integer, PriceType>();
    /**
     * Keyed by the name text passed to the constructor, which matches each constant's field name;
     * only the static block writes to it.
     */
    private static Map<String, PriceType> names = new HashMap<String, PriceType>();

	private final int value;
	/**
	 * Same text as the field name for constants; for codes added by get it is the decimal code,
	 * such as "42".
	 */
	private final String name;
	private final String descr_loc;
    /**
     * Undefined uses -1, so code 0 is a real type (Market) rather than an empty value.
     */
    @Constant(-1) public static final PriceType Undefined;
    @Constant(0) public static final PriceType Market;
    @Constant(1) public static final PriceType Limit;
    @Constant(2) public static final PriceType StopMarket;
    @Constant(3) public static final PriceType StopLimit;
    @Constant(4) public static final PriceType OvernightPosition;
    @Constant(5) public static final PriceType Pit;
    @Constant(6) public static final PriceType MarketIfTouched;
    @Constant(7) public static final PriceType StopSameLimit;
    @Constant(8) public static final PriceType Join;
    @Constant(9) public static final PriceType Hit;
    @Constant(10) public static final PriceType BackOfficePosition;
    @Constant(11) public static final PriceType SyntheticMarket;
    @Constant(12) public static final PriceType SyntheticLimit;
    @Constant(13) public static final PriceType SyntheticStopMarket;
    @Constant(14) public static final PriceType SyntheticStopLimit;
    @Constant(15) public static final PriceType RFQ;
    @Constant(16) public static final PriceType Flatten;
    @Constant(17) public static final PriceType Import;
    private static PriceType[] mValues;
	static {
    	List<PriceType> values = new ArrayList<PriceType>();
		Undefined = new PriceType(-1, "Undefined", "pricetype_undefined");
		values.add(Undefined);
		Market = new PriceType(0, "Market", "pricetype_market");
		values.add(Market);
		Limit = new PriceType(1, "Limit", "pricetype_limit");
		values.add(Limit);
		StopMarket = new PriceType(2, "StopMarket", "pricetype_stopmarket");
		values.add(StopMarket);
		StopLimit = new PriceType(3, "StopLimit", "pricetype_stoplimit");
		values.add(StopLimit);
		OvernightPosition = new PriceType(4, "OvernightPosition", "pricetype_overnightposition");
		values.add(OvernightPosition);
		Pit = new PriceType(5, "Pit", "pricetype_pit");
		values.add(Pit);
		MarketIfTouched = new PriceType(6, "MarketIfTouched", "pricetype_marketiftouched");
		values.add(MarketIfTouched);
		StopSameLimit = new PriceType(7, "StopSameLimit", "pricetype_stopsamelimit");
		values.add(StopSameLimit);
		Join = new PriceType(8, "Join", "pricetype_join");
		values.add(Join);
		Hit = new PriceType(9, "Hit", "pricetype_hit");
		values.add(Hit);
		BackOfficePosition = new PriceType(10, "BackOfficePosition", "pricetype_backofficeposition");
		values.add(BackOfficePosition);
		SyntheticMarket = new PriceType(11, "SyntheticMarket", "pricetype_syntheticmarket");
		values.add(SyntheticMarket);
		SyntheticLimit = new PriceType(12, "SyntheticLimit", "pricetype_syntheticlimit");
		values.add(SyntheticLimit);
		SyntheticStopMarket = new PriceType(13, "SyntheticStopMarket", "pricetype_syntheticstopmarket");
		values.add(SyntheticStopMarket);
		SyntheticStopLimit = new PriceType(14, "SyntheticStopLimit", "pricetype_syntheticstoplimit");
		values.add(SyntheticStopLimit);
		RFQ = new PriceType(15, "RFQ", "pricetype_rfq");
		values.add(RFQ);
		Flatten = new PriceType(16, "Flatten", "pricetype_flatten");
		values.add(Flatten);
		Import = new PriceType(17, "Import", "pricetype_import");
		values.add(Import);
		for (PriceType v : values) {
			map.put(v.getValue(), v);
			names.put(v.name(), v);
		}
		mValues = new PriceType[values.size()];
		values.toArray(mValues);
	}

	private PriceType(int value, String name, String descr_loc)
	{
		this.value = value;
		this.name = name;
		this.descr_loc = descr_loc;
	}
	
	public int getValue()
	{
		return value;
	}

	public String name()
	{
		return name;
	}

	public String getDescription()
	{
		if (descr_loc != null) {
			return Resource.localizeString(descr_loc);
		}
		return Integer.toString(value);
	}
	
    public static PriceType get(int value) {
    	PriceType ret = map.get(value);
    	if (ret == null) {
        	Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
    		// The new instance goes into map and mValues but not into names, so valueOf("42")
    		// still returns null after get(42).
    		ret = new PriceType(value, Integer.toString(value), null);
    		map.put(value, ret);
    		List<PriceType> values = new ArrayList<PriceType>();
    		Collections.addAll(values, mValues);
    		values.add(ret);
    		mValues = new PriceType[values.size()];
    		values.toArray(mValues);
    	}
    	return ret;
    }

    /**
     * Exact, case-sensitive match on the names map; an unknown or null name returns null rather
     * than throwing.
     */
    public static PriceType valueOf(String name) {
    	return names.get(name);
    }
    
    public PriceType[] values() {
    	return mValues;
    }
    
	/**
	 * Compares codes rather than references, so this also holds for deserialized copies; true only
	 * for Limit (1) and MarketIfTouched (6).
	 */
	public boolean isLimit() {
		return (value == Limit.value || value == PriceType.MarketIfTouched.value);
	}

	/**
	 * True only for codes 2, 3 and 7: StopMarket, StopLimit and StopSameLimit. SyntheticStopMarket
	 * and SyntheticStopLimit are not counted.
	 */
	public boolean isStop() {
		return (value == PriceType.StopLimit.value || value == PriceType.StopMarket.value || value == PriceType.StopSameLimit.value);
	}
	
	public String toString() {
		return "PriceType(" + getValue() + ")";
	}
	
	/**
	 * Overridden together with hashCode so both depend only on value; a PriceType used as a
	 * HashMap key still matches after serialization.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof PriceType))
			return false;
		return this.value == ((PriceType)o).value;
	}
	
	@Override
	public int hashCode() {
		// The code itself is the hash, so Undefined hashes to -1 and Market to 0.
		return this.value;
	}
}
