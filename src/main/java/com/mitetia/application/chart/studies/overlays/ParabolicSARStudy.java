/*
 * Adapts a ParabolicSAR computation into a chart overlay study: the configuration supplies the two
 * acceleration factors and the point styling, the computation writes its results into the study's
 * own DataSeries, and a point renderer and a summary renderer read from that same series. The
 * ParabolicSAR object is built lazily by onUpdateStudy, onRecomputeStudy or getDataDefinition, and
 * getRenderer dereferences it, so one of those must run before the first render. The nested
 * Configuration and SummaryConfig classes carry the annotations that drive the property editor and
 * serialization.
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
import com.mitetia.application.chart.render.IStudyPointRenderer;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.chart.studies.Study;
import com.mitetia.application.chart.studies.StudyCategory;
import com.mitetia.application.chart.studies.StudyConfigurable;
import com.mitetia.application.chart.studies.StudyDefinition;
import com.mitetia.application.chart.studies.StudyType;
import com.mitetia.application.chart.studies.computations.ParabolicSAR;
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

@StudyDefinition(
    id = "PSAR",
    nameResId = "chart_psar_study_name",
    descrResId = "chart_psar_study_descr",
    category = StudyCategory.Overlay,
    type = StudyType.Overlay,
    userRole = UserRole.Basic)
public class ParabolicSARStudy extends Study {
    private static final String TAG = "ParabolicSARStudy";

    /**
     * Read once from this class's own annotation; getStudyDefinition returns it and
     * Configuration.configID uses its id, so both follow the annotation rather than a separate
     * constant.
     */
    private static StudyDefinition DEF = ParabolicSARStudy.class.getAnnotation(StudyDefinition.class);

    /**
     * Stays null until the first update, recompute or data-definition request; getSummary checks
     * for null, getRenderer does not.
     */
    private ParabolicSAR mPSAR = null;
    /**
     * Passed as the output series to every ParabolicSAR built here, so a recompute refills this
     * same object and the renderers bound to it need no new reference; getSummary casts its points
     * to ParabolicSAR.SARValue.
     */
    private DataSeries mData =  new DataSeries<>("PSAR");

    private final Configuration mConfig;
    private final IStudyPointRenderer mPSARRenderer;
    private final ISummaryRenderer mSummary;

    public ParabolicSARStudy(ChartContext chartContext, Object argument) {
        super(chartContext);
        // A Configuration argument is used as is, so later edits to that object reach this study;
        // any other argument, including null from the one-argument constructor, gets a default
        // Configuration with an empty uid.
        if (argument instanceof Configuration) {
            mConfig = (Configuration)argument;
        } else {
            mConfig = new Configuration("");
        }
        // Both renderers are created once here and reconfigured in place on each request rather
        // than rebuilt.
        IRendererFactory rf = Host.getRendererFactory();
        mPSARRenderer = rf.createStudyPointRenderer();

        mSummary = rf.createSummaryRenderer();
    }

    public ParabolicSARStudy(ChartContext chartContext) {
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
        // An overlay is drawn against another study's value scale, so it never supplies its own.
        throw new UnsupportedOperationException("Overlay studies do not support creating value scales. They should always be secondary studies.");
    }

    @Override
    public IChartRenderer getRenderer() {
        // Rebinds the data source and reapplies colour and size from the configuration on every
        // call, so edited settings show on the next render without a recompute.
        mPSARRenderer.updateDateSource(mData, mPSAR.getDataDefinition().getPrimaryField())
                .setColor(mConfig.PointColor)
                .setPointSize(mConfig.PointSize)
                .setPointStyle(IStudyPointRenderer.PointStyle.Box)
                .setStrokeWidth(1);
        return mPSARRenderer;
    }

    @Override
    protected ISummaryRenderer getSummary(NDateTime time) {
        // Returning null rather than an empty renderer tells the caller to show no summary line.
        if (!mConfig.SummaryConfig.DisplaySummaries) {
            return null;
        }
        String summary = mConfig.configurableName();
        // The value comes from the point nearest the requested time, is rounded to the market's
        // price increment and is formatted with the app-wide price display setting; with no
        // computation yet, only the name is shown.
        if (mConfig.SummaryConfig.DisplayPSARValue && mPSAR != null) {
            ParabolicSAR.SARValue sar = (ParabolicSAR.SARValue) mData.getNearestTo(time);
            if (sar != null) {
                summary = summary + " " + PriceFormat.convertPriceToDisplayFormat(Price.of(sar.SAR).roundToNearest(getMarket()), getMarket(), AppSettings.instance.MarketData.PriceDisplay);
            }
        }

        mSummary.setText(summary).setIcon(ISummaryRenderer.SummaryIcon.Sar);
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
        // The first update performs a full computation; later updates call the incremental update
        // on the same object, which keeps the acceleration factors it was built with.
        if(mPSAR == null) {
            mPSAR = new ParabolicSAR(getBarData(), mConfig.AccelerationFactor, mConfig.MaxAccelerationFactor, mData);
            mPSAR.reCompute();
        } else  {
            mPSAR.update();
        }
    }

    @Override
    protected void onRecomputeStudy() {
        // Always builds a new computation, so changed acceleration factors take effect here and
        // not through onUpdateStudy.
        mPSAR = new ParabolicSAR(getBarData(), mConfig.AccelerationFactor, mConfig.MaxAccelerationFactor, mData);
        mPSAR.reCompute();

        if (mPSARRenderer != null) {
            mPSARRenderer.updateDateSource(mData, mPSAR.getDataDefinition().getPrimaryField());
        }
    }

    @Override
    protected void onResetStudy() {
        // Clears the series but keeps mPSAR, so the next onUpdateStudy takes the incremental
        // update branch.
        mData.clear();
    }

    @Override
    public DataDefinition getDataDefinition() {
        // Creates the computation without computing it, so the data definition is available before
        // any bars have been processed.
        if(mPSAR == null) {
            mPSAR = new ParabolicSAR(getBarData(), mConfig.AccelerationFactor, mConfig.MaxAccelerationFactor, mData);
        }
        return mPSAR.getDataDefinition();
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

        @PropertyConfig(name = "psar_summary_display_psar_value_name",
                        description = "empty",
                        idx = 1)
        @DefaultValue("true")
        public boolean DisplayPSARValue = true;

        public SummaryConfig() {
        }

        @Override
        public String configurableName() {
            return Resource.localizeString("chart_summaries");
        }

        @Override
        public boolean isEnabled(String propertyName) {
            // Greys out the PSAR-value toggle while summaries as a whole are switched off; every
            // other property stays editable.
            if (propertyName.equals("DisplayPSARValue") && !DisplaySummaries) {
                return false;
            }
            return true;
        }

        @Override
        public String configID() {
            return "ParabolicSARStudy$SummaryConfig";
        }
    }

    @Category(value="chart_psar_study")
    public static class Configuration extends StudyConfigurable {

        /**
         * The editor limits the value to 0–1 in steps of 0.001.
         */
        @PropertyConfig(name = "psar_acceleration_factor_name",
                        description = "psar_acceleration_factor_descr",
                        idx = 0)
        @NumberFormatF(minValue = 0, maxValue = 1, increment = .001f, displayDecimals = 3)
        @DefaultValue("0.02")
        public double AccelerationFactor = .02;

        @PropertyConfig(name = "psar_max_acceleration_factor_name",
                        description = "psar_max_acceleration_factor_descr",
                        idx = 1)
        @NumberFormatF(minValue = 0, maxValue = 1, increment = .001f, displayDecimals = 3)
        @DefaultValue("0.20")
        public double MaxAccelerationFactor = .2;

        @PropertyConfig(name = "pointcolor_name",
                        description = "pointcolor_descr",
                        idx = 3,
                        editor = EditorType.ColorPicker)
        @Serialize(Serialize.As.Color)
        @DefaultValue("#0000FF")
        public int PointColor = ColorUtil.rgb(0, 0, 255);

        @PropertyConfig(name = "pointsize_name",
                        description = "pointsize_descr",
                        idx = 4)
        @NumberFormatF(minValue = 1, maxValue = 10, increment = 1, displayDecimals = 0)
        @DefaultValue("3")
        public int PointSize = 3;

        @Category(value = "chart_summaries")
        @IncludeConfig(idx = 5)
        public final SummaryConfig SummaryConfig = new SummaryConfig();

        public Configuration(String uid) {
            super(uid);
        }

        @Override
        public String configID() {
            // Ties the saved configuration to the study id from the annotation rather than to the
            // class name.
            return DEF.id();
        }

        @Override
        public String configurableName() {
            // Shows both factors to three decimals, so the defaults give the localized name
            // followed by "(0.020,0.200)".
            return String.format("%s(%.3f,%.3f)",
                    Resource.localizeString("chart_psar_study"),
                    AccelerationFactor,
                    MaxAccelerationFactor);
        }
    }
}
