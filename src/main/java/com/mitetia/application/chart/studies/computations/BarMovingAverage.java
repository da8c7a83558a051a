/*
 * Computes a moving average of one price drawn from the bars of a bar series and appends one
 * MAValue per bar to a data series that is exposed as this computation's data source. reCompute
 * clears the output and runs from bar 0. update first drops computed points timed after the
 * series' base data point, then resumes from the last point kept, so bars before it are not
 * reworked. compute sends the work to a method for the chosen MAType, and the last stored point's
 * DataIndex (and, for the recursive types, its Accum) is the state a later run resumes from. The
 * HMA path drives two inner LWMA computations on the same series and reads their data sources.
 */
package com.mitetia.application.chart.studies.computations;

import com.mitetia.Log;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.util.LinearRegression;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

public class BarMovingAverage implements IComputation
{
    private static final String TAG = "BarMovingAverage";

    /**
     * Periods for the adaptive fast and slow smoothing constants; left at 1, both constants are
     * 2/(1+1) = 1.0, so the adaptive average just follows the price until setAMAPeriods sets other
     * values.
     */
    private int mFastSCPeriods = 1;
    private int mSlowSCPeriods = 1;
    /**
     * Window length, at least 1 as the constructor enforces; the first value of most types lands
     * on bar index mPeriods-1.
     */
    private final int mPeriods;
    private final MAType mMAType;
    private final MAPriceType mPriceType;
    private final BarDataSeries mSeries;
    /**
     * Only its HALF_EVEN rounding mode is read, by computeHMA, to round the half and square-root
     * period counts.
     */
    MathContext mc = new MathContext(0, RoundingMode.HALF_EVEN);
    /**
     * Output series; points are appended in bar order and its last entry is the resume point for
     * update.
     */
    private final DataSeries<MAValue> mData;

    /**
     * Creates its own empty output series.
     */
    public BarMovingAverage(BarDataSeries series, MAType type, MAPriceType priceType, int periods)
    {
        this(series,type,priceType,periods,new DataSeries<MAValue>());
    }

    /**
     * The given series becomes the output, so any points already in it are taken as computed state
     * by a later update.
     */
    public BarMovingAverage(BarDataSeries series, MAType type, MAPriceType priceType, int periods,
                            DataSeries<MAValue> data)
    {
        // Zero or negative periods would give a negative first window index and averages divided
        // by zero, so they are rejected up front.
        if(periods<1) throw new IllegalArgumentException(String.format(
            "Moving average computation minimum periods value is 1. %d passed as parameter.",periods));
        mSeries = series;
        mMAType = type;
        mPriceType = priceType;
        mPeriods = periods;
        mData = data;
    }

    /**
     * Only the Adaptive type reads these; points already computed keep the old constants, so
     * reCompute is needed to apply new values to the whole series.
     */
    public void setAMAPeriods(int fastPeriods,int slowPeriods)
    {
        mFastSCPeriods = fastPeriods;
        mSlowSCPeriods = slowPeriods;
    }

    @Override
    public void reCompute()
    {
        // Clearing first makes compute(null) start from bar 0 with no seed.
        mData.clear();
        compute(null);
    }

    @Override
    public void update()
    {
        int size = mData.getCount();
        if(size==0) {
            // Empty data accumulator.
            compute(null);
        } else {
            MAValue seed = null;
            // Points timed after the base data point are removed so that the bars from there on
            // are computed again.
            IBarDataPoint baseDP = mSeries.baseDataPoint;
            if(baseDP!=null) {
                // The labelled block lets break leave the trimming loop as soon as the last point
                // is no later than the base time.
                type: {
                    MAValue foot = mData.getLast();
                    while(foot!=null) {
                        if(foot.Time.compareTo(baseDP.getTime())>0) {
                            mData.removeDataPoint(foot);
                            foot = mData.getLast();
                        } else break type;
                    }
                }
                seed = mData.getLast();
            }
            // With no base point nothing is trimmed and the last computed point is the seed; if
            // trimming removed every point, the seed is null and the whole series is computed
            // again.
            compute(seed!=null ? seed : mData.getLast());
        }
    }

    @Override
    public void reset()
    {
        // Only clears the output; unlike reCompute nothing is recomputed, and the HMA inner
        // averages are left as they are.
        mData.clear();
    }

    /**
     * Performs computation from data index after the given value.
     * @param latestDP The last value before computation and after which more computed data will be added.
     */
    private void compute(MAValue latestDP)
    {
        // Each branch restarts from bar 0 when latestDP is null and otherwise resumes from it
        // (SMMA from the point before it); an unhandled type only logs and adds nothing.
        if(mMAType==MAType.SMA) computeSMA(latestDP);
        else if(mMAType==MAType.EMA) computeEMA(latestDP);
        else if(mMAType==MAType.SMMA) computeSMMA(latestDP);
        else if(mMAType==MAType.LWMA) computeLWMA(latestDP);
        else if(mMAType==MAType.TMA) computeTMA(latestDP);
        else if(mMAType==MAType.WilderMA) computeWWMA(latestDP);
        else if(mMAType==MAType.LSMA) computeLSMA(latestDP);
        else if(mMAType==MAType.HMA) computeHMA(latestDP);
        else if(mMAType==MAType.Adaptive) computeAMA(latestDP);
        else {
            Log.e(TAG,"compute(), MAType '"+mMAType.name()+"' is not implemented or supported.");
        }

    }

    private void computeSMA(MAValue latestDP)
    {
        // Add data points if available.
        if(mSeries.getCount()<mPeriods) {
            // With fewer bars than periods no window can fill, so nothing is added.
            return;
        }

        int index = 0;
        double priceTotal = 0;

        // Seed computation with latest computed value if given.
        if(latestDP!=null) {
            // Resuming recomputes the seed's own bar: Accum holds that window's sum without the
            // seed bar's price, which the loop adds back.
            index = latestDP.DataIndex;
            priceTotal = latestDP.Accum;
        }

        mData.beginUpdate();
        try {
            for(; index<mSeries.getCount(); index++) {
                IBarDataPoint iBar = mSeries.get(index);
                double barPrice = getBarPrice(iBar);
                priceTotal += barPrice;
                // Worked case, periods 3 with prices 1,2,3: at index 2 the total is 6 and ma is 2,
                // and the squared deviations 1+0+1 divided by 3-1 give a sample deviation of 1.
                if(index>=mPeriods-1) {
                    double std = 0;
                    double ma = priceTotal / mPeriods;
                    if(mPeriods > 1) {
                        double chainedStd = 0;
                        for(int i=0; i<mPeriods; i++) {
                            chainedStd += Math.pow(getBarPrice(mSeries.get(index - i)) - ma, 2);
                        }
                        std = Math.sqrt(chainedStd/(mPeriods-1));
                    }
                    // Accum is the window total less this bar, that is the sum of the mPeriods-1
                    // older prices, which is exactly what a resume needs before adding this bar
                    // again.
                    mData.addDataPoint(new MAValue(iBar.getTime(),ma,priceTotal - barPrice,std,index));
                    priceTotal -= getBarPrice(mSeries.get(index - mPeriods + 1)); // drop the oldest price from the running total
                }
            }
        } catch(Exception ex) {
            Log.e(TAG,"computeSMA(), Computation failed.",ex);
        } finally {
            // endUpdate runs in finally so every beginUpdate is matched even when a computation
            // throws; the other methods follow the same pattern.
            mData.endUpdate();
        }
    }

    private void computeEMA(MAValue latestDP)
    {
        mData.beginUpdate();
        try {
            // Periods 9 gives 2/10 = 0.2, so each new price moves the average a fifth of the way
            // toward it.
            double multiplier = 2.0 / (mPeriods + 1.0);
            int index;
            double ema = 0;
            if(latestDP!=null) {
                index = latestDP.DataIndex;
                // Accum stores the average as it was before the seed's bar, so the seed bar is
                // recomputed from the same starting value.
                ema = latestDP.Accum;
            } else {
                index = 0;
            }
            for(; index<mSeries.getCount(); index++) {
                IBarDataPoint iBar = mSeries.get(index);
                double barPrice = getBarPrice(iBar);
                // The first value is the simple average of bars 0..mPeriods-1 and seeds the
                // recursion; with periods 3 and prices 1,2,3,4 it is 2, then (4-2)*0.5+2 = 3.
                if(index==mPeriods-1) {
                    double priceTotal = 0;
                    for(int i=0; i<mPeriods; i++) {
                        priceTotal += getBarPrice(mSeries.get(i));
                    }
                    double prev = ema;
                    ema = priceTotal/mPeriods;
                    mData.addDataPoint(new MAValue(iBar.getTime(),ema,prev,index));
                } else if(index>mPeriods-1) {
                    double prev = ema;
                    ema = (barPrice - ema) * multiplier + ema;
                    mData.addDataPoint(new MAValue(iBar.getTime(),ema,prev,index));
                }
            }
        } catch(Exception ex) {
            Log.e(TAG,"computeEMA(), Computation failed.",ex);
        } finally {
            mData.endUpdate();
        }
    }

    private void computeAMA(MAValue latestDP)
    {
        mData.beginUpdate();
        try {
            // Periods 2 and 30 would give a fast constant of 2/3 and a slow one of 2/31.
            double fastConst = 2.0 / (mFastSCPeriods + 1.0);
            double slowConst = 2.0 / (mSlowSCPeriods + 1.0);
            int index;
            double ma = 0;
            if(latestDP!=null) {
                index = latestDP.DataIndex;
                ma = latestDP.Accum;
            }
            else {
                index = 0;
            }

            for(; index<mSeries.getCount(); index++) {
                IBarDataPoint iBar = mSeries.get(index);
                double barPrice = getBarPrice(iBar);
                // As with EMA, the first value is the simple average of the first mPeriods prices.
                if(index==mPeriods-1) {
                    // Accumulate price for simple moving average.
                    double totalPrice = 0;
                    for(int i=0; i<mPeriods; i++) {
                        totalPrice += getBarPrice(mSeries.get(i));
                    }

                    // Compute simple moving average and save as adaptive value.
                    double prev = ma;
                    ma = totalPrice / mPeriods;
                    mData.addDataPoint(new MAValue(iBar.getTime(),ma,prev,index));

                } else if(index>mPeriods-1){
                    // Compute efficiency ratio.
                    double priceChange = Math.abs(barPrice - getBarPrice(mSeries.get(index - mPeriods)));
                    // Volatility sums the absolute bar-to-bar changes over the last mPeriods
                    // steps; since index > mPeriods-1 here, i-1 never drops below zero.
                    double volatility = 0.0;
                    for(int i = index; i > index - mPeriods; i--)
                        volatility += Math.abs(getBarPrice(mSeries.get(i)) - getBarPrice(mSeries.get(i - 1)));
                    // The ratio of net change to path length lies between 0 and 1; flat prices
                    // give zero volatility and are mapped to 0 so there is no division by zero.
                    double alpha = volatility==0.0 ? 0.0 : priceChange / volatility;

                    // Compute adaptive scaling factor.
                    double dsc = (alpha * (fastConst - slowConst)) + slowConst;

                    // Compute new adaptive value.
                    double prev = ma;
                    // The scaling factor is squared: with a fast constant of 2/3 and a ratio of 1
                    // the average moves 4/9 of the way to the price, while a ratio of 0 with 2/31
                    // moves it about 0.4%.
                    ma = ma + (dsc * dsc * (barPrice - ma));
                    mData.addDataPoint(new MAValue(iBar.getTime(),ma,prev,index));
                }
            }
        } catch(Exception ex) {
            Log.e(TAG,"computeAMA(), Computation failed.",ex);
        } finally {
            mData.endUpdate();
        }
    }

    private void computeSMMA(MAValue latestDP)
    {
        // Add data points if available.
        if(mSeries.getCount()<mPeriods) {
            return;
        }

        int index = 0;
        double priceTotal = 0;
        double ma = 0;

        // Seed computation with the value before the latest one, since Accum is stored after its
        // bar; the latest bar is then computed again.
        MAValue pDP = (latestDP!=null) ? mData.getPreceeding(latestDP.Time) : null;
        // Here Accum is the running total after its own bar, so the resume starts at the bar after
        // pDP; with no preceding point the totals are rebuilt from bar 0.
        if(pDP!=null) {
            index = pDP.DataIndex + 1;
            ma = pDP.MA;
            priceTotal = pDP.Accum;
        }

        mData.beginUpdate();
        try {
            for(; index<mSeries.getCount(); index++) {
                IBarDataPoint iBar = mSeries.get(index);
                double barPrice = getBarPrice(iBar);
                if(index<mPeriods-1) {
                    priceTotal += barPrice;
                } else if(index==mPeriods-1) {
                    priceTotal += barPrice;
                    ma = priceTotal / mPeriods;
                    mData.addDataPoint(new MAValue(iBar.getTime(),ma,priceTotal,index));
                } else if(index>mPeriods-1) {
                    // Taking out the previous average and adding the price equals
                    // ma*(mPeriods-1)+price; periods 3 with prices 1,2,3,6 gives 2, then (6-2+6)/3
                    // = 10/3.
                    priceTotal -= ma;
                    priceTotal += barPrice;
                    ma = priceTotal / mPeriods;
                    mData.addDataPoint(new MAValue(iBar.getTime(),ma,priceTotal,index));
                }
            }
        } catch(Exception ex) {
            Log.e(TAG,"computeSMMA(), Computation failed.",ex);
        } finally {
            mData.endUpdate();
        }
    }

    private void computeLWMA(MAValue latestDP)
    {
        // Add data points if available.
        if(mSeries.getCount()<mPeriods) {
            return;
        }

        mData.beginUpdate();
        try {
            // Sum of the weights 1..mPeriods, worked out in int before widening; periods 3 gives
            // 6.
            double weightSum = mPeriods * (mPeriods + 1) / 2;
            int dataCount = mSeries.getCount();
            int index = 0;

            // Seed computation with latest computed value if given.
            if(latestDP!=null) {
                // Only DataIndex is needed to resume, since each value is rebuilt from its full
                // window; Accum is stored as 0.
                index = latestDP.DataIndex;
            }

            for(; index < dataCount; index++) {

                if(index >= mPeriods-1) {
                    double priceTotal = 0.0;
                    for(int i = 0; i < mPeriods; i++) {
                        // The newest bar has weight mPeriods and the oldest weight 1; prices 1,2,3
                        // at periods 3 give (3*3+2*2+1*1)/6 = 14/6.
                        priceTotal += getBarPrice(mSeries.get(index - i)) * (mPeriods - i);
                    }

                    mData.addDataPoint(new MAValue(mSeries.get(index).getTime(),priceTotal / weightSum,0,index));
                }
            }
        } catch(Exception ex) {
            Log.e(TAG,"computeLWMA(), Computation failed.",ex);
        } finally {
            mData.endUpdate();
        }
    }

    private void computeTMA(MAValue latestDP)
    {
        // Add data points if available.
        if(mSeries.getCount()<mPeriods) {
            return;
        }

        mData.beginUpdate();
        try {
            double[] weights = new double[mPeriods];
            int dataCount = mSeries.getCount();
            int index = 0;
            double weightSum = 0.0;
            double priceTotal;

            // Compute weights and weight sum.
            for(int i = 0; i < mPeriods; i++) {
                // Weights rise then fall: periods 5 gives 1,2,3,2,1 (sum 9) and periods 4 gives
                // 1,2,2,1 (sum 6); weights[0] is applied to the newest bar.
                weights[i] = i < (mPeriods / 2) ? i + 1 : mPeriods - i;
                weightSum += weights[i];
            }

            // Seed computation with latest computed value if given.
            if(latestDP!=null) {
                index = latestDP.DataIndex;
            }

            // Compute triangular moving averages.
            for(; index < dataCount; index++) {

                if(index >= mPeriods-1) {
                    priceTotal = 0.0;
                    for(int i = 0; i < mPeriods;i++) {
                        priceTotal += getBarPrice(mSeries.get(index - i)) * weights[i];
                    }

                    mData.addDataPoint(new MAValue(mSeries.get(index).getTime(),priceTotal / weightSum,0,index));
                }
            }

        } catch(Exception ex) {
            Log.e(TAG,"computeTMA(), Computation failed.",ex);
        } finally {
            mData.endUpdate();
        }
    }

    private void computeWWMA(MAValue latestDP)
    {
        mData.beginUpdate();
        try {
            int index = 0;
            double ma = 0;
            if(latestDP!=null) {
                index = latestDP.DataIndex;
                // Accum holds the average before the seed bar, so the seed bar is computed again
                // from it.
                ma = latestDP.Accum;
            }
            for(; index < mSeries.getCount(); index++) {
                IBarDataPoint iBar = mSeries.get(index);
                double val = getBarPrice(iBar);
                if(index==mPeriods-1) {
                    double priceTotal = 0;
                    for(int i = 0; i < mPeriods; i++) {
                        priceTotal += getBarPrice(mSeries.get(i));
                    }
                    double prev = ma;
                    ma = priceTotal / mPeriods;
                    mData.addDataPoint(new MAValue(iBar.getTime(),ma,prev,index));
                } else if(index > mPeriods-1) {
                    double prev = ma;
                    // Keeps (mPeriods-1)/mPeriods of the old value; periods 3 with prices 1,2,3,6
                    // gives 2, then (6+2*2)/3 = 10/3.
                    ma = (val + (mPeriods - 1) * ma) / mPeriods;
                    mData.addDataPoint(new MAValue(iBar.getTime(),ma,prev,index));
                }
            }
        } catch(Exception ex) {
            Log.e(TAG,"computeWWMA(), Computation failed.",ex);
        } finally {
            mData.endUpdate();
        }
    }

    private void computeLSMA(MAValue latestDP)
    {
        // Add data points if available.
        if(mSeries.getCount()<mPeriods) {
            return;
        }

        mData.beginUpdate();
        try {
            int index = 0;

            // Seed computation with latest computed value if given.
            if(latestDP!=null) {
                index = latestDP.DataIndex;
            }

            for(; index < mSeries.getCount(); index++) {
                if(index >= mPeriods-1) {
                    IBarDataPoint iBar = mSeries.get(index);
                    // A fresh regression is fitted for each bar, with x = 0 for the newest bar up
                    // to mPeriods-1 for the oldest.
                    LinearRegression lrc = new LinearRegression();
                    for(int k = 0; k < mPeriods; k++) {
                        lrc.addPoint(k,getBarPrice(mSeries.get(index - k)));
                    }
                    lrc.compute();
                    if(lrc.isComputed()) {
                        // a() becomes the plotted value and b() goes into Accum; only DataIndex is
                        // used when resuming.
                        mData.addDataPoint(new MAValue(iBar.getTime(),lrc.a(),lrc.b(),index));
                    }
                    else {
                        Log.e(TAG,"computeLSMA(), Regression failed.");
                        // A failed fit stops the loop, so later bars get no value until the next
                        // computation.
                        break;
                    }
                }
            }
        } catch(Exception ex) {
            Log.e(TAG,"computeLSMA(), Computation failed.",ex);
        } finally {
            mData.endUpdate();
        }
    }

    /**
     * Inner LWMA computations over mPeriods and over half of it, on the same series; they are kept
     * between calls so update can extend them instead of starting over.
     */
    BarMovingAverage hmaWMA1 = null;
    BarMovingAverage hmaWMA2 = null;
    private void computeHMA(MAValue latestDP)
    {
        // Add data points if available.
        if(mSeries.getCount()<mPeriods || mPeriods<2) return;

        int index = 0;

        mData.beginUpdate();
        try {
            BigDecimal periodsDecimal = new BigDecimal(mPeriods);
            // Half the periods rounded HALF_EVEN: 6 gives 3, 5 gives 2 and 7 gives 4; with
            // mPeriods at least 2 this is never below 1, which the inner constructor requires.
            BigDecimal halfPeriodsDecimal = periodsDecimal.divide(new BigDecimal(2), 0, mc.getRoundingMode());
            int halfPeriods = halfPeriodsDecimal.intValueExact();

            // The inner averages are rebuilt on a full computation and on first use; otherwise the
            // existing ones are kept and only updated.
            if(latestDP==null || hmaWMA1==null) {
                hmaWMA1 = new BarMovingAverage(mSeries,MAType.LWMA,mPriceType,mPeriods);
                hmaWMA2 = new BarMovingAverage(mSeries,MAType.LWMA,mPriceType,halfPeriods);
            }

            hmaWMA1.update();
            hmaWMA2.update();

            // Square root of the periods rounded to a whole number, so 9 gives 3 and 5 gives 2;
            // wSum is then 1+..+sqrtPeriods, which is 6 for 3.
            BigDecimal sqrtPeriodsDecimal = new BigDecimal(Math.sqrt(mPeriods)).setScale(0, mc.getRoundingMode());
            int sqrtPeriods = sqrtPeriodsDecimal.intValueExact();

            double wSum = sqrtPeriods * (1.0 + sqrtPeriods) / 2.0;

            if(latestDP!=null) {
                index = latestDP.DataIndex;
            }

            MAValue w1v, w2v;
            double v = 0.0;

            IDataSource d1 = hmaWMA1.getDataSource();
            IDataSource d2 = hmaWMA2.getDataSource();

            for(; index < mSeries.getCount(); index++) {
                IBarDataPoint iBar = mSeries.get(index);

                // Distance from the end of the bar series, 1 for the last bar; the inner series
                // are read at the same distance from their own ends, so they line up with the bars
                // through their last points.
                int datIndx = mSeries.getCount() - index;

                // Bars whose sqrtPeriods-long window would reach before the first inner value are
                // skipped and get no point.
                if(d1.getCount() < datIndx + sqrtPeriods - 1 || d2.getCount() < datIndx + sqrtPeriods - 1)
                    continue;

                v = 0.0;
                for(int i = 0; i < sqrtPeriods; i++) {
                    w1v = (MAValue)d1.get(d1.getCount() - datIndx - i);
                    w2v = (MAValue)d2.get(d2.getCount() - datIndx - i);
                    // Twice the half-length average minus the full one, weighted sqrtPeriods for
                    // the newest down to 1; with sqrtPeriods 2 the two terms get weights 2 and 1
                    // and the total is divided by 3.
                    v += (w2v.MA * 2 - w1v.MA) * (sqrtPeriods - i);
                }

                v /= wSum;

                mData.addDataPoint(new MAValue(iBar.getTime(),v,0,index));
            }

        } catch(Exception ex) {
            Log.e(TAG,"computeHMA(), Computation failed.",ex);
        } finally {
            mData.endUpdate();
        }
    }

// ************************************************************************************
//  Helper methods
// ************************************************************************************

    /**
     * Gets the bar data series price that this computation is based on.
     * @param dataPoint The bar data series data point from which the price
     *                  will be extracted.
     * @return A data series price.
     */
    private double getBarPrice(IBarDataPoint dataPoint) {
        // Any price type not listed falls through to the closing price at the end.
        if(mPriceType==MAPriceType.Opening) return dataPoint.getOpen();
        if(mPriceType==MAPriceType.High) return dataPoint.getHigh();
        if(mPriceType==MAPriceType.Low) return dataPoint.getLow();
        if(mPriceType==MAPriceType.Closing) return dataPoint.getClose();
        if(mPriceType==MAPriceType.Average) return (dataPoint.getHigh() + dataPoint.getLow()) / 2.0;
        if(mPriceType==MAPriceType.Typical) return (dataPoint.getHigh() + dataPoint.getLow() + dataPoint.getClose()) / 3.0;
        // The close counts twice: high 14, low 6 and close 13 give 11.5, against 11 for Typical
        // and 10 for Average.
        if(mPriceType==MAPriceType.Weighted) return (dataPoint.getHigh() + dataPoint.getLow() + dataPoint.getClose() + dataPoint.getClose()) / 4.0;
        return dataPoint.getClose();
    }

    // ***************************************************************************
    //  Data definition and data source.
    // ***************************************************************************

    private DataDefinition mDataDef = null;

    @Override public DataDefinition getDataDefinition() {
        // Built on the first request and reused afterwards.
        if(mDataDef==null) {
            mDataDef = new DataDefinition("BarMovingAverage");
            mDataDef.addField(new DataField("MA", new DataField.DataFieldReader() {
                @Override
                public Double getFieldValue(IDataPoint dataPoint) {
                    // Points of any other type yield null rather than a value.
                    if(dataPoint instanceof MAValue) return ((MAValue)dataPoint).MA;
                    return null;
                }
            },new DataField.DataFieldFormatter() {
                @Override
                public String getFormattedValue(double val) {
                    try {
                        // Formats with the series' market and the app-wide price display setting;
                        // any failure is logged and the plain double text is returned.
                        return PriceFormat.convertPriceToDisplayFormat(Price.of(val),
                                mSeries.getArgs().Market,
                                AppSettings.instance.MarketData.PriceDisplay);
                    } catch(Exception ex) {
                        Log.e("BarMovingAverage.DD",
                                "getFormattedValue(), Error.",ex);
                    }
                    return Double.toString(val);
                }
            },true,true));
            mDataDef.addField(new DataField("STDDEV",new DataField.DataFieldReader() {
                @Override
                public Double getFieldValue(IDataPoint dataPoint) {
                    // Only SMA fills StdDev, and only with more than one period; every other type
                    // stores 0 here.
                    if(dataPoint instanceof MAValue) return ((MAValue)dataPoint).StdDev;
                    return null;
                }
            },new DataField.DataFieldFormatter() {
                @Override
                public String getFormattedValue(double val) {
                    try {
                        return PriceFormat.convertPriceToDisplayFormat(Price.of(val),
                                mSeries.getArgs().Market,
                                AppSettings.instance.MarketData.PriceDisplay);
                    } catch(Exception ex) {
                        Log.e("BarMovingAverage.DD",
                                "getFormattedValue(), Error.",ex);
                    }
                    return Double.toString(val);
                }
            },false,true));
        }
        return mDataDef;
    }

    @Override
    public IDataSource getDataSource()
    {
        return mData;
    }

    /**
     * One computed point; what Accum holds depends on the type: SMA stores the window sum minus
     * this bar, EMA, Adaptive and WilderMA the previous average, SMMA the running total after this
     * bar, LSMA the regression's b(), and the rest 0.
     */
    public static class MAValue implements IDataPointValue
    {
        public final NDateTime Time;
        public final double MA, Accum, StdDev;
        /**
         * Index of the source bar in the bar series; compute resumes from it.
         */
        public final int DataIndex;

        public MAValue(NDateTime time, double ma, double accum, int dataIndex)
        {
            this(time,ma,accum,0,dataIndex);
        }

        public MAValue(NDateTime time, double ma, double accum, double std, int dataIndex)
        {
            Time = time;
            MA = ma;
            Accum = accum;
            StdDev = std;
            DataIndex = dataIndex;
        }

        /**
         * Gets this data point value, the moving average.
         */
        @Override
        public double getValue()
        {
            return MA;
        }

        /**
         * Gets the time associated with this data point value.
         */
        @Override
        public NDateTime getTime()
        {
            return Time;
        }
    }
}
