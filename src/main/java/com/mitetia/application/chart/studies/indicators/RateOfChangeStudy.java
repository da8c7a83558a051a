/*
 * Plots a rate-of-change oscillator computed from the chart's bars, plus a second line that is an
 * exponential moving average of that rate-of-change series. onRecomputeStudy builds a
 * BarRateOfChange that writes into mData, then a MovingAverage that reads from that
 * BarRateOfChange and writes into mEMAData, so the average can only be built after the rate of
 * change. Once both exist, onUpdateStudy extends them incrementally. getRenderer, getSummary,
 * getValueRange and getTimeRange read the two series and the shared Configuration, whose show
 * flags decide which lines are drawn and which series drive scaling and timing.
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
import com.mitetia.application.chart.studies.computations.BarRateOfChange;
import com.mitetia.application.chart.studies.computations.MAPriceType;
import com.mitetia.application.chart.studies.computations.MAType;
import com.mitetia.application.chart.studies.computations.MovingAverage;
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
        nameResId="chart_roc_study_name",
        descrResId = "chart_roc_study_descr",
        id = "ROC",
        type = StudyType.Indicator,
        category = StudyCategory.Oscillator, userRole = UserRole.Basic)
public class RateOfChangeStudy extends Study {
    private static final String TAG = "ROCStudy";

    private static StudyDefinition DEF = RateOfChangeStudy.class.getAnnotation(StudyDefinition.class);

    /**
     * Stays null until the first onRecomputeStudy; onUpdateStudy, getSummary, onResetStudy and
     * getDataDefinition use null here to mean nothing has been computed yet.
     */
    private BarRateOfChange mROC = null;
    /**
     * Output series for the rate-of-change values; the same instance is handed to every new
     * BarRateOfChange and never reassigned, so renderers and callers of getDataSource keep reading
     * one object across recomputes.
     */
    private DataSeries mData = new DataSeries();
    /**
     * Assigned together with mROC in onRecomputeStudy, so it is non-null exactly when mROC is.
     */
    private MovingAverage mEMA = null;
    private DataSeries mEMAData = new DataSeries();

    private final Configuration mConfig;
    private final IStudyLineRenderer mROCLineRenderer;
    private final IStudyLineRenderer mEMALineRenderer;
    private final CompoundRenderer mRenderer;
    private final ISummaryRenderer mSummary;

    public RateOfChangeStudy(ChartContext context) {
        this(context, null);
    }

    /**
     * config arrives as Object: anything that is not a Configuration, including the null passed by
     * the one-argument constructor, yields a default Configuration with an empty uid.
     */
    public RateOfChangeStudy(ChartContext context, Object config) {
        super(context);

        if(config instanceof Configuration) {
            mConfig = (Configuration)config;
        }
        else {
            mConfig = new Configuration("");
        }

        // Renderers are created once per study and only rebound to new data later, so the compound
        // renderer keeps the same two line renderers for the study's lifetime.
        IRendererFactory factory = Host.getRendererFactory();
        mROCLineRenderer = factory.createStudyLineRenderer();
        mEMALineRenderer = factory.createStudyLineRenderer();

        mRenderer = new CompoundRenderer();
        mRenderer.addRenderer(mROCLineRenderer);
        mRenderer.addRenderer(mEMALineRenderer);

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
        // No scale behaviours are set; two display decimals suit the percentage values that
        // getSummary prints with a % sign.
        EnumSet<ValueScale.ScaleBehavior> scaleSettings = EnumSet.noneOf(ValueScale.ScaleBehavior.class);
        ValueScaleConfig valueScaleConfig = new ValueScaleConfig();
        valueScaleConfig.DisplayDecimals = 2;

        return new ValueScale(scaleSettings, valueScaleConfig);
    }

    @Override
    public IChartRenderer getRenderer() {
        // Data source and style are reapplied on every call so that configuration edits take
        // effect on the next draw; the show flags map to setHidden. mROC and mEMA must already
        // exist here, so onRecomputeStudy has to have run first.
        mROCLineRenderer.updateDataSource(mData, mROC.getDataDefinition().getPrimaryField())
                .setColor(mConfig.LineColor)
                .setWidth(mConfig.LineWidth)
                .setLineStyle(IChartRenderer.LineStyle.Solid)
                .setHidden(!mConfig.ShowROCLine);

        mEMALineRenderer.updateDataSource(mEMAData, mEMA.getDataDefinition().getPrimaryField())
                .setColor(mConfig.EMALineColor)
                .setWidth(mConfig.EMALineWidth)
                .setLineStyle(IChartRenderer.LineStyle.Solid)
                .setHidden(!mConfig.ShowEMALine);

        return mRenderer;
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime time) {
        // With summaries switched off the study supplies no summary at all, not even the title.
        if(!mConfig.SummaryConfig.DisplaySummaries) {
            return null;
        }

        String title = mConfig.configurableName();

        if(mROC != null) {
            // The series are untyped, so the nearest points are cast to the computations' value
            // types.
            BarRateOfChange.ROCValue v = (BarRateOfChange.ROCValue)mData.getNearestTo(time);
            MovingAverage.MAValue maV = (MovingAverage.MAValue)mEMAData.getNearestTo(time);

            // Values are appended only when a ROC point exists, and the EMA value only when an EMA
            // point exists too; e.g. ROC 1.234 and EMA -0.5 give "<name>(12, 26) 1.23%, -0.50%".
            if(v != null) {
                List<String> values = new ArrayList<String>();

                if(mConfig.SummaryConfig.DisplayROCValue) {
                    values.add(String.format("%.2f%%", v.ROC));
                }

                if(maV != null && mConfig.SummaryConfig.DisplayEMAValue) {
                    values.add(String.format("%.2f%%", maV.MA));
                }


                // With both value flags off the list is empty and the title is shown alone,
                // without a trailing space.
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
        // Starts empty and is widened only by the series whose line is visible, so a hidden line
        // does not stretch the scale.
        Range<Double> range = Range.empty();

        if(mConfig.ShowROCLine) {
            range = range.expanded(mData.getValueRange(timeRange));
        }

        if(mConfig.ShowEMALine) {
            range = range.expanded(mEMAData.getValueRange(timeRange));
        }

        // Falls back to -1..1 when neither line is shown or neither series has values in
        // timeRange.
        if(range.isEmpty()) {
            range = Range.of(-1d, 1d);
        }

        return range;
    }

    @Override
    public Range<NDateTime> getTimeRange() {
        // While the EMA line is shown its series sets the reported time range; otherwise the ROC
        // series does.
        if(mConfig.ShowEMALine) {
            return mEMAData.getTimeRange();
        }

        return mData.getTimeRange();
    }

    @Override
    public Integer getPreceedingIntervals() {
        // Earlier bars requested are the rate-of-change lookback plus the average's length, e.g.
        // 12 + 26 = 38 with defaults.
        return mConfig.Periods + mConfig.EMAPeriods;
    }

    @Override
    protected void onUpdateStudy() {
        // A first update with nothing computed falls through to a full recompute; otherwise ROC is
        // updated before the EMA because the EMA reads from it.
        if(mROC == null) {
            onRecomputeStudy();
        } else {
            mROC.update();
            mEMA.update();
        }
    }

    @Override
    protected void onRecomputeStudy() {
        // Each recompute builds fresh computations from the current PriceType, Periods and
        // EMAPeriods, and the ROC is fully computed before the MovingAverage is constructed over
        // it.
        mROC = new BarRateOfChange(getBarData(), mConfig.PriceType, mConfig.Periods, mData);
        mROC.reCompute();

        mEMA = new MovingAverage(mROC, mROC.getDataDefinition().getPrimaryField(), MAType.EMA, mConfig.EMAPeriods, mEMAData);
        mEMA.reCompute();

        // The renderers are rebound to the primary fields of the new computations' data
        // definitions.
        if(mRenderer != null) {
            mROCLineRenderer.updateDataSource(mData, mROC.getDataDefinition().getPrimaryField());
            mEMALineRenderer.updateDataSource(mEMAData, mEMA.getDataDefinition().getPrimaryField());
        }
    }

    @Override
    protected void onResetStudy() {
        // Checking mROC alone is enough because mROC and mEMA are only ever assigned together.
        if(mROC != null) {
            mROC.reset();
            mEMA.reset();
        }

        mData.clear();
        mEMAData.clear();
    }

    @Override
    public DataDefinition getDataDefinition() {
        // Describes the ROC output only, and is null before the first recompute.
        if(mROC != null) {
            return mROC.getDataDefinition();
        }

        return null;
    }

    @Override
    public IDataSource getDataSource() {
        // Exposes only the rate-of-change series; the EMA series is not returned here.
        return mData;
    }

    // Configuration
    @Category("chart_roc_study")
    public static class Configuration extends StudyConfigurable {
        @Override
        public String configID() {
            return DEF.id();
        }

        @Override
        public String configurableName() {
            // Builds the title used in summaries, e.g. "<localized name>(12, 26)" from Periods and
            // EMAPeriods.
            return String.format("%s(%d, %d)", Resource.localizeString("chart_roc_study"), Periods, EMAPeriods);
        }

        public Configuration(String uid) {
            super(uid);
        }

        @DefaultValue("Closing")
        @PropertyConfig(name = "roc_pricetype_name", description = "roc_pricetype_descr", idx = 0)
        public MAPriceType PriceType = MAPriceType.Closing;

        /**
         * Lookback passed to BarRateOfChange; the editor bounds it to 1..10000.
         */
        @DefaultValue("12")
        @NumberFormatF(minValue = 1, maxValue = 10000)
        @PropertyConfig(name = "roc_periods_name", description = "roc_periods_descr", idx = 1)
        public int Periods = 12;

        /**
         * Length of the exponential average taken over the ROC values.
         */
        @DefaultValue("26")
        @NumberFormatF(minValue = 1, maxValue = 10000)
        @PropertyConfig(name = "roc_ema_periods_name", description = "roc_ema_periods_descr", idx = 2)
        public int EMAPeriods = 26;

        @DefaultValue("true")
        @PropertyConfig(name = "roc_show_roc_line_name", description = "empty", editor = EditorType.Switch, idx = 3)
        public boolean ShowROCLine = true;

        @DefaultValue("#808080")
        @PropertyConfig(name = "linecolor_name", description = "linecolor_descr", editor = EditorType.ColorPicker, idx = 4)
        @Serialize(Serialize.As.Color)
        public int LineColor = ColorUtil.rgb(128, 128, 128);

        @DefaultValue("2")
        @NumberFormatF(minValue = 1, maxValue = 10, displayDecimals = 0, increment = 1)
        @PropertyConfig(name = "linewidth_name", description = "linewidth_descr", idx = 5)
        public int LineWidth = 2;

        @DefaultValue("true")
        @PropertyConfig(name = "roc_show_ema_line_name", description = "empty", editor = EditorType.Switch, idx = 6)
        public boolean ShowEMALine = true;

        /**
         * The hex default and the rgb initializer give the same colour, 100,149,237.
         */
        @DefaultValue("#6495ED")
        @PropertyConfig(name = "roc_ema_line_color_name", description = "roc_ema_line_color_descr", editor = EditorType.ColorPicker, idx = 7)
        @Serialize(Serialize.As.Color)
        public int EMALineColor = ColorUtil.rgb(100, 149, 237);

        @DefaultValue("1")
        @NumberFormatF(minValue = 1, maxValue = 10, displayDecimals = 0, increment = 1)
        @PropertyConfig(name = "roc_ema_line_width_name", description = "roc_ema_line_width_descr", idx = 8)
        public int EMALineWidth = 1;

        /**
         * Final and edited in place; getSummary reads its flags through this field.
         */
        @Category("chart_summaries")
        @IncludeConfig(idx = 9)
        public final SummaryConfig SummaryConfig = new SummaryConfig();

        /**
         * Colour and width editors for a line are disabled while that line is hidden; any other
         * property name is reported as enabled.
         */
        @Override
        public boolean isEnabled(String propertyName) {
            if(propertyName.equals("LineColor") && !ShowROCLine) {
                return false;
            }

            if(propertyName.equals("LineWidth") && !ShowROCLine) {
                return false;
            }

            if(propertyName.equals("EMALineColor") && !ShowEMALine) {
                return false;
            }

            if(propertyName.equals("EMALineWidth") && !ShowEMALine) {
                return false;
            }

            return true;
        }
    }

    public static class SummaryConfig extends Configurable {
        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public String configID() {
            // Gives "ROCStudy$SummaryConfig".
            return TAG + "$SummaryConfig";
        }

        @DefaultValue("true")
        @PropertyConfig(name="chart_display_summaries_name", description = "chart_display_summaries_descr", editor = EditorType.Switch, idx = 0)
        public boolean DisplaySummaries = true;

        @DefaultValue("true")
        @PropertyConfig(name="roc_summary_display_roc_name", description = "empty", idx = 1)
        public boolean DisplayROCValue = true;

        @DefaultValue("true")
        @PropertyConfig(name="roc_summary_display_ema_name", description = "empty", idx = 2)
        public boolean DisplayEMAValue = true;

        public SummaryConfig() {
        }

        @Override
        public boolean isEnabled(String propertyName) {
            // The individual value switches are greyed out while the master summary switch is off.
            if(propertyName.equals("DisplayROCValue") && !DisplaySummaries) {
                return false;
            }

            if(propertyName.equals("DisplayEMAValue") && !DisplaySummaries) {
                return false;
            }

            return true;
        }
    }
}
