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
import com.mitetia.definitions.priceconversion.PriceFormat;

/**
 * Implements the Parabolic Stop and Reverse technical study.
 */
public class ParabolicSAR implements IComputation {

    private static final String TAG = "ParabolicSAR";
    private final BarDataSeries mSeries;
    private final DataSeries<SARValue> mData;
    /**
     * Initial acceleration step, also added each time a new extreme is reached. The constructors
     * overwrite both defaults.
     */
    private double mAcclFactor = .02D; // Af
    private double mMaxAcclFactor = .2D; // MAX_Af
    private DataDefinition mDataDef = null;

    /**
     * Instantiates a new Parabolic SAR.
     *
     * @param series          the series
     * @param accelFactor     The acceleration factor
     * @param maxAcclFactor   The maximum acceleration factor
     */
    public ParabolicSAR(BarDataSeries series,
                        double accelFactor, double maxAcclFactor) {
        this(series, accelFactor, maxAcclFactor, new DataSeries<SARValue>());
    }

    /**
     * Instantiates a new Parabolic SAR that stores its values in the given data series.
     *
     * @param series          the series
     * @param accelFactor     The acceleration factor
     * @param maxAcclFactor   The maximum acceleration factor
     * @param data            The data series
     */
    public ParabolicSAR(BarDataSeries series,
                        double accelFactor, double maxAcclFactor,
                        DataSeries<SARValue> data) {
        mSeries = series;
        mAcclFactor = accelFactor;
        mMaxAcclFactor = maxAcclFactor;
        mData = data;
    }

    @Override
    public void reCompute() {
        mData.clear();
        compute(null);
    }

    @Override
    public void update() {
        // With nothing stored there is no state to resume from, so the whole series is computed.
        if (mData.getCount() == 0) {
            compute(null);
        } else {
            // Remove data points to current for quotes to be processed against.
            IBarDataPoint quote = mSeries.baseDataPoint;
            SARValue oldSAR;
            if (quote != null) {
                NDateTime t = quote.getTime();
                oldSAR = mData.getLast();
                // Values stamped after the base bar's time are dropped so they are computed again
                // against the current bars.
                while (oldSAR != null && oldSAR.Time.compareTo(t) > 0) {
                    mData.removeDataPoint(oldSAR);
                    oldSAR = mData.getLast();
                }
                oldSAR = mData.getLast();
            } else {
                oldSAR = null;
            }

            // If trimming emptied the store this is still null, and compute starts over from the
            // first bar.
            if (oldSAR == null) {
                oldSAR = mData.getLast();
            }
            compute(oldSAR);
        }
    }

    @Override
    public void reset() {
        mData.clear();
    }

    private void compute(SARValue lastSar) {

        if (mSeries == null || mSeries.getCount() < 2) {
            return; // Need at least 2 bars to work with.
        }

        // A factor of zero or less produces no output, and any stored values are removed.
        if (mAcclFactor <= 0) {
            mData.clear();
            return;
        }

        mData.beginUpdate();
        try {
            Position p = Position.Long; // Always begin with long position assumption.
            double hp, lp, sar;
            double af = mAcclFactor;
            int beginIndex;
            SARValue prevSar = (lastSar != null) ? mData.getPreceeding(lastSar.Time) : null;
            if (prevSar != null) {
                // Resumes from the value before lastSar and restarts at the bar after it, so
                // lastSar's own bar is recomputed from that state.
                beginIndex = prevSar.DataIndex + 1;
                sar = prevSar.SAR;
                p = prevSar.Position;
                af = prevSar.AF;
                hp = prevSar.HighPoint; // highpoint
                lp = prevSar.LowPoint; // lowpoint
            } else {
                if (lastSar != null) {
                    // No earlier value to resume from, so the series is computed from the first bar.
                    mData.removeDataPoint(lastSar);
                }
                beginIndex = 0;
                IBarDataPoint dp = mSeries.get(beginIndex);
                // The first bar seeds the long side with the SAR at its low and both extremes at
                // its own range. It is stored with index 0 and the loop starts at bar 1.
                sar = dp.getLow();
                hp = dp.getHigh(); // highpoint
                lp = dp.getLow(); // lowpoint

                mData.addDataPoint(new SARValue(dp.getTime(), sar, p, af, hp, lp, 0));

                beginIndex = 1;
            }

            for (int i = beginIndex; i < mSeries.getCount(); i++) {
                IBarDataPoint dp = mSeries.get(i);

                // get the prior bar's high and low
                double prior2Low = dp.getLow();  // no prior bar for the first one.
                double prior2High = dp.getHigh();

                if (i > 0) {
                    IBarDataPoint priorDP = mSeries.get(i - 1);
                    prior2Low = priorDP.getLow();
                    prior2High = priorDP.getHigh();
                }

                // Example: SAR 10, high point 12 and AF 0.02 give 10 + 0.02 * 2 = 10.04. The step
                // moves toward the extreme point of the current side.
                sar += af * ((p == Position.Long) ? (hp - sar) : (lp - sar));// new SAR = SAR + AF * (EP - SAR)

                boolean flip = false;
                if (p == Position.Long) {
                    // The switch test uses the projected SAR before it is clamped to the bar lows.
                    if (dp.getLow() < sar) {
                        flip = true;

                        p = Position.Short; // flip position
                        lp = dp.getLow(); // low point set to low
                        sar = hp; // SAR restarts at the prior high point
                        af = mAcclFactor; // af reset to the initial factor
                    }
                } else {
                    if (dp.getHigh() > sar) {
                        flip = true;

                        p = Position.Long;
                        hp = dp.getHigh();
                        sar = lp;
                        af = mAcclFactor;
                    }
                }

                // After a switch, the new SAR and extremes are kept as set. AF growth and the
                // clamp apply only while the side holds.
                if (!flip) {

                    // adjust the extreme point
                    if (p == Position.Long) {
                        if (dp.getHigh() > hp) {
                            hp = dp.getHigh();
                            // AF grows by the initial factor for each new extreme and is capped at
                            // the maximum. With 0.02 and 0.2 it reaches the cap after nine new
                            // highs.
                            af = Math.min(af + mAcclFactor, mMaxAcclFactor);
                        }
                        // sar must be lowest of current & prior low
                        sar = Math.min(Math.min(sar, dp.getLow()), prior2Low); // min
                    } else {
                        if (dp.getLow() < lp) {
                            lp = dp.getLow();
                            af = Math.min(af + mAcclFactor, mMaxAcclFactor);
                        }
                        // sar must be highest of current & prior high
                        sar = Math.max(Math.max(sar, dp.getHigh()), prior2High); // max
                    }
                }

                mData.addDataPoint(new SARValue(dp.getTime(), sar, p, af, hp, lp, i));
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
        // A new definition is built on every call. The SAR field is formatted as a price of the
        // series' market and falls back to plain text if that fails.
        mDataDef = new DataDefinition("PSAR");
        mDataDef.addField(new DataField("SAR", new DataField.DataFieldReader() {
            public Double getFieldValue(IDataPoint dataPoint) {
                if (dataPoint instanceof SARValue) {
                    return ((SARValue) dataPoint).SAR;
                }
                return null;
            }
        }, new DataField.DataFieldFormatter() {
            public String getFormattedValue(double val) {
                try {
                    return PriceFormat.convertPriceToDisplayFormat(val,
                            mSeries.getArgs().Market);
                } catch (Exception e) {
                    Log.e(TAG + ".DD", "getFormattedValue(), Error.", e);
                    return Double.toString(val);
                }
            }
        }, true, true));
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
     * The side of the price that the SAR is trailing.
     */
    public enum Position {

        /**
         * The trade begins with long position assumption.
         */
        Long,

        /**
         * Signifies the swing from a long to short position.
         */
        Short;

        private Position() {
        }
    }

    /**
     * The immutable result of the technical analysis (technical study).
     */
    public static class SARValue implements IDataPointValue {

        /** The time of the last dataPoint used in this calculation. */
        public final NDateTime Time;

        /** The value of the calculation. */
        public final double SAR;

        public final double HighPoint;

        public final double LowPoint;

        /** The acceleration factor used in the calculation */
        public final double AF;

        /** The position of the SAR. */
        public final Position Position;

        /** The index of the dataPoint used as the last calculation value. */
        public final int DataIndex;

        /**
         * Initializes a new instance of the {@link SARValue} class.
         *
         * @param time         The time of the last dataPoint used in this calculation.
         * @param sar          The value of the calculation.
         * @param position     The position of the SAR.
         * @param af           The af used in the calculation.
         * @param hp           The highpoint used in the calculation.
         * @param lp           The lowpoint used in the calculation.
         * @param dataIndex    The index of the dataPoint used as the last calculation value.
         */
        public SARValue(NDateTime time, double sar, Position position,
                        double af, double hp, double lp,
                        int dataIndex) {
            Time = time;
            SAR = sar;
            Position = position;
            AF = af;
            HighPoint = hp;
            LowPoint = lp;
            DataIndex = dataIndex;
        }

        @Override
        public double getValue() {
            return SAR;
        }

        @Override
        public NDateTime getTime() {
            return Time;
        }
    }
}
