/*
 * Computes the MACD oscillator from the chart's bar data and supplies its renderers, value range
 * and summary text. onRecomputeStudy builds a chain of computations: two EMAs of the chosen bar
 * price, their difference, an EMA of that difference, and the difference of those last two. Each
 * of the last three writes into a DataSeries field that the renderers and getValueRange read.
 * onUpdateStudy advances the same chain in dependency order, and builds it instead if it does not
 * exist yet. Configuration and its nested SummaryConfig hold the user-editable parameters that
 * every other method reads.
 */
package com.mitetia.application.chart.studies.indicators;

import com.mitetia.Host;
import com.mitetia.Resource;
import com.mitetia.application.chart.ChartContext;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.render.CompoundRenderer;
import com.mitetia.application.chart.render.IChartRenderer;
import com.mitetia.application.chart.render.IRendererFactory;
import com.mitetia.application.chart.render.IStudyIndicatorBarRenderer;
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
import com.mitetia.application.chart.studies.computations.BarMovingAverage;
import com.mitetia.application.chart.studies.computations.Difference;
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
		id = "MACD",
		category = StudyCategory.Oscillator,
		type =  StudyType.Indicator,
		nameResId = "chart_macd_study_name",
		descrResId = "chart_macd_study_descr",
		userRole = UserRole.Basic
)
public class MACDStudy extends Study {	
	private static final String TAG = MACDStudy.class.getSimpleName();
	
	/**
	 * Read once from this class's own annotation, so the id, name and category live only in the
	 * annotation. Shared by getStudyDefinition and Configuration.configID.
	 */
	private static StudyDefinition DEF =  MACDStudy.class.getAnnotation(StudyDefinition.class);
	
	// Internal Computed Values
	private BarMovingAverage mEMA1 = null;
	/**
	 * Built by onRecomputeStudy and null until then; onUpdateStudy tests mEMA1 for null to tell
	 * whether the chain exists.
	 */
	private BarMovingAverage mEMA2 = null;
	private Difference mDiff = null;
	/**
	 * Series that mDiff writes the MACD line into. It is created with the study, so renderers and
	 * getValueRange can read it, empty, before any computation.
	 */
	private DataSeries mMACD = new DataSeries<>();
	private MovingAverage mMACDEMA = null;
	/**
	 * Output of mMACDEMA, the signal line.
	 */
	private DataSeries mSignal = new DataSeries<>();
	private Difference mMACDSigDiff = null;
	/**
	 * Output of mMACDSigDiff, drawn as the histogram.
	 */
	private DataSeries mSignalDiff = new DataSeries<>();
	
	// Renderers
	private IStudyLineRenderer mMACDLineRenderer = null;
	private IStudyLineRenderer mSignalLineRenderer = null;
	private IStudyIndicatorBarRenderer mHistogramRenderer = null;
	private IStudyZeroLineRenderer mZeroLineRenderer = null;
	private CompoundRenderer mRenderer = null;
	
	/**
	 * Never null: the constructor substitutes a default Configuration when none is given.
	 */
	private final Configuration mConfig;
	private final ISummaryRenderer mSummary;
	
	/**
	 * Any config that is not a Configuration, including null, is replaced by a default one with an
	 * empty uid. The renderers are created and grouped here once; later calls only restyle or
	 * rebind them.
	 */
	public MACDStudy(ChartContext cctx, Object config) {
		super(cctx);
		
		if (config instanceof Configuration) {
			mConfig = (Configuration)config;
		} else {
			mConfig = new Configuration("");
		}
		
		IRendererFactory rendererFactory = Host.getRendererFactory();
		
		mMACDLineRenderer = rendererFactory.createStudyLineRenderer();
		mSignalLineRenderer = rendererFactory.createStudyLineRenderer();
		mHistogramRenderer = rendererFactory.createStudyIndicatorBarRenderer();
		mZeroLineRenderer = rendererFactory.createStudyZeroLineRenderer();
		
		// The zero-line renderer is only added here; getRenderer styles the other three but never
		// this one.
		mRenderer = new CompoundRenderer();
		mRenderer.addRenderer(mHistogramRenderer);		
		mRenderer.addRenderer(mZeroLineRenderer);
		mRenderer.addRenderer(mSignalLineRenderer);
		mRenderer.addRenderer(mMACDLineRenderer);
		// One summary renderer is reused on every getSummary call, which overwrites its text each
		// time.
		mSummary = rendererFactory.createSummaryRenderer();
	}

	public MACDStudy(ChartContext cctx) {
		this(cctx, null);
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
		EnumSet<ValueScale.ScaleBehavior> defaultScaleBehavior = EnumSet.noneOf(ValueScale.ScaleBehavior.class);
		// The scale follows ScaleConfig, whose DisplayDecimals the Configuration constructor sets
		// to 1.
		return new ValueScale(mConfig.ScaleConfig);
	}
	
	@Override
	public IChartRenderer getRenderer() {
		// Styling is reapplied on every call so that configuration edits take effect on the next
		// draw. A switched-off component is hidden rather than removed, so its renderer keeps its
		// data source.
		mMACDLineRenderer.setColor(mConfig.MACDLineColor)
					     .setWidth(mConfig.MACDLineWidth)
					     .setLineStyle(IChartRenderer.LineStyle.Solid)
					     .setHidden(!mConfig.ShowMACDLine);
		mSignalLineRenderer.setColor(mConfig.SignalLineColor)
						   .setWidth(mConfig.SignalLineWidth)
						   .setLineStyle(IChartRenderer.LineStyle.Solid)
						   .setHidden(!mConfig.ShowSignalLine);
		// 0xFF000000 is opaque black in ARGB, so every histogram bar gets the same fixed outline
		// whatever fill colour is configured.
		mHistogramRenderer.setFillColor(mConfig.HistogramColor)
						  .setOutlineColor(0xFF000000)
						  .setHidden(!mConfig.ShowHistogram);
		return mRenderer;
	}
	
	@Override
	protected ISummaryRenderer getSummary(NDateTime time) {
		// Returning null here means no summary at all, not just a summary without values.
		if (!mConfig.SummaryConfig.DisplaySummaries) {
			return null;
		}
		String text = mConfig.configurableName();
		// mDiff is null until the first recompute; the summary then shows only the study name.
		if (mDiff != null) {
			IDataPoint macdValue = mDiff.getDataSource().getNearestTo(time);
			IDataPoint signal = mMACDEMA.getDataSource().getNearestTo(time);
			IDataPoint signalDiff = mMACDSigDiff.getDataSource().getNearestTo(time);
			// Values are appended only when all three series have a point near the time; otherwise
			// only the name is shown, even if some flags are on.
			if (macdValue != null && signal != null && signalDiff != null) {
				List<String> values = new ArrayList<String>();
				
				if (mConfig.SummaryConfig.DisplayMCADValue) {
					// Each value is shown to one decimal place, so an MACD of -0.2371 appears as
					// "-0.2".
					values.add(
							String.format(
									"%.1f", 
									mDiff.getDataDefinition().getPrimaryField().getDataPointValue(macdValue).doubleValue()
							)
					);
				}
				if (mConfig.SummaryConfig.DisplaySignalValue) {
					values.add(
							String.format(
									"%.1f", 
									mMACDEMA.getDataDefinition().getPrimaryField().getDataPointValue(signal).doubleValue()
							)
					);
				}
				if (mConfig.SummaryConfig.DisplaySignalDiffValue) {
					values.add(
							String.format(
									"%.1f", 
									mMACDSigDiff.getDataDefinition().getPrimaryField().getDataPointValue(signalDiff).doubleValue()
							)
					);
				}
				
				// With all three flags on, the text becomes the name followed by three
				// comma-separated values; with none on, just the name.
				if (values.size() > 0) {
					text += " " + TextUtils.join(", ", values);
				}
			}
		}
		mSummary.setText(text)
				.setIcon(ISummaryRenderer.SummaryIcon.Oscillator);
		return mSummary;
	}

	@Override
	public Range<Double> getValueRange(Range<NDateTime> timeRange) {
		// Only visible components widen the range, so hiding the histogram stops its bars from
		// driving the scale. If all three are hidden, the result stays empty.
		Range<Double> result = Range.empty();
		
		if (mConfig.ShowMACDLine) {
			result = result.expanded(mMACD.getValueRange(timeRange));
		}
		if (mConfig.ShowSignalLine) {
			result = result.expanded(mSignal.getValueRange(timeRange));
		}
		if (mConfig.ShowHistogram) {
			result = result.expanded(mSignalDiff.getValueRange(timeRange));
		}
		
		return result;
	}

	@Override
	public Range<NDateTime> getTimeRange() {
		// The MACD series alone sets the time extent, even when the MACD line is hidden.
		return mMACD.getTimeRange();
	}

	@Override
	public Integer getPreceedingIntervals() {
		// History needed before the first meaningful value: the longer EMA plus the signal EMA.
		// With the defaults this is max(12, 26) + 9 = 35 intervals.
		return Math.max(mConfig.Periods1, mConfig.Periods2) + mConfig.SignalLinePeriods;
	}
	
	@Override
	protected void onUpdateStudy() {
		// No chain yet, so a full build runs instead of an incremental update.
		if (mEMA1 == null) {
			onRecomputeStudy();
		} else {
			// Order follows the dependencies: each stage reads the output of the ones before it,
			// so reordering would compute from stale values.
			mEMA1.update();
			mEMA2.update();
			mDiff.update();
			mMACDEMA.update();
			mMACDSigDiff.update();
		}
	}

	@Override
	protected void onRecomputeStudy() {
		// Periods1 and Periods2 are used as given, so swapping them negates the MACD line, which
		// is EMA1 minus EMA2 rather than shorter minus longer.
		int smaller = Math.min(mConfig.Periods1, mConfig.Periods2);
		int larger = Math.max(mConfig.Periods1, mConfig.Periods2);
		
		// EMA #1
		mEMA1 = new BarMovingAverage(getBarData(), 
								     MAType.EMA, 
								     mConfig.PriceType,
								     mConfig.Periods1);
		
		// EMA #2
		mEMA2 = new BarMovingAverage(getBarData(), 
									 MAType.EMA, 
									 mConfig.PriceType,
									 mConfig.Periods2);
		
		// Diff between EMA #1 and EMA #2
		mDiff = new Difference(mEMA1, 
							   mEMA1.getDataDefinition().getPrimaryField(), 
							   mEMA2, 
							   mEMA2.getDataDefinition().getPrimaryField(), 
							   Difference.DifferenceType.Difference, 
							   mMACD);
		
		// Signal line EMA
		mMACDEMA = new MovingAverage(mDiff, 
									 mDiff.getDataDefinition().getPrimaryField(), 
									 MAType.EMA, 
									 mConfig.SignalLinePeriods, 
									 mSignal);
		
		// Histogram : Difference between signal line and MACD
		mMACDSigDiff = new Difference(mDiff, 
									  mDiff.getDataDefinition().getPrimaryField(), 
									  mMACDEMA, 
									  mMACDEMA.getDataDefinition().getPrimaryField(), 
									  Difference.DifferenceType.Difference, 
									  mSignalDiff);
		
		// Recompute in dependency order, for the same reason as in onUpdateStudy: the difference
		// needs both EMAs and the signal needs the difference.
		mEMA1.reCompute();
		mEMA2.reCompute();
		mDiff.reCompute();
		mMACDEMA.reCompute();
		mMACDSigDiff.reCompute();
		
		// The chain objects were just replaced, so each renderer is rebound to its series together
		// with the field of the new definition.
		if (mRenderer != null) {
			mMACDLineRenderer.updateDataSource(mMACD, mDiff.getDataDefinition().getPrimaryField());
			mSignalLineRenderer.updateDataSource(mSignal, mMACDEMA.getDataDefinition().getPrimaryField());
			mHistogramRenderer.updateDateSource(mSignalDiff, mMACDSigDiff.getDataDefinition().getPrimaryField());
		}
	}

	@Override
	protected void onResetStudy() {
		// Only the output series are emptied and the chain objects are kept. A later onUpdateStudy
		// therefore calls update on them rather than rebuilding them.
		mMACD.clear();
		mSignal.clear();
		mSignalDiff.clear();
	}

	@Override
	public DataDefinition getDataDefinition() {
		// Null until the first recompute has created mDiff.
		if (mDiff != null) {
			return mDiff.getDataDefinition();
		}
		return null;
	}

	@Override
	public IDataSource getDataSource() {
		// Only the MACD line is exposed as this study's data source; the signal and histogram
		// series are not.
		return mMACD;
	}

	/**
	 * Each annotated public field becomes one editable property, ordered by its idx. The two
	 * nested configs appear as their own categories at idx 12 and 13.
	 */
	@Category("chart_macd_study")
	public static class Configuration extends StudyConfigurable {
		
		@DefaultValue("Closing")
		@PropertyConfig(
				description = "ma_pricetype_descr",
				idx = 0,
				name = "ma_pricetype_name"
		)
		public MAPriceType PriceType = MAPriceType.Closing;
		
		/**
		 * Bounded to 1..10000 for editing, like Periods2 and SignalLinePeriods. All three also
		 * feed configurableName and getPreceedingIntervals.
		 */
		@DefaultValue("12")
		@PropertyConfig(
				description = "ma_periods_descr",
				idx = 1,
				name = "ema1_periods_name"
		)
		@NumberFormatF(
				minValue = 1,
				maxValue = 10000
		)
		public int Periods1 = 12;
		
		@DefaultValue("26")
		@PropertyConfig(
				description = "ma_periods_descr",
				idx = 2,
				name = "ema2_periods_name"
		)
		@NumberFormatF(
				minValue = 1,
				maxValue = 10000
		)
		public int Periods2 = 26;
		
		@DefaultValue("9")
		@PropertyConfig(
				description = "signal_periods_descr",
				idx = 3,
				name = "signal_periods_name"
		)
		@NumberFormatF(
				minValue = 1,
				maxValue = 10000
		)
		public int SignalLinePeriods = 9;
		
		@DefaultValue("true")
		@PropertyConfig(
				description = "macd_show_macd_line_descr",
				editor = EditorType.Switch,
				idx = 4,
				name = "macd_show_macd_line_name"
		)
		public boolean ShowMACDLine = true;
		
		@DefaultValue("#000000")
		@PropertyConfig(
				description = "macd_line_color_descr",
				editor = EditorType.ColorPicker,
				idx = 5,
				name = "macd_line_color_name"
		)
		@Serialize(Serialize.As.Color)
		public int MACDLineColor = ColorUtil.rgb(128, 128, 128);
		
		@DefaultValue("3")
		@PropertyConfig(
				description = "macd_line_width_descr",
				idx = 6,
				name = "macd_line_width_name"
		)
		@NumberFormatF(
				minValue = 1,
				maxValue = 10,
				increment = 1,
				displayDecimals = 0
		)
		public int MACDLineWidth = 3;
		
		@DefaultValue("true")
		@PropertyConfig(
				description = "show_signal_line_descr",
				editor = EditorType.Switch,
				idx = 7,
				name = "show_signal_line_name"
		)
		public boolean ShowSignalLine = true;
		
		@DefaultValue("#800080")
		@PropertyConfig(
				description = "signal_line_color_descr",
				editor = EditorType.ColorPicker,
				idx = 8,
				name = "signal_line_color_name"
		)
		@Serialize(Serialize.As.Color)
		public int SignalLineColor = ColorUtil.rgb(128, 0, 128);
		
		@DefaultValue("2")
		@PropertyConfig(
				description = "signal_line_width_descr",
				idx = 9,
				name = "signal_line_width_name"
		)
		@NumberFormatF(
				minValue = 1,
				maxValue = 10,
				increment = 1,
				displayDecimals = 0
		)
		public int SignalLineWidth = 2;
		
		@DefaultValue("true")
		@PropertyConfig(
				description = "show_histogram_descr",
				editor = EditorType.Switch,
				idx = 10,
				name = "show_histogram_name"
		)
		public boolean ShowHistogram = true;
		
		@DefaultValue("#DA70D6")
		@PropertyConfig(
				description = "histogram_color_descr",
				editor = EditorType.ColorPicker,
				idx = 11,
				name = "histogram_color_name"
		)
		@Serialize(Serialize.As.Color)
		public int HistogramColor = ColorUtil.rgb(218, 112, 214);
		
		@IncludeConfig(
				idx = 12
		)
		@Category("chart_value_scale")
		public final ValueScaleConfig ScaleConfig = new ValueScaleConfig(EnumSet.of(ValueScaleConfig.AllowOptions.DisplayDecimals));
		
		@IncludeConfig(
				idx = 13
		)
		@Category("chart_summaries")
		public final SummaryConfig SummaryConfig = new SummaryConfig();
		
		/**
		 * Sets the scale to one decimal, the same precision getSummary uses when it formats
		 * values.
		 */
		public Configuration(String uid) {
			super(uid);
			ScaleConfig.DisplayDecimals = 1;
		}
		
		@Override
		public String configID() {
			return DEF.id();
		}
		
		@Override
		public String configurableName() {
			// With the defaults this gives the localized study name followed by "(12,26,9)".
			// getSummary uses it as the start of the summary text.
			return String.format(
					"%s(%d,%d,%d)", 
					Resource.localizeString("chart_macd_study"), 
					Periods1, 
					Periods2, 
					SignalLinePeriods
			);
		}
		
		@Override
		public boolean isEnabled(String property) {
			// A colour or width is disabled while its line is switched off, and the histogram
			// colour while the histogram is off. Every other property is enabled. property must
			// not be null, since equals is called on it.
			if (property.equals("MACDLineColor")) {
				if (!ShowMACDLine) {
					return false;
				}
			}
			
			if (property.equals("MACDLineWidth")) {
				if (!ShowMACDLine) {
					return false;
				}
			}
			
			if (property.equals("SignalLineColor")) {
				if (!ShowSignalLine) {
					return false;
				}
			}
			
			if (property.equals("SignalLineWidth")) {
				if (!ShowSignalLine) {
					return false;
				}
			}
			
			if (property.equals("HistogramColor")) {
				if (!ShowHistogram) {
					return false;
				}
			}
			
			return true;
		}
	};
	
	/**
	 * Flags read only by getSummary. DisplaySummaries turns off the whole summary, and the other
	 * three choose which values follow the name.
	 */
	public static class SummaryConfig extends Configurable {
		
		@DefaultValue("true")
		@PropertyConfig(
				description = "chart_display_summaries_descr",
				editor = EditorType.Switch,
				idx = 0,
				name = "chart_display_summaries_name"
		)
		public boolean DisplaySummaries = true;
		
		@DefaultValue("true")
		@PropertyConfig(
				description = "empty",
				idx = 1,
				name = "macd_summary_display_macd_name"
		)
		public boolean DisplayMCADValue = true;
		
		@DefaultValue("true")
		@PropertyConfig(
				description = "empty",
				idx = 2,
				name = "macd_summary_display_signal_name"
		)
		public boolean DisplaySignalValue = true;
		
		@DefaultValue("true")
		@PropertyConfig(
				description = "empty",
				idx = 3,
				name = "macd_summary_display_signal_diff_name"
		)
		public boolean DisplaySignalDiffValue = true;
		
		@Override
		public String configurableName() {
			return Resource.localizeString("chart_summaries");
		}
		
		@Override
		public boolean isEnabled(String property) {
			// The three value toggles are greyed out while DisplaySummaries is off.
			// DisplaySummaries itself and any other property stay enabled.
			if (property.equals("DisplayMCADValue")) {
				if (!DisplaySummaries) {
					return false;
				}
			}
			
			if (property.equals("DisplaySignalValue")) {
				if (!DisplaySummaries) {
					return false;
				}
			}
			
			if (property.equals("DisplaySignalDiffValue")) {
				if (!DisplaySummaries) {
					return false;
				}
			}
			
			return true;
		}
		
		@Override
		public String configID() {
			// A fixed id, not taken from the study definition as Configuration.configID is.
			return "MACDStudy$SummaryConfig";
		}
	}
}
