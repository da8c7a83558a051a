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
import com.mitetia.datetime.NDateTime;

import java.util.ArrayDeque;
import java.util.Queue;

/**
 * Implements the Stochastic Oscillator technical study.
 */
public class Stoch implements IComputation {

    /**
     * Each stored STOValue keeps its bar index so update can resume there. K and D hold -1 until
     * their smoothing windows fill.
     */
    private static final String TAG = "Stoch";
    private final BarDataSeries mSeries;
    private final DataSeries<STOValue> mData;
    private final int mKPeriods;
    private final int mDPeriods;
    private final int mPeriods;
    private DataDefinition mDataDef = null;

    /**
     * Instantiates a new Stochastic calculator.
     *
     * @param series the series
     * @param periods The number of periods used for the highest high and lowest low.
     * @param kPeriods The number of periods used when calculating the kSlow.
     * @param dPeriods The number of periods used when calculating the D line.
     */
    public Stoch(BarDataSeries series, int periods, int kPeriods, int dPeriods) {
        this(series, periods, kPeriods, dPeriods, new DataSeries<STOValue>());
    }

    /**
     * Instantiates a new Stochastic calculator.
     *
     * @param series the series
     * @param periods The number of periods used for the highest high and lowest low.
     * @param kPeriods The number of periods used when calculating the kSlow.
     * @param dPeriods The number of periods used when calculating the D line.
     * @param data The data series
     */
    public Stoch(BarDataSeries series, int periods, int kPeriods, int dPeriods, DataSeries<STOValue> data) {
        mSeries = series;
        mData = data;
        mPeriods = periods;
        mKPeriods = kPeriods;
        mDPeriods = dPeriods;
    }

    @Override
    public void reCompute() {
        mData.clear();
        compute(null);
    }

    @Override
    public void update() {
        if (mData.getCount() == 0) {
            compute(null);
        } else {
            // Remove data points to current for quotes to be processed against.
            IBarDataPoint quote = mSeries.baseDataPoint;
            STOValue oldSto = null;
            if (quote != null) {
                NDateTime t = quote.getTime();
                oldSto = mData.getLast();
                // Values stamped after the base bar's time are dropped so they are computed again
                // against the current bars.
                while (oldSto != null && oldSto.Time.compareTo(t) > 0) {
                    mData.removeDataPoint(oldSto);
                    oldSto = mData.getLast();
                }
                oldSto = mData.getLast();
            }

            // If trimming emptied the store this stays null, and compute rebuilds from the first
            // bar.
            if (oldSto == null) {
                oldSto = mData.getLast();
            }
            compute(oldSto);
        }
    }

    @Override
    public void reset() {
        mData.clear();
    }

    private void compute(STOValue sto) {

        // Need at least enough bars for the high/low period.
        int barCount = mSeries.getCount();
        // Only the high/low window is checked here. With too few bars for the K or D windows,
        // those fields are stored as -1.
        if (barCount < mPeriods) {
            return;
        }

        // The preload reaches back by the longest of the three windows.
        int periods = Math.max(mPeriods,
                Math.max(mKPeriods, mDPeriods));
        int beginIndex = 0;
        int dataSize = periods + 1;
        Queue<Double> highs = new ArrayDeque<Double>(dataSize);
        Queue<Double> lows = new ArrayDeque<Double>(dataSize);
        Queue<Double> kFasts = new ArrayDeque<Double>(dataSize);
        Queue<Double> ks = new ArrayDeque<Double>(dataSize);

        mData.beginUpdate();
        try {
            if (sto != null) {
                beginIndex = sto.DataIndex;
                // Example: resuming at bar 20 with a longest window of 14 preloads bars 7 to 19,
                // so the current bar completes the window. The resume bar itself is computed
                // again.
                int finalIndex = Math.max(0, beginIndex - periods + 1);

                for (int i=finalIndex; i<beginIndex; i++) {
                    IBarDataPoint dp = mSeries.get(i);

                    // saved data points to compute this sto.
                    highs.add(dp.getHigh());
                    lows.add(dp.getLow());

                    // add any saved STO data.
                    sto = mData.get(dp.getTime());
                    if (sto != null) {

                        // prior fast k values
                        kFasts.add(sto.KFast);
                        if (kFasts.size() > mKPeriods) {
                            kFasts.remove();
                        }

                        // Skips the -1 placeholders so only real K values feed the D average.
                        if (sto.K >= 0) {
                            // prior d values
                            ks.add(sto.K); // k slow
                            if (ks.size() > mDPeriods) {
                                ks.remove();
                            }
                        }
                    }
                }
            }

            for (int i = beginIndex; i < mSeries.getCount(); i++) {

                IBarDataPoint dp = mSeries.get(i);

                // Keep the highs and lows of the last mPeriods periods
                highs.add(dp.getHigh());
                lows.add(dp.getLow());
                // Highs and lows always grow together, so trimming by the size of highs keeps both
                // the same length. This also cuts a longer preload down to mPeriods.
                while (highs.size() > mPeriods) {
                    highs.remove();
                    lows.remove();
                }

                // %K = (C - Ln) / (Hn - Ln) * 100, where C is the current close and
                // Hn / Ln are the highest high and lowest low of the last n periods.
                if (highs.size() == mPeriods) {
                    double h = highs.peek();
                    for (double val : highs) {
                        h = Math.max(h, val);
                    }

                    double l = lows.peek();
                    for (double val : lows) {
                        l = Math.min(l, val);
                    }

                    // A flat range would divide by zero, so 50 is used instead.
                    double kFast = 50;
                    if (h != l) {
                        // Example: close 105, low 100 and high 110 give (105 - 100) / 10 * 100 =
                        // 50.
                        kFast = (dp.getClose() - l) / (h - l) * 100;
                    }

                    // Smooth %K with a simple moving average over mKPeriods.
                    kFasts.add(kFast);
                    while (kFasts.size() > mKPeriods) {
                        kFasts.remove();
                    }

                    // Example with 14, 3, 3: the first K-fast is at bar 13, the first K at bar 15
                    // and the first D at bar 17.
                    if (kFasts.size() == mKPeriods) {
                        double avg = 0;
                        for (double d : kFasts) {
                            avg += d;
                        }
                        double k = avg / mKPeriods;
                        ks.add(k); // k build up
                        while (ks.size() > mDPeriods) {
                            ks.remove();
                        }

                        // %D is the simple moving average of %K over mDPeriods.
                        if (ks.size() == mDPeriods) {
                            avg = 0;
                            for (double d : ks) {
                                avg += d;
                            }
                            double d = avg / mDPeriods;
                            mData.addDataPoint(new STOValue(dp.getTime(), kFast, k, d, i));
                        } else {
                            mData.addDataPoint(new STOValue(dp.getTime(), kFast, k, -1, i));
                        }
                    } else {
                        mData.addDataPoint(new STOValue(dp.getTime(), kFast, -1, -1, i));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "compute(), Computation failed.", e);
        } finally {
            mData.endUpdate();
        }
    }

    /**
     * Gets the definition of the data items on a data point.
     *
     * @return the definition of the data items on a data point.
     */
    public DataDefinition getDataDefinition() {
        // A new definition is built on every call. Both fields are shown with two decimals.
        mDataDef = new DataDefinition("Stoch");

        mDataDef.addField(new DataField("K", new DataField.DataFieldReader() {
            public Double getFieldValue(IDataPoint dataPoint) {
                if (dataPoint instanceof STOValue) {
                    return ((STOValue) dataPoint).K;
                }
                return null;
            }
        }, new DataField.DataFieldFormatter() {
            public String getFormattedValue(double val) {
                return String.format("%.2f", val);
            }
        }, true, false));

        mDataDef.addField(new DataField("D", new DataField.DataFieldReader() {
            public Double getFieldValue(IDataPoint dataPoint) {
                if (dataPoint instanceof STOValue) {
                    return ((STOValue) dataPoint).D;
                }
                return null;
            }
        }, new DataField.DataFieldFormatter() {
            public String getFormattedValue(double val) {
                return String.format("%.2f", val);
            }
        }, false, false));

        return mDataDef;
    }

    /**
     * Gets the data source computed by this class.
     *
     * @return the data source.
     */
    public IDataSource getDataSource() {
        return mData;
    }

    /**
     * The immutable result of the technical analysis (technical study).
     */
    public static class STOValue implements IDataPointValue {

        /** The time of the last dataPoint used in this calculation. */
        public final NDateTime Time;

        /** The value of the fast stochastic */
        public final double KFast;

        /** The value of the slow (smoothed) stochastic */
        public final double K;

        /** The value of the slow stochastic moving average*/
        public final double D;

        /** The index of the dataPoint used as the last calculation value. */
        public final int DataIndex;

        /**
         * Initializes a new instance of the {@link STOValue} class.
         *
         * @param time         The time of the last dataPoint used in this calculation.
         * @param kFast        The value of the fast calculation.
         * @param k            The value of the slow calculation.
         * @param d            The value of the slow moving avg calculation.
         * @param dataIndex    The index of the dataPoint used as the last calculation value.
         */
        public STOValue(NDateTime time, double kFast,
                        double k, double d, int dataIndex) {
            Time = time;
            KFast = kFast;
            K = k;
            D = d;
            DataIndex = dataIndex;
        }

        @Override
        public double getValue() {
            return K;
        }

        @Override
        public NDateTime getTime() {
            return Time;
        }
    }
}
