/*
 * Loads one market's chart history backwards in time and merges its live trades, mode changes and
 * settlements into a set of bar series, one per DataLoadArgs, all rebuilt from shared server data.
 * Callers move mLastRequestedTradeDate earlier through queueDataLoadRequest or loadNextTradeDate.
 * beginLoadData then issues a single request for the gap down to mLastTradeDateLoaded, and
 * onChartDataComplete stores the result, rebuilds the series, notifies the handler and chains the
 * next request until the gap is closed. Live messages enter through onMessage and are only queued;
 * flushTrades later applies those whose trade date is already covered by loaded history. Most
 * state is guarded by mLock, a reentrant lock that these methods hold while calling one another;
 * flushTrades takes mQueueSyncLock before mLock.
 */
package com.mitetia.api.chartdata;

import com.mitetia.Host;
import com.mitetia.Log;
import com.mitetia.api.MarketDataHandler;
import com.mitetia.api.SubscriptionLevel;
import com.mitetia.api.T4HostService;
import com.mitetia.api.chartdata.request.ChartDataBatchRequest;
import com.mitetia.api.chartdata.request.ChartDataRequest;
import com.mitetia.api.chartdata.request.ChartDataRequestStatus;
import com.mitetia.api.chartdata.request.IChartDataRequest;
import com.mitetia.application.chart.chartdata.BarDataPoint;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.chart.chartdata.FlushResult;
import com.mitetia.application.chart.chartdata.IBarDataPoint;
import com.mitetia.application.chart.chartdata.MarketModeDataPoint;
import com.mitetia.application.chart.chartdata.SettlementDataPoint;
import com.mitetia.application.chart.chartdata.TickDataPoint;
import com.mitetia.application.chart.chartdata.aggregators.Aggregator;
import com.mitetia.application.chart.chartdata.aggregators.IAggregator;
import com.mitetia.application.chart.markets.IChartMarket;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.datetime.NDateTime;
import com.mitetia.datetime.NTimeSpan;
import com.mitetia.definitions.BidOffer;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.chartdata.ChartDataChange;
import com.mitetia.definitions.chartdata.ChartDataState;
import com.mitetia.definitions.chartdata.ChartDataStreamReaderAggr;
import com.mitetia.definitions.chartdata.ChartDataType;
import com.mitetia.definitions.chartdata.ChartFormatAggr;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.messages.Message;
import com.mitetia.messages.MsgChartAggregatedData;
import com.mitetia.messages.MsgChartDataBatch;
import com.mitetia.messages.MsgMarketDepthD;
import com.mitetia.messages.MsgMarketDepthTradeD;
import com.mitetia.messages.MsgMarketSettlementD;
import com.mitetia.util.DoubleRange;
import com.mitetia.util.Range;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ChartDataSubscription
{
	private static final int GUIPriority = 0;
	private static final int BufferPriority = 1;

	/**
	 * A series whose DataSeriesSubscription has gone unmarked for longer than this many seconds is
	 * dropped by updateDataSeriesSubscriptions.
	 */
	private static final long MAX_INACTIVE_SUBSCRIPTION_SECONDS = 60;
	/**
	 * After each load, if the span from the requested start date to the server data's last trade
	 * date exceeds this many days, loading is stalled.
	 */
	private static final int STALL_DAYS = 20;

	/**
	 * Supplies market data registration, depth subscription and the processing of chart data
	 * requests.
	 */
	private final T4HostService mService;
	/**
	 * Arguments of the base market; its data type and session drive every history request,
	 * whatever args a derived series has.
	 */
	private final DataLoadArgs mArgs;
	/**
	 * Called after each completed history request, and once with null when the market turns out
	 * not to be usable.
	 */
	private final SubscriptionHandler mHandler;

	/**
	 * Holds the historical chunks and live data from which every derived series is rebuilt, so a
	 * new series can be built without another server request.
	 */
	private final SubscriptionServerData mServerData;
	/**
	 * One series per DataLoadArgs. After each load, entries are replaced by freshly built series
	 * rather than updated in place. isEmpty and getBarDataSeries read it without mLock, which the
	 * concurrent map allows.
	 */
	private final ConcurrentMap<DataLoadArgs, BarDataSeries> mGeneratedSeries = new ConcurrentHashMap<DataLoadArgs, BarDataSeries>(50, 0.9f, 1);

	private Thread mLoaderThread;
	/**
	 * Holds the API market's ID while this subscription is registered for live data; shutdown and
	 * updateDataSeriesSubscriptions reset it. onMessage ignores messages for any other market ID.
	 */
	private String mSubscribedMarketID = "";

	// mLastRequestedTradeDate is the oldest trade date requested so far.
	// mLastTradeDateLoaded is the oldest trade date of all data that has been loaded so far.
	// While the requested date is earlier than the loaded date there is additional data to be loaded.
	private NDateTime mLastRequestedTradeDate = NDateTime.MaxValue;
	/**
	 * The constructor sets this to one day after today's trade date, so the first request ends at
	 * today's trade date.
	 */
	private NDateTime mLastTradeDateLoaded = NDateTime.MaxValue;
	private NDateTime mLastTradeDateFlushed = NDateTime.MaxValue;

	/**
	 * At most one history request is in flight. While this is set, beginLoadData does nothing, and
	 * onChartDataComplete ignores any completed request that is not this exact instance.
	 */
	private IChartDataRequest mPendingRequest = null;
	/**
	 * Once set, it blocks further loading and new series creation; no method here sets it back to
	 * false.
	 */
	private boolean mIsStalled = false;
	private boolean mNoPermission = false;

	/**
	 * Set when onMessage queues a live item and cleared at the end of flushTrades. It is volatile
	 * because getNeedsFlush reads it without a lock.
	 */
	private volatile boolean mNeedsFlush = false;
	private final Lock mLock = new ReentrantLock();
	/**
	 * Volatile so methods can check it before taking mLock, including on the threads started by
	 * the constructor and by getBarDataSeries.
	 */
	private volatile boolean mShutdown = false;

	/**
	 * Live trades in arrival order. onMessage fills it under mLock and flushTrades drains it.
	 */
	private List<TickDataPoint> mTradeQueue = new ArrayList<TickDataPoint>();
	/**
	 * Mode changes waiting for flushTrades, in arrival order.
	 */
	private List<MarketModeDataPoint> mModeQueue = new ArrayList<MarketModeDataPoint>();
	/**
	 * Settlements waiting for flushTrades. They are removed one by one as they are applied.
	 */
	private List<SettlementDataPoint> mSettlementQueue = new ArrayList<SettlementDataPoint>();
	/**
	 * Last mode queued from a depth message. Only a change of mode is queued, and Expired also
	 * serves as the starting value.
	 */
	private MarketMode mLastMarketMode = MarketMode.Expired;
	/**
	 * Only flushTrades takes this lock, and always before mLock.
	 */
	private final Lock mQueueSyncLock = new ReentrantLock();

	/**
	 * Given to every history request so its completion is routed to onChartDataComplete.
	 */
	IChartDataRequest.OnRequestCompleteHandler mChartDataCompleteHandler = new IChartDataRequest.OnRequestCompleteHandler() {
		@Override
		public void onRequestComplete(IChartDataRequest request) {
			onChartDataComplete(request);
		}
	};

	/**
	 * Captures the arguments, sets the starting loaded date and waits for the market. If isReady
	 * returns true, onChartMarketReady runs on a new thread; otherwise it runs when the market
	 * calls the handler passed to isReady.
	 */
	public ChartDataSubscription(final T4HostService service, final DataLoadArgs args, final SubscriptionHandler handler)
	{
		mService = service;
		mArgs = args;
		mHandler = handler;

		mServerData = new SubscriptionServerData(args);
		// Example: if today's trade date is D, the loaded date becomes D+1, and a request for D-3
		// loads the range D-3..D.
		mLastTradeDateLoaded = args.Market.getTradeDate(NDateTime.now()).AddDays(1);

		if(args.Market.isReady(new IChartMarket.OnMarketReadyHandler() {
			@Override
			public void onMarketReady(IChartMarket market) {
				onChartMarketReady();
			}
		}))
		{
			// A separate thread lets the constructor return before onChartMarketReady takes mLock
			// and calls back into the handler.
			new Thread(new Runnable() {
				@Override
				public void run() {
					onChartMarketReady();
				}
			}).start();
		}
	}

	/**
	 * Runs only once because of the flag. It takes no lock, drops the live feed and depth
	 * subscription, and empties the series map. A request still in flight is discarded when it
	 * completes, because onChartDataComplete returns once mShutdown is set.
	 */
	public void shutdown()
	{
		if(!mShutdown)
		{
			mShutdown = true;
			mSubscribedMarketID = "";

			// Unsubscribe to market data updates.
			mService.getMarketData().unregisterForMarketData(mMarketDataHandler);

			// Unsubscribe to market depth for this market.
			mService.getMarketData().subscribeForMarketDepth(mArgs.Market.getAPIMarket(), DepthBuffer.NoSubscription, DepthLevels.Undefined);
			mGeneratedSeries.clear();

			Log.d("ChartDataSubscription", "shutdown(), [" + mArgs + "], Subscription shut down.");
		}
	}

    /**
     * Stays MaxValue until the first load request; after that it is the oldest trade date asked
     * for.
     */
    public NDateTime getLastRequestedTradeDate()
    {
    	return mLastRequestedTradeDate;
    }
    
    /**
     * Drops each listed series that exists in the map and whose last mark is over
     * MAX_INACTIVE_SUBSCRIPTION_SECONDS old; series not listed are left alone. Example: marked 75
     * seconds ago, so 75 > 60 and the series is removed. When no series remain and the live feed
     * is active, the feed is released and the server data is cleared. Returns the number of series
     * left.
     */
    public int updateDataSeriesSubscriptions(List<DataSeriesSubscription> subscriptions)
    {
		// Check if it's been a while since an update.
		mLock.lock();
		try
		{
			for(DataSeriesSubscription sub : subscriptions)
			{
				if(mGeneratedSeries.containsKey(sub.Args))
				{
					NTimeSpan elapsed = NDateTime.now().Subtract(sub.getLastMarkedTime());
					if(elapsed.getTotalSeconds() > MAX_INACTIVE_SUBSCRIPTION_SECONDS)
					{
						DataLoadArgs args = sub.Args;
						double elapsedSeconds = elapsed.getTotalSeconds();
						
						Log.d("ChartDataSubscription", "updateDataSeriesSubscriptions(), Removing Subscription: " + args + ", "
							+ "Time Since Used: " + elapsedSeconds + " seconds.");
						
						mGeneratedSeries.remove(sub.Args);
					}
				}
			}

			// The market ID check makes sure the feed is released only once, even if this is
			// called repeatedly with an empty map.
			if(mGeneratedSeries.size() == 0 && !mSubscribedMarketID.isEmpty())
			{
				mSubscribedMarketID = "";

				// Unsubscribe to market data updates.
				mService.getMarketData().unregisterForMarketData(mMarketDataHandler);

				// Unsubscribe to market depth for this market.
				mService.getMarketData().subscribeForMarketDepth(mArgs.Market.getAPIMarket(), DepthBuffer.NoSubscription, DepthLevels.Undefined);
				// Discards the stored history and live data together with the feed, since no
				// series is left to rebuild from them.
				mServerData.clear();
			}

			return mGeneratedSeries.size();
		}
		finally
		{
			mLock.unlock();
		}
    }

    /**
     * Reads the concurrent map without mLock, so the answer can change as soon as it returns.
     */
    public boolean isEmpty()
    {
    	return mGeneratedSeries.isEmpty();
    }
    
    public DataLoadArgs getArgs()
    {
    	return mArgs;
    }
    
    /**
     * On a miss, returns a new empty series at once and builds the real one on a new thread. The
     * returned object is not the instance stored in the map, so the populated series is only seen
     * by a later call.
     */
    public BarDataSeries getBarDataSeries(DataLoadArgs args)
    {
    	BarDataSeries series = mGeneratedSeries.get(args);
    	if(series == null)
    	{
    		series = new BarDataSeries(args);
	    	new Thread(() -> { createAndPublishNewSeries(args); }).start();
    	}
    	
    	return series;
    }

	public List<DataLoadArgs> getCurrentSubscriptions()
	{
		mLock.lock();
		try
		{
			// Returns a copy made under the lock, so callers can iterate it while series are added
			// or replaced.
			return new ArrayList<DataLoadArgs>(mGeneratedSeries.keySet());
		}
		finally
		{
			mLock.unlock();
		}
	}

	/**
	 * Registers args and, once the market is ready, builds its series from the stored server data.
	 * It starts the live feed the first time a series is published. Does nothing after shutdown or
	 * while stalled.
	 */
	private void createAndPublishNewSeries(DataLoadArgs args)
	{
		if (mShutdown)
		{
			return;
		}

		mLock.lock();
		try
		{
			if (!mIsStalled)
			{
				// The empty entry keeps the key present even if the market is not ready yet, so
				// later loads in loadBarData rebuild it.
				if(!mGeneratedSeries.containsKey(args))
				{
					BarDataSeries series = new BarDataSeries(args);
					mGeneratedSeries.put(args, series);
				}

				if (mArgs.Market.isReady(null))
				{
					// Only the first series to be published starts the live feed and depth
					// subscription; later ones reuse it.
					if (mSubscribedMarketID.isEmpty())
					{
						mSubscribedMarketID = mArgs.Market.getAPIMarket().getMarketID();

						// Subscribe to market data updates.
						mService.getMarketData().registerForMarketData(mMarketDataHandler);

						// Subscribe to market depth for this market.
						mService.getMarketData().subscribeForMarketDepth(mArgs.Market.getAPIMarket(), DepthBuffer.SlowTrade, DepthLevels.BestOnly);
					}

					// Built from whatever history and live data have been loaded so far, replacing
					// the placeholder stored above.
					BarDataSeries series = createBarDataSeries(args);
					mGeneratedSeries.put(args, series);
				}
			}
		}
		finally
		{
			mLock.unlock();
		}
	}
    
	/**
	 * True while the requested date is earlier than the loaded date, loading is not stalled, and
	 * at least one series still has room. With no series in the map, capacity never blocks.
	 * Example: requested D-5 and loaded D-2 gives pending; requested D-2 and loaded D-2 does not.
	 */
	public boolean getIsDataPending()
	{
		mLock.lock();
		try
		{
			// Starts true only when there are series, and any series with room sets it false.
			boolean seriesIsAtCapacity = mGeneratedSeries.size() > 0;
			for (BarDataSeries series : mGeneratedSeries.values())
			{
				if (!series.isAtCapacity())
				{
					seriesIsAtCapacity = false;
					break;
				}
			}

			return (mLastRequestedTradeDate.compareTo(mLastTradeDateLoaded) < 0) && !mIsStalled && !seriesIsAtCapacity;
		}
		finally
		{
			mLock.unlock();
		}
	}

    public boolean getIsStalled()
    {
    	mLock.lock();
    	try
    	{
    		return mIsStalled;
    	}
    	finally
    	{
    		mLock.unlock();
    	}
    }
    
    public boolean IsNotPermissioned()
    {
    	mLock.lock();
    	try
    	{
    		return mNoPermission;
    	}
    	finally
    	{
    		mLock.unlock();
    	}
    }

    /**
     * Converts startDate to its trade date, makes sure args has a series, and moves the requested
     * date earlier, never later. Returns true only when the requested date moved. Example:
     * requested D-3 and a start on D-7 gives D-7 and true; a start on D-1 leaves D-3 and returns
     * false.
     */
    public boolean queueDataLoadRequest(final NDateTime startDate, DataLoadArgs args)
    {
        NDateTime tradeDate = mArgs.Market.getTradeDate(startDate);
        boolean load = false;

        mLock.lock();
        try
        {
        	if(!mGeneratedSeries.containsKey(args))
        	{
        		BarDataSeries series = new BarDataSeries(args);
        		mGeneratedSeries.put(args, series);
        	}

	        if (tradeDate.compareTo(mLastRequestedTradeDate) < 0)
	        {
	            mLastRequestedTradeDate = tradeDate;
	            load = true;
	            
	        	Log.d("ChartDataSubscription", "queueDataLoadRequest(), mLastRequestedTradeDate set to: " + tradeDate);
	        }

	        // Load data is the check here as we load data for all DataLoadArgs, not just the one for which
	        // this request is being queued. So the check needs to be if the global data source is pending a load.
	        if(getIsDataPending())
	        {
	            beginLoadData();
	        }
        }
        finally
        {
        	mLock.unlock();
        }

        Log.d("ChartDataSubscription", String.format("queueDataRequest(), [%s], Stalled: %s, will load: %s, LastDateLoaded: %s, LastRequested: %s, Requested: %s (which is trade date: %s)", mArgs, mIsStalled, load, mLastTradeDateLoaded, mLastRequestedTradeDate, tradeDate, mArgs.Market.getTradeDate(tradeDate)));
        return load;
    }

    /**
     * Extends the request by one step: one trade date back for intraday data, or about two months
     * back to the first of a month for interday data. It does nothing before any request, while a
     * load is still pending, or while stalled, so repeated calls cannot run ahead of loading.
     */
    public void loadNextTradeDate()
    {
    	mLock.lock();
    	try
    	{
    		if(mLastRequestedTradeDate.equals(NDateTime.MaxValue))
    		{
            	Log.d("ChartDataSubscription", String.format("loadNextTradeDate(), [%s], Ignoring, as no data requested yet.", mArgs));
    			return;
    		}
    		
            if (getIsDataPending() || mIsStalled)
            {
                return;
            }
            
            NDateTime lastTradeDateRequested = mLastRequestedTradeDate;
            
            // Example for interday data: from requested day D the candidate is D-1, then D-61, and
            // then the first day of that month.
            NDateTime nextTradeDate = mLastRequestedTradeDate.AddDays(-1);
            if (mArgs.isInterDay())
            {
            	// For inter day data, step back 60 days and then to the first day of that month.
            	nextTradeDate = nextTradeDate.AddDays(-60);
            	nextTradeDate = new NDateTime(nextTradeDate.getYear(), nextTradeDate.getMonth(), 1);
            }
            
            // Steps back one day at a time until the candidate is strictly earlier than the
            // current requested date.
            while (nextTradeDate.compareTo(mLastRequestedTradeDate) >= 0 )
            {
                nextTradeDate = nextTradeDate.AddDays(-1);
            }

            // Fallback when no usable earlier date was found. If the requested date is not after
            // today's trade date, it moves back 45 days (interday) or 1 day (intraday); otherwise
            // it anchors at today's trade date, 45 days earlier for interday data.
            if (nextTradeDate.equals(NDateTime.MinValue) || nextTradeDate.compareTo(mLastRequestedTradeDate) >= 0)
            {
                // No earlier date found; step back from the current request or from today's trade date.
                NDateTime tradeDate = mArgs.Market.getTradeDate(NDateTime.now());

                if (mArgs.isInterDay())
                {
                    if (mLastRequestedTradeDate.compareTo(tradeDate) <= 0 && !mLastRequestedTradeDate.equals(NDateTime.MaxValue))
                    {
                        mLastRequestedTradeDate = mLastRequestedTradeDate.AddDays(-45);
                        
                        Log.d("ChartDataSubscription", "loadNextTradeDate(), mLastRequestedTradeDate set to: " + mLastRequestedTradeDate);
                    }
                    else
                    {
                        mLastRequestedTradeDate = tradeDate.AddDays(-45);
                        
                        Log.d("ChartDataSubscription", "loadNextTradeDate(), mLastRequestedTradeDate set to: " + mLastRequestedTradeDate);
                    }
                }
                else
                {
                    if (mLastRequestedTradeDate.compareTo(tradeDate) <= 0 && !mLastRequestedTradeDate.equals(NDateTime.MaxValue))
                    {
                    	//one day step backwards
                        mLastRequestedTradeDate = mLastRequestedTradeDate.AddDays(-1);
                        
                        Log.d("ChartDataSubscription", "loadNextTradeDate(), mLastRequestedTradeDate set to: " + mLastRequestedTradeDate);
                    }
                    else
                    {
                        mLastRequestedTradeDate = tradeDate;
                        
                        Log.d("ChartDataSubscription", "loadNextTradeDate(), mLastRequestedTradeDate set to: " + tradeDate);
                    }
                }
            }
            else
            {
            	mLastRequestedTradeDate = nextTradeDate;
                
            	Log.d("ChartDataSubscription", "loadNextTradeDate(), mLastRequestedTradeDate set to: " + nextTradeDate);
            }

            Log.d("ChartDataSubscription", String.format("loadNextTradeDate(), [%s], LastRequestedDate changed from: %s to %s, LastTradeDateLoaded: %s", mArgs, lastTradeDateRequested, mLastRequestedTradeDate, mLastTradeDateLoaded));
            // Called while mLock is still held; the lock is reentrant, so beginLoadData can take
            // it again.
            beginLoadData();
    	}
    	finally
    	{
    		mLock.unlock();
    	}
    }

    /**
     * Like the no-argument version, but the caller supplies the new start. A date earlier than the
     * current request is used as given, without conversion through getTradeDate. Before any
     * request the requested date is MaxValue, so any real date is earlier and is taken directly.
     * Later or MinValue dates fall back to the same 45-day or 1-day stepping.
     */
    public void loadNextTradeDate(final NDateTime startRangeDate)
    {
    	mLock.lock();
    	try
    	{
    		if (getIsDataPending() || mIsStalled)
            {
                return;
            }
    		
            NDateTime lastTradeDateRequested = mLastRequestedTradeDate;

            // Example: requested D-3 with a start of D-10 gives D-10; a start of D-1 goes to the
            // fallback and, for intraday data, gives D-4.
            if (startRangeDate.equals(NDateTime.MinValue) || startRangeDate.compareTo(mLastRequestedTradeDate) >= 0)
            {
                // The given date is not earlier; step back from the current request or from today's trade date.
                NDateTime tradeDate = mArgs.Market.getTradeDate(NDateTime.now());

                if (mArgs.isInterDay())
                {
                    if (mLastRequestedTradeDate.compareTo(tradeDate) <= 0 && !mLastRequestedTradeDate.equals(NDateTime.MaxValue))
                    {
                        mLastRequestedTradeDate = mLastRequestedTradeDate.AddDays(-45);
                        
                        Log.d("ChartDataSubscription", "loadNextTradeDate(), mLastRequestedTradeDate set to: " + mLastRequestedTradeDate);
                    }
                    else
                    {
                        mLastRequestedTradeDate = tradeDate.AddDays(-45);
                        
                        Log.d("ChartDataSubscription", "loadNextTradeDate(), mLastRequestedTradeDate set to: " + mLastRequestedTradeDate);
                    }
                }
                else
                {
                    if (mLastRequestedTradeDate.compareTo(tradeDate) <= 0 && !mLastRequestedTradeDate.equals(NDateTime.MaxValue))
                    {
                        mLastRequestedTradeDate = mLastRequestedTradeDate.AddDays(-1);
                        
                        Log.d("ChartDataSubscription", "loadNextTradeDate(), mLastRequestedTradeDate set to: " + mLastRequestedTradeDate);
                    }
                    else
                    {
                        mLastRequestedTradeDate = tradeDate;
                        
                        Log.d("ChartDataSubscription", "loadNextTradeDate(), mLastRequestedTradeDate set to: " + tradeDate);
                    }
                }
            }
            else
            {
                mLastRequestedTradeDate = startRangeDate;

                Log.d("ChartDataSubscription", "loadNextTradeDate(), mLastRequestedTradeDate set to: " + startRangeDate);
            }

            Log.d("ChartDataSubscription", String.format("loadNextTradeDate(), [%s], LastRequestedDate changed from: %s to %s, LastTradeDateLoaded: %s", mArgs, lastTradeDateRequested, mLastRequestedTradeDate, mLastTradeDateLoaded));
            beginLoadData();
    	}
    	finally
    	{
    		mLock.unlock();
    	}
    }
	
	/**
	 * Read without a lock, so a caller polling this may see it a moment late; flushTrades clears
	 * it.
	 */
	public boolean getNeedsFlush()
	{
		return mNeedsFlush;
	}

    /**
     * Applies queued live items whose trade date is not older than the loaded date to the server
     * data and to each series. Returns the earliest time touched, the price range of the applied
     * trades and the args of every series changed. Items older than the loaded history stay queued
     * until a later load covers their trade date.
     */
    public FlushResult flushTrades()
    {
        NDateTime oldestDataLoaded = NDateTime.MaxValue;
        DoubleRange newBoundsRange = new DoubleRange();
        Set<DataLoadArgs> affectedSeries = new HashSet<DataLoadArgs>();

        mQueueSyncLock.lock();
        try
        {
        	mLock.lock();
        	try
        	{
        		NDateTime oldestSeriesLoaded;

	            // Stays true only if every queued trade passes the date check. Otherwise the loop
	            // breaks at the first trade that fails, and the queue is left as it is.
	            boolean flushAllTrades = true;
	            Iterator<TickDataPoint> iter1 = mTradeQueue.iterator();
	            while (iter1.hasNext())
	            {
	            	TickDataPoint trade = iter1.next();
	                NDateTime tradeDate = mArgs.Market.getTradeDate(trade.getTime());

	                // If data has been loaded up to this trade date then we can output this trade.
	                if (tradeDate.compareTo(mLastTradeDateLoaded) >= 0)
	                {
	                    newBoundsRange.expand(trade.TradePrice.getDoubleValue());

	                    // oldestDataLoaded starts at MaxValue and is lowered by the live series'
	                    // last point time.
	                    oldestSeriesLoaded = mServerData.getLiveDataSeries().getLiveDataPointTime();
	                    if (oldestSeriesLoaded != null && oldestSeriesLoaded.compareTo(oldestDataLoaded) < 0)
	                    {
	                        oldestDataLoaded = oldestSeriesLoaded;
	                    }

	                    mServerData.addLiveTrade(trade);

                        // For each series, oldestDataLoaded becomes that series' last live point
                        // time when it is earlier; otherwise it becomes the trade's own time. The
                        // trade is added only when its time is at or after that value. Example:
                        // last point at 10:00 and trade at 10:05 means the trade is added; with no
                        // live point the trade time is used and the trade is added. The value kept
                        // here is also what the method returns.
                        for (BarDataSeries series : mGeneratedSeries.values())
                        {
                            // Make sure the time of the last bar of the existing chart (oldestSeriesLoaded) is NOT AFTER the trade's time. If it is after, do not add live trades to prevent adding old historical data with a new time stamp.
            			     oldestSeriesLoaded = series.getLiveDataPointTime();
            			     if (oldestSeriesLoaded != null && oldestSeriesLoaded.compareTo(oldestDataLoaded) < 0)
                            {
            				    oldestDataLoaded = oldestSeriesLoaded;
                            }
                            else
                            {
            				     oldestDataLoaded = trade.Time;
                            }
                            // The actual trade's time is AFTER the last bar loaded/processed, then add the live trade. Note that trade.Time is not trade.TradeDate.
            			    if (trade.Time.compareTo(oldestDataLoaded) >= 0)
                            {
            				    series.addLiveTrade(trade);
                                affectedSeries.add(series.getArgs());
                            }
                        }
	                }
	                else
	                {
	                    flushAllTrades = false;
	                    break;
	                }
	            }

	            if (flushAllTrades)
	            {
	                mTradeQueue.clear();
	            }

	            boolean flushAllModes = true;
	            Iterator<MarketModeDataPoint> iter2 = mModeQueue.iterator();
	            while (iter2.hasNext())
	            {
	            	MarketModeDataPoint mode = iter2.next();
	                // Mode changes use the same loaded-date rule but are not checked against each
	                // series' time. Like trades, this queue is cleared only when every entry
	                // passed.
	                if (mode.TradeDate.compareTo(mLastTradeDateLoaded) < 0)
	                {
	                    flushAllModes = false;
	                    break;
	                }
	                else
	                {
	                    mServerData.addLiveMode(mode);
	                    
	                    for (BarDataSeries series : mGeneratedSeries.values())
	            		{
	                    	series.addLiveModeChange(mode);
	                        affectedSeries.add(series.getArgs());
	            		}

	                    if (mode.getTime().compareTo(oldestDataLoaded) < 0)
	                    {
	                        oldestDataLoaded = mode.Time;
	                    }
	                }
	            }

	            if (flushAllModes)
	            {
	                mModeQueue.clear();
	            }

	            // Settlements are removed one at a time as they are applied, so a break leaves
	            // only the ones still too old.
	            Iterator<SettlementDataPoint> iter3 = mSettlementQueue.iterator();
	            while (iter3.hasNext())
	            {
	            	SettlementDataPoint settle = iter3.next();
	                if (settle.TradeDate.compareTo(mLastTradeDateLoaded) < 0)
	                {
	                    break;
	                }
	                else
	                {
	                    mServerData.addLiveSettlement(settle);
	                    iter3.remove();
	                    
	                    for (BarDataSeries series : mGeneratedSeries.values())
	            		{
	                    	series.addLiveSettlement(settle);
	                        affectedSeries.add(series.getArgs());
	            		}

	                    if (settle.getTime().compareTo(oldestDataLoaded) < 0)
	                    {
	                        oldestDataLoaded = settle.Time;
	                    }
	                }
	            }

	            // Runs after all additions so each series checks its capacity once per flush.
	            for(BarDataSeries series : mGeneratedSeries.values())
				{
					series.checkCapacity();
				}
        	}
        	finally
        	{
        		mLock.unlock();
        	}
        }
        catch(Exception ex)
        {
        	Log.e("ChartDataSubscription", "flushTrades(), [" + mArgs + "], Error flushing trades.", ex);
        }
        finally
        {
        	mQueueSyncLock.unlock();
        }

        // Cleared even when items remain queued; the next onMessage sets it again.
        mNeedsFlush = false;

        // If nothing was applied, oldestDataLoaded is still MaxValue and no trade price widened
        // the range.
        return new FlushResult(oldestDataLoaded, Range.of(newBoundsRange.start(), newBoundsRange.end()), affectedSeries);
    }

    /**
     * Starts at most one history request, covering the gap from the requested date to the day
     * before the loaded date. It returns without effect after shutdown, while stalled, before the
     * market is ready, without an API market, or while a request is pending. Completion goes
     * through onChartDataComplete, which calls back here, so requests chain until nothing is
     * pending.
     */
    private void beginLoadData()
    {
    	if (mShutdown)
    	{
    		return;
    	}

    	mLock.lock();
    	try
    	{
    		if(mIsStalled)
    		{
            	Log.v("ChartDataSubscription", "beginLoadData(), [" + mArgs + "], Loader stalled. Exiting.");
    			return;
    		}

        	if(!mArgs.Market.isReady(null))
        	{
            	Log.v("ChartDataSubscription", "beginLoadData(), [" + mArgs + "], Market not ready. Exiting.");
        		return;
        	}

        	// Guards against a loaded date that was never set; the range end below is derived from
        	// it.
        	if(mLastTradeDateLoaded.equals(NDateTime.MaxValue))
        	{
            	Log.v("ChartDataSubscription", "beginLoadData(), [" + mArgs + "], mLastTradeDateLoaded not initialized. Exiting.");
        		return;
        	}

        	if(mArgs.Market.getAPIMarket() == null)
        	{
            	Log.e("ChartDataSubscription", "beginLoadData(), [" + mArgs + "], Loader disposed. Exiting.");
        		return;
        	}

	        if (mPendingRequest != null)
	        {
	        	Log.v("ChartDataSubscription", "beginLoadData(), [" + mArgs + "], Waiting for pending data request to complete.");
	        	return;
	        }

	        if (getIsDataPending())
	        {
	            if (Host.useAggregatedChartData())
	            {
	            	// Example: requested D-5 and loaded D give the range D-5..D-1.
	            	Log.v("ChartDataSubscription", String.format("beginLoadData(), [" + mArgs + "], Requesting chart data from %S for trade dates %s", mArgs.Market.getMarketID(), Range.of(mLastRequestedTradeDate, mLastTradeDateLoaded.AddDays(-1))));

	                mPendingRequest = new ChartDataRequest(mArgs, Range.of(mLastRequestedTradeDate, mLastTradeDateLoaded.AddDays(-1)));
	                mPendingRequest.processesRequest(mService, mChartDataCompleteHandler);
	            }
	            else
	            {
	                // Tick history is requested one trade date per request, the day before the
	                // loaded date. Example: loaded D gives D-1 only, and each completion moves one
	                // day further back.
	                if (mArgs.getDataType() == ChartDataType.Tick)
	                {
		            	Log.v("ChartDataSubscription", String.format("beginLoadData(), [" + mArgs + "], Requesting %s bars from %S for trade date %s", mArgs.getDataType(), mArgs.Market.getMarketID(), mLastTradeDateLoaded.AddDays(-1)));
		            	mPendingRequest = new ChartDataBatchRequest(mArgs.Market, mArgs.getDataType(), Range.of(mLastTradeDateLoaded.AddDays(-1), mLastTradeDateLoaded.AddDays(-1)), mArgs.Session);
		            	mPendingRequest.processesRequest(mService, mChartDataCompleteHandler);
	                }
	                else
	                {
		            	Log.v("ChartDataSubscription", String.format("beginLoadData(), [" + mArgs + "], Requesting %s bars from %S for trade dates %s", mArgs.getDataType(), mArgs.Market.getMarketID(), Range.of(mLastRequestedTradeDate, mLastTradeDateLoaded.AddDays(-1))));
		            	mPendingRequest = new ChartDataBatchRequest(mArgs.Market, mArgs.getDataType(), Range.of(mLastRequestedTradeDate, mLastTradeDateLoaded.AddDays(-1)), mArgs.Session);
		                mPendingRequest.processesRequest(mService, mChartDataCompleteHandler);
	                }
	            }
	        }
	        else
	        {
	            	Log.v("ChartDataSubscription", String.format("beginLoadData(), [" + mArgs + "], All pending requests complete, LastTradeDateLoaded: %s, LastTradeDateRequested: %s", mLastTradeDateLoaded, mLastRequestedTradeDate));
        	}
    	}
    	catch (Exception e)
    	{
        	Log.e("ChartDataSubscription", "beginLoadData(), [" + mArgs + "], Error.", e);
    	}
    	finally
    	{
    		mLock.unlock();
    	}
    }

    /**
     * Handles a finished history request while holding mLock. A failure stalls loading; unless the
     * failure was a missing permission, the loaded date is also pulled to today's trade date. A
     * success stores the data and moves the loaded date back to the earliest processed date.
     * Either way it clears the pending request, notifies the handler with every current args and
     * tries the next load.
     */
    private void onChartDataComplete(final IChartDataRequest request)
    {
        if(mShutdown)
        {
            return;
        }

        mLock.lock();
        try
        {
        	// After acquiring the lock, make sure the request that completed is still the pending one.
        	if(request != mPendingRequest)
        	{
        		return;
        	}
        
            if (request.getStatus() != ChartDataRequestStatus.Complete)
            {
        	    mIsStalled = true;

                ChartDataRequestStatus status = request.getStatus();
            	String reason = request.getFailMessage();

        	    Log.e("ChartDataSubscription", "onChartDataComplete(), The chart data request failed. Status: " + status + ", Reason: " + reason);

         	   if(!request.getIsNotPermissioned())
         	   {
        		   // This leaves the requested date earlier than the loaded date, but the stall
        		   // already keeps getIsDataPending false.
        		   mLastTradeDateLoaded = mArgs.Market.getTradeDate(NDateTime.now());
         	   }
            }
            else
            {
            	loadBarData(request);
                if(!request.getProcessedDates().isEmpty())
                {
	            	// The start of the processed dates is the oldest date loaded so far.
	                mLastTradeDateLoaded = request.getProcessedDates().start();
                }
                else
                {
	                Log.e("ChartDataSubscription", "onChartDataComplete(), Processed dates is empty.");
                }
            }

            Log.v("ChartDataSubscription", "onChartDataComplete(), [" + mArgs + "], LastTradeDateLoaded: " + mLastTradeDateLoaded);
            mPendingRequest = null;
            // The handler is called while mLock is held, so it runs before any other thread can
            // change this subscription.
            mHandler.onDataUpdated(this, new ArrayList<DataLoadArgs>(mGeneratedSeries.keySet()));
            // Chains the next request; mPendingRequest was cleared just above, so the pending
            // check inside will pass.
            beginLoadData();
        }
        finally
        {
        	mLock.unlock();
        }
    }
    
    /**
     * Dispatches on the request's concrete type; any other type loads nothing.
     */
    private void loadBarData(final IChartDataRequest request)
    {
    	if(request instanceof ChartDataRequest)
    	{
    		loadBarDataAggr((ChartDataRequest)request);
    	}
    	else if(request instanceof ChartDataBatchRequest)
    	{
    		loadBarData((ChartDataBatchRequest)request);
    	}
    }

    /**
     * Stores each aggregated chunk and widens the processed date range by each chunk's start and
     * end dates. Each series is then rebuilt from all stored data, and loading stalls if too long
     * a span produced no data.
     */
    private void loadBarDataAggr(final ChartDataRequest request)
    {
        mServerData.setLastHistoricalTradeTime(request.getLastTradeTime());

        List<MsgChartAggregatedData> chartData = request.getChartData();
        Range processedDates = request.getProcessedDates();

        if (chartData != null)
        {
            for (MsgChartAggregatedData market : chartData)
            {
            	mServerData.addHistoricalDataAggr(market);

                processedDates = processedDates.expanded(market.TradeDateStart);
                processedDates = processedDates.expanded(market.TradeDateEnd);
            }
        }

		// Iterates a snapshot of the values because entries are replaced inside the loop.
		for(BarDataSeries series : new ArrayList<BarDataSeries>(mGeneratedSeries.values()))
		{
	        // A full series is left as it is when the new data is older than its first bar, since
	        // it has no room for older history.
	        if(series.isAtCapacity() && ((NDateTime) processedDates.start()).compareTo(series.getFirst().getTradeDate()) < 0)
	        {
	        	continue;
	        }

            BarDataSeries newSeries = createBarDataSeriesAggr(series.getArgs());
    		mGeneratedSeries.put(newSeries.getArgs(), newSeries);
		}

        // Stall if there is too long a period without any data chunks.
        NDateTime lastLoadedDate = mServerData.getLastTradeDate();
        // With no data stored yet, today's date is used, so a request reaching more than
        // STALL_DAYS back with nothing returned stalls. Example: requested start D-25 and no data
        // gives 25 days, which is over 20, so loading stalls.
        if (lastLoadedDate.equals(NDateTime.MaxValue))
        {
            lastLoadedDate = NDateTime.now().getDate();
        }

        NTimeSpan period = lastLoadedDate.Subtract(request.getRequestedDates().start());
        if (period.getTotalDays() > STALL_DAYS)
        {
            mIsStalled = true;
        	Log.e("ChartDataSubscription", "loadBarData(), Stalling data load. " + period.getTotalDays() + " days without any chart data.");
        }
    }

    /**
     * Builds a series for args by replaying only the bar records of every stored aggregated chunk.
     * Mode, definition, settlement and open interest records are skipped; live data, including
     * live settlements, is appended afterwards.
     */
    private BarDataSeries createBarDataSeriesAggr(DataLoadArgs args)
    {
        final BarDataSeries ser = new BarDataSeries(args);
        IAggregator agg = Aggregator.createAggregator(ser); // Adds the aggregator to the series.
        BarDataSeries liveData = mServerData.getLiveDataSeries();

        for (MsgChartAggregatedData chunk : mServerData.getHistoricalDataAggr())
        {
        	ChartDataStreamReaderAggr.read(chunk.Data, new ChartDataStreamReaderAggr.ChartDataHandler() {
				@Override public void onModeChange(String marketID, NDateTime tradeDate, NDateTime time, MarketMode mode) {}
				@Override public void onMarketDefinition(ChartFormatAggr.MarketDefinition marketDef) {}
				@Override public void onSettlement(String marketID, NDateTime tradeDate, NDateTime time, Price price, boolean isInLiveTicks) {}
				@Override public void onOpenInterest(String marketID, NDateTime tradeDate, NDateTime time, int openInterest) {}

				@Override
				public void onBar(ChartFormatAggr.Bar bar)
				{
					ser.AddDataPoint(BarDataPoint.CreateBar(bar.TradeDate, bar.Time, bar.CloseTime, bar.OpenPrice, bar.HighPrice, bar.LowPrice,
							bar.ClosePrice, bar.Volume, bar.VolumeAtBid, bar.VolumeAtOffer, bar.Trades, bar.TradesAtBid, bar.TradesAtOffer, false));
				}
			});
        }

        addLiveData(agg, liveData, true);

        return ser;
    }

    private void loadBarData(final ChartDataBatchRequest request)
    {
        // Same flow as loadBarDataAggr, but for batch data, which is read through ChartDataReader
        // when series are rebuilt.
        mServerData.setLastHistoricalTradeTime(request.getLastTradeTime());

        Collection<MsgChartDataBatch.MarketData> markets = request.getChartData();
        // Starts empty and widens to each returned market's trade date.
        Range processedDates = Range.empty();

        if (markets != null)
        {
            for (MsgChartDataBatch.MarketData market : markets)
            {
            	mServerData.addHistoricalData(market);

                processedDates = processedDates.expanded(market.TradeDate);
            }
        }

		for(BarDataSeries series : new ArrayList<BarDataSeries>(mGeneratedSeries.values()))
		{
	        // A full series is skipped when the new batch is older than its first bar.
	        if(series.isAtCapacity() && ((NDateTime) processedDates.start()).compareTo(series.getFirst().getTradeDate()) < 0)
	        {
	        	continue;
	        }

            BarDataSeries newSeries = createBarDataSeries(series.getArgs());
    		mGeneratedSeries.put(newSeries.getArgs(), newSeries);
		}

        // Stall if there is too long a period without any data chunks.
        NDateTime lastLoadedDate = mServerData.getLastTradeDate();
        if (lastLoadedDate.equals(NDateTime.MaxValue))
        {
            lastLoadedDate = NDateTime.now().getDate();
        }

        // The same stall rule as the aggregated path: over STALL_DAYS days from the requested
        // start to the last stored trade date.
        NTimeSpan period = lastLoadedDate.Subtract(request.getRequestedDates().start());
        if (period.getTotalDays() > STALL_DAYS)
        {
            mIsStalled = true;
        	Log.e("ChartDataSubscription", "loadBarData(), Stalling data load. " + period.getTotalDays() + " days without any chart data.");
        }
    }

    /**
     * Replays all stored batch history through a new aggregator, then appends live data. When
     * args.CloseWithSettlement is set, settlements are read in a first pass so the aggregator has
     * every settle price before any bar arrives; the second pass then skips them. Prices recorded
     * at another minimum increment are converted through their cash value.
     */
    private BarDataSeries createBarDataSeries(DataLoadArgs args)
    {
        BarDataSeries ser = new BarDataSeries(args);
        IAggregator agg = Aggregator.createAggregator(ser); // Adds the aggregator to the series.
        BarDataSeries liveData = mServerData.getLiveDataSeries();

        if (args.CloseWithSettlement)
        {
            // The reader uses the base subscription's data type, not the type in args.
            ChartDataReader reader = new ChartDataReader(mServerData.getHistoricalData(), mArgs.getDataType(), AppSettings.instance.MarketData.TradeSummary);

            // Load all the settle prices first.
            while(reader.read())
            {
            	ChartDataState state = reader.getState();
            	if(state.Change == ChartDataChange.Settlement)
            	{
                    NDateTime pointDT = new NDateTime(state.LastTimeTicks);
                    NDateTime tradeDt = args.Market.getTradeDate(pointDT);
                    NDateTime dtNext = tradeDt;

                    // Step back to the trade date before the settlement's trade date.
                    while (tradeDt.compareTo(state.TradeDate) >= 0)
                    {
                        dtNext = dtNext.AddDays(-1);
                        tradeDt = args.Market.getTradeDate(dtNext);
                    }

                    Price settlePrice = state.SettlementPrice;
                    // Converts only when the increments differ, by going through the cash value so
                    // that the price level is kept.
                    if (!state.getMinPriceIncrement().equals(args.Market.getMinPriceIncrement()))
                    {
                    	BigDecimal value = settlePrice.toCash(state);
                    	settlePrice = Price.fromCash(args.Market.getAPIMarket(), value);
                    }

                    agg.addSettlement(new SettlementDataPoint(tradeDt, pointDT, settlePrice));
            	}
            }

            // Now any live ones.
            for (SettlementDataPoint settleLive : liveData.getSettlementData())
            {
                agg.addSettlement(settleLive);
            }
        }

        // Second pass over the same data, this time for bars, trades, modes and, when not already
        // loaded, settlements.
        ChartDataReader reader2 = new ChartDataReader(mServerData.getHistoricalData(), mArgs.getDataType(), AppSettings.instance.MarketData.TradeSummary);

        while (reader2.read())
        {
        	ChartDataState state = reader2.getState();
        	
        	if (state.Change == ChartDataChange.TradeBar)
        	{
                NDateTime startTime = new NDateTime(state.BarStartTime);
                NDateTime endTime = new NDateTime(state.BarCloseTime);
                NDateTime tradeDT = state.TradeDate;
                Price open = state.BarOpenPrice;
                Price high = state.BarHighPrice;
                Price low = state.BarLowPrice;
                Price close = state.BarClosePrice;

                // If the price increments do NOT match, convert these prices to the market's price increment.
                if (!state.getMinPriceIncrement().equals(args.Market.getMinPriceIncrement()))
                {
                	BigDecimal cashOpen = open.toCash(state);
                	BigDecimal cashHigh = high.toCash(state);
                	BigDecimal cashLow = low.toCash(state);
                	BigDecimal cashClose = close.toCash(state);

                    open = Price.fromCash(args.Market, cashOpen);
                    high = Price.fromCash(args.Market, cashHigh);
                    low = Price.fromCash(args.Market, cashLow);
                    close = Price.fromCash(args.Market, cashClose);
                }

                agg.addBar(startTime, endTime, open, high, low, close, state.BarVolume, state.BarBidVolume, state.BarOfferVolume, state.BarTrades, state.BarTradesAtBid, state.BarTradesAtOffer, tradeDT, false);
        	}
        	else if (state.Change == ChartDataChange.Trade)
        	{
                // Skip trades due to spread and trades without volume.
                if (state.DueToSpread || state.TradeVolume <= 0)
                {
                	continue;
                }
                
                NDateTime tradeTime = new NDateTime(state.LastTimeTicks);
                NDateTime tradeDate = state.TradeDate;
                Price tradePrice = state.LastTradePrice;
                BidOffer bidOffer = state.AtBidOrOffer;

                // If the price increments do not match, convert the price to the market's price increment.
                if (!state.getMinPriceIncrement().equals(args.Market.getMinPriceIncrement()))
                {
                	BigDecimal cashPrice = tradePrice.toCash(state);
                	tradePrice = Price.fromCash(args.Market, cashPrice);
                }

                agg.addTrade(tradeTime, tradePrice, state.TradeVolume, bidOffer, tradeDate, false);
            }
        	else if (state.Change == ChartDataChange.MarketMode)
            {
                NDateTime modeDT = new NDateTime(state.LastTimeTicks);
                // The mode's trade date is recomputed from its time, not taken from the record.
                NDateTime modeDate = args.Market.getTradeDate(modeDT);

                agg.addModeChange(new MarketModeDataPoint(modeDate, modeDT, state.Mode));
            }
        	else if (state.Change == ChartDataChange.Settlement)
            {
                // When CloseWithSettlement is set, the first pass has already added these
                // settlements.
                if (!args.CloseWithSettlement)
                {
                    NDateTime settleDT = new NDateTime(state.LastTimeTicks);
                    NDateTime tradeDt = args.Market.getTradeDate(settleDT);
                    NDateTime dtNext = tradeDt;

                    // Step back to the trade date before the settlement's trade date.
                    while (tradeDt.compareTo(state.TradeDate) >= 0)
                    {
                        dtNext = dtNext.AddDays(-1);
                        tradeDt = args.Market.getTradeDate(dtNext);
                    }

                    Price price = state.SettlementPrice;
                    if (!state.getMinPriceIncrement().equals(args.Market.getMinPriceIncrement()))
                    {
                    	BigDecimal cashPrice = price.toCash(state);
                    	price = Price.fromCash(args.Market, cashPrice);
                    }

                    agg.addSettlement(new SettlementDataPoint(tradeDt, settleDT, price));
                }
            }
        }

        // Live settlements are added here only when the first pass did not already add them.
        addLiveData(agg, liveData, !args.CloseWithSettlement);

        return ser;
    }

    /**
     * Adds the live series' settlements (when asked), mode changes and bars to the aggregator, after the historical data.
     */
    private static void addLiveData(IAggregator agg, BarDataSeries liveData, boolean withSettlements)
    {
        if (withSettlements)
        {
            for (SettlementDataPoint settleLive : liveData.getSettlementData())
            {
                agg.addSettlement(settleLive);
            }
        }

        for(MarketModeDataPoint modeData : liveData.getModeData())
        {
        	agg.addModeChange(modeData);
        }

        // Live data reaches every derived series as the live series' bars, fed in through addBar,
        // not as single trades.
        for(IBarDataPoint point : liveData)
        {
            agg.addBar(point.getTime(), point.getCloseTime(), point.getOpen(), point.getHigh(),
            		point.getLow(), point.getClose(), point.getVolume(), point.getVolumeAtBid(),
            		point.getVolumeAtOffer(), point.getTradeCount(), point.getTradesAtBid(), point.getTradesAtOffer(), point.getTradeDate(), false);
        }
    }

    /**
     * Told after each completed history request with the args of all current series, and with null
     * when the market turns out not to be usable.
     */
    public interface SubscriptionHandler
    {
    	void onDataUpdated(ChartDataSubscription subscription, List<DataLoadArgs> requiredUpdates);
    }
    
    /**
     * Registered only while the live feed is active. On each subscription check it asks for
     * SlowTrade/BestOnly depth for the subscribed market, so the depth feed that carries mode
     * changes stays on.
     */
    private MarketDataHandler mMarketDataHandler = new MarketDataHandler()
	{
		@Override
		public void onCheckSubscriptions(Map<String, SubscriptionLevel> marketSubscriptions)
		{
            // We receive a real time market depth feed to get the mode changes.
	        if (!mShutdown)
	        {
	            SubscriptionLevel update;
	            // The market ID may have been reset by shutdown, in which case no entry matches
	            // and nothing is changed.
	            if(marketSubscriptions.containsKey(mSubscribedMarketID) && (update = marketSubscriptions.get(mSubscribedMarketID)) != null)
	            {
	            	update.update(DepthBuffer.SlowTrade, DepthLevels.BestOnly);
	            }
	        }
		}

		@Override
		public String getDescription() {
			return "ChartDataSubscription";
		}
	};

	private MarketMode mLastDepthMode = MarketMode.Expired;
    /**
     * Turns depth, trade and settlement messages for the subscribed market into data points and
     * queues them under mLock. It marks a flush as needed but does not touch any series;
     * flushTrades applies the queues later.
     */
    public void onMessage(final Message message)
    {
    	switch(message.getMessageType())
    	{
    	case MarketDepthD:
    		{
	    		MsgMarketDepthD depth = (MsgMarketDepthD)message;
	    		if(mSubscribedMarketID.equals(depth.MarketID))
	    		{
	    			// Depth messages repeat the current mode, so only a change is queued. Example:
	    			// the same mode twice queues one point, and a different mode afterwards queues
	    			// a second.
	    			if(mLastMarketMode == MarketMode.Expired || mLastMarketMode != depth.DepthMode.Mode)
	        		{
	    				mLastMarketMode = depth.DepthMode.Mode;

	        			NDateTime tradeDate = depth.Time;
	                    tradeDate = mArgs.Market.getTradeDate(tradeDate);
	                    MarketModeDataPoint mode = new MarketModeDataPoint(tradeDate, depth.Time, depth.DepthMode.Mode);

	                    mLock.lock();
	                    try
	                    {
	                        mModeQueue.add(mode);
	                        mNeedsFlush = true;
	                    }
	                    finally
	                    {
	                    	mLock.unlock();
	                    }
	        		}
	    		}
    		}
    		break;
    	case MarketDepthTradeD:
    		{
    			MsgMarketDepthTradeD msg = (MsgMarketDepthTradeD)message;

    			// Make sure we filter out trades only due to spread.
    			if (mSubscribedMarketID.equals(msg.MarketID) && !msg.DueToSpread && msg.LastTradeVolume > 0)
	            {
	                NDateTime tradeDate = msg.Time;
	                tradeDate = mArgs.Market.getTradeDate(tradeDate);
	                TickDataPoint trade = new TickDataPoint(tradeDate, msg.Time, msg.LastTradePrice, msg.LastTradeVolume, msg.AtBidOrOffer, true);

	                mLock.lock();
	                try
	                {
	                    mTradeQueue.add(trade);
	                    mNeedsFlush = true;
	                }
	                finally
	                {
	                	mLock.unlock();
	                }
            	}	                
    		}
    		break;
    	case MarketSettlementD:
    		{
    			MsgMarketSettlementD settlement = (MsgMarketSettlementD)message;
	            if(mSubscribedMarketID.equals(settlement.MarketID))
	            {
	                NDateTime settleDT = settlement.SettlementTime;
	                // Uses the calendar date of the settlement trade date, then steps back as in
	                // createBarDataSeries, so live and historical settlements are filed under the
	                // same prior trade date.
	                NDateTime settleTradeDate = settlement.SettlementTradeDate.getDate();
	                NDateTime tradeDt = mArgs.Market.getTradeDate(settleDT);
	                NDateTime dtNext = tradeDt;

	                // Step back to the trade date before the settlement's trade date.
	                while (tradeDt.compareTo(settleTradeDate) >= 0)
	                {
	                    dtNext = dtNext.AddDays(-1);
	                    tradeDt = mArgs.Market.getTradeDate(dtNext);
	                }
	                
	                Price price = settlement.SettlementPrice;
	                SettlementDataPoint point = new SettlementDataPoint(tradeDt, settleDT, price);

	                mLock.lock();
	                try
	                {
	                    mSettlementQueue.add(point);
	                    mNeedsFlush = true;
	                }
	                finally
	                {
	                	mLock.unlock();
	                }
	            }
    		}
    		break;
    	default:
    		break;
    	}
    }

    /**
     * Runs once the market reports ready. If the market or its API market is still missing, it
     * stalls loading for good and notifies the handler with null. Otherwise it starts the live
     * feed when series already exist and begins any load queued before the market was ready.
     */
    private void onChartMarketReady()
    {
        if (mShutdown) return;

        DataLoadArgs args = mArgs;
        boolean mIsReady = mArgs.Market.isReady(null);
        Log.d("ChartDataSubscription", "onMarketReady(), [" + args + "], Ready: " + mIsReady); 
        mLock.lock();
        Log.d("ChartDataSubscription", "onMarketReady(), [" + mArgs + "], Lock Acquired."); 

        try
        {
            // isReady is checked again under the lock, together with the API market, which every
            // later step needs.
            if (!mArgs.Market.isReady(null) || mArgs.Market.getAPIMarket() == null)
            {
                Log.d("ChartDataSubscription", "onMarketReady(), [" + mArgs + "], Stalling loader because the market isn't really ready."); 
                mIsStalled = true;

            	mHandler.onDataUpdated(ChartDataSubscription.this, null);
            }
            else
            {
            	// With no series yet, the feed is left for createAndPublishNewSeries to start when
            	// the first series is published.
            	if(mGeneratedSeries.size() > 0)
            	{
                    mSubscribedMarketID = mArgs.Market.getAPIMarket().getMarketID();
		
            	    // Subscribe for market data updates.
            	    mService.getMarketData().registerForMarketData(mMarketDataHandler);
                
                    // Subscribe to market depth for this market to listen for mode changes.
                    mService.getMarketData().subscribeForMarketDepth(mArgs.Market.getAPIMarket(), DepthBuffer.SlowTrade, DepthLevels.BestOnly);
            	}
                
                if (getIsDataPending())
                {
                	Log.d("ChartDataSubscription", "onMarketReady(), [" + mArgs + "], Starting pending data load."); 
                    beginLoadData();
                }
                else
                {
                	Log.d("ChartDataSubscription", "onMarketReady(), [" + mArgs + "], No pending data load."); 
                }
            }
        }
        finally
        {
        	mLock.unlock();
        }
        
        Log.d("ChartDataSubscription", "onMarketReady(), [" + mArgs + "], Checking out."); 
    }
}
