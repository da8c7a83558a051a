/*
 * Computes a percentage rate of change between each bar's price and the price mPeriods bars
 * earlier, with the price picked by an MAPriceType, and stores one ROCValue per bar. reCompute
 * clears and rebuilds from index mPeriods. update trims stored values later than the series' base
 * data point and resumes from the last remaining value's DataIndex. Each value depends only on two
 * bars, so resuming needs no state beyond that index. getDataDefinition exposes a single ROC field
 * whose text is produced by the market's price display formatting.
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

public class BarRateOfChange implements IComputation
    {
    private static final String TAG = "BarRateOfChange";

    //<editor-fold desc="Members">
    private DataDefinition  mDataDef    = null;

    private final BarDataSeries         mSeries;
    private final DataSeries<ROCValue>  mData;
    /**
     * Selects which bar price is compared; any value not matched in getBarPrice, including null,
     * falls back to the close.
     */
    private final MAPriceType           mPriceType;
    /**
     * Lookback distance in bars between the two prices compared.
     */
    private final int                   mPeriods;
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public BarRateOfChange(BarDataSeries series, MAPriceType price, int periods)
        {
        // A fresh, empty output series is created when none is supplied.
        this(series, price, periods, new DataSeries<ROCValue>());
        }

    public BarRateOfChange(BarDataSeries series, MAPriceType priceType,
                          int periods, DataSeries<ROCValue> data)
        {
        mSeries     = series;
        mData       = data;
        mPriceType  = priceType;
        mPeriods    = periods;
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
     * Update the ROC using the latest data.
     * In general, we would like to remove the
     * data that was there when the previous ROC
     * values were calculated and re-do the ROC
     * calculation starting with the updated-bar.
     */
    @Override
    public void update()
        {
        if (mData.getCount() == 0)
            {
            compute(null);
            }
        else
            {
            ROCValue startingValue  = null;

            IBarDataPoint lastUpdatedPoint = mSeries.baseDataPoint;

            if (lastUpdatedPoint != null)
                {
                ROCValue lastValue = mData.getLast();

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
            // along with any newer bars; if no value remains, compute starts from the beginning.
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

    private void compute(ROCValue lastValue)
        {
        // With exactly mPeriods bars the loop runs zero times; output needs at least mPeriods + 1
        // bars.
        if (mSeries.getCount() < mPeriods)
            {
            // not enough data points to compute ROC
            return;
            }

        /*
        If lastValue is null
        we are beginning a new calculation,
        starting with the first bar that has a bar mPeriods before it
        */
        int dataStartIndex  = mPeriods;

        // Paired with endUpdate in the finally block, so the bracket is closed even when a bar
        // throws.
        mData.beginUpdate();

        try
            {
            if (lastValue != null)
                {
                // Resuming at the saved index re-evaluates that bar, whose prices may have
                // changed.
                dataStartIndex = lastValue.DataIndex;
                }

            for (int index = dataStartIndex; index < mSeries.getCount(); index++)
                {
                IBarDataPoint thisBar   = mSeries.get(index);
                // index starts at mPeriods or later, so index - mPeriods is never negative.
                IBarDataPoint prevBar   = mSeries.get(index - mPeriods);

                // Example with the close price and mPeriods 3: closes 100 at index 2 and 110 at
                // index 5 give (110 - 100) / 100 * 100 = 10. A zero earlier price yields an
                // infinite or NaN value under double arithmetic rather than an exception.
                double thisPrice    = getBarPrice(thisBar);
                double prevPrice    = getBarPrice(prevBar);

                // ROC = ((thisPrice - prevPrice) / prevPrice) * 100
                
                mData.addDataPoint(new ROCValue(thisBar.getTime(), 
                        ((thisPrice - prevPrice) / prevPrice) * 100,
                        index));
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


    

    /**
     * Example for a bar with high 12, low 8, close 11: Average gives 10, Typical 31 / 3 = 10.33,
     * Weighted 42 / 4 = 10.5.
     */
    private double getBarPrice(IBarDataPoint bar)
        {
        if (mPriceType == MAPriceType.Opening)
            {
            return bar.getOpen();
            }
        else if (mPriceType == MAPriceType.High)
            {
            return bar.getHigh();
            }
        else if (mPriceType == MAPriceType.Low)
            {
            return bar.getLow();
            }
        else if (mPriceType == MAPriceType.Closing)
            {
            return bar.getClose();
            }

        // for all other price types evaluate the Average of some combination of values
        double price   = 0;
        // A divisor of 1 lets the default branch return the close unchanged.
        double divisor = 1;

        if (mPriceType == MAPriceType.Average)
            {
            price   = bar.getHigh()   + bar.getLow();
            divisor = 2;
            }
        else if (mPriceType == MAPriceType.Typical)
            {
            price   = bar.getHigh()   + bar.getLow()  + bar.getClose();
            divisor = 3;
            }
        else if (mPriceType == MAPriceType.Weighted)
            {
            // The close is counted twice, so it carries half of the weight.
            price   = bar.getHigh() + bar.getLow()
                    + bar.getClose() + bar.getClose();
            divisor =  4;
            }
        else
            {
            // default
            price = bar.getClose();
            }

        return price / divisor;
        }
    //</editor-fold>


    @Override
    public DataDefinition getDataDefinition()
        {
        // A new definition is built on every call rather than cached.
        mDataDef = new DataDefinition("ROC");

        DataField field = new DataField("ROC",
                new DataField.DataFieldReader()
                {
                @Override
                public Double getFieldValue(IDataPoint dataPoint)
                    {
                    // Points of any other type yield null, meaning no ROC value.
                    if (dataPoint instanceof ROCValue)
                        {
                        return ((ROCValue) dataPoint).ROC;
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
                        // The percentage is passed through the price formatter using the series'
                        // market and the app's price display setting; on any error the raw double
                        // text is returned instead.
                        return PriceFormat.convertPriceToDisplayFormat(Price.of(value),
                                mSeries.getArgs().Market, AppSettings.instance.MarketData.PriceDisplay);
                        }
                    catch (Exception e)
                        {
                        Log.e(TAG + ".DD", "getFormattedValue(), Error.", e);
                        return Double.toString(value);
                        }
                    }
                }, true, true);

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
    
    public static class ROCValue implements IDataPointValue
        {
        //<editor-fold desc="Members">
        public final NDateTime  Time;
        /**
         * Percentage change from the price mPeriods bars earlier.
         */
        public final double     ROC;
        /**
         * Series index of the bar this value belongs to, where compute resumes.
         */
        public final int        DataIndex;

        //</editor-fold>

        //<editor-fold desc="Constructors">
        public ROCValue(NDateTime time, double roc, int dataIndex)
            {
            this.Time       = time;
            this.ROC        = roc;
            this.DataIndex  = dataIndex;
            }
        //</editor-fold>

        //<editor-fold desc="Public methods">
        @Override
        public double getValue()
            {
            return ROC;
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
