/*
 * Draws pivot-point support and resistance lines over a price chart as an overlay study that works
 * on daily bars. The study builds a PP computation from its Configuration (method, nine formula
 * strings, bars back) and the shared DataSeries mData. It then binds nine pivot-point renderers,
 * one per data field R4 through S4, to that series and groups them in a CompoundRenderer. The host
 * drives it through onUpdateStudy, onRecomputeStudy and onResetStudy, and getRenderer restyles
 * every line from the configuration on each call, so mPP must already exist by then. The nested
 * Configuration holds the user settings and answers the property editor's questions about
 * filtering, enabling and Method changes.
 */
package com.mitetia.application.chart.studies.overlays;

import com.mitetia.Host;
import com.mitetia.Resource;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.CompoundRenderer;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IRendererFactory;
import com.mitetia.application.chart.render.IStudyPivotPointRender;
import com.mitetia.application.chart.render.ISummaryRenderer;
import com.mitetia.application.chart.render.LabelPosition;
import com.mitetia.application.chart.scales.IValueScale;
import com.mitetia.application.chart.studies.Study;
import com.mitetia.application.chart.studies.StudyCategory;
import com.mitetia.application.chart.studies.StudyConfigurable;
import com.mitetia.application.chart.studies.StudyDefinition;
import com.mitetia.application.chart.studies.StudyType;
import com.mitetia.application.chart.studies.computations.PP;
import com.mitetia.application.configuration.Category;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.configuration.DefaultValue;
import com.mitetia.application.configuration.EditorType;
import com.mitetia.application.configuration.NumberFormatF;
import com.mitetia.application.configuration.PropertyConfig;
import com.mitetia.application.configuration.RequiresRole;
import com.mitetia.application.configuration.Serialize;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.ColorUtil;
import com.mitetia.util.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the study under id PP as a basic-user overlay; the static DEF reads this annotation
 * back, so getStudyDefinition and Configuration.configID report the same values.
 */
@StudyDefinition(category = StudyCategory.Overlay, descrResId = "chart_pp_study_descr", id = "PP", nameResId = "chart_pp_study_name", type = StudyType.Overlay, userRole = UserRole.Basic)
public class PivotPointsStudy extends Study {
    private static final String TAG = PivotPointsStudy.class.getSimpleName();
    /**
     * Shared by every instance and by the static nested Configuration, which reads DEF.id() for
     * its configID.
     */
    private static StudyDefinition DEF = PivotPointsStudy.class.getAnnotation(StudyDefinition.class);
    /**
     * Never null after construction: a config of the wrong type, or null, is replaced by a default
     * Configuration.
     */
    private final Configuration mConfig;
    /**
     * One renderer per level, each later bound to the matching field of mPP's data definition; the
     * R and S renderers of the same number are shown or hidden together.
     */
    private final IStudyPivotPointRender mR4Renderer;
    private final IStudyPivotPointRender mR3Renderer;
    private final IStudyPivotPointRender mR2Renderer;
    private final IStudyPivotPointRender mR1Renderer;
    private final IStudyPivotPointRender mPPRenderer;
    private final IStudyPivotPointRender mS1Renderer;
    private final IStudyPivotPointRender mS2Renderer;
    private final IStudyPivotPointRender mS3Renderer;
    private final IStudyPivotPointRender mS4Renderer;
    /**
     * Groups the nine level renderers so getRenderer can hand the host a single object.
     */
    private final CompoundRenderer mRenderer;
    /**
     * Reused on every getSummary call; only its text is reset each time.
     */
    private final ISummaryRenderer mSummary;
    /**
     * Null until onUpdateStudy or getDataDefinition first needs it; onRecomputeStudy replaces it
     * with a new instance built from the current configuration.
     */
    private PP mPP = null;
    /**
     * The one series handed to every PP instance and read by the value and time ranges,
     * getDataSource and all nine renderers; it outlives each replacement of mPP and is emptied
     * only by onResetStudy.
     */
    private DataSeries<PP.PPValue> mData = new DataSeries<>("PP");
    private List<String> mFormulaErrors = new ArrayList<>();

    /**
     * Creates all renderers up front so every later method can use them without null checks; the
     * computation itself is deferred until data is available.
     */
    public PivotPointsStudy(ChartContext context, Object config) {
        super(context);

        // Any other object, including null, falls back to a fresh Configuration holding the field
        // defaults, such as the Floor method and two levels.
        if (config instanceof PivotPointsStudy.Configuration) {
            mConfig = (PivotPointsStudy.Configuration) config;
        } else {
            mConfig = new PivotPointsStudy.Configuration("");
        }

        // Nine separate renderers come from the factory because each line keeps its own field
        // binding, color and hidden flag.
        IRendererFactory factory = Host.getRendererFactory();
        mR4Renderer = factory.createStudyPivotPointRenderer();
        mR3Renderer = factory.createStudyPivotPointRenderer();
        mR2Renderer = factory.createStudyPivotPointRenderer();
        mR1Renderer = factory.createStudyPivotPointRenderer();
        mPPRenderer = factory.createStudyPivotPointRenderer();
        mS1Renderer = factory.createStudyPivotPointRenderer();
        mS2Renderer = factory.createStudyPivotPointRenderer();
        mS3Renderer = factory.createStudyPivotPointRenderer();
        mS4Renderer = factory.createStudyPivotPointRenderer();

        // Renderers are added in pairs from the outermost level inward (R4 with S4, down to R1
        // with S1), with the central PP line added last.
        mRenderer = new CompoundRenderer();
        mRenderer.addRenderer(mR4Renderer);
        mRenderer.addRenderer(mS4Renderer);
        mRenderer.addRenderer(mR3Renderer);
        mRenderer.addRenderer(mS3Renderer);
        mRenderer.addRenderer(mR2Renderer);
        mRenderer.addRenderer(mS2Renderer);
        mRenderer.addRenderer(mR1Renderer);
        mRenderer.addRenderer(mS1Renderer);
        mRenderer.addRenderer(mPPRenderer);

        // The summary comes from the same factory as the lines; its text is set in getSummary.
        mSummary = factory.createSummaryRenderer();
    }

    public PivotPointsStudy(ChartContext context) {
        this(context, null);
    }

    @Override
    public String getUID() {
        return mConfig.uid;
    }

    /**
     * Together with getUsesCustomBarInterval returning true, this makes the study run on daily
     * bars whatever interval the chart shows.
     */
    @Override
    public BarInterval getCustomBarInterval() {
        return BarInterval.Bar1Day;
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
     * This study only draws on top of another study's scale, so asking it for its own scale is an
     * error.
     */
    @Override
    public IValueScale createValueScale() {
        throw new UnsupportedOperationException("Overlay studies do not support creating value scales. They should always be secondary studies.");
    }

    /**
     * Rebinds every renderer to mData and reapplies color, width, historical-values flag and label
     * position from mConfig on each call, so edited settings show up on the next call. A level is
     * hidden when either the user's CustomSRLevels or the method's own level count is below that
     * level's number. It dereferences mPP, so one of onUpdateStudy, onRecomputeStudy or
     * getDataDefinition must have created it first.
     */
    @Override
    public IChartRenderer getRenderer() {
        // Example: with CustomSRLevels 2 and a method whose getSRLevels is 4, R4 is hidden because
        // 2 < 4, and R3 is hidden because 2 < 3, while R2 and R1 below stay visible.
        mR4Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("R4")).setColor(mConfig.R4LineColor).setWidth(mConfig.LineThickness).setDrawHistoricalValues(mConfig.DisplayHistoricalValues).setLabelPosition(mConfig.LineLabelPosition).setHidden(mConfig.CustomSRLevels < 4 || mConfig.Method.getSRLevels() < 4);
        mR3Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("R3")).setColor(mConfig.R3LineColor).setWidth(mConfig.LineThickness).setDrawHistoricalValues(mConfig.DisplayHistoricalValues).setLabelPosition(mConfig.LineLabelPosition).setHidden(mConfig.CustomSRLevels < 3 || mConfig.Method.getSRLevels() < 3);
        mR2Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("R2")).setColor(mConfig.R2LineColor).setWidth(mConfig.LineThickness).setDrawHistoricalValues(mConfig.DisplayHistoricalValues).setLabelPosition(mConfig.LineLabelPosition).setHidden(mConfig.CustomSRLevels < 2 || mConfig.Method.getSRLevels() < 2);
        mR1Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("R1")).setColor(mConfig.R1LineColor).setWidth(mConfig.LineThickness).setDrawHistoricalValues(mConfig.DisplayHistoricalValues).setLabelPosition(mConfig.LineLabelPosition).setHidden(mConfig.CustomSRLevels < 1 || mConfig.Method.getSRLevels() < 1);
        // The central PP line has no hidden test, so it is drawn whatever the level settings are.
        mPPRenderer.updateDateSource(mData, mPP.getDataDefinition().getField("PP")).setColor(mConfig.PPLineColor).setWidth(mConfig.LineThickness).setDrawHistoricalValues(mConfig.DisplayHistoricalValues).setLabelPosition(mConfig.LineLabelPosition);
        mS1Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("S1")).setColor(mConfig.S1LineColor).setWidth(mConfig.LineThickness).setDrawHistoricalValues(mConfig.DisplayHistoricalValues).setLabelPosition(mConfig.LineLabelPosition).setHidden(mConfig.CustomSRLevels < 1 || mConfig.Method.getSRLevels() < 1);
        mS2Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("S2")).setColor(mConfig.S2LineColor).setWidth(mConfig.LineThickness).setDrawHistoricalValues(mConfig.DisplayHistoricalValues).setLabelPosition(mConfig.LineLabelPosition).setHidden(mConfig.CustomSRLevels < 2 || mConfig.Method.getSRLevels() < 2);
        mS3Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("S3")).setColor(mConfig.S3LineColor).setWidth(mConfig.LineThickness).setDrawHistoricalValues(mConfig.DisplayHistoricalValues).setLabelPosition(mConfig.LineLabelPosition).setHidden(mConfig.CustomSRLevels < 3 || mConfig.Method.getSRLevels() < 3);
        mS4Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("S4")).setColor(mConfig.S4LineColor).setWidth(mConfig.LineThickness).setDrawHistoricalValues(mConfig.DisplayHistoricalValues).setLabelPosition(mConfig.LineLabelPosition).setHidden(mConfig.CustomSRLevels < 4 || mConfig.Method.getSRLevels() < 4);

        return mRenderer;
    }

    /**
     * The summary text is the configuration's display name, so recordTime does not change it.
     */
    @Override
    protected ISummaryRenderer getSummary(NDateTime recordTime) {
        mSummary.setText(mConfig.configurableName());

        return mSummary;
    }

    /**
     * Both ranges come straight from mData, so they are empty-based whenever the series has been
     * cleared or not yet filled.
     */
    @Override
    public Range<Double> getValueRange(Range<NDateTime> range) {
        return mData.getValueRange(range);
    }

    @Override
    public Range<NDateTime> getTimeRange() {
        return mData.getTimeRange();
    }

    /**
     * Asks for one more daily interval than BarsBack; with the default BarsBack of 1 the host is
     * asked for 2 preceding intervals.
     */
    @Override
    public Integer getPreceedingIntervals() {
        return mConfig.BarsBack + 1;
    }

    /**
     * The first call builds mPP from the configuration and runs a full reCompute; later calls only
     * call update on the existing instance, so configuration changes are not picked up here but in
     * onRecomputeStudy.
     */
    @Override
    protected void onUpdateStudy() {
        if (mPP == null) {
            // The formulas go in top-to-bottom order R4, R3, R2, R1, PP, S1, S2, S3, S4; the same
            // order is built in onRecomputeStudy and getDataDefinition, and the three copies must
            // stay in step.
            String[] customFormulas = new String[]{mConfig.R4CustomFormula, mConfig.R3CustomFormula, mConfig.R2CustomFormula, mConfig.R1CustomFormula, mConfig.PPCustomFormula, mConfig.S1CustomFormula, mConfig.S2CustomFormula, mConfig.S3CustomFormula, mConfig.S4CustomFormula};
            mPP = new PP(getBarData(), mConfig.Method, customFormulas, mConfig.BarsBack, mData);
            mPP.reCompute();
        } else {
            mPP.update();
        }
    }

    /**
     * Always builds a new PP from the current configuration and recomputes it, which is how
     * changes to Method, the formulas or BarsBack take effect; mData itself is reused.
     */
    @Override
    protected void onRecomputeStudy() {
        String[] customFormulas = new String[]{mConfig.R4CustomFormula, mConfig.R3CustomFormula, mConfig.R2CustomFormula, mConfig.R1CustomFormula, mConfig.PPCustomFormula, mConfig.S1CustomFormula, mConfig.S2CustomFormula, mConfig.S3CustomFormula, mConfig.S4CustomFormula};
        mPP = new PP(getBarData(), mConfig.Method, customFormulas, mConfig.BarsBack, mData);
        mPP.reCompute();

        // Rebinds each renderer to the new instance's fields, since the old bindings came from the
        // replaced data definition.
        if (mRenderer != null) {
            // The label flag is true when the bar data's interval compares at or above Bar1Day,
            // and false for intervals that compare below it.
            boolean updateLabel = getBarData().getArgs().Interval.compareTo(BarInterval.Bar1Day) >= 0;
            mR4Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("R4"), updateLabel);
            mR3Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("R3"), updateLabel);
            mR2Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("R2"), updateLabel);
            mR1Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("R1"), updateLabel);
            mPPRenderer.updateDateSource(mData, mPP.getDataDefinition().getField("PP"), updateLabel);
            mS1Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("S1"), updateLabel);
            mS2Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("S2"), updateLabel);
            mS3Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("S3"), updateLabel);
            mS4Renderer.updateDateSource(mData, mPP.getDataDefinition().getField("S4"), updateLabel);
        }
    }

    /**
     * Only the series is cleared; mPP is kept, so the next onUpdateStudy calls update on the
     * existing instance instead of rebuilding it.
     */
    @Override
    protected void onResetStudy() {
        mData.clear();
    }

    /**
     * Builds mPP on demand when needed, but only to obtain its data definition; no reCompute is
     * run here, so mData is not touched by this call.
     */
    @Override
    public DataDefinition getDataDefinition() {
        if (mPP == null) {
            String[] customFormulas = new String[]{mConfig.R4CustomFormula, mConfig.R3CustomFormula, mConfig.R2CustomFormula, mConfig.R1CustomFormula, mConfig.PPCustomFormula, mConfig.S1CustomFormula, mConfig.S2CustomFormula, mConfig.S3CustomFormula, mConfig.S4CustomFormula};
            mPP = new PP(getBarData(), mConfig.Method, customFormulas, mConfig.BarsBack, mData);
        }
        return mPP.getDataDefinition();
    }

    /**
     * The host reads the study's values directly from mData.
     */
    @Override
    public IDataSource getDataSource() {
        return mData;
    }

    @Override
    public boolean getUsesCustomBarInterval() {
        return true;
    }

    /**
     * Holds the user-editable settings; the idx values order the properties in the editor, with
     * gaps separating settings, resistance, pivot, support and line groups.
     */
    @Category("chart_pp_study")
    public static class Configuration extends StudyConfigurable {
        /**
         * Passed to every PP instance and also sets getPreceedingIntervals, which is BarsBack + 1.
         */
        @PropertyConfig(name = "pp_barsback_name", description = "pp_barsback_descr", idx = 0) @DefaultValue("1") public int BarsBack = 1;
        /**
         * Copied to every renderer's setDrawHistoricalValues in getRenderer.
         */
        @PropertyConfig(name = "pp_displayhistoricalvalues_name", description = "pp_displayhistoricalvalues_descr", idx = 1) @DefaultValue("false") public boolean DisplayHistoricalValues = false;
        /**
         * Chooses the computation passed to PP, limits how many levels can show through
         * getSRLevels, and drives filterProperty and propertyUpdated.
         */
        @PropertyConfig(name = "pp_computationmethod_name", description = "pp_computationmethod_descr", idx = 2) @DefaultValue("Floor") public PP.PPMethod Method = PP.PPMethod.Floor;
        /**
         * Limited to 0 through 4 in steps of 1; getRenderer compares it to each level number, so 0
         * hides every R and S line and leaves only the PP line.
         */
        @PropertyConfig(name = "pp_customsrlevels_name", description = "pp_customsrlevels_descr", idx = 3) @DefaultValue("2") @NumberFormatF(minValue = 0f, maxValue = 4f, increment = 1f, displayDecimals = 0) public float CustomSRLevels = 2f;
        @PropertyConfig(name = "pp_displaymidpoints_name", description = "pp_displaymidpoints_descr", idx = 4) @RequiresRole(UserRole.NotAllowed) @DefaultValue("false") public boolean DisplayMidpoints = false;
        /**
         * Each level has a formula string passed to PP and a description string under the same
         * editor name; descriptions are marked not restorable and are filled in only by
         * propertyUpdated, never read by the computation.
         */
        @PropertyConfig(name = "pp_r4formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 10) @DefaultValue("") public String R4CustomFormula = "";
        @PropertyConfig(name = "pp_r4formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 10, restorable = false) public String R4Description = "";
        /**
         * Colors are stored as ints and serialized in color form; getRenderer applies them to the
         * matching renderer.
         */
        @PropertyConfig(name = "pp_r4linecolor_name", description = "empty", editor = EditorType.ColorPicker, idx = 11) @Serialize(Serialize.As.Color) @DefaultValue("#006400") public int R4LineColor = ColorUtil.rgb(0, 100, 0); // dark green
        @PropertyConfig(name = "pp_r3formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 12) @DefaultValue("H + (2 * (PP - L))") public String R3CustomFormula = "H + (2 * (PP - L))";
        @PropertyConfig(name = "pp_r3formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 12, restorable = false) public String R3Description = "";
        @PropertyConfig(name = "pp_r3linecolor_name", description = "empty", editor = EditorType.ColorPicker, idx = 13) @Serialize(Serialize.As.Color) @DefaultValue("#006400") public int R3LineColor = ColorUtil.rgb(0, 100, 0); // dark green
        @PropertyConfig(name = "pp_r2formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 14) @DefaultValue("PP + RANGE") public String R2CustomFormula = "PP + RANGE";
        @PropertyConfig(name = "pp_r2formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 14, restorable = false) public String R2Description = "";
        @PropertyConfig(name = "pp_r2linecolor_name", description = "empty", editor = EditorType.ColorPicker, idx = 15) @Serialize(Serialize.As.Color) @DefaultValue("#006400") public int R2LineColor = ColorUtil.rgb(0, 100, 0); // dark green
        @PropertyConfig(name = "pp_r1formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 16) @DefaultValue("2 * PP - L") public String R1CustomFormula = "2 * PP - L";
        @PropertyConfig(name = "pp_r1formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 16, restorable = false) public String R1Description = "";
        @PropertyConfig(name = "pp_r1linecolor_name", description = "empty", editor = EditorType.ColorPicker, idx = 17) @Serialize(Serialize.As.Color) @DefaultValue("#006400") public int R1LineColor = ColorUtil.rgb(0, 100, 0); // dark green
        @PropertyConfig(name = "pp_ppformula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 30) @DefaultValue("(H + L + C)/3") public String PPCustomFormula = "(H + L + C)/3";
        @PropertyConfig(name = "pp_ppformula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 30, restorable = false) public String PPDescription = "";
        @PropertyConfig(name = "pp_pplinecolor_name", description = "empty", editor = EditorType.ColorPicker, idx = 31) @Serialize(Serialize.As.Color) @DefaultValue("#0000FF") public int PPLineColor = ColorUtil.rgb(0, 0, 255); // blue
        @PropertyConfig(name = "pp_s1formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 40) @DefaultValue("2 * PP - H") public String S1CustomFormula = "2 * PP - H";
        @PropertyConfig(name = "pp_s1formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 40, restorable = false) public String S1Description = "";
        @PropertyConfig(name = "pp_s1linecolor_name", description = "empty", editor = EditorType.ColorPicker, idx = 41) @Serialize(Serialize.As.Color) @DefaultValue("#FF8C00") public int S1LineColor = ColorUtil.rgb(255, 140, 0); // dark orange
        @PropertyConfig(name = "pp_s2formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 42) @DefaultValue("PP - RANGE") public String S2CustomFormula = "PP - RANGE";
        @PropertyConfig(name = "pp_s2formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 42, restorable = false) public String S2Description = "";
        @PropertyConfig(name = "pp_s2linecolor_name", description = "empty", editor = EditorType.ColorPicker, idx = 43) @Serialize(Serialize.As.Color) @DefaultValue("#FF8C00") public int S2LineColor = ColorUtil.rgb(255, 140, 0); // dark orange
        @PropertyConfig(name = "pp_s3formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 44) @DefaultValue("L - (2 * (HIGH - PP))") public String S3CustomFormula = "L - (2 * (HIGH - PP))";
        @PropertyConfig(name = "pp_s3formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 44, restorable = false) public String S3Description = "";
        @PropertyConfig(name = "pp_s3linecolor_name", description = "empty", editor = EditorType.ColorPicker, idx = 45) @Serialize(Serialize.As.Color) @DefaultValue("#FF8C00") public int S3LineColor = ColorUtil.rgb(255, 140, 0); // dark orange
        @PropertyConfig(name = "pp_s4formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 46) @DefaultValue("") public String S4CustomFormula = "";
        @PropertyConfig(name = "pp_s4formula_name", description = "empty", editor = EditorType.PivotScriptEditor, idx = 46, restorable = false) public String S4Description = "";
        @PropertyConfig(name = "pp_s4linecolor_name", description = "empty", editor = EditorType.ColorPicker, idx = 47) @Serialize(Serialize.As.Color) @DefaultValue("#FF8C00") public int S4LineColor = ColorUtil.rgb(255, 140, 0); // dark orange
        /**
         * Limited to 1 through 10 and applied to all nine renderers alike.
         */
        @PropertyConfig(name = "linewidth_name", description = "linewidth_descr", idx = 60) @NumberFormatF(minValue = 1f, maxValue = 10f, increment = 1f, displayDecimals = 0) @DefaultValue("1") public int LineThickness = 1;
        /**
         * Applied to every renderer's label position in getRenderer.
         */
        @PropertyConfig(name = "pp_labelposition_name", description = "pp_labelposition_descr", idx = 61) @RequiresRole(UserRole.NotAllowed) @DefaultValue("Right") public LabelPosition LineLabelPosition = LabelPosition.Right;

        public Configuration(String uid) {
            super(uid);
        }

        /**
         * Shares the id from the study's annotation, so configurations and studies match by the
         * same key.
         */
        @Override
        public String configID() {
            return DEF.id();
        }

        /**
         * Builds the display name used by getSummary: the localized study name followed by
         * Method's string form in parentheses, such as the name then "(Floor)" when Method is
         * Floor.
         */
        @Override
        public String configurableName() {
            return String.format("%s(%s)", Resource.localizeString("chart_pp_study"), Method);
        }

        /**
         * Returns true for the properties this configuration filters out of the editor, and defers
         * every other property to the superclass. Formula fields are filtered unless Method is
         * Custom; description fields are filtered for Demark, for Custom and for levels the method
         * lacks; line colors are filtered for levels the method lacks.
         */
        @Override
        public boolean filterProperty(String property) {
            // The nine formula fields share one rule: they pass the filter only when Method is
            // Custom, where the formulas are what PP is given to work with.
            if (property.equals("R4CustomFormula")) {
                return Method != PP.PPMethod.Custom;
            } else if (property.equals("R3CustomFormula")) {
                return Method != PP.PPMethod.Custom;
            } else if (property.equals("R2CustomFormula")) {
                return Method != PP.PPMethod.Custom;
            } else if (property.equals("R1CustomFormula")) {
                return Method != PP.PPMethod.Custom;
            } else if (property.equals("PPCustomFormula")) {
                return Method != PP.PPMethod.Custom;
            } else if (property.equals("S1CustomFormula")) {
                return Method != PP.PPMethod.Custom;
            } else if (property.equals("S2CustomFormula")) {
                return Method != PP.PPMethod.Custom;
            } else if (property.equals("S3CustomFormula")) {
                return Method != PP.PPMethod.Custom;
            } else if (property.equals("S4CustomFormula")) {
                return Method != PP.PPMethod.Custom;
            }
            // visible settings
            else if (property.equals("R4Description")) {
                // Example: if Method's getSRLevels returns 3, this returns true for R4Description
                // because 3 < 4, while R3Description is kept because 3 < 3 is false.
                return Method == PP.PPMethod.Demark || Method == PP.PPMethod.Custom || Method.getSRLevels() < 4;
            } else if (property.equals("R3Description")) {
                return Method == PP.PPMethod.Demark || Method == PP.PPMethod.Custom || Method.getSRLevels() < 3;
            } else if (property.equals("R2Description")) {
                return Method == PP.PPMethod.Demark || Method == PP.PPMethod.Custom || Method.getSRLevels() < 2;
            } else if (property.equals("R1Description")) {
                return Method == PP.PPMethod.Demark || Method == PP.PPMethod.Custom || Method.getSRLevels() < 1;
            } else if (property.equals("PPDescription")) {
                // The PP description has no level test, matching the PP line that getRenderer
                // never hides.
                return Method == PP.PPMethod.Demark || Method == PP.PPMethod.Custom;
            } else if (property.equals("S1Description")) {
                return Method == PP.PPMethod.Demark || Method == PP.PPMethod.Custom || Method.getSRLevels() < 1;
            } else if (property.equals("S2Description")) {
                return Method == PP.PPMethod.Demark || Method == PP.PPMethod.Custom || Method.getSRLevels() < 2;
            } else if (property.equals("S3Description")) {
                return Method == PP.PPMethod.Demark || Method == PP.PPMethod.Custom || Method.getSRLevels() < 3;
            } else if (property.equals("S4Description")) {
                return Method == PP.PPMethod.Demark || Method == PP.PPMethod.Custom || Method.getSRLevels() < 4;
            }
            // line
            else if (property.equals("R4LineColor")) {
                // Color rules use only the method's level count, not CustomSRLevels, so a color
                // stays editable even when the user has hidden that level; the PP color has no
                // rule here and goes to the superclass.
                return Method.getSRLevels() < 4;
            } else if (property.equals("R3LineColor")) {
                return Method.getSRLevels() < 3;
            } else if (property.equals("R2LineColor")) {
                return Method.getSRLevels() < 2;
            } else if (property.equals("R1LineColor")) {
                return Method.getSRLevels() < 1;
            } else if (property.equals("S1LineColor")) {
                return Method.getSRLevels() < 1;
            } else if (property.equals("S2LineColor")) {
                return Method.getSRLevels() < 2;
            } else if (property.equals("S3LineColor")) {
                return Method.getSRLevels() < 3;
            } else if (property.equals("S4LineColor")) {
                return Method.getSRLevels() < 4;
            }

            return super.filterProperty(property);
        }

        /**
         * Returns false for the nine description fields, since they are filled in by
         * propertyUpdated rather than typed in; all other properties go to the superclass.
         */
        @Override
        public boolean isEnabled(String property) {
            if (property.equals("R4Description")) {
                return false;
            } else if (property.equals("R3Description")) {
                return false;
            } else if (property.equals("R2Description")) {
                return false;
            } else if (property.equals("R1Description")) {
                return false;
            } else if (property.equals("PPDescription")) {
                return false;
            } else if (property.equals("S1Description")) {
                return false;
            } else if (property.equals("S2Description")) {
                return false;
            } else if (property.equals("S3Description")) {
                return false;
            } else if (property.equals("S4Description")) {
                return false;
            }

            return super.isEnabled(property);
        }

        /**
         * When Method changes, rewrites all nine description fields to the formula text for the
         * new method and returns true; any other property is passed to the superclass. The
         * descriptions are display text only, while the CustomFormula fields keep their values.
         */
        @Override
        public boolean propertyUpdated(String property) {
            if (property.equals("Method")) {
                // Each case assigns all nine fields, so no description from the previous method is
                // left behind; an empty string is used for levels the case gives no formula.
                switch (Method) {
                    case Floor:
                        R4Description = "";
                        R3Description = "H + (2 * (PP - L))";
                        R2Description = "PP + RANGE";
                        R1Description = "2 * PP - L";
                        PPDescription = "(H + L + C)/3";
                        S1Description = "2 * PP - H";
                        S2Description = "PP - Range";
                        S3Description = "L - (2 * (High - PP))";
                        S4Description = "";
                        break;
                    case Woodie:
                        R4Description = "PP + (RANGE * 3)";
                        R3Description = "H + (2 * (PP - L))";
                        R2Description = "PP + RANGE";
                        R1Description = "2 * PP - L";
                        PPDescription = "(H + L + (2 * O[1])) / 4";
                        S1Description = "2 * PP - H";
                        S2Description = "PP - RANGE";
                        S3Description = "L - (2 * (H - PP))";
                        S4Description = "PP - (RANGE * 3)";
                        break;
                    case Camarilla:
                        R4Description = "CLOSE + (RANGE * 1.1 / 2)";
                        R3Description = "C + (RANGE * 1.1 / 4)";
                        R2Description = "C + (RANGE * 1.1 / 6)";
                        R1Description = "C + (RANGE * 1.1 / 12)";
                        PPDescription = "(H + L + C) / 3";
                        S1Description = "C - (RANGE * 1.1 / 12)";
                        S2Description = "C - (RANGE * 1.1 / 6)";
                        S3Description = "CLOSE - (RANGE * 1.1 / 4)";
                        S4Description = "CLOSE - (RANGE * 1.1 / 2)";
                        break;
                    // Every description is cleared for Demark, which filterProperty also filters
                    // out for all nine description fields.
                    case Demark:
                        R4Description = "";
                        R3Description = "";
                        R2Description = "";
                        R1Description = "";
                        PPDescription = "";
                        S1Description = "";
                        S2Description = "";
                        S3Description = "";
                        S4Description = "";
                        break;
                    case Fibonacci:
                        R4Description = "";
                        R3Description = "PP + RANGE";
                        R2Description = "PP + (0.618 * RANGE)";
                        R1Description = "PP + (0.382 * RANGE)";
                        PPDescription = "(H + L + C) / 3";
                        S1Description = "PP - (0.382 * RANGE)";
                        S2Description = "PP - (0.618 * RANGE)";
                        S3Description = "PP - RANGE";
                        S4Description = "";
                        break;
                    // Only the first level and the pivot get text here; the outer levels are left
                    // empty.
                    case HLC:
                        R4Description = "";
                        R3Description = "";
                        R2Description = "";
                        R1Description = "HIGH";
                        PPDescription = "CLOSE";
                        S1Description = "LOW";
                        S2Description = "";
                        S3Description = "";
                        S4Description = "";
                        break;
                    // Any other method, Custom included, puts its own getDescription text into all
                    // nine fields.
                    default:
                        R4Description = Method.getDescription();
                        R3Description = Method.getDescription();
                        R2Description = Method.getDescription();
                        R1Description = Method.getDescription();
                        PPDescription = Method.getDescription();
                        S1Description = Method.getDescription();
                        S2Description = Method.getDescription();
                        S3Description = Method.getDescription();
                        S4Description = Method.getDescription();
                        break;
                }
                // Reports the change as handled without calling the superclass for Method.
                return true;
            }

            return super.propertyUpdated(property);
        }
    }
}
