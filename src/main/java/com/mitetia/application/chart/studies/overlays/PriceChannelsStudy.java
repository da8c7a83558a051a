/*
 * Computes a price channel overlay: for each bar it takes the highest high and lowest low of a
 * window of Periods earlier bars, shifted by Offset, and stores them with their midpoint as one
 * ChannValue in a DataSeries. compute fills that series either from scratch or from the last
 * stored point; onUpdateStudy first trims points newer than the bar series' base point, then
 * resumes. Three line renderers inside one CompoundRenderer draw the upper, lower and average
 * fields, looked up through a lazily built DataDefinition, and the summary renderer reads the
 * nearest point. The nested configuration classes drive the property editor, while ChannValue is
 * the immutable point type stored in the series.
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
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.util.ColorUtil;
import com.mitetia.util.Range;
import com.mitetia.util.TextUtils;

import java.util.ArrayList;
import java.util.List;

@StudyDefinition(
    id = "CHANN",
    nameResId = "chart_chann_study_name",
    descrResId = "chart_chann_study_descr",
    category = StudyCategory.Overlay,
    type = StudyType.Overlay,
    userRole = UserRole.Basic)
public class PriceChannelsStudy extends Study {
    private static final String TAG = "PriceChannelsStudy";

    /**
     * Read once from this class's annotation; getStudyDefinition returns it and
     * Configuration.configID uses its id.
     */
    private static StudyDefinition DEF = PriceChannelsStudy.class.getAnnotation(StudyDefinition.class);

    /**
     * Holds one ChannValue per computed bar and is the single source for all three line renderers,
     * the summary and the value and time ranges.
     */
    private DataSeries<ChannValue> mData = new DataSeries<>("CHANN");
    /**
     * Built on the first getDataDefinition call and reused afterwards; getRenderer relies on it to
     * resolve the three field names.
     */
    private DataDefinition mDataDef = null;
    private final Configuration mConfig;
    private final IStudyLineRenderer mTopRenderer;
    private final IStudyLineRenderer mBottomRenderer;
    private final IStudyLineRenderer mAvgRenderer;
    private CompoundRenderer mRenderer;
    private final ISummaryRenderer mSummary;

    public PriceChannelsStudy(ChartContext chartContext, Object argument) {
        super(chartContext);
        // A Configuration argument is used as is, so later edits to it affect this study; anything
        // else, including null from the one-argument constructor, gets a default Configuration
        // with an empty uid.
        if (argument instanceof Configuration) {
            mConfig = (Configuration)argument;
        } else {
            mConfig = new Configuration("");
        }

        IRendererFactory rf = Host.getRendererFactory();
        mTopRenderer = rf.createStudyLineRenderer();
        mBottomRenderer = rf.createStudyLineRenderer();
        mAvgRenderer = rf.createStudyLineRenderer();

        // Drawing order follows the order of addition here: top, bottom, then the average line.
        mRenderer = new CompoundRenderer();
        mRenderer.addRenderer(mTopRenderer);
        mRenderer.addRenderer(mBottomRenderer);
        mRenderer.addRenderer(mAvgRenderer);

        mSummary = rf.createSummaryRenderer();
    }

    public PriceChannelsStudy(ChartContext chartContext) {
        this(chartContext, null);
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
        throw new UnsupportedOperationException("Overlay studies do not support creating value scales. They should always be secondary studies.");
    }

    @Override
    public IChartRenderer getRenderer() {
        // Each call rebinds all three lines to their fields and reapplies the colour, width and
        // Offset from the configuration, so edits show on the next render; the upper and lower
        // lines share one colour and width.
        mTopRenderer
                .updateDataSource(mData, getDataDefinition().getField(ChannValue.FIELD_UPPER))
                .setColor(mConfig.LineColor)
                .setWidth(mConfig.LineThickness)
                .setLineStyle(IChartRenderer.LineStyle.Solid)
                .setOffset(mConfig.Offset);
        mBottomRenderer
                .updateDataSource(mData, getDataDefinition().getField(ChannValue.FIELD_LOWER))
                .setColor(mConfig.LineColor)
                .setWidth(mConfig.LineThickness)
                .setLineStyle(IChartRenderer.LineStyle.Solid)
                .setOffset(mConfig.Offset);
        // The average line is always configured but is hidden when DisplayChannelAvg is off, so
        // toggling that setting needs no recompute.
        mAvgRenderer
                .updateDataSource(mData, getDataDefinition().getField(ChannValue.FIELD_AVG))
                .setColor(mConfig.LineColor)
                .setWidth(mConfig.LineThickness)
                .setLineStyle(IChartRenderer.LineStyle.Dotted)
                .setOffset(mConfig.Offset)
                .setHidden(!mConfig.DisplayChannelAvg);

        return mRenderer;
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime time) {
        if (!mConfig.SummaryConfig.DisplaySummaries) {
            return null;
        }

        String summary = mConfig.configurableName();
        if (mData != null) {
            // Values are listed upper, average, lower; with both toggles on this gives the name,
            // then "upper - avg - lower", and with only the average toggle on, just the name and
            // the midpoint.
            ChannValue val = mData.getNearestTo(time);
            if (val != null) {
                List<String> values = new ArrayList<>();
                if (mConfig.SummaryConfig.DisplayChannelValues) {
                    values.add(PriceFormat.convertPriceToDisplayFormat(val.Upper, getMarket()));
                }
                if (mConfig.SummaryConfig.DisplayChannelAverageValue) {
                    values.add(PriceFormat.convertPriceToDisplayFormat(val.Avg, getMarket()));
                }
                if (mConfig.SummaryConfig.DisplayChannelValues) {
                    values.add(PriceFormat.convertPriceToDisplayFormat(val.Lower, getMarket()));
                }
                // When both value toggles are off, the summary is only the study name, with no
                // trailing space.
                if (values.size() > 0) {
                    summary = summary + " " + TextUtils.join(" - ", values);
                }
            }
        }
        mSummary.setText(summary).setIcon(ISummaryRenderer.SummaryIcon.Oscillator);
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
    protected void onUpdateStudy() {
        // An empty series, for example after a reset, falls back to a full computation from bar
        // zero.
        if (mData.getCount() == 0) {
            compute(null);
        } else {
            BarDataSeries bars = getBarData();

            ChannValue findFrom = null;
            // A base data point marks where the bar series was replaced or extended; stored points
            // dated after it no longer match the bars and are removed from the newest end
            // backwards.
            if (bars.baseDataPoint != null) {
                findFrom = mData.getLast();
                while (findFrom != null && findFrom.Time.compareTo(bars.baseDataPoint.getTime()) > 0) {
                    // remove any data points newer than the base data point
                    mData.removeDataPoint(findFrom);
                    findFrom = mData.getLast();
                }
            }

            // If trimming emptied the series, getLast returns null and compute starts again from
            // bar zero; with no base point, computation resumes from the current last point.
            compute(findFrom == null ? mData.getLast() : findFrom);
        }
    }

    @Override
    protected void onRecomputeStudy() {
        mData.clear();
        compute(null);

        if (mAvgRenderer != null) {
            mAvgRenderer.updateDataSource(mData, getDataDefinition().getPrimaryField());
        }
    }

    @Override
    protected void onResetStudy() {
        mData.clear();
    }

    private void compute(ChannValue lastDataPoint) {
        // Example with Periods 20 and Offset 0: lookback is 19 and offset is 1, so the first bar
        // computed is index 20 and its window covers bars 0 to 19, which excludes the bar the
        // value is stored against.
        int lookback = mConfig.Periods - 1;
        int offset = mConfig.Offset + 1;

        BarDataSeries bars = getBarData();

        // Resumes at the stored bar index of the given point, so the loop starts at the bar that
        // point was computed for rather than after it.
        int idx = (lastDataPoint != null) ? lastDataPoint.DataIndex : 0;
        // The begin/end pair brackets all additions; endUpdate sits in finally, so it still runs
        // when a bar lookup throws partway through.
        mData.beginUpdate();
        try {
            int last = bars.getCount();
            for(; idx < last; idx++) {
                IBarDataPoint x1 = bars.get(idx);
                // The first test keeps the oldest window bar (tx minus lookback) at or above zero.
                // The second matters only for negative offsets: with Offset -3, offset is -2 and
                // tx is idx+2, so bars from last-2 onward are skipped to keep tx below the bar
                // count.
                if(idx < lookback + offset || idx >= last + offset) {
                    continue;
                }

                // A negative Offset below -1 makes tx later than idx, so the window looks ahead of
                // the bar the value is stored against; Offset -1 makes the window end on that bar.
                int tx = idx - offset;
                IBarDataPoint x2 = bars.get(tx);
                double max = x2.getHigh();
                double min = x2.getLow();
                // Starts from bar tx and walks back Periods-1 bars, so a Periods of 1 uses bar tx
                // alone.
                for (int i = 1; i < mConfig.Periods; i++) {
                    x2 = bars.get(tx - i);
                    max = (x2.getHigh() > max) ? x2.getHigh() : max;
                    min = (x2.getLow() < min) ? x2.getLow() : min;
                }
                // Each value is timed at bar idx rather than at the window's end and records idx,
                // which lets a later compute resume from it.
                mData.addDataPoint(new ChannValue(x1.getTime(), max, min, (max + min) / 2.0, idx));
            }
        } catch(Exception ex) {
            // Any failure ends the loop but keeps the points already added, so the series can be
            // partly filled until the next recompute.
            Log.e(TAG, "computeStudy(), Compute failed.", ex);
        } finally {
            mData.endUpdate();
        }
    }

    @Override
    public DataDefinition getDataDefinition() {
        if(mDataDef == null) {
            mDataDef = new DataDefinition("CHANN");
            // Every field formats with the market taken from the current bar data at display time,
            // not when the definition is built, and falls back to the plain number if formatting
            // throws.
            mDataDef.addField(new DataField(ChannValue.FIELD_UPPER,
                new DataField.DataFieldReader() {
                    @Override
                    public Double getFieldValue(IDataPoint dataPoint) {
                        if(dataPoint instanceof ChannValue) {
                            return ((ChannValue) dataPoint).Upper;
                        }
                        return null;
                    }
                },
                new DataField.DataFieldFormatter() {
                    @Override
                    public String getFormattedValue(double value) {
                        try {
                            return PriceFormat.convertPriceToDisplayFormat(value, getBarData().getArgs().Market);
                        } catch (Exception ex) {
                            Log.e("PriceChannelStudy.DD", "getFormattedValue(), Error.", ex);
                            return Double.toString(value);
                        }
                    }
                }, false, true));
            // Only the average field passes true as the first flag; onRecomputeStudy binds the
            // average renderer to the definition's primary field.
            mDataDef.addField(new DataField(ChannValue.FIELD_AVG,
                new DataField.DataFieldReader() {
                    @Override
                    public Double getFieldValue(IDataPoint dataPoint) {
                        if(dataPoint instanceof ChannValue) {
                            return ((ChannValue) dataPoint).Avg;
                        }
                        return null;
                    }
                },
                new DataField.DataFieldFormatter() {
                    @Override
                    public String getFormattedValue(double value) {
                        try {
                            return PriceFormat.convertPriceToDisplayFormat(value, getBarData().getArgs().Market);
                        } catch (Exception ex) {
                            Log.e("PriceChannelStudy.DD", "getFormattedValue(), Error.", ex);
                            return Double.toString(value);
                        }
                    }
                }, true, true));
            mDataDef.addField(new DataField(ChannValue.FIELD_LOWER,
                new DataField.DataFieldReader() {
                    @Override
                    public Double getFieldValue(IDataPoint dataPoint) {
                        if(dataPoint instanceof ChannValue) {
                            return ((ChannValue) dataPoint).Lower;
                        }
                        return null;
                    }
                },
                new DataField.DataFieldFormatter() {
                    @Override
                    public String getFormattedValue(double value) {
                        try {
                            return PriceFormat.convertPriceToDisplayFormat(value, getBarData().getArgs().Market);
                        } catch (Exception ex) {
                            Log.e("PriceChannelStudy.DD", "getFormattedValue(), Error.", ex);
                            return Double.toString(value);
                        }
                    }
                }, false, true));
        }
        return mDataDef;
    }

    @Override
    public IDataSource getDataSource() {
        return mData;
    }

    @Override
    public Integer getPreceedingIntervals() {
        return null;
    }

    public static class SummaryConfig extends Configurable {
        @PropertyConfig(name = "chart_display_summaries_name",
                        description = "chart_display_summaries_descr",
                        idx = 0,
                        editor = EditorType.Switch)
        @DefaultValue("true")
        public boolean DisplaySummaries = true;

        @PropertyConfig(name = "chann_summary_display_channel_values_name",
                        description = "empty",
                        idx = 1)
        @DefaultValue("true")
        public boolean DisplayChannelValues = true;

        @PropertyConfig(name = "chann_summary_display_avg_value_name",
                        description = "empty",
                        idx = 2)
        @DefaultValue("true")
        public boolean DisplayChannelAverageValue = true;

        public SummaryConfig() {
        }

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public boolean isEnabled(String propertyName) {
            // Both value toggles are greyed out while summaries as a whole are off; every other
            // property stays editable.
            if (propertyName.equals("DisplayChannelValues") && !DisplaySummaries) {
                return false;
            }
            if (propertyName.equals("DisplayChannelAverageValue") && !DisplaySummaries) {
                return false;
            }
            return true;
        }

        @Override
        public String configID() {
            return "PriceChannelsStudy$SummaryConfig";
        }
    }

    @Category(value="chart_chann_study")
    public static class Configuration extends StudyConfigurable {
        /**
         * The editor limits Periods to 1–10000; compute relies on it being at least 1, since zero
         * or less would make the window start after bar tx.
         */
        @PropertyConfig(name = "chann_periods_name",
                        description = "chann_periods_descr",
                        idx = 0)
        @NumberFormatF(minValue = 1, maxValue = 10000)
        @DefaultValue("20")
        public int Periods = 20;

        /**
         * Shifts the lookback window in compute and is also passed to each line renderer as its
         * offset.
         */
        @PropertyConfig(name = "chann_offset_name",
                        description = "chann_offset_descr",
                        idx = 1)
        @NumberFormatF(minValue = -10000, maxValue = 10000, increment = 1, displayDecimals = 0)
        @DefaultValue("0")
        public int Offset = 0;

        @PropertyConfig(name = "chann_display_channel_avg_name",
                        description = "chann_display_channel_avg_descr",
                        idx = 2)
        @DefaultValue("true")
        public boolean DisplayChannelAvg = true;

        @PropertyConfig(name = "linecolor_name",
                        description = "linecolor_descr",
                        idx = 3,
                        editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        @DefaultValue("#007FFF")
        public int LineColor = ColorUtil.rgb(0, 127, 255);

        @PropertyConfig(name = "linewidth_name",
                        description = "linewidth_descr",
                        idx = 4)
        @NumberFormatF(minValue = 1, maxValue = 10, increment = 1, displayDecimals = 0)
        @DefaultValue("2")
        public int LineThickness = 2;

        @Category(value = "chart_summaries")
        @IncludeConfig(idx = 5)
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
            // Shows only the period count, so the default gives the localized name followed by
            // "(20)".
            return String.format("%s(%d)", Resource.localizeString("chart_chann_study"), Periods);
        }
    }

    /**
     * One immutable channel point; the series, renderers and summary read its fields directly or
     * through the data definition.
     */
    public static class ChannValue implements IDataPointValue {
        public static final String FIELD_UPPER = "UPPER";
        public static final String FIELD_LOWER = "LOWER";
        public static final String FIELD_AVG = "AVG";

        public final NDateTime Time;
        public final double Upper;
        public final double Lower;
        public final double Avg;
        /**
         * The index in the bar series this value was computed for; onUpdateStudy passes the last
         * surviving point to compute, which resumes from this index.
         */
        public final int DataIndex;

        public ChannValue(NDateTime time, double upper, double lower, double avg, int dataIndex) {
            Time = time;
            Upper = upper;
            Lower = lower;
            Avg = avg;
            DataIndex = dataIndex;
        }

        @Override
        public double getValue() {
            // Generic consumers that read a single value per point get the channel midpoint.
            return Avg;
        }

        @Override
        public NDateTime getTime() {
            return Time;
        }
    }
}
