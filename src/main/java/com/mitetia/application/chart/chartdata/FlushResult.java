/*
 * Carries the outcome of a flush: a forward date-time, a tick range of doubles, and the set of
 * DataLoadArgs passed in, each stored exactly as given.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.datetime.NDateTime;
import com.mitetia.util.Range;

import java.util.Set;

public class FlushResult
{
    public final NDateTime DateTimeFwd;
    public final Range<Double> TickRange;
    public final Set<DataLoadArgs> UpdatedSeries;

    public FlushResult(final NDateTime dateTimeFwd, final Range<Double> tickRange, final Set<DataLoadArgs> updatedSeries)
    {
        this.DateTimeFwd = dateTimeFwd;
        this.TickRange = tickRange;
        this.UpdatedSeries = updatedSeries;
    }
}
