/*
 * Groups a chart's account display settings: when working orders, fills and the average fill price
 * are shown. Each setting is an enum implementing IEnum, whose integer value and localized
 * description come from per-constant fields. Each enum keeps a static map so get can turn a stored
 * integer back into its constant.
 */
package com.mitetia.application.chart.settings;

import com.mitetia.Resource;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.IEnum;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.Summary;

import java.util.HashMap;
import java.util.Map;

@Category(value="chart_account_settings")
public class AccountSettings extends Configurable {
	
	@PropertyConfig(description="account_display_working_descr", name="account_display_working", idx=0)
	@DefaultValue("Trading")
	public DisplayOrdersWhen DisplayWorkingOrders=DisplayOrdersWhen.Trading;
	
	@DefaultValue("Trading")
	@PropertyConfig(description="account_display_fills_descr", name="account_display_fills", idx=1)
	public DisplayWhen DisplayFills=DisplayWhen.Trading;
	
	@DefaultValue("Trading")
	@PropertyConfig(description="account_highlight_average_fill_price_descr", name="account_highlight_average_fill_price", idx=2)
	public DisplayWhen DisplayAverageFillPrice=DisplayWhen.Trading;

	@Override
	public String configurableName() {
		return Resource.localizeString("chart_account_settings");
	}
	
	@Override
	public String configID() {
		return "Account";
	}

	/**
	 * Values run 0 to 2 (Never, Trading, Always), so Trading is 1 here but 0 in DisplayOrdersWhen;
	 * the two enums' integers are not interchangeable.
	 */
	public enum DisplayWhen implements IEnum {
		@Summary("account_display_when_never")
		Never(0,"account_display_when_never"),
		@Summary("account_display_when_trading")
		Trading(1,"account_display_when_trading"),
		@Summary("account_display_when_always")
		Always(2,"account_display_when_always");
		
		private final int value;
		private final String descr_loc;
		DisplayWhen(int value, String descr) {
			this.value = value;
			this.descr_loc = descr;
		}
		
		@Override
		public int getValue() {
			return value;
		}

		@Override
		public String getDescription() {
			return Resource.localizeString(descr_loc);
		}
		
		private static Map<Integer, DisplayWhen> map = new HashMap<Integer, DisplayWhen>();
		
		static {
			for (DisplayWhen v : DisplayWhen.values()) {
				map.put(v.getValue(), v);
			}
		}
		
		/**
		 * Returns null for an integer with no constant, for example get(3).
		 */
		public static DisplayWhen get(int value ) {
			return map.get(value);
		}
	}
	
	/**
	 * Has no Never option, so working orders can only be shown while trading or always; values are
	 * 0 and 1.
	 */
	public enum DisplayOrdersWhen implements IEnum {
		@Summary("account_display_when_trading")
		Trading(0,"account_display_when_trading"),
		@Summary("account_display_when_always")
		Always(1,"account_display_when_always");
		
		private final int value;
		private final String descr_loc;
		DisplayOrdersWhen(int value, String descr) {
			this.value = value;
			this.descr_loc = descr;
		}
		
		@Override
		public int getValue() {
			return value;
		}

		@Override
		public String getDescription() {
			return Resource.localizeString(descr_loc);
		}
		
		private static Map<Integer, DisplayOrdersWhen> map = new HashMap<Integer, DisplayOrdersWhen>();
		
		static {
			for (DisplayOrdersWhen v : DisplayOrdersWhen.values()) {
				map.put(v.getValue(), v);
			}
		}
		
		/**
		 * Returns null for any value other than 0 or 1.
		 */
		public static DisplayOrdersWhen get(int value ) {
			return map.get(value);
		}
	}

}
