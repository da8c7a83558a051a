/*
 * Orders data points and bare NDateTime values by time, in one of two fixed directions exposed as
 * ASCENDING and DESCENDING. It also ranks points by distance to a target time for nearest-point
 * lookups in a TreeSetDictionary.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.collections.TreeSetDictionary;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.SortDir;

import java.util.Comparator;

/**
 * Comparer for working with IDataPoint or NDateTime
 */
public class DataPointComparer implements Comparator, TreeSetDictionary.DistanceComparer<IDataPoint, NDateTime>
{
    private final SortDir mSortDir;

    public final static DataPointComparer ASCENDING = new DataPointComparer(SortDir.Ascending);
    public final static DataPointComparer DESCENDING = new DataPointComparer(SortDir.Descending);

    private DataPointComparer(final SortDir sortDir)
    {
        this.mSortDir = sortDir;
    }

    @Override
    public int compare(Object ob1, Object ob2)
    {
        // Either side may be an NDateTime or an IDataPoint, which lets a time-ordered collection
        // of points be searched with a plain time. Anything else, including null, is treated as
        // having no time.
        NDateTime dt1 = null;
        if(ob1 instanceof NDateTime) dt1 = (NDateTime)ob1;
        else if(ob1 instanceof IDataPoint) dt1 = ((IDataPoint)ob1).getTime();

        NDateTime dt2 = null;
        if(ob2 instanceof NDateTime) dt2 = (NDateTime)ob2;
        else if(ob2 instanceof IDataPoint) dt2 = ((IDataPoint)ob2).getTime();

        int result = 0;
        if(dt1 != null && dt2 != null)
        {
            result = dt1.compareTo(dt2);
        }
        else if(dt1 == null && dt2 == null)
        {
            result =  0;
        }
        else
        {
            // In ascending order a side with no time sorts before one with a time, e.g.
            // compare(null, point) is -1. It sorts after once the direction is reversed.
            if(dt1 == null)
            {
                result = -1;
            }
            else if(dt2 == null)
            {
                result = 1;
            }
        }
        // Descending only negates a non-zero result, so ties stay 0.
        if(result != 0 && mSortDir == SortDir.Descending)
        {
            result *= -1;
        }
        return result;
    }

    @Override
    public int compareDistanceTo(NDateTime target, IDataPoint p1, IDataPoint p2)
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
        if(t1 != t2)
        {
            return 1;
        }
        return 0;
    }
}
