/*
 * Draws a triangular (TMA) moving average of the chart's bars as a line over the price chart, with
 * an optional summary text. A BarMovingAverage writes its results into the series mData, and the
 * line renderer, the summary, the range queries and getDataSource all read that one series. The
 * moving average is created lazily by onUpdateStudy or getDataDefinition, and onRecomputeStudy
 * rebuilds it from the current configuration; onResetStudy only empties the series. getRenderer
 * dereferences mMA, so one of those calls must have run before it.
 */
package com.mitetia.application.chart.studies.overlays;

import com.mitetia.Host;
import com.mitetia.Resource;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IRendererFactory;
import com.mitetia.application.chart.render.IStudyLineRenderer;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.chart.studies.Study;
import com.mitetia.application.chart.studies.StudyCategory;
import com.mitetia.application.chart.studies.StudyConfigurable;
import com.mitetia.application.chart.studies.StudyDefinition;
import com.mitetia.application.chart.studies.StudyType;
import com.mitetia.application.chart.studies.computations.BarMovingAverage;
import com.mitetia.application.chart.studies.computations.MAPriceType;
import com.mitetia.application.chart.studies.computations.MAType;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.IncludeConfig;
import com.mitetia.application.configuration.NumberFormatF;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.Serialize;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.util.ColorUtil;
import com.mitetia.util.Range;

@StudyDefinition(id = "TMA", category = StudyCategory.Overlay, type = StudyType.Overlay, nameResId="chart_tma_study_name", descrResId = "chart_tma_study_descr", userRole = UserRole.Basic)
public class TMAStudy extends Study {

    private static final String TAG = TMAStudy.class.getSimpleName();
    /**
     * Read once from this class's own annotation; configID returns its id, "TMA", so saved
     * settings are keyed by the study id.
     */
    private static StudyDefinition DEF = TMAStudy.class.getAnnotation(StudyDefinition.class);

    /**
     * Stays null until onUpdateStudy, onRecomputeStudy or getDataDefinition creates it; getSummary
     * checks for null before reading values.
     */
    private BarMovingAverage mMA = null;
    /**
     * Output series that every BarMovingAverage built by this study writes into; the same instance
     * is reused across recomputes, so the renderer and data-source consumers keep a valid
     * reference.
     */
    private DataSeries<BarMovingAverage.MAValue> mData = new DataSeries<BarMovingAverage.MAValue>("MovAvg");
    private final Configuration mConfig;
    private final IStudyLineRenderer mAvgRenderer;
    private final ISummaryRenderer mSummary;

    @Category("chart_tma_study")
    public static class Configuration extends StudyConfigurable {

        @PropertyConfig(name="ma_pricetype_name", description="ma_pricetype_descr", idx=0)
        @DefaultValue("Closing")
        public MAPriceType PriceType = MAPriceType.Closing;

        /**
         * Declared range is 1 to 10000 bars; the value is passed to BarMovingAverage as its period
         * count.
         */
        @PropertyConfig(name="ma_periods_name", description="ma_periods_descr", idx=1)
        @NumberFormatF(minValue=1f, maxValue=10000f)
        @DefaultValue("10")
        public int Periods = 10;

        /**
         * Only passed to the line renderer's setOffset in getRenderer, so it shifts the drawn line
         * without changing the computed values; negative values are allowed.
         */
        @PropertyConfig(name="ma_offset_name", description="ma_offset_descr", idx=2)
        @NumberFormatF(minValue=-10000f, maxValue=10000f, displayDecimals=0, increment=1f)
        @DefaultValue("0")
        public int Offset = 0;

        @PropertyConfig(name="linecolor_name", description="linecolor_descr", editor=EditorType.ColorPicker, idx=3)
        @DefaultValue("#800080") @Serialize(Serialize.As.Color)
        public int LineColor = ColorUtil.rgb(0x80, 0x00, 0x80);

        @PropertyConfig(name="linewidth_name", description="linewidth_descr", idx=4)
        @NumberFormatF(displayDecimals=0, minValue=1, maxValue=10, increment=1f)
        @DefaultValue("2")
        public int LineThickness = 2;

        @Category("chart_summaries")
        @IncludeConfig(idx=5)
        public final SummaryConfig SummaryConfig = new SummaryConfig();

        public Configuration(String uid) {
            super(uid);
        }

        @Override
        public String configID() {
            return DEF.id();
        }

        @Override
        public String configurableName() {
            // With Periods 10 this yields the localized study name followed by "(10)"; getSummary
            // uses it as the start of the summary text.
            return String.format("%s(%d)", Resource.localizeString("chart_tma_study"), Periods);
        }
    }

    public static class SummaryConfig extends Configurable {
        public SummaryConfig() { }

        @DefaultValue("true")
        @PropertyConfig(name="chart_display_summaries_name", description="chart_display_summaries_descr", editor=EditorType.Switch, idx=0)
        public boolean DisplaySummaries = true;

        @DefaultValue("true")
        @PropertyConfig(name="chart_summary_display_movingaverage_name", description="empty", idx=1)
        public boolean DisplayMovingAverageValue = true;

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public boolean isEnabled(String propertyName) {
            // The value switch is greyed out while summaries as a whole are off; every other
            // property stays enabled.
            if (propertyName.equals("DisplayMovingAverageValue") && !DisplaySummaries)
                return false;
            return true;
        }

        @Override
        public String configID() {
            return "TMAStudy$SummaryConfig";
        }
    }

    public TMAStudy(ChartContext chartContext) {
        this(chartContext, null);
    }

    public TMAStudy(ChartContext chartContext, Object configData) {
        super(chartContext);

        // Anything that is not a Configuration, including the null passed by the one-argument
        // constructor, falls back to a fresh Configuration with an empty uid.
        if (configData instanceof Configuration)
            mConfig = (Configuration)configData;
        else
            mConfig = new Configuration("");

        IRendererFactory factory = Host.getRendererFactory();
        mAvgRenderer = factory.createStudyLineRenderer();
        mSummary = factory.createSummaryRenderer();
    }

    @Override
    public String getUID() {
        return mConfig.uid;
    }

    @Override
    public StudyDefinition getStudyDefinition() {
        return DEF;
    }

    @Override
    public Configurable getConfiguration() {
        return mConfig;
    }

    @Override
    public IValueScale createValueScale() {
        // An overlay is drawn against the primary study's value scale, so it never supplies its
        // own.
        throw new UnsupportedOperationException("Overlay studies do not support creating value scales. They should always be secondary studies.");
    }

    @Override
    public IChartRenderer getRenderer() {

        // The renderer is rebound to mData and restyled on every call, so configuration edits show
        // up on the next render without recreating it.
        mAvgRenderer.updateDataSource(mData, mMA.getDataDefinition().getPrimaryField())
            .setColor(mConfig.LineColor)
            .setWidth(mConfig.LineThickness)
            .setLineStyle(IChartRenderer.LineStyle.Solid)
            .setOffset(mConfig.Offset);

        return mAvgRenderer;
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime targetTime) {
        if (!mConfig.SummaryConfig.DisplaySummaries) return null;

        // Text is the configured name, then, when enabled and a value exists near targetTime, that
        // average rounded to the market's price increment and formatted by the app's price display
        // setting.
        String summary = mConfig.configurableName();
        if (mConfig.SummaryConfig.DisplayMovingAverageValue && mMA != null) {
            BarMovingAverage.MAValue maValue = mData.getNearestTo(targetTime);
            if (maValue != null)
                summary += " " + PriceFormat.convertPriceToDisplayFormat(
                        Price.of(maValue.MA).roundToNearest(getMarket()),
                        getMarket(),
                        AppSettings.instance.MarketData.PriceDisplay);
        }

        mSummary.setText(summary).setIcon(ISummaryRenderer.SummaryIcon.Oscillator);
        return mSummary;
    }

    @Override
    public Range<Double> getValueRange(Range<NDateTime> timeRange) {
        return mData.getValueRange(timeRange);
    }

    @Override
    public Range<NDateTime> getTimeRange() {
        return mData.getTimeRange();
    }

    @Override
    public Integer getPreceedingIntervals() {
        return null;
    }

    @Override
    protected void onResetStudy() {
        // Only the values are cleared; mMA is kept, so the next onUpdateStudy goes down the
        // incremental update branch.
        mData.clear();
    }

    @Override
    protected void onUpdateStudy() {
        // The first update does a full computation over all bars; later updates call update on the
        // existing instance.
        if (mMA == null) {
            mMA = new BarMovingAverage(getBarData(), MAType.TMA, mConfig.PriceType, mConfig.Periods, mData);
            mMA.reCompute();
        }
        else
            mMA.update();
    }

    @Override
    protected void onRecomputeStudy() {
        // A new instance is always built so changes to PriceType or Periods take effect; it writes
        // into the same mData series.
        mMA = new BarMovingAverage(getBarData(), MAType.TMA, mConfig.PriceType, mConfig.Periods, mData);
        mMA.reCompute();
        if (mAvgRenderer != null) mAvgRenderer.updateDataSource(mData, mMA.getDataDefinition().getPrimaryField());
    }

    @Override
    public DataDefinition getDataDefinition() {
        // Created without computing so the data definition is available before any update; once
        // mMA exists, onUpdateStudy takes the update branch instead of reCompute.
        if (mMA == null)
           mMA = new BarMovingAverage(getBarData(), MAType.TMA, mConfig.PriceType, mConfig.Periods, mData);
        return mMA.getDataDefinition();
    }

    @Override
    public IDataSource getDataSource() {
        return mData;
    }
}
