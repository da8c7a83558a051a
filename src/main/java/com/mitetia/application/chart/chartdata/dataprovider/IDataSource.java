/*
 * Read-only lookup over data points: count, time range, first and last, by index, by exact or
 * nearby time, and the points within a time range.
 */
package com.mitetia.application.chart.chartdata.dataprovider;

import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

public interface IDataSource<T extends IDataPoint> extends Iterable<T>
{
	int getCount();

	Range<NDateTime> getTimeRange();

	T getFirst();

	T getLast();

	T get(NDateTime time);

	T getNearestTo(NDateTime time);

	T getNext(NDateTime time);

	T getPreceeding(NDateTime time);

	T get(int idx);

	Iterable<T> getPointsBetween(Range<NDateTime> range, RangeType rangeType);

	T getNearestGreater(NDateTime time);

	T getNearestSmaller(NDateTime time);
}
