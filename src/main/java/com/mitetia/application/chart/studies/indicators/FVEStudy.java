/*
 * Computes a money-flow indicator from bar data and keeps the results in a DataSeries of FVEValue
 * points, which the line renderer, summary, value range and data source all read. onRecomputeStudy
 * clears the series and runs compute over every bar. onUpdateStudy first drops stored points newer
 * than the bar data's base point, then resumes compute from the last point that remains, whose
 * DataIndex tells it where to restart. Each bar's volume is counted as positive, negative or zero
 * against a cutoff taken from the spread of log price changes. The result is that signed volume
 * sum as a percentage of Periods times the average volume.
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
import com.mitetia.application.chart.render.IStudyLineRenderer;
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
import com.mitetia.application.chart.studies.computations.RunningCalc;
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

/**
 * Force Volume Evolution (FVE) indicator.
 */
@StudyDefinition(id = "FVE",
        type = StudyType.Indicator,
        userRole = UserRole.Basic,
        nameResId = "chart_fve_study_name",
        descrResId = "chart_fve_study_descr",
        category = StudyCategory.MoneyFlow)
public class FVEStudy extends Study {

    private static final String TAG = "FVEStudy";
    /**
     * Read from the class annotation once and shared by configID, getStudyDefinition and the
     * DataDefinition id, so all three always report the same study id.
     */
    private static StudyDefinition DEF = FVEStudy.class.getAnnotation(StudyDefinition.class);

    @Category("chart_fve_study")
    public static class Configuration extends StudyConfigurable {

        public Configuration(String uid) {
            super(uid);
            // One decimal is the default because this ScaleConfig also drives the summary text and
            // the field formatter, e.g. a value of 25 shows as "25.0".
            this.ScaleConfig.DisplayDecimals = 1;
        }

        @Override
        public String configID() {
            return DEF.id();
        }

        @Override
        public String configurableName() {
            // Builds the label from the localized name and the current Periods, e.g. "<name>(22)"
            // with the default; the summary text starts with this label.
            return String.format("%s(%d)", Resource.localizeString("chart_fve_study"), Periods);
        }

        /**
         * The first plotted value needs 2 * Periods - 1 earlier bars, so raising this pushes the
         * start of the line further right.
         */
        @DefaultValue("22")
        @NumberFormatF(minValue=2,maxValue=10000)
        @PropertyConfig(name = "fve_periods_name", description = "fve_periods_descr", idx=0)
        public int Periods = 22;

        /**
         * Scales the cutoff that decides whether a bar's volume counts as inflow, outflow or
         * neither. Unlike the other fields it has no PropertyConfig or DefaultValue annotation and
         * stays at 0.1.
         */
        private double CutOffCoef = 0.1;

        @DefaultValue("#000000")
        @PropertyConfig(name = "linecolor_name", description = "linecolor_descr", idx=1, editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        public int LineColor = ColorUtil.rgb(0, 0, 0);

        @DefaultValue("2")
        @NumberFormatF(minValue=1, maxValue=10, increment=1, displayDecimals = 0)
        @PropertyConfig(name = "linewidth_name", description = "linewidth_descr", idx=2)
        public int LineWidth = 2;

        /**
         * Only DisplayDecimals is allowed here, and the same instance is passed to the ValueScale
         * built in createValueScale.
         */
        @Category("chart_value_scale")
        @IncludeConfig(idx=3)
        public final ValueScaleConfig ScaleConfig =
                new ValueScaleConfig(java.util.EnumSet.of(ValueScaleConfig.AllowOptions.DisplayDecimals));

        @Category("chart_summaries")
        @IncludeConfig(idx=4)
        public final SummaryConfig SummaryConfig = new SummaryConfig();
    }

    public static class SummaryConfig extends Configurable {
        @DefaultValue("true")
        @PropertyConfig(name = "chart_display_summaries_name", description = "chart_display_summaries_descr", editor = EditorType.Switch, idx=0)
        public boolean DisplaySummaries = true;

        @DefaultValue("true")
        @PropertyConfig(name = "fve_summary_display_fve_name", description = "empty", idx=1)
        public boolean DisplayFVEValue = true;

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public String configID() {
            return "FVEStudy$SummaryConfig";
        }

        @Override
        public boolean isEnabled(String propertyName) {
            // The FVE value option only applies while summaries are displayed.
            if (propertyName.equals("DisplayFVEValue"))
                return DisplaySummaries;
            return true;
        }
    }


    private final Configuration mConfig;
    private final IStudyLineRenderer mLineRenderer;
    private final IStudyZeroLineRenderer mZeroLineRenderer;
    private final CompoundRenderer mRenderer;
    private final ISummaryRenderer mSummary;


    public FVEStudy(ChartContext context) {
        this(context, null);
    }

    /**
     * Any config that is not a Configuration, including null, falls back to defaults with an empty
     * uid, which getUID then returns.
     */
    public FVEStudy(ChartContext context, Object config) {
        super(context);

        if (config instanceof Configuration)
            mConfig = (Configuration)config;
        else
            mConfig = new Configuration("");

        // The line and zero-line renderers are combined so that getRenderer can hand out one
        // CompoundRenderer, and that compound renderer is the one updated in place on each call.
        IRendererFactory rf = Host.getRendererFactory();
        mLineRenderer = rf.createStudyLineRenderer();
        mZeroLineRenderer = rf.createStudyZeroLineRenderer();
        mRenderer = new CompoundRenderer();
        mRenderer.addRenderer(mLineRenderer);
        mRenderer.addRenderer(mZeroLineRenderer);
        mSummary = rf.createSummaryRenderer();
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
        // CrossesZero fits an indicator whose sign follows the direction of the money flow; Tight
        // is added alongside it.
        EnumSet<ValueScale.ScaleBehavior> behaviour = EnumSet.noneOf(ValueScale.ScaleBehavior.class);
        behaviour.add(ValueScale.ScaleBehavior.CrossesZero);
        behaviour.add(ValueScale.ScaleBehavior.Tight);
        return new ValueScale(behaviour, mConfig.ScaleConfig);
    }

    /**
     * Single store of computed points. compute appends to it, onUpdateStudy trims its tail, and
     * onRecomputeStudy and onResetStudy clear it.
     */
    private DataSeries<FVEValue> mData = new DataSeries<>();

    @Override
    public IChartRenderer getRenderer() {
        // Colour and width are re-applied on every call, so edits to the configuration take effect
        // on the next render without a recompute.
        mLineRenderer.updateDataSource(mData, getDataDefinition().getPrimaryField())
                .setColor(mConfig.LineColor)
                .setWidth(mConfig.LineWidth)
                .setLineStyle(IChartRenderer.LineStyle.Solid);

        return mRenderer;
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime time) {
        // Returning null hides the summary entirely; the DisplayFVEValue switch only controls
        // whether the number is appended to the label.
        if (!mConfig.SummaryConfig.DisplaySummaries)
            return null;

        String summaryText = mConfig.configurableName();
        if (mConfig.SummaryConfig.DisplayFVEValue) {
            FVEValue fveValue = mData.getNearestTo(time);
            if (fveValue != null) {
                // The format is built from DisplayDecimals, e.g. 1 gives "%.1f", so 25.04 becomes
                // "<name>(22) 25.0". No value is appended when the series has no point near the
                // time.
                summaryText += " " + String.format("%." + mConfig.ScaleConfig.DisplayDecimals + "f", fveValue.FVE);
            }
        }
        mSummary.setText(summaryText)
                .setIcon(ISummaryRenderer.SummaryIcon.Line);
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
        return mConfig.Periods;
    }

    @Override
    protected void onUpdateStudy() {
        FVEValue lastValue = null;
        // An empty series means nothing can be resumed, so the whole history is computed.
        if (mData.getCount() == 0) {
            compute(null);
        } else {
            IBarDataPoint lastDataPoint = getBarData().baseDataPoint;
            if (lastDataPoint != null) {
                FVEValue lastP = mData.getLast();
                // Removes stored points dated after the current base bar, e.g. after the bar data
                // has been cut back, so that the resume point is not ahead of the bars.
                while (lastP != null && lastP.Time.compareTo(lastDataPoint.getTime()) > 0) {
                    mData.removeDataPoint(lastP);
                    lastP = mData.getLast();
                }
                lastValue = mData.getLast();
            }
            // If there is no base data point, no trimming happens and compute resumes from the
            // series' last point. If trimming emptied the series, compute gets null and starts
            // from the first bar.
            compute(lastValue == null ? mData.getLast() : lastValue);
        }
    }

    @Override
    protected void onRecomputeStudy() {
        // Clearing first matters because compute(null) appends from the first valid bar and would
        // otherwise add to old points.
        mData.clear();
        compute(null);
        // Refresh the source model for the line renderer.
        if (mLineRenderer != null)
            mLineRenderer.updateDataSource(mData, getDataDefinition().getPrimaryField());
    }

    @Override
    protected void onResetStudy() {
        mData.clear();
    }


    /**
     * Runs over bar data with four RunningCalc instances built with Periods. rangeCalc and
     * typicalChangeCalc gather log10 ranges and typical-price changes, volAvgCalc gathers volume,
     * and moneyFlowCalc gathers signed volume. Points are only emitted once moneyFlowCalc holds
     * Periods values and idx has reached firstIndexToCompute. With null it starts at bar 0;
     * otherwise it restarts 2 * Periods - 1 bars before the given point's DataIndex to rebuild the
     * calcs.
     */
    private void compute(FVEValue lastFVEValue) {
        BarDataSeries barData = getBarData();

        // With fewer bars than Periods nothing is computed. Between Periods and 2 * Periods - 1
        // bars the loop runs but emits no point.
        if (barData.getCount() < mConfig.Periods)
            return;

        // In a full run the first point lands here: money flow starts at idx Periods and fills
        // Periods values at idx 2 * Periods - 1, e.g. 43 for the default 22.
        int firstIndexToCompute = mConfig.Periods * 2 - 1;

        double previousTypicalPrice = 0;
        // Offset used to fetch the bar just before the warm-up start. DataIndex - 2 * Periods is
        // exactly one less than the loop's first idx, DataIndex - (2 * Periods - 1).
        int firstIndexWithValidData = mConfig.Periods * 2 ;

        RunningCalc rangeCalc = new RunningCalc(mConfig.Periods);
        RunningCalc typicalChangeCalc = new RunningCalc(mConfig.Periods);
        RunningCalc moneyFlowCalc = new RunningCalc(mConfig.Periods);
        RunningCalc volAvgCalc = new RunningCalc(mConfig.Periods);

        mData.beginUpdate();

        try {

            if (lastFVEValue != null) {
                // Resuming at the last stored index means that bar is computed again and emitted,
                // as are all later bars.
                firstIndexToCompute = lastFVEValue.DataIndex;

                // Typical price of the bar preceding the first recomputed bar.
                IBarDataPoint bp = barData.get(firstIndexToCompute - firstIndexWithValidData);
                // Seeds the previous typical price so that the first bar of the replay gets a real
                // change instead of one measured from zero.
                previousTypicalPrice = (bp.getHigh() + bp.getLow() + bp.getClose()) / 3.0d;
            }

            // Full run: starts at 0. Resume: starts 2 * Periods - 1 bars before the resume index,
            // e.g. DataIndex 100 with Periods 22 gives idx 57.
            for (int idx = firstIndexToCompute - (mConfig.Periods * 2 - 1);
                 idx < barData.getCount();
                 idx ++) {
                IBarDataPoint bdp = barData.get(idx);

                double typicalPrice = (bdp.getHigh() + bdp.getLow() + bdp.getClose()) / 3.0d;

                // Log differences make the range and the change relative to price level, e.g. high
                // 110 and low 100 give about 0.0414 at any scale of prices.
                double rangeIndex = Math.log10(bdp.getHigh()) - Math.log10(bdp.getLow());
                double typicalPriceChangeIndex = Math.log10(typicalPrice) - Math.log10(previousTypicalPrice);
                rangeCalc.add(rangeIndex);
                typicalChangeCalc.add(typicalPriceChangeIndex);

                volAvgCalc.add(bdp.getVolume());

                // Money flow needs a previous typical price, and starting here leaves Periods bars
                // for the range and change statistics to fill first.
                if (idx >= mConfig.Periods) {

                    double close = bdp.getClose();
                    double median = (bdp.getHigh() + bdp.getLow()) / 2.0d;
                    // Combines where the close sits against the bar's midpoint with the move in
                    // typical price since the previous bar.
                    double moneyFlow = (close - median) + (typicalPrice - previousTypicalPrice);

                    // The cutoff grows with volatility: e.g. standard deviations summing to 0.02
                    // give 0.1 * 0.02 = 0.002, and with a close of 100 the cutoff is 0.2.
                    double stdvCutOffCoef = mConfig.CutOffCoef * (typicalChangeCalc.getStdDev() + rangeCalc.getStdDev());
                    double changeCutOffPrice = close * stdvCutOffCoef;
                    // Continuing the example, a money flow of 0.5 adds +volume, -0.5 adds -volume,
                    // and 0.1 adds 0, so small moves do not count either way.
                    if (moneyFlow > changeCutOffPrice) {
                        moneyFlowCalc.add(bdp.getVolume());
                    } else if (moneyFlow < -changeCutOffPrice) {
                        moneyFlowCalc.add(-bdp.getVolume());
                    } else {
                        moneyFlowCalc.add(0);
                    }

                    // The zero-average check keeps the division below from producing infinity or
                    // NaN on stretches with no volume.
                    if (idx >= firstIndexToCompute && moneyFlowCalc.getCount() == mConfig.Periods && volAvgCalc.getAvg() != 0) {
                        // Money flow volume as a percentage of the average volume over the period.
                        double fveValue = (100.0d * moneyFlowCalc.getSum()) / (volAvgCalc.getAvg() * mConfig.Periods);
                        // Stores idx as DataIndex so that a later onUpdateStudy can resume from
                        // this bar. Example with Periods 22, signed sum 5500 and average volume
                        // 1000: 100 * 5500 / 22000 = 25.
                        mData.addDataPoint(new FVEValue(bdp.getTime(), fveValue, idx));
                    }
                }
                previousTypicalPrice = typicalPrice;
            }
        } catch (Exception ex) {
            // A failure leaves whatever points were already added in the series; the error is only
            // logged.
            Log.e(TAG, "computeStudy(), Computation failed.", ex);
        } finally {
            // Runs in finally so that every beginUpdate is matched even when the computation
            // throws.
            mData.endUpdate();
        }
    }

    @Override
    public DataDefinition getDataDefinition() {
        // Built lazily on first use and then reused. The formatter reads DisplayDecimals at format
        // time, so later changes to the setting still apply.
        if (mDataDef == null) {
            mDataDef = new DataDefinition(DEF.id());
            mDataDef.addField(
                    new DataField(
                            "FVE",
                            new DataField.DataFieldReader() {
                                @Override
                                public Double getFieldValue(IDataPoint dataPoint) {
                                    // Points of any other type yield null, not a number.
                                    return dataPoint instanceof FVEValue ? ((FVEValue)dataPoint).FVE : null;
                                }
                            },
                            new DataField.DataFieldFormatter() {
                                @Override
                                public String getFormattedValue(double fieldValue) {
                                    return String.format("%." + mConfig.ScaleConfig.DisplayDecimals + "f", fieldValue);
                                }
                            },
                            true, false));
        }
        return mDataDef;
    }
    private DataDefinition mDataDef = null;

    @Override
    public IDataSource getDataSource() {
        return mData;
    }

    /**
     * One computed point holding the bar time, the indicator value and the index of its source bar
     * in the bar data.
     */
    public static class FVEValue implements IDataPointValue {
        public final NDateTime Time;
        public final double FVE;
        /**
         * Bar index used by compute to restart incremental updates and to locate the seed bar for
         * the previous typical price.
         */
        public final int DataIndex;
        public FVEValue(NDateTime time, double fve, int dataIndex) {
            Time = time;
            FVE = fve;
            DataIndex = dataIndex;
        }

        @Override
        public double getValue() {
            return FVE;
        }

        @Override
        public NDateTime getTime() {
            return Time;
        }
    }

}
