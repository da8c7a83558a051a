package com.mitetia.application.chart.studies.computations;

/**
 * Fixed-capacity ring buffer of values with running statistics. Once the buffer is full,
 * each new value overwrites the oldest one. The current index is intentionally not exposed.
 */
public class RunningCalc {

    private final int mCapacity;

    private double mValues[] = null;

    /**
     * Stays -1 until the first add, so the first value lands at index 0 and getCurrentValue
     * returns 0 while empty.
     */
    private int mCurr = -1;

    private int mCount = 0;

    /**
     * Instantiates a new running calculator.
     *
     * @param capacity the capacity, size of the data capture.
     */
    public RunningCalc(int capacity) {
        mCapacity = capacity;
        mValues = new double[capacity];
    }

    public double getCurrentValue() {
        if (mCurr >= 0) {
            return mValues[mCurr];
        }
        return 0;
    }

    /**
     * The values captured, in buffer order.
     *
     * @return the values of the data being monitored in this class.
     */
    public double[] getValues() {
        // Returns the internal array itself. Once the buffer has wrapped, index 0 no longer holds
        // the oldest value.
        return mValues;
    }

    /**
     * Gets the maximum capacity of the list.
     *
     * @return the capacity.
     */
    public int getCapacity() {
        return mCapacity;
    }

    /**
     * Gets the active number of values.
     *
     * @return The number of items captured in the list up to the capacity of the list.
     */
    public int getCount() {
        return mCount;
    }

    /**
     * Gets the sum of the values in the buffer.
     *
     * @return The sum of the values.
     */
    public double getSum() {
        if (mCapacity == 0) {
            return 0;
        }

        double sum = 0;
        // Every slot up to capacity is summed, so slots not yet written count as 0, and getAvg
        // divides by capacity rather than by count.
        for (int i = 0; i < mCapacity; i++) {
            sum += mValues[i];
        }
        return sum;
    }

    /**
     * Gets the average of the values in the buffer.
     *
     * @return The the average.
     */
    public double getAvg() {
        if (mCapacity == 0) {
            return 0;
        }
        return getSum() / mCapacity;
    }

    /**
     * Gets the sample standard deviation of the values in the buffer.
     *
     * @return The standard deviation.
     */
    public double getStdDev() {
        if (mCapacity == 0) {
            return 0;
        }

        double avg = getAvg();
        double sum = 0;
        for (int i = 0; i < mCapacity; i++) {
            sum += Math.pow(mValues[i] - getAvg(), 2);
        }

        double var = sum / (mCapacity - 1);
        return Math.sqrt(var);
    }

    /**
     * Add an item to the running list.
     *
     * @param value value to add to the list.
     */
    public void add(double value) {
        // With zero capacity every value is ignored.
        if (mCapacity == 0) {
            return;
        }

        if (mCount < mCapacity) {
            mCount++;
        }

        // Advance the index, wrapping around to overwrite the oldest value.
        mCurr = ++mCurr % mCapacity;
        mValues[mCurr] = value;
    }
}
