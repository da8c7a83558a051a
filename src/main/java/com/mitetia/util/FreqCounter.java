package com.mitetia.util;

import java.util.concurrent.TimeUnit;

/**
 * Calculates the average frequency of events over the last n entries.
 * A ring buffer of event time stamps is used, and a loop used to calculate the mean
 * frequency/period every call. An EMA method is also provided.
 */
public class FreqCounter {

    private long eventCount = 0;
    // Length of ring buffer & averaging window
    private final int n;
    private final long[] eventTimes;
    // Exponential decay multiplier
    private final double mult;

    public FreqCounter(int n) {
        this.n = n;
        eventTimes = new long[n];
        mult = 2d / (n+1);
    }

    public FreqCounter() {
        this(100);
    }

    public void increment() {
        long et = System.nanoTime();
        // Once n stamps are stored, each new stamp overwrites the oldest slot.
        eventTimes[(int)(eventCount++ % n)] = et;
    }

    public void incrementBy(long time) {
        // Records the given time as a stamp, in nanoseconds to match the rate conversion.
        eventTimes[(int)(eventCount % n)] = time;
        eventCount++;
    }

    public double getAvgRate() {
        if (eventCount == 0) return Double.NaN;
        var latestIdx = (int)((eventCount - 1) % n);
        int earliestIdx;
        double count;

        if (eventCount >= n) {
            // When the buffer is full, the next slot to be overwritten holds the oldest stamp.
            earliestIdx = (int) (eventCount % n);
            // n stamps span n-1 gaps: 100 stamps over 2 s give 99 / 2 = 49.5 per second.
            count = n - 1;
        } else {
            earliestIdx = 0;
            count = eventCount - 1;
        }

        double delta = eventTimes[latestIdx] - eventTimes[earliestIdx];
        long denom = TimeUnit.SECONDS.toNanos(1);

        return count / (delta/denom);
    }

    public double getAvgRateEMA() {
        // Until the buffer fills, the plain mean is used.
        if(eventCount < n)  return getAvgRate();

        var iterationCount = n;
        var latestIdx = (int)(eventCount % n);
        var delta = 0L;
        var last = eventTimes[latestIdx];
        var rate = 0d;

        // Walk the ring buffer from oldest to newest, averaging the gaps between stamps
        for (int i = 1; i < iterationCount; i++) {
            var idx = (latestIdx + i) % n;
            delta = eventTimes[idx] - last;
            last = eventTimes[idx];
            // The first gap seeds the average, and rate holds a mean gap in nanoseconds until it
            // is inverted.
            rate = (i == 1) ? delta : (delta - rate) * mult + rate;
        }

        rate /= TimeUnit.SECONDS.toNanos(1);

        return 1 / rate;
    }
}
