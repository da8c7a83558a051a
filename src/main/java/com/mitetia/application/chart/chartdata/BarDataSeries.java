/*
 * Stores a market's bars in time order, together with its trade-day spans, market-mode changes,
 * settlements and an open key/value bag, and tells registered handlers which time range changed.
 * Historical bars arrive through AddDataPoint, which replaces any bar already at the same time.
 * Live trades and settlements go to an aggregator that is created on first use and receives this
 * series. Notifications go through onDataUpdated, which holds them back while a
 * beingUpdate/endUpdate batch is open and merges their ranges. It also exposes bar and settlement
 * fields as DataDefinitions, built on first request, with readers and price formatters.
 */
package com.mitetia.application.chart.chartdata;

import com.mitetia.Log;
import com.mitetia.application.chart.chartdata.aggregators.Aggregator;
import com.mitetia.application.chart.chartdata.aggregators.IAggregator;
import com.mitetia.application.chart.chartdata.dataprovider.DataDefinition;
import com.mitetia.application.chart.chartdata.dataprovider.DataField;
import com.mitetia.application.chart.chartdata.dataprovider.IDataProvider;
import com.mitetia.application.chart.chartdata.dataprovider.IDataSource;
import com.mitetia.application.chart.markets.ExpiryMarket;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.collections.TreeSetDictionary;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.util.Range;
import com.mitetia.util.RangeType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public final class BarDataSeries implements IDataSource<IBarDataPoint>, IDataProvider
{
    private static final String TAG = "BarDataSeries";
	/**
	 * Bar limit reported by getMaxCapacity and tested by isAtCapacity; isAtCapacity turns true
	 * once the count reaches this value, not when it exceeds it.
	 */
	private static final int MAX_BARS = 100 * 1000;

	/**
	 * BarDataSeries representing no data.
	 */
	public static final BarDataSeries Empty = new BarDataSeries(new DataLoadArgs.Builder().setMarket(ExpiryMarket.Empty).createDataLoadArgs());

	/**
	 * Callback given the merged time range of the changes since the last delivered notification.
	 */
	public static interface DataUpdatedHandler
	{
		public void onDataUpdated(Range<NDateTime> updatedTimeRange);
	}

	/**
	 * Ranks two bars by their absolute tick distance from the requested time. For example, with a
	 * request at 100 and bars at 90 and 115, the distances are 10 and 15, so the first bar ranks
	 * nearer (-1); equal distances return 0.
	 */
	private static final TreeSetDictionary.DistanceComparer<IBarDataPoint, NDateTime> mBarDistanceComparer =
			new TreeSetDictionary.DistanceComparer<IBarDataPoint, NDateTime>()
	{
		@Override
		public int compareDistanceTo(NDateTime requested, IBarDataPoint ref1, IBarDataPoint ref2)
		{
			long r1 = requested.getTicks();
			long t1 = ref1.getTime().getTicks();
			long t2 = ref2.getTime().getTicks();
			long d1 = Math.abs(r1 - t1);
			long d2 = Math.abs(r1 - t2);

			if (d1 < d2)
				return -1;
			else if (d1 > d2)
				return 1;
			else
				return 0;
		}
	};

	private DataSource mSource = DataSource.Unknown;
	private IAggregator mAggregator = null;
	private NDateTime mTradeDateStart = NDateTime.MinValue;

	private boolean mIsDisposed = false;
	private int mBeginUpdateCounter = 0;
	public IBarDataPoint baseDataPoint = null;

	/**
	 * Copy-on-write, so handlers can register or unregister while onDataUpdated is iterating
	 * without disturbing that loop.
	 */
	private final List<DataUpdatedHandler> mDataUpdatedHandlers = new CopyOnWriteArrayList<DataUpdatedHandler>();
	/**
	 * Union of the notified ranges not yet delivered; it grows while a batch is open or no handler
	 * is registered.
	 */
	Range<NDateTime> mPendingUpdateTimeRange = Range.empty();

	private final DataLoadArgs mArgs;
	/**
	 * Bars keyed by time and kept in ascending time order; this ordering drives first/last, index
	 * lookups and range scans.
	 */
	private final TreeSetDictionary<IBarDataPoint, NDateTime> mData;
	private final DataSeries<MarketModeDataPoint> mModeData;
	private final DataSeries<SettlementDataPoint> mSettlementData;
	/**
	 * One entry per trade date, spanning the earliest to the latest bar time seen for that date.
	 */
	private final TreeSetDictionary<TradeDateDataPoint, NDateTime> mTradeDays;

	private final Map<String, Object> mExData;

	private DataDefinition mDataDef = null;
	private DataDefinition mSettlmentDataDef = null;
	/**
	 * Random per instance, so two series built from equal args still report different IDs.
	 */
	private final String mGenerationID = UUID.randomUUID().toString();

	public BarDataSeries(DataLoadArgs args)
	{
		mArgs = args;
		mData = new TreeSetDictionary<IBarDataPoint, NDateTime>(DataPointComparer.ASCENDING);
		mModeData = new DataSeries<MarketModeDataPoint>("BarDataSeries.ModeData");
		mSettlementData =  new DataSeries<SettlementDataPoint>("BarDataSeries.SettlementData");
		mTradeDays = new TreeSetDictionary<TradeDateDataPoint, NDateTime>(DataPointComparer.ASCENDING);
		mExData = new HashMap<String, Object>();
	}

	/**
	 * A handler that is already registered is not added again, so it receives each notification
	 * only once.
	 */
	public void registerForSubscriptionUpdates(DataUpdatedHandler eventHandler)
	{
		if (!mDataUpdatedHandlers.contains(eventHandler))
			mDataUpdatedHandlers.add(eventHandler);
	}

	public void unregisterForSubscriptionUpdates(DataUpdatedHandler eventHandler)
	{
		if (mDataUpdatedHandlers.contains(eventHandler))
			mDataUpdatedHandlers.remove(eventHandler);
	}

	public String getGenerationID()
	{
		return mGenerationID;
	}

	public IAggregator getAggregator()
	{
		return mAggregator;
	}
	public void setAggregator(IAggregator aggregator)
	{
		mAggregator = aggregator;
	}

	public int getCount()
	{
		return mData.size();
	}

	public int getMaxCapacity()
	{
		return BarDataSeries.MAX_BARS;
	}

	public boolean isAtCapacity()
	{
		return mData.size() >= BarDataSeries.MAX_BARS;
	}

	public DataSeries<MarketModeDataPoint> getModeData()
	{
		return mModeData;
	}

	public DataSeries<SettlementDataPoint> getSettlementData()
	{
		return mSettlementData;
	}

	public TreeSetDictionary<TradeDateDataPoint, NDateTime> getTradeDates()
	{
		return mTradeDays;
	}

	public DataLoadArgs getArgs()
	{
		return mArgs;
	}

	public boolean isEmpty()
	{
		return mData.size() == 0;
	}

	public NDateTime getLiveDataPointTime()
	{
		IBarDataPoint point = mData.last();
		if (point == null)
			return null;
		else
			return point.getCloseTime();
	}

	public Object getExData(String key)
	{
		return mExData.get(key);
	}
	public void SetExData(String key, Object value)
	{
		mExData.put(key, value);
	}

	/**
	 * Opens a nested batch; notifications are merged until the matching outermost endUpdate.
	 */
	public synchronized void beingUpdate()
	{
		mBeginUpdateCounter++;
	}

	/**
	 * Closes one batch level. An unmatched call is logged and the counter is clamped to 0, so a
	 * later beingUpdate still opens a batch. On reaching 0 it delivers the pending range; passing
	 * that range back in leaves it unchanged, because it is merged with itself.
	 */
	public synchronized void endUpdate()
	{
		// Don't allow to process more EndUpdate() calls than BeginUpdate().
		if (--mBeginUpdateCounter < 0)
		{
		    Log.e(TAG, "endUpdate(), [" + this + "], More calls have been to to EndUpdate() than to BeginUpdate(). Forcing the counter to 0.");
            mBeginUpdateCounter = 0;
		}

		if (mBeginUpdateCounter == 0)
		    onDataUpdated(mPendingUpdateTimeRange);
	}

	/**
	 * Adding a point sends no notification by itself; listeners hear of it through
	 * dataPointUpdated or through endUpdate closing the outermost batch.
	 */
	public void AddDataPoint(IBarDataPoint point)
	{
		bufferedAddDataPoint(point);
	}

	public void dataPointUpdated(IBarDataPoint point)
	{
		// Notifies with a single-instant range at the point's time, merged into any pending range.
		onDataUpdated(Range.of(point.getTime()));
	}

	private void bufferedAddDataPoint(IBarDataPoint point)
	{
		// Points with a MinValue trade date are stored as bars but are left out of trade-day
		// tracking and out of mTradeDateStart.
		if (!point.getTradeDate().equals(NDateTime.MinValue))
		{
			// Records only the first real trade date seen; later points never move it.
			if (mTradeDateStart.equals(NDateTime.MinValue))
				mTradeDateStart = point.getTradeDate();

			TradeDateDataPoint rangeTradeDate = mTradeDays.get(point.getTradeDate());
			if (rangeTradeDate != null)
			{
				// Widens the existing span for that date to take in this point's time, then adds
				// the widened copy back under the same trade date.
				rangeTradeDate = rangeTradeDate.expanded(point.getTime());
				mTradeDays.add(rangeTradeDate);
			}
			else
			{
				rangeTradeDate = new TradeDateDataPoint(point.getTradeDate(), point.getTime());
				mTradeDays.add(rangeTradeDate);
			}
		}

		// When a bar already exists at this point's time, it is looked up by time and removed
		// first, so the incoming point replaces it.
		if (mData.Contains(point))
		{
			IBarDataPoint existingPoint = mData.get(point.getTime());
			mData.remove(existingPoint);
			mData.add(point);
		}
		else
			mData.add(point);
	}

	public void addModeChange(MarketModeDataPoint point)
	{
		// Checked branch by branch: any point whose time is MinValue is discarded, whatever its
		// mode, so only timed mode changes are stored.
		if (point.Time.equals(NDateTime.MinValue) &&
				(point.Mode == MarketMode.Undefined || point.Mode == MarketMode.Unavailable))
		{
		}
		else if (point.Time.equals(NDateTime.MinValue))
		{
		}
		else
			mModeData.addDataPoint(point);
	}

	public void addSettlement(SettlementDataPoint point)
	{
		mSettlementData.addDataPoint(point);
	}

	public void addLiveTrade(TickDataPoint tick)
	{
		// The aggregator is created lazily and bound to this series, so it is not built for series
		// that only get historical data.
		if (mAggregator == null)
			createAggregator();

		try
		{
			// Errors raised by the aggregator are logged and not rethrown, so one bad tick does
			// not stop the live feed.
			mAggregator.addTrade(tick.Time, tick.TradePrice, tick.Volume, tick.Aggressor, tick.TradeDate, tick.IsLive);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "addLiveTrade(), Error.", ex);
		}
	}

	public void addLiveSettlement(SettlementDataPoint settlement)
	{
		if (mAggregator == null)
			createAggregator();

		try
		{
			mAggregator.addSettlement(settlement);
		}
		catch (Exception ex)
		{
			Log.e(TAG, "addLiveSettlement(), Error.", ex);
		}
	}

	public void addLiveModeChange(MarketModeDataPoint stateChange)
	{
		addModeChange(stateChange);
	}

	public Range<Double> getPriceRange(Range<NDateTime> renderTimeRange)
	{
		// Returns an empty range when the render range is empty, when there are no bars, or when
		// no bar falls inside the range.
		if (renderTimeRange.isEmpty() || mData.size() == 0)
			return Range.empty();
		else
		{
			Double highestHigh = null;
			Double lowestLow = null;

			// Scans only bars enclosed by the range. For example, bars with high/low of 12/8 and
			// 10/9 give the range 8 to 12.
			for (IBarDataPoint point : getPointsBetween(renderTimeRange, RangeType.Enclosed))
			{
				if (highestHigh != null)
					highestHigh = Math.max(highestHigh, point.getHigh());
				else
					highestHigh = point.getHigh();

				if (lowestLow != null)
					lowestLow = Math.min(lowestLow, point.getLow());
				else
					lowestLow = point.getLow();
			}

			if (highestHigh == null && lowestLow == null)
				return Range.empty();
			else
				return Range.of(lowestLow, highestHigh);
		}
	}

	public int getIndexOf(IBarDataPoint dataPoint)
	{
		return this.mData.indexOf(dataPoint);
	}

	/**
	 * Synchronized with beingUpdate/endUpdate, so the counter test and the clearing of the pending
	 * range cannot interleave with a batch change. The pending range is cleared only when at least
	 * one handler exists and no batch is open; otherwise it keeps growing until a later delivery.
	 */
	private synchronized void onDataUpdated(Range<NDateTime> eventTimeRange)
	{
		mPendingUpdateTimeRange = mPendingUpdateTimeRange.expanded(eventTimeRange);
		if (mDataUpdatedHandlers.size() > 0)
		{
			for (DataUpdatedHandler handler : mDataUpdatedHandlers)
			{
				try
				{
					// Checked per handler, so an open batch suppresses delivery to every handler
					// while the range still accumulates.
					if (mBeginUpdateCounter == 0)
						handler.onDataUpdated(mPendingUpdateTimeRange);
				}
				catch (Exception ex)
				{
					Log.e(TAG, "onDataUpdated(), [" + this + "], DataUpdatedHandler raised an unhandled exception.", ex);
				}
			}

			// Clear the pending range only once every handler has received it.
			if (mBeginUpdateCounter == 0)
				mPendingUpdateTimeRange = Range.empty();
		}
	}

	public IBarDataPoint get(int dataIndex)
	{
		return mData.get(dataIndex);
	}
	public IBarDataPoint get(NDateTime key)
	{
		return mData.get(key);
	}

	public Range<NDateTime> getTimeRange()
	{
		// Spans the first and last bar times; a series with one bar gives a single-instant range
		// and an empty series gives an empty range.
		Range<NDateTime> timeRange = Range.empty();
		if (mData.size() > 0)
		{
			IBarDataPoint firstPoint = mData.first();
			IBarDataPoint lastPoint = mData.last();
			timeRange = timeRange.expanded(firstPoint.getTime()).expanded(lastPoint.getTime());
		}
		return timeRange;
	}

	public IBarDataPoint getFirst()
	{
		return mData.first();
	}
	public IBarDataPoint getLast()
	{
		return mData.last();
	}
	public IBarDataPoint getNext(NDateTime afterKey)
	{
		return mData.getNext(afterKey);
	}
	public IBarDataPoint getPreceeding(NDateTime beforeKey)
	{
		return mData.getPrevious(beforeKey);
	}

	public IBarDataPoint getNearestTo(NDateTime key)
	{
		// Uses the absolute-distance comparer, so the result can lie on either side of the key.
		return mData.nearest(key, mBarDistanceComparer);
	}
	public IBarDataPoint getNearestGreater(NDateTime key)
	{
		return mData.nearestGreater(key);
	}
	public IBarDataPoint getNearestSmaller(NDateTime key)
	{
		return mData.nearestSmaller(key);
	}

	/**
	 * Lazy view: each iterator() call queries mData again, so bars added after this method returns
	 * are included in later iterations.
	 */
	public Iterable<IBarDataPoint> getPointsBetween(final Range<NDateTime> timeRange,
			final RangeType rangeType)
	{
		return new Iterable<IBarDataPoint>()
		{
			@Override
			public Iterator<IBarDataPoint> iterator()
			{
				return mData.getValuesBetween(timeRange.start(), timeRange.end(), rangeType);
			}
		};
	}

	public Iterator<IBarDataPoint> iterator()
	{
		return mData.iterator();
	}

	/*
	 * Aggregation Functions.
	 */

	private void createAggregator()
	{
		if (mAggregator == null)
		{
			mAggregator = Aggregator.createAggregator(this);
		}
	}

	public void checkCapacity()
	{
	}

	/*
	 * IDataProvider Implementation.
	 */

	public IDataSource getDataSource()
	{
		return this;
	}
	public DataDefinition getDataDefinition()
	{
		// Built once and cached; later calls return the same definition even if mArgs' string form
		// would differ.
		if (mDataDef == null)
		{
			mDataDef = new DataDefinition("Bars-" + this.getArgs().toString());
			mDataDef.addField(
					new DataField("OPEN",
							new DataField.DataFieldReader()
							{
								@Override
								public Double getFieldValue(IDataPoint dataPoint)
								{
									// Readers return null for points that are not bars, leaving
									// the caller to handle the missing value.
									if (dataPoint instanceof IBarDataPoint)
										return ((IBarDataPoint)dataPoint).getOpen();

									return null;
								}
							},
							new DataField.DataFieldFormatter()
							{
								@Override
								public String getFormattedValue(double valueToFormat)
								{
									try
									{
										// Formats through the market's price display setting; if
										// formatting throws, the raw double text is returned
										// instead.
										return PriceFormat.convertPriceToDisplayFormat(
											Price.of(valueToFormat),
											BarDataSeries.this.mArgs.Market,
											AppSettings.instance.MarketData.PriceDisplay);
									}
									catch (Exception ex)
									{
										Log.e("BarMovingAverage.OPEN", "getFormattedValue(), Error.", ex);
										return Double.toString(valueToFormat);
									}
								}
							},
							false,
							true));
			mDataDef.addField(
					new DataField("HIGH",
							new DataField.DataFieldReader()
							{
								@Override
								public Double getFieldValue(IDataPoint dataPoint)
								{
									if (dataPoint instanceof IBarDataPoint)
										return ((IBarDataPoint)dataPoint).getHigh();

									return null;
								}
							},
							new DataField.DataFieldFormatter()
							{
								@Override
								public String getFormattedValue(double valueToFormat)
								{
									try
									{
										return PriceFormat.convertPriceToDisplayFormat(
											Price.of(valueToFormat),
											BarDataSeries.this.mArgs.Market,
											AppSettings.instance.MarketData.PriceDisplay);
									}
									catch (Exception ex)
									{
										Log.e("BarMovingAverage.HIGH", "getFormattedValue(), Error.", ex);
										return Double.toString(valueToFormat);
									}
								}
							},
							false,
							true));
			mDataDef.addField(
					new DataField("LOW",
							new DataField.DataFieldReader()
							{
								@Override
								public Double getFieldValue(IDataPoint dataPoint)
								{
									if (dataPoint instanceof IBarDataPoint)
										return ((IBarDataPoint)dataPoint).getLow();

									return null;
								}
							},
							new DataField.DataFieldFormatter()
							{
								@Override
								public String getFormattedValue(double valueToFormat)
								{
									try
									{
										return PriceFormat.convertPriceToDisplayFormat(
											Price.of(valueToFormat),
											BarDataSeries.this.mArgs.Market,
											AppSettings.instance.MarketData.PriceDisplay);
									}
									catch (Exception ex)
									{
										Log.e("BarMovingAverage.LOW", "getFormattedValue(), Error.", ex);
										return Double.toString(valueToFormat);
									}
								}
							},
							false,
							true));
			mDataDef.addField(
					new DataField("CLOSE",
							new DataField.DataFieldReader()
							{
								@Override
								public Double getFieldValue(IDataPoint dataPoint)
								{
									if (dataPoint instanceof IBarDataPoint)
										return ((IBarDataPoint)dataPoint).getClose();

									return null;
								}
							},
							new DataField.DataFieldFormatter()
							{
								@Override
								public String getFormattedValue(double valueToFormat)
								{
									try
									{
										return PriceFormat.convertPriceToDisplayFormat(
											Price.of(valueToFormat),
											BarDataSeries.this.mArgs.Market,
											AppSettings.instance.MarketData.PriceDisplay);
									}
									catch (Exception ex)
									{
										Log.e("BarMovingAverage.CLOSE", "getFormattedValue(), Error.", ex);
										return Double.toString(valueToFormat);
									}
								}
							},
							true,
							true));
			mDataDef.addField(
					new DataField("VOLUME",
							new DataField.DataFieldReader()
							{
								@Override
								public Double getFieldValue(IDataPoint dataPoint)
								{
									if (dataPoint instanceof IBarDataPoint)
										return Double.valueOf(((IBarDataPoint)dataPoint).getVolume());

									return null;
								}
							},
							new DataField.DataFieldFormatter()
							{
								@Override
								public String getFormattedValue(double valueToFormat)
								{
									try
									{
										// The cast truncates toward zero, so 12.7 displays as 12.
										return Integer.toString((int)valueToFormat);
									}
									catch (Exception ex)
									{
										Log.e("BarMovingAverage.VOLUME", "getFormattedValue(), Error.", ex);
										return Double.toString(valueToFormat);
									}
								}
							},
							true,
							true));
		}

		return mDataDef;
	}

	public DataDefinition getSettlementDataDefinition()
	{
		// Cached like the bar definition; its one field reads SettlementPrice only from
		// SettlementDataPoint instances.
		if (mSettlmentDataDef == null)
		{
			mSettlmentDataDef = new DataDefinition("Settlement-" + this.getArgs().toString());
			mSettlmentDataDef.addField(
				new DataField("SETTL",
					new DataField.DataFieldReader()
					{
						@Override
						public Double getFieldValue(IDataPoint dataPoint)
						{
							if (dataPoint instanceof SettlementDataPoint)
								return ((SettlementDataPoint)dataPoint).SettlementPrice.getDoubleValue();

							return null;
						}
					},
					new DataField.DataFieldFormatter()
					{
						@Override
						public String getFormattedValue(double valueToFormat)
						{
							try
							{
								return PriceFormat.convertPriceToDisplayFormat(
									Price.of(valueToFormat),
									BarDataSeries.this.mArgs.Market,
									AppSettings.instance.MarketData.PriceDisplay);
							}
							catch (Exception ex)
							{
								Log.e(TAG + ".SETTL", "getFormattedValue(), Error.", ex);
								return Double.toString(valueToFormat);
							}
						}
					},
					false,
					true));
		}

		return mSettlmentDataDef;
	}
}
