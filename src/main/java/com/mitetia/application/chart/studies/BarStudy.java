/*
 * Draws a chart's main price series as bars and annotates it with summary text and a last-trade
 * label. All data is read on demand from the chart context's bar provider, so the study keeps no
 * computed state of its own. The constructor creates every renderer once from the host's renderer
 * factory. Later calls such as getRenderer, getSummaries and getTrackLabel refill those same
 * objects with current data and settings. The nested Configuration carries the user-facing
 * settings, and its SummaryConfig decides which open, high, low and close values appear and how
 * they are laid out.
 */
package com.mitetia.application.chart.studies;

import com.mitetia.Host;
import com.mitetia.Resource;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.ChartInterval;
import com.mitetia.application.chart.IValueFormatter;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.IBarRenderer;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IRendererFactory;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.render.ITrackLabelRenderer;
import com.mitetia.application.chart.scales.ChartPriceScale;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.IEnum;
import com.mitetia.application.configuration.IncludeConfig;
import com.mitetia.application.configuration.NumberFormatF;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.RequiresRole;
import com.mitetia.application.configuration.Serialize;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.application.contract.ladder.DepthSnapshot;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.util.ColorUtil;
import com.mitetia.util.Range;
import com.mitetia.util.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@StudyDefinition(
        id = "BAR",
        category = StudyCategory.Overlay,
        type = StudyType.Bar,
        nameResId = "chart_bar_study_name",
        descrResId = "chart_bar_study_descr",
        userRole = UserRole.Basic
)
public class BarStudy extends Study {
    private final static String TAG = BarStudy.class.getSimpleName();
    private static StudyDefinition DEF = BarStudy.class.getAnnotation(StudyDefinition.class);

    public enum BarChartType implements IEnum {
        CandleStick(0, "barcharttype_candlestick"),
        OHLCBar(1, "barcharttype_ohlcbar"),
        Line(2, "barcharttype_line"),
        HLCBar(3, "barcharttype_hlcbar"),
        @RequiresRole(UserRole.NotAllowed)
        HeikenAshi(4, "barcharttype_heikenashi"),
        @RequiresRole(UserRole.NotAllowed)
        Renko(5, "barcharttype_renko"),
        @RequiresRole(UserRole.NotAllowed)
        PointAndFigure(6, "barcharttype_pointandfigure");

        /**
         * Filled by the static block below, which runs after all constants exist. get(int)
         * therefore finds each of the seven values, and any other value, for example get(7),
         * returns null.
         */
        private static Map<Integer, BarChartType> map = new HashMap<Integer, BarChartType>();

        static {
            for (BarChartType barCharttype : BarChartType.values()) {
                map.put(barCharttype.getValue(), barCharttype);
            }
        }

        private final int value;
        private final String descrResID;

        private BarChartType(int value, String descrResID) {
            this.value = value;
            this.descrResID = descrResID;
        }

        @Override
        public int getValue() {
            return value;
        }

        @Override
        public String getDescription() {
            // Localizes the resource key on every call instead of caching the text.
            return Resource.localizeString(descrResID);
        }

        public static BarChartType get(int value) {
            return map.get(value);
        }
    }

    /**
     * Settings for the text summaries shown by BarStudy.getSummaries. Its configID is the simple
     * class names joined by '$', giving "BarStudy$SummaryConfig".
     */
    public static class SummaryConfig extends Configurable {
        public String configID() {
            return BarStudy.class.getSimpleName()+'$'+SummaryConfig.class.getSimpleName();
        }

        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @DefaultValue("true")
        @PropertyConfig(name = "chart_display_summaries_name", description = "chart_display_summaries_descr", editor = EditorType.Switch, idx = 0)
        public boolean DisplaySummaries = true;

        @DefaultValue("true")
        @PropertyConfig(name = "bar_summary_arrange_prices_vertically_name", description = "bar_summary_arrange_prices_vertically_descr", idx = 1)
        public boolean ArrangePricesVertically = true;

        @DefaultValue("true")
        @PropertyConfig(name = "bar_summary_display_open_name", description = "empty", idx = 2)
        public boolean DisplayOpenValue = true;

        @DefaultValue("true")
        @PropertyConfig(name = "bar_summary_display_high_name", description = "empty", idx = 3)
        public boolean DisplayHighValue = true;

        @DefaultValue("true")
        @PropertyConfig(name = "bar_summary_display_low_name", description = "empty", idx = 4)
        public boolean DisplayLowValue = true;

        @DefaultValue("true")
        @PropertyConfig(name = "bar_summary_display_close_name", description = "empty", idx = 5)
        public boolean DisplayCloseValue = true;

        /**
         * Only the four Display*Value members depend on another setting: they report disabled
         * while DisplaySummaries is false. Every other member, including DisplaySummaries and
         * ArrangePricesVertically, is always enabled. member must be non-null, since equals is
         * called on it.
         */
        public boolean isEnabled(String member) {
            if (member.equals("DisplayOpenValue") && !DisplaySummaries) {
                return false;
            }

            if (member.equals("DisplayHighValue") && !DisplaySummaries) {
                return false;
            }

            if (member.equals("DisplayLowValue") && !DisplaySummaries) {
                return false;
            }

            if (member.equals("DisplayCloseValue") && !DisplaySummaries) {
                return false;
            }

            return true;
        }
    }

    @Category("chart_bar_settings")
    public static class Configuration extends StudyConfigurable {
        public Configuration(String uid) {
            super(uid);
        }

        public String configID() {
            return DEF.id();
        }

        public String configurableName(){
            return Resource.localizeString("chart_bar_settings");
        }

        @DefaultValue("OHLCBar")
        @PropertyConfig(name = "bar_bartype_name", description = "bar_bartype_descr", idx = 0)
        public BarChartType BarType = BarChartType.OHLCBar;

        /**
         * The hex default and the initializer describe the same colour: 1A is 26 and C4 is 196, so
         * #1AC41A is rgb(26,196,26). Likewise #C00000 below is rgb(192,0,0).
         */
        @DefaultValue("#1AC41A")
        @PropertyConfig(name = "rising_color_name", description = "rising_color_descr", idx = 1, editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        public int RisingColor = ColorUtil.rgb(26,196,26);

        @DefaultValue("#C00000")
        @PropertyConfig(name = "falling_color_name", description = "falling_color_descr", idx = 2, editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        public int FallingColor = ColorUtil.rgb(192,0,0);

        @DefaultValue("#000000")
        @PropertyConfig(name = "outline_color_name", description = "outline_color_descr", idx = 2, editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        public int OutlineColor = ColorUtil.rgb(0,0,0);

        /**
         * The editor restricts the value to whole numbers from 1 to 10 in steps of 1. The default
         * of 2 lies inside that range.
         */
        @DefaultValue("2")
        @PropertyConfig(name = "linewidth_name", description = "linewidth_descr", idx = 5)
        @NumberFormatF(maxValue = 10, minValue = 1, increment = 1, displayDecimals = 0)
        public int LineThickness = 2;


        /**
         * The summary settings are embedded as their own category. The field is final, so the
         * instance is fixed, but its fields can still change.
         */
        @IncludeConfig(idx = 6)
        @Category("chart_summaries")
        public final SummaryConfig SummaryConfig = new SummaryConfig();

        /**
         * Returns true only for OutlineColor, and only when BarType is not CandleStick, HeikenAshi
         * or Renko. For example, OHLCBar gives true and CandleStick gives false. Every other
         * member returns false.
         */
        @Override
        public boolean filterProperty(String member) {
            if (member.equals("OutlineColor")) {
                if (BarType == BarChartType.CandleStick ||
                        BarType == BarChartType.HeikenAshi|| BarType == BarChartType.Renko) {
                    return false;
                } else {
                    return true;
                }
            }
            return false;
        }
    }

    private final Configuration mConfig;
    private final IBarRenderer mBarRenderer;
    private final ITrackLabelRenderer mLastTradeTracklabel;

    /**
     * These six renderers are reused on every getSummaries call. Their text is overwritten each
     * time rather than new objects being created.
     */
    private final ISummaryRenderer mModeSummary;
    private final ISummaryRenderer mPriceSummary;
    private final ISummaryRenderer mOpenSummary;
    private final ISummaryRenderer mHighSummary;
    private final ISummaryRenderer mLowSummary;
    private final ISummaryRenderer mCloseSummary;

    public BarStudy(ChartContext context) {
        this(context, null);
    }

    /**
     * Any defaultConfig that is not a Configuration, including null, yields a fresh Configuration
     * with an empty uid. getUID then returns "".
     */
    public BarStudy(ChartContext context, Object defaultConfig) {
        super(context);

        if (defaultConfig instanceof Configuration) {
            mConfig = (Configuration) defaultConfig;
        } else {
            mConfig = new Configuration("");
        }
        IRendererFactory rendererFactory = Host.getRendererFactory();
        mBarRenderer = rendererFactory.createBarRenderer();
        mLastTradeTracklabel = rendererFactory.createTrackLabelRenderer();

        // Gives the last-trade label a fixed green border and fill.
        mLastTradeTracklabel.setBorderColor(ColorUtil.rgb(0,140,0)).setFillColor(ColorUtil.rgb(0,255,0));
        // The formatter calls getMarket() each time it formats. Values are therefore shown in the
        // market the context holds at that moment, not the market at construction.
        mLastTradeTracklabel.setValueFormatter(new IValueFormatter(){
            @Override
            public String formatValue(double value) {
                return PriceFormat.convertPriceToDisplayFormat(value, getMarket());
            }
        });

        mModeSummary = rendererFactory.createSummaryRenderer();
        mPriceSummary = rendererFactory.createSummaryRenderer();
        mOpenSummary = rendererFactory.createSummaryRenderer();
        mHighSummary = rendererFactory.createSummaryRenderer();
        mLowSummary = rendererFactory.createSummaryRenderer();
        mCloseSummary = rendererFactory.createSummaryRenderer();
    }

    public String getUID() {
        return mConfig.uid;
    }

    public BarChartType getBarType() {
        return mConfig.BarType;
    }

    @Override
    public StudyDefinition getStudyDefinition() {
        return DEF;
    }

    @Override
    public Configurable getConfiguration() {
        return mConfig;
    }

    /**
     * The study reads bars straight from the provider, so reset, recompute and update have nothing
     * to do.
     */
    @Override
    protected void onResetStudy() {
    }

    @Override
    protected void onRecomputeStudy() {
    }

    @Override
    protected void onUpdateStudy() {
    }

    @Override
    public IValueScale createValueScale() {
        // A new price scale is built for the current market on each call.
        ChartPriceScale valueScale = new ChartPriceScale(getMarket());
        ChartInterval interval = getChartContext().BarProvider.args().Interval.Interval;
        return valueScale;
    }

    @Override
    public IChartRenderer getRenderer() {
        // The latest bar series and the configuration are pushed before each return, so changed
        // settings take effect on the next render. The same renderer instance is always returned.
        mBarRenderer
                .updateDataSeries(getBarData())
                .setBarConfig(mConfig);

        return mBarRenderer;
    }

    @Override
    public Collection<ISummaryRenderer> getSummaries(NDateTime dateTime) {
        // Overrides the base version and builds a new list on every call. The list is returned
        // empty when DisplaySummaries is false. Otherwise the mode summary comes first, followed
        // by the price values.
        List<ISummaryRenderer> summaries = new ArrayList<ISummaryRenderer>();

        if (!mConfig.SummaryConfig.DisplaySummaries)
            return summaries;

        String expiryDescription;
        String modeIconRedID;
        DepthSnapshot depthData = getChartContext().getDepth();
        // Without depth data, the mode icon falls back to a fixed undefined-mode resource id and
        // the expiry text is empty.
        if (depthData != null) {
            modeIconRedID = depthData.getMarketMode().getIconResID();
            expiryDescription = getChartContext().MarketFormatter.getFormattedExpiryDescription((depthData.getMarket()));
        }else{
            modeIconRedID = "t4_mode_undef";
            expiryDescription = "";
        }

        mModeSummary
                .setText(expiryDescription)
                .setIconRes(modeIconRedID);
        summaries.add(mModeSummary);

        // The bar nearest dateTime supplies the values. When there is no such bar, only the mode
        // summary is returned.
        IBarDataPoint point = getBarData().getNearestTo(dateTime);
        List<String> summaryParts = new ArrayList<String>();
        if(point != null){
            // Each enabled value is prefixed with O:, H:, L: or C: and formatted for the market.
            // In vertical mode it becomes its own summary line. Otherwise it is collected into
            // summaryParts for one combined line.
            if (mConfig.SummaryConfig.DisplayOpenValue) {
                final String openValue = "O:" + PriceFormat.convertPriceToDisplayFormat(point.getOpen(), getMarket());
                mOpenSummary.setText(openValue);
                if (mConfig.SummaryConfig.ArrangePricesVertically)
                    summaries.add(mOpenSummary);
                else
                    summaryParts.add(openValue);
            }
            if (mConfig.SummaryConfig.DisplayHighValue) {
                final String highValue = "H:" + PriceFormat.convertPriceToDisplayFormat(point.getHigh(), getMarket());
                mHighSummary.setText(highValue);
                if (mConfig.SummaryConfig.ArrangePricesVertically)
                    summaries.add(mHighSummary);
                else
                    summaryParts.add(highValue);
            }
            if (mConfig.SummaryConfig.DisplayLowValue) {
                final String lowValue = "L:" + PriceFormat.convertPriceToDisplayFormat(point.getLow(), getMarket());
                mLowSummary.setText(lowValue);
                if (mConfig.SummaryConfig.ArrangePricesVertically)
                    summaries.add(mLowSummary);
                else
                    summaryParts.add(lowValue);
            }
            if (mConfig.SummaryConfig.DisplayCloseValue) {
                final String closeValue = "C:" + PriceFormat.convertPriceToDisplayFormat(point.getClose(), getMarket());
                mCloseSummary.setText(closeValue);
                if (mConfig.SummaryConfig.ArrangePricesVertically)
                    summaries.add(mCloseSummary);
                else
                    summaryParts.add(closeValue);
            }
        }

        // Example: with vertical layout off and only open and close enabled, one summary reads
        // "O:x, C:y". When no parts were collected, no price summary is added.
        if (!mConfig.SummaryConfig.ArrangePricesVertically && summaryParts.size() > 0) {
            mPriceSummary.setText(TextUtils.join(", ", summaryParts));
            summaries.add(mPriceSummary);
        }

        return summaries;
    }

    @Override
    protected ITrackLabelRenderer getTrackLabel() {
        // A label is returned only when the profile enables last-trade highlighting and at least
        // one bar exists. Its value is the last bar's close. Returning null makes
        // Study.getTrackLabels add nothing.
        if(getChartContext().Profile.General.highlightLastTrade){
            IBarDataPoint p = getBarData().getLast();
            if(p != null){
                mLastTradeTracklabel.setTrackValue(p.getClose());
                return mLastTradeTracklabel;
            }
        }
        return null;
    }

    @Override
    public Range<Double> getValueRange(Range<NDateTime> visibleDates) {
        final BarDataSeries series = getBarData();
        Range<Double> range = series.getPriceRange(visibleDates);
        // When no bars fall in the visible dates, the settlement data's range is used instead.
        // This can keep the scale usable when there are no bars to show.
        if (range.isEmpty()) {
            range = series.getSettlementData().getValueRange(visibleDates);
        }
        return range;
    }

    @Override
    public Range<NDateTime> getTimeRange() {
        return getBarData().getTimeRange();
    }

    @Override
    public DataDefinition getDataDefinition() {
        return getBarData().getDataDefinition();
    }

    @Override
    public IDataSource getDataSource() {
        return getBarData().getDataSource();
    }

    @Override
    public Integer getPreceedingIntervals() {
        return null;
    }
}
