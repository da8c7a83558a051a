package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.util.SortUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ContractType class.
 */
@AsEnum
public class ContractType implements Comparable<ContractType >, Serializable {

	private static final String TAG = "ContractType";
	
	private static Map<Integer, ContractType > map = new HashMap<>();

	/**
	 * Keyed by name. Unlike the other types, get() adds created values here under their number, so
	 * valueOf("12") finds what get(12) created.
	 */
	private static Map<String, ContractType > names = new HashMap<>();
	
	/**
	 * Any contract type
	 */
	@Constant(-1)
	public static final ContractType Any;

	/**
	 * Contract type unknown.
	 */
	@Constant(0)
	public static final ContractType Unknown;

	/**
	 * Contract type option.
	 */
	@Constant(1)
	public static final ContractType Option;

	/**
	 * Contract type option call.
	 */
	@Constant(2)
	public static final ContractType OptionCall;

	/**
	 * Contract type option put.
	 */
	@Constant(3)
	public static final ContractType OptionPut;

	/**
	 * Contract type stock.
	 */
	@Constant(4)
	public static final ContractType Stock;

	/**
	 * Contract type future.
	 */
	@Constant(5)
	public static final ContractType Future;

	/**
	 * Contract type index.
	 */
	@Constant(6)
	public static final ContractType Index;

	/**
	 * Contract type synthetic.
	 */
	@Constant(7)
	public static final ContractType Synthetic;

	/**
	 * Contract type binary option.
	 */
	@Constant(8)
	public static final ContractType BinaryOption;

	/**
	 * Contract type UDS.
	 */
	@Constant(9)
	public static final ContractType UDS;

	/**
	 * Contract type fx spot.
	 */
	@Constant(10)
	public static final ContractType FXSpot;
	
	private static ContractType [] mValues;
		
	static 
	{						
		List<ContractType> mList = new ArrayList<ContractType>();
		
		// -1 value
		Any = new ContractType(-1, "ContractType");
		mList.add(Any);
		
		Unknown = new ContractType(0, "Unknown");
		mList.add(Unknown);

		Option = new ContractType(1, "Option");
		mList.add(Option);

		OptionCall = new ContractType(2, "OptionCall");
		mList.add(OptionCall);

		OptionPut = new ContractType(3, "OptionPut");
		mList.add(OptionPut);

		Stock = new ContractType(4, "Stock");
		mList.add(Stock);

		Future = new ContractType(5, "Future");
		mList.add(Future);

		Index = new ContractType(6, "Index");
		mList.add(Index);

		Synthetic = new ContractType(7, "Synthetic");
		mList.add(Synthetic);

		BinaryOption = new ContractType(8, "BinaryOption");
		mList.add(BinaryOption);

		UDS = new ContractType(9, "UDS");
		mList.add(UDS);

		FXSpot = new ContractType(10, "FXSpot");
		mList.add(FXSpot);
		
		for (ContractType t : mList)
		{
			ContractType.map.put(t.getValue(), t);
			ContractType.names.put(t.name, t);
		}
		
		ContractType.mValues = new ContractType[mList.size()];
		ContractType.mValues = mList.toArray(ContractType.mValues);		
	}

	private final int value;
	
	private final String name;
	
	private ContractType(int value, String name)
	{
		this.value = value;
		this.name = name;
	}
	
	/**
	 * Get int value.
	 * 
	 * @return The int representation of enum value.
	 */
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Get name of value.
	 * 
	 * @return
	 */
	public String name() {
		return this.name;
	}
	
	/**
	 * Get contract type from value.
	 * 
	 * @param value
	 * 
	 * @return The contract type.
	 */
	public static ContractType get(int value)
	{
		 // An unknown value is logged, created with its number as name, and added to map, names
		 // and mValues, so later lookups return this instance.
		 ContractType result = ContractType.map.get(value);
	     if (result == null)
	     {
	    	  Log.e(TAG,"get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
	    	  result = new ContractType(value, Integer.toString(value));
	    	  ContractType.map.put(value, result);
	    	  ContractType.names.put(result.name, result);
	    	  	      	 
	    	  List<ContractType> mList = new ArrayList<ContractType>();
	    	  Collections.addAll(mList, ContractType.mValues);
	    	  mList.add(result);
	    	  ContractType.mValues = new ContractType[mList.size()];
	    	  ContractType.mValues = mList.toArray(ContractType.mValues);
	     }
	     
	     return result;
	}

	/**
	 * Value of class name.
	 * 
	 * @param name
	 *            Name of static property.
	 * 
	 * @return Contract type.
	 */
	public static ContractType valueOf(String name) {
		return names.get(name);
	}
	
	/**
	 * Gets the array of enum values.
	 * 
	 * @return Array of enum values.
	 */
	public ContractType[] values() {
		return mValues;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "(" + this.getValue() + ")";
	}
	
	/**
	 * Determine if {@code type} is an option.
	 * 
	 * @param type
	 *            ContractType.
	 * 
	 * @return True if option.
	 */
	public static boolean isOption(ContractType type)
	{
	   // Compares by value, so an instance restored by deserialization still matches the
	   // constants. A null type returns false.
	   return (ContractType.Option.equals(type) || ContractType.OptionCall.equals(type) || ContractType.OptionPut.equals(type));
	}

	@Override
	public int compareTo(ContractType type) 
	{
	   // Orders by int value, the same field that equals and hashCode use. A null type throws
	   // NullPointerException.
	   return SortUtil.compare(this.getValue(),type.getValue());
	}
	
	@Override
	public boolean equals(Object o)
	{		
		// Equality is by value, so an instance restored by deserialization still equals the
		// matching constant.
		return o != null && o instanceof ContractType && this.value == ((ContractType)o).value;
	}
	
	@Override 
	public int hashCode()
	{
		// Returning the value keeps hashCode consistent with equals.
		return this.value;
	}
		
}// end of ContractType
