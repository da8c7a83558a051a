/*
 * Draws an LWMA-type moving average of bar prices as a line on the price chart, fed by one
 * BarMovingAverage that writes into a study-owned DataSeries. A recompute builds a new computation
 * from the current PriceType and Periods, an update extends the existing one, and a reset clears
 * the series but keeps the computation. The renderer and summary are created once and refreshed
 * from the series and nested Configuration on each call. getRenderer dereferences the computation,
 * so an update, recompute or getDataDefinition call has to come first.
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

@StudyDefinition(id = "LWMA", type = StudyType.Overlay, category = StudyCategory.Overlay, userRole = UserRole.Basic, nameResId = "chart_lwma_study_name", descrResId = "chart_lwma_study_descr")
public class LWMAStudy extends Study {
    /**
     * Taken from the annotation above the class; both getStudyDefinition and
     * Configuration.configID return data from this one object.
     */
    private static StudyDefinition DEF = LWMAStudy.class.getAnnotation(StudyDefinition.class);

    private final Configuration mConfig;
    private final IStudyLineRenderer mAvgRenderer;
    private final ISummaryRenderer mSummary;
    private static final String TAG = "LWMAStudy";

    /**
     * Null until first needed. Replaced by each onRecomputeStudy, while mData itself is never
     * reassigned.
     */
    private BarMovingAverage mMA = null;
    private DataSeries mData = new DataSeries<BarMovingAverage.MAValue>("MovAvg");


    public LWMAStudy(ChartContext context) {
        this(context, null);
    }

    /**
     * Only a Configuration instance is kept. Anything else, including null, yields a default
     * configuration with an empty uid.
     */
    public LWMAStudy(ChartContext context, Object config) {
        super(context);

        if (config instanceof Configuration)
            mConfig = (Configuration) config;
        else
            mConfig = new Configuration("");

        // The renderers are made once here and reused for the life of the study.
        IRendererFactory rendererFactory = Host.getRendererFactory();
        mAvgRenderer = rendererFactory.createStudyLineRenderer();
        mSummary = rendererFactory.createSummaryRenderer();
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

    // Overlay studies do not support creating value scales. They should always be secondary studies.
    @Override
    public IValueScale createValueScale() {
        throw new UnsupportedOperationException("Overlay studies do not support creating value scales. They should always be secondary studies.");
    }

    @Override
    public IChartRenderer getRenderer() {
        // Requires mMA to be non-null. Style settings are reapplied on each call, so configuration
        // edits appear on the next draw.
        mAvgRenderer
                .updateDataSource(mData, mMA.getDataDefinition().getPrimaryField())
                .setColor(mConfig.LineColor)
                .setWidth(mConfig.LineThickness)
                .setLineStyle(IChartRenderer.LineStyle.Solid)
                .setOffset(mConfig.Offset);

        return mAvgRenderer;
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime time) {
        // Returning null suppresses the summary entirely.
        if (!mConfig.SummaryConfig.DisplaySummaries)
            return null;

        // For example, with Periods set to 20 the text begins as the localized name followed by
        // "(20)".
        String text = mConfig.configurableName();

        // The value is skipped before any computation exists. Otherwise the series point nearest
        // to the time is taken.
        if (mConfig.SummaryConfig.DisplayMovingAverageValue && mMA != null) {
            BarMovingAverage.MAValue maVal = (BarMovingAverage.MAValue) mData.getNearestTo(time);
            // The average is rounded for the chart's market, then formatted with the app's price
            // display setting; with no point found, only the name is shown.
            if (maVal != null)
                text += " " + PriceFormat.convertPriceToDisplayFormat(Price.of(maVal.MA).roundToNearest(getMarket()), getMarket(), AppSettings.instance.MarketData.PriceDisplay);
        }

        mSummary.setText(text)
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

    @Override
    protected void onUpdateStudy() {
        // The first call computes everything. Later calls only update() the existing object, so
        // new PriceType or Periods values wait for onRecomputeStudy.
        if (mMA == null) {
            mMA = new BarMovingAverage(getBarData(), MAType.LWMA, mConfig.PriceType, mConfig.Periods, mData);
            mMA.reCompute();
        } else
            mMA.update();
    }

    @Override
    protected void onRecomputeStudy() {
        // This is the only path that applies changed PriceType or Periods settings.
        mMA = new BarMovingAverage(getBarData(), MAType.LWMA, mConfig.PriceType, mConfig.Periods, mData);
        mMA.reCompute();

        if (mAvgRenderer != null)
            mAvgRenderer.updateDataSource(mData, mMA.getDataDefinition().getPrimaryField());
    }


    @Override
    protected void onResetStudy() {
        // mMA survives the reset, so the next update continues with the old computation object.
        mData.clear();
    }

    @Override
    public DataDefinition getDataDefinition() {
        // Creates the computation without running it. onUpdateStudy will then call update()
        // instead of reCompute() on it.
        if (mMA == null) {
            mMA = new BarMovingAverage(getBarData(), MAType.LWMA, mConfig.PriceType, mConfig.Periods, mData);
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
     * Each DefaultValue string mirrors its initializer; for example, "#FF4500" is rgb(255, 69, 0).
     */
    @Category("chart_lwma_study")
    public static class Configuration extends StudyConfigurable {

        @PropertyConfig(name = "ma_pricetype_name", description = "ma_pricetype_descr", idx = 0)
        @DefaultValue("Closing")
        public MAPriceType PriceType = MAPriceType.Closing;

        @PropertyConfig(name = "ma_periods_name", description = "ma_periods_descr", idx = 1)
        @DefaultValue("10")
        @NumberFormatF(minValue = 1, maxValue = 10000)
        public int Periods = 10;

        @PropertyConfig(name = "ma_offset_name", description = "ma_offset_descr", idx = 2)
        @DefaultValue("0")
        @NumberFormatF(minValue = -10000, maxValue = 10000, displayDecimals = 0, increment = 1.0f)
        public int Offset = 0;

        @PropertyConfig(name = "linecolor_name", description = "linecolor_descr", editor = EditorType.ColorPicker, idx = 3)
        @DefaultValue("#FF4500")
        @Serialize(Serialize.As.Color)
        public int LineColor = ColorUtil.rgb(255, 69, 0);

        @PropertyConfig(name = "linewidth_name", description = "linewidth_descr", idx = 4)
        @DefaultValue("2")
        @NumberFormatF(minValue = 1, maxValue = 10, displayDecimals = 0, increment = 1.0f)
        public int LineThickness = 2;

        @Category("chart_summaries")
        @IncludeConfig(idx = 5)
        public final SummaryConfig SummaryConfig = new SummaryConfig();


        public Configuration(String uid) {
            super(uid);
        }

        @Override
        public String configID() {
            return LWMAStudy.DEF.id();
        }

        @Override
        public String configurableName() {
            // Periods is part of the name, so the label and summary text follow period edits.
            return String.format("%s(%d)", Resource.localizeString("chart_lwma_study"), Periods);
        }
    }

    public static class SummaryConfig extends Configurable {
        @PropertyConfig(name = "chart_display_summaries_name", description = "chart_display_summaries_descr", editor = EditorType.Switch, idx = 0)
        @DefaultValue("true")
        public boolean DisplaySummaries = true;

        @PropertyConfig(name = "chart_summary_display_movingaverage_name", description = "empty", idx = 1)
        @DefaultValue("true")
        public boolean DisplayMovingAverageValue = true;

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public boolean isEnabled(String propertyName) {
            // Compared by literal field name: the moving-average switch is editable only while
            // summaries are on, and all other properties are always enabled.
            if (propertyName.equals("DisplayMovingAverageValue"))
                return DisplaySummaries;
            else
                return true;
        }

        @Override
        public String configID() {
            // A fixed id, distinct from the LSMA study's summary id.
            return "LWMAStudy$SummaryConfig";
        }
    }

}
