/*
 * Draws an exponential moving average line over the price chart. BarMovingAverage, with the EMA
 * type, writes values into mData, and one line renderer draws that series' primary field. A
 * summary renderer prints the value nearest a time point. mMA is created lazily by onUpdateStudy,
 * onRecomputeStudy or getDataDefinition, and getRenderer reads it, so one of those must run first.
 * Configuration and its nested SummaryConfig hold the user-editable settings.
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

@StudyDefinition(
    category = StudyCategory.Overlay,
    id = "EMA",
    nameResId = "chart_ema_study_name",
    descrResId = "chart_ema_study_descr",
    type = StudyType.Overlay,
    userRole = UserRole.Basic)
public class EMAStudy extends Study {
    private static final String TAG = "EMAStudy";
    /**
     * Read once from this class's own annotation; its id also serves as Configuration.configID.
     */
    private static StudyDefinition DEF = EMAStudy.class.getAnnotation(StudyDefinition.class);

    /**
     * Null until the first call to onUpdateStudy, onRecomputeStudy or getDataDefinition.
     */
    private BarMovingAverage mMA = null;
    /**
     * Every new BarMovingAverage writes into this same instance, so the series is kept across
     * recomputes and is cleared only by onResetStudy.
     */
    private DataSeries mData = new DataSeries("MovAvg");

    private final Configuration mConfig;
    private final IStudyLineRenderer mAvgRenderer;
    private final ISummaryRenderer mSummary;

    /**
     * A null or foreign configuration object is replaced by a new Configuration with an empty id.
     * The renderers are created once here and only repointed later.
     */
    public EMAStudy(ChartContext context, Object configuration) {
        super(context);
        if (configuration instanceof Configuration)
            mConfig = (Configuration)configuration;
        else
            mConfig = new Configuration("");

        IRendererFactory rf = Host.getRendererFactory();
        mAvgRenderer = rf.createStudyLineRenderer();
        mSummary = rf.createSummaryRenderer();
    }

    public EMAStudy(ChartContext context) {
        this(context, null);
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

    /**
     * An overlay uses the value scale of the study it sits on.
     */
    @Override
    public IValueScale createValueScale() {
        throw new UnsupportedOperationException("Overlay studies do not support creating value scales. They should always be secondary studies.");
    }

    /**
     * Points the line at the current mData and restyles it on every call, so setting changes show
     * on the next draw; mMA must already exist.
     */
    @Override
    public IChartRenderer getRenderer() {
        mAvgRenderer.updateDataSource(mData, mMA.getDataDefinition().getPrimaryField())
                    .setColor(mConfig.LineColor)
                    .setWidth(mConfig.LineThickness)
                    .setLineStyle(IChartRenderer.LineStyle.Solid)
                    .setOffset(mConfig.Offset);
        return mAvgRenderer;
    }

    /**
     * Returns null when summaries are off. Otherwise the text is the name, for example "name(10)",
     * followed by the average nearest the time point, rounded to the market's price step and
     * formatted with the app-wide price display setting.
     */
    @Override
    protected ISummaryRenderer getSummary(NDateTime timepoint) {
        if (!mConfig.SummaryConfig.DisplaySummaries)
            return null;
        String summary = mConfig.configurableName();
        // Before the first computation mMA is null, so only the name is shown.
        if (mConfig.SummaryConfig.DisplayMovingAverageValue && mMA != null) {
            BarMovingAverage.MAValue maVal = (BarMovingAverage.MAValue)mData.getNearestTo(timepoint);
            if (maVal != null)
                summary += " " + PriceFormat.convertPriceToDisplayFormat(Price.of(maVal.MA).roundToNearest(getMarket()), getMarket(), AppSettings.instance.MarketData.PriceDisplay);
        }

        mSummary.setText(summary)
                .setIcon(ISummaryRenderer.SummaryIcon.Oscillator);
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

    /**
     * The first call builds the computation and runs a full pass; later calls extend it
     * incrementally.
     */
    @Override
    protected void onUpdateStudy() {
        if (mMA == null) {
            mMA = new BarMovingAverage(getBarData(), MAType.EMA, mConfig.PriceType, mConfig.Periods, mData);
            mMA.reCompute();
        } else
            mMA.update();
    }

    /**
     * A new computation picks up the current PriceType and Periods. The renderer is repointed at
     * the new definition's primary field.
     */
    @Override
    protected void onRecomputeStudy()  {
        mMA = new BarMovingAverage(getBarData(), MAType.EMA, mConfig.PriceType, mConfig.Periods, mData);
        mMA.reCompute();
        if (mAvgRenderer != null ) {
            mAvgRenderer.updateDataSource(mData, mMA.getDataDefinition().getPrimaryField());
        }
    }

    /**
     * Only the output series is emptied; mMA keeps its settings.
     */
    @Override
    protected void onResetStudy() {
        mData.clear();
    }

    /**
     * Creates the computation without running it, so the field layout is known before any values
     * exist.
     */
    @Override
    public DataDefinition getDataDefinition() {
        if (mMA == null) {
            mMA = new BarMovingAverage(getBarData(), MAType.EMA, mConfig.PriceType, mConfig.Periods, mData);
        }
        return mMA.getDataDefinition();
    }

    @Override
    public IDataSource getDataSource() {
        return mData;
    }

    @Override
    public Integer getPreceedingIntervals() {
        return null;
    }



    /**
     * Summary settings. isEnabled disables only the value switch, and only while DisplaySummaries
     * is off.
     */
    public static class SummaryConfig extends Configurable {
        @PropertyConfig(idx = 0, name = "chart_display_summaries_name", description = "chart_display_summaries_descr", editor = EditorType.Switch)
        @DefaultValue("true")
        public boolean DisplaySummaries = true;

        @PropertyConfig(idx = 1, name = "chart_summary_display_movingaverage_name", description = "empty")
        @DefaultValue("true")
        public boolean DisplayMovingAverageValue = true;


        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public boolean isEnabled(String property) {
            return !property.equals("DisplayMovingAverageValue") || DisplaySummaries;
        }

        @Override
        public String configID() {
            return "EMAStudy$SummaryConfig";
        }
    }

    /**
     * User-editable study settings, read whenever the computation is rebuilt or the renderer is
     * restyled.
     */
    @Category(
        value = "chart_ema_study"
    )
    public static class Configuration extends StudyConfigurable {

        @PropertyConfig(idx = 0, name = "ma_pricetype_name", description = "ma_pricetype_descr")
        @DefaultValue("Closing")
        public MAPriceType PriceType = MAPriceType.Closing;

        /**
         * Number of bars the exponential average spans, from 1 to 10000.
         */
        @PropertyConfig(idx = 1, name = "ma_periods_name", description = "ma_periods_descr")
        @NumberFormatF(minValue = 1f, maxValue = 10000f)
        @DefaultValue("10")
        public int Periods = 10;

        @PropertyConfig(idx = 2, name = "ma_offset_name", description = "ma_offset_descr")
        @NumberFormatF(minValue = -10000.0f, maxValue = 10000.0f, increment = 1.0f, displayDecimals = 0)
        @DefaultValue("0")
        public int Offset = 0;


        @PropertyConfig(idx = 3, name = "linecolor_name", description = "linecolor_descr", editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        @DefaultValue("#FFA500")
        public int LineColor = ColorUtil.rgb(255,165,0);


        @PropertyConfig(idx = 4, name = "linewidth_name", description = "linewidth_descr")
        @NumberFormatF(minValue = 1f, maxValue = 10f, displayDecimals = 0, increment = 1.0f)
        @DefaultValue("2")
        public int LineThickness = 2;


        /**
         * Final, so the nested summary settings object is never replaced, only edited.
         */
        @Category(value = "chart_summaries")
        @IncludeConfig(idx = 5)
        public final SummaryConfig SummaryConfig = new SummaryConfig();


        public Configuration(String id) {
            super(id);
        }

        @Override
        public String configID() {
            return DEF.id();
        }

        @Override
        public String configurableName() {
            // With the default Periods of 10 this gives "name(10)", which also opens the summary
            // text.
            return String.format("%s(%d)", Resource.localizeString("chart_ema_study"), Periods);
        }

    }

}
