/*
 * Turns a bar series into pivot-point support and resistance levels, storing one PPValue per bar
 * in an output DataSeries. setup picks a set of PPFunc formulas for the chosen PPMethod. compute
 * walks bars from a start index and evaluates every non-null formula against a shared PPContext
 * whose CurrentBar lies mBarsBack bars earlier. Each result is rounded to the market's price step.
 * update discards computed points after the series' base bar and resumes from the last kept point,
 * while reCompute clears and starts from mBarsBack. getDataDefinition exposes each level as a
 * named, price-formatted field.
 */
package com.mitetia.application.chart.studies.computations;

import com.mitetia.Log;
import com.mitetia.Resource;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.studies.computations.pivscript.PPContext;
import com.mitetia.application.chart.studies.computations.pivscript.PPFunc;
import com.mitetia.application.configuration.IEnum;
import com.mitetia.application.configuration.RequiresRole;
import com.mitetia.application.configuration.UserRole;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.util.ReturnFlag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PP implements IComputation
{
	private static final String TAG = "PP";

	/**
	 * Input bars; also supplies the market used for rounding and formatting, and the interval that
	 * decides how points are timestamped.
	 */
	private final BarDataSeries mSeries;

	/**
	 * Output series; the second constructor lets a caller pass in a series to receive the results
	 * instead of a fresh one.
	 */
	private final DataSeries<PPValue> mData;

	private final PPMethod mPPMethod;

	private final String[] mCustomFormulas;

	/**
	 * Offset from the bar being stamped to the bar whose prices feed the formulas; with 1, the
	 * point stored for bar 5 is built from bar 4.
	 */
	private final int mBarsBack;

	/**
	 * Level formulas assigned by setup; a null field means the method does not produce that level,
	 * e.g. Floor leaves R4 and S4 null and HLC sets only R1, PP and S1.
	 */
	private PPFunc mR4 = null;
	private PPFunc mR3 = null;
	private PPFunc mR2 = null;
	private PPFunc mR1 = null;
	private PPFunc mPP = null;
	private PPFunc mS1 = null;
	private PPFunc mS2 = null;
	private PPFunc mS3 = null;
	private PPFunc mS4 = null;

	private PPFunc mMidR4R3 = null;
	private PPFunc mMidR3R2 = null;
	private PPFunc mMidR2R1 = null;
	private PPFunc mMidR1PP = null;
	private PPFunc mMidPPS1 = null;
	private PPFunc mMidS1S2 = null;
	private PPFunc mMidS2S3 = null;
	private PPFunc mMidS3S4 = null;

	/**
	 * Built on first call to getDataDefinition and reused afterwards.
	 */
	private DataDefinition mDataDef = null;

	public PP(final BarDataSeries series, final PPMethod method, final String[] customFormulas, final int bars_back)
	{
		this(series, method, customFormulas, bars_back, new DataSeries<PPValue>());
	}

	/**
	 * setup must run after mPPMethod is assigned because it switches on it.
	 */
	public PP(final BarDataSeries series, final PPMethod method, final String[] customFormulas, final int bars_back,
			final DataSeries<PPValue> output)
	{
		mSeries = series;
		mData = output;
		mPPMethod = method;
		mCustomFormulas = customFormulas;
		mBarsBack = bars_back;

		setup();
	}

	/**
	 * Many formulas call ctx.PP.compute(ctx), so they only work once compute has copied mPP into
	 * the context. Custom assigns nothing, which leaves every formula null and makes compute add
	 * no points.
	 */
	private void setup()
	{
		switch (this.mPPMethod)
		{
		case Floor:
		{
			// Example with H=110, L=90, C=100: PP=100, R1=2*100-90=110, S1=90,
			// R3=110+2*(100-90)=130, S3=90-2*(110-100)=70; R2 and S2 add or subtract
			// ctx.getRange().
			mR3 = (ctx) -> ctx.getHigh() + 2.0 * (ctx.PP.compute(ctx) - ctx.getLow());
			mR2 = (ctx) -> ctx.PP.compute(ctx) + ctx.getRange();
			mR1 = (ctx) -> 2.0 * ctx.PP.compute(ctx) - ctx.getLow();
			mPP = (ctx) -> (ctx.getHigh() + ctx.getLow() + ctx.getClose()) / 3;
			mS1 = (ctx) -> 2.0 * ctx.PP.compute(ctx) - ctx.getHigh();
			mS2 = (ctx) -> ctx.PP.compute(ctx) - ctx.getRange();
			mS3 = (ctx) -> ctx.getLow() - 2.0 * (ctx.getHigh() - ctx.PP.compute(ctx));

			break;
		}
		case Woodie:
		{
			mR4 = (ctx) -> ctx.PP.compute(ctx) + ctx.getRange() * 3;
			mR3 = (ctx) -> ctx.getHigh() + 2.0 * (ctx.PP.compute(ctx) - ctx.getLow());
			mR2 = (ctx) -> ctx.PP.compute(ctx) + ctx.getRange();
			mR1 = (ctx) -> 2.0 * ctx.PP.compute(ctx) - ctx.getLow();
			// PP weights ctx.getOpen(1) twice; with H=110, L=90 and that open at 100 it gives
			// (110+90+200)/4=100.
			mPP = (ctx) -> (ctx.getHigh() + ctx.getLow() + 2.0 * ctx.getOpen(1)) / 4;
			mS1 = (ctx) -> 2.0 * ctx.PP.compute(ctx) - ctx.getHigh();
			mS2 = (ctx) -> ctx.PP.compute(ctx) - ctx.getRange();
			mS3 = (ctx) -> ctx.getLow() - 2.0 * (ctx.getHigh() - ctx.PP.compute(ctx));
			mS4 = (ctx) -> ctx.PP.compute(ctx) - ctx.getRange() * 3;

			break;
		}
		case Camarilla:
		{
			// Levels are offset from the close, not from PP, by range*1.1 divided by 2, 4, 6 or
			// 12; with range 20 the offsets are 11, 5.5, about 3.67 and about 1.83. PP here feeds
			// no other level.
			mR4 = (ctx) -> ctx.getClose() + (ctx.getRange() * 1.1 / 2);
			mR3 = (ctx) -> ctx.getClose() + (ctx.getRange() * 1.1 / 4);
			mR2 = (ctx) -> ctx.getClose() + (ctx.getRange() * 1.1 / 6);
			mR1 = (ctx) -> ctx.getClose() + (ctx.getRange() * 1.1 / 12);
			mPP = (ctx) -> (ctx.getHigh() + ctx.getLow() + ctx.getClose()) / 3;
			mS1 = (ctx) -> ctx.getClose() - (ctx.getRange() * 1.1 / 12);
			mS2 = (ctx) -> ctx.getClose() - (ctx.getRange() * 1.1 / 6);
			mS3 = (ctx) -> ctx.getClose() - (ctx.getRange() * 1.1 / 4);
			mS4 = (ctx) -> ctx.getClose() - (ctx.getRange() * 1.1 / 2);

			break;
		}
		case Demark:
		{
			// X depends on how this bar's close compares with the open of the bar after it in the
			// series. If there is no next bar, or the two are equal, the close is doubled.
			// Example: H=110, L=90, C=100 and next open 105 gives X=110+180+100=390, so PP=97.5,
			// R1=195-90=105 and S1=195-110=85. The same selection is repeated in all three
			// lambdas, so a change must be made in each.
			mR1 = (ctx) -> {
				final IBarDataPoint d_next = ctx.Series.getNext(ctx.CurrentBar.getTime());

				double X;

				if (d_next != null)
				{
					if (ctx.getClose() < d_next.getOpen())
					{
						X = ctx.getHigh() + ctx.getLow() * 2 + ctx.getClose();
					}
					else if (ctx.getClose() > d_next.getOpen())
					{
						X = ctx.getHigh() * 2 + ctx.getLow() + ctx.getClose();
					}
					else
					{
						X = ctx.getHigh() + ctx.getLow() + ctx.getClose() * 2;
					}
				}
				else
				{
					X = ctx.getHigh() + ctx.getLow() + ctx.getClose() * 2;
				}

				return (X / 2) - ctx.getLow();
			};
			mPP = (ctx) -> {
				final IBarDataPoint d_next = ctx.Series.getNext(ctx.CurrentBar.getTime());

				double X;

				if (d_next != null)
				{
					if (ctx.getClose() < d_next.getOpen())
					{
						X = ctx.getHigh() + ctx.getLow() * 2 + ctx.getClose();
					}
					else if (ctx.getClose() > d_next.getOpen())
					{
						X = ctx.getHigh() * 2 + ctx.getLow() + ctx.getClose();
					}
					else
					{
						X = ctx.getHigh() + ctx.getLow() + ctx.getClose() * 2;
					}
				}
				else
				{
					X = ctx.getHigh() + ctx.getLow() + ctx.getClose() * 2;
				}

				return X / 4;
			};
			mS1 = (ctx) -> {
				final IBarDataPoint d_next = ctx.Series.getNext(ctx.CurrentBar.getTime());

				double X;

				if (d_next != null)
				{
					if (ctx.getClose() < d_next.getOpen())
					{
						X = ctx.getHigh() + ctx.getLow() * 2 + ctx.getClose();
					}
					else if (ctx.getClose() > d_next.getOpen())
					{
						X = ctx.getHigh() * 2 + ctx.getLow() + ctx.getClose();
					}
					else
					{
						X = ctx.getHigh() + ctx.getLow() + ctx.getClose() * 2;
					}
				}
				else
				{
					X = ctx.getHigh() + ctx.getLow() + ctx.getClose() * 2;
				}

				return (X / 2) - ctx.getHigh();
			};

			break;
		}
		case Fibonacci:
		{
			// Levels are PP plus or minus the range scaled by 0.382, 0.618 and 1.
			mR3 = (ctx) -> ctx.PP.compute(ctx) + ctx.getRange();
			mR2 = (ctx) -> ctx.PP.compute(ctx) + (ctx.getRange() * 0.618);
			mR1 = (ctx) -> ctx.PP.compute(ctx) + (ctx.getRange() * 0.382);
			mPP = (ctx) -> (ctx.getHigh() + ctx.getLow() + ctx.getClose()) / 3;
			mS1 = (ctx) -> ctx.PP.compute(ctx) - (ctx.getRange() * 0.382);
			mS2 = (ctx) -> ctx.PP.compute(ctx) - (ctx.getRange() * 0.618);
			mS3 = (ctx) -> ctx.PP.compute(ctx) - ctx.getRange();

			break;
		}
		case HLC:
		{
			// Raw bar prices: high as R1, close as PP, low as S1.
			mR1 = (ctx) -> ctx.getHigh();
			mPP = (ctx) -> ctx.getClose();
			mS1 = (ctx) -> ctx.getLow();

			break;
		}
		case Custom:
		{
			break;
		}
		}
	}

	/**
	 * Full rebuild: empties the output, then compute starts from index mBarsBack.
	 */
	@Override
	public void reCompute()
	{
		mData.clear();

		compute(null);
	}

	/**
	 * Incremental refresh; with no points yet it behaves like a full compute.
	 */
	@Override
	public void update()
	{
		final int data_count = mData.getCount();

		if (data_count == 0)
		{
			this.compute(null);
		}
		else
		{
			// Points stamped later than the series' base data point are removed from the tail, and
			// computation resumes at the last point that remains.
			final IBarDataPoint baseDataPoint = this.mSeries.baseDataPoint;

			PPValue d_base = null;

			if (baseDataPoint != null)
			{
				PPValue d_trd = mData.getLast();

				// Drop computed values that lie after the base bar.
				while ((d_trd != null) && (d_trd.Time.compareTo(baseDataPoint.getTime()) > 0))
				{
					mData.removeDataPoint(d_trd);
					d_trd = mData.getLast();
				}

				d_base = mData.getLast();
			}

			// Covers a null base point; if trimming removed everything, getLast is also null and
			// compute starts over from mBarsBack.
			if (d_base == null)
			{
				d_base = mData.getLast();
			}

			this.compute(d_base);
		}
	}

	@Override
	public void reset()
	{
		mData.clear();
	}

	private void compute(final PPValue dataPointToUpdate)
	{
		final int bars_count = mSeries.getCount();

		// At least mBarsBack+1 bars are needed so that i - mBarsBack is never negative; with
		// bars_back 1 the series needs two bars.
		if (bars_count < (mBarsBack + 1))
		{
			return;
		}

		int start_idx;

		if (dataPointToUpdate != null)
		{
			// Resuming at the stored bar index recomputes that bar and every later one.
			start_idx = dataPointToUpdate.DataIndex;
		}
		else
		{
			start_idx = mBarsBack;
		}

		// Updates are bracketed; the finally block calls endUpdate even when the loop throws.
		mData.beginUpdate();

		try
		{
			final ReturnFlag remove = new ReturnFlag();
			// One context serves every bar and level. The formula fields are copied into it so
			// formulas can call one another, as in ctx.PP.compute(ctx).
			final PPContext rtc = new PPContext(mSeries);

			rtc.R4 = this.mR4;
			rtc.R3 = this.mR3;
			rtc.R2 = this.mR2;
			rtc.R1 = this.mR1;
			rtc.PP = this.mPP;
			rtc.S1 = this.mS1;
			rtc.S2 = this.mS2;
			rtc.S3 = this.mS3;
			rtc.S4 = this.mS4;

			// The bound is read on each pass, so bars added during the loop are included.
			for (int i = start_idx; i < mSeries.getCount(); i++)
			{
				final IBarDataPoint d = mSeries.get(i);
				// Prices come from the earlier bar; d, the current bar, is used only for the
				// timestamp.
				rtc.CurrentBar = mSeries.get(i - mBarsBack);

				final List<PivotPoint> d_vals = new ArrayList<PivotPoint>();

				if (mR4 != null)
				{
					// The R4 to S4 order of these blocks sets the order of LineValues within each
					// point.
					final Double r4ValueRaw = executePPFunction(mR4, rtc, "R4", remove);

					if (remove.isSet())
					{
						// When the flag is set after the call, the formula is dropped for this and
						// every later bar until setup runs again.
						mR4 = null;
					}

					if (r4ValueRaw != null)
					{
						// Rounded to the market's price step before storing, so stored values are
						// on-grid prices.
						final Price roundedR4 = Price.of(r4ValueRaw).round(mSeries.getArgs().Market.getAPIMarket());

						d_vals.add(new PivotPoint(PPLine.R4, roundedR4.getDoubleValue()));
					}
				}

				if (mR3 != null)
				{
					final Double r3ValueRaw = executePPFunction(mR3, rtc, "R3", remove);

					if (remove.isSet())
					{
						mR3 = null;
					}

					if (r3ValueRaw != null)
					{
						final Price roundedR3 = Price.of(r3ValueRaw).round(mSeries.getArgs().Market.getAPIMarket());

						d_vals.add(new PivotPoint(PPLine.R3, roundedR3.getDoubleValue()));
					}
				}

				if (mR2 != null)
				{
					final Double r2ValueRaw = executePPFunction(mR2, rtc, "R2", remove);

					if (remove.isSet())
					{
						mR2 = null;
					}

					if (r2ValueRaw != null)
					{
						final Price roundedR2 = Price.of(r2ValueRaw).round(mSeries.getArgs().Market.getAPIMarket());

						d_vals.add(new PivotPoint(PPLine.R2, roundedR2.getDoubleValue()));
					}
				}

				if (mR1 != null)
				{
					final Double r1ValueRaw = executePPFunction(mR1, rtc, "R1", remove);

					if (remove.isSet())
					{
						mR1 = null;
					}

					if (r1ValueRaw != null)
					{
						final Price roundedR1 = Price.of(r1ValueRaw).round(mSeries.getArgs().Market.getAPIMarket());

						d_vals.add(new PivotPoint(PPLine.R1, roundedR1.getDoubleValue()));
					}
				}

				if (mPP != null)
				{
					final Double ppValueRaw = executePPFunction(mPP, rtc, "PP", remove);

					if (remove.isSet())
					{
						mPP = null;
					}

					if (ppValueRaw != null)
					{
						final Price roundedPP = Price.of(ppValueRaw).round(mSeries.getArgs().Market.getAPIMarket());

						d_vals.add(new PivotPoint(PPLine.PP, roundedPP.getDoubleValue()));
					}
				}

				if (mS1 != null)
				{
					final Double s1ValueRaw = executePPFunction(mS1, rtc, "S1", remove);

					if (remove.isSet())
					{
						mS1 = null;
					}

					if (s1ValueRaw != null)
					{
						final Price roundedS1 = Price.of(s1ValueRaw).round(mSeries.getArgs().Market.getAPIMarket());

						d_vals.add(new PivotPoint(PPLine.S1, roundedS1.getDoubleValue()));
					}
				}

				if (mS2 != null)
				{
					final Double s2ValueRaw = executePPFunction(mS2, rtc, "S2", remove);

					if (remove.isSet())
					{
						mS2 = null;
					}

					if (s2ValueRaw != null)
					{
						final Price roundedS2 = Price.of(s2ValueRaw).round(mSeries.getArgs().Market.getAPIMarket());

						d_vals.add(new PivotPoint(PPLine.S2, roundedS2.getDoubleValue()));
					}
				}

				if (mS3 != null)
				{
					final Double s3ValueRaw = executePPFunction(mS3, rtc, "S3", remove);

					if (remove.isSet())
					{
						mS3 = null;
					}

					if (s3ValueRaw != null)
					{
						final Price roundedS3 = Price.of(s3ValueRaw).round(mSeries.getArgs().Market.getAPIMarket());

						d_vals.add(new PivotPoint(PPLine.S3, roundedS3.getDoubleValue()));
					}
				}

				if (mS4 != null)
				{
					final Double s4ValueRaw = executePPFunction(mS4, rtc, "S4", remove);

					if (remove.isSet())
					{
						mS4 = null;
					}

					if (s4ValueRaw != null)
					{
						final Price roundedS4 = Price.of(s4ValueRaw).round(mSeries.getArgs().Market.getAPIMarket());

						d_vals.add(new PivotPoint(PPLine.S4, roundedS4.getDoubleValue()));
					}
				}

				// A bar where every formula is null or failed adds no point.
				if (d_vals.size() > 0)
				{
					// Daily or longer intervals stamp points with the bar's trade date; intraday
					// intervals use the bar time.
					final NDateTime trd_time = (mSeries.getArgs().Interval.compareTo(BarInterval.Bar1Day) >= 0) ? (d
							.getTradeDate()) : (d.getTime());
					mData.addDataPoint(new PPValue(trd_time, d_vals.toArray(new PivotPoint[d_vals.size()]), i));
				}
			}
		}
		catch (final Exception ex)
		{
			// The error is logged and not rethrown; points added before the failure stay in the
			// output.
			Log.e(TAG, "compute(), Computation failed.", ex);
		}
		finally
		{
			mData.endUpdate();
		}
	}

	/**
	 * Clears the flag and resets the context before each call. Any exception turns into null, so
	 * only that level is skipped for the bar and the other levels are still computed.
	 */
	private Double executePPFunction(final PPFunc func, final PPContext ctx, final String identity,
			final ReturnFlag remove)
	{
		remove.unset();

		try
		{
			ctx.reset();

			return func.compute(ctx);
		}
		catch (final Exception ex)
		{

		}

		return null;
	}

	/**
	 * Each field pulls its level out of a PPValue by linear search and yields null when the point
	 * lacks it. Its formatter falls back to Double.toString if price formatting throws. The PP
	 * field is the only one passing true as the first flag.
	 */
	@Override
	public DataDefinition getDataDefinition()
	{
		if (mDataDef == null)
		{
			mDataDef = new DataDefinition("PP");

			mDataDef.addField(new DataField("R4", (d) -> {
				if (d instanceof PPValue)
				{
					final PPValue pp = (PPValue) d;

					for (final PivotPoint p : pp.LineValues)
					{
						if (p.Line == PPLine.R4)
						{
							return p.Value;
						}
					}
				}

				return null;
			}, (v) -> {
				try
				{
					return PriceFormat.convertPriceToDisplayFormat(v, mSeries.getArgs().Market);
				}
				catch (final Exception ex)
				{
					Log.e("PP.DD", "getFormattedValue(), Error.", ex);

					return Double.toString(v);
				}
			}, false, true));

			mDataDef.addField(new DataField("R3", (d) -> {
				if (d instanceof PPValue)
				{
					final PPValue pp = (PPValue) d;

					for (final PivotPoint p : pp.LineValues)
					{
						if (p.Line == PPLine.R3)
						{
							return p.Value;
						}
					}
				}

				return null;
			}, (v) -> {
				try
				{
					return PriceFormat.convertPriceToDisplayFormat(v, mSeries.getArgs().Market);
				}
				catch (final Exception ex)
				{
					Log.e("PP.DD", "getFormattedValue(), Error.", ex);

					return Double.toString(v);
				}
			}, false, true));

			mDataDef.addField(new DataField("R2", (d) -> {
				if (d instanceof PPValue)
				{
					final PPValue pp = (PPValue) d;

					for (final PivotPoint p : pp.LineValues)
					{
						if (p.Line == PPLine.R2)
						{
							return p.Value;
						}
					}
				}

				return null;
			}, (v) -> {
				try
				{
					return PriceFormat.convertPriceToDisplayFormat(v, mSeries.getArgs().Market);
				}
				catch (final Exception ex)
				{
					Log.e("PP.DD", "getFormattedValue(), Error.", ex);

					return Double.toString(v);
				}
			}, false, true));

			mDataDef.addField(new DataField("R1", (d) -> {
				if (d instanceof PPValue)
				{
					final PPValue pp = (PPValue) d;

					for (final PivotPoint p : pp.LineValues)
					{
						if (p.Line == PPLine.R1)
						{
							return p.Value;
						}
					}
				}

				return null;
			}, (v) -> {
				try
				{
					return PriceFormat.convertPriceToDisplayFormat(v, mSeries.getArgs().Market);
				}
				catch (final Exception ex)
				{
					Log.e("PP.DD", "getFormattedValue(), Error.", ex);

					return Double.toString(v);
				}
			}, false, true));

			mDataDef.addField(new DataField("PP", (d) -> {
				if (d instanceof PPValue)
				{
					final PPValue pp = (PPValue) d;

					for (final PivotPoint p : pp.LineValues)
					{
						if (p.Line == PPLine.PP)
						{
							return p.Value;
						}
					}
				}

				return null;
			}, (v) -> {
				try
				{
					return PriceFormat.convertPriceToDisplayFormat(v, mSeries.getArgs().Market);
				}
				catch (final Exception ex)
				{
					Log.e("PP.DD", "getFormattedValue(), Error.", ex);

					return Double.toString(v);
				}
			}, true, true));

			mDataDef.addField(new DataField("S1", (d) -> {
				if (d instanceof PPValue)
				{
					final PPValue pp = (PPValue) d;

					for (final PivotPoint p : pp.LineValues)
					{
						if (p.Line == PPLine.S1)
						{
							return p.Value;
						}
					}
				}

				return null;
			}, (v) -> {
				try
				{
					return PriceFormat.convertPriceToDisplayFormat(v, mSeries.getArgs().Market);
				}
				catch (final Exception ex)
				{
					Log.e("PP.DD", "getFormattedValue(), Error.", ex);

					return Double.toString(v);
				}
			}, false, true));

			mDataDef.addField(new DataField("S2", (d) -> {
				if (d instanceof PPValue)
				{
					final PPValue pp = (PPValue) d;

					for (final PivotPoint p : pp.LineValues)
					{
						if (p.Line == PPLine.S2)
						{
							return p.Value;
						}
					}
				}

				return null;
			}, (v) -> {
				try
				{
					return PriceFormat.convertPriceToDisplayFormat(v, mSeries.getArgs().Market);
				}
				catch (final Exception ex)
				{
					Log.e("PP.DD", "getFormattedValue(), Error.", ex);

					return Double.toString(v);
				}
			}, false, true));

			mDataDef.addField(new DataField("S3", (d) -> {
				if (d instanceof PPValue)
				{
					final PPValue pp = (PPValue) d;

					for (final PivotPoint p : pp.LineValues)
					{
						if (p.Line == PPLine.S3)
						{
							return p.Value;
						}
					}
				}

				return null;
			}, (v) -> {
				try
				{
					return PriceFormat.convertPriceToDisplayFormat(v, mSeries.getArgs().Market);
				}
				catch (final Exception ex)
				{
					Log.e("PP.DD", "getFormattedValue(), Error.", ex);

					return Double.toString(v);
				}
			}, false, true));

			mDataDef.addField(new DataField("S4", (d) -> {
				if (d instanceof PPValue)
				{
					final PPValue pp = (PPValue) d;

					for (final PivotPoint p : pp.LineValues)
					{
						if (p.Line == PPLine.S4)
						{
							return p.Value;
						}
					}
				}

				return null;
			}, (v) -> {
				try
				{
					return PriceFormat.convertPriceToDisplayFormat(v, mSeries.getArgs().Market);
				}
				catch (final Exception ex)
				{
					Log.e("PP.DD", "getFormattedValue(), Error.", ex);

					return Double.toString(v);
				}
			}, false, true));
		}

		return mDataDef;
	}

	/**
	 * Returns the live output series, not a copy.
	 */
	@Override
	public IDataSource getDataSource()
	{
		return mData;
	}

	/**
	 * One computed bar: its timestamp, the levels produced, and DataIndex, the bar's index in the
	 * input series that update resumes from.
	 */
	public static class PPValue implements IDataPointValue
	{
		public final NDateTime Time;

		public final PivotPoint[] LineValues;

		public final int DataIndex;

		public PPValue(final NDateTime time, final PivotPoint[] values, final int idx)
		{
			Time = time;
			LineValues = values;
			DataIndex = idx;
		}

		/**
		 * Returns PP if present, otherwise the first stored level (e.g. R1 on a bar where the PP
		 * formula failed), otherwise 0 for an empty array.
		 */
		@Override
		public double getValue()
		{
			for (final PivotPoint p : LineValues)
			{
				if (p.Line == PPLine.PP)
				{
					return p.Value;
				}
			}

			if (LineValues.length > 0)
			{
				return LineValues[0].Value;
			}

			return 0;
		}

		@Override
		public NDateTime getTime()
		{
			return Time;
		}
	}

	public static class PivotPoint
	{
		public final PPLine Line;

		public final double Value;

		public PivotPoint(final PPLine line, final double value)
		{
			Line = line;
			Value = value;
		}
	}

	public enum PPLine
	{
		R4, R3, R2, R1, PP, S1, S2, S3, S4,
		MidR4R3, MidR3R2, MidR2R1, MidR1PP, MidPPS1, MidS1S2, MidS2S3, MidS3S4
	}

	/**
	 * value is the numeric id used by get(int), not the ordinal (HLC is 0, Floor is 1). srlevels
	 * equals the highest R/S index setup assigns for each method, e.g. 3 for Floor and 1 for
	 * Demark, except Custom, for which setup assigns none.
	 */
	public static enum PPMethod implements IEnum
	{
		Floor(1, "ppmethod_floor", 3), Woodie(3, "ppmethod_woodie", 4), Camarilla(4, "ppmethod_camarilla", 4),
		Demark(5, "ppmethod_demark", 1), Fibonacci(6, "ppmethod_fibonacci", 3),
		@RequiresRole(UserRole.NotAllowed) HLC(0, "ppmethod_hlc", 1),
		@RequiresRole(UserRole.NotAllowed) Custom(7, "ppmethod_custom", 4);

		/**
		 * Filled once from values(); the ids are distinct, so no entry overwrites another.
		 */
		private static Map<Integer, PPMethod> map = new HashMap<>();

		static
		{
			for (final PPMethod r : PPMethod.values())
			{
				map.put(r.getValue(), r);
			}
		}

		private final int value;

		private final String descr_loc;

		private final int srlevels;

		private PPMethod(final int value, final String description_localization, final int support_resistance_levels)
		{
			this.value = value;
			this.descr_loc = description_localization;
			this.srlevels = support_resistance_levels;
		}

		@Override
		public int getValue()
		{
			return this.value;
		}

		/**
		 * Localizes the key on every call rather than caching the text.
		 */
		@Override
		public String getDescription()
		{
			return Resource.localizeString(this.descr_loc);
		}

		public int getSRLevels()
		{
			return this.srlevels;
		}

		/**
		 * Returns null for an id that no constant uses.
		 */
		public static PPMethod get(final int value)
		{
			return map.get(value);
		}
	}
}
