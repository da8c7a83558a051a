/*
 * Computes a historical volatility series from the bars of a BarDataSeries, using one of five
 * estimators chosen by HVMethod. It writes one HVValue per bar into the DataSeries that
 * getDataSource exposes. The constructor fixes an annualization factor from the bar interval.
 * reCompute clears and rebuilds, while update drops stored values later than the series' base
 * point and resumes from the last one. Each estimator keeps a rolling sum of per-bar terms over
 * mPeriods bars, adding the newest term and subtracting the oldest, and saves that sum as it stood
 * before each bar so a later run can pick up there.
 */
package com.mitetia.application.chart.studies.computations;

import com.mitetia.Log;
import com.mitetia.Resource;
import com.mitetia.application.chart.BarInterval;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.configuration.IEnum;
import com.mitetia.datetime.NDateTime;
import com.mitetia.datetime.NTimeSpan;

import java.util.HashMap;
import java.util.Map;

public class HV implements IComputation
{
	private static final String TAG = "HV";
	
	/**
	 * Estimator choice; the integer value is the key get looks up, and the string is a resource
	 * key localized for display.
	 */
	public enum HVMethod implements IEnum
	{
		StdDev(0, "hvolmethod_stddev"),
		Parkinson(1, "hvolmethod_parkinson"),
		GarmanKlass(2, "hvolmethod_garmanklass"),
		GarmanKlassYangZhang(3, "hvolmethod_garmanklassyangzhang"),
		RogersSatchell(4, "hvolmethod_rogerssatchell");

        HVMethod(int value, String strId)
		{
            this.value = value;
			this.descr_loc = strId;
        }
		
		private final int value;
		private final String descr_loc;
    	
        /**
         * Get enum value.
         */
        @Override
		public int getValue()
		{
        	return value;
        }
        
        /**
         * Get display name for enum.
         */
        @Override
		public String getDescription()
		{
			return Resource.localizeString(descr_loc);
        }
        
        /**
         * Filled once in the static block below; get returns null for a number no constant
         * carries, such as 5.
         */
        private static Map<Integer, HVMethod> map = new HashMap<>();
		static
		{
			for (HVMethod val : HVMethod.values()) map.put(val.getValue(), val);
		}
		
		/**
		 * Get enum based on it's value.
		 */ 
		public static HVMethod get(int value)
		{
			return map.get(value);
		}
    }
	
	/**
	 * One computed point: Acc is the rolling sum as it stood before this bar's term was added, and
	 * DataIndex is the bar's index in the source series, which together let compute restart at
	 * this bar.
	 */
	public static class HVValue implements IDataPointValue
	{
		public HVValue(NDateTime dateTime, double hv, double acc, int dataIndex)
		{
			this.Time = dateTime;
			this.HV = hv;
			this.Acc = acc;
			this.DataIndex = dataIndex;
		}
		
		public final NDateTime Time;
		public final double HV;
		public final double Acc;
		
		public final int DataIndex;

		@Override
		public double getValue() { return HV; }
		@Override
		public NDateTime getTime() { return Time; }
	}

	public HV(BarDataSeries series, HVMethod method, MAPriceType priceType, int periods, BarInterval interval)
	{
		this(series, method, priceType, periods, interval, new DataSeries<HVValue>());
	}

	/**
	 * mAF turns a per-bar volatility into a yearly one as the square root of mTP, the number of
	 * bars per year. Daily bars of Period 1 give mTP 252 and mAF about 15.87; weekly bars of
	 * Period 2 give mTP 26 and mAF about 5.10.
	 */
	public HV(BarDataSeries series, HVMethod method, MAPriceType priceType, int periods, BarInterval interval, DataSeries<HVValue> data)
	{
		mSeries = series;
		mData = data;
		mPeriods = periods;
		mHVMethod = method;
		mPriceType = priceType;
		
		switch (interval.Interval)
		{
    		// Bars not tied to time, and yearly bars, get no scaling: both factors are 1.
    		case Tick:
    		case TickRange:
    		case Volume:
    			mTP = 1.0;
    			mAF = 1.0;
    			break;
    		case Day:
    			mAF = Math.sqrt(mTP = 252.0 / interval.Period);
    			break;
    		case Week:
    			mAF = Math.sqrt(mTP = 52.0 / interval.Period);
    			break;
    		case Month:
    			mAF = Math.sqrt(mTP = 12.0 / interval.Period);
    			break;
    		case Year:
    			mTP = 1.0;
    			mAF = 1.0;
    			break;
    		// If intervalsBetween reports 24 intervals for one day, mTP is 6048 and mAF about
    		// 77.77.
    		default:
    			// Intraday intervals: number of bars in one day times trading days per year
    			mAF = Math.sqrt(mTP = interval.intervalsBetween(NDateTime.today(), NDateTime.today().AddDays(1.0), NTimeSpan.Zero) * 252.0);
    			break;
		}
	}
	
	@Override
	public void reCompute()
	{
		mData.clear();
		// Clearing first matters, because compute(null) starts again at bar 1 with an empty sum
		// and adds points from there.
		compute(null);
	}

	@Override
	public void update()
	{
		if (mData.getCount() == 0)
		{
			compute(null);
		}
		else
		{
    		HVValue lastHV = null;

    		IBarDataPoint baseDataPoint = mSeries.baseDataPoint;
    		// Stored values whose time is after the base data point's time are removed from the
    		// end, so the run resumes at the newest value not past it; if none is left the run
    		// starts from bar 1, and without a base point the last stored value is used as is.
    		if (baseDataPoint != null)
    		{
        		HVValue candidateHV = mData.getLast();
        		while (candidateHV != null && candidateHV.Time.compareTo(baseDataPoint.getTime()) > 0)
        		{
        			mData.removeDataPoint(candidateHV);
        			candidateHV = mData.getLast();
        		}
        		lastHV = mData.getLast();
    		}

    		if (lastHV == null) lastHV = mData.getLast();
    		
    		// Restarting at lastHV.DataIndex with lastHV.Acc reproduces the state at the start of
    		// that bar, so that bar and every later one are computed again from current bar data.
    		compute(lastHV);
		}
	}

	@Override
	public void reset()
	{
		mData.clear();
	}
	
	/**
	 * from is null for a run from the first bar, otherwise the stored value to resume at.
	 */
	private void compute(HVValue from)
	{
		switch (mHVMethod)
		{
		case StdDev:
			computeStdDev(from);
			break;
		case Parkinson:
			computeParkinson(from);
			break;
		case GarmanKlass:
			computeGarmanKlass(from);
			break;
		case GarmanKlassYangZhang:
			computeGarmanKlassYangZhang(from);
			break;
		case RogersSatchell:
			computeRogersSatchell(from);
			break;
		default:
			break;
		}
	}
	
	private void computeStdDev(HVValue from)
	{
		// Starts at bar 1 because each term compares a bar with the one before it.
		int startIndex = 1;
		double acc = 0;
		if (from != null)
		{
			startIndex = from.DataIndex;
			acc = from.Acc;
		}
		
		// beginUpdate is paired with endUpdate in the finally block, which runs even when an
		// exception ends the loop early; values added before the exception stay.
		mData.beginUpdate();
		try
		{
			for (int i = startIndex; i < mSeries.getCount(); i++)
			{
				IBarDataPoint point1 = mSeries.get(i);
				IBarDataPoint point2 = mSeries.get(i - 1);
	
				double lastPrice = getBarPrice(point1, mPriceType);
				double prevPrice = getBarPrice(point2, mPriceType);
	
				double change = ComputeChange(lastPrice, prevPrice);
				acc += change;
	
				// The first value appears at i == mPeriods, once acc holds the changes of bars 1
				// to mPeriods; before that only the sum grows.
				if (i >= mPeriods)
				{
					// avg is the mean change over bars i-mPeriods+1..i; the inner loop recomputes
					// each of those changes to get the sample variance, dividing by mPeriods - 1.
					// With mPeriods of 1, stdDev stays 0.
					double avg = acc / mPeriods;
					double stdDev = 0;
	
					if (mPeriods > 1)
					{
						double sumChargedDiferences = 0;

						for (int j = 0; j < mPeriods; j++)
						{
							IBarDataPoint point_j1 = mSeries.get(i - j);
							IBarDataPoint point_j2 = mSeries.get(i - j - 1);
							double priceJ = getBarPrice(point_j1, mPriceType);
							double priceJT = getBarPrice(point_j2, mPriceType);

							double changeJ = ComputeChange(priceJ, priceJT);
							sumChargedDiferences += Math.pow(changeJ - avg, 2);
						}
						
						stdDev = Math.sqrt(sumChargedDiferences / (mPeriods - 1));
					}
	
					// Reported as a percentage: stdDev 0.01 on daily bars of Period 1 gives 0.01 *
					// 100 * 15.87 ≈ 15.87. The range-based estimators below are not multiplied by
					// 100.
					double HV = stdDev * 100 * mAF;
	
					// acc - change is the sum before this bar, matching the state a resumed run
					// starts with at index i.
					mData.addDataPoint(new HVValue(point1.getTime(), HV, acc - change, i));
	
					// Drops the oldest change so acc holds mPeriods - 1 changes, ready for the
					// next bar's change to complete the window.
					IBarDataPoint point_1 = mSeries.get((i - mPeriods + 1));
					IBarDataPoint point_0 = mSeries.get((i - mPeriods + 1) - 1);
					double priceT = getBarPrice(point_1, mPriceType);
					double priceT1 = getBarPrice(point_0, mPriceType);
	
					acc -= ComputeChange(priceT, priceT1);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "computeStdDev(), Computation failed.", e);
		}
		finally
		{
			mData.endUpdate();
		}
	}
	
	/**
	 * Weighted counts the close twice: high 12, low 8 and close 11 give (12 + 8 + 11 + 11) / 4 =
	 * 10.5. A null or unlisted type falls back to the close.
	 */
	private static double getBarPrice(IBarDataPoint point, MAPriceType type)
	{
		if (type == MAPriceType.Opening) return point.getOpen();
		if (type == MAPriceType.High) return point.getHigh();
		if (type == MAPriceType.Low) return point.getLow();
		if (type == MAPriceType.Closing) return point.getClose();
		if (type == MAPriceType.Average) return (point.getHigh() + point.getLow()) / 2d;
		if (type == MAPriceType.Typical) return (point.getHigh() + point.getLow() + point.getClose()) / 3d;
		if (type == MAPriceType.Weighted) return (point.getHigh() + point.getLow() + point.getClose() + point.getClose()) / 4d;
		
		return point.getClose();
	}
	
	private void computeParkinson(HVValue from)
	{
		// With mPeriods 20, N is 1 / (80 * ln 2) ≈ 0.01803, so the result is mAF * sqrt(N * sum of
		// squared log ranges). Bar 0 never enters the sum because the loop starts at 1.
		double N = 1.0 / (4 * mPeriods * Math.log(2));
		double acc = 0;
		int startIndex = 1;
		if (from != null)
		{
			startIndex = from.DataIndex;
			acc = from.Acc;
		}
		
		mData.beginUpdate();
		try
		{
			for (int i = startIndex; i < mSeries.getCount(); i++)
			{
				IBarDataPoint point_i = mSeries.get(i);

				// A zero low gives an infinite term rather than an exception, since double
				// division and Math.log do not throw.
				double change = Math.pow(Math.log(point_i.getHigh() / point_i.getLow()), 2);
				acc += change;

				if (i >= mPeriods)
				{
					double hv = mAF * Math.sqrt(acc * N);

					mData.addDataPoint(new HVValue(point_i.getTime(), hv, acc - change, i));

					IBarDataPoint point_begin = mSeries.get((i - mPeriods + 1));
					acc -= Math.pow(Math.log(point_begin.getHigh() / point_begin.getLow()), 2);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "computeParkinson(), Computation failed.", e);
		}
		finally
		{
			mData.endUpdate();
		}
	}
	
	private void computeRogersSatchell(HVValue from)
	{
		double N = 1.0 / mPeriods;
		double acc = 0;
		
		int startIndex = 1;
		if (from != null)
		{
			startIndex = from.DataIndex;
			acc = from.Acc;
		}
		
		mData.beginUpdate();
		try
		{
			for (int i = startIndex; i < mSeries.getCount(); i++)
			{
				IBarDataPoint point_i = mSeries.get(i);

				// When low <= open, close <= high, both logs in each product share a sign, so
				// every term is zero or positive and the sum under the root stays non-negative.
				double change = Math.log(point_i.getHigh() / point_i.getClose()) * Math.log(point_i.getHigh() / point_i.getOpen())
						+ Math.log(point_i.getLow() / point_i.getClose()) * Math.log(point_i.getLow() / point_i.getOpen());
				acc += change;

				if (i >= mPeriods)
				{
					double hv = mAF * Math.sqrt(acc * N);

					mData.addDataPoint(new HVValue(point_i.getTime(), hv, acc - change, i));

					IBarDataPoint point_begin = mSeries.get((i - mPeriods + 1));

					acc -= Math.log(point_begin.getHigh() / point_begin.getClose()) * Math.log(point_begin.getHigh() / point_begin.getOpen())
							+ Math.log(point_begin.getLow() / point_begin.getClose())
							* Math.log(point_begin.getLow() / point_begin.getOpen());
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "computeRogersSatchell(), Computation failed.", e);
		}
		finally
		{
			mData.endUpdate();
		}
	}
	
	private void computeGarmanKlass(HVValue from)
	{
		double N = 1.0 / mPeriods;
		double acc = 0;
		int startIndex = 1;
		
		if (from != null)
		{
			startIndex = from.DataIndex;
			acc = from.Acc;
		}
		
		mData.beginUpdate();
		try
		{
			for (int i = startIndex; i < mSeries.getCount(); i++)
			{
				IBarDataPoint point_i = mSeries.get(i);
				IBarDataPoint point_prev = mSeries.get(i - 1);
	
				double lastClose = point_prev.getClose();
				
				double high = point_i.getHigh();
				double low = point_i.getLow();
				double close = point_i.getClose();
	
				// Uses the previous bar's close, so the term for bar i depends on bar i-1; the
				// removal below rebuilds the oldest term with that bar's own previous close.
				double change = 0.511 * Math.pow(Math.log(high / low), 2) - 0.019 * Math.log(close / lastClose)
						* Math.log((high * low) / Math.pow(lastClose, 2)) - 2
						* Math.log(high / lastClose) * Math.log(low / lastClose);
				acc += change;
	
				if (i >= mPeriods)
				{
					double hv = mAF * Math.sqrt(acc * N);
	
					mData.addDataPoint(new HVValue(point_i.getTime(), hv, acc - change, i));
	
					IBarDataPoint point_begin = mSeries.get((i - mPeriods + 1));
					IBarDataPoint point_prev2 = mSeries.get((i - mPeriods + 1) - 1);
	
					lastClose = point_prev2.getClose();
					high = point_begin.getHigh();
					low = point_begin.getLow();
					close = point_begin.getClose();
	
					acc -= 0.511 * Math.pow(Math.log(high / low), 2)
						- 0.019 * Math.log(close / lastClose) * Math.log((high * low) / Math.pow(lastClose, 2))
						- 2 * Math.log(high / lastClose) * Math.log(low / lastClose);
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "computeGarmanKlass(), Computation failed.", e);
		}
		finally
		{
			mData.endUpdate();
		}
	}
	
	private void computeGarmanKlassYangZhang(HVValue from)
	{
		double N = 1.0 / mPeriods;
		double acc = 0;
		int startIndex = 1;
		
		if (from != null)
		{
			startIndex = from.DataIndex;
			acc = from.Acc;
		}
		
		mData.beginUpdate();
		try
		{
			for (int i = startIndex; i < mSeries.getCount(); i++)
			{
				IBarDataPoint point_i = mSeries.get(i);
				IBarDataPoint point_prev = mSeries.get(i - 1);
	
				double open = point_i.getOpen();
				double high = point_i.getHigh();
				double low = point_i.getLow();
				double close = point_i.getClose();
	
				// The squared log gap from the previous close to this open, plus 0.5 times the
				// squared log range, minus (2 ln 2 - 1) ≈ 0.386 times the squared open-to-close
				// log return.
				double change = Math.pow(Math.log(open / point_prev.getClose()), 2)
						+ 0.5 * Math.pow(Math.log(high / low), 2)
						- (2 * Math.log(2) - 1) * Math.pow(Math.log(close / open), 2);
	
				acc += change;
	
				if (i >= mPeriods)
				{
					double hv = mAF * Math.sqrt(acc * N);
	
					mData.addDataPoint(new HVValue(point_i.getTime(), hv, acc - change, i));
	
					IBarDataPoint point_begin = mSeries.get((i - mPeriods + 1));
					IBarDataPoint point_prev2 = mSeries.get((i - mPeriods + 1) - 1);
	
					open = point_begin.getOpen();
					high = point_begin.getHigh();
					low = point_begin.getLow();
					close = point_begin.getClose();
	
					// Must mirror the term added above exactly, or acc would drift from the true
					// window sum over later bars.
					acc -= Math.pow(Math.log(open / point_prev2.getClose()), 2)
						+ 0.5 * Math.pow(Math.log(high / low), 2) - (2 * Math.log(2) - 1)
						* Math.pow(Math.log(close / open), 2); 
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "computeGarmanKlassYangZhang(), Computation failed.", e);
		}
		finally
		{
			mData.endUpdate();
		}
	}

	private final BarDataSeries mSeries;
	private final DataSeries<HVValue> mData;
	private final int mPeriods;
	private final double mAF;
	private final double mTP;
	private final HVMethod mHVMethod;
	private final MAPriceType mPriceType;
	private final boolean mAnnualize = true;
	
	private DataDefinition mDataDef = null;
	
	/**
	 * Builds a new definition on each call and keeps it in mDataDef. Its single HV field reads
	 * HVValue.HV, gives null for other points and formats with two decimals in the default locale.
	 */
	@Override
	public DataDefinition getDataDefinition()
	{
		mDataDef = new DataDefinition(TAG);
		DataField df = new DataField("HV", new DataField.DataFieldReader()
		{
			@Override
			public Double getFieldValue(IDataPoint dataPoint)
			{
				if (dataPoint instanceof HVValue)
				{
					HVValue hv = (HVValue) dataPoint;
					return hv.HV;
				}
				else
				{
					return null;
				}
			}
		}, new DataField.DataFieldFormatter()
		{
			@Override
			public String getFormattedValue(double value)
			{
				return String.format("%.2f", value);
			}
		}, true, false);
		mDataDef.addField(df);
		
		return mDataDef;
	}

	@Override
	public IDataSource getDataSource()
	{
		return mData;
	}
	
	/**
	 * Previous price minus latest, over the latest: latest 100 and previous 98 give -0.02. The
	 * sign does not affect the standard deviation, since deviations from the mean are squared.
	 */
	private static double ComputeChange(double lastPrice, double prevPrice)
	{
		return (prevPrice - lastPrice) / lastPrice;
	}
}
