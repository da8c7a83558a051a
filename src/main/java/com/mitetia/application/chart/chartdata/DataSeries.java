/*
 * Stores points in a TreeSetDictionary kept in ascending time order by
 * DataPointComparer.ASCENDING. The series serves them as an IDataSource: by index, by exact time,
 * by neighbour and by nearest time. Value and time ranges are computed from the stored points on
 * each call rather than cached, so they reflect every earlier add, remove and clear.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.collections.TreeSetDictionary;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

import java.util.Iterator;

/**
 * Collection of IDataPointValue by DateTime
 */
public class DataSeries<T extends IDataPointValue> implements IDataSource<T>
{
    private final String Description;
    private TreeSetDictionary<T,NDateTime> mData;

    private int mBeginUpdateCounter = 0;
    private boolean mDestroyed = false;

    public DataSeries()
    {
        Description = "";
        mData = new TreeSetDictionary<T, NDateTime>(DataPointComparer.ASCENDING);
    }

    public DataSeries(final String description)
    {
        Description = description;
        mData = new TreeSetDictionary<T, NDateTime>(DataPointComparer.ASCENDING);
    }

    public void beginUpdate()
    {
        ++mBeginUpdateCounter;
    }

    public void endUpdate()
    {
        --mBeginUpdateCounter;
    }

    public void addDataPoint(final T dataPoint)
    {
        mData.add(dataPoint);
    }

    public void removeDataPoint(final T dataPoint)
    {
        mData.remove(dataPoint);
    }

    public void clear()
    {
        mData.clear();
    }

    public boolean isEmpty()
    {
        return mData.size() == 0;
    }

    /**
     * Example: points valued 5, 9 and 3 inside the enclosed time range expand an empty range to
     * 3..9. An empty time range or an empty series returns Range.empty() without touching the
     * data.
     */
    public Range<Double> getValueRange(final Range<NDateTime> timeRange)
    {
        Range<Double> range = Range.empty();

        if(!timeRange.isEmpty() && mData.size() != 0)
        {
            Iterator<T> it = mData.getValuesBetween(timeRange.start(), timeRange.end(), RangeType.Enclosed);
            while(it.hasNext())
            {
                T point = it.next();
                range = range.expanded(point.getValue());
            }
        }

        return range;
    }

    @Override
    public int getCount()
    {
        return mData.size();
    }

    @Override
    public T get(int index)
    {
        return mData.get(index);
    }

    @Override
    public T get(final NDateTime time)
    {
        return mData.get(time);
    }

    @Override
    public Range<NDateTime> getTimeRange()
    {
        // Because the set is ordered by time, the first and last points bound the whole series.
        // With no points, the empty range is returned and first() and last() are never called.
        if(mData.size() > 0)
        {
            return Range.of(getFirst().getTime(), getLast().getTime());
        }
        return Range.empty();
    }

    @Override
    public T getFirst()
    {
        return mData.first();
    }

    @Override
    public T getLast()
    {
        return mData.last();
    }

    @Override
    public T getNext(NDateTime value)
    {
        return mData.getNext(value);
    }

    @Override
    public T getPreceeding(NDateTime time)
    {
        return mData.getPrevious(time);
    }

    @Override
    public T getNearestTo(NDateTime time)
    {
        // Nearest uses mDistanceComparer below, which measures absolute distance in ticks rather
        // than the time order the set is sorted by.
        return mData.nearest(time, mDistanceComparer);
    }

    @Override
    public T getNearestGreater(NDateTime time)
    {
        return mData.nearestGreater(time);
    }

    @Override
    public T getNearestSmaller(NDateTime time)
    {
        return mData.nearestSmaller(time);
    }

    @Override
    public Iterable<T> getPointsBetween(final Range<NDateTime> range, final RangeType expectedInclusion)
    {
        // Returns a lazy view: each iterator() call runs a fresh getValuesBetween query, so the
        // Iterable can be reused and sees points added after it was created.
        return new Iterable<T>()
        {
            @Override
            public Iterator<T> iterator()
            {
                return mData.getValuesBetween(range.start(), range.end(), expectedInclusion);
            }
        };
    }

    @Override
    public Iterator<T> iterator()
    {
        return mData.iterator();
    }

    /**
     * Example: for a target at 100 ticks, points at 90 and 115 give distances 10 and 15, so -1
     * marks the first as closer. Equal distances on either side, such as 90 and 110, return 0.
     */
    private final TreeSetDictionary.DistanceComparer<T,NDateTime> mDistanceComparer = new TreeSetDictionary.DistanceComparer<T, NDateTime>()
    {
        @Override
        public int compareDistanceTo(NDateTime target, T p1, T p2)
        {
            long micros = target.getTicks();
            long t1 = p1.getTime().getTicks();
            long t2 = p2.getTime().getTicks();

            long delta1 = Math.abs(micros - t1);
            long delta2 = Math.abs(micros - t2);

            if(delta1 < delta2)
            {
                return -1;
            }
            if(delta1 > delta2)
            {
                return 1;
            }
            return 0;
        }
    };

}
