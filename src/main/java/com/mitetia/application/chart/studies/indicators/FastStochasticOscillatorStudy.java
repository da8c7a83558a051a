/*
 * Shows a fast stochastic oscillator as K and D lines whose values come from a Stoch computation
 * object. Stoch is built in onRecomputeStudy from the bar data, the configured periods and mData,
 * the same series the two line renderers, summary and data source read. onUpdateStudy creates
 * Stoch on first use and otherwise delegates to its update. getRenderer and getDataDefinition
 * depend on mStoch, so a recompute must happen before rendering. The value range is fixed at 0 to
 * 100, and summaries show K and D with two decimals.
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
import com.mitetia.application.chart.studies.computations.Stoch;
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
import com.mitetia.util.TextUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

@StudyDefinition(id = "Fast STO",
        type = StudyType.Indicator,
        userRole = UserRole.Basic,
        nameResId = "chart_fast_sto_study_name",
        descrResId = "chart_fast_sto_study_descr",
        category = StudyCategory.Oscillator)
public class FastStochasticOscillatorStudy extends Study {

    private static final String TAG = "FastSTOStudy";
    /**
     * Read from the class annotation once and used by configID and getStudyDefinition.
     */
    private static StudyDefinition DEF = FastStochasticOscillatorStudy.class.getAnnotation(StudyDefinition.class);

    @Category("chart_fast_sto_study")
    public static class Configuration extends StudyConfigurable {

        public Configuration(String uid) {
            super(uid);
        }

        @Override
        public String configID() {
            return DEF.id();
        }

        @Override
        public String configurableName() {
            // Example with defaults: "<name>(14,1,3)". The summary text begins with this label.
            return String.format("%s(%d,%d,%d)",
                    Resource.localizeString("chart_sto_study"),
                    Periods, KSmoothingPeriods, DSmoothingPeriods);
        }

        @DefaultValue("14")
        @NumberFormatF(minValue=1,maxValue=10000)
        @PropertyConfig(name = "indicator_periods_name", description = "indicator_periods_descr", idx=0)
        public int Periods = 14;

        /**
         * Passed to Stoch as its K smoothing length; with the default 1 it is passed through as 1.
         */
        @DefaultValue("1")
        @NumberFormatF(minValue=1,maxValue=10000)
        @PropertyConfig(name = "sto_k_periods_name", description = "sto_k_periods_descr", idx=1)
        public int KSmoothingPeriods = 1;

        /**
         * Passed to Stoch as the D smoothing length, after K smoothing.
         */
        @DefaultValue("3")
        @NumberFormatF(minValue=1,maxValue=10000)
        @PropertyConfig(name = "sto_d_periods_name", description = "indicator_periods_descr", idx=2)
        public int DSmoothingPeriods = 3;

        @DefaultValue("#000000")
        @PropertyConfig(name = "sto_k_linecolor_name", description = "sto_k_linecolor_descr", idx=3, editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        public int KLineColor = ColorUtil.rgb(0, 0, 0);

        @DefaultValue("#FF0000")
        @PropertyConfig(name = "sto_d_linecolor_name", description = "sto_d_linecolor_descr", idx=4, editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        public int DLineColor = ColorUtil.rgb(255, 0, 0);

        @DefaultValue("2")
        @NumberFormatF(minValue=1, maxValue=10, increment=1, displayDecimals = 0)
        @PropertyConfig(name = "linewidth_name", description = "linewidth_descr", idx=5)
        public int LineWidth = 2;

        @Category("chart_summaries")
        @IncludeConfig(idx=10)
        public final SummaryConfig SummaryConfig = new SummaryConfig();
    }

    public static class SummaryConfig extends Configurable {
        @DefaultValue("true")
        @PropertyConfig(name = "chart_display_summaries_name", description = "chart_display_summaries_descr", editor = EditorType.Switch, idx=0)
        public boolean DisplaySummaries = true;

        @DefaultValue("true")
        @PropertyConfig(name = "sto_summary_display_k_value_name", description = "empty", idx=1)
        public boolean DisplayKValue = true;

        @DefaultValue("true")
        @PropertyConfig(name = "sto_summary_display_d_value_name", description = "empty", idx=1)
        public boolean DisplayDValue = true;

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public String configID() {
            // This literal is what configID returns for this summary configuration.
            return "HVOLStudy$SummaryConfig";
        }

        @Override
        public boolean isEnabled(String propertyName) {
            // The value options only apply while summaries are displayed.
            if (propertyName.equals("DisplayKValue"))
                return DisplaySummaries;
            if (propertyName.equals("DisplayDValue"))
                return DisplaySummaries;
            return true;
        }
    }


    /**
     * Null until the first recompute; onResetStudy keeps the instance, so after a reset
     * onUpdateStudy calls update on it instead of rebuilding it.
     */
    private Stoch mStoch = null;
    private  final Configuration mConfig;
    private final IStudyLineRenderer mKLineRenderer;
    private final IStudyLineRenderer mDLineRenderer;
    private final CompoundRenderer mRenderer;
    private final ISummaryRenderer mSummary;


    public FastStochasticOscillatorStudy(ChartContext context) {
        this(context, null);
    }

    public FastStochasticOscillatorStudy(ChartContext context, Object config) {
        super(context);

        // Any other config, including null, falls back to defaults with an empty uid.
        if (config instanceof Configuration)
            mConfig = (Configuration)config;
        else
            mConfig = new Configuration("");

        IRendererFactory rf = Host.getRendererFactory();
        // Two separate line renderers let K and D take their own colours while sharing LineWidth.
        mKLineRenderer = rf.createStudyLineRenderer();
        mDLineRenderer = rf.createStudyLineRenderer();

        mRenderer = new CompoundRenderer();
        mRenderer.addRenderer(mKLineRenderer);
        mRenderer.addRenderer(mDLineRenderer);
        mSummary = rf.createSummaryRenderer();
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
        EnumSet<ValueScale.ScaleBehavior> behaviours = EnumSet.noneOf(ValueScale.ScaleBehavior.class);
        behaviours.add(ValueScale.ScaleBehavior.Tight);
        // Uses a fresh scale config with 0 decimals instead of a value from the configuration,
        // since the oscillator spans 0 to 100.
        ValueScaleConfig scaleConfig = new ValueScaleConfig();
        scaleConfig.DisplayDecimals = 0;
        return new ValueScale(behaviours, scaleConfig);
    }

    private DataSeries<Stoch.STOValue> mData = new DataSeries<>();
    /**
     * Returned for every time range, so the scale stays at 0 to 100 whatever is visible.
     */
    private final Range<Double> mValueRange = Range.of(0.0d, 100.0d);

    @Override
    public IChartRenderer getRenderer() {
        // Fields are looked up by the names "K" and "D" in Stoch's DataDefinition. This requires
        // mStoch, so it relies on onRecomputeStudy having run first.
        mKLineRenderer.updateDataSource(mData, mStoch.getDataDefinition().getField("K"))
                .setColor(mConfig.KLineColor)
                .setWidth(mConfig.LineWidth)
                .setLineStyle(IChartRenderer.LineStyle.Solid);
        mDLineRenderer.updateDataSource(mData, mStoch.getDataDefinition().getField("D"))
                .setColor(mConfig.DLineColor)
                .setWidth(mConfig.LineWidth)
                .setLineStyle(IChartRenderer.LineStyle.Solid);

        return mRenderer;
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime time) {
        // Null hides the summary; the two value switches only choose which numbers follow the
        // label.
        if (!mConfig.SummaryConfig.DisplaySummaries)
            return null;

        String summaryText = mConfig.configurableName();

        // Before the first recompute the summary shows only the label.
        if (mStoch != null) {
            Stoch.STOValue stoValue = mData.getNearestTo(time);
            if (stoValue != null) {
                List<String> summaryValues = new ArrayList<>();
                // Values use a fixed "%.2f", e.g. K 73.456 gives "73.46". With both switches on
                // the text reads "<name>(14,1,3) 73.46, 61.20".
                if (mConfig.SummaryConfig.DisplayKValue)
                    summaryValues.add(String.format("%.2f", stoValue.K));
                if (mConfig.SummaryConfig.DisplayDValue)
                    summaryValues.add(String.format("%.2f", stoValue.D));
                // If both switches are off, nothing is added, so no trailing space is left.
                if (summaryValues.size() > 0)
                    summaryText += " " + TextUtils.join(", ", summaryValues);
            }
        }

        mSummary.setText(summaryText)
                .setIcon(ISummaryRenderer.SummaryIcon.Oscillator);
        return mSummary;
    }

    @Override
    public Range<Double> getValueRange(Range<NDateTime> timeRange) {
        return mValueRange; // Fixed 0-100 range.
    }

    @Override
    public Range<NDateTime> getTimeRange() {
        return mData.getTimeRange();
    }

    @Override
    public Integer getPreceedingIntervals() {
        // Returns only Periods, without the K and D smoothing lengths.
        return mConfig.Periods;
    }

    @Override
    protected void onUpdateStudy() {
        // Lazily builds Stoch so that the first update after construction does a full computation.
        if (mStoch == null)
            onRecomputeStudy();
        else
            mStoch.update();
    }

    @Override
    protected void onRecomputeStudy() {
        // A new Stoch is built each time so that changed periods take effect. It receives the same
        // mData that the renderers and getDataSource read.
        mStoch = new Stoch(getBarData(), mConfig.Periods, mConfig.KSmoothingPeriods, mConfig.DSmoothingPeriods, mData);
        mStoch.reCompute();

        if (mRenderer != null) {
            // Renderers are re-pointed at the new Stoch's field definitions, which replace those
            // of any earlier instance.
            mKLineRenderer.updateDataSource(mData, mStoch.getDataDefinition().getField("K"));
            mDLineRenderer.updateDataSource(mData, mStoch.getDataDefinition().getField("D"));
        }
    }

    @Override
    protected void onResetStudy() {
        // Resets the Stoch state and also empties the shared series, so both are cleared together.
        if (mStoch != null)
            mStoch.reset();
        mData.clear();
    }

    @Override
    public DataDefinition getDataDefinition() {
        // Returns null until onRecomputeStudy has created Stoch.
        return mStoch != null ? mStoch.getDataDefinition() : null;
    }

    @Override
    public IDataSource getDataSource() {
        return mData;
    }
}
