/*
 * Holds a chart's general settings: colour overrides, net-change and highlight toggles, summaries,
 * and a nested time-scale configuration. Fields are grouped by Category into interface and display
 * sections and ordered by idx from 0 to 8. isEnabled ties the two colour pickers to
 * OverrideChartColors, so the colours are only editable while the override is on.
 */
package com.mitetia.application.chart.settings;

import com.mitetia.Resource;
import com.mitetia.application.chart.scales.TimeScale;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.IncludeConfig;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.Serialize;
import com.mitetia.util.ColorUtil;

@Category(value="chart_general_settings")
public class ChartGeneralSettings extends Configurable {
	
	@Category(value="chart_general_interface_category")
	@PropertyConfig(description="chart_override_chart_colors_descr", name="chart_override_chart_colors", idx=0)
	@DefaultValue("false")
	public boolean OverrideChartColors=false;
	
	@Category(value="chart_general_interface_category")
	@PropertyConfig(description="general_backgroundcolor_descr",editor=EditorType.ColorPicker, name="general_backgroundcolor_name", idx=1)
	@DefaultValue("#FFFFFF")
    @Serialize(value=Serialize.As.Color)
	public int BackgroundColor=ColorUtil.rgb(255, 255, 255); 
	
	@Category(value="chart_general_interface_category")
	@PropertyConfig(description="general_gridlinecolor_descr",editor=EditorType.ColorPicker, name="general_gridlinecolor_name", idx=2)
	@DefaultValue("#D3D3D3")
    @Serialize(value=Serialize.As.Color)
	public int GridLineColor=ColorUtil.rgb(211,211,211);
	
	@Category(value="chart_general_display_category")
	@PropertyConfig(description="empty", name="general_dislpaynetchange_name", idx=3)
	@DefaultValue("true")
	public boolean DisplayNetChange=true;
	
	@Category(value="chart_general_display_category")
	@PropertyConfig(description="empty", name="general_dislpaynetchangepercent_name", idx=4)
	@DefaultValue("false")
	public boolean DisplayNetChangePercent=false;
	
	@Category(value="chart_general_display_category")
	@PropertyConfig(description="general_highlightlasttrade_descr", name="general_highlightlasttrade_name", idx=5)
	@DefaultValue("true")
	public boolean highlightLastTrade=true;
	
	@Category(value="chart_general_display_category")
	@PropertyConfig(description="general_highlighttradedays_descr", name="general_highlighttradedays_name", idx=6)
	@DefaultValue("true")
	public boolean highlightTradeDays=true;
	
	@Category(value="chart_general_display_category")
	@PropertyConfig(description="general_display_summaries_descr", name="general_display_summaries_name", idx=7)
	@DefaultValue("true")
	public boolean DisplaySummaries=true;
	
	@IncludeConfig(idx=8)
	@Category(value="chart_time_scale")
	public final TimeScale.TimeScaleConfig TimeScaleConfig=new TimeScale.TimeScaleConfig();
	
	@Override
	public String configurableName() {
		return Resource.localizeString("chart_general_settings");
	}
	
	@Override
	public boolean isEnabled(String property) {
		// Names are compared ignoring case, and every property other than the two colours is
		// reported enabled. Example: with OverrideChartColors false, isEnabled("gridlinecolor")
		// returns false.
		if (property.equalsIgnoreCase("BackgroundColor") && !OverrideChartColors) {
			return false;
		}
		
		if (property.equalsIgnoreCase("GridLineColor") && !OverrideChartColors) {
			return false;
		}
		return true;
	}
	
	@Override
	public String configID() {
		return "GeneralSettings";
	}
}
