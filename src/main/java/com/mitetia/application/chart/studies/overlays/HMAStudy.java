/*
 * Plots a moving average of the chart's bar data as an overlay line, computed by BarMovingAverage
 * in its HMA mode, with an optional summary label. The nested Configuration holds the user
 * settings. Price type and period count go to the computation engine, while color, thickness and
 * offset go only to the line renderer. The engine writes its results into one DataSeries, which is
 * also the renderer's data source and the basis of the value and time range queries. The engine is
 * built lazily, updated in place by later updates and rebuilt on recompute, while reset only
 * clears the series.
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
 * Implements the HMA overlay study.
 */
@StudyDefinition(category = StudyCategory.Overlay, type = StudyType.Overlay, id = "HMA", nameResId = "chart_hma_study_name", descrResId = "chart_hma_study_descr", userRole = UserRole.Basic)
public class HMAStudy
	extends Study
{
	/**
	 * Summary label options; the moving-average value toggle only counts while the master
	 * DisplaySummaries switch is on.
	 */
	public static class SummaryConfig extends Configurable
	{
        @DefaultValue("true")
		@PropertyConfig(idx = 0, name = "chart_display_summaries_name", description = "chart_display_summaries_descr", editor = EditorType.Switch)
		public boolean DisplaySummaries = true;

        @DefaultValue("true")
		@PropertyConfig(idx = 1, name = "chart_summary_display_movingaverage_name", description = "empty")
		public boolean DisplayMovingAverageValue = true;
		
		@Override
		public String configurableName()
		{
			return Resource.localizeString("chart_summaries");
		}

		@Override
		public boolean isEnabled(final String propertyName)
		{
			// Greys out the value toggle whenever summaries are off; every other property name is
			// reported as enabled.
			if (propertyName.equals("DisplayMovingAverageValue"))
				return DisplaySummaries;
			
			return true;
		}

		@Override
		public String configID()
		{
			// A fixed id, so all study instances share one identifier for their summary settings.
			return "HMAStudy$SummaryConfig";
		}
	}
	
	/**
	 * User settings for one study instance, grouped under the study's own category.
	 */
	@Category("chart_hma_study")
	public static class Configuration extends StudyConfigurable
	{
        @DefaultValue("Closing")
		@PropertyConfig(idx = 0, name = "ma_pricetype_name", description = "ma_pricetype_descr")
		public MAPriceType PriceType = MAPriceType.Closing;
        /**
         * Limited to 1..10000 periods, so the engine is never asked for a zero-length average.
         */
        @DefaultValue("10")
		@NumberFormatF(minValue = 1, maxValue = 10000)
		@PropertyConfig(idx = 1, name = "ma_periods_name", description = "ma_periods_descr")
		public int Periods = 10;
        /**
         * May be negative; it only shifts the drawn line through setOffset and never changes the
         * computed values.
         */
        @DefaultValue("0")
		@NumberFormatF(minValue = -10000, maxValue = 10000, displayDecimals = 0, increment = 1)
		@PropertyConfig(idx = 2, name = "ma_offset_name", description = "ma_offset_descr")
		public int Offset = 0;
        /**
         * The default string and the initializer both give the same dark blue, rgb(0, 0, 139).
         */
        @DefaultValue("#00008B")
		@PropertyConfig(idx = 3, name = "linecolor_name", description = "linecolor_descr", editor = EditorType.ColorPicker)
		@Serialize(Serialize.As.Color)
		public int LineColor = ColorUtil.rgb(0, 0, 139);
        @DefaultValue("2")
		@NumberFormatF(minValue = 1, maxValue = 10, displayDecimals = 0, increment = 1)
		@PropertyConfig(idx = 4, name = "linewidth_name", description = "linewidth_descr")
		public int LineThickness = 2;
		/**
		 * Final and included as a nested block at index 5, so its settings are edited and stored
		 * as part of this configuration.
		 */
		@Category("chart_summaries")
		@IncludeConfig(idx = 5)
		public final SummaryConfig SummaryConfig = new SummaryConfig();

		public Configuration(final String instanceId)
		{
			super(instanceId);
		}

		@Override
		public String configID()
		{
			// Uses the id from the class annotation, "HMA".
			return DEF.id();
		}

		@Override
		public String configurableName()
		{
			// With Periods = 10 this gives the localized study name followed by "(10)"; getSummary
			// also uses it as the label's prefix.
			return String.format("%s(%d)", Resource.localizeString("chart_hma_study"), Periods);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Definitions
	// ///////////////////////////////////////////////////////////////////////////////////////////

    private static final String TAG = "HMAStudy";

	/**
	 * The study annotated definition structure.
	 */
	private static StudyDefinition DEF = HMAStudy.class.getAnnotation(StudyDefinition.class);

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Private data members
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * The Moving Average study computational engine.
	 */
	private BarMovingAverage mMA = null;
	/**
	 * The MA data series.
	 */
    private DataSeries<BarMovingAverage.MAValue> mData = new DataSeries<BarMovingAverage.MAValue>("MovAvg");

	private final Configuration mConfig;
	private final IStudyLineRenderer mAvgRenderer;
	private final ISummaryRenderer mSummary;

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Constructor
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Constructor.
	 * 
	 * @param context
	 *            - {@link ChartContext}
	 * @param config
	 *            - {@link Configuration}
	 */
    public HMAStudy(final ChartContext context, final Object config)
	{
		super(context);
		// Any other argument, including null from the one-argument constructor, falls back to
		// default settings with an empty instance id.
		if (config instanceof Configuration)
			mConfig = (Configuration) config;
		else
			mConfig = new Configuration("");
		// Both renderers are created once here and reused for the life of the study.
		IRendererFactory rf = Host.getRendererFactory();
		mAvgRenderer = rf.createStudyLineRenderer();
		mSummary = rf.createSummaryRenderer();
	}

    public HMAStudy(final ChartContext context)
	{
		this(context, null);
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Protected functions region
	// ///////////////////////////////////////////////////////////////////////////////////////////

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitetia.application.chart.studies.Study#onResetStudy()
	 */
	@Override
	protected void onResetStudy()
	{
		mData.clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitetia.application.chart.studies.Study#onUpdateStudy()
	 */
	@Override
	protected void onUpdateStudy()
	{
		// The first update builds the engine and runs a full computation; later calls extend the
		// existing results incrementally.
		if (mMA == null)
		{
			mMA = new BarMovingAverage(getBarData(), MAType.HMA, mConfig.PriceType, mConfig.Periods, mData);
			mMA.reCompute();
		}
		else
			mMA.update();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitetia.application.chart.studies.Study#onRecomputeStudy()
	 */
	@Override
	protected void onRecomputeStudy()
	{
		// A new engine is built so that changed PriceType or Periods values take effect; it keeps
		// writing into the same mData series.
		mMA = new BarMovingAverage(getBarData(), MAType.HMA, mConfig.PriceType, mConfig.Periods,
                mData);
		mMA.reCompute();
		// Rebinds the line renderer to the primary field of the new engine's data definition.
		if (mAvgRenderer != null)
			mAvgRenderer.updateDataSource(mData, mMA.getDataDefinition().getPrimaryField());
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitetia.application.chart.studies.Study#getDataDefinition()
	 */
	@Override
	public DataDefinition getDataDefinition()
	{
		// Builds the engine without computing anything, so a data definition can be handed out
		// before the first update.
		if (mMA == null)
			mMA = new BarMovingAverage(getBarData(), MAType.HMA, mConfig.PriceType, mConfig.Periods,
                    mData);
		return mMA.getDataDefinition();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitetia.application.chart.studies.Study#getDataSource()
	 */
	@Override
	public IDataSource getDataSource()
	{
		return mData;
	}

	@Override
	public Integer getPreceedingIntervals()
	{
		// Returns null and requests no preceding intervals for this study.
		return null;
	}

	// ///////////////////////////////////////////////////////////////////////////////////////////
	// Public functions region
	// ///////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public Range<Double> getValueRange(final Range<NDateTime> timeRangeToConsider)
	{
		// Both range queries read the computed series directly, so they reflect only values that
		// have already been computed.
		return mData.getValueRange(timeRangeToConsider);
	}

	@Override
	public Range<NDateTime> getTimeRange()
	{
		return mData.getTimeRange();
	}

	@Override
	public String getUID()
	{
		return mConfig.uid;
	}

	@Override
	public StudyDefinition getStudyDefinition()
	{
		return DEF;
	}

	@Override
	public IValueScale createValueScale()
	{
		// Overlays draw on the price chart's scale, so asking for a separate scale is always
		// rejected.
		throw new UnsupportedOperationException("Overlay studies do not support creating value scales. They should always be secondary studies.");
	}

	@Override
	public IChartRenderer getRenderer()
	{
		// Rebinds and restyles the renderer on every call, so configuration edits show on the next
		// draw. This dereferences mMA, which must already have been created by an update,
		// recompute or getDataDefinition call.
		mAvgRenderer.updateDataSource(mData, mMA.getDataDefinition().getPrimaryField()).setColor(mConfig.LineColor).setWidth(mConfig.LineThickness).setLineStyle(IChartRenderer.LineStyle.Solid).setOffset(mConfig.Offset);
		return mAvgRenderer;
	}

	@Override
	protected ISummaryRenderer getSummary(final NDateTime time)
	{
		// When summaries are switched off, no summary renderer is returned at all.
		if (!mConfig.SummaryConfig.DisplaySummaries)
			return null;

		String txt = mConfig.configurableName();

		// The value is appended only when enabled and once an engine exists; otherwise the label
		// is just the name and period.
		if (mConfig.SummaryConfig.DisplayMovingAverageValue && mMA != null)
		{
			// Takes the series entry nearest to the requested time, so a time between bars still
			// finds a value; null means nothing matched.
			final BarMovingAverage.MAValue maValue = mData.getNearestTo(time);
			if (maValue != null)
			{
                // Rounds the average to the market's price granularity, then formats it using the
                // application's price display setting.
                final String value = PriceFormat.convertPriceToDisplayFormat(Price.of(maValue.MA).roundToNearest(getMarket()), getMarket(), AppSettings.instance.MarketData.PriceDisplay);

				txt += " " + value;
			}
		}

		// Overwrites the text of the single shared summary renderer each time and marks it with
		// the oscillator icon.
		mSummary.setText(txt).setIcon(ISummaryRenderer.SummaryIcon.Oscillator);

		return mSummary;
	}

	@Override
	public Configurable getConfiguration()
	{
		return mConfig;
	}
}
