/*
 * Plots historical volatility of the chart's bars as one line, with an optional summary label. On
 * recompute, an HV computation is built from the bar data, the configured method, price type,
 * period count and the profile's bar interval, and it writes into the study's own series. Later
 * updates reuse that computation, and reset only empties the series. The renderer, the summary and
 * the range queries all read that one series and the configuration. getDataDefinition returns null
 * until the first recompute, so a recompute must run before getRenderer is called.
 */
package com.mitetia.application.chart.studies.indicators;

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
import com.mitetia.application.chart.scales.ValueScale;
import com.mitetia.application.chart.scales.ValueScaleConfig;
import com.mitetia.application.chart.studies.Study;
import com.mitetia.application.chart.studies.StudyCategory;
import com.mitetia.application.chart.studies.StudyConfigurable;
import com.mitetia.application.chart.studies.StudyDefinition;
import com.mitetia.application.chart.studies.StudyType;
import com.mitetia.application.chart.studies.computations.HV;
import com.mitetia.application.chart.studies.computations.MAPriceType;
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

@StudyDefinition(id = "HV", 
		nameResId = "chart_hvol_study_name", 
		descrResId = "chart_hvol_study_descr", 
		userRole=UserRole.Basic, 
		type = StudyType.Indicator, 
		category = StudyCategory.Volatility)
public class HistoricalVolatilityStudy extends Study {
	@SuppressWarnings("unused")
	private static final String TAG = "HVOLStudy";
	/**
	 * Read once from the class annotation; its id serves as configID and it is what
	 * getStudyDefinition returns.
	 */
	private static StudyDefinition DEF = HistoricalVolatilityStudy.class.getAnnotation(StudyDefinition.class);

	/**
	 * Stays null until the first onRecomputeStudy; onUpdateStudy uses the null to choose a full
	 * recompute over an incremental update.
	 */
	private HV mHV = null;
	/**
	 * One series for the study's whole life: HV writes into it, and the renderer, summary, ranges
	 * and getDataSource read it; reset clears it rather than replacing it.
	 */
	private DataSeries<HV.HVValue> mData = new DataSeries<HV.HVValue>();

	private DataDefinition mDataDef = null;
	private final Configuration mConfig;
	public static class SummaryConfig extends Configurable{
		@PropertyConfig(name = "chart_display_summaries_name", 
				description = "chart_display_summaries_descr", idx = 0, editor = EditorType.Switch)
		@DefaultValue("true")
		public boolean DisplaySummaries = true;
		
		@PropertyConfig(name = "hvol_summary_display_hvol_name", description = "empty", idx = 1)
		@DefaultValue("true")
		public boolean DisplayHVOLValue = true;
		
		@Override
		public String configID() {
			return "HVOLStudy$SummaryConfig";
		}
		@Override
		public String configurableName() {
			return Resource.localizeString("chart_summaries");
		}
		@Override
		public boolean isEnabled(String propertyName) {
			// The value toggle is editable only while summaries as a whole are shown; every other
			// property is reported enabled.
			if(propertyName.equals("DisplayHVOLValue")){
				return DisplaySummaries;
			}
			return true;
		}
	}	
	@Category(value = "chart_hvol_study")
	public static class Configuration extends StudyConfigurable {
		@PropertyConfig(name = "hvol_method_name", description = "hvol_method_descr", idx = 0)
		@DefaultValue("StdDev")
		public HV.HVMethod Method = HV.HVMethod.StdDev;
		
		@PropertyConfig(name = "indicator_pricetype_name", description = "indicator_pricetype_descr", idx = 1)
		@DefaultValue("Closing")
		public MAPriceType PriceType = MAPriceType.Closing;
		
		@PropertyConfig(name = "indicator_periods_name", description = "indicator_periods_descr", idx = 2)
		@DefaultValue("10")
		@NumberFormatF(minValue = 1f, maxValue = 10000f)
		public int Periods = 10;

		@PropertyConfig(name = "linecolor_name", description = "linecolor_descr", idx = 3, editor = EditorType.ColorPicker)
		@Serialize(Serialize.As.Color)
		@DefaultValue("#008000")
		public int LineColor = ColorUtil.rgb(0, 128, 0);
		
		@PropertyConfig(name = "linewidth_name", description = "linewidth_descr", idx = 4)
		@NumberFormatF(minValue = 1, maxValue = 10, displayDecimals = 0, increment = 1)
		@DefaultValue("2")
		public int LineWidth = 2;

		@Category("chart_summaries")
		@IncludeConfig(idx = 13)
		public final SummaryConfig SummaryConfig = new SummaryConfig(); 
	
		@Category("chart_value_scale")
		@IncludeConfig(idx = 12)
		public final ValueScaleConfig ScaleConfig = new ValueScaleConfig(EnumSet.of(ValueScaleConfig.AllowOptions.DisplayDecimals));
		
		public Configuration(String uid) {
			super(uid);
			// Runs after field initialisers, so the scale starts with 2 decimals; getSummary
			// builds its format from this too, giving "%.2f".
			ScaleConfig.DisplayDecimals = 2;
		}
		
		@Override
		public String configID() {
			return DEF.id();
		}
		
		@Override
		public String configurableName() {
			// For example, with Periods 10 this yields the localized study name followed by
			// "(10)".
			return String.format("%s(%d)", Resource.localizeString("chart_hvol_study"), Periods);
		}

		@Override
		public boolean filterProperty(String propertyName) {
			// The price type only applies to the standard deviation method.
			if (propertyName.equals("PriceType")) {
				// For any method other than StdDev, PriceType returns true and is filtered; in
				// every other case the base class decides.
				if (Method != HV.HVMethod.StdDev){
					return true;
				}
			}
			return super.filterProperty(propertyName);
		}
	}
	private final IStudyLineRenderer mLineRenderer;
	private final ISummaryRenderer mSummary;
	
	public HistoricalVolatilityStudy(ChartContext chartContext, Object configuration) {
		super(chartContext);
		// Any other object, including the null passed by the one-argument constructor, gets a
		// fresh Configuration with an empty uid.
		if(configuration instanceof Configuration)
			mConfig = (Configuration)configuration;
		else
			mConfig = new Configuration("");
		
		// Both renderers are created once and reused; getRenderer and getSummary reconfigure them
		// on each call.
		IRendererFactory factory = Host.getRendererFactory();
		mLineRenderer = factory.createStudyLineRenderer();
		mSummary = factory.createSummaryRenderer();
	}
	public HistoricalVolatilityStudy(ChartContext chartContext) {
		this(chartContext,null);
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
		return new ValueScale(EnumSet.noneOf(ValueScale.ScaleBehavior.class), mConfig.ScaleConfig);
	}
	@Override
	public IChartRenderer getRenderer() {
		// Rebinds the series and reapplies color and width on every call, so edited settings show
		// without a recompute; this dereferences getDataDefinition, which is null before the first
		// recompute.
		mLineRenderer.updateDataSource(mData, getDataDefinition().getPrimaryField())
			.setColor(mConfig.LineColor)
			.setWidth(mConfig.LineWidth)
			.setLineStyle(IChartRenderer.LineStyle.Solid);
		return mLineRenderer;
	}

	@Override
	protected ISummaryRenderer getSummary(NDateTime time) {
		// Returning null means no summary is drawn for this study.
		if (!mConfig.SummaryConfig.DisplaySummaries) {
			return null;
		}
		// For example, with 2 decimals and a nearest HV of 0.1234, the text is the display name
		// followed by " 0.12"; if no value is near the time, only the name is shown.
		String text = mConfig.configurableName();
		if (mConfig.SummaryConfig.DisplayHVOLValue) {
			if (mData != null) {
				String format = "%." + mConfig.ScaleConfig.DisplayDecimals + "f";
				HV.HVValue item = mData.getNearestTo(time);
				if (item != null) {
					text += " " + String.format(format, item.HV);
				}
			}
		}
		mSummary.setText(text);
		mSummary.setIcon(ISummaryRenderer.SummaryIcon.Line);
		return mSummary;
	}

	@Override
	public Range<Double> getValueRange(Range<NDateTime> range) {
		return mData.getValueRange(range);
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
		// onResetStudy leaves mHV in place, so an update after a reset goes to mHV.update against
		// the emptied series.
		if (mHV == null) {
			onRecomputeStudy();
		} else {
			mHV.update();
		}
	}
	@Override
	protected void onRecomputeStudy() {
		// A new HV on each recompute picks up changed settings, and it writes into the same mData
		// instance the renderer already holds.
		mHV = new HV(getBarData(), mConfig.Method, mConfig.PriceType, mConfig.Periods, getChartContext().Profile.Data.barInterval, mData);
		mHV.reCompute();
		// Points the line at the new computation's primary field, which getRenderer also uses.
		if (mLineRenderer != null)
			mLineRenderer.updateDataSource(mData, mHV.getDataDefinition().getPrimaryField());
	}
	
	@Override
	protected void onResetStudy() {
		// Clears only the output values; the computation object and the configuration are kept.
		mData.clear();
	}
	@Override
	public DataDefinition getDataDefinition() {
		// Null until onRecomputeStudy has created the computation.
		if (mHV != null)
			return mHV.getDataDefinition();
		else
			return null;
	}
	@Override
	public IDataSource getDataSource() {
		return mData;
	}
}
