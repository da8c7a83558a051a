/*
 * Loads aggregated chart data for one market and date range by sending server requests from a
 * background thread and collecting the replies. processesRequest moves the status from Pending to
 * Processing and starts doProcessRequest on a new thread, which waits for the market to be ready,
 * registers a handler, sends the first request and then waits on a condition for replies that the
 * handler queues. Each reply goes through processResponseMessage, which may send a follow-up
 * request for earlier dates the server left out. onRequestComplete sets the final status and
 * reports through the callback. The pending-request map and the response queue are shared between
 * the handler and the processing thread under mLock.
 */
package com.mitetia.api.chartdata.request;

import com.mitetia.Log;
import com.mitetia.api.MarketData;
import com.mitetia.api.T4HostService;
import com.mitetia.api.UserData;
import com.mitetia.api.chartdata.ChartDataHandler;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.chart.markets.IChartMarket;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ChartDataRequestApplication;
import com.mitetia.definitions.ChartRequestStatus;
import com.mitetia.messages.Message;
import com.mitetia.messages.MsgChartAggregatedData;
import com.mitetia.util.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ChartDataRequest implements IChartDataRequest
{
    private static final String TAG = "ChartDataRequest";
    /**
     * Applies to each single wait in the processing loop, not to the whole request, so a request
     * that keeps receiving replies can run longer than this.
     */
    private static final int MAX_RESPONSE_WAIT_TIME_MS = 30000;

    /**
     * Moves from Pending to Processing in processesRequest, then to Complete or Failed only
     * through onRequestComplete.
     */
    private ChartDataRequestStatus mStatus = ChartDataRequestStatus.Pending;
    private String mFailMessage;
    private boolean mNotPermissioned = false;

    private final Lock mLock = new ReentrantLock();
    /**
     * Signalled by the chart data handler after it queues a reply, which wakes the processing
     * thread.
     */
    private final Condition mDataReady = mLock.newCondition();

    private final DataLoadArgs mArgs;
    private final Range<NDateTime> mRequestedDates;
    private final String mRequestID;
    private final String mRequestDescr;
    private NDateTime mTradeDate;

    /**
     * Keyed by server request ID. The handler accepts only replies whose ID is in this map, and
     * the request is complete once the map is empty.
     */
    private final Map<String, ServerRequest> mPendingServerRequests;
    private final Queue<MsgChartAggregatedData> mResponseQueue;

    private List<MsgChartAggregatedData> mData = new ArrayList<>();
    /**
     * Starts at MinValue so that the first reply's LastTradeTime always replaces it.
     */
    private NDateTime mLastHistoricalTradeTime;
    /**
     * Starts empty and grows to cover the trade dates of every reply that is recorded, so it can
     * span less than the requested dates.
     */
    private Range<NDateTime> mProcessedDates;

    public ChartDataRequest(DataLoadArgs args, Range<NDateTime> requestedDates)
    {
        mPendingServerRequests = new HashMap<>();
        mResponseQueue = new LinkedList<>();
        mLastHistoricalTradeTime = NDateTime.MinValue;
        mProcessedDates = Range.empty();
        mArgs = args;
        mRequestedDates = requestedDates;
        mRequestID = UUID.randomUUID().toString();
        mRequestDescr = String.format("%s / %s", args, requestedDates);
    }

    public static class ServerRequest
    {
        public final String RequestID;
        public final Range<NDateTime> RequestDates;

        public ServerRequest(String requestID, Range<NDateTime> requestDates)
        {
            RequestID = requestID;
            RequestDates = requestDates;
        }
    }

    @Override
    public ChartDataRequestStatus getStatus()
    {
        return mStatus;
    }

    @Override
    public String getFailMessage()
    {
        return mFailMessage;
    }

    @Override
    public boolean getIsNotPermissioned()
    {
        return mNotPermissioned;
    }

    @Override
    public Range<NDateTime> getRequestedDates()
    {
        return mRequestedDates;
    }

    @Override
    public Range<NDateTime> getProcessedDates()
    {
        return mProcessedDates;
    }

    @Override
    public NDateTime getLastTradeTime()
    {
        return mLastHistoricalTradeTime;
    }

    public List<MsgChartAggregatedData> getChartData()
    {
        // Returns null until the request has completed successfully, including while it is
        // processing or after it has failed.
        if (mStatus != ChartDataRequestStatus.Complete) return null;
        return mData;
    }

    /**
     * Synchronized so that two concurrent calls cannot both see Pending and start two processing
     * threads.
     */
    @Override
    public synchronized void processesRequest(final T4HostService service, final OnRequestCompleteHandler callback)
    {
        if (mStatus != ChartDataRequestStatus.Pending)
        {
            Log.e(TAG, "processesRequest(), processesRequest() called more than once. Ignoring this call.");
            return;
        }

        mStatus = ChartDataRequestStatus.Processing;
        Thread processingThread = new Thread(() -> ChartDataRequest
                .this.doProcessRequest(service, callback));

        processingThread.start();
    }

    /**
     * May run more than once. If the market is not ready, this run returns and the ready handler
     * starts a fresh run, so the work below happens only once the market reports ready.
     */
    private void doProcessRequest(final T4HostService service, final OnRequestCompleteHandler callback)
    {
        // If the market is not ready yet, retry on a new thread once it is.
        if (!mArgs.Market.isReady(new IChartMarket.OnMarketReadyHandler()
        {
            @Override
            public void onMarketReady(IChartMarket market)
            {
                Thread processingThread = new Thread(() -> ChartDataRequest
                        .this.doProcessRequest(service, callback));

                processingThread.start();
            }
        }))
        {
            return;
        }

        final MarketData marketData = service.getMarketData();
        final UserData userData = service.getUserData();
        NDateTime remoteTime = service.getRemoteTime();
        // Stored before the null checks, so it is set even when the request then fails for missing
        // data.
        mTradeDate = mArgs.Market.getTradeDate(remoteTime);


        if ((marketData == null) || (userData == null))
        {
            onRequestComplete(ChartDataRequestStatus.Failed, "Market data or user data is not available.", callback);
            return;
        }

        final ChartDataHandler chartDataHandler = new ChartDataHandler()
        {
            @Override
            public void onChartDataResponse(Message message)
            {
                // The handler may receive other chart message types; only aggregated data is
                // queued.
                if (!(message instanceof MsgChartAggregatedData))
                {
                    return;
                }

                MsgChartAggregatedData msgAggData = (MsgChartAggregatedData) message;

                mLock.lock();

                try
                {
                    // Because onRequestComplete clears the map, replies that arrive after the
                    // request has finished are also dropped here.
                    if (!mPendingServerRequests.containsKey(msgAggData.RequestID))
                    {
                        // This response is not ours. Ignore it.
                        return;
                    }
                    mResponseQueue.add(msgAggData);
                    mDataReady.signal();
                } finally
                {
                    mLock.unlock();
                }
            }
        };


        // The handler is registered and the lock is taken before the request is sent. A reply
        // delivered on another thread before its ID is stored then blocks on the lock until put
        // has run, so it is not dropped.
        service.getMarketData().registerForChartData(chartDataHandler);
        mLock.lock();

        try
        {
            List<MarketMapping> mappings = new ArrayList<>();
            String serverRequestID = marketData.requestChartData(mArgs, mRequestedDates, ChartDataRequestApplication.Chart);
            mPendingServerRequests.put(serverRequestID, new ServerRequest(serverRequestID, mRequestedDates));

            Log.d(TAG, "doProcessRequest(), [" + mRequestDescr +
                    "], Requested data from server. Dates: " + mRequestedDates);

            // Wait for ChartDataResponse messages from the server:
            while (mStatus == ChartDataRequestStatus.Processing)
            {
                Log.d(TAG, "doProcessRequest(), Waiting for " + mPendingServerRequests.size() + " pending server requests.");
                //If timed out waiting for server response:
                if (!mDataReady.await(MAX_RESPONSE_WAIT_TIME_MS, TimeUnit.MILLISECONDS)
                        && (mResponseQueue.size() == 0))
                {

                    // await releases mLock while waiting so the handler can queue replies. The
                    // request fails only when a 30 s wait ends with the queue still empty; a
                    // wake-up with nothing queued just loops.
                    onRequestComplete(ChartDataRequestStatus.Failed,
                            "Timed out waiting for server response.", callback);
                    return;
                }

                //Spin through all the pending responses:
                while (mResponseQueue.size() > 0)
                {
                    {
                        MsgChartAggregatedData data = mResponseQueue.poll();
                        if (data != null)
                        {
                            processResponseMessage(data, marketData, callback);
                            // The result has already been reported through the callback.
                            // Returning here lets finally unregister the handler and release the
                            // lock.
                            if (mStatus != ChartDataRequestStatus.Processing) return;
                        }
                    }
                }

                // Reached after the queue has drained. Completion also changes the status, which
                // ends the outer loop.
                if (mPendingServerRequests.size() == 0)
                {
                    onRequestComplete(ChartDataRequestStatus.Complete, "", callback);
                }
            }
        } catch (Exception e)
        {
            // Any exception, including interruption of await, fails the request through the
            // callback.
            Log.d(TAG, "processesRequest(), Error.", e);
            onRequestComplete(ChartDataRequestStatus.Failed, "Error", callback);
        } finally
        {
            // Runs on every exit, including the early returns, so the handler is always
            // unregistered and the lock released.
            marketData.unregisterForChartData(chartDataHandler);
            mLock.unlock();
        }
    }

    /**
     * Ends the request on a Failed or NoPermission status. Otherwise it may request missing
     * earlier dates, removes the answered request from the pending map, and records the data
     * unless the status is ExceedsLimits.
     */
    private void processResponseMessage(MsgChartAggregatedData data, MarketData marketData, OnRequestCompleteHandler callback)
    {
        //If the server request crapped out:
        if (data.Status == ChartRequestStatus.Failed)
        {
            onRequestComplete(ChartDataRequestStatus.Failed,
                    "Server request failed: " + data.toString(), callback);
            return;
        }

        if (data.Status == ChartRequestStatus.NoPermission)
        {
            // Lets callers tell a permission failure apart from other failures through
            // getIsNotPermissioned.
            mNotPermissioned = true;
            onRequestComplete(ChartDataRequestStatus.Failed,
                    "Server request failed. No permission: " + data.toString(), callback);
            return;
        }

        //Locate the server request that this response is in reply to:
        ServerRequest serverRequest = mPendingServerRequests.get(data.RequestID);
        // The handler queues only replies whose IDs are pending, so reaching this would mean the
        // map changed between queueing and processing.
        if (serverRequest == null)
        {
            //Generally a program logic error:
            onRequestComplete(ChartDataRequestStatus.Failed,
                    "Unable to locate server request object for this response. (This must be a programming error.): "
                            + data.toString(), callback);
            return;
        }

        //If there is a deficit between what we requested from the server and what we received:
        if (data.Status != ChartRequestStatus.ExceedsLimits &&
                !serverRequest.RequestDates.equals(Range.of(data.TradeDateStart, data.TradeDateEnd)) &&
                serverRequest.RequestDates.start().compareTo(data.TradeDateStart) < 0)
        {
            // A follow-up is sent when the status is not ExceedsLimits, the received dates differ
            // from those requested, and they start later than requested. For example, if day 1 to
            // day 31 was requested and day 10 to day 31 came back, day 1 to day 9 is requested
            // next.
            Log.d(TAG, String.format("processResponseMessage(), requested: %s, received: %s, requesting the deficit from the server.",
                    serverRequest.RequestDates, Range.of(data.TradeDateStart, data.TradeDateEnd)));

            //Submit a request to the server to fill the deficit:
            Range<NDateTime> newRequestDates = Range.of(serverRequest.RequestDates.start(),
                    data.TradeDateStart.AddDays(-1));
            // Fails the request rather than sending a range that Range does not report as normal.
            if (!newRequestDates.isNormal())
            {
                //Generally a program logic error:
                onRequestComplete(ChartDataRequestStatus.Failed,
                        "Invalid date range requesting additional chart data. (This must be a programming error.): " +
                                newRequestDates, callback);
                return;
            }
            String newServerRequestID = marketData.requestChartData(mArgs, newRequestDates, ChartDataRequestApplication.Chart);
            ServerRequest newServerRequest = new ServerRequest(newServerRequestID, newRequestDates);
            // The new request is added before the answered one is removed, so the map never
            // empties in between and the request cannot complete before the follow-up answers.
            mPendingServerRequests.put(newServerRequestID, newServerRequest);
        } else
        {
            Log.d(TAG, "processResponseMessage(), [" + mRequestDescr +
                    "], Chart data received: " + serverRequest.RequestDates);
        }

        //Remove this response from the pending list:
        mPendingServerRequests.remove(serverRequest.RequestID);
        //If the data reported exceeded the server's limits:
        if (data.Status == ChartRequestStatus.ExceedsLimits)
        {
            //If this was the only pending request, the data is complete:
            if (mPendingServerRequests.size() == 0)
            {
                // An ExceedsLimits reply is not added to mData, the processed dates or the last
                // trade time. It only counts as answered.
                onRequestComplete(ChartDataRequestStatus.Complete, "", callback);
            }
            return;
        }

        // The processed range grows by union with each recorded reply, so a follow-up for earlier
        // dates extends its start.
        mProcessedDates = mProcessedDates.expanded(Range.of(data.TradeDateStart, data.TradeDateEnd));
        // Keeps the latest last trade time seen across all recorded replies.
        mLastHistoricalTradeTime = data.LastTradeTime.compareTo(mLastHistoricalTradeTime) > 0 ?
                data.LastTradeTime : mLastHistoricalTradeTime;

        // Replies are kept in arrival order, so follow-up data for earlier dates follows the later
        // dates it completes.
        mData.add(data);
    }

    /**
     * Also used for success, where the message is an empty string. Clearing the pending map makes
     * the handler drop any later replies.
     */
    private void onRequestComplete(ChartDataRequestStatus status, String message, OnRequestCompleteHandler callback)
    {
        mFailMessage = message;
        mStatus = status;
        mPendingServerRequests.clear();

        if (mStatus == ChartDataRequestStatus.Failed)
        {
            Log.e(TAG, "processesRequest(), [" + mRequestDescr + "], Request failed: " + mFailMessage);
        }

        try
        {
            // Runs on the processing thread, while mLock is held if the call came from inside the
            // wait loop. Exceptions are logged and swallowed so the caller still reaches its
            // cleanup.
            callback.onRequestComplete(this);
        } catch (Exception e)
        {
            Log.e(TAG, "onRequestComplete(), OnRequestCompleteHandler callback raised an unhandled exception.", e);
        }
    }
}
