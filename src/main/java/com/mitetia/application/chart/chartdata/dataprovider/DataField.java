/*
 * Pairs a field name with a reader that pulls a value from a data point and a formatter that turns
 * a double into text, plus primary and tick-price flags that callers read.
 */
package com.mitetia.application.chart.chartdata.dataprovider;

import com.mitetia.application.chart.chartdata.IDataPoint;

public class DataField
{
	public interface DataFieldReader
	{
		Double getFieldValue(IDataPoint dataPoint);
	}

	public interface DataFieldFormatter
	{
		String getFormattedValue(double value);
	}

	private final String mName;
	private final DataFieldReader mFieldReader;
	private final DataFieldFormatter mFieldFormatter;
	private final boolean mIsPrimary;
	private final boolean mIsTickPrice;

	public DataField(String name, DataFieldReader fieldReader, DataFieldFormatter fieldFormatter,
					 boolean isPrimary, boolean isTickPrice)
	{
		mName = name;
		mFieldReader = fieldReader;
		mFieldFormatter = fieldFormatter;
		mIsPrimary = isPrimary;
		mIsTickPrice = isTickPrice;
	}

	public String getName()
	{
		return mName;
	}

	/**
	 * Returns the reader's boxed Double unchanged.
	 */
	public Double getDataPointValue(IDataPoint dataPoint)
	{
		return mFieldReader.getFieldValue(dataPoint);
	}

	public String getFormattedDataPointValue(IDataPoint dataPoint)
	{
		// The reader's Double is unboxed for the formatter, so a null reading throws
		// NullPointerException here.
		return mFieldFormatter.getFormattedValue(mFieldReader.getFieldValue(dataPoint));
	}

	public String getFormattedValue(double value)
	{
		return mFieldFormatter.getFormattedValue(value);
	}

	public boolean isPrimary()
	{
		return mIsPrimary;
	}

	public boolean isTickPrice()
	{
		return mIsTickPrice;
	}

}
