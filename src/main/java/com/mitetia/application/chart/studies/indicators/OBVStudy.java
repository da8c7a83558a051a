/*
 * Computes the on-balance volume indicator from the chart's bars and draws it as a single line,
 * with an optional summary showing the study name. compute walks the bars from a start index. It
 * adds a bar's volume to a running total when the close rises above the previous close, subtracts
 * it when the close falls, and stores each result as an OBVValue in mData. Each OBVValue also
 * keeps the running total and close from before its bar, plus its bar index, so onUpdateStudy can
 * trim values past the base bar and resume from the last kept one instead of rescanning. The
 * renderer, the value and time ranges and the data source all read the same mData.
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
import com.mitetia.application.chart.studies.SupportsPiggyBackMA;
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

@StudyDefinition(id = "OBV",
        category = StudyCategory.MoneyFlow,
        type = StudyType.Indicator,
        userRole = UserRole.Basic,
        nameResId = "chart_obv_study_name",
        descrResId = "chart_obv_study_descr"
)
@SupportsPiggyBackMA
public class OBVStudy extends Study {
    private static final String TAG = "OBVStudy";

    /**
     * One computed point. PrevOBV and PrevClose are the running total and close as they stood
     * before this bar, and DataIndex is this bar's index in the bar series. Together they are the
     * state compute needs to redo this bar without rereading earlier bars.
     */
    public static class OBVValue implements IDataPointValue {
        public final NDateTime Time;
        public final double OBV;
        public final double PrevOBV;
        public final double PrevClose;
        public final int DataIndex;

        public OBVValue(NDateTime time, double OBV, double PrevOBV, double PrevClose, int DataIndex) {
            Time = time;
            this.OBV = OBV;
            this.PrevOBV = PrevOBV;
            this.PrevClose = PrevClose;
            this.DataIndex = DataIndex;
        }

        @Override
        public double getValue() {
            return OBV;
        }

        @Override
        public NDateTime getTime() {
            return Time;
        }
    }

    /**
     * Read from this class's own StudyDefinition annotation; configID and getStudyDefinition both
     * return it.
     */
    private static StudyDefinition DEF = OBVStudy.class.getAnnotation(StudyDefinition.class);

    @Category("chart_obv_study")
    public static class Configuration extends StudyConfigurable {
        @PropertyConfig(idx = 0, name = "linecolor_name", description = "linecolor_descr", editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        @DefaultValue("#B8860B")
        public int LineColor = ColorUtil.rgb(184, 134, 11);

        @PropertyConfig(idx = 1, name="linewidth_name", description = "linewidth_descr")
        @NumberFormatF(minValue = 1, maxValue = 10, increment = 1, displayDecimals = 0)
        @DefaultValue("2")
        public int LineWidth = 2;

        @IncludeConfig(idx = 3)
        @Category("chart_summaries")
        public final SummaryConfig SummaryConfig = new SummaryConfig();

        /**
         * Built with no allow options, and the constructor turns RenderScale off, so the study's
         * scale is not drawn.
         */
        public final ValueScaleConfig ScaleConfig = new ValueScaleConfig(EnumSet.noneOf(ValueScaleConfig.AllowOptions.class));

        public Configuration(String uid) {
            super(uid);
            ScaleConfig.RenderScale = false;
        }

        @Override
        public String configID() {
            return DEF.id();
        }

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_obv_study");
        }
    }

    public static class SummaryConfig extends Configurable {
        @PropertyConfig(idx = 0, name = "chart_display_summary_name", description = "chart_display_summary_descr", editor = EditorType.Switch)
        @DefaultValue("true")
        public boolean DisplaySummary = true;

        public SummaryConfig() {
        }

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public String configID() {
            return "OBVStudy$SummaryConfig";
        }

        @Override
        public boolean isEnabled(String propertyName) {
            return true;
        }
    }

    private final Configuration mConfig;
    private DataSeries<OBVValue> mData = new DataSeries<>();
    private final IStudyLineRenderer mLineRenderer;
    private final ISummaryRenderer mSummary;

    public OBVStudy(ChartContext ctx) {
        this(ctx, null);
    }

    /**
     * Any config that is not this study's Configuration, including null, is replaced by a default
     * one with an empty uid.
     */
    public OBVStudy(ChartContext ctx, Object config) {
        super(ctx);

        if (config instanceof Configuration) {
            mConfig = (Configuration) config;
        } else {
            mConfig = new Configuration("");
        }

        IRendererFactory factory = Host.getRendererFactory();
        mLineRenderer = factory.createStudyLineRenderer();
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

        return new ValueScale(behaviors, mConfig.ScaleConfig);
    }

    @Override
    public IChartRenderer getRenderer() {
        // The data source, colour and width are reapplied on every call, so configuration edits
        // take effect on the next render without rebuilding the renderer.
        mLineRenderer.updateDataSource(mData, getDataDefinition().getPrimaryField())
                .setColor(mConfig.LineColor)
                .setWidth(mConfig.LineWidth)
                .setLineStyle(IChartRenderer.LineStyle.Solid);
        return mLineRenderer;
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime time) {
        // Returning null hides the summary; otherwise the text is just the localized study name,
        // since there are no parameters or values to add.
        if (!mConfig.SummaryConfig.DisplaySummary)
            return null;

        String summary = mConfig.configurableName();

        mSummary.setText(summary).setIcon(ISummaryRenderer.SummaryIcon.Line);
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
        // OBV needs no warm-up bars: the first bar is compared with its own close, so its value
        // starts at 0.
        return 0;
    }

    @Override
    protected void onUpdateStudy() {
        // With nothing computed yet there is no state to resume from, so the whole series is built
        // from bar 0.
        if (mData.getCount() == 0) {
            compute(null);
            return;
        }

        IBarDataPoint basePoint = getBarData().baseDataPoint;
        OBVValue prevStartValue = null;

        // Values after the base bar's time may belong to bars that changed, so they are dropped;
        // the value that remains last is the resume point.
        if (basePoint != null) {
            OBVValue value = mData.getLast();

            // Drop values newer than the base bar so they get recomputed.
            while (value != null && value.Time.compareTo(basePoint.getTime()) > 0) {
                mData.removeDataPoint(value);
                value = mData.getLast();
            }

            prevStartValue = mData.getLast();
        }

        // When there is no base bar, the last stored value is redone, which lets a still-changing
        // final bar pick up its new close and volume. If every value was dropped, getLast gives
        // null and compute starts again from bar 0.
        if (prevStartValue == null)
            prevStartValue = mData.getLast();

        compute(prevStartValue);
    }

    @Override
    protected void onRecomputeStudy() {
        // Clears and recomputes from bar 0, then rebinds the line renderer to mData. The null
        // check guards against the renderer factory having returned none.
        mData.clear();
        compute(null);
        if (mLineRenderer != null)
            mLineRenderer.updateDataSource(mData, getDataDefinition().getPrimaryField());
    }

    @Override
    protected void onResetStudy() {
        mData.clear();
    }

    /**
     * Starts at preceedingValue's own bar, restoring the total and close from before it, or at bar
     * 0 when preceedingValue is null. For closes 10, 11, 10.5 with volumes 100, 200, 300 starting
     * at bar 0: prevClose begins at 10, so bar 0 stays at 0; bar 1 rises, giving 200; bar 2 falls,
     * giving -100.
     */
    private void compute(OBVValue preceedingValue) {
        BarDataSeries bars = getBarData();
        int dataIndex = 0;
        double prevOBV = 0, prevClose = 0;

        mData.beginUpdate();
        try {
            if (preceedingValue != null) {
                prevClose = preceedingValue.PrevClose;
                prevOBV = preceedingValue.PrevOBV;
                dataIndex = preceedingValue.DataIndex;
            } else if (bars.getCount() > 0)
                prevClose = bars.get(0).getClose();

            while (dataIndex < bars.getCount()) {
                IBarDataPoint bar = bars.get(dataIndex);
                double close = bar.getClose();
                int volume = bar.getVolume();
                // An unchanged close keeps the previous total. Volume is an int widened into the
                // double total.
                double OBV = prevOBV;

                if (close > prevClose) {
                    OBV += volume;
                } else if (close < prevClose) {
                    OBV -= volume;
                }

                // The pre-bar state is stored before prevClose and prevOBV advance, so a later
                // resume from this point recomputes this same bar.
                mData.addDataPoint(new OBVValue(bar.getTime(), OBV, prevOBV, prevClose, dataIndex));
                prevClose = close;
                prevOBV = OBV;
                dataIndex++;
            }
        } catch (Exception ex) {
            // A failure is only logged. Points added before it stay in mData, and the finally
            // block still closes the update opened by beginUpdate.
            Log.e(TAG, "computeStudy(), Computation failed.", ex);
        } finally {
            mData.endUpdate();
        }
    }

    /**
     * Built lazily on first request and reused afterwards.
     */
    private DataDefinition mDataDef = null;

    @Override
    public DataDefinition getDataDefinition() {
        if (mDataDef == null)  {
            mDataDef = new DataDefinition("OBV");
            mDataDef.addField(new DataField("OBV", new DataField.DataFieldReader() {
                @Override
                public Double getFieldValue(IDataPoint dataPoint) {
                    // Any point that is not an OBVValue yields null rather than a number. The
                    // formatter prints the raw double with no rounding.
                    if (dataPoint instanceof OBVValue) {
                        return ((OBVValue) dataPoint).OBV;
                    }
                    return null;
                }
            }, new DataField.DataFieldFormatter() {
                @Override
                public String getFormattedValue(double value) {
                    return Double.toString(value);
                }
            }, true, false));
        }

        return mDataDef;
    }

    @Override
    public IDataSource getDataSource() {
        return mData;
    }
}
