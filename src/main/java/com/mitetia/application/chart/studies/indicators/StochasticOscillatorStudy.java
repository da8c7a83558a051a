/*
 * Plots a stochastic oscillator's K and D lines, computed from the chart's bars, on a fixed value
 * range of 0 to 100. onRecomputeStudy builds a Stoch computation that writes STOValue points, each
 * carrying K and D, into the single series mData; once it exists, onUpdateStudy extends it
 * incrementally. Both line renderers read that same series and pick the "K" or "D" field by name
 * from the computation's data definition. The summary reports the nearest point's values under the
 * flags in the shared Configuration.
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

@StudyDefinition(
        nameResId="chart_sto_study_name",
        descrResId = "chart_sto_study_descr",
        id = "STO",
        type = StudyType.Indicator,
        category = StudyCategory.Oscillator, userRole = UserRole.Basic)
public class StochasticOscillatorStudy extends Study {
    private static final String TAG = "STOStudy";

    private static StudyDefinition DEF = StochasticOscillatorStudy.class.getAnnotation(StudyDefinition.class);

    /**
     * Null until the first onRecomputeStudy; several methods treat null as nothing computed yet.
     */
    private Stoch mStoch = null;
    /**
     * Typed by value, so getSummary needs no cast; one instance is reused by every new Stoch.
     */
    private DataSeries<Stoch.STOValue> mData = new DataSeries<>();
    /**
     * getValueRange returns this range whatever the data, so the scale stays pinned to 0..100.
     */
    private final Range<Double> mValueRange = Range.<Double>of(0d, 100d);


    private final Configuration mConfig;
    private final IStudyLineRenderer mKLineRenderer;
    private final IStudyLineRenderer mDLineRenderer;
    private final CompoundRenderer mRenderer;
    private final ISummaryRenderer mSummary;

    public StochasticOscillatorStudy(ChartContext context) {
        this(context, null);
    }

    /**
     * Any config that is not a Configuration, including null from the one-argument constructor,
     * yields a default Configuration with an empty uid.
     */
    public StochasticOscillatorStudy(ChartContext context, Object config) {
        super(context);

        if(config instanceof Configuration) {
            mConfig = (Configuration)config;
        }
        else {
            mConfig = new Configuration("");
        }

        IRendererFactory factory = Host.getRendererFactory();
        mKLineRenderer = factory.createStudyLineRenderer();
        mDLineRenderer = factory.createStudyLineRenderer();

        mRenderer = new CompoundRenderer();
        mRenderer.addRenderer(mKLineRenderer);
        mRenderer.addRenderer(mDLineRenderer);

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
        // The Tight behaviour is combined with zero display decimals on the fixed 0..100 range.
        EnumSet<ValueScale.ScaleBehavior> scaleSettings = EnumSet.noneOf(ValueScale.ScaleBehavior.class);
        scaleSettings.add(ValueScale.ScaleBehavior.Tight);
        ValueScaleConfig valueScaleConfig = new ValueScaleConfig();
        valueScaleConfig.DisplayDecimals = 0;

        return new ValueScale(scaleSettings, valueScaleConfig);
    }

    @Override
    public IChartRenderer getRenderer() {
        // Both renderers share mData and LineWidth and differ only by field and colour; neither is
        // hidden here. mStoch must exist, so onRecomputeStudy has to have run first.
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
        if(!mConfig.SummaryConfig.DisplaySummaries) {
            return null;
        }

        String title = mConfig.configurableName();

        if(mStoch != null) {
            // Nearest point to the requested time; when there is none, only the title is shown.
            Stoch.STOValue v = mData.getNearestTo(time);

            if(v != null) {
                List<String> values = new ArrayList<String>();

                if(mConfig.SummaryConfig.DisplayKValue) {
                    // Plain two-decimal numbers without a % sign, e.g. K 80.123 and D 75.5 give
                    // "<name>(14,3,3) 80.12, 75.50".
                    values.add(String.format("%.2f", v.K));
                }

                if(mConfig.SummaryConfig.DisplayDValue) {
                    values.add(String.format("%.2f", v.D));
                }


                if(values.size() > 0) {
                    title += " " + TextUtils.join(", ", values);
                }
            }
        }

        mSummary.setText(title).setIcon(ISummaryRenderer.SummaryIcon.Oscillator);
        return mSummary;
    }

    @Override
    public Range<Double> getValueRange(Range<NDateTime> timeRange) {
        // timeRange is ignored; see mValueRange.
        return mValueRange;
    }

    @Override
    public Range<NDateTime> getTimeRange() {
        return mData.getTimeRange();
    }

    @Override
    public Integer getPreceedingIntervals() {
        // Only the Periods lookback is requested as earlier bars, e.g. 14 with defaults.
        return mConfig.Periods;
    }

    @Override
    protected void onUpdateStudy() {
        // The first update with nothing computed does a full recompute; later updates extend the
        // existing Stoch.
        if(mStoch == null) {
            onRecomputeStudy();
        } else {
            mStoch.update();
        }
    }

    @Override
    protected void onRecomputeStudy() {
        // A fresh Stoch is built from the current Periods and smoothing lengths, writing into the
        // same mData.
        mStoch = new Stoch(getBarData(), mConfig.Periods, mConfig.KSmoothingPeriods, mConfig.DSmoothingPeriods, mData);
        mStoch.reCompute();

        // The renderers are rebound to the new definition's K and D fields.
        if(mRenderer != null) {
            mKLineRenderer.updateDataSource(mData, mStoch.getDataDefinition().getField("K"));
            mDLineRenderer.updateDataSource(mData, mStoch.getDataDefinition().getField("D"));
        }
    }

    @Override
    protected void onResetStudy() {
        // The computation is reset if one exists, and the series is cleared either way.
        if(mStoch != null) {
            mStoch.reset();

        }

        mData.clear();
    }

    @Override
    public DataDefinition getDataDefinition() {
        // Null before the first recompute.
        if(mStoch != null) {
            return mStoch.getDataDefinition();
        }

        return null;
    }

    @Override
    public IDataSource getDataSource() {
        // Exposes the one series that holds both K and D.
        return mData;
    }

    // Configuration
    @Category("chart_sto_study")
    public static class Configuration extends StudyConfigurable {
        @Override
        public String configID() {
            return DEF.id();
        }

        @Override
        public String configurableName() {
            // Title without spaces, e.g. "<localized name>(14,3,3)".
            return String.format("%s(%d,%d,%d)", Resource.localizeString("chart_sto_study"), Periods, KSmoothingPeriods, DSmoothingPeriods);
        }

        public Configuration(String uid) {
            super(uid);
        }

        /**
         * Lookback passed to Stoch; bounded to 1..10000 in the editor.
         */
        @DefaultValue("14")
        @NumberFormatF(minValue = 1, maxValue = 10000)
        @PropertyConfig(name = "indicator_periods_name", description = "indicator_periods_descr", idx = 0)
        public int Periods = 14;

        /**
         * Smoothing lengths for K and D, both passed to Stoch at recompute.
         */
        @DefaultValue("3")
        @NumberFormatF(minValue = 1, maxValue = 10000)
        @PropertyConfig(name = "sto_k_periods_name", description = "sto_k_periods_descr", idx = 1)
        public int KSmoothingPeriods = 3;

        @DefaultValue("3")
        @NumberFormatF(minValue = 1, maxValue = 10000)
        @PropertyConfig(name = "sto_d_periods_name", description = "indicator_periods_descr", idx = 2)
        public int DSmoothingPeriods = 3;

        /**
         * Each hex default matches its rgb initializer.
         */
        @DefaultValue("#000000")
        @PropertyConfig(name = "sto_k_linecolor_name", description = "sto_k_linecolor_descr", editor = EditorType.ColorPicker, idx = 3)
        @Serialize(Serialize.As.Color)
        public int KLineColor =  ColorUtil.rgb(0, 0, 0);

        @DefaultValue("#FF0000")
        @PropertyConfig(name = "sto_d_linecolor_name", description = "sto_d_linecolor_descr", editor = EditorType.ColorPicker, idx = 4)
        @Serialize(Serialize.As.Color)
        public int DLineColor =  ColorUtil.rgb(255, 0,0);

        /**
         * One width shared by the K and D lines.
         */
        @DefaultValue("2")
        @NumberFormatF(minValue = 1, maxValue = 10, displayDecimals = 0, increment = 1)
        @PropertyConfig(name = "linewidth_name", description = "linewidth_descr", idx = 5)
        public int LineWidth = 2;

        /**
         * Final and edited in place; getSummary reads its flags through this field.
         */
        @Category("chart_summaries")
        @IncludeConfig(idx = 10)
        public final SummaryConfig SummaryConfig = new SummaryConfig();
    }

    public static class SummaryConfig extends Configurable {
        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public String configID() {
            return "HVOLStudy$SummaryConfig";
        }

        @DefaultValue("true")
        @PropertyConfig(name="chart_display_summaries_name", description = "chart_display_summaries_descr", editor = EditorType.Switch, idx = 0)
        public boolean DisplaySummaries = true;

        @DefaultValue("true")
        @PropertyConfig(name="sto_summary_display_k_value_name", description = "empty", idx = 1)
        public boolean DisplayKValue = true;

        @DefaultValue("true")
        @PropertyConfig(name="sto_summary_display_d_value_name", description = "empty", idx = 1)
        public boolean DisplayDValue = true;

        public SummaryConfig() {
        }

        @Override
        public boolean isEnabled(String propertyName) {
            // The K and D value switches are disabled while summaries are switched off; other
            // names are reported as enabled.
            if(propertyName.equals("DisplayKValue") && !DisplaySummaries) {
                return false;
            }

            if(propertyName.equals("DisplayDValue") && !DisplaySummaries) {
                return false;
            }

            return true;
        }
    }
}
