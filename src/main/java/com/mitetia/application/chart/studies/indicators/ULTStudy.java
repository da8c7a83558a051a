/*
 * Computes and draws the Ultimate Oscillator as a chart study. The lifecycle hooks build an
 * UltimateOscillator over the chart's bar data with the three configured periods. It writes its
 * output into mData, which the wave line renderer, the summary and the time range all read. A
 * recompute replaces the oscillator object, a reset clears it and its series, and an update either
 * extends the existing one or runs a recompute when none exists yet. getRenderer sets up a dashed
 * centre line at 50 and solid limit lines at the overbought and oversold levels around the wave
 * line, all inside one compound renderer.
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
import com.mitetia.application.chart.studies.computations.UltimateOscillator;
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

@StudyDefinition(category = StudyCategory.Oscillator, descrResId = "chart_ult_study_descr", id = "ULT", nameResId = "chart_ult_study_name",
        type = StudyType.Indicator, userRole = UserRole.Basic)
public class ULTStudy extends Study
{
    private final static String TAG = "ULTStudy";
    /**
     * Read once from this class's own annotation, so configID and getStudyDefinition both report
     * the id given there ("ULT").
     */
    private static StudyDefinition DEF = ULTStudy.class.getAnnotation(StudyDefinition.class);

    public static class SummaryConfig extends Configurable
    {
        @DefaultValue("true")
        @PropertyConfig(description = "chart_display_summaries_descr", editor = EditorType.Switch,
                idx = 0, name = "chart_display_summaries_name")
        public boolean DisplaySummaries = true;

        @Override
        public boolean isEnabled(String propertyName)
        {
            // Only DisplayULTValue depends on the master switch and is editable only while
            // DisplaySummaries is on; every other property stays enabled.
            return propertyName.equals("DisplayULTValue") ? DisplaySummaries : true;
        }

        @Override
        public String configID()
        {
            return "ULTStudy$SummaryConfig";
        }

        @Override
        public String configurableName()
        {
            return Resource.localizeString("chart_summaries");
        }

        @DefaultValue("true")
        @PropertyConfig(description = "empty", idx = 1, name = "ult_summary_display_ult_name")
        public boolean DisplayULTValue = true;
    }
    @Category("chart_ult_study")
    public static class Configuration extends StudyConfigurable
    {
        @DefaultValue("7")
        @NumberFormatF(minValue = 1, maxValue = 10000)
        @PropertyConfig(description = "ult_ocsillator_1_periods_descr", idx = 0, name = "ult_ocsillator_1_periods_name")
        public int OscillatorPeriods1 = 7;

        @DefaultValue("14")
        @NumberFormatF(minValue = 1, maxValue = 10000)
        @PropertyConfig(description = "ult_ocsillator_2_periods_descr",
                idx = 1, name = "ult_ocsillator_2_periods_name")
        public int OscillatorPeriods2 = 14;

        @DefaultValue("28")
        @NumberFormatF(minValue = 1, maxValue = 10000)
        @PropertyConfig(description = "ult_ocsillator_3_periods_descr",
                idx = 2, name = "ult_ocsillator_3_periods_name")
        public int OscillatorPeriods3 = 28;

        @DefaultValue("#DC143C")
        @Serialize(Serialize.As.Color)
        @PropertyConfig(description = "linecolor_descr", editor = EditorType.ColorPicker,
                idx = 3, name = "linecolor_name")
        public int LineColor = ColorUtil.rgb(220, 20, 60);

        @DefaultValue("2")
        @NumberFormatF(minValue = 1, maxValue = 10, increment = 1, displayDecimals = 0)
        @PropertyConfig(description = "linewidth_descr", idx = 4, name = "linewidth_name")
        public int LineWidth = 2;

        @DefaultValue("#DAA520")
        @Serialize(Serialize.As.Color)
        @PropertyConfig(description = "wavecrest_color_descr", editor = EditorType.ColorPicker,
                idx = 5, name = "wavecrest_color_name")
        public int WavecrestColor = ColorUtil.rgb(218, 165, 32);

        /**
         * These thresholds go to the wave line renderer and also set the values of the top and
         * bottom limit lines in getRenderer. Unlike the fields above, they carry no editor
         * annotations.
         */
        public int OverBoughtLevel = 80;
        public int OverSoldLevel = 20;

        @Category("chart_summaries")
        @IncludeConfig(idx = 6)
        public final SummaryConfig SummaryConfig = new SummaryConfig();

        public Configuration(String uid)
        {
            super(uid);
        }

        @Override
        public String configID()
        {
            return DEF.id();
        }

        @Override
        public String configurableName()
        {
            // Builds a title that includes the three periods, so the defaults give the localized
            // name followed by (7,14,28); getSummary starts its text with this title.
            return String.format("%s(%d,%d,%d)", Resource.localizeString("chart_ult_study"),
                    OscillatorPeriods1, OscillatorPeriods2, OscillatorPeriods3);
        }
    }

    /**
     * Created in onRecomputeStudy and null until then, which onUpdateStudy and getDataDefinition
     * check for.
     */
    private UltimateOscillator mULT = null;
    /**
     * The oscillator writes its output into this series, and the wave line renderer is pointed at
     * it. It is cleared in place on reset rather than replaced.
     */
    private DataSeries mData = new DataSeries();
    private final Configuration mConfig;
    private final IStudyWaveLineRenderer mWaveLineRenderer;
    private final IStudyZeroLineRenderer mZeroLineRenderer;
    private final IStudyZeroLineRenderer mTopLimitLineRenderer;
    private final IStudyZeroLineRenderer mBottomLimitLineRenderer;
    private final CompoundRenderer mRenderer;
    private final ISummaryRenderer mSummary;

    public ULTStudy(ChartContext ctx)
    {
        this(ctx, null);
    }

    public ULTStudy(ChartContext ctx, Object config)
    {
        super(ctx);

        // Any config that is not a Configuration, including the null passed by the one-argument
        // constructor, is replaced by a default with an empty uid.
        if(config instanceof Configuration)
            mConfig = (Configuration)config;
        else
            mConfig = new Configuration("");

        final IRendererFactory RendererFactory = Host.getRendererFactory();

        mWaveLineRenderer = RendererFactory.createStudyWaveLineRenderer();
        mZeroLineRenderer = RendererFactory.createStudyZeroLineRenderer();
        // Both limit lines reuse the zero line renderer type; only the value each is given in
        // getRenderer tells them apart.
        mTopLimitLineRenderer = RendererFactory.createStudyZeroLineRenderer();
        mBottomLimitLineRenderer = RendererFactory.createStudyZeroLineRenderer();

        mRenderer = new CompoundRenderer();
        mRenderer.addRenderer(mWaveLineRenderer);
        mRenderer.addRenderer(mZeroLineRenderer);
        mRenderer.addRenderer(mTopLimitLineRenderer);
        mRenderer.addRenderer(mBottomLimitLineRenderer);

        mSummary = RendererFactory.createSummaryRenderer();
    }

    @Override
    public String getUID()
    {
        return mConfig.uid;
    }

    @Override
    public StudyDefinition getStudyDefinition()
    {
        return DEF;
    }

    @Override
    protected void onRecomputeStudy()
    {
        // Each recompute builds a fresh oscillator, so changed periods in the configuration take
        // effect, and it fills mData from the bar series.
        mULT = new UltimateOscillator(getBarData(), mConfig.OscillatorPeriods1, mConfig.OscillatorPeriods2, mConfig.OscillatorPeriods3, mData);
        mULT.reCompute();

        // Point the wave line renderer at the recomputed data.
        if(mWaveLineRenderer != null)
            mWaveLineRenderer.updateDateSource(mData, mULT.getDataDefinition().getPrimaryField());
    }

    @Override
    protected void onResetStudy()
    {
        if(mULT != null)
            mULT.reset();

        // Clearing the series after resetting the oscillator leaves the wave line with no points
        // until the next recompute or update.
        mData.clear();
    }

    @Override
    protected void onUpdateStudy()
    {
        // The first update after construction has no oscillator yet, so it runs a full recompute
        // instead of an incremental update.
        if(mULT == null)
            onRecomputeStudy();
        else
            mULT.update();
    }

    @Override
    public Configurable getConfiguration()
    {
        return mConfig;
    }
    @Override
    public IValueScale createValueScale()
    {
        // Tight is the only behaviour set. DisplayDecimals of 0 makes the 0..100 oscillator scale
        // show whole numbers.
        EnumSet<ValueScale.ScaleBehavior> behaviour = EnumSet.noneOf(ValueScale.ScaleBehavior.class);
        behaviour.add(ValueScale.ScaleBehavior.Tight);

        ValueScaleConfig config = new ValueScaleConfig();
        config.DisplayDecimals = 0;

        return new ValueScale(behaviour, config);
    }

    @Override
    public IChartRenderer getRenderer()
    {
        // Renderer settings are reapplied on every call, so configuration changes show up the next
        // time the chart asks for the renderer. This dashed line marks 50, the midpoint of the
        // 0..100 range.
        mZeroLineRenderer
                .setLineStyle(IChartRenderer.LineStyle.Dashed)
                .setWidth(1.0f)
                .setValue(50.0);

        mTopLimitLineRenderer
                .setLineStyle(IChartRenderer.LineStyle.Solid)
                .setWidth(1.0f);

        mBottomLimitLineRenderer
                .setLineStyle(IChartRenderer.LineStyle.Solid)
                .setWidth(1.0f);

        // The primary field comes from the oscillator built in onRecomputeStudy. The wave line
        // gets the same overbought and oversold levels as the two limit lines, so its shading and
        // the lines agree.
        mWaveLineRenderer
                .updateDateSource(mData, mULT.getDataDefinition().getPrimaryField())
                .setLineColor(mConfig.LineColor)
                .setCrestColor(mConfig.WavecrestColor)
                .setWidth(mConfig.LineWidth)
                .setLineStyle(IChartRenderer.LineStyle.Solid)
                .setCenterLevel(50.0)
                .setOverBoughtLevel(mConfig.OverBoughtLevel)
                .setOverSoldLevel(mConfig.OverSoldLevel);

        mTopLimitLineRenderer
                .setValue(mConfig.OverBoughtLevel);

        mBottomLimitLineRenderer
                .setValue(mConfig.OverSoldLevel);

        return mRenderer;
    }

    @Override
    public Range<Double> getValueRange(Range<NDateTime> forTimeRange)
    {

        // The oscillator is bounded to 0..100, so the range does not depend on the requested time
        // span.
        return Range.of(0.0, 100.0);
    }

    @Override
    public Range<NDateTime> getTimeRange()
    {

        return mData.getTimeRange();
    }

    @Override
    public Integer getPreceedingIntervals()
    {
        // The lookback is the longest of the three periods, so the defaults 7, 14 and 28 ask for
        // 28 preceding intervals.
        int max = Math.max(mConfig.OscillatorPeriods2, mConfig.OscillatorPeriods3);

        return Math.max(mConfig.OscillatorPeriods1, max);
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime forTime)
    {
        if(!mConfig.SummaryConfig.DisplaySummaries)
            return null;

        String text = mConfig.configurableName();
        // The value comes from the series point nearest to the given time, and a value of 63.456
        // is appended as 63.46. If no point is found, the title is shown alone.
        if(mConfig.SummaryConfig.DisplayULTValue && mData != null)
        {
            UltimateOscillator.ULTValue ult = (UltimateOscillator.ULTValue)mData.getNearestTo(forTime);
            if(ult != null)
                text = text + " " + String.format("%.2f", ult.ULT);
        }

        mSummary
                .setText(text)
                .setIcon(ISummaryRenderer.SummaryIcon.Oscillator);

        return mSummary;
    }

    @Override
    public DataDefinition getDataDefinition()
    {
        // Null until the first recompute creates the oscillator.
        return mULT != null ? mULT.getDataDefinition() : null;
    }

    @Override
    public IDataSource getDataSource()
    {
        return mData;
    }
}
