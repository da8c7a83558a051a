/*
 * Holds an immutable set of chart-data load parameters: a market, chart type, bar interval, reset
 * interval, session range and two flags. Only the nested Builder can create one, because the
 * constructor is private. The Builder starts from defaults or from an existing instance and takes
 * fluent setter calls. Its createDataLoadArgs then applies a null-market fallback and role-based
 * limits before construction. Getters translate the application-level values into definition-level
 * enums and an extra-config map, and equals/hashCode let instances serve as keys in sets and maps.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.application.ConfigContext;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.ChartInterval;
import com.mitetia.application.chart.ContractMonth;
import com.mitetia.application.chart.SessionTimeRange;
import com.mitetia.application.chart.markets.ExpiryContinuationMarket;
import com.mitetia.application.chart.markets.ExpiryMarket;
import com.mitetia.application.chart.markets.IChartMarket;
import com.mitetia.application.chart.markets.VolumeContinuationMarket;
import com.mitetia.application.chart.settings.DataSettings;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BarIntervalBreak;
import com.mitetia.definitions.ChartResetInterval;
import com.mitetia.definitions.ChartType;
import com.mitetia.definitions.ContinuationType;
import com.mitetia.definitions.ContractMonths;
import com.mitetia.definitions.chartdata.ChartDataType;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Immutable definition of the arguments used to load chart data
 */
public final class DataLoadArgs
{
    /**
     * Compared by market ID, not by object identity, in equals and hashCode. createDataLoadArgs
     * replaces a null market with ExpiryMarket.Empty, so this is never null when built through the
     * Builder.
     */
    public final IChartMarket Market;

    public final ChartType chartType;

    public final BarInterval Interval;
    public final DataSettings.ResetInterval BarResetInterval;

    public final boolean CloseWithSettlement;

    public final SessionTimeRange Session;
    /**
     * An empty Session stops getExConfig from emitting the anchor flag even when this is true.
     */
    public final boolean AnchorToSession;

    private DataLoadArgs(IChartMarket market, ChartType chartType, BarInterval interval, boolean closeWithSettlement, DataSettings.ResetInterval barResetInterval, SessionTimeRange session, boolean anchorToSession)
    {
        this.Market = market;
        this.chartType = chartType;
        this.Interval = interval;

        this.BarResetInterval = barResetInterval;
        this.CloseWithSettlement = closeWithSettlement;
        this.Session = session;
        this.AnchorToSession = anchorToSession;
    }

    @Override
    public String toString()
    {
        return "DataLoadArgs{" +
                "Market=" + Market +
                ", ChartType=" + chartType +
                ", CloseWithSettlement=" + CloseWithSettlement +
                ", Interval=" + Interval +
                ", Session=" + Session +
                ", Anchor=" + AnchorToSession +
                '}';
    }

    @Override
    public boolean equals(Object other)
    {
        if(this == other) return true;
        if(other == null || this.getClass() != other.getClass()) return false;
        DataLoadArgs otherArgs = (DataLoadArgs) other;

        // Args built from different IChartMarket objects that report the same market ID are equal.
        // Every field is dereferenced, so a null interval, reset interval or session set through
        // the Builder throws NullPointerException here.
        if(!this.Market.getMarketID().equals(otherArgs.Market.getMarketID())) return false;
        if(this.chartType != otherArgs.chartType) return false;
        if(!this.Interval.equals(otherArgs.Interval)) return false;
        if(!this.BarResetInterval.equals(otherArgs.BarResetInterval)) return false;
        if(!this.Session.equals(otherArgs.Session)) return false;
        if(this.CloseWithSettlement != otherArgs.CloseWithSettlement) return false;
        if(this.AnchorToSession != otherArgs.AnchorToSession) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Uses exactly the fields equals compares, including the market ID rather than the market
        // object, so equal instances hash alike. Each step multiplies the running value by 31
        // before adding the next field's hash, and each flag adds 1 or 0.
        int result = this.Market.getMarketID().hashCode();
        result = 31 * result + this.chartType.hashCode();
        result = 31 * result + this.Interval.hashCode();
        result = 31 * result + this.BarResetInterval.hashCode();
        result = 31 * result + this.Session.hashCode();
        result = 31 * result + (this.AnchorToSession ? 1 : 0);
        result = 31 * result + (this.CloseWithSettlement ? 1 : 0);

        return result;
    }

    public boolean isInterDay()
    {
        // Relies on BarInterval's ordering: true for Bar1Day and every interval that compares at
        // or above it, false for anything ordered below.
        return this.Interval.compareTo(BarInterval.Bar1Day) >= 0;
    }

    public String getExchangeID()
    {
        return Market.getExchangeID();
    }

    public String getContractID()
    {
        return Market.getContractID();
    }

    public String getMarketID()
    {
        return Market.getMarketID();
    }

    public ContinuationType getContinuationType()
    {
        // Only the concrete market type decides: an expiry continuation market gives Expiry, while
        // a volume continuation market and every other market type give Volume.
        final IChartMarket m = Market;
        if(m instanceof VolumeContinuationMarket) return ContinuationType.Volume;
        if(m instanceof ExpiryContinuationMarket) return ContinuationType.Expiry;
        return ContinuationType.Volume;
    }

    public int getRolloverThreshold()
    {
        // Rollover days apply only to expiry continuation markets; any other market yields 0.
        if(Market instanceof ExpiryContinuationMarket)
        {
            return ((ExpiryContinuationMarket)Market).getExpiryRolloverDays();
        }
        return 0;
    }

    public int getForwardMonths()
    {
        // Same rule as getRolloverThreshold: forward months are read only from an expiry
        // continuation market and are 0 otherwise.
        if(Market instanceof ExpiryContinuationMarket)
        {
            return ((ExpiryContinuationMarket)Market).getExpiryForwardMonths();
        }
        return 0;
    }

    public Set<ContractMonths> getExpiryContractMonths()
    {
        // Builds a new set by translating each ContractMonth to its ContractMonths counterpart,
        // e.g. {March, June} gives {Mar, Jun}. Values without a case add nothing, and an empty
        // source gives an empty set. Any other market returns ContractMonths.All itself.
        if(Market instanceof ExpiryContinuationMarket)
        {
            ExpiryContinuationMarket expMarket = (ExpiryContinuationMarket)Market;
            final Set<ContractMonth> mms = expMarket.getExpiryContractMonths();
            HashSet<ContractMonths> set = new HashSet<ContractMonths>();

            for(ContractMonth cm : mms)
            {
                switch (cm)
                {
                    case January:
                        set.add(ContractMonths.Jan);
                        break;
                    case February:
                        set.add(ContractMonths.Feb);
                        break;
                    case March:
                        set.add(ContractMonths.Mar);
                        break;
                    case April:
                        set.add(ContractMonths.Apr);
                        break;
                    case May:
                        set.add(ContractMonths.May);
                        break;
                    case June:
                        set.add(ContractMonths.Jun);
                        break;
                    case July:
                        set.add(ContractMonths.Jul);
                        break;
                    case August:
                        set.add(ContractMonths.Aug);
                        break;
                    case September:
                        set.add(ContractMonths.Sep);
                        break;
                    case October:
                        set.add(ContractMonths.Oct);
                        break;
                    case November:
                        set.add(ContractMonths.Nov);
                        break;
                    case December:
                        set.add(ContractMonths.Dec);
                        break;
                }
            }

            return set;
        }

        return ContractMonths.All;
    }

    public ChartType getChartType()
    {
        return chartType;
    }

    @Deprecated
    public ChartDataType getDataType()
    {
        // Renko and point-and-figure need tick data whatever the interval. Otherwise Tick,
        // TickRange and Volume map to Tick, and Second, Minute and Hour map one to one. Day, Week,
        // Month and Year all load daily data, and an unmatched interval falls back to Tick.
        if(chartType == ChartType.Renko || chartType == ChartType.PointAndFigure)
        {
            return ChartDataType.Tick;
        }
        else if(Interval.Interval == ChartInterval.Tick)
        {
            return ChartDataType.Tick;
        }
        else if(Interval.Interval == ChartInterval.TickRange)
        {
            return ChartDataType.Tick;
        }
        else if(Interval.Interval == ChartInterval.Volume)
        {
            return ChartDataType.Tick;
        }
        else if(Interval.Interval == ChartInterval.Second)
        {
            return ChartDataType.Second;
        }
        else if(Interval.Interval == ChartInterval.Minute)
        {
            return ChartDataType.Minute;
        }
        else if(Interval.Interval == ChartInterval.Hour)
        {
            return ChartDataType.Hour;
        }
        else if(Interval.Interval == ChartInterval.Day)
        {
            return ChartDataType.Day;
        }
        else if(Interval.Interval == ChartInterval.Week)
        {
            return ChartDataType.Day;
        }
        else if(Interval.Interval == ChartInterval.Month)
        {
            return ChartDataType.Day;
        }
        else if(Interval.Interval == ChartInterval.Year)
        {
            return ChartDataType.Day;
        }
        return ChartDataType.Tick;
    }

    public BarIntervalBreak getBarInterval()
    {
        // Month bars break on Day, and any interval without a case, such as Year, reaches the Day
        // return after the switch. A null Interval.Interval throws NullPointerException in the
        // switch.
        final ChartInterval chartInterval = Interval.Interval;
        switch (chartInterval) {
            case Tick:
                return BarIntervalBreak.Tick;
            case TickRange:
                return BarIntervalBreak.TickRange;
            case Volume:
                return BarIntervalBreak.Volume;
            case Second:
                return BarIntervalBreak.Second;
            case Minute:
                return BarIntervalBreak.Minute;
            case Hour:
                return BarIntervalBreak.Hour;
            case Day:
                return BarIntervalBreak.Day;
            case Week:
                return BarIntervalBreak.Week;
            case Month:
                return BarIntervalBreak.Day;
        }
        return BarIntervalBreak.Day;
    }

    public int getBarPeriod()
    {
        return Interval.Period;
    }

    public ChartResetInterval getBarResetInterval()
    {
        // Each listed reset value maps to the same-named ChartResetInterval; a value without a
        // case falls through to TradingWeek.
        switch (BarResetInterval)
        {
            case None:
                return ChartResetInterval.None;
            case TradingDay:
                return ChartResetInterval.TradingDay;
            case TradingWeek:
                return ChartResetInterval.TradingWeek;
            case ExpiryChange:
                return ChartResetInterval.ExpiryChange;
        }
        return ChartResetInterval.TradingWeek;
    }

    public NDateTime getSessionStartTime()
    {
        // The result is derived from the current moment through NDateTime.now(), so it depends on
        // when the method is called; getSessionEndTime works the same way.
        return Session.startTime().toDateTime(NDateTime.now());
    }

    public NDateTime getSessionEndTime()
    {
        return Session.endTime().toDateTime(NDateTime.now());
    }

    public LinkedHashMap<String, String> getExConfig()
    {
        // LinkedHashMap keeps insertion order, so CloseWithSettlement precedes AnchorToSession
        // when both are present. A false flag adds no key at all rather than a "0" value. With
        // CloseWithSettlement false and an empty session, the map is empty.
        LinkedHashMap<String, String> exConfig = new LinkedHashMap<String, String>();
        if(CloseWithSettlement) exConfig.put("CloseWithSettlement", "1");
        if(!Session.isEmpty() && AnchorToSession) exConfig.put("AnchorToSession", "1");
        return exConfig;
    }

    public static class Builder
    {
        /**
         * Defaults apply to any field never set: bar chart, BarInterval.Default, reset on expiry
         * change, empty session and both flags off. The market stays null until createDataLoadArgs
         * substitutes ExpiryMarket.Empty.
         */
        private IChartMarket market;
        private ChartType chartType = ChartType.Bar;
        private BarInterval barInterval = BarInterval.Default;
        private boolean closeWithSettlement = false;
        private DataSettings.ResetInterval barResetInterval = DataSettings.ResetInterval.ExpiryChange;
        private SessionTimeRange session = SessionTimeRange.Empty;
        private boolean anchorToSession = false;

        public Builder()
        {
        }

        /**
         * Copies every field from an existing instance, so a caller can change a few values and
         * build a new DataLoadArgs while the original stays as it was.
         */
        public Builder(DataLoadArgs init)
        {
            this.market = init.Market;
            this.chartType = init.chartType;
            this.barInterval = init.Interval;
            this.closeWithSettlement = init.CloseWithSettlement;
            this.barResetInterval = init.BarResetInterval;
            this.session = init.Session;
            this.anchorToSession = init.AnchorToSession;
        }

        public Builder setMarket(final IChartMarket market)
        {
            this.market = market;
            return this;
        }

        public Builder setChartType(final ChartType chartType)
        {
            this.chartType = chartType;
            return this;
        }

        public Builder setBarInterval(final BarInterval barInterval)
        {
            this.barInterval = barInterval;
            return this;
        }

        public Builder setCloseWithSettlement(final boolean closeWithSettlement )
        {
            this.closeWithSettlement = closeWithSettlement;
            return this;
        }

        public Builder setBarResetInterval(final DataSettings.ResetInterval barResetInterval)
        {
            this.barResetInterval = barResetInterval;
            return this;
        }

        public Builder setSession(final SessionTimeRange session)
        {
            this.session = session;
            return this;
        }

        public Builder setAnchorToSession(final boolean anchorToSession)
        {
            this.anchorToSession = anchorToSession;
            return this;
        }

        public DataLoadArgs createDataLoadArgs()
        {
            // The fallback and the role limits are written back into this builder's own fields.
            // After a call, the builder therefore keeps ExpiryMarket.Empty and any restricted
            // values for later builds.
            if(this.market == null) this.market = ExpiryMarket.Empty;

            // Non-standard users are limited to bar charts of at least minute intervals without sessions
            if(ConfigContext.Default.getUserRole() != UserRole.Standard)
            {
                this.chartType = ChartType.Bar;
                // Only intervals whose ChartInterval value is below Minute's are replaced by
                // Bar15Minute; Minute and anything valued at or above it pass unchanged.
                // closeWithSettlement, anchorToSession and the reset interval are never altered,
                // but the cleared session means getExConfig will not emit AnchorToSession.
                if(this.barInterval.Interval.getValue() < ChartInterval.Minute.getValue())
                {
                    this.barInterval = BarInterval.Bar15Minute;
                }
                this.session = SessionTimeRange.Empty;
            }

            return new DataLoadArgs(
                    market,
                    chartType,
                    barInterval,
                    closeWithSettlement,
                    barResetInterval,
                    session,
                    anchorToSession
            );
        }
    }
}
