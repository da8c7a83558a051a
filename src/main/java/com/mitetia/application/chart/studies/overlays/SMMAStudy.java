/*
 * Draws a smoothed moving average (MAType.SMMA) line over the chart's bars. A BarMovingAverage
 * reads the bar data and writes MAValue points into mData, one series kept for the life of the
 * study and shared by the renderer, the summary text and the value and time range queries. Full
 * recomputes replace the calculator with one built from the current Configuration, updates advance
 * the existing one, and a reset clears mData in place. The nested SummaryConfig switches control
 * whether the summary shows only the name or the name plus the current average.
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

/**
 * DEF reads this annotation back, so the id "SMMA" doubles as the configuration ID of
 * Configuration.
 */
@StudyDefinition(id="SMMA", category = StudyCategory.Overlay, type = StudyType.Overlay, nameResId = "chart_smma_study_name", descrResId = "chart_smma_study_descr", userRole = UserRole.Basic)
public class SMMAStudy extends Study {
    private static final String TAG = "SMMAStudy";
    /**
     * Looked up once per class load by reflection on this class's own annotation.
     */
    private static StudyDefinition DEF = SMMAStudy.class.getAnnotation(StudyDefinition.class);

    private final IStudyLineRenderer    mAvgRenderer;
    /**
     * Null until first needed; onRecomputeStudy swaps in a fresh instance each time.
     */
    private BarMovingAverage mMA = null;
    /**
     * Passed as the output series to every BarMovingAverage built here, so replacing the
     * calculator never changes which series the renderer reads.
     */
    private DataSeries                  mData = new DataSeries<BarMovingAverage.MAValue>("MovAvg");
    private final ISummaryRenderer      mSummary;
    private final Configuration         mConfig;


    public SMMAStudy(ChartContext context, Object configurable) {
        super(context);
        // A null or foreign object yields a new Configuration with an empty uid and default
        // values.
        if (configurable instanceof Configuration) {
            mConfig = (Configuration) configurable;
        }
        else {
            mConfig = new Configuration("");
        }

        // One line renderer and one summary renderer per study, reused on every draw.
        IRendererFactory rFactory = Host.getRendererFactory();
        mAvgRenderer = rFactory.createStudyLineRenderer();
        mSummary     = rFactory.createSummaryRenderer();
    }

    public SMMAStudy(ChartContext context) {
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

    @Override
    public IValueScale createValueScale() {
        // An overlay shares the scale of the study it sits on, so it never builds its own.
        throw new UnsupportedOperationException("Overlay studies do not support creating value scales. They should always be secondary studies.");
    }

    @Override
    public IChartRenderer getRenderer() {
        // Colour, width and offset come straight from mConfig on each call, so changes to them
        // show without a recompute; the data field comes from the current mMA.
        mAvgRenderer
                .updateDataSource(mData, mMA.getDataDefinition().getPrimaryField())
                .setColor(mConfig.LineColor)
                .setWidth(mConfig.LineThickness)
                .setLineStyle(IChartRenderer.LineStyle.Solid)
                .setOffset(mConfig.Offset);

        return mAvgRenderer;
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime atTime) {
        // Summaries switched off means no summary renderer at all.
        if (!mConfig.SummaryConfig.DisplaySummaries)
            return null;

        // For Periods 14 this gives the localized chart_smma_study name followed by "(14)".
        String text = mConfig.configurableName();

        if (mConfig.SummaryConfig.DisplayMovingAverageValue && mMA != null) {
            // Picks the computed point nearest to the requested time; the cast follows from mData
            // being declared without a type argument.
            BarMovingAverage.MAValue currentAverage = (BarMovingAverage.MAValue) mData.getNearestTo(atTime);
            if (currentAverage != null) {
                // Rounded against the market, then formatted with the user's price display
                // preference from AppSettings.
                Price p = Price.of(currentAverage.MA).roundToNearest(getMarket());
                String priceText = PriceFormat.convertPriceToDisplayFormat(p, getMarket(), AppSettings.instance.MarketData.PriceDisplay);
                text += " " + priceText;
            }
        }

        // Overwrites the text and icon of the single shared summary renderer.
        mSummary
                .setText(text)
                .setIcon(ISummaryRenderer.SummaryIcon.Oscillator);

        return mSummary;
    }


    @Override
    public Range<Double> getValueRange(Range<NDateTime> timeRange) {
        // Both ranges come from the computed series, not from the bars themselves.
        return mData.getValueRange(timeRange);
    }

    @Override
    public Range<NDateTime> getTimeRange() {
        return mData.getTimeRange();
    }

    /**
     * Annotated fields are exposed to the property editor in idx order, with defaults matching
     * their initializers.
     */
    @Category("chart_smma_study")
    public static class Configuration extends StudyConfigurable {
        @DefaultValue("Closing")
        @PropertyConfig(idx = 0, name="ma_pricetype_name", description = "ma_pricetype_descr")
        public MAPriceType PriceType    = MAPriceType.Closing;

        /**
         * Copied into the calculator only at construction; a new value is used after the next
         * onRecomputeStudy.
         */
        @NumberFormatF(minValue = 1, maxValue = 10000)
        @PropertyConfig(idx = 1, name="ma_periods_name", description = "ma_periods_descr")
        @DefaultValue("10")
        public int Periods    = 10;

        /**
         * Handed to the renderer on every getRenderer call, so it needs no recompute.
         */
        @NumberFormatF(displayDecimals = 0, maxValue = 10000, minValue = -10000, increment = 1)
        @PropertyConfig(idx = 2, name="ma_offset_name", description = "ma_offset_descr")
        @DefaultValue("0")
        public int Offset      = 0;


        /**
         * The default colour is given both as the serialized string and as the matching
         * rgb(138,43,226) int.
         */
        @PropertyConfig(idx=3, name="linecolor_name", editor = EditorType.ColorPicker, description = "linecolor_descr")
        @DefaultValue("#8A2BE2")
        @Serialize(Serialize.As.Color)
        public int LineColor   = ColorUtil.rgb(138,43,226);

        @NumberFormatF(minValue= 1, maxValue= 10, increment= 1.0f, displayDecimals=0)
        @PropertyConfig(idx=4, name="linewidth_name", description = "linewidth_descr")
        @DefaultValue("2")
        public int LineThickness = 2;

        /**
         * Nested summary settings shown as their own group at position 5.
         */
        @Category("chart_summaries")
        @IncludeConfig(idx=5)
        public final SummaryConfig SummaryConfig  = new SummaryConfig();

        public Configuration(String uid) {
            super(uid);
        }

        @Override
        public String configID() {
            // Resolves to the outer class's DEF, so this returns "SMMA".
            return DEF.id();
        }

        @Override
        public String configurableName() {
            return String.format("%s(%d)", Resource.localizeString("chart_smma_study"), Periods);
        }
    }


    /**
     * Holds the two summary switches; isEnabled ties the second to the first.
     */
    public static class SummaryConfig extends Configurable {
        @PropertyConfig(idx = 0, name = "chart_display_summaries_name", description = "chart_display_summaries_descr", editor = EditorType.Switch)
        @DefaultValue("true")
        public boolean DisplaySummaries = true;

        @PropertyConfig(idx = 1, name = "chart_summary_display_movingaverage_name", description = "empty")
        @DefaultValue("true")
        public boolean DisplayMovingAverageValue = true;

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public boolean isEnabled(String pname) {
            // The property name is matched as a literal string, so it must stay equal to the field
            // name.
            if (pname.equals("DisplayMovingAverageValue"))
                return DisplaySummaries;

            return true;
        }

        @Override
        public String configID() {
            return "SMMAStudy$SummaryConfig";
        }

    }



    // INTERFACE
    @Override
    protected void onUpdateStudy() {
        // The first call builds the calculator and computes the whole series; later calls only
        // update it.
        if (mMA == null) {
            mMA = new BarMovingAverage(getBarData(), MAType.SMMA, mConfig.PriceType, mConfig.Periods, mData);
            mMA.reCompute();
        }
        else {
            mMA.update();
        }
    }

    @Override
    protected void onRecomputeStudy() {
        // Rebuilt from scratch so new PriceType and Periods values take effect.
        mMA =
                new BarMovingAverage(
                        getBarData(),
                        MAType.SMMA,
                        mConfig.PriceType,
                        mConfig.Periods,
                        mData
                );
        mMA.reCompute();

        if (mAvgRenderer != null) {
            // Points the renderer at the primary field of the new calculator's definition.
            mAvgRenderer.updateDataSource(mData, mMA.getDataDefinition().getPrimaryField());
        }
    }

    @Override
    protected void onResetStudy() {
        // Only the data is dropped; the calculator and its settings remain.
        mData.clear();
    }

    @Override
    public DataDefinition getDataDefinition() {
        if (mMA == null) {
            // Built without computing so a definition exists early; onUpdateStudy will then update
            // it rather than run reCompute.
            mMA = new BarMovingAverage(getBarData(), MAType.SMMA, mConfig.PriceType, mConfig.Periods, mData);
        }

        return mMA.getDataDefinition();
    }

    @Override
    public IDataSource getDataSource() {
        // Exposes the same series the renderer draws.
        return mData;
    }

    @Override
    public Integer getPreceedingIntervals() {
        return null;
    }

}
