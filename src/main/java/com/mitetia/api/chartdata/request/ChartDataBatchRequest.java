/*
 * Fetches historical chart data for one market, data type, date range and session by combining a
 * local cache with server requests, working on a background thread. processesRequest moves the
 * status from Pending to Processing and starts doProcessRequest. That method waits until the
 * market is ready, asks the cache which date ranges it holds, sends server requests only for the
 * uncovered ranges, and loads cached batches into a map keyed by trade date. Server responses
 * arrive through a chart data handler that queues them under mLock and signals a condition. The
 * processing thread drains that queue, requests missing older days, caches past trade dates and
 * merges batches by keeping the larger TTV. onRequestComplete sets the final status and calls the
 * caller's handler.
 */
package com.mitetia.api.chartdata.request;

import com.mitetia.Host;
import com.mitetia.Log;
import com.mitetia.api.Contract;
import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.T4HostService;
import com.mitetia.api.UserData;
import com.mitetia.api.chartdata.ChartDataHandler;
import com.mitetia.application.ContextSettings;
import com.mitetia.application.chart.SessionTimeRange;
import com.mitetia.application.chart.markets.ExpiryMarket;
import com.mitetia.application.chart.markets.IChartMarket;
import com.mitetia.application.chart.markets.VolumeContinuationMarket;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ChartDataRequestApplication;
import com.mitetia.definitions.ChartRequestStatus;
import com.mitetia.definitions.chartdata.ChartDataType;
import com.mitetia.messages.Message;
import com.mitetia.messages.MsgChartDataBatch;
import com.mitetia.util.Range;
import com.mitetia.util.TimeRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ChartDataBatchRequest implements IChartDataRequest {

    // ------------------------------------------------------------------------
    // Static
    // ------------------------------------------------------------------------
    private static final String TAG = "ChartDataBatchRequest";
    /**
     * Limit in milliseconds (30 s) on each wait for a server response; a wait that expires with an
     * empty response queue fails the whole request.
     */
    private static final int MAX_RESPONSE_WAIT_TIME_MS = 30000;

    /**
     * Pairs a server request ID with the date range that request asked for, so a response can be
     * compared with its range to detect missing older days.
     */
    public static class ServerRequest {

        public ServerRequest(String requestId, Range<NDateTime> requestDates) {
            RequestID = requestId;
            RequestDates = requestDates;
        }

        public final String RequestID;
        public final Range<NDateTime> RequestDates;
    }

    // ------------------------------------------------------------------------
    // Public
    // ------------------------------------------------------------------------

    /**
     * Constructor
     * @param market
     * @param dataType
     * @param requestDates
     * @param session
     */
    public ChartDataBatchRequest(final IChartMarket market,
                                 final ChartDataType dataType,
                                 final Range<NDateTime> requestDates,
                                 final SessionTimeRange session) {
        mMarket = market;
        mDataType = dataType;
        mRequestedDates = requestDates;
        mSession = session;
        // Each instance gets its own random identifier, separate from the IDs returned for the
        // individual server requests.
        mRequestID = UUID.randomUUID().toString();
        // The description appears only in log messages; the session is appended in parentheses
        // only when it is not empty.
        if (mSession.isEmpty()) {
            mRequestDescr = String.format("%s / %s / %s", market.getMarketID(), dataType, requestDates);
        } else {
            mRequestDescr = String.format("%s / %s / %s (%s)", market.getMarketID(), dataType, requestDates, session);
        }
    }

    /**
     * Constructor
     * @param contract      The Contract to create a chart for.
     * @param dataType      The Type of chart data to request.
     * @param requestDates  The time range to request historical data for.
     * @param session       The session to process.
     */
    public ChartDataBatchRequest(final Contract contract,
                                 final ChartDataType dataType,
                                 final Range<NDateTime> requestDates,
                                 final SessionTimeRange session) {
        // A contract is wrapped as a volume continuation market, so every constructor ends in the
        // IChartMarket constructor.
        this(new VolumeContinuationMarket(contract), dataType, requestDates, session);
    }

    /**
     * Constructor
     * @param market        The parent Contract to create a chart for.
     * @param dataType      The Type of chart data to request.
     * @param requestDates  The time range to request historical data for.
     * @param session       The session to process.
     */
    public ChartDataBatchRequest(final Market market,
                                 final ChartDataType dataType,
                                 final Range<NDateTime> requestDates,
                                 final SessionTimeRange session) {
        // A market is wrapped as an expiry market before delegating to the IChartMarket
        // constructor.
        this(new ExpiryMarket(market), dataType, requestDates, session);
    }

    // ------------------------------------------------------------------------
    // Public Getters & Setters.
    // ------------------------------------------------------------------------

    /** @inheritDoc */
    @Override
    public ChartDataRequestStatus getStatus() { return mStatus; }

    /** @inheritDoc */
    @Override
    public String getFailMessage() {
        return mFailMessage;
    }

    /** @inheritDoc */
    @Override
    public boolean getIsNotPermissioned() {
        return mNotPermissioned;
    }

    /** @inheritDoc */
    @Override
    public Range<NDateTime> getRequestedDates() {
        return mRequestedDates;
    }

    /** @inheritDoc */
    @Override
    public Range<NDateTime> getProcessedDates() {
        return mProcessedDates;
    }

    /** @inheritDoc */
    @Override
    public NDateTime getLastTradeTime() {
        return mLastHistoricalTradeTime;
    }

    /**
     * Call this method to obtain the completed request's chart data results.
     * @return  The completed chart data results as a collection of MsgChartDataBatch.MarketData objects.
     *          or null if the request is not completed yet.
     */
    public Collection<MsgChartDataBatch.MarketData> getChartData() {
        // Any status other than Complete, including Failed, returns null. When complete, the
        // values come in ascending trade date order because mData is a TreeMap.
        if (mStatus != ChartDataRequestStatus.Complete) { return null; }
        return mData.values();
    }

    // ------------------------------------------------------------------------
    // Public Methods.
    // ------------------------------------------------------------------------

    /** @inheritDoc */
    @Override
    public synchronized void processesRequest(final T4HostService service,
                                              final OnRequestCompleteHandler callback) {
        // Only a Pending request may start; because the method is synchronized, two concurrent
        // calls cannot both see Pending, so each instance is processed at most once.
        if (mStatus != ChartDataRequestStatus.Pending) {
            Log.e(TAG, "processesRequest(), processesRequest() called more than once. Ignoring this call.");
            return;
        }
        mStatus = ChartDataRequestStatus.Processing;
        // The work runs on its own thread so the caller is not blocked while waiting for market
        // readiness or for server responses of up to 30 s each.
        new Thread(new Runnable() { @Override public void run() { doProcessRequest(service, callback); }}).start();
    }

    // ------------------------------------------------------------------------
    // Private Methods.
    // ------------------------------------------------------------------------
    private void doProcessRequest(final T4HostService service,
                                  final OnRequestCompleteHandler callback) {

        // Wait for the mMarket to become ready, if if is not ready.
        IChartMarket.OnMarketReadyHandler rerun = new IChartMarket.OnMarketReadyHandler() {
            @Override
            public void onMarketReady(IChartMarket market) {
                // The restart runs on a fresh thread, so the thread delivering the ready
                // notification does not run the cache loading or the response waits.
                new Thread(new Runnable() { @Override public void run() { doProcessRequest(service, callback); }}).start();
            }
        };
        // When the market is not ready, isReady is given the rerun handler and this pass ends; the
        // status stays Processing until the restarted pass finishes.
        if (!mMarket.isReady(rerun)) {
            return;
        }

        MarketData marketData = service.getMarketData();
        UserData userData = service.getUserData();
        NDateTime remoteTime = service.getRemoteTime();
        // The trade date comes from the server's remote time and later keeps batches for the
        // current or any later trade date out of the cache.
        mTradeDate = mMarket.getTradeDate(remoteTime);

        if (null == service || null == marketData || null == userData) {
            onRequestComplete(ChartDataRequestStatus.Failed, "Market data or user data is not available.", callback);
            return;
        }
        // Bind the message handler callback to handler the response to the request.
        // ---------------------------------------------------------------------------------------
        List<MarketMapping> marketMappings = mMarket.createChartDataMarketMapping(mRequestedDates);
        // The cache is used unless the persistent setting chart_data_cache_enabled is false (it
        // defaults to true); with no cache manager, every requested date goes to the server.
        IChartDataCacheManager chartCacheManager = ContextSettings.persistent.getBool("chart_data_cache_enabled", true) ? Host.createChartDataCacheManager(userData.getServerType()) : null;
        ChartDataHandler chartDateHandler = new ChartDataHandler() {
            @Override
            public void onChartDataResponse(Message msg) {
                // Runs on whatever thread delivers chart data; it takes mLock, which the
                // processing thread holds except while awaiting mDataReady, so a response is
                // queued only between drains.
                if (msg instanceof MsgChartDataBatch) {
                    MsgChartDataBatch msgChartDataBatch = (MsgChartDataBatch) msg;
                    mLock.lock();
                    try {
                        // Responses whose RequestID is not pending are dropped, including those
                        // for other requests seen by the same handler and those arriving after
                        // onRequestComplete cleared the map.
                        if (mPendingServerRequests.containsKey(msgChartDataBatch.RequestID)) {
                            mResponseQueue.add(msgChartDataBatch);
                            mDataReady.signal();
                        }
                    } finally {
                        mLock.unlock();
                    }
                }
            }
        };
        // The handler is registered before any request is sent and is unregistered in the finally
        // block on every exit path.
        service.getMarketData().registerForChartData(chartDateHandler);

        // Holding the lock while requests are sent means every request ID is in
        // mPendingServerRequests before the handler can test for it, so no early response is
        // dropped.
        mLock.lock();
        try {

            // Date ranges available in the local cache.
            // ---------------------------------------------------------------------------------------
            List<Range<NDateTime>> localCacheDates = new ArrayList<>();
            try {

                // Send requests to the server for chart data.
                // ---------------------------------------------------------------------------------------
                for (MarketMapping marketMapping : marketMappings) {

                    if (null != chartCacheManager) {
                        chartCacheManager.getBatchDataRanges(marketMapping.ExchangeID, marketMapping.ContractID, marketMapping.MarketID, mDataType, mSession, mRequestedDates, localCacheDates);
                    }
                    // Each mapping's server ranges are its active dates minus the ranges the cache
                    // reported; one request is sent per remaining range.
                    List<Range<NDateTime>> ranges = computeServerRequestDateRanges(localCacheDates, marketMapping.ActiveDates, mRequestedDates);
                    for (Range<NDateTime> range : ranges) {

                        // The returned ID is the key that later matches the response to its
                        // ServerRequest.
                        String requestID = marketData.requestChartDataBatch(marketMapping.ExchangeID,
                                marketMapping.ContractID,
                                marketMapping.MarketID,
                                mDataType,
                                range,
                                mSession,
                                ChartDataRequestApplication.Chart);
                        mPendingServerRequests.put(requestID, new ServerRequest(requestID, range));
                        Log.d(TAG, "doProcessRequest(), [" + mRequestDescr + "], Requested data from server. Dates: " + range);
                    }
                }

                // Load data from the cache manager.
                // ---------------------------------------------------------------------------------------
                if (null != chartCacheManager) {
                    for (MarketMapping marketMapping : marketMappings) {

                        Log.d(TAG, String.format("doProcessRequest(), Retrieving from cache, E: %s, C: %s, M: [%s], Dt: %s, Dates: %s",
                                marketMapping.ExchangeID,
                                marketMapping.ContractID,
                                marketMapping.MarketID,
                                mDataType,
                                mRequestedDates));
                        Iterable<MsgChartDataBatch.MarketData> marketDataTrades = chartCacheManager.retrieveBatchData(marketMapping.ExchangeID, marketMapping.ContractID, marketMapping.MarketID, mDataType, mRequestedDates, mSession);

                        for (MsgChartDataBatch.MarketData batchData : marketDataTrades) {

                            // When two batches share a trade date, the one with the larger TTV
                            // wins and ties keep the existing entry; for example, existing TTV 500
                            // against cached 480 keeps the existing batch.
                            MsgChartDataBatch.MarketData mergedData = mData.get(batchData.TradeDate);
                            if (null != mergedData) {
                                if (mergedData.TTV < batchData.TTV) {
                                    mData.put(batchData.TradeDate, batchData);
                                }
                            } else {
                                mData.put(batchData.TradeDate, batchData);
                            }
                            Log.d(TAG, String.format("doProcessRequest(), [%s], Chart data loaded from local cache, MarketID: [%s], TradeDate: %s, DataType: %s",
                                    mRequestDescr,
                                    batchData.MarketID,
                                    batchData.TradeDate,
                                    mDataType));
                        }
                    }
                    for (Range<NDateTime> localCacheDate : localCacheDates) {
                        // Processed dates grow only by the part of each cached range that lies
                        // inside the requested dates; for example, requested days 1–10 and cached
                        // days 5–20 add days 5–10.
                        mProcessedDates = mProcessedDates.expanded(TimeRange.intersection(mRequestedDates, localCacheDate));
                    }
                }

                // Nothing is pending when the cache covered every computed range or no mapping
                // produced a range, so the request completes without waiting.
                if (mPendingServerRequests.size() == 0) {
                    Log.d(TAG, "doProcessRequest(), 0 pending server requests. Request complete.");
                    mStatus = ChartDataRequestStatus.Complete;
                    onRequestComplete(ChartDataRequestStatus.Complete, "", callback);
                } else {

                    // Wait for response from the server.
                    // ---------------------------------------------------------------------------------------
                    Log.d(TAG, "doProcessRequest(), " + mPendingServerRequests.size() + " pending server requests.");
                    // The status leaves Processing only through onRequestComplete, on success,
                    // failure or timeout.
                    while (mStatus == ChartDataRequestStatus.Processing) {

                        Log.d(TAG, "doProcessRequest(), Waiting for " + mPendingServerRequests.size() + " pending server requests.");
                        // await releases mLock while waiting and returns false on timeout;
                        // responses already queued are still processed, so only an empty queue
                        // fails the request.
                        if (!mDataReady.await(MAX_RESPONSE_WAIT_TIME_MS, TimeUnit.MILLISECONDS)) {
                            if (mResponseQueue.size() == 0) {
                                onRequestComplete(ChartDataRequestStatus.Failed, "Timed out waiting for server response.", callback);
                                return;
                            }
                        }

                        // A single wake-up can follow several queued responses, so the whole queue
                        // is drained before the next wait.
                        while (mResponseQueue.size() > 0) {

                            MsgChartDataBatch response = mResponseQueue.poll();
                            if (null != response) {
                                processResponseMessage(response, marketData, chartCacheManager, callback);
                                // Once complete or failed, any responses still in the queue are discarded.
                                if (mStatus != ChartDataRequestStatus.Processing) {
                                    return;
                                }
                            }
                        }

                        // An empty pending map after draining means every request has been
                        // answered, including any deficit requests added while processing
                        // responses.
                        if (mPendingServerRequests.size() == 0) {
                            onRequestComplete(ChartDataRequestStatus.Complete, "", callback);
                        }
                    }
                }

            } catch (Exception e) {
                // Any exception, including an interrupt during await, fails the request with the
                // message "Error".
                Log.d(TAG, "processesRequest(), Error.", e);
                onRequestComplete(ChartDataRequestStatus.Failed, "Error", callback);
            }
        } finally {

            // Unregister handler for the response.
            // ---------------------------------------------------------------------------------------
            marketData.unregisterForChartData(chartDateHandler);

            // The lock is released only after the handler is unregistered, so the handler cannot
            // queue into this request after processing ends.
            mLock.unlock();
        }
    }

    // Called from the processing thread while it holds mLock.
    private void processResponseMessage(MsgChartDataBatch response,
                                        MarketData marketData,
                                        IChartDataCacheManager chartDataCacheManager,
                                        OnRequestCompleteHandler callback) {

        // Did the server complete the request successfully?
        if (response.Status == ChartRequestStatus.Failed) {
            // A Failed response ends the whole request, even if other server requests are still
            // pending.
            onRequestComplete(ChartDataRequestStatus.Failed, "Server request failed: " + response.toString(), callback);
            return;
        }
        if (response.Status == ChartRequestStatus.NoPermission) {
            // The flag is what getIsNotPermissioned reports after the failure.
            mNotPermissioned = true;
            onRequestComplete(ChartDataRequestStatus.Failed, "Server request failed. No permission: " + response.toString(), callback);
            return;
        }

        // Get this pending request object from within mPendingServerRequests.
        ServerRequest request = mPendingServerRequests.get(response.RequestID);
        // A response whose ID has no ServerRequest fails the whole request.
        if (null == request) {
            onRequestComplete(ChartDataRequestStatus.Failed, "Unable to locate server request object for this response. (This must be a programming error.): " + response.toString(), callback);
            return;
        }

        // Check to see if we need to request more data from server.
        //    We only request the deficit if we requested
        //    chart data older than the server has. This is
        //    why we only test the start dates, not the end dates.
        // ---------------------------------------------------------------------------------------
        if (response.Status == ChartRequestStatus.ExceedsLimits ||
                request.RequestDates.equals(Range.of(response.TradeDateStart, response.TradeDateEnd)) ||
                request.RequestDates.start().compareTo(response.TradeDateStart) >= 0) {
            Log.d(TAG, "processResponseMessage(), [" + mRequestDescr + "], Chart data received: " + request.RequestDates + ", NoCache: " + response.NoCache);
        } else {
            // The server returned fewer older days than were asked for. For example, a request for
            // days 1–30 that comes back starting at day 10 triggers a new request for days 1–9.
            Log.d(TAG, String.format("processResponseMessage(), requested: %s, received: %s, requesting the deficit from the server.", request.RequestDates, Range.of(response.TradeDateStart, response.TradeDateEnd)));
            // The deficit ends one day before the response's start date, so it does not overlap
            // days already received.
            Range<NDateTime> deficitDateRange = Range.of(request.RequestDates.start(), response.TradeDateStart.AddDays(-1.0));
            // A range that is not normal fails the request instead of being sent.
            if (!deficitDateRange.isNormal()) {
                onRequestComplete(ChartDataRequestStatus.Failed, "Invalid date range requesting additional chart data. (This must be a programming error.): " + deficitDateRange, callback);
                return;
            }
            String requestId = marketData.requestChartDataBatch(response.ExchangeID,
                    response.ContractID,
                    response.MarketID,
                    response.DataType,
                    deficitDateRange,
                    mSession,
                    ChartDataRequestApplication.Chart);
            // The deficit entry is added before the original entry is removed, so the pending map
            // never becomes empty between the two steps.
            mPendingServerRequests.put(requestId, new ServerRequest(requestId, deficitDateRange));
        }

        // Remove the request from the pending requests list.
        // ---------------------------------------------------------------------------------------
        mPendingServerRequests.remove(request.RequestID);

        // An ExceedsLimits response counts as answered but adds nothing to the processed dates,
        // the last trade time, the cache or the data.
        if (response.Status == ChartRequestStatus.ExceedsLimits) {
            // If there are no more pending requests, then the overall request is complete.
            if (mPendingServerRequests.size() == 0) {
                onRequestComplete(ChartDataRequestStatus.Complete, "", callback);
            }
            return;
        }

        // Update mProcessedDates and mLastHistoricalTradeTime with the new values from the response.
        // ---------------------------------------------------------------------------------------
        mProcessedDates = mProcessedDates.expanded(Range.of(response.TradeDateStart, response.TradeDateEnd));
        // Keeps the latest last trade time across responses; the MinValue start means the first
        // response's time is always taken.
        mLastHistoricalTradeTime = response.LastTradeTime.compareTo(mLastHistoricalTradeTime) > 0 ? response.LastTradeTime : mLastHistoricalTradeTime;

        // Store the server response in the cache manager.
        // ---------------------------------------------------------------------------------------
        if (!response.NoCache && null != chartDataCacheManager) {
            Range<NDateTime> dateRange = Range.empty();
            List<MsgChartDataBatch.MarketData> cacheData = new ArrayList<>();
            for (MsgChartDataBatch.MarketData batchData : response.BatchData) {

                // Do not cache the current trade date.
                if (mTradeDate.compareTo(batchData.TradeDate) > 0) {
                    cacheData.add(batchData);
                    dateRange = dateRange.expanded(batchData.TradeDate);
                }
            }
            Range<NDateTime> cacheRange = dateRange;
            // When the response starts before its first cacheable batch, the cached range is
            // widened back to the response start. For example, a response starting on day 1 whose
            // first batch is day 3 is cached as covering days from 1.
            if (!cacheRange.isEmpty() && response.TradeDateStart.compareTo(cacheRange.start()) < 0) {
                cacheRange = cacheRange.expanded(response.TradeDateStart);
            }

            // Nothing is written when every batch was for the current or a later trade date.
            if (!cacheRange.isEmpty() && cacheData.size() > 0) {
                chartDataCacheManager.cacheChartBatchData(response.ExchangeID, response.ContractID, response.MarketID,
                        response.DataType,
                        mSession,
                        cacheRange,
                        cacheData, response.CacheGenerationDate);
            }
        }

        // Send the response to mData.
        // ---------------------------------------------------------------------------------------
        for (MsgChartDataBatch.MarketData batchData : response.BatchData) {

            MsgChartDataBatch.MarketData mergedData = mData.get(batchData.TradeDate);
            // Same merge rule as for cached data: a server batch replaces an existing day only
            // when its TTV is strictly greater.
            if (null != mergedData && mergedData.TTV >= batchData.TTV) {
                continue;
            }
            mData.put(batchData.TradeDate, batchData);
        }
    }

    /**
     * Calculates the ranges of dates that need to be downloaded from the server for the mMarket's current trade date and chart data type.
     * @param localCacheRanges      The date ranges of the Contract's mMarket's chart data cache file for the chart data type.
     * @param marketActiveDates     The dates the Contract's mMarket was active.
     * @return  A list with an element containing a range of dates to request from the server or an empty list
     *          if data for all of the requested dates can fulfilled by locally cached data.
     */
    private List<Range<NDateTime>> computeServerRequestDateRanges(final List<Range<NDateTime>> localCacheRanges, final Range<NDateTime> marketActiveDates, final Range<NDateTime> requestedDates) {
        // The requested dates are condensed with the market's active dates; an empty result means
        // no server request is needed for this mapping.
        List<Range<NDateTime>> serverRequestRanges = new ArrayList<>();
        Range<NDateTime> dates = requestedDates.condensed(marketActiveDates);
        if (dates.isEmpty()) { return serverRequestRanges; /* empty */}
        serverRequestRanges.add(dates);

        // Remove each local range from the normal window range that we need to get from the server.
        for (Range<NDateTime> fileRange : localCacheRanges) {

            // We pick up the results of the last operation and use those to process the next range.
            List<Range<NDateTime>> fresh = new ArrayList<>();
            for (Range<NDateTime> serverRequestRange : serverRequestRanges) {
                // Every remaining range has the cached range removed, and each piece
                // TimeRange.remove returns is kept, so one range can split into several server
                // requests.
                fresh.addAll(TimeRange.remove(serverRequestRange, fileRange));
            }
            serverRequestRanges = fresh;
        }

        return serverRequestRanges;
    }

    /**
     * Called with mLock held, except for the early failure when market or user data is missing, so
     * the callback also runs under the lock.
     */
    private void onRequestComplete(final ChartDataRequestStatus status, final String failMessage, final OnRequestCompleteHandler callback) {

        // The fail message is empty on success and describes the cause on failure.
        mFailMessage = failMessage;
        mStatus = status;

        // We are done.
        mPendingServerRequests.clear();

        if (mStatus == ChartDataRequestStatus.Failed) {
            Log.e(TAG, "processesRequest(), [" + mRequestDescr + "], Request failed: " + mFailMessage);
        }

        // Exceptions from the callback are logged and swallowed, so the processing thread still
        // unregisters the handler and releases the lock.
        try {
            callback.onRequestComplete(this);
        } catch (Exception e) {
            Log.e(TAG, "onRequestComplete(), OnRequestCompleteHandler callback raised an unhandled exception.", e);
        }
    }

    // ------------------------------------------------------------------------
    // Private Data.
    // ------------------------------------------------------------------------
    private ChartDataRequestStatus mStatus = ChartDataRequestStatus.Pending;
    /**
     * Null until the request finishes.
     */
    private String mFailMessage;
    private boolean mNotPermissioned = false;
    /**
     * Supplies readiness, the trade date and the exchange, contract and market mappings with their
     * active dates.
     */
    private final IChartMarket mMarket;
    private final ChartDataType mDataType;
    private final Range<NDateTime> mRequestedDates;
    private final SessionTimeRange mSession;
    private final String mRequestID;
    private final String mRequestDescr;

    /**
     * Guards the pending map, the response queue and the merged data while the processing thread
     * runs; it is shared with the response handler's thread.
     */
    private final Lock mLock = new ReentrantLock();
    /**
     * Signalled once for each response the handler queues; the processing thread waits on it for
     * up to 30 s.
     */
    private final Condition mDataReady = mLock.newCondition();
    /**
     * Keyed by server request ID; an entry is removed when its response has been processed, and
     * the whole map is cleared on completion.
     */
    private final Map<String, ServerRequest> mPendingServerRequests = new HashMap<>();
    /**
     * Filled on the handler's thread and drained on the processing thread, always under mLock.
     */
    private final Queue<MsgChartDataBatch> mResponseQueue = new LinkedList<>();
    private TreeMap<NDateTime, MsgChartDataBatch.MarketData> mData = new TreeMap<>();       // Holds the resulting chart data for the request.
    private NDateTime mLastHistoricalTradeTime = NDateTime.MinValue;
    /**
     * Starts empty and grows with each cached range and each data response.
     */
    private Range<NDateTime> mProcessedDates = Range.empty();
    /**
     * Set once the market is ready and read when choosing which batches to cache.
     */
    private NDateTime mTradeDate;                                   // The current trade date.
}
