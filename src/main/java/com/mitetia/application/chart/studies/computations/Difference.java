/*
 * Pairs the points of two data providers by timestamp and stores, for each time found in both, the
 * difference between one field read from each: plain, absolute, or as a percentage of the second
 * value. Iteration is driven by the first source; each of its points is looked up in the second
 * source by time, and points missing there or lacking a field value produce nothing. reCompute
 * clears and rebuilds the output, while update resumes at the time of the last stored difference
 * without clearing. Display text comes from a replaceable IValueFormatter, and the DataDefinition
 * is built once and cached until the formatter changes.
 */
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
 * @brief Class for calculating the difference between the
 *      values of two separate fields of two data providers.
 */
public class Difference implements IComputation
    {
    private static final String TAG = "Difference";

    //<editor-fold desc="Members">
    private IDataProvider   mProvider1  = null;
    /**
     * Field read from points of the first provider's source to give the minuend.
     */
    private DataField       mField1     = null;
    private IDataProvider   mProvider2  = null;
    /**
     * Field read from the matching points of the second provider's source to give the subtrahend.
     */
    private DataField       mField2     = null;

    /**
     * Output series; the second constructor replaces this initial empty one.
     */
    private DataSeries      mData       = new DataSeries();

    /**
     * Only AbsoluteValue and PercentDifference change the result; any other value, including null,
     * leaves plain subtraction.
     */
    private DifferenceType  mDiffType;

    /**
     * Default display is the plain double text until setValueFormatter is called.
     */
    private IValueFormatter mValueFormatter = new IValueFormatter()
        {
        @Override
        public String formatValue(double value)
            {
            return Double.toString(value);
            }
        };
    /**
     * Cached definition, built lazily by getDataDefinition.
     */
    private DataDefinition mDataDef = null;
    //</editor-fold>

    //<editor-fold desc="Constructors">
    public Difference(IDataProvider provider1, DataField field1,
                      IDataProvider provider2, DataField field2,
                      DifferenceType diffType)
        {
        mProvider1  = provider1;
        mField1     = field1;

        mProvider2  = provider2;
        mField2     = field2;

        mDiffType   = diffType;
        }

    public Difference(IDataProvider provider1, DataField field1,
                      IDataProvider provider2, DataField field2,
                      DifferenceType diffType, DataSeries data)
        {
        this(provider1, field1, provider2, field2, diffType);

        // Replaces the empty series created by the field initializer.
        mData = data;
        }
    //</editor-fold>

    //<editor-fold desc="Public methods">

    public void setValueFormatter(IValueFormatter formatter)
        {
        mValueFormatter = formatter;
        // Dropping the cached definition makes the next getDataDefinition build a new one.
        mDataDef = null;
        }

    @Override
    public void reCompute()
        {
        mData.clear();

        compute(null);
        }

    @Override
    public void update()
        {
        if (mData.getCount() == 0)
            {
            compute(null);
            }
        else
            {
            // Nothing is removed here, so the last stored time and every later time of the first
            // source are computed again.
            compute((DiffValue)mData.getLast());
            }
        }


    @Override
    public void reset()
        {
        mData.clear();
        }

    //</editor-fold>

    //<editor-fold desc="Private methods">

    /**
     * Compute the difference between the values of the two fields
     * for the points of the two data-sources that share the same time.
     * @param lastValue last computed value to continue from, or null to start from the beginning
     */
    private void compute(DiffValue lastValue)
        {
        // Sources are fetched on every pass, so a provider may hand back a different source
        // between calls.
        IDataSource source1 = mProvider1.getDataSource();
        IDataSource source2 = mProvider2.getDataSource();

        // Nothing is computed while the first source has no points.
        if ((source1.getCount() == 0) || (source1.getCount() == 0))
            {
            return;
            }

        mData.beginUpdate();

        try
            {
            IDataPoint point1       = null;
            IDataPoint point2       = null;
            Double value1           = null;
            Double value2           = null;
            Double diff             = null;

            if (lastValue != null)
                {
                // Resuming starts at the first source's point at the last stored time rather than
                // at its first point.
                point1 = source1.get(lastValue.Time);
                }
            else
                {
                point1 = source1.getFirst();
                }

            while (point1 != null)
                {
                // Matching is by exact time; a first-source point with no counterpart in the
                // second source is skipped.
                point2 = source2.get(point1.getTime());

                if (point2 != null)
                    {
                    value1 = mField1.getDataPointValue(point1);
                    value2 = mField2.getDataPointValue(point2);

                    // A point with a missing field value produces nothing.
                    if ((value1 == null) || (value2 == null))
                        {
                        // Advancing here is required because continue skips the advance at the
                        // bottom of the loop; without it the same point would be visited forever.
                        point1 = source1.getNext(point1.getTime());
                        continue;
                        }

                    // Example: values 12 and 10 give 2 as Difference, 2 as AbsoluteValue and 20 as
                    // PercentDifference; values 8 and 10 give -2, 2 and -20.
                    diff = value1 - value2;

                    if (mDiffType == DifferenceType.AbsoluteValue)
                        {
                        diff = Math.abs(diff);
                        }
                    else if (mDiffType == DifferenceType.PercentDifference)
                        {
                        // A second value of zero yields an infinite or NaN result under double
                        // arithmetic, which is stored as is.
                        diff = ((value1 - value2) / value2) * 100;
                        }

                    mData.addDataPoint(new DiffValue(point1.getTime(), diff));
                    }

                // move on to next item in source1
                
                point1 = source1.getNext(point1.getTime());
                }
            }
        catch (Exception e)
            {
            // The failure is logged and not rethrown; points added before it remain in the output.
            Log.e(TAG, "Computation failed.", e);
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
        // Built only once; setValueFormatter clears the cache to force a rebuild.
        if (mDataDef == null)
            {
            mDataDef = new DataDefinition("Difference");

            DataField field = new DataField("DIFF",
                    new DataField.DataFieldReader()
                    {
                    @Override
                    public Double getFieldValue(IDataPoint dataPoint)
                        {
                        if (dataPoint instanceof DiffValue)
                            {
                            return ((DiffValue) dataPoint).Difference;
                            }
                        return null;
                        }
                    },
                    new DataField.DataFieldFormatter()
                    {
                    @Override
                    public String getFormattedValue(double value)
                        {
                        // The formatter field is read at call time, so the current formatter is
                        // always the one used.
                        return mValueFormatter.formatValue(value);
                        }
                    }, true, true);

            mDataDef.addField(field);
            }

        return mDataDef;
        }

    @Override
    public IDataSource getDataSource()
        {
        return mData;
        }

    //<editor-fold desc="Support classes">
    public static enum DifferenceType
        {
        /**
         * Plain first value minus second value.
         */
        Difference,
        /**
         * Magnitude of the plain difference, never negative.
         */
        AbsoluteValue,
        /**
         * Difference as a percentage of the second value.
         */
        PercentDifference
        }

    public static class DiffValue implements IDataPointValue
        {
        //<editor-fold desc="Members">
        public final NDateTime  Time;
        /**
         * Result for this time, in whichever form the DifferenceType selected.
         */
        public final double     Difference;

        //</editor-fold>

        //<editor-fold desc="Constructors">
        public DiffValue(NDateTime time, double value)
            {
            this.Time           = time;
            this.Difference     = value;
            }
        //</editor-fold>

        //<editor-fold desc="Public methods">
        @Override
        public double getValue()
            {
            return Difference;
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
