/*
 * Shows the relative strength index of the chart's bars as a wave line on a fixed 0 to 100 range,
 * with a dashed centre line at 50 and solid lines at the configured overbought and oversold
 * levels. The numbers come from a BarRSI computation that writes into mData. This class creates it
 * in onRecomputeStudy, asks it for incremental updates afterwards and uses its data definition for
 * rendering. getRenderer configures four line renderers grouped in one CompoundRenderer, and
 * getSummary adds the RSI nearest a given time to the study's name. Periods also sets how many
 * earlier bars the chart must supply.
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
import com.mitetia.application.chart.render.IStudyWaveLineRenderer;
import com.mitetia.application.chart.render.IStudyZeroLineRenderer;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.chart.scales.ValueScale;
import com.mitetia.application.chart.scales.ValueScaleConfig;
import com.mitetia.application.chart.studies.Study;
import com.mitetia.application.chart.studies.StudyCategory;
import com.mitetia.application.chart.studies.StudyConfigurable;
import com.mitetia.application.chart.studies.StudyDefinition;
import com.mitetia.application.chart.studies.StudyType;
import com.mitetia.application.chart.studies.computations.BarRSI;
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

@StudyDefinition(id = "RSI",
        category = StudyCategory.Oscillator,
        type = StudyType.Indicator,
        userRole = UserRole.Basic,
        nameResId = "chart_rsi_study_name",
        descrResId = "chart_rsi_study_descr"
)
public class RSIStudy extends Study {
    private static final String TAG = "RSIStudy";

    /**
     * Read from this class's StudyDefinition annotation; used as the config id and returned by
     * getStudyDefinition.
     */
    private static StudyDefinition DEF = RSIStudy.class.getAnnotation(StudyDefinition.class);

    @Category("chart_rsi_study")
    public static class Configuration extends StudyConfigurable {
        @PropertyConfig(idx = 0, name = "rsi_periods_name", description = "rsi_periods_descr")
        @NumberFormatF(minValue = 1, maxValue = 10000)
        @DefaultValue("14")
        public int Periods = 14;

        @PropertyConfig(idx = 1, name = "rsi_overbought_level_name", description = "rsi_overbought_level_descr")
        @NumberFormatF(minValue = 50, maxValue = 100)
        @DefaultValue("70")
        public int OverBoughtLevel = 70;

        /**
         * OverBoughtLevel is bounded to 50..100 and OverSoldLevel to 0..50, so the editor keeps
         * them on either side of the centre line at 50.
         */
        @PropertyConfig(idx = 2, name = "rsi_oversold_level_name", description = "rsi_oversold_level_descr")
        @NumberFormatF(minValue = 0, maxValue = 50)
        @DefaultValue("30")
        public int OverSoldLevel = 30;

        @PropertyConfig(idx = 3, name = "linecolor_name", description = "linecolor_descr", editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        @DefaultValue("#00008B")
        public int LineColor = ColorUtil.rgb(0, 0, 139);

        @PropertyConfig(idx = 4, name="linewidth_name", description = "linewidth_descr")
        @NumberFormatF(minValue = 1, maxValue = 10, increment = 1, displayDecimals = 0)
        @DefaultValue("2")
        public int LineWidth = 2;

        @PropertyConfig(idx = 5, name="wavecrest_color_name", description = "wavecrest_color_descr", editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        @DefaultValue("#ADD8E6")
        public int WavecrestColor = ColorUtil.rgb(0xAD, 0xD8, 0xE6);

        @IncludeConfig(idx = 6)
        @Category("chart_summaries")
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
            // With the default Periods this yields the localized name followed by "(14)", which
            // also heads the summary text.
            return String.format("%s(%d)", Resource.localizeString("chart_rsi_study"), Periods);
        }
    }

    public static class SummaryConfig extends Configurable {
        public SummaryConfig() {
        }

        @PropertyConfig(idx = 0, name = "chart_display_summaries_name", description = "chart_display_summaries_descr", editor = EditorType.Switch)
        @DefaultValue("true")
        public boolean DisplaySummaries = true;

        @PropertyConfig(idx = 1, name = "rsi_summary_display_rsi_name", description = "empty")
        @DefaultValue("true")
        public boolean DisplayRSIValue  = true;

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public boolean isEnabled(String propertyName) {
            // DisplayRSIValue is editable only while DisplaySummaries is on; every other property
            // is always enabled.
            if (propertyName.equals("DisplayRSIValue"))
                return DisplaySummaries;
            return true;
        }

        @Override
        public String configID() {
            return "RSIStudy$SummaryConfig";
        }
    }

    /**
     * Stays null until the first update or recompute creates it; getDataDefinition returns null
     * and onUpdateStudy triggers a full recompute until then.
     */
    private BarRSI mRSI = null;
    private DataSeries mData = new DataSeries();
    private final Configuration mConfig;
    private final IStudyWaveLineRenderer mWaveLineRenderer;
    private final IStudyZeroLineRenderer mZeroLineRenderer;
    private final IStudyZeroLineRenderer mTopLimitLineRenderer;
    private final IStudyZeroLineRenderer mBottomLimitLineRenderer;
    private final CompoundRenderer mRenderer;
    private final ISummaryRenderer mSummary;

    public RSIStudy(ChartContext ctx) {
        this(ctx, null);
    }

    public RSIStudy(ChartContext ctx, Object config) {
        super(ctx);

        // Any config that is not this study's Configuration, including null, is replaced by a
        // default one with an empty uid.
        if (config instanceof Configuration)
            mConfig = (Configuration) config;
        else
            mConfig = new Configuration("");

        // All four line renderers go into mRenderer, so getRenderer returns that one compound
        // object. mZeroLineRenderer, mTopLimitLineRenderer and mBottomLimitLineRenderer are the
        // same renderer kind, set to fixed levels.
        IRendererFactory factory = Host.getRendererFactory();
        mWaveLineRenderer = factory.createStudyWaveLineRenderer();
        mZeroLineRenderer = factory.createStudyZeroLineRenderer();
        mTopLimitLineRenderer = factory.createStudyZeroLineRenderer();
        mBottomLimitLineRenderer = factory.createStudyZeroLineRenderer();
        mRenderer = new CompoundRenderer();
        mRenderer.addRenderer(mWaveLineRenderer);
        mRenderer.addRenderer(mZeroLineRenderer);
        mRenderer.addRenderer(mTopLimitLineRenderer);
        mRenderer.addRenderer(mBottomLimitLineRenderer);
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
        EnumSet<ValueScale.ScaleBehavior> behaviors = EnumSet.noneOf(ValueScale.ScaleBehavior.class);
        // Tight scaling with no decimals, because RSI values are shown on the fixed 0..100 range
        // that getValueRange returns.
        behaviors.add(ValueScale.ScaleBehavior.Tight);

        ValueScaleConfig config = new ValueScaleConfig();
        config.DisplayDecimals = 0;

        return new ValueScale(behaviors, config);
    }

    @Override
    public IChartRenderer getRenderer() {
        // Called before each render, so level and colour edits take effect at once. It reads the
        // data definition from mRSI, so onUpdateStudy or onRecomputeStudy must already have run.
        mZeroLineRenderer
                .setLineStyle(IChartRenderer.LineStyle.Dashed)
                .setWidth(1)
                .setValue(50);
        mTopLimitLineRenderer
                .setLineStyle(IChartRenderer.LineStyle.Solid)
                .setWidth(1);
        mBottomLimitLineRenderer
                .setLineStyle(IChartRenderer.LineStyle.Solid)
                .setWidth(1);
        mWaveLineRenderer
                .updateDateSource(mData, mRSI.getDataDefinition().getPrimaryField())
                .setLineColor(mConfig.LineColor)
                .setCrestColor(mConfig.WavecrestColor)
                .setWidth(mConfig.LineWidth)
                .setLineStyle(IChartRenderer.LineStyle.Solid)
                .setCenterLevel(50)
                .setOverBoughtLevel(mConfig.OverBoughtLevel)
                .setOverSoldLevel(mConfig.OverSoldLevel);
        mTopLimitLineRenderer
                .setValue(mConfig.OverBoughtLevel);
        mBottomLimitLineRenderer
                .setValue(mConfig.OverSoldLevel);
        return mRenderer;
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime time) {
        if (!mConfig.SummaryConfig.DisplaySummaries)
            return null;

        String summary = mConfig.configurableName();

        // Appends the RSI nearest the requested time with two decimals, giving text such as the
        // name plus "(14) 63.27". The cast assumes mData holds only BarRSI.RSIValue points.
        if (mConfig.SummaryConfig.DisplayRSIValue && mData != null) {
            BarRSI.RSIValue rsiValue = (BarRSI.RSIValue) mData.getNearestTo(time);

            if (rsiValue != null)
                summary += " " + String.format("%.2f", rsiValue.RSI);
        }

        mSummary.setText(summary).setIcon(ISummaryRenderer.SummaryIcon.Oscillator);
        return mSummary;
    }

    @Override
    public Range<Double> getValueRange(Range<NDateTime> timeRange) {
        // Always 0..100 regardless of the time range, so the scale never rescales to the visible
        // data.
        return Range.of(0.0, 100.0);
    }

    @Override
    public Range<NDateTime> getTimeRange() {
        return mData.getTimeRange();
    }

    @Override
    public Integer getPreceedingIntervals() {
        // The chart is asked for Periods bars before the visible range, so the RSI has enough
        // history to be computed at the first visible bar.
        return mConfig.Periods;
    }

    @Override
    protected void onUpdateStudy() {
        // The first update builds the computation; later ones let BarRSI extend the existing
        // values.
        if (mRSI == null) {
            onRecomputeStudy();
        } else
            mRSI.update();
    }

    @Override
    protected void onRecomputeStudy() {
        // A new BarRSI replaces the old one on every recompute, picking up a changed Periods, and
        // writes into the same mData. The wave renderer is then rebound to mData.
        mRSI = new BarRSI(getBarData(), mConfig.Periods, mData);
        mRSI.reCompute();
        if (mWaveLineRenderer != null)
            mWaveLineRenderer.updateDateSource(mData, mRSI.getDataDefinition().getPrimaryField());
    }

    @Override
    protected void onResetStudy() {
        // Resets BarRSI's own state and clears the shared series, but keeps the instance, so the
        // next update continues through BarRSI.update rather than rebuilding it.
        if (mRSI != null)
            mRSI.reset();
        mData.clear();
    }

    @Override
    public DataDefinition getDataDefinition() {
        if (mRSI != null)
            return mRSI.getDataDefinition();
        return null;
    }

    @Override
    public IDataSource getDataSource() {
        return mData;
    }
}
