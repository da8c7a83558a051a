package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.Resource;
import com.mitetia.application.configuration.RequiresRole;
import com.mitetia.application.configuration.UserRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Chart type enum.
 */
@AsEnum
public class ChartType {

	private static final String TAG = "ChartTypeEn";

	/**
	 * Keyed by int value. Filled in the static block and grown by get(), so each value maps to one
	 * instance.
	 */
	private static Map<Integer, ChartType> map = new HashMap<>();

	/**
	 * Keyed by name. Only the five declared types are in it, because get() never adds to it, so
	 * valueOf returns null for a value that get() created.
	 */
	private static Map<String, ChartType> names = new HashMap<>();

	/**
	 * Bar chart type.
	 */
	@Constant(0)
	public static final ChartType Bar;

	/**
	 * Heiken ashi of chart type.
	 */
	@RequiresRole(UserRole.Standard)
	@Constant(1)
	public static final ChartType HeikenAshi;

	/**
	 * Three line break of chart type.
	 */
	@RequiresRole(UserRole.NotAllowed)
	@Constant(2)
	public static final ChartType ThreeLineBreak;

	/**
	 * Renko chart type.
	 */
	@RequiresRole(UserRole.Standard)
	@Constant(3)
	public static final ChartType Renko;

	/**
	 * Point and Figure type.
	 */
	@RequiresRole(UserRole.Standard)
	@Constant(4)
	public static final ChartType PointAndFigure;

	/**
	 * Holds the types in declaration order. get() replaces it with a longer copy, so an array
	 * already returned by values() does not change.
	 */
	private static ChartType[] mValues;

	static {
		List<ChartType> mList = new ArrayList<ChartType>();

		Bar = new ChartType(0, "Bar", "charttype_bar", "charttype_bar_abbr");
		mList.add(Bar);

		HeikenAshi = new ChartType(1, "HeikenAshi",
				"charttype_heikenashi", "charttype_heikenashi_abbr");
		mList.add(HeikenAshi);

		ThreeLineBreak = new ChartType(2, "ThreeLineBreak",
				"charttype_threelinebreak", "charttype_threelinebreak_abbr");
		mList.add(ThreeLineBreak);

		Renko = new ChartType(3, "Renko", "charttype_renko", "charttype_renko_abbr");
		mList.add(Renko);

		PointAndFigure = new ChartType(4, "PointAndFigure",
				"charttype_pointandfigure", "charttype_pointandfigure_abbr");
		mList.add(PointAndFigure);

		// Runs after every constant is built, so neither map ever holds a null entry.
		for (ChartType t : mList)
		{
			map.put(t.getValue(), t);
			names.put(t.name, t);
		}

		mValues = new ChartType[mList.size()];
		mValues = mList.toArray(mValues);
	}

	private final int value;

	private final String name;

	private final String descr_loc;

	private final String abbrDescr_loc;

	/**
	 * Chart type
	 * 
	 * @param value
	 *            Value for enumeration.
	 * @param name
	 *            Name of enumeration value. <em>MUST</em>
	 *            match static property name.
	 * 
	 * @param descr_loc
	 *            loc.string description of value.
	 * @param abbrDescr_loc
	 *            loc.string abbreviated description of value.
	 */
	private ChartType(int value, String name, String descr_loc,
			String abbrDescr_loc) {
		this.value = value;
		this.name = name;
		this.descr_loc = descr_loc;
		this.abbrDescr_loc = abbrDescr_loc;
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
	 * Gets localized description.
	 * 
	 * @return
	 */
	public String getDescription() {
		// descr_loc is null only for types created by get(), so their description is the number,
		// e.g. "7".
		if (this.descr_loc != null)
			return Resource.localizeString(this.descr_loc);

		// unknown, default to value string
		return Integer.toString(this.value);
	}

	/**
	 * Gets localized abbreviated description.
	 * 
	 * @return
	 */
	public String getDescriptionAbbr() {
		if (this.abbrDescr_loc != null)
			return Resource.localizeString(this.abbrDescr_loc);

		// unknown, default to value string
		return Integer.toString(this.value);
	}

	/**
	 * Value of class name.
	 * 
	 * @param name
	 *            Name of static property.
	 * 
	 * @return Chart type.
	 */
	public static ChartType valueOf(String name) {
		return names.get(name);
	}

	/**
	 * Gets ChartType enum value created and added if non existent.
	 * 
	 * @param value
	 *            int value.
	 * 
	 * @return ChartType enum value.
	 */
	public static ChartType get(int value) {
		// An unknown value is logged, given its number as name and no descriptions, and cached.
		// Later calls with that value return the same instance.
		ChartType result = map.get(value);
		// non existent value
		if (result == null) {
			Log.e(TAG,"get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
			result = new ChartType(value, Integer.toString(value), null, null);
			map.put(value, result);

			List<ChartType> mList = new ArrayList<ChartType>();
			Collections.addAll(mList, mValues);
			mList.add(result);
			mValues = new ChartType[mList.size()];
			mValues = mList.toArray(mValues);
		}

		return result;
	}

	/**
	 * Gets the array of enum values.
	 * 
	 * @return Array of enum values.
	 */
	public ChartType[] values() {
		return mValues;
	}

	@Override
	public String toString() {
		// Prints the "ChartTypeEn" prefix rather than the class name, e.g. "ChartTypeEn(3)" for
		// Renko.
		return "ChartTypeEn(" + this.getValue() + ")";
	}
}// end of ChartType enum
