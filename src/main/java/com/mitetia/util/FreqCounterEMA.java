package com.mitetia.util;

import java.util.concurrent.TimeUnit;

/**
 * Calculates the average frequency of events using an EMA.
 * Another approach is to keep a ring buffer of time stamps, and loop over them to get avg time
 * differences when the averaged rate is called.
 */
public class FreqCounterEMA {

    private long lastNanos = 0;
    private double avgNanos = 0;
    private boolean init = false;
    // Length of averaging window
    private final int n;
    // Exponential decay multiplier
    private final double mult;


    public FreqCounterEMA(int windowSize) {
        n = windowSize;
        mult = 2d / (n+1);
    }

    public FreqCounterEMA() {
        this(20);
    }

    public void increment() {
        long et = System.nanoTime();

        // Zero means no stamp yet, so the first call only records the time.
        if(lastNanos == 0) {
            lastNanos = et;
        }
        else if(!init) {
            // The first gap seeds the average without smoothing.
            avgNanos = et - lastNanos;
            lastNanos = et;
            init = true;
        }
        else {
            // With the default window of 20, mult is 2/21: an average of 100 ms and a 200 ms gap
            // give about 109.5 ms.
            avgNanos = avgNanos + ((et - lastNanos) - avgNanos) * mult ;
            lastNanos = et;
        }
    }

    public void incrementBy(long et) {

        if(lastNanos == 0) {
            lastNanos = et;
        }
        else if(!init) {
            avgNanos = et - lastNanos;
            lastNanos = et;
            init = true;
        }
        else {
            avgNanos = avgNanos + ((et - lastNanos) - avgNanos) * mult ;
            lastNanos = et;
        }
    }

    public double getAvgRate() {
        // Stays zero until two stamps have been seen.
        if(!init)    return 0;

        var rate = avgNanos / TimeUnit.SECONDS.toNanos(1);
        // Inverts the mean gap: 50 ms between events gives 20 per second.
        return 1 / rate;
    }


}
