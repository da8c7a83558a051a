/*
 * Lists the order-book style filters, each with a stable integer value and string resources for a
 * menu label and an activity title. The integer is used to pass a filter through a Bundle, and get
 * turns it back into the constant.
 */
package com.mitetia.t4android.recentfills;

import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;

import java.util.HashMap;
import java.util.Map;

	public enum RecentFillFilter
	{
		All(0, R.string.orderbookfilter_menu_all, R.string.orderbookfilter_title_all),
		AllCurrentDay(1, R.string.orderbookfilter_menu_allcurrentday, R.string.orderbookfilter_title_allcurrentday),
		Filled(2, R.string.orderbookfilter_menu_filled, R.string.orderbookfilter_title_filled),
		PreviousDayFills(3, R.string.orderbookfilter_menu_previousdayfills, R.string.orderbookfilter_title_previousdayfills),
		CurrentDayFills(4, R.string.orderbookfilter_menu_currentdayfills, R.string.orderbookfilter_title_currentdayfills),
		Working(5, R.string.orderbookfilter_menu_working, R.string.orderbookfilter_title_working),
		WorkingGTC(6, R.string.orderbookfilter_menu_workinggtc, R.string.orderbookfilter_title_workinggtc),
		WorkingNonGTC(7, R.string.orderbookfilter_menu_workingnongtc, R.string.orderbookfilter_title_workingnongtc),
		Canceled(8, R.string.orderbookfilter_menu_canceled, R.string.orderbookfilter_title_canceled),
		HeldOnServer(9, R.string.orderbookfilter_menu_heldonserver, R.string.orderbookfilter_title_heldonserver),
		Rejected(10, R.string.orderbookfilter_menu_rejected, R.string.orderbookfilter_title_rejected);

		private final int value;
		private final int menuLabel;
		private final int activityTitle;
		/**
		 * Built once in the static block from every constant, keyed by value; the values must stay
		 * unique or a later constant would replace an earlier one.
		 */
		private static Map<Integer, RecentFillFilter> map = new HashMap<>();

		static
		{
			for (RecentFillFilter s : RecentFillFilter.values())
			{
				map.put(s.getValue(), s);
			}
		}


		private RecentFillFilter(int value, int menuLabel, int activityTitle)
		{
			this.value = value;
			this.menuLabel = menuLabel;
			this.activityTitle = activityTitle;
		}

		public int getValue()
		{
			return value;
		}

		/**
		 * Resolves the string from the application context at call time, so it follows the current
		 * locale; the Res getters return the raw resource ID instead.
		 */
		public String getMenuLabel()
		{
			return T4Application.getContext().getString(menuLabel);
		}

		public int getMenuLabelRes()
		{
			return menuLabel;
		}

		public String getActivityTitle()
		{
			return T4Application.getContext().getString(activityTitle);
		}

		public int getActivityTitleRes()
		{
			return activityTitle;
		}

		/**
		 * Returns null for an integer that matches no constant, such as 11.
		 */
		public static RecentFillFilter get(int value)
		{
			return map.get(value);
		}

		@Override
		public String toString()
		{
			// Uses the constant name rather than a localized label, so log output stays stable.
			return name();
		}
	}
