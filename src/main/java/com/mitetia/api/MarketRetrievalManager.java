/*
 * Looks up markets asynchronously for RetrieveMarketHandler callers. retrieveMarket wraps the
 * arguments in a Request whose continuation calls executeRequest, then submits it to a fixed-size
 * pool. executeRequest reads the contract's market cache file and reports the market or a failure
 * to the handler on the pool thread. When the cache file is missing, the request is parked in a
 * shared pending list, guarded by locking that list, and a market list is requested.
 * onMarketListUpdated, received because the constructor registers with MarketData, takes out
 * matching requests and submits them again.
 */
package com.mitetia.api;

import com.mitetia.Host;
import com.mitetia.Log;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.StrategyType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Retrieves markets from the market cache files on a thread pool.
 */
public final class MarketRetrievalManager extends MarketDataHandler
{
    private static final int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
    private static final String TAG = "MarketRetrievalManager";

    private final List<Request> mPendingMarketList;
    private final ThreadPoolExecutor mThreadPool;
    private final BlockingQueue<Runnable> mRequestQueue;
    private final MarketData mMarketData;

    public MarketRetrievalManager(@NotNull MarketData marketData)
    {
        mPendingMarketList = new ArrayList<>();
        mMarketData = marketData;
        mRequestQueue = new LinkedBlockingQueue<>();
        // Core and maximum sizes are both the processor count and the queue is unbounded, so the
        // pool never grows past that count; the 60-second keep-alive applies only to threads above
        // the core size, which never exist here.
        mThreadPool = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES, 60, TimeUnit.SECONDS, mRequestQueue);
        // Registering is what delivers onMarketListUpdated; without it, parked requests would
        // never run again.
        mMarketData.registerForMarketData(this);
    }

    public void retrieveMarket(@NotNull final MarketID marketID, @NotNull ContractType contractType, @NotNull StrategyType strategyType, @Nullable Integer strikePrice, @NotNull RetrieveMarketHandler handler)
    {
        final Request req = new Request(marketID, contractType, strategyType, strikePrice, handler);
        // The continuation is set before submission because Request.run does nothing when no
        // continuation is set.
        req.setContinuation(new Runnable()
        {
            @Override
            public void run()
            {
                executeRequest(req);
            }
        });
        mThreadPool.execute(req);
    }

    private void executeRequest(@NotNull Request request)
    {
        // Get the contract
        Contract contract = mMarketData.getContract(request.MarketID.ExchangeID, request.MarketID.ContractID);
        if (contract == null)
        {
            Log.e(TAG, "executeRequest(), Error. Contract " + Contract.getUniqueID(request.MarketID.ExchangeID, request.MarketID.ContractID) + " is not available.");
            // Fails straight away, and no market list is requested when the contract itself is
            // unknown.
            request.finish(RetrieveMarketHandler.Result.FailedUnknown, null);
            return;
        }

        // Get the market cache file
        IMarketCacheFile file = Host.createMarketFile(mMarketData.getService().getUserData().getServerType(), contract);
        if (file.getExists())
        {
            Market market = file.getMarket(request.MarketID.MarketID);
            if (market != null)
            {
                // A market found by ID is passed through cacheMarket, and the handler gets the
                // market that call returns.
                market = mMarketData.cacheMarket(market);
                request.finish(RetrieveMarketHandler.Result.SucessFound, market);
                return;
            }

            // The first-market fallback applies only to StrategyType.None; for any other strategy,
            // a miss on the ID ends in FailedUnknown.
            if (request.StrategyType != null && request.StrategyType.equals(StrategyType.None))
            {
                market = file.getFirstMarket(request.ContractType, request.StrategyType);
            }

            if (market != null)
            {
                request.finish(RetrieveMarketHandler.Result.SucessFound, market);
            }
            else
            {
                request.finish(RetrieveMarketHandler.Result.FailedUnknown, null);
            }
        }
        else if (request.mListRequested)
        {
            // The market list was already fetched for this request and there is still no cache file.
            request.finish(RetrieveMarketHandler.Result.FailedUnknown, null);
        }
        else
        {
            Log.w(TAG, "getMarket(), No cache file for E: " + request.MarketID.ExchangeID + ", C: " + request.MarketID.ContractID + ", M: " + request.MarketID.MarketID);
            // With no cache file, the request is parked in the pending list under its lock and a
            // market list is requested. The request runs again once that list is updated.
            synchronized (mPendingMarketList)
            {
                // Set before the list request and made visible to the re-run through this lock and
                // the later executor submission, so a request is parked at most once.
                request.mListRequested = true;
                mPendingMarketList.add(request);
            }
            mMarketData.requestMarketList(request.MarketID.ExchangeID, request.MarketID.ContractID);
        }
    }

    //--------------------------------
    // MarketDataHandler
    //--------------------------------

    @Override
    public void onContractsLoaded(String exchangeId)
    {
        super.onContractsLoaded(exchangeId);
    }

    @Override
    public void onMarketListUpdated(String exchangeId, String contractId)
    {
        super.onMarketListUpdated(exchangeId, contractId);
        List<Request> ready = new ArrayList<>();
        synchronized (mPendingMarketList)
        {
            Iterator<Request> it = mPendingMarketList.iterator();
            while (it.hasNext())
            {
                Request req = it.next();
                // Both IDs must match, and null IDs from the callback release nothing.
                if (exchangeId != null && contractId != null && exchangeId.equals(req.MarketID.ExchangeID) && contractId.equals(req.MarketID.ContractID))
                {
                    ready.add(req);
                    it.remove();
                }
            }
        }
        // Resubmitted after the lock is released. On the re-run, each request either reads the
        // now-present cache file or, still finding none, fails rather than waiting again.
        for (Request req : ready)
        {
            mThreadPool.execute(req);
        }
    }

    @Override
    public void onMarketListComplete(String exchangeId, String contractId, List<Market> markets)
    {
        super.onMarketListComplete(exchangeId, contractId, markets);
    }

    @Override
    public void onMarketDetails(Market market)
    {
        super.onMarketDetails(market);
    }

    @Override
    public String getDescription()
    {
        return TAG;
    }

    /**
     * Runnable carrying one retrieval's arguments and handler; the pool runs it through its
     * continuation, so the same object can be submitted again after parking.
     */
    private static final class Request implements Runnable
    {
        @NotNull
        public final MarketID MarketID;
        @NotNull
        public final ContractType ContractType;
        @NotNull
        public final StrategyType StrategyType;
        @Nullable
        public final Integer StrikePrice;
        @NotNull
        public final RetrieveMarketHandler Handler;
        @Nullable
        private Runnable mContinuation;
        private boolean mListRequested;

        public Request(@NotNull MarketID marketID, @NotNull ContractType contractType, @NotNull StrategyType strategyType, @Nullable Integer strikePrice, @NotNull RetrieveMarketHandler handler)
        {
            MarketID = marketID;
            ContractType = contractType;
            StrategyType = strategyType;
            StrikePrice = strikePrice;
            Handler = handler;
        }

        public void setContinuation(@Nullable Runnable continuation)
        {
            mContinuation = continuation;
        }

        @Override
        public void run()
        {
            if (mContinuation != null)
            {
                mContinuation.run();
            }
        }

        public void finish(RetrieveMarketHandler.Result result, Market market)
        {
            // Without a handler, the result is dropped.
            if (Handler != null)
            {
                Handler.onMarketRetrievalComplete(result, market);
            }
        }
    }
}
