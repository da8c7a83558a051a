/*
 * Computes a relative strength index over the closing prices of a bar series and stores one
 * RSIValue per bar in its own output series, which getDataSource exposes and getDataDefinition
 * describes as a single RSI field. reCompute clears the output and rebuilds from the second bar.
 * update drops stored values later than the series' base data point and resumes compute from the
 * last remaining value, whose saved sums, averages and index let the loop continue without
 * rescanning earlier bars. The first value comes from plain averages of gains and losses; later
 * values use smoothed averages. Each compute pass is bracketed by beginUpdate and endUpdate on the
 * output series.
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
import com.mitetia.datetime.NDateTime;

public class BarRSI implements IComputation
    {
    private static final String TAG = "BarRSI";

    //<editor-fold desc="Members">
    private DataDefinition  mDataDef    = null;

    /**
     * Input bars; update reads its baseDataPoint to find the earliest bar whose RSI must be
     * redone.
     */
    private final BarDataSeries         mSeries;
    /**
     * Output values, which also carry the running state that update uses to resume.
     */
    private final DataSeries<RSIValue>  mData;
    /**
     * Averaging length, and also the series index at which the first RSI value is emitted.
     */
    private final int                   mPeriods;
    //</editor-fold>


    //<editor-fold desc="Constructors">
    public BarRSI(BarDataSeries dataSeries, int periods)
        {
        // A fresh, empty output series is created when none is supplied.
        this(dataSeries, periods, new DataSeries<RSIValue>());
        }

    public BarRSI(BarDataSeries dataSeries,
                  int periods, DataSeries<RSIValue> data)
        {
        mSeries  = dataSeries;
        mData   = data;
        mPeriods = periods;
        }
    //</editor-fold>

    //<editor-fold desc="Public methods">

    @Override
    public void reCompute()
        {
        // Clearing first means compute(null) never finds stale points from an earlier pass.
        mData.clear();

        compute(null);
        }

    /**
     * Update the RSI using the latest data.
     * In general, we would like to remove the
     * data that was there when the previous RSI
     * values were calculated and re-do the RSI
     * calculation starting with the updated-bar.
     */
    @Override
    public void update()
        {
        // An empty output has no saved state to resume from, so the whole series is computed.
        if (mData.getCount() == 0)
            {
            compute(null);
            }
        else
            {
            RSIValue startingValue  = null;

            IBarDataPoint lastUpdatedPoint = mSeries.baseDataPoint;

            if (lastUpdatedPoint != null)
                {
                RSIValue lastRsi = mData.getLast();

                // Values stamped later than the base point's time are removed from the end; the
                // value at exactly that time stays, because its saved sums describe the state
                // before that bar and so serve as the restart point.
                while ((lastRsi != null)
                        && (lastRsi.Time.compareTo(lastUpdatedPoint.getTime()) > 0))
                    {
                    mData.removeDataPoint(lastRsi);
                    lastRsi = mData.getLast();
                    }

                // This is null if trimming removed every value, and compute then starts over from
                // index 1.
                startingValue = mData.getLast();
                }

            // Without a base data point nothing is trimmed, and the last stored bar is simply
            // recomputed together with any newer bars.
            if (startingValue == null)
                {
                startingValue = mData.getLast();
                }

            compute(startingValue);
            }
        }


    @Override
    public void reset()
        {
        mData.clear();
        }

    //</editor-fold>

    //<editor-fold desc="Private methods">

    private void compute(RSIValue lastValue)
        {
        // With exactly mPeriods bars the loop still runs but adds nothing, since the first value
        // needs index mPeriods; at least mPeriods + 1 bars are needed before any output appears.
        if (mSeries.getCount() < mPeriods)
            {
            // not enough data points to compute RSI
            return;
            }

        /*
        If lastValue is null,
        we are beginning a new calculation
        */
        int dataStartIndex = 1;     // RSI analysis will start with series data point at Index 1

        // Running sums of gains and losses from index 1 onward, plus the smoothed averages carried
        // from bar to bar.
        double  lastGain    = 0;
        double  lastLoss    = 0;
        double  rsi         = 0;
        double  avgGain     = 0;
        double  avgLoss     = 0;

        if (lastValue != null)
            {
            // continuing an ongoing computation

            // retrieve any saved values from last update
            dataStartIndex  = lastValue.DataIndex;

            // The restored sums exclude the bar at DataIndex, so the loop adds that bar's change
            // again without counting it twice.
            lastGain        = lastValue.GainAcc;
            lastLoss        = lastValue.LossAcc;
            avgGain         = lastValue.AvgGainAcc;
            avgLoss         = lastValue.AvgLossAcc;
            }


        // Paired with endUpdate in the finally block, so the bracket is closed even when a bar
        // throws.
        mData.beginUpdate();

        try
            {
            for (int index = dataStartIndex; index < mSeries.getCount(); index++)
                {
                IBarDataPoint thisBar   = mSeries.get(index);
                IBarDataPoint prevBar   = mSeries.get(index-1);

                // Example: closes 10 then 9 give change -1, so gain 0 and loss 1; both are kept
                // non-negative by the abs calls below.
                double change   = thisBar.getClose() - prevBar.getClose();
                double gain     = Math.max(0, change);
                double loss     = Math.min(0, change);

                gain    = Math.abs(gain);
                loss    = Math.abs(loss);

                lastGain    += gain;
                lastLoss    += loss;

                // The first value uses the plain mean of the mPeriods changes at indices 1 through
                // mPeriods.
                if (index == mPeriods)
                    {
                    // we have enough data to calculate 1st RSI value
                    avgGain     = lastGain / mPeriods;
                    avgLoss     = lastLoss / mPeriods;
                    // A zero average loss would divide by zero, so RSI defaults to 100 in that
                    // case.
                    rsi         = 100;

                    if (avgLoss != 0)
                        {
                        // Example: avgGain 2 and avgLoss 1 give 100 - 100 / (1 + 2) = 66.67.
                        rsi = 100 - (100/(1 + (avgGain / avgLoss)));
                        }

                    // The sums saved exclude this bar, and restarting at this index recomputes the
                    // averages from those sums, so saving the post-bar averages here is
                    // consistent.
                    mData.addDataPoint(new RSIValue(thisBar.getTime(), rsi,
                            lastGain - gain, lastLoss - loss,
                            avgGain, avgLoss, index));
                    }
                else if (index > mPeriods)
                    {
                    // have enough data to add ongoing updates to RSI
                    double newAvgGain   = ((mPeriods - 1) * avgGain + gain) / mPeriods;
                    // Smoothing example: mPeriods 14, previous avgLoss 1 and a loss of 3 give (13
                    // * 1 + 3) / 14 = 1.14.
                    double newAvgLoss   = ((mPeriods - 1) * avgLoss + loss) / mPeriods;
                    rsi         = 100;

                    if (newAvgLoss != 0)
                        {
                        rsi = 100 - (100/(1 + (newAvgGain / newAvgLoss)));
                        }

                    // the averages saved are those before this bar, so that
                    // a later update can redo the computation from this bar
                    mData.addDataPoint(new RSIValue(thisBar.getTime(), rsi,
                            lastGain - gain, lastLoss - loss,
                            avgGain, avgLoss, index));

                    // The smoothed averages carry forward as the base for the next bar.
                    avgGain     = newAvgGain;
                    avgLoss     = newAvgLoss;
                    }
                }
            }
        catch (Exception e)
            {
            // The failure is logged and not rethrown; points added before it remain in the output.
            Log.e(TAG, "compute(), Computation failed.", e);
            }
        finally
            {
            mData.endUpdate();
            }
        }
    //</editor-fold>


    @Override
    public DataDefinition getDataDefinition()
        {
        // A new definition is built on every call rather than cached.
        mDataDef = new DataDefinition("BarRSI");

        DataField field = new DataField("RSI",
                new DataField.DataFieldReader()
                {
                @Override
                public Double getFieldValue(IDataPoint dataPoint)
                    {
                    // Points of any other type yield null, meaning no RSI value.
                    if (dataPoint instanceof RSIValue)
                        {
                        return ((RSIValue) dataPoint).RSI;
                        }
                    return null;
                    }
                },
                new DataField.DataFieldFormatter()
                {
                @Override
                public String getFormattedValue(double value)
                    {
                    // RSI is shown with two decimals, not as a price.
                    return String.format("%.2f", value);
                    }
                }, true, false);

        mDataDef.addField(field);

        return mDataDef;
        }

    @Override
    public IDataSource getDataSource()
        {
        // Returns the same series that compute fills, not a copy.
        return mData;
        }

    //<editor-fold desc="Support classes">
    
    public static class RSIValue implements IDataPointValue
        {
        //<editor-fold desc="Members">
        public final NDateTime  Time;
        public final double     RSI;
        /**
         * Sum of gains from index 1 up to, but not including, this bar.
         */
        public final double     GainAcc;
        public final double     LossAcc;
        /**
         * Smoothed average gain as saved for this point; see the comment above where later points
         * are added.
         */
        public final double     AvgGainAcc;
        public final double     AvgLossAcc;
        /**
         * Series index of the bar this value belongs to, where compute resumes.
         */
        public final int        DataIndex;

        //</editor-fold>

        //<editor-fold desc="Constructors">
        public RSIValue(NDateTime time, double rsi,
                double gainAcc, double lossAcc,
                double avgGainAcc, double avgLossAcc, int dataIndex)
            {
            this.Time       = time;
            this.RSI        = rsi;
            this.GainAcc    = gainAcc;
            this.LossAcc    = lossAcc;
            this.AvgGainAcc = avgGainAcc;
            this.AvgLossAcc = avgLossAcc;
            this.DataIndex  = dataIndex;
            }
        //</editor-fold>

        //<editor-fold desc="Public methods">
        @Override
        public double getValue()
            {
            return RSI;
            }

        @Override
        public NDateTime getTime()
            {
            return Time;
            }
        //</editor-fold>
        }
    //</editor-fold>
    }
