/*
 * Shows each bar's traded volume as a histogram read directly from the chart's bar data. The study
 * keeps no series of its own, so its recompute, reset and update hooks do nothing. The renderer,
 * value range, time range, summary, track label and data accessors all read getBarData on each
 * call. Bar colours come from this study's configuration when CustomizeColors is on, otherwise
 * from the profile's primary bar study configuration. A bar counts as falling when its close is
 * below its open, and one US-locale number format serves both the summary text and the track
 * label.
 */
package com.mitetia.application.chart.studies.indicators;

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
import com.mitetia.application.chart.scales.ValueScaleConfig;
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

@StudyDefinition(category = StudyCategory.PriceAndVolume, descrResId = "chart_vol_study_descr",
        id = "VOL", nameResId = "chart_vol_study_name", type = StudyType.Indicator, userRole = UserRole.Basic)
public class VolumeStudy extends Study
{
    private final static String TAG = "VolumeStudy";

    public static class SummaryConfig extends Configurable
    {
        @DefaultValue("true")
        @PropertyConfig(description = "chart_display_summaries_descr", editor = EditorType.Switch,
                idx = 0, name = "chart_display_summaries_name")
        public boolean DisplaySummaries = true;

        @DefaultValue("true")
        @PropertyConfig(description = "empty", idx = 1, name = "vol_summary_display_volume_name")
        public boolean DisplayVolumeValue = true;

        @Override
        public String configID()
        {
            return "VolumeStudy$SummaryConfig";
        }

        @Override
        public String configurableName()
        {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public boolean isEnabled(String propertyName)
        {
            // DisplayVolumeValue can only be edited while DisplaySummaries is on; all other
            // properties are always enabled.
            return propertyName.equals("DisplayVolumeValue") ? DisplaySummaries : true;
        }
    }
    @Category("chart_vol_study")
    public static class Configuration extends StudyConfigurable
    {
        @DefaultValue("false")
        @PropertyConfig(description = "chart_vol_customize_colors_descr", editor = EditorType.Switch,
                idx = 0, name = "chart_vol_customize_colors_name")
        public boolean CustomizeColors = false;

        @DefaultValue("#1AC41A")
        @Serialize(Serialize.As.Color)
        @PropertyConfig(description = "rising_color_descr", editor = EditorType.ColorPicker,
                idx = 1, name = "rising_color_name")
        public int RisingColor = ColorUtil.rgb(26, 196, 26);

        @DefaultValue("#C00000")
        @Serialize(Serialize.As.Color)
        @PropertyConfig(description = "falling_color_descr", editor = EditorType.ColorPicker,
                idx = 2, name = "falling_color_name")
        public int FallingColor = ColorUtil.rgb(192, 0, 0);

        /**
         * The bar renderer uses this outline colour only when CustomizeColors is on, but
         * getTrackLabel uses it for the label border in both modes.
         */
        @DefaultValue("#000000")
        @Serialize(Serialize.As.Color)
        @PropertyConfig(description = "outline_color_descr", editor = EditorType.ColorPicker,
                idx = 2, name = "outline_color_name")
        public int OutlineColor = ColorUtil.rgb(0, 0, 0);



        @Category("chart_summaries")
        @IncludeConfig(idx = 3)
        public final SummaryConfig SummaryConfig = new SummaryConfig();

        public Configuration(String uid)
        {
            super(uid);
        }

        @Override
        public String configID()
        {
            return DEF.id();
        }

        @Override
        public String configurableName()
        {
            return Resource.localizeString("chart_vol_study_name");
        }

        @Override
        public boolean isEnabled(String propertyName)
        {
            // The three colour pickers stay disabled until CustomizeColors is switched on; any
            // other property falls through to the base class rule.
            if(propertyName.equals("RisingColor") && !CustomizeColors)
                return false;

            if(propertyName.equals("FallingColor") && !CustomizeColors)
                return false;

            if(propertyName.equals("OutlineColor") && !CustomizeColors)
                return false;
            
            return super.isEnabled(propertyName);
        }
    }

    /**
     * Declared after Configuration, whose configID reads it; as a static field it is set when the
     * class loads, before any instance exists.
     */
    private static StudyDefinition DEF = VolumeStudy.class.getAnnotation(StudyDefinition.class);

    private final Configuration mConfig;
    private final IStudyIndicatorBarRenderer mBarRenderer;
    private final ITrackLabelRenderer mVolumeTradedTracklabel;
    private final ISummaryRenderer mSummary;
    private final DecimalFormat mSummaryFormatter;

    public VolumeStudy(ChartContext ctx)
    {
        this(ctx, null);
    }

    @Override
    public String getUID()
    {
        return mConfig.uid;
    }

    public VolumeStudy(ChartContext ctx, Object config)
    {
        super(ctx);

        if(config instanceof Configuration)
            mConfig = (Configuration)config;
        else
            mConfig = new Configuration("");

        final IRendererFactory RendererFactory = Host.getRendererFactory();
        mBarRenderer = RendererFactory.createStudyIndicatorBarRenderer();
        mVolumeTradedTracklabel = RendererFactory.createTrackLabelRenderer();
        // The anonymous formatter reads mSummaryFormatter only when a label is formatted, so that
        // field can be assigned later in this constructor.
        mVolumeTradedTracklabel
                .setValueFormatter(new IValueFormatter()
                {
                    @Override
                    public String formatValue(double value)
                    {
                        return VolumeStudy.this.mSummaryFormatter.format(value);
                    }
                });
        mSummary = RendererFactory.createSummaryRenderer();
        // The US locale fixes the grouping and decimal symbols whatever the device settings, so a
        // volume of 1234567 formats as 1,234,567.
        mSummaryFormatter = (DecimalFormat)NumberFormat.getInstance(Locale.US);
    }

    @Override
    public StudyDefinition getStudyDefinition()
    {
        return DEF;
    }

    /**
     * Volume is read straight from the bar data, so there is nothing to compute, reset or update
     * here.
     */
    @Override
    protected void onRecomputeStudy()
    {
    }

    @Override
    protected void onResetStudy()
    {
    }

    @Override
    protected void onUpdateStudy()
    {
    }

    @Override
    public Configurable getConfiguration()
    {
        return mConfig;
    }
    
    @Override
    public IValueScale createValueScale()
    {
        // No scale behaviours are set. Abbreviated units with zero decimals keep large volume
        // labels short.
        EnumSet<ValueScale.ScaleBehavior> behaviour = EnumSet.noneOf(ValueScale.ScaleBehavior.class);

        ValueScaleConfig config = new ValueScaleConfig();
        config.DisplayDecimals = 0;
        config.AbbreviatedUnits = true;

        return new ValueScale(behaviour, config);
    }

    @Override
    public IChartRenderer getRenderer()
    {
        final BarDataSeries barData = getBarData();
        // Close and open are passed along with volume so the renderer can colour each bar as
        // rising or falling.
        final DataField vol = barData.getDataDefinition().getField("VOLUME");
        final DataField close = barData.getDataDefinition().getField("CLOSE");
        final DataField open = barData.getDataDefinition().getField("OPEN");

        mBarRenderer
                .updateDateSource(barData.getDataSource(), vol, close, open);

        if(mConfig.CustomizeColors)
        {
            mBarRenderer.setRisingColor(mConfig.RisingColor)
                    .setFallingColor(mConfig.FallingColor)
                    .setOutlineColor(mConfig.OutlineColor);
        }
        else
        {
            // Without custom colours the bars follow the primary bar study's colours. If the
            // profile has no primary study, the renderer keeps whatever colours it already had.
            BarStudy.Configuration config = getChartContext().Profile.getPrimaryStudyConfig();
            if(config != null)
                mBarRenderer.setRisingColor(config.RisingColor)
                        .setFallingColor(config.FallingColor)
                        .setOutlineColor(config.OutlineColor);
        }

        return mBarRenderer;
    }

    @Override
    public Range<Double> getValueRange(Range<NDateTime> forTimeRange)
    {
        final BarDataSeries barData = getBarData();
        double max = 0.0;
        // Points in the extended range around the span are included, and the maximum starts at 0.
        // Volumes 500, 1200 and 800 give 0..1200, and no points give 0..0.
        for(IBarDataPoint point : barData.getPointsBetween(forTimeRange, RangeType.Extended))
            max = Math.max(max, point.getVolume());

        return Range.of(0.0, max);
    }

    @Override
    public Range<NDateTime> getTimeRange()
    {
        return getBarData().getTimeRange();
    }

    @Override
    public Integer getPreceedingIntervals()
    {
        // Volume needs no earlier bars, so no lookback is requested.
        return 0;
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime forTime)
    {
        if(!mConfig.SummaryConfig.DisplaySummaries)
            return null;

        // The summary starts with the annotation's study id, VOL, rather than a localized name.
        // When that option is on, it adds the volume of the bar nearest to the given time.
        String text = DEF.id();

        if(mConfig.SummaryConfig.DisplayVolumeValue)
        {
            final BarDataSeries barData = getBarData();
            final IBarDataPoint point = barData.getNearestTo(forTime);

            if(point != null)
                text = text + " " + mSummaryFormatter.format(point.getVolume());
        }

        mSummary
                .setText(text)
                .setIcon(ISummaryRenderer.SummaryIcon.HistBars);

        return mSummary;
    }

    @Override
    protected ITrackLabelRenderer getTrackLabel()
    {
        // No track label is returned while the bar data has no last point.
        final IBarDataPoint last = getBarData().getLast();
        if(last != null)
        {
            // This rising colour is kept when colours are not customized and the profile has no
            // primary study configuration.
            int color = mConfig.RisingColor;

            if(mConfig.CustomizeColors)
            {
                // A close equal to the open counts as rising; only a close strictly below the open
                // picks the falling colour.
                color = last.getClose() < last.getOpen() ?
                        mConfig.FallingColor :
                        mConfig.RisingColor;
            }
            else
            {
                final BarStudy.Configuration config = getChartContext().Profile.getPrimaryStudyConfig();

                if(config != null)
                    color = last.getClose() < last.getOpen() ?
                            config.FallingColor :
                            config.RisingColor;
            }
            
            mVolumeTradedTracklabel
                    .setFillColor(color)
                    .setBorderColor(mConfig.OutlineColor);

            // The label shows the volume of the last bar, formatted through the US-locale
            // formatter set in the constructor.
            mVolumeTradedTracklabel.setTrackValue(Double.valueOf(last.getVolume()));

            return mVolumeTradedTracklabel;
        }

        return null;
    }

    @Override
    public DataDefinition getDataDefinition()
    {
        // Both data accessors pass through to the chart's bar data, since this study keeps no
        // series of its own.
        return getBarData().getDataDefinition();
    }

    @Override
    public IDataSource getDataSource()
    {
        return getBarData().getDataSource();
    }
}
