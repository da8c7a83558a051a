/*
 * Holds a chart's value-scale settings, two of which (decimal count and log scale) carry property
 * annotations for the configuration editor. A set of allowed options, fixed at construction,
 * decides through filterProperty which of those two properties are reported as filtered. The
 * no-argument constructor allows both.
 */
package com.mitetia.application.chart.scales;

import com.mitetia.Resource;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.NumberFormatF;
import com.mitetia.application.configuration.PropertyConfig;

import java.util.EnumSet;

public class ValueScaleConfig  extends Configurable {

	public enum AllowOptions {
		DisplayDecimals,
		LogScale
	}
	
	@PropertyConfig(description="chart_value_scale_display_decimals_descr", idx=0, name="chart_value_scale_display_decimals_name")
	@NumberFormatF(maxValue=10, minValue=0, increment=1, displayDecimals=0)
	@DefaultValue("1")
	public int DisplayDecimals=1;
	
	@PropertyConfig(description="chart_value_scale_logarithmic_descr", idx=1, name="chart_value_scale_logarithmic_name") 
	@DefaultValue("false")
	public boolean LogScale=false;
	
	/**
	 * AbbreviatedUnits and RenderScale carry no PropertyConfig or DefaultValue annotations, unlike
	 * the two fields above.
	 */
	public boolean AbbreviatedUnits=false;
	
	public boolean RenderScale=true;

	@Override
	public String configurableName() {
		return Resource.localizeString("chart_value_scale");
	}
	
	@Override
	public boolean filterProperty(String property) {
		
		// Property names are matched exactly and case-sensitively; any other name is never
		// filtered.
		if (property.equals("DisplayDecimals") && !mAllowedOptions.contains(AllowOptions.DisplayDecimals)) {
			return true;
		}
		
		if (property.equals("LogScale") && !mAllowedOptions.contains(AllowOptions.LogScale)) {
			return true;
		}

		return false;
	}
	
	private final EnumSet<AllowOptions> mAllowedOptions;
	
	public ValueScaleConfig() {
		mAllowedOptions =EnumSet.allOf(AllowOptions.class); 
	}
	
	/**
	 * The given set is stored as is, not copied, so later changes by the caller change filtering.
	 */
	public ValueScaleConfig(EnumSet<AllowOptions> allowOptions) {
		mAllowedOptions = allowOptions;
	}

	@Override
	public String configID() {
		return "ValueScaleConfig";
	}
}
