package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Contract months as bit flags.
 * 
 * <p>
 * Note: each month is a single flag bit; combinations are expressed as sets
 * converted to and from flags with {@link #fromFlags(int)} and
 * {@link #toFlags(Set)}.
 */
@AsEnum
public class ContractMonths {

	private static final String TAG = "ContractMonths";
	
	/**
	 * Keyed by single-month flag. get() adds any other value here, including combinations.
	 */
	private static Map<Integer, ContractMonths> map = new HashMap<>();

	private static Map<String, ContractMonths> names = new HashMap<>();

	/**
	 * January
	 */
	@Constant(1)
	public static final ContractMonths Jan;

	/**
	 * February
	 */
	@Constant(2)
	public static final ContractMonths Feb;

	/**
	 * March
	 */
	@Constant(4)
	public static final ContractMonths Mar;

	/**
	 * April
	 */
	@Constant(8)
	public static final ContractMonths Apr;

	/**
	 * May
	 */
	@Constant(16)
	public static final ContractMonths May;

	/**
	 * June
	 */
	@Constant(32)
	public static final ContractMonths Jun;

	/**
	 * July
	 */
	@Constant(64)
	public static final ContractMonths Jul;

	/**
	 * August
	 */
	@Constant(128)
	public static final ContractMonths Aug;

	/**
	 * September
	 */
	@Constant(256)
	public static final ContractMonths Sep;

	/**
	 * October
	 */
	@Constant(512)
	public static final ContractMonths Oct;

	/**
	 * November
	 */
	@Constant(1024)
	public static final ContractMonths Nov;

	/**
	 * December
	 */
	@Constant(2048)
	public static final ContractMonths Dec;

	/**
	 * Months in calendar order, and fromFlags tests the named months. Values created by get() are
	 * appended here.
	 */
	private static ContractMonths[] mValues;

	static {
		List<ContractMonths> mList = new ArrayList<ContractMonths>();

		// Each month shifts the flag one bit left, so Jan is 1, Feb is 2, Mar is 4, through Dec at
		// 2048 (1 << 11). Each month owns one bit, matching its @Constant.
		long flag = 0x01;
		Jan = new ContractMonths((int) flag,"Jan");
		mList.add(Jan);

		Feb = new ContractMonths((int) (flag <<= 1),"Feb");
		mList.add(Feb);

		Mar = new ContractMonths((int) (flag <<= 1),"Mar");
		mList.add(Mar);

		Apr = new ContractMonths((int) (flag <<= 1),"Apr");
		mList.add(Apr);

		May = new ContractMonths((int) (flag <<= 1),"May");
		mList.add(May);

		Jun = new ContractMonths((int) (flag <<= 1),"Jun");
		mList.add(Jun);

		Jul = new ContractMonths((int) (flag <<= 1),"Jul");
		mList.add(Jul);

		Aug = new ContractMonths((int) (flag <<= 1),"Aug");
		mList.add(Aug);

		Sep = new ContractMonths((int) (flag <<= 1),"Sep");
		mList.add(Sep);

		Oct = new ContractMonths((int) (flag <<= 1),"Oct");
		mList.add(Oct);

		Nov = new ContractMonths((int) (flag <<= 1),"Nov");
		mList.add(Nov);

		Dec = new ContractMonths((int) (flag <<= 1),"Dec");
		mList.add(Dec);
		
		for (ContractMonths t : mList)
		{
			map.put(t.getValue(), t);
			names.put(t.name, t);
		}

		mValues = new ContractMonths[mList.size()];
		mValues = mList.toArray(mValues);
				
		// These are assigned last because fromFlags reads mValues, which must already be filled.
		None = Collections.emptySet();		
		// The twelve values share no bits, so their sum equals their OR: 4095 (0xFFF). All
		// therefore holds the twelve months.
		All = fromFlags(Jan.getValue() + Feb.getValue() + Mar.getValue() 
					+ Apr.getValue() + May.getValue() + Jun.getValue() + Jul.getValue() 
					+ Aug.getValue() + Sep.getValue() + Oct.getValue() + Nov.getValue() + Dec.getValue());
	}

	private final int value;

	private final String name;
	
	/**
	 * Contract months.
	 * 
	 * @param value
	 *            Value for enumeration.
	 * @param name
	 *            Name of enumeration value. <em>MUST</em>
	 *            match static property name.
	 */
	private ContractMonths(int value, String name) {
		this.value = value;
		this.name = name;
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
	 * Get int value.
	 * 
	 * @return The int representation of enum value.
	 */
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Value of class name.
	 * 
	 * @param name
	 *            Name of static property.
	 * 
	 * @return Contract month.
	 */
	public static ContractMonths valueOf(String name) {
		return names.get(name);
	}	

	/**
	 * Gets ContractMonths enum value created and added if non existent.
	 * 
	 * @param value
	 *            int value.
	 * 
	 * @return ContractMonths enum value.
	 */
	public static ContractMonths get(int value) {
		// A combined value such as Mar|Jun = 36 is not in the map, so it is created, logged and
		// appended to mValues. fromFlags skips it, as it is not one of the named months.
		ContractMonths result = map.get(value);
		// non existent value
		if (result == null) {
			Log.e(TAG,"get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			result = new ContractMonths(value, Integer.toString(value));
			map.put(value, result);

			List<ContractMonths> mList = new ArrayList<ContractMonths>();
			Collections.addAll(mList, mValues);
			mList.add(result);
			mValues = new ContractMonths[mList.size()];
			mValues = mList.toArray(mValues);
		}

		return result;
	}

	/**
	 * Gets the months whose flags are set in this value.
	 * 
	 * @return Array of months.
	 */
	public ContractMonths[] values() {		
		// Tests each month bit in calendar order. For example, 36 gives [Mar, Jun] and 0 gives an
		// empty array. Bits above Dec are ignored.
		List<ContractMonths> mList = new ArrayList<ContractMonths>();
	
		if ((this.value & Jan.value) == Jan.value)
			mList.add(Jan);
		if ((this.value & Feb.value) == Feb.value)
			mList.add(Feb);
		if ((this.value & Mar.value) == Mar.value)
			mList.add(Mar);
		if ((this.value & Apr.value) == Apr.value)
			mList.add(Apr);
		if ((this.value & May.value) == May.value)
			mList.add(May);
		if ((this.value & Jun.value) == Jun.value)
			mList.add(Jun);
		if ((this.value & Jul.value) == Jul.value)
			mList.add(Jul);
		if ((this.value & Aug.value) == Aug.value)
			mList.add(Aug);
		if ((this.value & Sep.value) == Sep.value)
			mList.add(Sep);
		if ((this.value & Oct.value) == Oct.value)
			mList.add(Oct);
		if ((this.value & Nov.value) == Nov.value)
			mList.add(Nov);
		if ((this.value & Dec.value) == Dec.value)
			mList.add(Dec);

		return mList.toArray(new ContractMonths[0]);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + "(" + this.getValue() + ")";
	}
	
	/**
	 * No months.
	 */
	public static final Set<ContractMonths> None;

	/**
	 * All months.	
	 */
	public static final Set<ContractMonths> All;
	
	/**
	 * Get this set of months from flags.
	 *
	 * @param flags Flags for intended set.
	 * @return
	 */
	public static Set<ContractMonths> fromFlags(int flags)
	{
 	    // Returns a new unordered HashSet. For example, flags 5 gives {Jan, Mar}, and flags 0
 	    // gives an empty set. Bits with no matching entry are ignored.
 	    ContractMonths contractMonth;
	    Set<ContractMonths> contractMonths = new HashSet<>();
	    Iterator<ContractMonths> iterValues = Arrays.asList(mValues).iterator();
	    	    
	    while (iterValues.hasNext()) 
	    {  	  
	        contractMonth = iterValues.next();
	        
            if (names.get(contractMonth.name()) == contractMonth
                    && (contractMonth.getValue() & flags) == contractMonth.getValue())
            {
                contractMonths.add(contractMonth);
            }
	    }
	    
	    return contractMonths;
	}
	
	/**
	 * Convert set of contract months into flags.
	 * 
	 * @param contractMonths Set of contract months.
	 * @return Flags for the set. 
	 */
	public static int toFlags(Set<ContractMonths> contractMonths)
	{
	      // ORs each month's bit. For example, {Jan, Mar} gives 5 and an empty set gives 0. A null
	      // set throws NullPointerException.
	      int flags = 0x00;	      
	      Iterator<ContractMonths> iterContractMonths = contractMonths.iterator();
	      ContractMonths contractMonth;
	      
	      while (iterContractMonths.hasNext()) 
	      {
	    	 contractMonth = iterContractMonths.next();  
	         flags |= contractMonth.getValue();
	      }
	      
	      return flags;
    }
		
}// end of ContractMonths
