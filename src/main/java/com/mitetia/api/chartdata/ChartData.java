/*
 * Keeps one ChartDataSubscription per DataLoadArgs key, created on first use by getSubscription,
 * and passes each incoming host message to every subscription. Market depth, trade and settlement
 * messages, including those nested in a market snapshot, go to each subscription's onMessage.
 * Application signals trigger the subscription check and the flush-timer purge, and service state
 * changes clear every subscription. Results go back to the registered ChartDataSubscriptionHandler
 * instances: data updates through the shared mSubscriptionHandler callback, flushed live trades
 * through flushLiveTrades and resets through clearChartData. mDataSeriesSubscriptions is rebuilt
 * on each CheckSubscriptions signal, after which any subscription left with no series is shut down
 * and dropped.
 */
package com.mitetia.api.chartdata;

import com.mitetia.Log;
import com.mitetia.api.T4HostService;
import com.mitetia.application.chart.chartdata.BarDataSeries;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.connection.IMessageHandler;
import com.mitetia.datetime.NDateTime;
import com.mitetia.datetime.NTimeSpan;
import com.mitetia.messages.Message;
import com.mitetia.messages.MsgApplicationSignal;
import com.mitetia.messages.MsgMarketSnapshotD;
import com.mitetia.messages.application.MsgServiceStateChange;
import com.mitetia.util.ReturnFlag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChartData {

    /**
     * Seconds the flush timer may go without any handler asking for a flush, while subscriptions
     * exist, before onChartDataFlushTimer purges them all.
     */
    private static final double MAX_NO_FLUSH_SECONDS = 60.0;

    private static final String TAG = "ChartData";

    private final T4HostService mService;


    /**
     * Time of the last flush-timer tick on which a handler set the flush flag or no subscriptions
     * existed. It starts at construction, so no purge can happen in the first 60 seconds.
     */
    NDateTime mLastChartFlushTime = NDateTime.now();

    /**
     * List of registered data handlers
     */
    private final List<ChartDataSubscriptionHandler> mChartDataHandlers = new CopyOnWriteArrayList<ChartDataSubscriptionHandler>();


    /**
     * Active subscriptions. One subscription is mapped to one data series
     */
    private final ConcurrentMap<DataLoadArgs, ChartDataSubscription> mChartDataSubscriptions //
            = new ConcurrentHashMap<DataLoadArgs, ChartDataSubscription>(50, 0.9f, 1);

    /**
     * Requested subscriptions. One subscription is mapped to one data series
     */
    private final Map<DataLoadArgs, DataSeriesSubscription> mDataSeriesSubscriptions //
            = new HashMap<DataLoadArgs, DataSeriesSubscription>();

    /**
     * One callback shared by every ChartDataSubscription this class creates; it passes a
     * subscription's updated series to all registered handlers.
     */
    private ChartDataSubscription.SubscriptionHandler mSubscriptionHandler //
            = new ChartDataSubscription.SubscriptionHandler() {

        @Override
        public void onDataUpdated(ChartDataSubscription dataSubscription, List<DataLoadArgs> updatedSeries) {
            // A null or empty update list is logged as an error and not passed on, so handlers
            // only ever receive a non-empty list.
            if (updatedSeries == null || updatedSeries.size() <= 0) {
                Log.e(TAG, "onDataUpdated(), Stalled?");
                return;
            }

            // Iterating the CopyOnWriteArrayList walks a snapshot, so handlers may register or
            // unregister during notification. An exception from one handler is logged and the
            // remaining handlers are still called.
            for(ChartDataSubscriptionHandler handler : mChartDataHandlers) {
                try {
                    Log.d(TAG, "onDataUpdated(), Notifying: " + handler);
                    handler.onDataSeriesUpdated(updatedSeries);
                } catch (Exception ex) {
                    Log.e(TAG, "onDataUpdated(), ChartDataSubscriptionHandler raised an unhandled exception.", ex);
                }
            }
        }

    };


    /**
     * The handler registered here routes every host message through onMessage below for as long as
     * the service keeps it.
     */
    public ChartData(T4HostService service) {

        mService = service;
        mService.registerMessageHandler(new IMessageHandler() {
            public void onMessage(Message message) {
                ChartData.this.onMessage(message);
            }
        });
    }

    public T4HostService getService() { return mService; }

    /**
     * Register handler for data series subscription updates
     *
     * @param handler
     */
    public void registerForSubscriptionUpdates(ChartDataSubscriptionHandler handler) {
        // The contains check keeps the same handler from being added twice, so it is notified once
        // per event.
        if (!mChartDataHandlers.contains(handler)) {
            mChartDataHandlers.add(handler);
        }
    }

    /**
     * Unregister handler for data series subscription updates
     *
     * @param handler
     */
    public void unregisterForSubscriptionUpdates(ChartDataSubscriptionHandler handler) {

        if (mChartDataHandlers.contains(handler)) {
            mChartDataHandlers.remove(handler);
        }
    }

    /**
     * Get / create bar data series
     *
     * @param args
     * @return
     */
    public BarDataSeries getBarDataSeries(DataLoadArgs args) {

        // Creates the subscription for args on first use, so asking for a series also starts
        // tracking it.
        return getSubscription(args).getBarDataSeries(args);
    }

    /**
     * Load chart data for market, from the server
     *
     * @param args
     */
    public void loadBarData(DataLoadArgs args, NDateTime tradeDate) {

        Log.d(TAG, "loadBarData(), args: " + args + ", tradeDate: " + tradeDate);

        // The load is queued on the subscription rather than sent from here, and repeated loads
        // for the same args reuse one subscription.
        ChartDataSubscription subscr = getSubscription(args);
        subscr.queueDataLoadRequest(tradeDate, args);
    }

    /**
     * If chart data is complete, and has historical records available, load the
     * next trade date.
     *
     */
    public void loadNextTradeDate(DataLoadArgs args) {

        ChartDataSubscription subscr = getSubscription(args);

        // Only asks for the next trade date when the subscription has no request pending, so calls
        // made while a load is running do nothing.
        if (subscr.getIsDataPending() == false) {
            subscr.loadNextTradeDate();
        }
    }

    public boolean isLoading(DataLoadArgs args) {

        // As with getBarDataSeries, asking about unknown args creates a new subscription as a side
        // effect.
        ChartDataSubscription subscr = getSubscription(args);
        return subscr.getIsDataPending();
    }

    /**
     * Synchronized together with getSubscription and onCheckSubscriptions because
     * mDataSeriesSubscriptions is a plain HashMap. Unknown args do nothing. Handlers receive the
     * series list the subscription held, which is read before shutdown.
     */
    public synchronized void clearChartData(DataLoadArgs args) {

        ChartDataSubscription subscr = mChartDataSubscriptions.get(args);
        if(subscr != null) {
            // Removing the entry first means a later getSubscription for these args builds a fresh
            // subscription instead of returning the one being shut down.
            mChartDataSubscriptions.remove(args);
            List<DataLoadArgs> dataSeries = subscr.getCurrentSubscriptions();
            for (DataLoadArgs item : dataSeries) {
                mDataSeriesSubscriptions.remove(item);
            }
            mDataSeriesSubscriptions.remove(args);

            subscr.shutdown();

            for( ChartDataSubscriptionHandler handler : mChartDataHandlers) {
                try {
                    handler.onDataSeriesReset(dataSeries);
                } catch (Exception ex) {
                    Log.e(TAG, "flushLiveTrades(), ChartDataSubscriptionHandler raised an unhandled exception.", ex);
                }
            }
        }
    }

    /**
     * Not synchronized; it runs from the service-state signal and from the flush-timer purge. The
     * subscriptions are copied before the map is cleared, so each can be shut down after it is no
     * longer reachable through the map. Unlike clearChartData, no handler is told about a reset.
     */
    private void clearAllSubscriptions() {

        mDataSeriesSubscriptions.clear();
        List<ChartDataSubscription> subscr = new ArrayList(mChartDataSubscriptions.values());
        mChartDataSubscriptions.clear();

        for (ChartDataSubscription item : subscr) {
            item.shutdown();
        }
    }

    /**
     * SYNC: method.
     *
     */
    private synchronized ChartDataSubscription getSubscription(DataLoadArgs args) {

        // Synchronized so that two threads asking for the same args get one subscription; the get
        // followed by put would otherwise let both create one.
        ChartDataSubscription subscr = mChartDataSubscriptions.get(args);
        if (subscr == null) {
            subscr = new ChartDataSubscription(mService, args, mSubscriptionHandler);
            mChartDataSubscriptions.put(args, subscr);
            Log.d(TAG, "getSubscription(), created new chart data subscription: " + args);
        }

        return subscr;
    }


    /**
     * Message types not listed here are ignored. For a MarketSnapshotD, only its nested depth,
     * depth-trade and settlement messages are processed, in snapshot order.
     */
    private void onMessage(Message message) {
        switch (message.getMessageType()) {
            case MarketDepthD:
            case MarketDepthTradeD:
            case MarketSettlementD:
                processMessage(message);
                break;

            case SignalMessage:
                processApplicationSignal((MsgApplicationSignal) message);
                break;

            case MarketSnapshotD: {
                MsgMarketSnapshotD snapshotMsg = (MsgMarketSnapshotD) message;
                for (Message item : snapshotMsg.Messages) {
                    switch (item.getMessageType()) {
                        case MarketDepthD:
                        case MarketDepthTradeD:
                        case MarketSettlementD:
                            processMessage(item);
                            break;
                    }
                }
            } break;
        }
    }

    private void processMessage(Message message) {

        // Every market message goes to every subscription, and each subscription decides for
        // itself whether the message applies. A subscription that throws is logged and the rest
        // still receive the message.
        for (ChartDataSubscription subscr : mChartDataSubscriptions.values()) {
            try {
                subscr.onMessage(message);
            } catch (Exception ex) {
                Log.e(TAG, "processMessage(), ChartDataSubscription raised an unhandled exception " +
                    "while processing a market message. Subscroption: " + subscr.getArgs(), ex);
            }
        }
    }

    /**
     * Handle application signals
     *
     * @param signal
     */
    private void processApplicationSignal(MsgApplicationSignal signal) {

        switch (signal.getSignal()) {
            case CheckSubscriptions:
                onCheckSubscriptions();
                break;

            // Connecting, disconnecting or stopping the service discards every subscription, so no
            // loaded data carries over; other state changes leave them alone.
            case ServiceStateChange: {
                MsgServiceStateChange stateChange = (MsgServiceStateChange) signal;
                switch (stateChange.getNewState()) {
                    case Connected:
                    case Disconnected:
                    case Stopped:
                        clearAllSubscriptions();
                        break;
                }
            } break;

            case ChartDataFlush:
                onChartDataFlushTimer();
                break;
        }
    }

    /**
     * Reconciles the series registry in three steps. It adds the series subscriptions newly report
     * and drops those that none report, then lets handlers see the in-use list, then has each
     * subscription keep only series from that list.
     */
    private synchronized void onCheckSubscriptions() {

        // Starts as a copy of all known keys. Each key reported again below is removed, so what
        // remains are series no subscription reports any longer. Series added during the loop were
        // never in this copy.
        Set<DataLoadArgs> currentSeriesKeys = new HashSet<DataLoadArgs>(mDataSeriesSubscriptions.keySet());

        for (ChartDataSubscription subscr : mChartDataSubscriptions.values()) {
            List<DataLoadArgs> currentSeries = subscr.getCurrentSubscriptions();
            for (DataLoadArgs item : currentSeries) {
                DataSeriesSubscription dataSubscr = mDataSeriesSubscriptions.get(item);
                if (dataSubscr == null) {
                    mDataSeriesSubscriptions.put(item, new DataSeriesSubscription(item));
                } else {
                    currentSeriesKeys.remove(item);
                }
            }
        }

        for (DataLoadArgs item : currentSeriesKeys) {
            mDataSeriesSubscriptions.remove(item);
        }

        // Trim the subscriptions
        List<DataSeriesSubscription> allDataSeries = new ArrayList<DataSeriesSubscription>(mDataSeriesSubscriptions.values());

        // Handlers receive the same DataSeriesSubscription objects that are passed to
        // updateDataSeriesSubscriptions below, so any state they set on them is what each
        // subscription sees in that call.
        for( ChartDataSubscriptionHandler handler : mChartDataHandlers) {
            try {
                handler.onCheckSubscriptions(allDataSeries);
            } catch (Exception ex) {
                Log.e(TAG, "onCheckSubscriptions(), ChartDataSubscriptionHandler raised an unhandled exception.", ex);
            }
        }

        for(DataSeriesSubscription item : allDataSeries) {

            // Only logs how long ago each series was last marked; nothing here acts on the value.
            NTimeSpan unused = NDateTime.now().Subtract(item.getLastMarkedTime());

            Log.d(TAG, "onCheckSubscriptions(), [" + item.Args + "], " +
                "Unused: " + unused.getTotalSeconds() + "sec (" + item.getLastMarkedTime() + ")");
        }

        // The keys are copied so that subscriptions can be removed from the map inside the loop.
        List<DataLoadArgs> series = new ArrayList<DataLoadArgs>(mChartDataSubscriptions.keySet());

        for (DataLoadArgs item : series) {
            ChartDataSubscription subscr = mChartDataSubscriptions.get(item);
            // A subscription left with zero series is shut down and removed; one with any series
            // left stays.
            int retainedDataSeries = subscr.updateDataSeriesSubscriptions(allDataSeries);
            if (retainedDataSeries == 0) {
                subscr.shutdown();
                mChartDataSubscriptions.remove(item);
            }
        }
    }

    /**
     * On application CHART DATA FLUSH signal.
     *
     */
    private void onChartDataFlushTimer() {

        // Handlers set this flag when any series needs flushing; a fresh flag starts unset on each
        // tick.
        ReturnFlag anySeriesRequiresFlush = new ReturnFlag();
        for( ChartDataSubscriptionHandler handler : mChartDataHandlers) {
            try {
                handler.onDataSeriesFlushTimer(anySeriesRequiresFlush);
            } catch (Exception ex) {
                Log.e(TAG, "onChartDataFlushTimer(), ChartDataSubscriptionHandler raised an unhandled exception.", ex);
            }
        }

        // Purge all subscriptions when no flush handler has responded for too long.
        if(anySeriesRequiresFlush.isSet() == false && mChartDataSubscriptions.size() > 0) {

            // Example: no handler set the flag and the last recorded flush was 75 seconds ago, so
            // 75 > 60 and every subscription is purged. At 50 seconds nothing happens and the
            // timestamp is not reset, so the next tick checks again.
            NTimeSpan timeSinceSeriesFlush = NDateTime.now().Subtract(mLastChartFlushTime);
            if(timeSinceSeriesFlush.getTotalSeconds() > MAX_NO_FLUSH_SECONDS) {

                Log.d(TAG, "onChartDataFlushTimer(), " +
                    "No flush handlers responded after " + timeSinceSeriesFlush.getTotalSeconds() + "sec " +
                    "(max " + MAX_NO_FLUSH_SECONDS + "sec. Purging all chart data subscriptions.");
                clearAllSubscriptions();
            }
        } else {
            // Also reached when there are no subscriptions, which keeps the timestamp current
            // while idle, so the first new subscription is not purged on the next tick.
            mLastChartFlushTime = NDateTime.now();
        }
    }

    /**
     * Flush live trades to data series.
     *
     */
    public void flushLiveTrades() {

        // Gathers updated series from all subscriptions into one list, so each handler is notified
        // once per flush rather than once per subscription. A subscription that throws adds
        // nothing, and the others still flush.
        List<DataLoadArgs> updatedSeries = new ArrayList<DataLoadArgs>();
        for(ChartDataSubscription subscr : mChartDataSubscriptions.values()) {
            try {
                updatedSeries.addAll(subscr.flushTrades().UpdatedSeries);
            } catch (Exception ex) {
                Log.e(TAG, "flushLiveTrades(), Error. ", ex);
            }
        }

        // Handlers are not called when no series changed.
        if(updatedSeries.size() > 0) {
            for( ChartDataSubscriptionHandler handler : mChartDataHandlers) {
                try {
                    handler.onDataSeriesFlushed(updatedSeries);
                } catch (Exception ex) {
                    Log.e(TAG, "flushLiveTrades(), ChartDataSubscriptionHandler raised an unhandled exception.", ex);
                }
            }
        }
    }
}
