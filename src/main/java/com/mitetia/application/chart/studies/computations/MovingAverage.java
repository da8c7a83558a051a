/*
 * Computes a moving average of one field of a data provider's bars and stores one MAValue per bar
 * in a DataSeries, choosing the algorithm from the MAType given at construction. reCompute()
 * clears the series and runs from the first bar. update() resumes from the last stored value,
 * using its DataIndex and Accum. Every algorithm wraps its additions in beginUpdate()/endUpdate()
 * and logs exceptions instead of throwing them. The HMA path builds two nested LWMA instances of
 * this class and combines their series. getDataDefinition() exposes the stored values as "MA" and
 * "STDDEV" fields.
 */
package com.mitetia.application.chart.studies.computations;

import com.mitetia.Log;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataProvider;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.LinearRegression;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class MovingAverage implements IComputation
{
    private static final String TAG = "MovingAverage";

    /**
     * Supplies the input bars; its data source is fetched again on every computation, so bars
     * appended since the last call are seen by update().
     */
    private IDataProvider mDataProvider = null;

    private final DataField mField;
    private final MAType mMAType;
    /**
     * Window length, at least 1, enforced by the constructor.
     */
    private final int mPeriods;

    // AMA fast and slow smoothing constant periods, set through setAMAPeriods()
    private int mFastSCPeriods = 1;
    /**
     * With the defaults of 1 both smoothing constants are 2/(1+1) = 1.0, so AMA follows the price
     * exactly until setAMAPeriods() is called.
     */
    private int mSlowSCPeriods = 1;

    /**
     * Output series; the caller may pass a shared series, otherwise the four-argument constructor
     * creates a new one.
     */
    private final DataSeries<MAValue> mData;

    MathContext mc = new MathContext(0, RoundingMode.HALF_EVEN);
    /**
     * LWMA helpers used only by computeHMA(), which creates them and refreshes them on each pass.
     */
    MovingAverage hmaWMA1 = null;
    MovingAverage hmaWMA2 = null;

    /**
     * Throws IllegalArgumentException for periods below 1; the other arguments are stored as
     * given.
     */
    public MovingAverage(IDataProvider dataProvider, DataField dataField, MAType maType, int periods, final DataSeries<MAValue> computationResult) {
        if (periods < 1)
            throw new IllegalArgumentException(String.format("Moving average computation minimum periods value is 1. %d passed as parameter.", periods));

        mDataProvider = dataProvider;
        mField = dataField;
        mMAType = maType;
        mPeriods = periods;
        mData = computationResult;
    }

    public MovingAverage(IDataProvider dataProvider, DataField dataField, MAType maType, int periods) {
        this(dataProvider, dataField, maType, periods, new DataSeries<MAValue>());
    }

    /**
     * No checks on the values; they apply only to bars computed after the call, so call
     * reCompute() for already stored points to reflect them.
     */
    public void setAMAPeriods(int fastSCPeriods, int slowSCPeriods) {
        mFastSCPeriods = fastSCPeriods;
        mSlowSCPeriods = slowSCPeriods;
    }

    /**
     * Clearing first makes compute() start from bar 0 with empty accumulators.
     */
    @Override
    public void reCompute() {
        mData.clear();
        compute(null);
    }

    /**
     * With an empty series this is a full computation; otherwise the last stored value is the
     * resume point, and most algorithms restart at its DataIndex, so that bar is computed and
     * added again.
     */
    @Override
    public void update() {
        if (mData.getCount() == 0)
            compute(null);
        else
            compute(mData.getLast());
    }

    /**
     * Only clears; nothing is computed until reCompute() or update() is called.
     */
    @Override
    public void reset() {
        mData.clear();
    }

    /**
     * Types with no branch here are logged as errors and produce no points.
     */
    private void compute(MAValue lastValue) {
        if (mMAType == MAType.SMA)
            computeSMA(lastValue);
        else if (mMAType == MAType.EMA)
            computeEMA(lastValue);
        else if (mMAType == MAType.SMMA)
            computeSMMA(lastValue);
        else if (mMAType == MAType.LWMA)
            computeLWMA(lastValue);
        else if (mMAType == MAType.TMA)
            computeTMA(lastValue);
        else if (mMAType == MAType.WilderMA)
            computeWWMA(lastValue);
        else if (mMAType == MAType.LSMA)
            computeLSMA(lastValue);
        else if (mMAType == MAType.HMA)
            computeHMA(lastValue);
        else if (mMAType == MAType.Adaptive)
            computeAMA(lastValue);
        else
            Log.e(TAG, "compute(), MAType '" + mMAType.name() + "' is not implemented or supported.");
    }

    /**
     * Simple average over a sliding window, with the sample standard deviation of the same window.
     */
    private void computeSMA(MAValue lastValue) {
        IDataSource source = mDataProvider.getDataSource();
        // Fewer bars than the window yields no output and leaves the series untouched.
        if (source.getCount() < mPeriods)
            return;

        mData.beginUpdate();

        try {
            double accum = 0.0;
            int i = 0;
            if (lastValue != null) {
                i = lastValue.DataIndex;
                accum = lastValue.Accum;
            }
            for (; i < source.getCount(); ++i) {
                // get the point of data to add in
                IDataPoint point = source.get(i);
                double value = mField.getDataPointValue(point);
                accum += value;
                // Output starts at the bar that completes the first window, index mPeriods-1.
                if (i >= mPeriods-1) {
                    double average = accum / mPeriods;
                    double stdDev = 0;
                    if (mPeriods > 1) {
                        double stdDevAccum = 0.0;
                        for (int s = 0; s < mPeriods; ++s) {
                            // Squares deviations from the current average over the window bars i,
                            // i-1 ... i-mPeriods+1; dividing by mPeriods-1 gives the sample, not
                            // population, deviation.
                            double term = Math.pow((mField.getDataPointValue(source.get(i-s)) - average), 2);
                            stdDevAccum += term;
                        }
                        stdDev = Math.sqrt(stdDevAccum / (mPeriods-1));
                    }
                    // the stored accumulator excludes the current value so an update can resume at this index
                    mData.addDataPoint(new MAValue(point.getTime(), average, accum - value, stdDev, i));
                    // Drops the oldest bar so accum holds mPeriods-1 values before the next bar is
                    // added. With periods 3 and values 1,2,3,4: at i=2 accum 6 gives 2, then drops
                    // 1; at i=3 accum 9 gives 3.
                    point = source.get(i-mPeriods+1);
                    accum -= mField.getDataPointValue(point);
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "computeSMA(), Computation failed.", e);
        }
        finally {
            mData.endUpdate();
        }
    }

    /**
     * Exponential average seeded with the simple average of the first mPeriods bars; no bars
     * before index mPeriods-1 produce output.
     */
    private void computeEMA(MAValue lastValue) {
        IDataSource source = mDataProvider.getDataSource();
        mData.beginUpdate();
        try {
            // For 9 periods the multiplier is 2/10 = 0.2.
            double weightMultiplier = (2.0/(double)(mPeriods +1));
            double prev = 0;
            int i = 0;
            if (lastValue != null) {
                i = lastValue.DataIndex;
                prev = lastValue.Accum;
            }
            for (; i < source.getCount(); ++i) {
                IDataPoint point = source.get(i);
                double value = mField.getDataPointValue(point);
                double ema;
                // Sums bars 0..mPeriods-1 directly instead of using prev, so the seed is correct
                // even on a resume that lands on this index.
                if (i == mPeriods -1) {
                    // first datum in the computation use SMA as seed of EMA
                    double seedAccum = 0.0;
                    for (int j = 0; j < mPeriods; ++j)
                        seedAccum += mField.getDataPointValue(source.get(j));
                    ema = seedAccum / mPeriods;
                    // Accum stores the previous EMA (0 for the seed), which update() reloads as
                    // prev when it restarts at this bar.
                    mData.addDataPoint(new MAValue(point.getTime(), ema, prev, i));
                }
                else if (i > mPeriods -1) {
                    // Example with multiplier 0.2, prev 10 and value 15: (15-10)*0.2+10 = 11.
                    ema = ((value - prev) * weightMultiplier) + prev;
                    mData.addDataPoint(new MAValue(point.getTime(), ema, prev, i));
                }
                else
                    continue;
                prev = ema;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "computeEMA(), Computation failed.", e);
        }
        finally {
            mData.endUpdate();
        }
    }

    /**
     * Adaptive average: a simple-average seed, then each step moves toward the price by the square
     * of a constant blended between the slow and fast constants by an efficiency ratio.
     */
    private void computeAMA(MAValue lastValue) {
        IDataSource source = mDataProvider.getDataSource();
        mData.beginUpdate();
        try {
            // For example, fast 2 and slow 30 periods give 2/3 and 2/31 ≈ 0.0645.
            double fastSCPeriod = (2.0/(double)(mFastSCPeriods + 1));
            double slowSCPeriod = (2.0/(double)(mSlowSCPeriods + 1));
            double prev = 0;
            int i = 0;
            if (lastValue != null) {
                i = lastValue.DataIndex;
                prev = lastValue.Accum;
            }
            for (; i < source.getCount(); ++i) {
                IDataPoint point = source.get(i);
                double nowPrice = mField.getDataPointValue(point);
                double ama = 0;
                if (i == mPeriods -1) {
                    // first datum in the computation use SMA as seed of AMA
                    double seedAccum = 0.0;
                    for (int j = 0; j < mPeriods; ++j)
                        seedAccum += mField.getDataPointValue(source.get(j));
                    ama = seedAccum / mPeriods;
                    mData.addDataPoint(new MAValue(point.getTime(), ama, prev, i));
                }
                else if (i > mPeriods -1) {
                    // get price at the start of the period window
                    IDataPoint [] pricePointsT = new IDataPoint[mPeriods +2];
                    // The bar mPeriods back from i; since this branch needs i > mPeriods-1, the
                    // index is at least 0.
                    pricePointsT[0] = source.get(i - mPeriods);
                    double priceTNPeriods = mField.getDataPointValue(pricePointsT[0]);
                    double direction = nowPrice - priceTNPeriods;
                    double difference = 0;
                    // Sums absolute bar-to-bar changes over the mPeriods steps from bar i back to
                    // bar i-mPeriods, the same span as direction.
                    for(int j = i; j > (i - mPeriods); --j) {
                        pricePointsT[0] = source.get(j);
                        pricePointsT[1] = source.get(j-1);
                        double px = mField.getDataPointValue(pricePointsT[0]);
                        double py = mField.getDataPointValue(pricePointsT[1]);
                        difference += Math.abs(px - py);
                    }
                    double volatility;
                    // An unchanged price over the window gives ratio 0, so the slow constant is
                    // used and the division by zero is avoided.
                    if(difference == 0)
                        volatility = 0;
                    else
                        volatility = Math.abs(direction)/difference;
                    // The ratio runs from 0 to 1. With ratio 1 and constants 2/3 and 2/31, the
                    // constant is 2/3, and squared it is about 0.444; moving from prev 10 toward
                    // price 19 gives 14.
                    double smoothConstant = slowSCPeriod + volatility * (fastSCPeriod - slowSCPeriod);
                    ama = prev + (smoothConstant * smoothConstant) * (nowPrice - prev);
                    mData.addDataPoint(new MAValue(point.getTime(), ama, prev, i));
                }
                else
                    continue;
                prev = ama;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "computeAMA(), Computation failed.", e);
        }
        finally {
            mData.endUpdate();
        }
    }

    /**
     * Smoothed average: seeded by the first mPeriods bars, then each bar replaces one average's
     * worth of the running sum with its own value.
     */
    private void computeSMMA(MAValue lastValue) {
        IDataSource source = mDataProvider.getDataSource();
        if (source.getCount() < mPeriods)
            return;
        mData.beginUpdate();
        try {
            double accum = 0.0;
            double prev = 0.0;
            int i = 0;
            // Accum and MA are stored after their bar, so the run resumes from the value before
            // the last one and the last bar is computed again.
            MAValue lastMA = (lastValue != null) ? mData.getPreceeding(lastValue.Time) : null;
            // When the series holds only one value there is no preceding one, so the run restarts
            // from bar 0 with empty sums.
            if (lastMA != null) {
                i = lastMA.DataIndex + 1;
                prev = lastMA.MA;
                accum = lastMA.Accum;
            }
            for (; i < source.getCount(); ++i) {
                IDataPoint point = source.get(i);
                double value = mField.getDataPointValue(point);
                if (i < mPeriods-1)
                    accum += value;
                else if (i == mPeriods-1) {
                    accum += value;
                    prev = accum/mPeriods;
                    mData.addDataPoint(new MAValue(point.getTime(), prev, accum, i));
                }
                else if (i > mPeriods-1) {
                    // With 3 periods and values 3,6,9 the sum is 18 and the MA 6; a next value of
                    // 12 gives 18-6+12 = 24 and an MA of 8. Accum here includes the current bar.
                    accum = accum - (prev) + value;
                    prev = accum/mPeriods;
                    mData.addDataPoint(new MAValue(point.getTime(), prev, accum, i));
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "computeSMMA(), Computation failed.", e);
        }
        finally {
            mData.endUpdate();
        }
    }

    /**
     * Linearly weighted average recomputed in full for every bar from the resume index; Accum is
     * stored as 0 because no running state is needed.
     */
    private void computeLWMA(MAValue lastValue) {
        IDataSource source = mDataProvider.getDataSource();
        if (source.getCount() < mPeriods)
            return;
        mData.beginUpdate();
        try {
            // Sum of weights 1..mPeriods, e.g. 6 for 3 periods.
            int weightSum = (mPeriods * (mPeriods +1))/2;
            int i = 0;
            if (lastValue != null)
                i = lastValue.DataIndex;
            for (; i < source.getCount(); ++i) {
                if (i >= mPeriods -1) {
                    double accum = 0.0;
                    for (int p = 0; p < mPeriods; ++p) {
                        double price = mField.getDataPointValue(source.get(i-p));
                        // The newest bar (p = 0) gets weight mPeriods and the oldest gets 1. For 3
                        // periods, oldest to newest 1,2,3 gives (1+4+9)/6 ≈ 2.33.
                        accum += price * (mPeriods-p);
                    }
                    double average = accum / (double) weightSum;
                    IDataPoint point = source.get(i);
                    mData.addDataPoint(new MAValue(point.getTime(), average, 0, i));
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "computeLWMA(), Computation failed.", e);
        }
        finally {
            mData.endUpdate();
        }
    }

    /**
     * Triangular-weighted average, recomputed in full for each bar; the weights rise toward the
     * middle of the window and fall again.
     */
    private void computeTMA(MAValue lastValue) {
        IDataSource source = mDataProvider.getDataSource();
        if (source.getCount() < mPeriods)
            return;
        mData.beginUpdate();
        try {
            double [] weightMA = new double [mPeriods];
            double weightSum = 0;
            // mPeriods/2 is integer division. For 5 periods the weights are 1,2,3,2,1 (sum 9); for
            // 4 they are 1,2,2,1 (sum 6).
            for (int m = 0; m < mPeriods; ++m) {
                if (m < mPeriods/2) {
                    weightMA[m] = m + 1;
                    weightSum += weightMA[m];
                }
                else {
                    weightMA[m] = mPeriods -m;
                    weightSum += weightMA[m];
                }
            }
            int i = 0;
            if (lastValue != null)
                i = lastValue.DataIndex;
            for (; i < source.getCount(); ++i) {
                if (i >= mPeriods -1) {
                    double accum = 0.0;
                    // Weight index p counts back from the current bar, so weightMA[0] belongs to
                    // the newest bar.
                    for (int p = 0; p < mPeriods; ++p) {
                        double price = mField.getDataPointValue(source.get(i-p));
                        accum += price * weightMA[p];
                    }
                    double average = accum / weightSum;
                    IDataPoint point = source.get(i);
                    mData.addDataPoint(new MAValue(point.getTime(), average, 0, i));
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "computeTMA(), Computation failed.", e);
        }
        finally {
            mData.endUpdate();
        }
    }

    /**
     * Wilder's average: a simple-average seed at index mPeriods-1, then each bar counts for
     * 1/mPeriods of the new value; Accum stores the previous average for resuming.
     */
    private void computeWWMA(MAValue lastValue) {
        IDataSource source = mDataProvider.getDataSource();
        mData.beginUpdate();
        try {
            int i = 0;
            double prev = 0.0;
            if (lastValue != null) {
                i = lastValue.DataIndex;
                prev = lastValue.Accum;
            }
            for (; i < source.getCount(); ++i) {
                IDataPoint point = source.get(i);
                double value = mField.getDataPointValue(point);
                double ma;
                if (i == mPeriods-1) {
                    // first datum in the computation use SMA as seed of WWMA
                    double sum = 0.0;
                    for (int s = 0; s < mPeriods; ++s)
                        sum += mField.getDataPointValue(source.get(s));
                    ma = sum / mPeriods;
                    mData.addDataPoint(new MAValue(point.getTime(), ma, prev, i));
                }
                else if (i > mPeriods-1) {
                    // With 14 periods, prev 10 and value 24: (24 + 10*13)/14 = 11.
                    ma = (value + prev * (mPeriods-1)) / (mPeriods);
                    mData.addDataPoint(new MAValue(point.getTime(), ma, prev, i));
                }
                else
                    continue;
                prev = ma;
            }
        }
        catch (Exception e) {
            Log.e(TAG, "computeWWMA(), Computation failed.", e);
        }
        finally {
            mData.endUpdate();
        }
    }

    /**
     * Fits a fresh regression over each window and stores it; a failed fit logs, stops the whole
     * run and keeps the points already added.
     */
    private void computeLSMA(MAValue lastValue) {
        IDataSource source = mDataProvider.getDataSource();
        if (source.getCount() < mPeriods)
            return;
        mData.beginUpdate();
        try {
            int i = 0;
            if (lastValue != null)
                i = lastValue.DataIndex;
            for (; i < source.getCount(); ++i) {
                if (i >= mPeriods -1) {
                    IDataPoint point = source.get(i);
                    // running linear regression
                    LinearRegression linearRegression = new LinearRegression();
                    for (int p = 0; p < mPeriods; ++p) {
                        IDataPoint lastPoint = source.get(i-p);
                        // x runs from 0 at the current bar upward into the past, so the fitted
                        // line is indexed backwards in time.
                        int x = p;
                        double y = mField.getDataPointValue(lastPoint);
                        linearRegression.addPoint(x, y);
                    }
                    linearRegression.compute();
                    if (linearRegression.isComputed()) {
                        // The MA field holds a() and the Accum field holds b() from the
                        // regression.
                        mData.addDataPoint(new MAValue(point.getTime(), linearRegression.a(), linearRegression.b(), i));
                    }
                    else {
                        Log.e(TAG, "computeLSMA(), Regression failed.");
                        // Returning inside the try still runs the finally block, so endUpdate() is
                        // called.
                        return;
                    }
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "computeLSMA(), Computation failed.", e);
        }
        finally {
            mData.endUpdate();
        }
    }

    /**
     * Hull average: a weighted average over round(sqrt(n)) values of 2*LWMA(round(n/2)) - LWMA(n),
     * read from two nested LWMA series.
     */
    private void computeHMA(MAValue lastValue) {
        IDataSource source = mDataProvider.getDataSource();
        if (source.getCount() < mPeriods)
            return;
        // A single period is rejected here, so no HMA values are ever produced with periods 1.
        if (mPeriods < 2)
            return;

        mData.beginUpdate();
        try {
            // Half-even rounding of n/2: 5 gives 2.5 → 2, 7 gives 3.5 → 4.
            BigDecimal roundedPeriods = new BigDecimal(mPeriods / 2.0).setScale(0, RoundingMode.HALF_EVEN);
            int wavePeriods = roundedPeriods.intValueExact();
            // A null lastValue (after reCompute or reset) builds new helpers with empty series, so
            // they compute fully; otherwise the existing helpers are only brought up to date.
            if (lastValue == null || hmaWMA1 == null) {
                // create 2 LWMA data sources
                hmaWMA1 = new MovingAverage(mDataProvider, mField, MAType.LWMA, mPeriods);
                hmaWMA2 = new MovingAverage(mDataProvider, mField, MAType.LWMA, wavePeriods);
            }
            // update both
            hmaWMA1.update();
            hmaWMA2.update();

            // Half-even rounding of sqrt(n), e.g. 9 → 3 and 16 → 4; the weight sum k(k+1)/2 is 6
            // for k = 3.
            roundedPeriods = new BigDecimal(Math.sqrt(mPeriods)).setScale(0, RoundingMode.HALF_EVEN);
            int sqrtPeriods = roundedPeriods.intValueExact();
            double sqrtPeriodSum = (sqrtPeriods * (1.0 + sqrtPeriods)) / 2.0;

            int i = 0;
            if (lastValue != null)
                i = lastValue.DataIndex;
            IDataSource source1 = hmaWMA1.getDataSource();
            IDataSource source2 = hmaWMA2.getDataSource();
            for (; i < source.getCount(); ++i) {
                // t is the distance of bar i from the end, 1 for the last bar; both helper series
                // are read at the same distance from their own ends.
                int t = source.getCount() - i;
                // Each helper must hold the k entries ending t back from its end, otherwise the
                // index would go below 0 and the bar is skipped.
                if (source1.getCount() >= (t + sqrtPeriods -1) && source2.getCount() >= (t + sqrtPeriods -1)) {
                    double accum = 0.0;
                    for (int s = 0; s < sqrtPeriods; ++s) {
                        // Weight k-s gives the newest difference weight k. For 4 periods k = 2, so
                        // the HMA is (2*d0 + d1)/3 with d = 2*LWMA(2) - LWMA(4).
                        double diffHMA1 = ((MAValue)source1.get(source1.getCount()-t-s)).MA;
                        double diffHMA2 = ((MAValue)source2.get(source2.getCount()-t-s)).MA;
                        accum += ((2.0 * diffHMA2) - diffHMA1) * (sqrtPeriods - s);
                    }
                    double hma = accum / sqrtPeriodSum;
                    IDataPoint point = source.get(i);
                    mData.addDataPoint(new MAValue(point.getTime(), hma, 0, i));
                }
            }
        }
        catch (Exception e) {
            Log.e(TAG, "computeHMA(), Computation failed.", e);
        }
        finally {
            mData.endUpdate();
        }
    }

    /**
     * Describes the fields (MA and STDDEV) exposed by the computed values.
     */
    private DataDefinition mDataDef = null;

    /**
     * Built once on first call and cached for later calls.
     */
    @Override
    public DataDefinition getDataDefinition() {
        if (mDataDef == null) {
            mDataDef = new DataDefinition("MovingAverage");
            mDataDef.addField(new DataField("MA", new DataField.DataFieldReader() {
                @Override
                public Double getFieldValue(IDataPoint dataPoint) {
                    // Points of any other type read as null, not as a number.
                    if (dataPoint instanceof  MovingAverage.MAValue)
                        return ((MovingAverage.MAValue)dataPoint).MA;
                    return null;
                }
            }, new DataField.DataFieldFormatter() {
                @Override
                public String getFormattedValue(double value) {
                    return Double.toString(value);
                }
            }, true, true));
            // Only SMA with more than one period stores a non-zero deviation; every other
            // algorithm uses the constructor that sets it to 0.0.
            mDataDef.addField(new DataField("STDDEV", new DataField.DataFieldReader() {
                @Override
                public Double getFieldValue(IDataPoint dataPoint) {
                    if (dataPoint instanceof MovingAverage.MAValue)
                        return ((MovingAverage.MAValue)dataPoint).StdDev;
                    return null;
                }
            }, new DataField.DataFieldFormatter() {
                @Override
                public String getFormattedValue(double value) {
                    return Double.toString(value);
                }
            }, false, true));
        }
        return mDataDef;
    }

    @Override
    public IDataSource getDataSource() {
        return mData;
    }

    /**
     * One computed point, tied to its input bar by Time and DataIndex.
     */
    public static class MAValue implements IDataPointValue {
        public final NDateTime Time;
        public final double MA;
        /**
         * Resume state whose meaning depends on the algorithm: for SMA the window sum without this
         * bar, for EMA, AMA and WWMA the previous average, for SMMA the running sum including this
         * bar, for LSMA the regression's b(), and 0 for LWMA, TMA and HMA.
         */
        public final double Accum;
        public final double StdDev;
        /**
         * Index of the input bar, where update() restarts its loop.
         */
        public final int DataIndex;

        public MAValue(NDateTime time, double average, double accum, int index) {
            this(time, average, accum, 0.0, index);
        }

        public MAValue(NDateTime time, double average, double accum, double stdDev, int index) {
            Time = time;
            MA = average;
            Accum = accum;
            StdDev = stdDev;
            DataIndex = index;
        }

        /**
         * The value used for plotting and for nested computations is the average itself.
         */
        @Override
        public double getValue() {
            return this.MA;
        }

        @Override
        public NDateTime getTime() {
            return Time;
        }
    }
}
