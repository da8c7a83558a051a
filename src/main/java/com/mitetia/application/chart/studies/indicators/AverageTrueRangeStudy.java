/*
 * Computes an average true range line and optionally the raw true range beneath it, drawn with
 * user-configured colours and widths. onRecomputeStudy builds a BarTR over the chart's bars, then
 * a Wilder moving average over its primary field that writes into the long-lived mATR series.
 * onUpdateStudy advances both incrementally, and runs a full recompute only when no moving average
 * exists yet. getRenderer, getValueRange and the summary read mTR, mMA and mATR, so getRenderer
 * and getValueRange need at least one compute first. The nested Configuration classes hold the
 * period, line styles, summary switches and value-scale settings, and grey out options that have
 * no effect.
 */
package com.mitetia.application.chart.studies.indicators;

import com.mitetia.Host;
import com.mitetia.Resource;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.CompoundRenderer;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IRendererFactory;
import com.mitetia.application.chart.render.IStudyLineRenderer;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.chart.scales.ValueScale;
import com.mitetia.application.chart.scales.ValueScaleConfig;
import com.mitetia.application.chart.studies.Study;
import com.mitetia.application.chart.studies.StudyCategory;
import com.mitetia.application.chart.studies.StudyConfigurable;
import com.mitetia.application.chart.studies.StudyDefinition;
import com.mitetia.application.chart.studies.StudyType;
import com.mitetia.application.chart.studies.computations.BarTR;
import com.mitetia.application.chart.studies.computations.MAPriceType;
import com.mitetia.application.chart.studies.computations.MAType;
import com.mitetia.application.chart.studies.computations.MovingAverage;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.IncludeConfig;
import com.mitetia.application.configuration.NumberFormatF;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.Serialize;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.ColorUtil;
import com.mitetia.util.Range;

import java.util.EnumSet;

@StudyDefinition(id = "ATR", type = StudyType.Indicator, descrResId = "chart_atr_study_descr", nameResId = "chart_atr_study_name", category = StudyCategory.Volatility, userRole = UserRole.Basic)
public class AverageTrueRangeStudy extends Study {
    /**
     * Summary settings: a master switch and a switch for appending the current ATR value to the
     * summary text.
     */
    public static class SummaryConfig extends Configurable {
        @DefaultValue("true")
        @PropertyConfig(description = "chart_display_summaries_descr", editor = EditorType.Switch, idx = 0, name = "chart_display_summaries_name")
        public boolean DisplaySummaries = true;

        @DefaultValue("true")
        @PropertyConfig(description = "empty", idx = 1, name = "atr_summary_display_atr_name")
        public boolean DisplayATRValue = true;

        /**
         * @see com.mitetia.application.configuration.Configurable#configurableName()
         */
        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        /**
         * @see com.mitetia.application.configuration.Configurable#isEnabled(java.lang.String)
         */
        @Override
        public boolean isEnabled(String propertyName) {
            // DisplayATRValue can be edited only while the master switch is on. Every other
            // property name is reported as enabled.
            if (propertyName.equals("DisplayATRValue"))
                return DisplaySummaries;
            return true;
        }

        public String configID() {
            return "MACDStudy$SummaryConfig";
        }
    }
    /**
     * User-editable study settings. The idx values order the editor, with the scale and summary
     * groups placed after the line settings.
     */
    @Category("chart_atr_study")
    public static class Configuration extends StudyConfigurable {
        @DefaultValue("Closing")
        @PropertyConfig(description = "ma_pricetype_descr", idx = 0, name = "ma_pricetype_name")
        public MAPriceType PriceType = MAPriceType.Closing;

        /**
         * Serves both as the moving-average length and as the number of preceding intervals the
         * study requests. The editor limits it to 1..10000.
         */
        @DefaultValue("14")
        @NumberFormatF(minValue = 1, maxValue = 10000)
        @PropertyConfig(description = "ma_periods_descr", idx = 1, name = "ma_periods_name")
        public int Periods = 14;

        /**
         * The initializer gives the same colour as the declared default string.
         */
        @DefaultValue("#FF6347")
        @PropertyConfig(description = "atr_atr_linecolor_descr", editor = EditorType.ColorPicker, idx = 5, name = "atr_atr_linecolor_name")
        @Serialize(Serialize.As.Color)
        public int LineColor = ColorUtil.rgb(255, 99, 71);

        @DefaultValue("2")
        @NumberFormatF(minValue = 1, maxValue = 10, increment = 1, displayDecimals = 0)
        @PropertyConfig(description = "atr_atr_linewidth_descr", idx = 6, name = "atr_atr_linewidth_name")
        public int LineWidth = 2;

        /**
         * Besides hiding or showing the true-range line, this decides whether getValueRange widens
         * the scale to fit true-range values. It also enables the two TR style properties in
         * isEnabled.
         */
        @DefaultValue("false")
        @PropertyConfig(description = "atr_display_truerange_descr", editor = EditorType.Switch, idx = 7, name = "atr_display_truerange")
        public boolean DisplayTrueRange = false;

        @DefaultValue("#808080")
        @PropertyConfig(description = "atr_tr_linecolor_descr", editor = EditorType.ColorPicker, idx = 8, name = "atr_tr_linecolor_name")
        @Serialize(Serialize.As.Color)
        public int TRLineColor = ColorUtil.rgb(128, 128, 128);

        @DefaultValue("2")
        @NumberFormatF(minValue = 1, maxValue = 10, increment = 1, displayDecimals = 0)
        @PropertyConfig(description = "atr_tr_linewidth_descr", idx = 9, name = "atr_tr_linewidth_name")
        public int TRLineWidth = 2;

        /**
         * Nested summary settings, edited as their own category.
         */
        @Category("chart_summaries")
        @IncludeConfig(idx = 13)
        public final SummaryConfig SummaryConfig = new SummaryConfig();

        /**
         * Value-scale settings that expose only the decimals option. The study's value scale is
         * built from them, and the summary uses the same decimals when it formats the ATR value.
         */
        @Category("chart_value_scale")
        @IncludeConfig(idx = 12)
        public final ValueScaleConfig ScaleConfig = new ValueScaleConfig(EnumSet
                .of(ValueScaleConfig.AllowOptions.DisplayDecimals));

        public Configuration(String uid) {
            super(uid);
            // The default display is one decimal, overriding whatever ValueScaleConfig starts
            // with.
            ScaleConfig.DisplayDecimals = 1;
        }

        /**
         * @see com.mitetia.application.configuration.Configurable#configID()
         */
        @Override
        public String configID() {
            // Reuses the id from the class's StudyDefinition annotation ("ATR") as the
            // configuration id.
            return DEF.id();
        }

        /**
         * @see com.mitetia.application.configuration.Configurable#configurableName()
         */
        @Override
        public String configurableName() {
            // With Periods 14 this gives the localized study name followed by "(14)". getSummary
            // uses the result as the start of its text.
            return String.format("%s(%d)", Resource.localizeString("chart_atr_study"), Periods);
        }

        /**
         * @see com.mitetia.application.configuration.Configurable#isEnabled(java.lang.String)
         */
        @Override
        public boolean isEnabled(String propertyName) {
            // The true-range colour and width are disabled while DisplayTrueRange is off, because
            // the TR line is hidden then. Every other property stays enabled.
            if (propertyName.equals("TRLineColor") && !DisplayTrueRange)
                return false;
            if (propertyName.equals("TRLineWidth") && !DisplayTrueRange)
                return false;
            return true;
        }
    }

    private static final String TAG = "ATRStudy";
    /**
     * Read once from the class annotation, and shared by getStudyDefinition and
     * Configuration.configID.
     */
    private static StudyDefinition DEF = AverageTrueRangeStudy.class.getAnnotation(StudyDefinition.class);
    /**
     * Stays null until the first onRecomputeStudy. After that, each recompute replaces mTR and mMA
     * with new instances.
     */
    private BarTR mTR = null;
    private MovingAverage mMA = null;
    /**
     * Created once and handed to every new MovingAverage as its output, so getDataSource, the
     * summary and the renderer keep pointing at the same series across recomputes.
     */
    private DataSeries mATR = new DataSeries();
    private final Configuration mConfig;
    private final IStudyLineRenderer mTRLineRenderer;
    private final IStudyLineRenderer mATRLineRenderer;

    private final CompoundRenderer mRenderer;
    private final ISummaryRenderer mSummary;

    /**
     * A constructor with only a context, which falls back to the default configuration.
     */
    public AverageTrueRangeStudy(ChartContext ctxForTest) {
        this(ctxForTest, null);
    }

    public AverageTrueRangeStudy(ChartContext ctx, Object config) {
        super(ctx);

        // Any argument that is not a Configuration, including null, gives a fresh default
        // configuration with an empty uid.
        if (config instanceof Configuration)
            mConfig = (Configuration) config;
        else mConfig = new Configuration("");

        // Two line renderers are made: the true-range one is added to the compound renderer first
        // and the ATR one second. The summary renderer is kept separately for getSummary.
        IRendererFactory factory = Host.getRendererFactory();
        mTRLineRenderer = factory.createStudyLineRenderer();
        mATRLineRenderer = factory.createStudyLineRenderer();
        mRenderer = new CompoundRenderer();
        mRenderer.addRenderer(mTRLineRenderer);
        mRenderer.addRenderer(mATRLineRenderer);
        mSummary = factory.createSummaryRenderer();
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#createValueScale()
     */
    @Override
    public IValueScale createValueScale() {
        // The scale is tight to the data and includes zero.
        EnumSet<ValueScale.ScaleBehavior> scaleBehavior = EnumSet
                .noneOf(ValueScale.ScaleBehavior.class);
        scaleBehavior.add(ValueScale.ScaleBehavior.CrossesZero);
        scaleBehavior.add(ValueScale.ScaleBehavior.Tight);

        return new ValueScale(scaleBehavior, mConfig.ScaleConfig);
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#getConfiguration()
     */
    @Override
    public Configurable getConfiguration() {
        return mConfig;
    }


    @Override
    public DataDefinition getDataDefinition() {
        // Returns null until the first recompute has created the moving average.
        return (mMA != null) ? mMA.getDataDefinition() : null;
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#getDataSource()
     */
    @SuppressWarnings("unchecked")
    @Override
    public IDataSource getDataSource() {
        return mATR;
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#getPreceedingIntervals()
     */
    @Override
    public Integer getPreceedingIntervals() {
        // The study asks for Periods intervals before the visible data, enough to fill one
        // averaging window.
        return mConfig.Periods;
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#getRenderer()
     */
    @Override
    public IChartRenderer getRenderer() {
        // The renderers are rebound on every call, so configuration edits take effect at the next
        // draw. This requires mTR and mMA, so it only works after a compute. The TR line reads the
        // "TR" field and is hidden unless DisplayTrueRange is set.
        mTRLineRenderer.updateDataSource(mTR.getDataSource(), mTR.getDataDefinition().getField("TR"))
                .setColor(mConfig.TRLineColor).setWidth(mConfig.TRLineWidth)
                .setLineStyle(IChartRenderer.LineStyle.Solid).setHidden(!mConfig.DisplayTrueRange);
        // The ATR line draws mATR through the moving average's primary field, using the ATR colour
        // and width.
        mATRLineRenderer.updateDataSource(mATR, mMA.getDataDefinition().getPrimaryField()).setColor(mConfig.LineColor)
                .setWidth(mConfig.LineWidth).setLineStyle(IChartRenderer.LineStyle.Solid);
        return mRenderer;
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#getSummary(com.mitetia.datetime.NDateTime)
     */
    @Override
    protected ISummaryRenderer getSummary(NDateTime atTime) {
        // A disabled summary returns null instead of the summary renderer.
        if (!mConfig.SummaryConfig.DisplaySummaries)
            return null;

        String summary = mConfig.configurableName();
        // The mMA check skips the value until a compute has run. Example: configurable name
        // "ATR(14)", DisplayDecimals 1 and a nearest value of 1.234 give the text "ATR(14) 1.2".
        if (mConfig.SummaryConfig.DisplayATRValue && (mMA != null)) {
            // mATR is filled by MovingAverage, so its points are cast to MAValue. The point
            // nearest atTime is used.
            MovingAverage.MAValue ma = (MovingAverage.MAValue) mATR.getNearestTo(atTime);
            if (ma != null)
                summary += " " + String.format("%." + mConfig.ScaleConfig.DisplayDecimals + "f", ma.MA);
        }
        mSummary.setText(summary).setIcon(ISummaryRenderer.SummaryIcon.Line);
        return mSummary;
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#getStudyDefinition()
     */
    @Override
    public StudyDefinition getStudyDefinition() {
        return DEF;
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#getTimeRange()
     */
    @Override
    public Range<NDateTime> getTimeRange() {
        return mATR.getTimeRange();
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#getUID()
     */
    @Override
    public String getUID() {
        return mConfig.uid;
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#getValueRange(com.mitetia.util.Range)
     */
    @Override
    public Range<Double> getValueRange(Range<NDateTime> timeRange) {
        Range<Double> atrRange = mATR.getValueRange(timeRange);
        // When the true-range line is shown, the range grows to cover it too, so neither line is
        // clipped. Otherwise only the ATR values set the range.
        if (mConfig.DisplayTrueRange)
            return atrRange.expanded(((DataSeries) mTR.getDataSource()).getValueRange(timeRange));
        return atrRange;
    }


    /**
     * @see com.mitetia.application.chart.studies.Study#onRecomputeStudy()
     */
    @Override
    protected void onRecomputeStudy() {
        // A fresh BarTR is built over the current bar data each time. The moving average is
        // chained to it with Wilder smoothing over Periods and writes into mATR.
        mTR = new BarTR(getBarData());
        mMA = new MovingAverage(mTR, mTR.getDataDefinition().getPrimaryField(), MAType.WilderMA,
                mConfig.Periods, mATR);
        // The true range must be computed before the moving average, because the average reads the
        // TR series.
        mTR.reCompute();
        mMA.reCompute();
        // mRenderer is null only if this runs before the constructor body has assigned the
        // renderers.
        if (mRenderer != null) {
            mTRLineRenderer.updateDataSource(mTR.getDataSource(), mTR.getDataDefinition().getField("TR"));
            mATRLineRenderer.updateDataSource(mATR, mMA.getDataDefinition().getPrimaryField());
        }
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#onResetStudy()
     */
    @Override
    protected void onResetStudy() {
        // Only the output series is cleared, and mTR and mMA are kept. A later onUpdateStudy
        // therefore takes the incremental update path rather than recomputing.
        mATR.clear();
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#onUpdateStudy()
     */
    @Override
    protected void onUpdateStudy() {
        // No moving average means no compute has happened yet, so a full recompute runs. Otherwise
        // the true range is advanced before the average that depends on it.
        if (mMA == null) {
            onRecomputeStudy();
        } else {
            mTR.update();
            mMA.update();
        }
    }
}
