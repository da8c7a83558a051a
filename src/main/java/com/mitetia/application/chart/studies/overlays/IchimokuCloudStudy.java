/*
 * Builds an Ichimoku-style overlay from the chart's bar data. Three HighLowAvg computations run
 * over HIGH and LOW with the conversion, base and lead-B periods. compute then derives Leading
 * Span A at each conversion point as the mean of the conversion and base averages at the same
 * time, and stores it in mLeadSpanAData, which is also this study's data source. getRenderer binds
 * six renderers, grouped in one CompoundRenderer, to those series and to the bar closes, shifting
 * the spans forward and the lagging line back by the base period. onRecomputeStudy must run before
 * getRenderer, getValueRange, getTimeRange or onResetStudy, because they dereference the
 * computations it creates.
 */
package com.mitetia.application.chart.studies.overlays;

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
import com.mitetia.application.chart.render.IStudyLineRenderer;
import com.mitetia.application.chart.render.IStudyRibbonRenderer;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.chart.studies.Study;
import com.mitetia.application.chart.studies.StudyCategory;
import com.mitetia.application.chart.studies.StudyConfigurable;
import com.mitetia.application.chart.studies.StudyDefinition;
import com.mitetia.application.chart.studies.StudyType;
import com.mitetia.application.chart.studies.computations.HighLowAvg;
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
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.util.ColorUtil;
import com.mitetia.util.Range;
import com.mitetia.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

/*
 * "Leading Span A" and "Leading Span B" are used to construct an "Ichimoku Cloud" area,
 * also called a "Kumo."
 */
@StudyDefinition(
        descrResId = "chart_ihk_study_descr",
        nameResId = "chart_ihk_study_name",
        id = "IHK",
        category = StudyCategory.Overlay,
        type = StudyType.Overlay,
        userRole = UserRole.Basic
)
public class IchimokuCloudStudy extends Study {
    /**
     * Log tag used by compute and by the field formatter when they catch an exception.
     */
    private static final String TAG = "IchimokuCloudStudy";
    /**
     * Read once from this class's own annotation; supplies the series name, getStudyDefinition and
     * Configuration.configID.
     */
    private static StudyDefinition DEF = IchimokuCloudStudy.class.getAnnotation(StudyDefinition.class);

    /**
     * Stays null until the first onRecomputeStudy; onUpdateStudy treats null as "never computed"
     * and does a full recompute.
     */
    private HighLowAvg mConv = null;
    private HighLowAvg mBase = null;
    private HighLowAvg mLeadB = null;
    /**
     * Leading Span A points, one per conversion point that has a base value at the same time; each
     * point keeps its conversion index so an update can resume from it.
     */
    private DataSeries<LeadSpanAValue> mLeadSpanAData = new DataSeries<LeadSpanAValue>(DEF.id());

    /* DataProvider stuff */
    private DataDefinition mDataDef = null;

    // region Renderer
    private final Configuration mConfig;
    /**
     * The six renderers are created once in the constructor and only reconfigured by getRenderer
     * and onRecomputeStudy.
     */
    private final IStudyLineRenderer mConversionLineRenderer;
    private final IStudyLineRenderer mBaseLineRenderer;
    private final IStudyRibbonRenderer mRibbonRenderer;
    private final IStudyLineRenderer mLeadingSpanALineRenderer;
    private final IStudyLineRenderer mLeadingSpanBLineRenderer;
    private final IStudyLineRenderer mLaggingLineRenderer;
    /**
     * Groups the six renderers so getRenderer can hand the chart a single renderer.
     */
    private CompoundRenderer mRenderer;
    /**
     * One summary renderer reused for every getSummary call; its text is overwritten each time.
     */
    private final ISummaryRenderer mSummary;
    // endregion Renderer

    // region Constructor(s)
    public IchimokuCloudStudy(ChartContext context) {
        // Passing null makes the other constructor build a default Configuration.
        this(context, null);
    }

    /**
     * Only a Configuration instance is adopted as settings; any other object, null included,
     * yields a new Configuration with an empty uid.
     */
    public IchimokuCloudStudy(ChartContext context, Object data) {
        super(context);

        // region Configuration
        if (data instanceof Configuration) {
            mConfig = (Configuration)data;
        } else {
            mConfig = new Configuration("");
        }
        // endregion Configuration

        // region Renderer related setup tasks
        IRendererFactory rFactory = Host.getRendererFactory();
        // Created here because the fields are final; setup order is fixed, and every later change
        // goes through updateDataSource and the setters.
        mConversionLineRenderer = rFactory.createStudyLineRenderer();
        mBaseLineRenderer = rFactory.createStudyLineRenderer();
        mRibbonRenderer = rFactory.createStudyRibbonRenderer();
        mLeadingSpanALineRenderer = rFactory.createStudyLineRenderer();
        mLeadingSpanBLineRenderer = rFactory.createStudyLineRenderer();
        mLaggingLineRenderer = rFactory.createStudyLineRenderer();
        mRenderer = new CompoundRenderer();
        mRenderer.addRenderer(mConversionLineRenderer);
        mRenderer.addRenderer(mBaseLineRenderer);
        mRenderer.addRenderer(mRibbonRenderer);
        mRenderer.addRenderer(mLeadingSpanALineRenderer);
        mRenderer.addRenderer(mLeadingSpanBLineRenderer);
        mRenderer.addRenderer(mLaggingLineRenderer);
        mSummary = rFactory.createSummaryRenderer();
        // endregion Renderer related setup tasks
    }
    // endregion Constructor(s)

    @Override
    public String getUID() {
        // The UID comes from the configuration, so it is the empty string when the study was built
        // without one.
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

    // overlay studies do not support creating value scales.
    @Override
    public IValueScale createValueScale() {
        // An overlay draws on the host chart's scale, so it never supplies its own.
        throw new UnsupportedOperationException("Overlay studies do not support creating value scales. They should always be secondary studies.");
    }

    @Override
    public IChartRenderer getRenderer() {
        // Rebinds each renderer to the current sources on every call, because onRecomputeStudy
        // replaces mConv, mBase and mLeadB with new instances; the colors and widths come from the
        // configuration at call time.
        mConversionLineRenderer.updateDataSource(mConv.getDataSource(),
                mConv.getDataDefinition().getField("AVG"))
                .setColor(mConfig.ConversionLineColor)
                .setWidth(mConfig.ConversionLineWidth)
                .setLineStyle(IChartRenderer.LineStyle.Solid);

        mBaseLineRenderer.updateDataSource(mBase.getDataSource(),
                mBase.getDataDefinition().getField("AVG"))
                .setColor(mConfig.BaseLineColor)
                .setWidth(mConfig.BaseLineWidth)
                .setLineStyle(IChartRenderer.LineStyle.Solid);

        // The ribbon fills between Span A and Span B with a fixed alpha of 55; both inputs are
        // shifted forward by BaseLinePeriods, so with the default 26 a value computed at bar i is
        // drawn 26 bars later.
        mRibbonRenderer.updateDataSource(mLeadSpanAData,
                getDataDefinition().getField(DFD_LEADSPAN_A),
                mLeadB.getDataSource(),
                mLeadB.getDataDefinition().getField("AVG"))
                .setColorA(mConfig.LeadingSpanAColor)
                .setColorB(mConfig.LeadingSpanBColor)
                .setAlpha(55)
                .setOffset(mConfig.BaseLinePeriods);

        // The span line widths are fixed at 3.0, unlike the conversion, base and lagging widths,
        // which are configurable.
        mLeadingSpanALineRenderer.updateDataSource(mLeadSpanAData,
                getDataDefinition().getField(DFD_LEADSPAN_A))
                .setColor(mConfig.LeadingSpanAColor)
                .setWidth(3.0f).setLineStyle(IChartRenderer.LineStyle.Solid)
                .setOffset(mConfig.BaseLinePeriods);

        mLeadingSpanBLineRenderer.updateDataSource(mLeadB.getDataSource(),
                mLeadB.getDataDefinition().getField("AVG"))
                .setColor(mConfig.LeadingSpanBColor)
                .setWidth(3.0f).setLineStyle(IChartRenderer.LineStyle.Solid)
                .setOffset(mConfig.BaseLinePeriods);

        /*
            The "Lagging Span" is the current candle's closing price, plotted the number of
            candles as the selected base line parameter go back. For example, if you
            use the default calculations for the Ichimoku Cloud (9,26,52), the "Lagging Span"
            is the price 26 candles ago.
         */
        BarDataSeries bars = getBarData();
        // A negative offset moves the closes backward; with BaseLinePeriods 26, the close of bar i
        // is drawn at bar i-26.
        mLaggingLineRenderer.updateDataSource(bars, bars.getDataDefinition().getField("CLOSE"))
                .setOffset(mConfig.BaseLinePeriods * -1)
                .setColor(mConfig.LaggingSpanColor)
                .setWidth(mConfig.LaggingSpanWidth);

        return mRenderer;
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime time) {
        // Returning null here means no summary is drawn at all.
        if (!mConfig.SummaryConfig.DisplaySummaries) {
            return null;
        }

        // Starts from the configurable name, for example the localized study name followed by
        // "(9,26,52)" with the default periods.
        String txt = mConfig.configurableName();
        // Before the first recompute only the name is shown; all three computations are created
        // together, so a non-null mConv also guarantees mBase and mLeadB.
        if (mConv != null) {
            List<String> vals = new ArrayList<String>();
            if (mConfig.SummaryConfig.DisplayConversionValue) {
                // Takes the point nearest the requested time; when none exists a "." is added
                // instead, so each enabled value keeps its position in the joined text.
                HighLowAvg.HLAValue val = (HighLowAvg.HLAValue) mConv.getDataSource().getNearestTo(time);
                if (val != null) {
                    // The average is rounded to the market's price step with Price.roundToNearest
                    // before being formatted for display.
                    vals.add(PriceFormat.convertPriceToDisplayFormat(Price.of(val.Average).roundToNearest(getMarket()), getMarket()));
                } else {
                    vals.add(".");
                }
            }

            if (mConfig.SummaryConfig.DisplayBaseValue) {
                HighLowAvg.HLAValue val = (HighLowAvg.HLAValue) mBase.getDataSource().getNearestTo(time);
                if (val != null) {
                    vals.add(PriceFormat.convertPriceToDisplayFormat(Price.of(val.Average).roundToNearest(getMarket()), getMarket()));
                } else {
                    vals.add(".");
                }
            }

            if (mConfig.SummaryConfig.DisplayLeadSpanAValue) {
                LeadSpanAValue val = mLeadSpanAData.getNearestTo(time);
                if (val != null) {
                    vals.add(PriceFormat.convertPriceToDisplayFormat(Price.of(val.LeadingA).roundToNearest(getMarket()), getMarket()));
                } else {
                    vals.add(".");
                }
            }

            if (mConfig.SummaryConfig.DisplayLeadSpanBValue) {
                HighLowAvg.HLAValue val = (HighLowAvg.HLAValue) mLeadB.getDataSource().getNearestTo(time);
                if (val != null) {
                    vals.add(PriceFormat.convertPriceToDisplayFormat(Price.of(val.Average).roundToNearest(getMarket()), getMarket()));
                } else {
                    vals.add(".");
                }
            }

            if (mConfig.SummaryConfig.DisplayLaggingSpanValue) {
                // The lagging value is the close of the bar nearest the time itself, read from the
                // bar data rather than from a shifted series.
                IBarDataPoint val = getBarData().getNearestTo(time);
                if (val != null) {
                    // getClose is passed straight to the formatter with no rounding step, unlike
                    // the computed averages.
                    vals.add(PriceFormat.convertPriceToDisplayFormat(val.getClose(), getMarket()));
                } else {
                    vals.add(".");
                }
            }

            // The enabled values are joined with " - ", e.g. name "X(9,26,52)" with conversion
            // 101.5 and base 100.25 gives "X(9,26,52) 101.5 - 100.25".
            if (vals.size() > 0)
                txt = txt + " " + TextUtils.join(" - ", vals);
        }

        mSummary.setText(txt).setIcon(ISummaryRenderer.SummaryIcon.Oscillator);
        return mSummary;
    }

    @Override
    public Range<Double> getValueRange(Range<NDateTime> dateRange) {
        // Starts from the conversion series' value range and expands it by the base, Span A and
        // Span B ranges over the same dates; the bar closes are not part of it.
        return ((DataSeries<HighLowAvg.HLAValue>)mConv.getDataSource()).getValueRange(dateRange)
                .expanded(((DataSeries<HighLowAvg.HLAValue>)mBase.getDataSource()).getValueRange(dateRange))
                .expanded(mLeadSpanAData.getValueRange(dateRange))
                .expanded(((DataSeries<HighLowAvg.HLAValue>)mLeadB.getDataSource()).getValueRange(dateRange));
    }

    @Override
    public Range<NDateTime> getTimeRange() {
        // Combines the time ranges of the four computed series through condensed; it requires a
        // prior recompute like getValueRange.
        return mConv.getDataSource().getTimeRange()
                .condensed(mBase.getDataSource().getTimeRange())
                .condensed(mLeadB.getDataSource().getTimeRange())
                .condensed(mLeadSpanAData.getTimeRange());
    }

    // region Study implementation
    @Override
    protected void onUpdateStudy() {
        // A null mConv means onRecomputeStudy has never run, so there is nothing to extend
        // incrementally.
        if (mConv == null) {
            // We have not been computed yet. lets do it all.
            onRecomputeStudy();
        } else {
            LeadSpanAValue fp = null;
            // The bar data's base point marks where the changed bars begin; Span A points later
            // than its time are removed so they can be rebuilt, e.g. with points at 10:03, 10:04
            // and 10:05 and a base point at 10:03, the 10:05 and 10:04 points are dropped.
            IBarDataPoint bp = getBarData().baseDataPoint;
            if (bp != null) {
                LeadSpanAValue lp = mLeadSpanAData.getLast();
                while (lp != null && lp.Time.compareTo(bp.getTime()) > 0) {
                    mLeadSpanAData.removeDataPoint(lp);
                    lp = mLeadSpanAData.getLast();
                }

                // The last surviving point gives compute the conversion index to resume from.
                fp = mLeadSpanAData.getLast();
            }

            // Without a base point the resume point is simply the current last point; an empty
            // series passes null and compute starts again from index 0.
            compute(fp == null ? mLeadSpanAData.getLast() : fp);
        }
    }

    @Override
    protected void onRecomputeStudy() {
        // Cleared first so the full rebuild in compute(null) starts from an empty series.
        mLeadSpanAData.clear();

        BarDataSeries bds = getBarData();
        // New HighLowAvg instances are built on each recompute so changed period settings take
        // effect; all three read the same HIGH and LOW fields.
        mConv = new HighLowAvg(bds,
                bds.getDataDefinition().getField("HIGH"),
                bds.getDataDefinition().getField("LOW"),
                mConfig.ConversionLinePeriods,
                0);

        mBase = new HighLowAvg(bds,
                bds.getDataDefinition().getField("HIGH"),
                bds.getDataDefinition().getField("LOW"),
                mConfig.BaseLinePeriods,
                0);

        mLeadB = new HighLowAvg(bds,
                bds.getDataDefinition().getField("HIGH"),
                bds.getDataDefinition().getField("LOW"),
                mConfig.LeadSpanBPeriods,
                0);

        // The three averages must be computed before compute, which reads their data sources.
        mConv.reCompute();
        mBase.reCompute();
        mLeadB.reCompute();

        compute(null);

        // Only the data sources are rebound here; colors, widths and offsets are applied when
        // getRenderer is next called.
        if (mConversionLineRenderer != null) {
            mConversionLineRenderer.updateDataSource(mConv.getDataSource(),
                    mConv.getDataDefinition().getField("AVG"));

            mBaseLineRenderer.updateDataSource(mBase.getDataSource(),
                    mBase.getDataDefinition().getField("AVG"));

            mRibbonRenderer.updateDataSource(mLeadSpanAData,
                    getDataDefinition().getField(DFD_LEADSPAN_A),
                    mLeadB.getDataSource(),
                    mLeadB.getDataDefinition().getField("AVG"));

            mLeadingSpanALineRenderer.updateDataSource(mLeadSpanAData,
                    getDataDefinition().getField(DFD_LEADSPAN_A));

            mLeadingSpanBLineRenderer.updateDataSource(mLeadB.getDataSource(),
                    mLeadB.getDataDefinition().getField("AVG"));

            BarDataSeries bars = getBarData();
            mLaggingLineRenderer.updateDataSource(bars, bars.getDataDefinition().getField("CLOSE"));
        }
    }

    @Override
    protected void onResetStudy() {
        // Clears Span A and resets the three computations; mConv, mBase and mLeadB must already
        // exist, so it needs a prior recompute.
        mLeadSpanAData.clear();
        mConv.reset();
        mBase.reset();
        mLeadB.reset();
    }
    // endregion Study implementation

    // region Private implementation
    private void compute(LeadSpanAValue fp) {
        // Resumes at the conversion index stored in fp, or rebuilds from index 0 when fp is null.
        int fi = fp != null ? fp.DataIndex : 0;
        // Nothing is produced before the first recompute or while the conversion series is empty.
        if (mConv == null || mBase == null || mConv.getDataSource().getCount() == 0)
            return;

        // beginUpdate and endUpdate bracket all additions; the finally block makes sure endUpdate
        // runs even when the loop throws.
        mLeadSpanAData.beginUpdate();
        try {
            IDataSource convDS = mConv.getDataSource();
            IDataSource baseDS = mBase.getDataSource();
            int cnt = convDS.getCount();
            // Walks the conversion points by index and looks up the base value by the conversion
            // point's time, not by index; conversion points with no base value at that time are
            // skipped.
            for (int i = fi; i < cnt; i++) {
                HighLowAvg.HLAValue convHLA = (HighLowAvg.HLAValue) convDS.get(i);

                HighLowAvg.HLAValue baseHLA = (HighLowAvg.HLAValue)baseDS.get(convHLA.getTime());
                if (baseHLA == null) {
                    continue;
                }

                // Span A is the mean of the two averages, e.g. conversion 105 and base 101 give
                // 103.
                double value = (convHLA.Average + baseHLA.Average) / 2D;
                // Stores the index i so a later update can resume from this point.
                mLeadSpanAData.addDataPoint(new LeadSpanAValue(convHLA.getTime(), value, i));
            }
        } catch (Exception e) {
            // A failure is logged and swallowed; the points added before it stay in the series.
            Log.e(TAG, "computeStudy(), Compute failed.", e);
        } finally {
            mLeadSpanAData.endUpdate();
        }
    }
    // endregion Private implementation

    // region Sub classes
    private final static String DFD_LEADSPAN_A = "LEADA";

    @Override
    public DataDefinition getDataDefinition() {
        // Built lazily on first use and then cached; the renderers find Span A through the field
        // name held in DFD_LEADSPAN_A.
        if (mDataDef == null) {
            mDataDef = new DataDefinition("LEADSPANA");
            mDataDef.addField(new DataField(DFD_LEADSPAN_A,
                    new DataField.DataFieldReader() {
                        @Override
                        public Double getFieldValue(IDataPoint dp) {
                            // Any other point type yields null rather than a value.
                            if (dp instanceof LeadSpanAValue) {
                                return ((LeadSpanAValue) dp).LeadingA;
                            } else {
                                return null;
                            }
                        }

                    },
                    new DataField.DataFieldFormatter() {
                        @Override
                        public String getFormattedValue(double value) {
                            try {
                                // Formats with the bar data's market; if that throws, the error is
                                // logged and the plain Double.toString form is returned instead.
                                return PriceFormat.convertPriceToDisplayFormat(value, getBarData().getArgs().Market);
                            } catch (Exception e) {
                                Log.e(TAG + ".DD", "getFormattedValue(), Error.", e);
                                return Double.toString(value);
                            }
                        }
                    }, true, true)
            );
        }

        return mDataDef;
    }

    @Override
    public IDataSource getDataSource() {
        // Only the Span A series is exposed as this study's data source; the other lines stay
        // inside their HighLowAvg instances.
        return mLeadSpanAData;
    }

    @Override
    public Integer getPreceedingIntervals() {
        return null;
    }

    /**
     * User settings read by getRenderer, onRecomputeStudy and getSummary; idx fixes each
     * property's order and DefaultValue gives its default.
     */
    @Category("chart_ihk_study")
    public static class Configuration extends StudyConfigurable {
        /**
         * The uid passed here is what getUID returns.
         */
        public Configuration(String uid) {
            super(uid);

        }

        // region Conversion line
        @PropertyConfig(idx = 0, name = "ihk_conv_line_periods_name", description = "ihk_conv_line_periods_descr")
        @NumberFormatF(minValue = 0f, maxValue = 10000f)
        @DefaultValue("9")
        public int ConversionLinePeriods = 9;

        /**
         * Colors are stored as packed int values and serialized as colors.
         */
        @PropertyConfig(idx = 1, name = "ihk_conv_line_color_name", description = "ihk_conv_line_color_descr", editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        @DefaultValue("#0000FF")
        public int ConversionLineColor = ColorUtil.rgb(0, 0, 255);

        @PropertyConfig(idx = 2, name = "ihk_conv_line_width_name", description = "ihk_conv_line_width_descr")
        @NumberFormatF(minValue = 1f, maxValue = 10f, displayDecimals = 0, increment = 1f)
        @DefaultValue("2")
        public int ConversionLineWidth = 2;
        // endregion Conversion line

        // region Base line
        @PropertyConfig(idx = 3, name = "ihk_base_line_periods_name", description = "ihk_base_line_periods_descr")
        @NumberFormatF(minValue = 0f, maxValue = 10000f)
        @DefaultValue("26")
        public int BaseLinePeriods = 26;

        @PropertyConfig(idx = 4, name = "ihk_base_line_color_name", description = "ihk_base_line_color_descr", editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        @DefaultValue("#FF0000")
        public int BaseLineColor = ColorUtil.rgb(255, 0, 0);

        /**
         * BaseLinePeriods above serves both as the base period and as the shift for the spans and
         * the lagging line.
         */
        @PropertyConfig(idx = 5, name = "ihk_base_line_width_name", description = "ihk_base_line_width_descr")
        @NumberFormatF(minValue = 1f, maxValue = 10f, displayDecimals = 0, increment = 1f)
        @DefaultValue("2")
        public int BaseLineWidth = 2;
        // endregion Base line

        // region LeadSpan B
        @PropertyConfig(idx = 6, name = "ihk_leadspan_b_periods_name", description = "ihk_leadspan_b_periods_descr")
        @NumberFormatF(minValue = 0f, maxValue = 10000f)
        @DefaultValue("52")
        public int LeadSpanBPeriods = 52;

        @PropertyConfig(idx = 7, name = "ihk_leadspan_a_color_name", editor = EditorType.ColorPicker, description = "ihk_leadspan_a_color_name")
        @Serialize(Serialize.As.Color)
        @DefaultValue("#00FF00")
        public int LeadingSpanAColor = ColorUtil.rgb(0, 255, 0);

        /**
         * -65536 is 0xFFFF0000, the packed opaque form of the #FF0000 default.
         */
        @PropertyConfig(idx = 8, name = "ihk_leadspan_b_color_name", editor = EditorType.ColorPicker, description = "ihk_leadspan_b_color_descr")
        @Serialize(Serialize.As.Color)
        @DefaultValue("#FF0000")
        public int LeadingSpanBColor = -65536;
        // endregion LeadSpan B

        // region Lagging span
        @PropertyConfig(idx = 9, name = "ihk_laggingspan_line_color_name", editor = EditorType.ColorPicker, description = "empty")
        @Serialize(Serialize.As.Color)
        @DefaultValue("#2E6900")
        public int LaggingSpanColor = ColorUtil.rgb(46, 105, 0);

        /**
         * Unlike the span lines, the lagging line width is configurable, from 1 to 10.
         */
        @PropertyConfig(idx = 10, name = "ihk_laggingspan_line_width_name", description = "empty")
        @NumberFormatF(minValue = 1f, maxValue = 10f, displayDecimals = 0, increment = 1f)
        @DefaultValue("4")
        public int LaggingSpanWidth = 4;
        // endregion LaggingSpan

        // region Summary
        @IncludeConfig(idx = 20)
        @Category("chart_summaries")
        public final SummaryConfig SummaryConfig = new SummaryConfig();
        // endregion Summary

        // region Configurable overrides
        @Override
        public String configID() {
            // Shares its id with the study definition.
            return DEF.id();
        }

        @Override
        public String configurableName() {
            // Builds the name shown in summaries from the localized study name and the three
            // periods.
            return String.format("%s(%d,%d,%d)", Resource.localizeString("chart_ihk_study"),
                    ConversionLinePeriods, BaseLinePeriods, LeadSpanBPeriods);
        }
        // endregion Configurable overrides
    }

    /**
     * Switches for the summary line: a master switch plus one switch per value, read by
     * getSummary.
     */
    public static class SummaryConfig extends Configurable {
        // region Configurables
        @PropertyConfig(idx = 0, name = "chart_display_summaries_name", description = "chart_display_summaries_descr", editor = EditorType.Switch)
        @DefaultValue("true")
        public boolean DisplaySummaries = true;

        @PropertyConfig(idx = 1, name = "ihk_summary_display_conversion_values_name", description = "empty")
        @DefaultValue("false")
        public boolean DisplayConversionValue = false;

        @PropertyConfig(idx = 2, name = "ihk_summary_display_base_values_name", description = "empty")
        @DefaultValue("false")
        public boolean DisplayBaseValue = false;

        @PropertyConfig(idx = 3, name = "ihk_summary_display_leadspan_a_values_name", description = "empty")
        @DefaultValue("false")
        public boolean DisplayLeadSpanAValue = false;

        @PropertyConfig(idx = 4, name = "ihk_summary_display_leadspan_b_values_name", description = "empty")
        @DefaultValue("false")
        public boolean DisplayLeadSpanBValue = false;

        @PropertyConfig(idx = 5, name = "ihk_summary_display_laggingspan_values_name", description = "empty")
        @DefaultValue("false")
        public boolean DisplayLaggingSpanValue = false;
        // endregion Configurables

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public String configID() {
            // Returns a fixed id string rather than the study id.
            return "IchimokuCloudStudy$SummaryConfig";
        }

        @Override
        public boolean isEnabled(String paramID) {
            // Each per-value switch is disabled in the editor while the master switch is off;
            // every other parameter stays enabled.
            if (paramID.equals("DisplayConversionValue") && !DisplaySummaries) {
                return false;
            }

            if (paramID.equals("DisplayBaseValue") && !DisplaySummaries) {
                return false;
            }

            if (paramID.equals("DisplayLeadSpanAValue") && !DisplaySummaries) {
                return false;
            }

            if (paramID.equals("DisplayLeadSpanBValue") && !DisplaySummaries) {
                return false;
            }

            if (paramID.equals("DisplayLaggingSpanValue") && !DisplaySummaries) {
                return false;
            }

            return true;
        }
    }

    // endregion Sub classes

    public static class LeadSpanAValue implements IDataPointValue {
        /**
         * Immutable point type for the Span A series; getValue returns the Span A value and
         * getTime its timestamp.
         */
        public final NDateTime Time;
        public final double LeadingA;
        /**
         * Index of the conversion point this value was computed from, used by compute to resume an
         * update.
         */
        public final int DataIndex;

        public LeadSpanAValue(NDateTime time, double val, int idx) {
            Time = time;
            LeadingA = val;
            DataIndex = idx;
        }

        // region IDataPointValue implementation
        @Override
        public double getValue() {
            return LeadingA;
        }

        @Override
        public NDateTime getTime() {
            return Time;
        }
        // endregion IDataPointValue implementation
    }
}
