/*
 * Draws traded volume as bars in its own pane beneath the price chart, reading straight from the
 * chart's bar data without computing or storing a series of its own, which is why its reset,
 * update and recompute hooks are empty. Bars and the track label are coloured rising or falling by
 * comparing a bar's close with its open. The colours come from this study's own settings when
 * CustomizeColors is on, otherwise from the primary bar study's configuration. The value scale
 * spans zero to the highest volume in the visible range. A track label shows the last bar's volume
 * and the summary shows the volume nearest a given time, both through one US-locale number format.
 */
package com.mitetia.application.chart.studies.underlays;

import com.mitetia.Host;
import com.mitetia.Resource;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.IValueFormatter;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IRendererFactory;
import com.mitetia.application.chart.render.IStudyIndicatorBarRenderer;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.render.ITrackLabelRenderer;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.chart.scales.ValueScale;
import com.mitetia.application.chart.studies.BarStudy;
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
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.Serialize;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.ColorUtil;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.EnumSet;
import java.util.Locale;

@StudyDefinition(id = "VOLu", category = StudyCategory.Underlay, type = StudyType.Underlay, nameResId="chart_vol_study_name", descrResId = "chart_vol_study_descr", userRole = UserRole.Basic)
public class VolumeUnderlayStudy extends Study {

    private static final String TAG = VolumeUnderlayStudy.class.getSimpleName();
    /**
     * Read once from this class's own annotation; configID returns its id, "VOLu".
     */
    private static StudyDefinition DEF = VolumeUnderlayStudy.class.getAnnotation(StudyDefinition.class);

    private IStudyIndicatorBarRenderer mBarRenderer = null;
    private final Configuration mConfig;
    private final ITrackLabelRenderer mVolumeTradedTracklabel;
    private final ISummaryRenderer mSummary;
    /**
     * US-locale number format shared by the summary and the track label; with default grouping a
     * volume of 1234567 renders as "1,234,567".
     */
    private final DecimalFormat mSummaryFormatter;

    @Category("chart_vol_study")
    public static class Configuration extends StudyConfigurable {

        @PropertyConfig(name="chart_vol_customize_colors_name", description="chart_vol_customize_colors_descr", editor=EditorType.Switch, idx=0)
        @DefaultValue("false")
        public boolean CustomizeColors = false;

        @PropertyConfig(name="rising_color_name", description="rising_color_descr", editor=EditorType.ColorPicker, idx=1)
        @DefaultValue("#1AC41A") @Serialize(Serialize.As.Color)
        public int RisingColor = ColorUtil.rgb(0x1a, 0xc4, 0x1a);

        @PropertyConfig(name="falling_color_name", description="falling_color_descr", editor=EditorType.ColorPicker, idx=2)
        @DefaultValue("#C00000") @Serialize(Serialize.As.Color)
        public int FallingColor = ColorUtil.rgb(0xc0, 0x00, 0x00);

        @PropertyConfig(name="outline_color_name", description="outline_color_descr", editor=EditorType.ColorPicker, idx=2)
        @DefaultValue("#000000") @Serialize(Serialize.As.Color)
        public int OutlineColor = ColorUtil.rgb(0x00, 0x00, 0x00);

        @Category("chart_summaries")
        @IncludeConfig(idx=3)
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
            return Resource.localizeString("chart_vol_u_study_name");
        }

        @Override
        public boolean isEnabled(String propertyName) {
            // The three colour pickers are disabled while CustomizeColors is off, because the
            // colours then come from the primary study; other properties defer to the base class.
            if (propertyName.equals("RisingColor") && !CustomizeColors)
                return false;
            if (propertyName.equals("FallingColor") && !CustomizeColors)
                return false;
            if (propertyName.equals("OutlineColor") && !CustomizeColors)
                return false;

            return super.isEnabled(propertyName);
        }
    }

    public static class SummaryConfig extends Configurable {
        public SummaryConfig() { }

        @DefaultValue("true")
        @PropertyConfig(name="chart_display_summaries_name", description="chart_display_summaries_descr", editor=EditorType.Switch, idx=0)
        public boolean DisplaySummaries = true;

        @DefaultValue("true")
        @PropertyConfig(name="vol_summary_display_volume_name", description="empty", idx=1)
        public boolean DisplayVolumeValue = true;

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public boolean isEnabled(String propertyName) {
            if (propertyName.equals("DisplayVolumeValue") && !DisplaySummaries)
                return false;
            return true;
        }

        @Override
        public String configID() {
            return "VolumeUnderlayStudy$SummaryConfig";
        }
    }

    public VolumeUnderlayStudy(ChartContext chartContext) {
        this(chartContext, null);
    }

    public VolumeUnderlayStudy(ChartContext chartContext, Object configData) {
        super(chartContext);

        if (configData instanceof Configuration)
            mConfig = (Configuration)configData;
        else
            mConfig = new Configuration("");

        IRendererFactory factory = Host.getRendererFactory();
        mBarRenderer = factory.createStudyIndicatorBarRenderer();
        mVolumeTradedTracklabel = factory.createTrackLabelRenderer();
        // The anonymous formatter reads mSummaryFormatter each time it formats a value, not when
        // it is created, so it sees the instance assigned at the end of this constructor.
        mVolumeTradedTracklabel.setValueFormatter(new IValueFormatter() {
            @Override
            public String formatValue(double value) {
                return mSummaryFormatter.format(value);
            }
        });

        mSummary = factory.createSummaryRenderer();
        mSummaryFormatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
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
        // Unlike overlays, an underlay owns a scale; it is created with an empty behaviour set.
        EnumSet<ValueScale.ScaleBehavior> behavior = EnumSet.noneOf(ValueScale.ScaleBehavior.class);
        return new ValueScale(behavior);
    }

    @Override
    public IChartRenderer getRenderer() {
        BarDataSeries series = getBarData();
        // Fields are looked up by name in the bar data's definition, and the renderer is rebound
        // on every call so it tracks the current bar series.
        DataField volume = series.getDataDefinition().getField("VOLUME");
        DataField close = series.getDataDefinition().getField("CLOSE");
        DataField open = series.getDataDefinition().getField("OPEN");

        mBarRenderer.updateDateSource(series.getDataSource(), volume, close, open);

        if (mConfig.CustomizeColors)
            mBarRenderer.setRisingColor(mConfig.RisingColor)
                .setFallingColor(mConfig.FallingColor)
                .setOutlineColor(mConfig.OutlineColor);
        else {
            // copy configuration from primary study
            BarStudy.Configuration primaryConfig = getChartContext().Profile.getPrimaryStudyConfig();
            if (primaryConfig != null) {
                mBarRenderer.setRisingColor(primaryConfig.RisingColor)
                    .setFallingColor(primaryConfig.FallingColor)
                    .setOutlineColor(primaryConfig.OutlineColor);
            }
        }

        return mBarRenderer;
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime targetTime) {
        if (!mConfig.SummaryConfig.DisplaySummaries) return null;

        // Falls back to plain "VOL" when the value display is off or no bar is found near
        // targetTime.
        String summary = "VOL";
        if (mConfig.SummaryConfig.DisplayVolumeValue) {
            IBarDataPoint point = getBarData().getNearestTo(targetTime);
            if (point != null)
                summary = "VOL " + mSummaryFormatter.format(point.getVolume());
        }

        mSummary.setText(summary).setIcon(ISummaryRenderer.SummaryIcon.HistBars);
        return mSummary;
    }

    @Override
    protected ITrackLabelRenderer getTrackLabel() {
        // Uses the most recent bar; with no bars the method returns null and no label is shown.
        IBarDataPoint point = getBarData().getLast();
        if (point != null)
        {
            // The border always uses this study's own OutlineColor, even when not customizing; the
            // fill starts as this study's RisingColor and keeps it if no primary configuration
            // exists.
            int borderColor = mConfig.OutlineColor;
            int fillColor = mConfig.RisingColor;
            if (mConfig.CustomizeColors)
                fillColor = point.getClose() < point.getOpen() ? mConfig.FallingColor : mConfig.RisingColor;
            else {
                // copy configuration from primary study
                BarStudy.Configuration primaryConfig = getChartContext().Profile.getPrimaryStudyConfig();
                if (primaryConfig != null)
                    fillColor = point.getClose() < point.getOpen() ? primaryConfig.FallingColor : primaryConfig.RisingColor;
            }

            mVolumeTradedTracklabel.setFillColor(fillColor)
                .setBorderColor(borderColor)
                .setFixedAlpha(175);
            mVolumeTradedTracklabel.setTrackValue(Double.valueOf(point.getVolume()));
            return mVolumeTradedTracklabel;
        }
        return null;
    }

    @Override
    public Range<Double> getValueRange(Range<NDateTime> timeRange) {
        // Starting at zero means an empty range yields 0 to 0 and the scale always includes zero;
        // for volumes 500, 1200 and 800 the range is 0 to 1200.
        double volMax = 0;

        Iterable<IBarDataPoint> points = getBarData().getPointsBetween(timeRange, RangeType.Extended);
        for (IBarDataPoint point : points) {
            volMax = Math.max(volMax, point.getVolume());
        }

        return Range.of(0d, volMax);
    }

    @Override
    public Range<NDateTime> getTimeRange() {
        return getBarData().getTimeRange();
    }

    @Override
    public Integer getPreceedingIntervals() {
        return 0;
    }

    /**
     * Nothing to clear, since all values are read directly from the bar data.
     */
    @Override
    protected void onResetStudy() {

    }

    @Override
    protected void onUpdateStudy() {

    }

    @Override
    protected void onRecomputeStudy() {

    }

    @Override
    public DataDefinition getDataDefinition() {
        // Exposes the bar series' own definition and source, so consumers see the raw bar fields
        // rather than a derived series.
        return getBarData().getDataDefinition();
    }

    @Override
    public IDataSource getDataSource() {
        return getBarData().getDataSource();
    }
}
