package com.mitetia.application.chart.studies.computations;

import com.mitetia.Log;
import com.mitetia.application.chart.IValueFormatter;
import com.mitetia.application.chart.chartdata.DataSeries;
import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataProvider;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.datetime.NDateTime;

/**
 * Calculates a moving summation of a data source.
 */
public class Sum implements IComputation {

    private static final String TAG = "Sum";
    /**
     * Window length. No value is stored until this many points have been read.
     */
    private final int mPeriods;
    private IDataProvider mProvider = null;
    private DataField mField = null;
    private DataSeries mData = new DataSeries();
    private IValueFormatter mValueFormatter = new IValueFormatter() {
        @Override
        public String formatValue(double val) {
            return Double.toString(val);
        }
    };
    private DataDefinition mDataDef = null;

    /**
     * Instantiates a new Sum instance.
     * <p>
     * Uses built-in DataSeries class for storage.
     *
     * @param provider the data source provider
     * @param field the field to use from the provider's data stream.
     * @param periods The length of the summation window.
     */
    public Sum(IDataProvider provider, DataField field, int periods) {
        mProvider = provider;
        mField = field;
        mPeriods = periods;
    }

    /**
     * Instantiates a new Sum instance.
     * <p>
     * Uses provided DataSeries class for storage.
     *
     * @param provider the data source provider
     * @param field the field to use from the provider's data stream
     * @param data an existing time series data series instance to hold the Sum values
     * @param periods the length of the summation window.
     */
    public Sum(IDataProvider provider, DataField field, DataSeries data, int periods) {
        this(provider, field, periods);
        // Replaces the default series created when the field was initialized.
        mData = data;
    }

    /**
     * Sets the value formatter.
     *
     * @param vf the vf
     */
    public void setValueFormatter(IValueFormatter vf) {
        mValueFormatter = vf;
        // Cleared so the next getDataDefinition call rebuilds the definition with the new
        // formatter.
        mDataDef = null;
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
            // Resumes at the index of the last stored value.
            compute((SumValue) mData.getLast());
        }
    }

    @Override
    public void reset() {
        mData.clear();
    }

    private void compute(SumValue sumValue) {
        IDataSource source = mProvider.getDataSource();
        // With fewer source points than the window, nothing is computed and stored values are left
        // as they are.
        if (source.getCount() < mPeriods) {
            return;
        }

        int beginIndex = 0;
        double sum = 0;
        mData.beginUpdate();
        try {
            if (sumValue != null) {
                beginIndex = sumValue.DataIndex;

                // Use last bar's summation value.
                SumValue prevSumValue = (SumValue) mData.getPreceeding(sumValue.Time);
                if (prevSumValue != null) {
                    sum = prevSumValue.Sum;
                } else {
                    beginIndex = 0;
                }
            }

            for (int i = beginIndex; i < source.getCount(); i++) {
                IDataPoint dp = source.get(i);

                double pointValue = mField.getDataPointValue(dp);
                // Once the window is full, the value leaving it is subtracted. Periods 3 over 1,
                // 2, 3, 4 gives 6 at index 2, then 6 + 4 - 1 = 9 at index 3.
                if (i > mPeriods - 1) {
                    // Use previous point defined by the number of periods
                    IDataPoint prevDp = source.get(i - mPeriods);
                    sum = sum + pointValue - mField.getDataPointValue(prevDp);
                } else {
                    sum += pointValue;
                }

                // Don't start adding the sum values until the number
                // of summation periods are accumulated.
                if (i >= mPeriods - 1) {
                    sumValue = new SumValue(dp.getTime(), sum, i);
                    mData.addDataPoint(sumValue);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Computation failed.", e);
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
        // Built once and cached until the formatter changes.
        if (mDataDef == null) {
            mDataDef = new DataDefinition("Difference");
            mDataDef.addField(new DataField("SUM", new DataField.DataFieldReader() {
                public Double getFieldValue(IDataPoint dataPoint) {
                    if (dataPoint instanceof SumValue) {
                        return ((SumValue) dataPoint).Sum;
                    }
                    return null;
                }
            }, new DataField.DataFieldFormatter() {
                public String getFormattedValue(double val) {
                    // Reads mValueFormatter at call time, so a later formatter applies.
                    return mValueFormatter.formatValue(val);
                }
            }, true, true));
        }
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
     * The immutable result of the technical analysis (technical study). The moving sum
     * of the field values over the given number of periods.
     */
    public static class SumValue implements IDataPointValue {

        /** The value of the calculation. */
        public final double Sum;

        /** The time of the last dataPoint used in this calculation. */
        public final NDateTime Time;

        /** The index of the dataPoint used as the last calculation value. */
        public final int DataIndex;

        /**
         * Initializes a new instance of the {@link SumValue} class.
         *
         * @param time         The time of the last dataPoint used in this calculation.
         * @param sum          The value of the calculation.
         * @param dataIndex    The index of the dataPoint used as the last calculation value.
         */
        public SumValue(NDateTime time, double sum, int dataIndex) {
            Time = time;
            Sum = sum;
            DataIndex = dataIndex;
        }

        public double getValue() {
            return Sum;
        }

        public NDateTime getTime() {
            return Time;
        }
    }
}
