/*
 * Computes three values for each bar of a bar series, TR, TL and BP, and stores them together in
 * one TRValue per bar. Every bar after the first also uses the previous bar's close, so a gap
 * between bars widens TR, and TL becomes the lower of the bar's low and that close; the first bar
 * uses only its own high, low and close. reCompute clears and rebuilds from index 0. update
 * removes stored values later than the series' base data point and resumes at the last remaining
 * value's DataIndex, recomputing from that bar. getDataDefinition exposes all three values as
 * fields formatted as prices for the series' market.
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
import com.mitetia.definitions.priceconversion.PriceFormat;

public class BarTR implements IComputation
    {
    private static final String TAG = "BarTR";

    //<editor-fold desc="Members">
    private DataDefinition  mDataDef    = null;

    /**
     * Input bars; update reads its baseDataPoint to find the earliest bar that must be redone.
     */
    private final BarDataSeries         mSeries;
    /**
     * Output values, one per input bar, in series order.
     */
    private final DataSeries<TRValue>   mData;
    //</editor-fold>


    //<editor-fold desc="Constructors">
    public BarTR(BarDataSeries dataSeries)
        {
        // A fresh, empty output series is created when none is supplied.
        this(dataSeries, new DataSeries<TRValue>());
        }

    public BarTR(BarDataSeries dataSeries,
                  DataSeries<TRValue> data)
        {
        mSeries  = dataSeries;
        mData   = data;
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
     * Update the TR using the latest data.
     * In general, we would like to remove the
     * data that was there when the previous TR
     * values were calculated and re-do the TR
     * calculation starting with the updated-bar.
     */
    @Override
    public void update()
        {
        // An empty output has no saved index to resume from, so the whole series is computed.
        if (mData.getCount() == 0)
            {
            compute(null);
            }
        else
            {
            TRValue startingValue  = null;

            IBarDataPoint lastUpdatedPoint = mSeries.baseDataPoint;

            if (lastUpdatedPoint != null)
                {
                TRValue lastValue = mData.getLast();

                // Values stamped later than the base point's time are removed from the end; the
                // value at that time stays and becomes the restart point.
                while ((lastValue != null)
                        && (lastValue.Time.compareTo(lastUpdatedPoint.getTime()) > 0))
                    {
                    mData.removeDataPoint(lastValue);
                    lastValue = mData.getLast();
                    }

                startingValue = mData.getLast();
                }

            // Without a base data point nothing is trimmed, and the last stored bar is recomputed
            // along with any newer bars; if no value remains, compute starts at index 0.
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

    private void compute(TRValue lastValue)
        {
        // A single bar is enough, because the first bar is handled without a previous close.
        if (mSeries.getCount() < 1)
            {
            // need at least 1 value in order to do any calculations
            return;
            }

        /*
        If lastValue is null
        we are beginning a new calculation
        */
        int dataStartIndex = 0;

        if (lastValue != null)
            {
            // Each value depends only on its own bar and the one before it, so the saved index is
            // the only state needed to resume.
            dataStartIndex  = lastValue.DataIndex;
            }

        // Paired with endUpdate in the finally block, so the bracket is closed even when a bar
        // throws.
        mData.beginUpdate();

        try
            {
            for (int index = dataStartIndex; index < mSeries.getCount(); index++)
                {
                // Example: high 12, low 10, close 11 give TR 2, TL 10 and BP 1. The abs keeps TR
                // non-negative even if low exceeds high.
                if (index == 0)
                    {
                    // first bar has no previous close, so use its own range
                    IBarDataPoint thisBar   = mSeries.get(index);

                    double high             = thisBar.getHigh();
                    double low              = thisBar.getLow();
                    double close            = thisBar.getClose();

                    double tr   = Math.abs(high - low);
                    double tl   = low;
                    double bp   = close - low;

                    mData.addDataPoint(new TRValue(thisBar.getTime(),
                                    tr, tl, bp,
                                    index));
                    }
                else
                    {
                    IBarDataPoint thisBar   = mSeries.get(index);
                    // index is at least 1 in this branch, so index - 1 is a valid position.
                    IBarDataPoint prevBar   = mSeries.get(index-1);

                    double high             = thisBar.getHigh();
                    double low              = thisBar.getLow();
                    double close            = thisBar.getClose();
                    double prevClosePrice   = prevBar.getClose();

                    double hiLoRange    = high - low;
                    double hiLoClosePrevProd    = Math.abs(high - prevClosePrice);
                    double lowPrevClosePrevProd = Math.abs(low - prevClosePrice);

                    // TR is the largest of the three distances. Example of a gap up: high 12, low
                    // 10, previous close 8 give distances 2, 4 and 2, so TR is 4.
                    double tr = Math.max( Math.max(hiLoRange, hiLoClosePrevProd), lowPrevClosePrevProd );

                    // In the same example, TL is min(10, 8) = 8.
                    double tl = Math.min(low, prevClosePrice);

                    // BP measures the close above TL; in the same example with close 11 it is 11 -
                    // 8 = 3.
                    double bp = close - Math.min(low, prevClosePrice);

                    mData.addDataPoint(new TRValue(thisBar.getTime(),
                                    tr, tl, bp,
                                    index));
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
        mDataDef = new DataDefinition("BarTR");

        // TR field; TRValue.getValue also returns TR.
        DataField field = new DataField("TR",
                new DataField.DataFieldReader()
                {
                @Override
                public Double getFieldValue(IDataPoint dataPoint)
                    {
                    if (dataPoint instanceof TRValue)
                        {
                        return ((TRValue) dataPoint).TR;
                        }
                    return null;
                    }
                },
                new DataField.DataFieldFormatter()
                {
                @Override
                public String getFormattedValue(double value)
                    {
                    try
                        {
                        // Formatted as a price for the series' market; on any error the raw double
                        // text is returned instead.
                        return PriceFormat.convertPriceToDisplayFormat(value,
                                mSeries.getArgs().Market);
                        }
                    catch (Exception e)
                        {
                        Log.e(TAG + ".DD", "getFormattedValue(), Error.", e);
                        return Double.toString(value);
                        }
                    }
                }, true, true);

        mDataDef.addField(field);



        // TL field, read and formatted the same way as TR but passed different flag values.
        field = new DataField("TL",
                new DataField.DataFieldReader()
                {
                @Override
                public Double getFieldValue(IDataPoint dataPoint)
                    {
                    if (dataPoint instanceof TRValue)
                        {
                        return ((TRValue) dataPoint).TL;
                        }
                    return null;
                    }
                },
                new DataField.DataFieldFormatter()
                {
                @Override
                public String getFormattedValue(double value)
                    {
                    try
                        {
                        // Same price formatting and error fallback as the TR field.
                        return PriceFormat.convertPriceToDisplayFormat(value,
                                mSeries.getArgs().Market);
                        }
                    catch (Exception e)
                        {
                        Log.e(TAG + ".DD", "getFormattedValue(), Error.", e);
                        return Double.toString(value);
                        }
                    }
                }, false, true);

        mDataDef.addField(field);



        // BP field, read and formatted the same way as TL.
        field = new DataField("BP",
                new DataField.DataFieldReader()
                {
                @Override
                public Double getFieldValue(IDataPoint dataPoint)
                    {
                    if (dataPoint instanceof TRValue)
                        {
                        return ((TRValue) dataPoint).BP;
                        }
                    return null;
                    }
                },
                new DataField.DataFieldFormatter()
                {
                @Override
                public String getFormattedValue(double value)
                    {
                    try
                        {
                        // Same price formatting and error fallback as the TR field.
                        return PriceFormat.convertPriceToDisplayFormat(value,
                                mSeries.getArgs().Market);
                        }
                    catch (Exception e)
                        {
                        Log.e(TAG + ".DD", "getFormattedValue(), Error.", e);
                        return Double.toString(value);
                        }
                    }
                }, false, true);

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
    
    public static class TRValue implements IDataPointValue
        {
        //<editor-fold desc="Members">
        public final NDateTime  Time;
        /**
         * Largest of the bar's high-low range and the distances from its high and low to the
         * previous close.
         */
        public final double     TR;
        /**
         * Lower of the bar's low and the previous close; the bar's own low for the first bar.
         */
        public final double     TL;
        /**
         * Close minus TL.
         */
        public final double     BP;
        /**
         * Series index of the bar this value belongs to, where compute resumes.
         */
        public final int        DataIndex;

        //</editor-fold>

        //<editor-fold desc="Constructors">
        public TRValue(NDateTime time,
                              double tr, double tl, double bp, int dataIndex)
            {
            this.Time       = time;
            this.TR         = tr;
            this.TL         = tl;
            this.BP         = bp;
            this.DataIndex  = dataIndex;
            }
        //</editor-fold>

        //<editor-fold desc="Public methods">
        @Override
        public double getValue()
            {
            return TR;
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
