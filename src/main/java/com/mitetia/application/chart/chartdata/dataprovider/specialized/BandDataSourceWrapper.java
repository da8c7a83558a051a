/*
 * Turns each point of a wrapped data source into a BandValue that holds a base value plus a top
 * and bottom edge placed symmetrically around it, so a band can be drawn around an existing
 * series. Every lookup, navigation and iteration method forwards to the wrapped source and passes
 * the result through getBandValue, so count, time range and ordering are those of the source. The
 * band half-width is either a fixed distance or a second field scaled by a multiplier, chosen once
 * by which constructor was used. getDataDefinition exposes TOP, BOTTOM and BASE as fields read
 * back from the BandValue objects produced here.
 */
package com.mitetia.application.chart.chartdata.dataprovider.specialized;

import com.mitetia.application.chart.chartdata.IDataPoint;
import com.mitetia.application.chart.chartdata.IDataPointValue;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataProvider;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.datetime.NDateTime;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

import java.util.Iterator;

public class BandDataSourceWrapper implements IDataSource<IDataPointValue>, IDataProvider {
    /**
     * Immutable snapshot of one band point; getValue reports the top edge, so consumers that read
     * a single value see the upper line.
     */
    public static class BandValue implements IDataPointValue {
        public final NDateTime Time;
        public final double BaseValue;
        public final double TopValue;
        public final double BottomValue;

        public BandValue(NDateTime time, double value, double top, double bottom) {
            Time = time;
            BaseValue = value;
            TopValue = top;
            BottomValue = bottom;
        }

        @Override
        public NDateTime getTime() {
            return Time;
        }

        @Override
        public double getValue() {
            return TopValue;
        }
    }

    private IDataSource mSource = null;
    DataField mBaseField = null;
    DataField mBandField = null;
    /**
     * Only one of these is used per instance: mFixedDist when mBandField is null, mMultiplier
     * otherwise, and the other stays 0.
     */
    double mFixedDist = 0, mMultiplier;
    boolean mIsTickPrice;

    /**
     * Fixed-width band: top and bottom sit fixedDist above and below the base field value, and the
     * multiplier is left at 0.
     */
    public BandDataSourceWrapper(IDataSource baseSource, DataField baseField, double fixedDist, boolean isTickPrice) {
        mSource = baseSource;
        mBaseField = baseField;
        mBandField = null;
        mFixedDist = fixedDist;
        mMultiplier = 0.0;
        mIsTickPrice = isTickPrice;
    }

    /**
     * Field-scaled band: the half-width is read per point from bandField and multiplied, while
     * mFixedDist keeps its initial 0.
     */
    public BandDataSourceWrapper(IDataSource baseSource, DataField baseField, DataField bandField, double multiplier, boolean isTickPrice) {
        mSource = baseSource;
        mBaseField = baseField;
        mBandField = bandField;
        mMultiplier = multiplier;
        mIsTickPrice = isTickPrice;
    }

    /**
     * Scans the source points enclosed by timeRange and widens an initially empty range by each
     * point's top and bottom, so the result spans the whole band rather than just the base series;
     * an empty time range returns an empty range before touching the source.
     */
    public Range<Double> getValueRange(Range<NDateTime> timeRange) {
        if (timeRange.isEmpty()) {
            return Range.empty();
        }

        Range<Double> valueRange = Range.empty();

        for (IDataPoint dataPoint : (Iterable<IDataPoint>) mSource.getPointsBetween(timeRange, RangeType.Enclosed)) {
            BandValue bandValue = getBandValue(dataPoint);
            valueRange = valueRange
                    .expanded(bandValue.TopValue)
                    .expanded(bandValue.BottomValue);
        }
        return valueRange;
    }

    /**
     * Whether mBandField is set picks the formula: base 100, band field 2 and multiplier 1.5 give
     * top 103 and bottom 97, while a fixed distance of 0.5 gives top 100.5 and bottom 99.5. A null
     * point yields null, so a lookup that finds nothing in the source returns null here too.
     */
    private BandValue getBandValue(IDataPoint dataPoint) {
        if (dataPoint != null) {
            if (mBandField != null) {
                double baseValue = mBaseField.getDataPointValue(dataPoint);
                double bandValue = mBandField.getDataPointValue(dataPoint);
                return new BandValue(
                        dataPoint.getTime(),
                        baseValue,
                        baseValue + bandValue * mMultiplier,
                        baseValue - bandValue * mMultiplier);
            } else {
                double baseValue = mBaseField.getDataPointValue(dataPoint);
                return new BandValue(
                        dataPoint.getTime(),
                        baseValue,
                        baseValue + mFixedDist,
                        baseValue - mFixedDist
                );
            }
        }
        return null;
    }

    public int getCount() {
        return mSource.getCount();
    }

    /**
     * This and the time-based lookups and navigation methods below return null whenever the source
     * returns null, because getBandValue maps null to null.
     */
    public IDataPointValue get(int index) {
        return getBandValue(mSource.get(index));
    }

    public IDataPointValue get(NDateTime time) {
        return getBandValue(mSource.get(time));
    }

    public Range<NDateTime> getTimeRange() {
        return mSource.getTimeRange();
    }

    public IDataPointValue getFirst() {
        return getBandValue(mSource.getFirst());
    }

    public IDataPointValue getLast() {
        return getBandValue(mSource.getLast());
    }

    public IDataPointValue getNext(NDateTime time) {
        return getBandValue(mSource.getNext(time));
    }

    public IDataPointValue getPreceeding(NDateTime time) {
        return getBandValue(mSource.getPreceeding(time));
    }

    public IDataPointValue getNearestTo(NDateTime time) {
        return getBandValue(mSource.getNearestTo(time));
    }

    public IDataPointValue getNearestGreater(NDateTime time) {
        return getBandValue(mSource.getNearestGreater(time));
    }

    public IDataPointValue getNearestSmaller(NDateTime time) {
        return getBandValue(mSource.getNearestSmaller(time));
    }

    /**
     * The base iterator is created once, when this Iterable is built, and is shared by every
     * Iterator it hands out, so the points can be walked only once and a second iterator() call
     * resumes where the first stopped.
     */
    public Iterable<IDataPointValue> getPointsBetween(final Range<NDateTime> nDateTimeRange, final RangeType timeRangeType) {
        return new Iterable<IDataPointValue>() {
            Iterator<IDataPointValue> baseIt = mSource.getPointsBetween(nDateTimeRange, timeRangeType).iterator();

            @Override
            public Iterator<IDataPointValue> iterator() {
                return new Iterator<IDataPointValue>() {
                    @Override
                    public boolean hasNext() {
                        return baseIt.hasNext();
                    }

                    @Override
                    public IDataPointValue next() {
                        IDataPoint val = baseIt.next();
                        return getBandValue(val);
                    }

                    @Override
                    public void remove() {
                        // Removal is forwarded, so it acts on the source's own iteration.
                        baseIt.remove();
                    }
                };
            }
        };
    }

    /**
     * Walks the whole source in its order, converting each point only when next() is called.
     */
    public Iterator<IDataPointValue> iterator() {
        return new Iterator<IDataPointValue>() {
            Iterator<IDataPointValue> baseIt = mSource.iterator();

            @Override
            public boolean hasNext() {
                return baseIt.hasNext();
            }

            @Override
            public IDataPointValue next() {
                IDataPoint val = baseIt.next();
                return getBandValue(val);
            }

            @Override
            public void remove() {
                baseIt.remove();
            }
        };
    }

    /**
     * Built on the first call to getDataDefinition and reused afterwards.
     */
    private DataDefinition mDataDef = null;

    @Override
    public DataDefinition getDataDefinition() {
        // Each field's reader answers only for BandValue instances and gives null for any other
        // point type; all three format through the base field, so band edges display in the same
        // format as the series they surround.
        if (mDataDef == null) {
            mDataDef = new DataDefinition("$Band");
            mDataDef.addField(new DataField("TOP", new DataField.DataFieldReader() {
                public Double getFieldValue(IDataPoint dataPoint) {
                    if (dataPoint instanceof BandValue) {
                        return ((BandValue) dataPoint).TopValue;
                    } else {
                        return null;
                    }
                }
            }, new DataField.DataFieldFormatter() {
                @Override
                public String getFormattedValue(double value) {
                    return mBaseField.getFormattedValue(value);
                }
            }, false, true));

            mDataDef.addField(new DataField("BOTTOM", new DataField.DataFieldReader() {
                public Double getFieldValue(IDataPoint dataPoint) {
                    if (dataPoint instanceof BandValue) {
                        return ((BandValue) dataPoint).BottomValue;
                    } else {
                        return null;
                    }
                }
            }, new DataField.DataFieldFormatter() {
                @Override
                public String getFormattedValue(double value) {
                    return mBaseField.getFormattedValue(value);
                }
            }, false, true));

            mDataDef.addField(new DataField("BASE", new DataField.DataFieldReader() {
                public Double getFieldValue(IDataPoint dataPoint) {
                    if (dataPoint instanceof BandValue) {
                        return ((BandValue) dataPoint).BaseValue;
                    } else {
                        return null;
                    }
                }
            }, new DataField.DataFieldFormatter() {
                @Override
                public String getFormattedValue(double value) {
                    return mBaseField.getFormattedValue(value);
                }
            }, false, true));
        }
        return mDataDef;
    }

    @Override
    public IDataSource getDataSource() {
        // The wrapper serves as its own data source, which is how it satisfies IDataProvider.
        return this;
    }
}
