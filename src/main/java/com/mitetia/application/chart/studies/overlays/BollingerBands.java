/*
 * Draws a simple moving average with an upper and a lower band over the price chart.
 * BarMovingAverage writes the average, and a STDDEV field, into mData. BandDataSourceWrapper reads
 * those two fields with the configured deviation multiplier and exposes TOP, BASE and BOTTOM
 * fields. Three line renderers, grouped in one CompoundRenderer, draw those fields, and a summary
 * renderer prints the band values nearest a time point. mMA and mBands are created lazily by
 * onUpdateStudy, onRecomputeStudy or getDataDefinition, and getRenderer reads mBands, so one of
 * those must run before rendering.
 */
package com.mitetia.application.chart.studies.overlays;

import com.mitetia.Host;
import com.mitetia.Resource;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.chartdata.dataprovider.specialized.BandDataSourceWrapper;
import com.mitetia.application.chart.render.CompoundRenderer;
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
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.util.ColorUtil;
import com.mitetia.util.Range;
import com.mitetia.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

@StudyDefinition(
    category = StudyCategory.Overlay,
    id = "BB",
    nameResId = "chart_bb_study_name",
    descrResId = "chart_bb_study_descr",
    type = StudyType.Overlay,
    userRole = UserRole.Basic)
public class BollingerBands extends Study {
    private static final String TAG = "BollingerBands";
    /**
     * Read once from this class's own annotation; its id also serves as Configuration.configID.
     */
    private static StudyDefinition DEF = BollingerBands.class.getAnnotation(StudyDefinition.class);

    /**
     * Both stay null until the first call to onUpdateStudy, onRecomputeStudy or getDataDefinition,
     * and they are always created together.
     */
    private BarMovingAverage mMA = null;
    private BandDataSourceWrapper mBands = null;
    /**
     * The same series instance is handed to every new BarMovingAverage, so it survives recomputes
     * and is emptied only by onResetStudy.
     */
    private DataSeries mData = new DataSeries("MovAvg");

    private final Configuration mConfig;
    private final IStudyLineRenderer mTopRenderer;
    private final IStudyLineRenderer mBottomRenderer;
    private final IStudyLineRenderer mAvgRenderer;
    private final CompoundRenderer mRenderer;
    private final ISummaryRenderer mSummary;

    /**
     * Anything that is not this class's Configuration, including the null passed by the
     * one-argument constructor, is replaced by a new Configuration with an empty id. The renderers
     * are created only here; later methods just repoint and restyle them.
     */
    public BollingerBands(ChartContext context, Object configuration) {
        super(context);
        if (configuration instanceof Configuration)
            mConfig = (Configuration)configuration;
        else
            mConfig = new Configuration("");

        IRendererFactory rf = Host.getRendererFactory();
        mTopRenderer = rf.createStudyLineRenderer();
        mBottomRenderer = rf.createStudyLineRenderer();
        mAvgRenderer = rf.createStudyLineRenderer();
        // Callers receive the three line renderers as a single renderer through this compound.
        mRenderer = new CompoundRenderer();
        mRenderer.addRenderer(mTopRenderer);
        mRenderer.addRenderer(mBottomRenderer);
        mRenderer.addRenderer(mAvgRenderer);
        mSummary = rf.createSummaryRenderer();
    }

    public BollingerBands(ChartContext context) {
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
     * An overlay draws on the value scale of the study it sits on, so it never builds its own.
     */
    @Override
    public IValueScale createValueScale() {
        throw new UnsupportedOperationException("Overlay studies do not support creating value scales. They should always be secondary studies.");
    }

    /**
     * Styles are reapplied on every call, so edited colour, width or offset settings take effect
     * on the next draw. mBands must already exist. All three lines share colour, width and offset;
     * only the base line is dotted and can be hidden.
     */
    @Override
    public IChartRenderer getRenderer() {
        mTopRenderer.updateDataSource(mBands, mBands.getDataDefinition().getField("TOP"))
                    .setColor(mConfig.LineColor)
                    .setWidth(mConfig.LineThickness)
                    .setLineStyle(IChartRenderer.LineStyle.Solid)
                    .setOffset(mConfig.Offset);
        mBottomRenderer.updateDataSource(mBands, mBands.getDataDefinition().getField("BOTTOM"))
                    .setColor(mConfig.LineColor)
                    .setWidth(mConfig.LineThickness)
                    .setLineStyle(IChartRenderer.LineStyle.Solid)
                    .setOffset(mConfig.Offset);
        mAvgRenderer.updateDataSource(mBands, mBands.getDataDefinition().getField("BASE"))
                    .setColor(mConfig.LineColor)
                    .setWidth(mConfig.LineThickness)
                    .setLineStyle(IChartRenderer.LineStyle.Dotted)
                    .setOffset(mConfig.Offset)
                    .setHidden(!mConfig.DisplayMovAvgLine);
        return mRenderer;
    }

    /**
     * Returns null when summaries are switched off. Otherwise the text is the study name followed
     * by the selected values in the order top, base, bottom, each rounded to the market's price
     * step. With bands on and SMA off it reads like "name top, bottom".
     */
    @Override
    protected ISummaryRenderer getSummary(NDateTime timepoint) {
        if (!mConfig.SummaryConfig.DisplaySummaries)
            return null;
        String summary = mConfig.configurableName();
        if (mBands != null) {
            // The wrapper's data source is expected to hold BandValue entries; with no entry near
            // the time point only the name is shown.
            BandDataSourceWrapper.BandValue maVal = (BandDataSourceWrapper.BandValue)mBands.getDataSource().getNearestTo(timepoint);
            if (maVal != null) {
                List<String> items = new ArrayList<>();
                if (mConfig.SummaryConfig.DisplayBandValues)
                    items.add(PriceFormat.convertPriceToDisplayFormat(Price.of(maVal.TopValue).roundToNearest(getMarket()), getMarket()));
                if (mConfig.SummaryConfig.DisplaySMAValue)
                    items.add(PriceFormat.convertPriceToDisplayFormat(Price.of(maVal.BaseValue).roundToNearest(getMarket()), getMarket()));
                if (mConfig.SummaryConfig.DisplayBandValues)
                    items.add(PriceFormat.convertPriceToDisplayFormat(Price.of(maVal.BottomValue).roundToNearest(getMarket()), getMarket()));
                // Skipped when nothing is selected, so the summary is not left with a trailing
                // space.
                if (items.size() > 0)
                    summary += " " + TextUtils.join(", ", items);
            }
        }

        mSummary.setText(summary)
                .setIcon(ISummaryRenderer.SummaryIcon.Oscillator);
        return mSummary;
    }

    /**
     * The band range is preferred because the top and bottom lines lie outside the average. mData
     * is the fallback before the wrapper exists.
     */
    @Override
    public Range<Double> getValueRange(Range<NDateTime> timeRange) {
        if (mBands != null)
            return mBands.getValueRange(timeRange);
        return mData.getValueRange(timeRange);
    }

    /**
     * The bands are derived point for point from mData, so its time span covers all three lines.
     */
    @Override
    public Range<NDateTime> getTimeRange() {
        return mData.getTimeRange();
    }

    /**
     * The first call builds the computation and runs a full pass; every later call only does an
     * incremental update on the existing objects.
     */
    @Override
    protected void onUpdateStudy() {
        if (mMA == null) {
            mMA = new BarMovingAverage(getBarData(), MAType.SMA, mConfig.PriceType, mConfig.Periods, mData);
            mBands = new BandDataSourceWrapper(mData,
                    mMA.getDataDefinition().getPrimaryField(),
                    mMA.getDataDefinition().getField("STDDEV"),
                    mConfig.BandDeviations, true);
            mMA.reCompute();
        } else
            mMA.update();
    }

    /**
     * Rebuilds the average and the band wrapper so that the current PriceType, Periods and
     * BandDeviations apply. The renderers still point at the old wrapper, so they are repointed at
     * the new one.
     */
    @Override
    protected void onRecomputeStudy() {
        mMA = new BarMovingAverage(getBarData(), MAType.SMA, mConfig.PriceType, mConfig.Periods, mData);
        mBands = new BandDataSourceWrapper(mData,
                mMA.getDataDefinition().getPrimaryField(),
                mMA.getDataDefinition().getField("STDDEV"),
                mConfig.BandDeviations, true);
        mMA.reCompute();
        if (mRenderer != null) {
            mTopRenderer.updateDataSource(mBands, mBands.getDataDefinition().getField("TOP"));
            mBottomRenderer.updateDataSource(mBands, mBands.getDataDefinition().getField("BOTTOM"));
            mAvgRenderer.updateDataSource(mBands, mBands.getDataDefinition().getField("BASE"));
        }
    }

    /**
     * Only the output series is emptied; mMA and mBands keep their settings.
     */
    @Override
    protected void onResetStudy() {
        mData.clear();
    }

    /**
     * Creates the objects without computing, so the field layout is available before any data is
     * calculated. The definition returned is the moving average's, not the band wrapper's.
     */
    @Override
    public DataDefinition getDataDefinition() {
        if (mMA == null) {
            mMA = new BarMovingAverage(getBarData(), MAType.SMA, mConfig.PriceType, mConfig.Periods, mData);
            mBands = new BandDataSourceWrapper(mData,
                    mMA.getDataDefinition().getPrimaryField(),
                    mMA.getDataDefinition().getField("STDDEV"),
                    mConfig.BandDeviations, true);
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
     * Summary settings. isEnabled greys out both value switches while DisplaySummaries is off and
     * leaves every other property enabled.
     */
    public static class SummaryConfig extends Configurable {
        @PropertyConfig(idx = 0, name = "chart_display_summaries_name", description = "chart_display_summaries_descr", editor = EditorType.Switch)
        @DefaultValue("true")
        public boolean DisplaySummaries = true;

        @PropertyConfig(idx = 1, name = "bb_summary_display_sma_name", description = "empty")
        @DefaultValue("true")
        public boolean DisplaySMAValue = true;

        @PropertyConfig(idx = 2, name = "bb_summary_display_bands_name", description = "empty")
        @DefaultValue("true")
        public boolean DisplayBandValues = true;

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public boolean isEnabled(String property) {
            if (property.equals("DisplaySMAValue") && !DisplaySummaries)
                return false;
            return !property.equals("DisplayBandValues") || DisplaySummaries;
        }

        @Override
        public String configID() {
            return "BollingerBands$SummaryConfig";
        }
    }

    /**
     * User-editable study settings, read whenever the computation is rebuilt or the renderers are
     * restyled.
     */
    @Category(
        value = "chart_bb_study"
    )
    public static class Configuration extends StudyConfigurable {

        @PropertyConfig(idx = 0, name = "ma_pricetype_name", description = "ma_pricetype_descr")
        @DefaultValue("Closing")
        public MAPriceType PriceType = MAPriceType.Closing;

        @PropertyConfig(idx = 1, name = "ma_periods_name", description = "ma_periods_descr")
        @NumberFormatF(minValue = 1f, maxValue = 10000f)
        @DefaultValue("20")
        public int Periods = 20;

        @PropertyConfig(idx = 2, name = "ma_offset_name", description = "ma_offset_descr")
        @NumberFormatF(minValue = -10000.0f, maxValue = 10000.0f, increment = 1.0f, displayDecimals = 0)
        @DefaultValue("0")
        public int Offset = 0;

        /**
         * Number of standard deviations between the average and each band, from 0 to 20 in steps
         * of 0.25; with the default of 2.0 the top band is the average plus twice the deviation.
         */
        @PropertyConfig(idx = 2, name = "bb_banddeviations_name", description = "bb_banddeviations_descr")
        @NumberFormatF(minValue = 0, maxValue = 20.0f, increment = 0.25f, displayDecimals = 2)
        @DefaultValue("2.0")
        public float BandDeviations = 2.0f;


        @DefaultValue("true")
        @PropertyConfig(idx = 3, name = "bb_displayavg_name", description = "bb_displayavg_descr", editor = EditorType.Switch)
        public boolean DisplayMovAvgLine = true;


        @PropertyConfig(idx = 4, name = "linecolor_name", description = "linecolor_descr", editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        @DefaultValue("#0000FF")
        public int LineColor = ColorUtil.rgb(0,0,255);


        @PropertyConfig(idx = 5, name = "linewidth_name", description = "linewidth_descr")
        @NumberFormatF(minValue = 1f, maxValue = 10f, displayDecimals = 0, increment = 1.0f)
        @DefaultValue("2")
        public int LineThickness = 2;


        /**
         * Final, so the nested summary settings object is never replaced, only edited.
         */
        @Category(value = "chart_summaries")
        @IncludeConfig(idx = 13)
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
            // For example, Periods 20 with BandDeviations 2.0 gives "name(20/2.0)". Because %.1f
            // rounds half up, a value of 2.25 shows as 2.3.
            return String.format("%s(%d/%.1f)", Resource.localizeString("chart_bb_study"), Periods, BandDeviations);
        }

    }

}
