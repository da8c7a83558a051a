/*
 * Pairs a fixed timestamp with a mutable value and orders points by time alone, so two points at
 * the same time compare as equal whatever their values.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.datetime.NDateTime;

public class DataPoint implements IDataPointValue, Comparable<DataPoint>
{
    public final NDateTime Time;
    public double Value;

    public DataPoint(final NDateTime time, final double value)
    {
        this.Time = time;
        this.Value = value;
    }

    @Override
    public NDateTime getTime()
    {
        return Time;
    }

    @Override
    public double getValue()
    {
        return Value;
    }

    @Override
    public int compareTo(DataPoint other)
    {
        // A null other gives -1, placing this point before null.
        return other == null ? -1 : Time.compareTo(other.Time);
    }
}
