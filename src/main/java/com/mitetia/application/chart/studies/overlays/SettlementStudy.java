/*
 * Draws the bar data's settlement prices as a horizontal step line over the chart, with no
 * computation of its own. The series, its data definition and the time range all come from
 * getBarData(), so the hooks that compute, update and reset the other studies are empty here.
 * getRenderer rebinds the step renderer to the settlement series on each call, and getSummary
 * appends the settlement value nearest to the given time. Configuration covers only line colour,
 * thickness and the summary switches.
 */
package com.mitetia.application.chart.studies.overlays;

import com.mitetia.Host;
import com.mitetia.Resource;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.SettlementDataPoint;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IRendererFactory;
import com.mitetia.application.chart.render.IStudyStepRenderer;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.scales.IValueScale;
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
import com.mitetia.application.settings.AppSettings;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.util.ColorUtil;
import com.mitetia.util.Range;

/**
 * DEF reads this annotation, so "SETTL" is also the ID returned by Configuration.configID.
 */
@StudyDefinition(id="SETTL", category = StudyCategory.Overlay, type = StudyType.Overlay, nameResId = "chart_settl_study_name", descrResId = "chart_settl_study_descr", userRole = UserRole.Basic)
public class SettlementStudy extends Study {
    private static final String TAG = "SettlementStudy";
    /**
     * Resolved once by reflection on this class's own annotation.
     */
    private static StudyDefinition DEF = SettlementStudy.class.getAnnotation(StudyDefinition.class);

    /**
     * A step renderer rather than a line renderer, so each settlement price is drawn as a level.
     */
    private final IStudyStepRenderer mSettlRenderer;
    private final ISummaryRenderer mSummary;
    private final Configuration    mConfig;

    public SettlementStudy(ChartContext context) {
        this(context, null);
    }

    @Override
    public String getUID() {
        return mConfig.uid;
    }

    public SettlementStudy(ChartContext context, Object configurable) {
        super(context);
        // A missing or foreign configurable leads to a new Configuration with an empty uid and the
        // default colour and width.
        if (configurable instanceof Configuration) {
            mConfig = (Configuration) configurable;
        }
        else {
            mConfig = new Configuration("");
        }

        // Renderers are created once and reused for every draw.
        IRendererFactory rFactory = Host.getRendererFactory();
        mSettlRenderer = rFactory.createStudyStepRenderer();
        mSummary = rFactory.createSummaryRenderer();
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
        // Overlays draw on the scale of the study they sit on.
        throw new UnsupportedOperationException("Overlay studies do not support creating value scales. They should always be secondary studies.");
    }

    @Override
    public IChartRenderer getRenderer() {

        // Fetched on each call so the renderer always follows the bar data's current settlement
        // series and time range.
        BarDataSeries barData = getBarData();

        // The last level is extended to the end of the bar data's time range, and risers are
        // turned off so only the horizontal levels are drawn, not the vertical joins between them.
        mSettlRenderer
                .updateDateSource(barData.getSettlementData(), barData.getSettlementDataDefinition().getPrimaryField())
                .setExtendTo(barData.getTimeRange().end())
                .setColor(mConfig.LineColor)
                .setWidth(mConfig.LineThickness)
                .setLineStyle(IChartRenderer.LineStyle.Solid)
                .setDrawRisers(false);

        return mSettlRenderer;
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime atTime) {

        // Summaries switched off means no summary renderer is returned.
        if (!mConfig.SummaryConfig.DisplaySummaries)
            return null;

        String text = mConfig.configurableName();
        // Checked for null before use, so the summary falls back to the name alone when the bar
        // data has no settlement series.
        DataSeries<SettlementDataPoint> settlementData = getBarData().getSettlementData();
        if (mConfig.SummaryConfig.DisplaySettlementValue && settlementData != null) {
            SettlementDataPoint currentSettlement = settlementData.getNearestTo(atTime);
            if (currentSettlement != null) {
                // The settlement price is formatted as stored, using the market's API market and
                // the app-wide price display setting, with no rounding step.
                String strPrice = PriceFormat.convertPriceToDisplayFormat(
                        currentSettlement.SettlementPrice,
                        getMarket().getAPIMarket(),
                        AppSettings.instance.MarketData.PriceDisplay
                );
                text += " " + strPrice;
            }
        }

        // The single summary renderer gets its text and icon overwritten each call.
        mSummary
                .setText(text)
                .setIcon(ISummaryRenderer.SummaryIcon.Oscillator);

        return mSummary;
    }

    @Override
    public Range<Double> getValueRange(Range<NDateTime> timeRange) {
        // The vertical range comes from the settlement series only, while getTimeRange below uses
        // the whole bar data.
        return getBarData().getSettlementData().getValueRange(timeRange);
    }

    @Override
    public Range<NDateTime> getTimeRange() {
        return getBarData().getTimeRange();
    }

    @Category("chart_settl_settings")
    public static class Configuration  extends StudyConfigurable {

        /**
         * The default colour is given both as the serialized string and as rgb(255,140,0).
         */
        @PropertyConfig(idx=0, name="linecolor_name", editor = EditorType.ColorPicker, description = "linecolor_descr")
        @DefaultValue("#FF8C00")
        @Serialize(Serialize.As.Color)
        public int LineColor   = ColorUtil.rgb(255,140,0);

        /**
         * Width is limited to whole steps from 1 to 10 and is passed to the renderer on every
         * draw.
         */
        @NumberFormatF(minValue= 1, maxValue= 10, increment= 1.0f, displayDecimals=0)
        @PropertyConfig(idx=1, name="linewidth_name", description = "linewidth_descr")
        @DefaultValue("2")
        public int LineThickness = 2;

        /**
         * The summary switches shown as their own group at position 2.
         */
        @Category("chart_summaries")
        @IncludeConfig(idx=2)
        public final SummaryConfig   SummaryConfig  = new SummaryConfig();

        public Configuration(String uid) {
            super(uid);
        }

        @Override
        public String configID() {
            return  DEF.id();
        }

        @Override
        public String configurableName() {
            // The same localized string is the category title and the summary's leading text.
            return Resource.localizeString("chart_settl_settings");
        }
    }

    public static class SummaryConfig extends Configurable {
        @PropertyConfig(idx = 0, name = "chart_display_summaries_name", description = "chart_display_summaries_descr", editor = EditorType.Switch)
        @DefaultValue("true")
        public boolean DisplaySummaries = true;

        @PropertyConfig(idx = 1, name = "settl_summary_display_settl_value_name", description = "settl_summary_display_settl_value_descr")
        @DefaultValue("true")
        public boolean DisplaySettlementValue = true;

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public boolean isEnabled(String pname) {
            // The settlement value option is editable only while summaries are on; the string must
            // match the field name.
            if (pname.equals("DisplaySettlementValue"))
                return DisplaySummaries;

            return true;
        }

        @Override
        public String configID() {
            return "SettlementStudy$SummaryConfig";
        }
    }


    // STUDY INTERFACE
    @Override
    protected void onUpdateStudy() {
    }

    /**
     * Nothing to do here, since the values come straight from the bar data.
     */
    @Override
    protected void onRecomputeStudy() {
        // STUDY IS RECOMPUTED BY THE BarData's SETTLEMENT DATA SERIES
    }

    @Override
    protected void onResetStudy() {
        // NO LOCAL CHANGES
    }

    @Override
    public DataDefinition getDataDefinition() {
        // Delegates to the bar data, so the definition changes whenever the bar data's does.
        return getBarData().getSettlementDataDefinition();
    }

    @Override
    public IDataSource getDataSource() {
        // The same series the renderer draws and the summary reads.
        return getBarData().getSettlementData();
    }

    @Override
    public Integer getPreceedingIntervals() {
        return null;
    }
}
