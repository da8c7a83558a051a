/*
 * Computes Chaikin money flow: over a rolling window of Periods bars, the sum of each bar's
 * money-flow volume divided by the sum of volume. It shows the result as an area split into buying
 * and selling colours, with a zero line. compute walks the bars while keeping running window sums.
 * It emits one CMFValue per bar once a full window exists, and stores in it the sums and bar index
 * needed to resume from that point. onUpdateStudy drops points later than the bar series'
 * baseDataPoint and resumes compute from the last kept point. onRecomputeStudy clears and rebuilds
 * everything. getDataDefinition lazily builds the single "CMF" field that the renderer reads.
 */
package com.mitetia.application.chart.studies.indicators;

import com.mitetia.Host;
import com.mitetia.Log;
import com.mitetia.Resource;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.CompoundRenderer;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IRendererFactory;
import com.mitetia.application.chart.render.IStudyAreaRenderer;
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

@StudyDefinition(id = "CMF", type = StudyType.Indicator, descrResId = "chart_cmf_study_descr", nameResId = "chart_cmf_study_name", category = StudyCategory.MoneyFlow, userRole = UserRole.Basic)
public class CMFStudy extends Study {
    /**
     * One output point. Besides the CMF ratio it holds the running state compute needs to resume
     * at this bar.
     */
    public static class CMFValue implements IDataPointValue {
        public final NDateTime Time;
        public final double CMF;
        public final double AccDist;
        public final double PrevAccDist;
        /**
         * The window sum of money-flow volume before this bar was added, covering bars
         * DataIndex-Periods+1 to DataIndex-1. Resuming from here re-adds this bar and reproduces
         * the same sum.
         */
        public final double PrevCumAccDist;
        /**
         * The matching volume sum for the same bars.
         */
        public final long PrevCumVol;
        /**
         * Index of the source bar in the bar series. compute restarts its loop at this index.
         */
        public final int DataIndex;
        public CMFValue(NDateTime time, double cmf, double acc, double prevAcc, double prevCumAcc, long prevCumVol,
                        int idx) {
            Time = time;
            CMF = cmf;
            AccDist = acc;
            PrevAccDist = prevAcc;
            PrevCumAccDist = prevCumAcc;
            PrevCumVol = prevCumVol;
            DataIndex = idx;
        }

        @Override
        public NDateTime getTime() {
            return Time;
        }

        @Override
        public double getValue() {
            return CMF;
        }
    }

    /**
     * Summary settings: a master switch and a switch for appending the current CMF value.
     */
    public static class SummaryConfig
            extends Configurable {
        @DefaultValue("true")
        @PropertyConfig(description = "chart_display_summaries_descr", editor = EditorType.Switch,
                        idx = 0, name = "chart_display_summaries_name")
        public boolean DisplaySummaries = true;

        @DefaultValue("true")
        @PropertyConfig(description = "empty", idx = 1, name = "cmf_summary_display_cmf_name")
        public boolean DisplayCMFValue = true;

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
            // DisplayCMFValue is enabled only while the master switch is on. Every other property
            // is enabled.
            if (propertyName.equals("DisplayCMFValue"))
                return DisplaySummaries;
            return true;
        }

        public String configID() {
            return "CMFStudy$SummaryConfig";
        }
    }
    /**
     * User-editable study settings. Unlike the summary settings, this class leaves isEnabled to
     * its parent.
     */
    @Category("chart_cmf_study")
    public static class Configuration
            extends StudyConfigurable {

        /**
         * Used both as the window length in compute and as the preceding intervals the study
         * requests. The editor limits it to 1..10000.
         */
        @DefaultValue("21")
        @NumberFormatF(minValue = 1, maxValue = 10000)
        @PropertyConfig(description = "cmf_periods_descr", idx = 0, name = "cmf_periods_name")
        public int Periods = 21;

        /**
         * Fill for positive CMF values, passed as the area renderer's positive colour. SPColor
         * below is the negative fill.
         */
        @DefaultValue("#90EE90")
        @PropertyConfig(description = "cmf_buying_pressure_color_descr",
                        editor = EditorType.ColorPicker, idx = 1,
                        name = "cmf_buying_pressure_color_name")
        @Serialize(Serialize.As.Color)
        public int BPColor = ColorUtil.rgb(144, 238, 144);

        @DefaultValue("#FFB6C1")
        @PropertyConfig(description = "cmf_selling_pressure_color_descr",
                        editor = EditorType.ColorPicker, idx = 2,
                        name = "cmf_selling_pressure_color_name")
        @Serialize(Serialize.As.Color)
        public int SPColor = ColorUtil.rgb(255, 182, 193);

        /**
         * Included sub-configs. idx 3 and 4 place them after the two colours.
         */
        @Category("chart_summaries")
        @IncludeConfig(idx = 4)
        public final SummaryConfig SummaryConfig = new SummaryConfig();

        @Category("chart_value_scale")
        @IncludeConfig(idx = 3)
        public final ValueScaleConfig ScaleConfig = new ValueScaleConfig(EnumSet
                .of(ValueScaleConfig.AllowOptions.DisplayDecimals));

        public Configuration(String uid) {
            super(uid);
            // The default display is one decimal. The summary and the field formatter both read
            // this value when they format.
            ScaleConfig.DisplayDecimals = 1;
        }

        /**
         * @see com.mitetia.application.configuration.Configurable#configID()
         */
        @Override
        public String configID() {
            return DEF.id();
        }

        /**
         * @see com.mitetia.application.configuration.Configurable#configurableName()
         */
        @Override
        public String configurableName() {
            return String.format("%s(%d)", Resource.localizeString("chart_cmf_study"),
                    Periods);
        }

    }

    private static final String TAG = "CMFStudy";
    /**
     * Read once from the class annotation, for getStudyDefinition and Configuration.configID.
     */
    private static StudyDefinition DEF = CMFStudy.class.getAnnotation(StudyDefinition.class);

    /**
     * Output series, kept in bar-time order by compute. It is cleared on reset and recompute, and
     * trimmed from the end by onUpdateStudy.
     */
    private DataSeries<CMFValue> mData = new DataSeries<CMFValue>();
    /**
     * Built on first use in getDataDefinition and reused after that.
     */
    private DataDefinition mDataDef = null;

    private final Configuration mConfig;
    private final IStudyAreaRenderer mAreaRenderer;
    private final IStudyZeroLineRenderer mZeroLineRenderer;
    private final CompoundRenderer mRenderer;
    private final ISummaryRenderer mSummary;

    public CMFStudy(ChartContext ctxForTest) {
        this(ctxForTest, null);
    }

    public CMFStudy(ChartContext ctx, Object config) {
        super(ctx);

        // Any argument that is not a Configuration, including null, gives a default configuration
        // with an empty uid.
        if (config instanceof Configuration)
            mConfig = (Configuration) config;
        else mConfig = new Configuration("");

        IRendererFactory factory = Host.getRendererFactory();
        // The area renderer draws the CMF values and the zero-line renderer draws the baseline.
        // Both are combined in one compound renderer.
        mAreaRenderer = factory.createStudyAreaRenderer();
        mZeroLineRenderer = factory.createStudyZeroLineRenderer();
        mRenderer = new CompoundRenderer();
        mRenderer.addRenderer(mAreaRenderer);
        mRenderer.addRenderer(mZeroLineRenderer);
        mSummary = factory.createSummaryRenderer();
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#createValueScale()
     */
    @Override
    public IValueScale createValueScale() {
        // The scale includes zero, is symmetric and is tight to the data.
        EnumSet<ValueScale.ScaleBehavior> scaleBehavior = EnumSet
                .noneOf(ValueScale.ScaleBehavior.class);
        scaleBehavior.add(ValueScale.ScaleBehavior.CrossesZero);
        scaleBehavior.add(ValueScale.ScaleBehavior.Symmetric);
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

    /**
     * @see com.mitetia.application.chart.studies.Study#getDataSource()
     */
    @SuppressWarnings("unchecked")
    @Override
    public IDataSource getDataSource() {
        return mData;
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#getPreceedingIntervals()
     */
    @Override
    public Integer getPreceedingIntervals() {
        return mConfig.Periods;
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#getRenderer()
     */
    @Override
    public IChartRenderer getRenderer() {
        // Rebinding on every call picks up colour edits. getDataDefinition creates the definition
        // if needed, so this does not depend on a prior compute. The line width and style are
        // fixed.
        mAreaRenderer.updateDateSource(mData, getDataDefinition().getPrimaryField())
                .setPositiveAreaColor(mConfig.BPColor).setNegativeAreaColor(mConfig.SPColor)
                .setLineWidth(2.0F).setLineStyle(IChartRenderer.LineStyle.Solid);
        return mRenderer;
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#getSummary(com.mitetia.datetime.NDateTime)
     */
    @Override
    protected ISummaryRenderer getSummary(NDateTime atTime) {
        if (!mConfig.SummaryConfig.DisplaySummaries)
            return null;

        // Example: Periods 21, DisplayDecimals 1 and a nearest CMF of 0.1234 give a name ending in
        // "(21)" followed by " 0.1".
        String summary = mConfig.configurableName();
        if (mConfig.SummaryConfig.DisplayCMFValue) {
            // No point near atTime leaves just the name.
            CMFValue cmf = mData.getNearestTo(atTime);
            if (cmf != null)
                summary += " "
                        + String.format("%." + mConfig.ScaleConfig.DisplayDecimals + "f",
                                cmf.CMF);
        }
        mSummary.setText(summary).setIcon(ISummaryRenderer.SummaryIcon.Area);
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
        return mData.getTimeRange();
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
        return mData.getValueRange(timeRange);
    }


    /**
     * @see com.mitetia.application.chart.studies.Study#onRecomputeStudy()
     */
    @Override
    protected void onRecomputeStudy() {
        // A full rebuild: compute(null) starts at bar 0 with zero sums.
        mData.clear();
        compute(null);
        // mAreaRenderer is null only if this runs before the constructor body has assigned it.
        if (mAreaRenderer != null) {
            mAreaRenderer.updateDateSource(mData, getDataDefinition().getPrimaryField());
        }
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#onResetStudy()
     */
    @Override
    protected void onResetStudy() {
        // Clears only the output. The next onUpdateStudy sees an empty series and runs a full
        // compute.
        mData.clear();
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#onUpdateStudy()
     */
    @Override
    protected void onUpdateStudy() {
        // An empty series has no saved state to resume from, so every bar is computed.
        if (mData.getCount() == 0) {
            compute(null);
        } else {
            BarDataSeries bars = getBarData();
            // Points dated after this bar are removed so that they are computed again from current
            // bar data.
            IBarDataPoint lastBar = bars.baseDataPoint;
            CMFValue lastCMF = null;
            if (lastBar != null) {
                lastCMF = mData.getLast();
                // Walks back from the end while the last point is newer than the bar. Example:
                // with points at t1..t5 and the bar at t3, t5 and t4 are removed and lastCMF
                // becomes the t3 point.
                while ((lastCMF != null) && (lastCMF.Time.compareTo(lastBar.getTime()) > 0)) {
                    mData.removeDataPoint(lastCMF);
                    lastCMF = mData.getLast();
                }
            }
            // If every point was removed, or there is no base bar, mData.getLast() is used. That
            // value is null only when the series is empty, and then compute starts from scratch.
            compute((lastCMF == null) ? mData.getLast() : lastCMF);
        }
    }

    private void compute(CMFValue startAt) {
        // These defaults describe an empty window at bar 0. A non-null startAt replaces them with
        // the state saved in that point.
        int startidx = 0;
        double cumAccDist = 0.0;
        double prevAccDist = 0.0;
        long cumVol = 0;
        BarDataSeries bars = getBarData();

        if (startAt != null) {
            startidx = startAt.DataIndex;
            cumAccDist = startAt.PrevCumAccDist;
            prevAccDist = startAt.PrevAccDist;
            cumVol = startAt.PrevCumVol;
        }

        // Batches the additions between beginUpdate and endUpdate. The finally block always ends
        // the batch, even when a bar throws.
        mData.beginUpdate();
        try {
            IBarDataPoint d = null;
            for (int i = startidx; i < bars.getCount(); ++i) {
                d = bars.get(i);
                // Each bar's value is its own money-flow volume, independent of earlier bars.
                double accDist = moneyFlowVolume(d);
                cumAccDist += accDist;
                // The running sums now cover the bars since the oldest one still in the window,
                // including bar i.
                cumVol += d.getVolume();
                // No point is emitted until Periods bars have been summed. Example: with Periods
                // 3, the first point is at i = 2 and covers bars 0..2.
                if (i >= mConfig.Periods - 1) {
                    // If every bar in the window has zero volume, both sums are zero and the
                    // double division yields NaN. The stored previous sums exclude bar i, so a
                    // resume at this index adds it back once.
                    mData.addDataPoint(new CMFValue(d.getTime(), cumAccDist / cumVol, accDist,
                            prevAccDist, cumAccDist - accDist, cumVol - d.getVolume(), i));
                    // After the point is emitted, the oldest bar of the window is removed, so the
                    // next iteration's sums cover exactly Periods bars. Its money-flow volume is
                    // computed again from the bar rather than stored.
                    cumAccDist -= moneyFlowVolume(bars.get(i - mConfig.Periods + 1));
                    cumVol -= bars.get(i - mConfig.Periods + 1).getVolume();
                }
                prevAccDist = accDist;
            }
        } catch (Exception e) {
            // A failure is logged and ends the loop. Points added before it stay in the series.
            Log.e(TAG, "computeStudy(), Computation failed.", e);
        } finally {
            mData.endUpdate();
        }
    }

    /**
     * The bar's money-flow volume: its volume times a multiplier that runs from -1 (close at the
     * low) to +1 (close at the high). Example: high 10, low 8, close 9.5 gives upTick 1.5 and
     * downTick 0.5, so the multiplier is (1.5 - 0.5) / 2 = 0.5. A bar whose high equals its low
     * contributes 0 instead of dividing by zero.
     */
    private static double moneyFlowVolume(IBarDataPoint d) {
        double close = d.getClose();
        double high = d.getHigh();
        double low = d.getLow();
        double fullRange = (high == low) ? 0.0 : (high - low);
        double upTick = close - low;
        double downTick = high - close;
        double chaikinConst = (fullRange == 0.0) ? 0.0
                : (upTick - downTick) / fullRange;
        return chaikinConst * d.getVolume();
    }

    /**
     * @see com.mitetia.application.chart.studies.Study#getDataDefinition()
     */
    @Override
    public DataDefinition getDataDefinition() {
        // One field, "CMF", is built on first use and reused. The renderer and the summary format
        // read through it.
        if (mDataDef == null) {
            mDataDef = new DataDefinition("CMF");
            mDataDef.addField(new DataField("CMF", new DataField.DataFieldReader() {
                @Override
                public Double getFieldValue(IDataPoint dataPoint) {
                    // Only CMFValue points have a value here. Any other point reads as null.
                    if (dataPoint instanceof CMFValue)
                        return ((CMFValue) dataPoint).CMF;
                    return null;
                }
            }, new DataField.DataFieldFormatter() {
                @Override
                public String getFormattedValue(double value) {
                    // The decimals are read at format time, so a change to the scale setting
                    // applies without rebuilding the definition.
                    return String.format("%." + mConfig.ScaleConfig.DisplayDecimals + "f", value);
                }
            }, true, false));
        }
        return mDataDef;
    }
}
