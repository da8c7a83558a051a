/*
 * Tracks the highest value of one field and the lowest of another over a trailing window of
 * mPeriods points from a provider's data source, along with their midpoint. It stores one HLAValue
 * per point in its own DataSeries. reCompute clears and rebuilds, and update resumes at the index
 * of the last stored value. getDataDefinition exposes the three results as HIGH, LOW and AVG
 * fields formatted through mValueFormatter.
 */
package com.mitetia.application.chart.studies.computations;

import com.mitetia.Log;
import com.mitetia.application.chart.IValueFormatter;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataProvider;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.datetime.NDateTime;

public class HighLowAvg implements IComputation
{
	private static final String TAG = "HighLowAvg";
	
	// Public Class
	public static class HLAValue implements IDataPointValue
	{
		public HLAValue(NDateTime dateTime, double highest, double lowest, double average, int dataIndex)
		{
			this.Time = dateTime;
			this.Highest = highest;
			this.Lowest = lowest;
			this.Average = average;
			this.DataIndex = dataIndex;
		}

		public final NDateTime Time;
		public final double Highest;
		public final double Lowest;
		public final double Average;
		public final int DataIndex;

		@Override
		public double getValue() { return Average; }
		@Override
		public NDateTime getTime() { return Time; }
	}
	
	// Instance
	private IDataProvider mProvider = null;
	private DataField mField1 = null;
	private DataField mField2 = null;
	private int mPeriods = 10;
	private DataSeries mData = new DataSeries<>();
	/**
	 * Plain Double.toString formatting until setValueFormatter replaces it.
	 */
	private IValueFormatter mValueFormatter = new IValueFormatter()
	{
		@Override
		public String formatValue(double value)
		{
			return Double.toString(value);
		}
	};
	
	/**
	 * Public Constructor
	 */
	public HighLowAvg(IDataProvider dataProvider, DataField field1, DataField field2, int periods, int type)
	{
		mProvider = dataProvider;
		mField1 = field1;
		mField2 = field2;
		mPeriods = periods;
		// type is not used
	}
	
	public HighLowAvg(IDataProvider dataProvider, DataField fieldA, DataField fieldB, int periods, int type, DataSeries series)
	{
		this(dataProvider, fieldA, fieldB, periods, type);
		mData = series;
	}
	
	/**
	 * Dropping the cached definition makes the next getDataDefinition build it again.
	 */
	public void setValueFormatter(IValueFormatter formatter)
	{
		mValueFormatter = formatter;
		mDataDef = null;
	}
	
	/**
	 * Create points from current data source.
	 */
	@Override
	public void reCompute()
	{
		mData.clear();
		compute(null);
	}
	
	/**
	 * Update current points from source.
	 */
	@Override
	public void update()
	{
		// Nothing stored means a full run; otherwise the run resumes at the last value's source
		// index, so that point and all newer ones are computed again.
		if (mData.getCount() == 0)
			compute(null);
		else
			compute((HLAValue) mData.getLast());
	}
	
	@Override
	public void reset()
	{
		mData.clear();
	}
	
	/**
	 * Compute high/low average.
	 */
	private void compute(HLAValue from)
	{
		// An empty source returns before beginUpdate, leaving stored values untouched.
		IDataSource source = mProvider.getDataSource();
		if (source.getCount() == 0)
			return;
		
		int startIndex = 0;
		if (from != null)
			startIndex = from.DataIndex;
		
		mData.beginUpdate();
		try
		{
			for (int i = startIndex, size = source.getCount(); i < size; i++)
			{
				// The window needs mPeriods points, so the first value lands at index mPeriods -
				// 1; with mPeriods of 1 or less, each point uses only its own values.
				if (i >= mPeriods - 1)
				{
					IDataPoint dp1 = source.get(i);
					double highestValue = mField1.getDataPointValue(dp1);
					double lowestValue = mField2.getDataPointValue(dp1);
					
					// Rescans the mPeriods - 1 earlier points for every index: with mPeriods 3,
					// first-field values 5, 7, 6 and second-field values 4, 3, 5 give highest 7,
					// lowest 3 and average 5.
					for (int j = 1; j < mPeriods; j++)
					{
						IDataPoint dp2 = source.get(i - j);
						double value1 = mField1.getDataPointValue(dp2);
						double value2 = mField2.getDataPointValue(dp2);
						
						if (value1 > highestValue)
							highestValue = value1;
						
						if (value2 < lowestValue)
							lowestValue = value2;
					}
					
					double average = (highestValue + lowestValue) / 2;
					mData.addDataPoint(new HLAValue(dp1.getTime(), highestValue, lowestValue, average, i));
				}
			}
		}
		catch (Exception ex)
		{
			// The exception stops the loop; values already added stay, and endUpdate still runs.
			Log.e(TAG, "Computation failed.", ex);
		}
		finally
		{
			mData.endUpdate();
		}
	}
	
	private DataDefinition mDataDef = null;
	
	@Override
	public DataDefinition getDataDefinition()
	{
		// Built once and cached; each formatter reads mValueFormatter at format time, and only AVG
		// passes true as the first flag.
		if (mDataDef == null)
		{
    		mDataDef = new DataDefinition(TAG);
    		DataField df1 = new DataField("HIGH", new DataField.DataFieldReader()
			{
				@Override
                public Double getFieldValue(IDataPoint dataPoint)
				{
					if (dataPoint instanceof HLAValue)
					{
						HLAValue hla = (HLAValue) dataPoint;
						return hla.Highest;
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
					return mValueFormatter.formatValue(value);
				}
			}, false, false);
    		mDataDef.addField(df1);
    		
    		DataField df2 = new DataField("LOW", new DataField.DataFieldReader()
			{
				@Override
                public Double getFieldValue(IDataPoint dataPoint)
				{
					if (dataPoint instanceof HLAValue)
					{
						HLAValue hla = (HLAValue) dataPoint;
						return hla.Lowest;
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
					return mValueFormatter.formatValue(value);
				}
			}, false, false);
    		mDataDef.addField(df2);
    		
    		DataField df3 = new DataField("AVG", new DataField.DataFieldReader()
			{
				@Override
                public Double getFieldValue(IDataPoint dataPoint)
				{
					if (dataPoint instanceof HLAValue)
					{
						HLAValue hla = (HLAValue) dataPoint;
						return hla.Average;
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
					return mValueFormatter.formatValue(value);
				}
			}, true, false);
    		mDataDef.addField(df3);
		}
		
		return mDataDef;
	}

	@Override
	public IDataSource getDataSource()
	{
		return mData;		
	}
}
