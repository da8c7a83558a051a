/*
 * Holds the global chart data options as annotated public fields, which the configuration
 * framework reads through the `@PropertyConfig`, `@DefaultValue` and related annotations. Session
 * filtering and continuation building are split into two nested `Configurable` objects that are
 * included under their own categories. Each `Configurable` overrides `filterProperty` so that
 * whether a property is filtered out depends on other fields of the same object: quick intervals
 * beyond the chosen count, session times while filtering is off, and continuation details unless
 * continuation is on and set to expiry. Two enums map stored integer values back to constants
 * through static lookup maps.
 */
package com.mitetia.application.chart.settings;

import com.mitetia.Resource;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.ContractMonth;
import com.mitetia.application.chart.SessionTime;
import com.mitetia.application.chart.SessionTimeRange;
import com.mitetia.application.configuration.Beta;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.IncludeConfig;
import com.mitetia.application.configuration.NumberFormatF;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.RequiresRole;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.definitions.ContinuationType;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Objects of this class reflect global data related options.
 */
@Category("chart_data_settings")
public class DataSettings extends Configurable
{
    @PropertyConfig(name = "data_bar_interval_name", description = "data_bar_interval_descr", idx = 0)
    @DefaultValue(value = "15;Minute")
    @RequiresRole(UserRole.NotAllowed)
    public BarInterval barInterval = BarInterval.Bar15Minute;

    /**
     * When to reset bar calculations (None, TradingDay, TradingWeek, ExpiryChange).
     */
    @PropertyConfig(name = "data_bar_reset_interval_name", description = "data_bar_reset_interval_descr", idx = 1)
    @DefaultValue(value = "TradingWeek")
    @Beta
    public ResetInterval BarResetInterval = ResetInterval.TradingWeek;

    @PropertyConfig(name = "data_close_with_settlement_name", description = "data_close_with_settlement_descr", idx = 2)
    @DefaultValue(value = "TradingWeek")
    @Beta
    public boolean CloseWithSettlement = false;

    @IncludeConfig(idx = 5)
    @Category("chart_session")
    @Beta
    public final SessionConfig SessionConfig = new SessionConfig();

    @IncludeConfig(idx = 10)
    @Category("chart_continuation")
    public final ContinuationConfigSettings ContinuationConfig = new ContinuationConfigSettings();

    /**
     * The 2-to-10 range, with no wrap-around, covers the ten `QuickInterval` fields that follow;
     * `filterProperty` uses this count to filter out the higher-numbered ones.
     */
    @PropertyConfig(name = "data_quick_intervals_count", description = "data_quick_intervals_count_descr", idx = 50, tag = 3)
    @NumberFormatF(minValue = 2, maxValue = 10, increment = 1, displayDecimals = 0, allowWrap = false)
    @Category("chart_quick_intervals")
    public int NumQuickIntervals = 6;


    /**
     * The field name's numeric suffix must stay in step with its position, because
     * `filterProperty` parses the suffix to decide whether the field is filtered out.
     */
    @PropertyConfig(name = "data_quick_interval_1", idx = 51, editor = EditorType.BarIntervalPicker)
    @Category("chart_quick_intervals")
    public BarInterval QuickInterval1 = BarInterval.Bar1Day;

    @PropertyConfig(name = "data_quick_interval_2", idx = 52, editor = EditorType.BarIntervalPicker)
    @Category("chart_quick_intervals")
    public BarInterval QuickInterval2 = BarInterval.Bar1Hour;

    @PropertyConfig(name = "data_quick_interval_3", idx = 53, editor = EditorType.BarIntervalPicker)
    @Category("chart_quick_intervals")
    public BarInterval QuickInterval3 = BarInterval.Bar30Minute;

    @PropertyConfig(name = "data_quick_interval_4", idx = 54, editor = EditorType.BarIntervalPicker)
    @Category("chart_quick_intervals")
    public BarInterval QuickInterval4 = BarInterval.Bar15Minute;

    @PropertyConfig(name = "data_quick_interval_5", idx = 55, editor = EditorType.BarIntervalPicker)
    @Category("chart_quick_intervals")
    public BarInterval QuickInterval5 = BarInterval.Bar5Minute;

    @PropertyConfig(name = "data_quick_interval_6", idx = 56, editor = EditorType.BarIntervalPicker)
    @Category("chart_quick_intervals")
    public BarInterval QuickInterval6 = BarInterval.Bar1Minute;

    @PropertyConfig(name = "data_quick_interval_7", idx = 57, editor = EditorType.BarIntervalPicker)
    @Category("chart_quick_intervals")
    public BarInterval QuickInterval7 = BarInterval.Bar30Second;

    @PropertyConfig(name = "data_quick_interval_8", idx = 58, editor = EditorType.BarIntervalPicker)
    @Category("chart_quick_intervals")
    public BarInterval QuickInterval8 = BarInterval.Bar15Second;

    @PropertyConfig(name = "data_quick_interval_9", idx = 59, editor = EditorType.BarIntervalPicker)
    @Category("chart_quick_intervals")
    public BarInterval QuickInterval9 = BarInterval.Bar5Second;

    @PropertyConfig(name = "data_quick_interval_10", idx = 60, editor = EditorType.BarIntervalPicker)
    @Category("chart_quick_intervals")
    public BarInterval QuickInterval10 = BarInterval.Bar1Second;


    @Override public String configurableName()
    {
        return Resource.localizeString("chart_data_settings");
    }

    public DataSettings()
    {
    }

    /**
     * The XML string is passed unchanged to the `Configurable` constructor.
     */
    public DataSettings(String xmlString)
    {
        super(xmlString);
    }

    @Override public boolean filterProperty(String propertyName)
    {
        // The method returns true only for names of the form "QuickIntervalN" where N is greater
        // than `NumQuickIntervals`. With the default of 6, `QuickInterval7` through
        // `QuickInterval10` are filtered out and 1 through 6 are kept. Other names return false
        // before `parseInt` is reached, because `&&` short-circuits.
        return propertyName.startsWith("QuickInterval") &&
               Integer.parseInt( propertyName.replace("QuickInterval", "")) > NumQuickIntervals;
    }

    @Override public String configID()
    {
        return "DataSettings";
    }

    /**
     * Defines a mode of how to reset the bar calculation.
     */
    public enum ResetInterval
    {
        None(0, "resetinterval_none"),
        TradingDay(1, "resetinterval_tradingday"),
        TradingWeek(2, "resetinterval_tradingweek"),
        ExpiryChange(3, "resetinterval_expirychange");

        /**
         * The map is declared before the static block so that it exists when the block runs. Enum
         * constants are built first, so a constructor could not use the map.
         */
        private static Map<Integer, ResetInterval> map = new HashMap<Integer, ResetInterval>();

        static
        {
            for(ResetInterval resetInterval : ResetInterval.values())
            {
                // The integer values are the keys, so the values must stay distinct; a repeated
                // value would overwrite the earlier constant in the map.
                map.put(resetInterval.getValue(), resetInterval);
            }
        }

        private final int value;
        private final String descr_loc;

        private ResetInterval(int value, String descr_loc)
        {
            this.value     = value;
            this.descr_loc = descr_loc;
        }

        public int getValue()
        {
            return value;
        }

        public String getDescr()
        {
            return Resource.localizeString(descr_loc);
        }

        /**
         * Returns null for a value with no constant, for example `get(4)`.
         */
        public static ResetInterval get(int value)
        {
            return map.get(value);
        }
    }

    /**
     * Settings that restrict bars to a daily time window. They are used only while
     * `FilterBySession` is true.
     */
    public static class SessionConfig extends Configurable
    {
        @PropertyConfig(name="session_filter_name", description = "session_filter_descr", idx = 0, editor = EditorType.Switch)
        @DefaultValue(value="false")
        @Beta
        public boolean FilterBySession = false;

        /**
         * `SessionTime.Empty` is the initial value, while the declared default is "00:00". These
         * times matter only when `FilterBySession` is on.
         */
        @PropertyConfig(name="session_start_time_name", description = "session_start_time_descr", idx = 1, editor = EditorType.SessionTime)
        @DefaultValue(value="00:00")
        @Beta
        public SessionTime SessionStartTime = SessionTime.Empty;

        @PropertyConfig(name="session_end_time_name",   description = "session_end_time_descr",   idx = 2, editor = EditorType.SessionTime )
        @DefaultValue(value="00:00")
        @Beta
        public SessionTime SessionEndTime   = SessionTime.Empty;

        @PropertyConfig(name="session_align_bars_name", description = "session_align_bars_descr", idx = 3)
        @DefaultValue(value="false")
        @Beta
        public boolean AlignBarsToSession = false;


        @Override public String configurableName()
        {
            return Resource.localizeString("chart_session_settings");
        }

        /**
         * The start time, end time and bar alignment are filtered out while `FilterBySession` is
         * false. `FilterBySession` itself is never filtered.
         */
        @Override public boolean filterProperty(String propertyName)
        {
            boolean res = false;
            if (      propertyName.equals("SessionStartTime")
                   || propertyName.equals("SessionEndTime")
                   || propertyName.equals("AlignBarsToSession")
               )
            {
                res = !FilterBySession;
            }
            return res;
        }


        public SessionTimeRange getSessionTimeRange()
        {
            // The stored times are ignored while filtering is off, and the empty range is returned
            // instead.
            if ( FilterBySession )
            {
                return new SessionTimeRange(SessionStartTime, SessionEndTime);
            }
            else
            {
                return SessionTimeRange.Empty;
            }
        }

        @Override public String configID()
        {
            return "DataSettings$SessionConfig";
        }
    }

    /**
     * Options for building a continuation series. Whether each field is filtered out depends on
     * `CreateContinuation` and `ContinueType`.
     */
    public static class ContinuationConfigSettings extends Configurable
    {
        @PropertyConfig(name = "create_continuation_name", description = "create_continuation_descr", idx = 0, editor = EditorType.Switch)
        @DefaultValue(value = "false")
        public boolean CreateContinuation = false;

        @PropertyConfig(name = "continuation_type_name", description = "continuation_type_descr", idx = 1)
        @DefaultValue(value = "Volume")
        public ContinuationTypeConfig ContinueType = ContinuationTypeConfig.Volume;

        /**
         * The number of days may range from 0 to 90 in steps of 1.
         */
        @PropertyConfig(name = "continuation_rollover_days_name", description = "continuation_rollover_days_descr", idx = 2)
        @NumberFormatF(minValue = 0, maxValue = 90, increment = 1)
        @DefaultValue(value = "0")
        public int ExpiryRolloverDays = 0;

        @PropertyConfig(name = "continuation_forward_months_name", description = "continuation_forward_months_descr", idx = 3)
        @NumberFormatF(minValue = 0, maxValue = 24, increment = 1)
        @DefaultValue(value = "0")
        public int ExpiryForwardMonths = 0;

        /**
         * By default all twelve months are included; the default string lists them separated by
         * semicolons.
         */
        @PropertyConfig(name = "continuation_contract_months_name", description = "continuation_contract_months_descr", idx = 4)
        @DefaultValue(value = "January;February;March;April;May;June;July;August;September;October;November;December")
        public EnumSet<ContractMonth> ExpiryContractMonths = EnumSet.allOf(ContractMonth.class);


        @Override public String configurableName()
        {
            return Resource.localizeString("continuation_settings");
        }

        @Override public boolean filterProperty(String propertyName)
        {
            // When continuation is off, the type choice is filtered out.
            if ( propertyName.equals("ContinueType") && !CreateContinuation )
            {
                return true;
            }

            // Every field whose name starts with "Expiry" is kept only when continuation is on and
            // its type is `Expiry`. For example, with `CreateContinuation` true and type `Volume`,
            // the three Expiry fields are filtered out and `ContinueType` is kept.
            if ( propertyName.startsWith("Expiry") && (!CreateContinuation || ContinueType  != ContinuationTypeConfig.Expiry ))
                return true;

            return false;
        }

        @Override public String configID()
        {
            return "DataSettings$ContinuationConfig";
        }

        /**
         * Pairs the value stored in settings with the `ContinuationType` from the definitions
         * package, which `getContinuationType` returns.
         */
        public enum ContinuationTypeConfig
        {
            Volume(0, "continuationtype_volume", ContinuationType.Volume),
            Expiry(1, "continuationtype_expiry", ContinuationType.Expiry);

            /**
             * Built the same way as `ResetInterval`'s map: it is filled after all constants exist,
             * and `get` returns null for an unknown value such as 2.
             */
            private static Map<Integer, ContinuationTypeConfig> map = new HashMap<Integer, ContinuationTypeConfig>();

            static
            {
                for(ContinuationTypeConfig typeConfig : ContinuationTypeConfig.values())
                {
                    map.put(typeConfig.getValue(), typeConfig);
                }
            }

            private final int value;
            private final String descr_loc;
            private final ContinuationType contType;

            private ContinuationTypeConfig(int value, String descr_loc, ContinuationType contType)
            {
                this.value     = value;
                this.descr_loc = descr_loc;
                this.contType = contType;
            }

            public int getValue()
            {
                return value;
            }

            public String getDescr()
            {
                return Resource.localizeString(descr_loc);
            }

            public ContinuationType getContinuationType()
            {
                return contType;
            }

            public static ContinuationTypeConfig get(int value)
            {
                return map.get(value);
            }
        }
    }
}
