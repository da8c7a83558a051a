/*
 * Price inputs a study can read from a bar, each with a numeric value and a resource key that
 * getDescription localizes. A static map, filled once when the class loads, lets get turn a number
 * back into its constant. get returns null for a number no constant carries, such as 7.
 */
package com.mitetia.application.chart.studies.computations;

import com.mitetia.Resource;
import com.mitetia.application.configuration.IEnum;

import java.util.HashMap;
import java.util.Map;

public enum MAPriceType implements IEnum
{
	Closing(0, "mapricetype_closing"),
	Typical(1, "mapricetype_typical"),
	Average(2, "mapricetype_average"),
	Weighted(3, "mapricetype_weighted"),
	Opening(4, "mapricetype_opening"),
	High(5, "mapricetype_high"),
	Low(6, "mapricetype_low");

	MAPriceType(int value, String strId)
	{
        this.value = value;
		this.descr_loc = strId;
    }
	
	private final int value;
	private final String descr_loc;
	
    /**
     * Get enum value.
     */
    @Override
	public int getValue()
	{
    	return value;
    }
    
    /**
     * Get display name for enum.
     */
    @Override
	public String getDescription()
	{
		return Resource.localizeString(descr_loc);
    }
    
    private static Map<Integer, MAPriceType> map = new HashMap<>();
	static
	{
		for (MAPriceType val : MAPriceType.values()) map.put(val.getValue(), val);
	}
	
	/**
	 * Get enum based on it's value.
	 */ 
	public static MAPriceType get(int value)
	{
		return map.get(value);
	}
}
