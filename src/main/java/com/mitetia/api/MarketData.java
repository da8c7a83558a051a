/*
 * Keeps a client's view of market data in step with the server. Each message the service hands
 * over goes to onMessage. Market updates reach the MarketSubscription stored under their market
 * ID, and the snapshot it produces is passed to every registered IMarketDataHandler. Exchanges,
 * contracts and markets are kept in memory maps over the cache data and per-contract market cache
 * files, and downloads are fetched on background threads when those are stale. Outgoing depth
 * subscriptions, chart requests and UDS creation requests are built here, and chart replies are
 * fanned out to ChartDataHandler listeners. checkContracts works from mUserExchanges, which only a
 * successful login response fills.
 */
package com.mitetia.api;

import com.mitetia.Host;
import com.mitetia.Log;
import com.mitetia.api.chartdata.ChartDataHandler;
import com.mitetia.application.chart.SessionTimeRange;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.connection.IMessageHandler;
import com.mitetia.connection.ServerType;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.ChartDataRequestApplication;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.LoginResult;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.OrderSourceMethod;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.UDSStatus;
import com.mitetia.definitions.chartdata.ChartDataType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.messages.Message;
import com.mitetia.messages.MessageType;
import com.mitetia.messages.MsgApplicationSignal;
import com.mitetia.messages.MsgChartAggregatedDataRequest;
import com.mitetia.messages.MsgChartDataBatchRequest;
import com.mitetia.messages.MsgContractDetailsMulti;
import com.mitetia.messages.MsgContractRequest;
import com.mitetia.messages.MsgCreateUDS;
import com.mitetia.messages.MsgCreateUDSResponse;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.messages.MsgMarketDepthD;
import com.mitetia.messages.MsgMarketDepthSubscribe;
import com.mitetia.messages.MsgMarketDepthSubscribeReject;
import com.mitetia.messages.MsgMarketDepthTradeD;
import com.mitetia.messages.MsgMarketDetails;
import com.mitetia.messages.MsgMarketDetailsMulti;
import com.mitetia.messages.MsgMarketHighLowD;
import com.mitetia.messages.MsgMarketIdent;
import com.mitetia.messages.MsgMarketPriceLimitsD;
import com.mitetia.messages.MsgMarketSettlementD;
import com.mitetia.messages.MsgMarketSnapshotD;
import com.mitetia.messages.MsgMarketTradeHistoryD;
import com.mitetia.messages.MsgMarketTradeVolumeD;
import com.mitetia.messages.application.MsgServiceStateChange;
import com.mitetia.util.Pair;
import com.mitetia.util.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each instance registers itself with the service when constructed. It therefore receives every
 * message the service dispatches for as long as that service keeps the handler.
 */
public class MarketData {

    private static final String TAG = "MarketData";
    private final T4HostService service;
    /**
     * A copy-on-write list means each dispatch loop iterates a snapshot of the handlers. A handler
     * can register or unregister from inside a callback without a ConcurrentModificationException,
     * and the change takes effect on the next dispatch.
     */
    private final List<IMarketDataHandler> marketDataHandlers = new CopyOnWriteArrayList<>();
    /**
     * Active depth subscriptions, keyed by market ID string. Entries are added by
     * subscribeForMarketDepth and removed by onCheckSubscriptions once a market's merged level
     * drops to NoSubscription. A market with no entry here gets no updates passed on to handlers.
     */
    private final ConcurrentMap<String, MarketSubscription> marketSubscriptions = new ConcurrentHashMap<String, MarketSubscription>(50, 0.9f, 1);
    private List<ChartDataHandler> chartDataHandlers = new CopyOnWriteArrayList<>();
    /**
     * Every exchange from the last successful login, disabled or unpermitted ones included, keyed
     * by exchange ID. It is cleared and refilled by saveLoginExchanges.
     */
    private Map<String, Exchange> cachedExchanges = new Hashtable<>();
    /**
     * Contracts keyed by Contract.getUniqueID. This holds both contracts read from the cache data
     * and 'Unavailable' placeholders that getContract creates, so a later lookup returns the
     * placeholder straight from memory.
     */
    private Map<String, Contract> cachedContracts = new Hashtable<>();
    /**
     * Maps the numeric market ident sent in MarketIdent messages to its market ID string.
     * onMessage uses it to fill in the MarketID of depth, settlement and high/low messages that
     * arrive with only the ident.
     */
    private Map<Integer, String> marketIDs = new HashMap<>();
    /**
     * UDS creation requests waiting for a reply, keyed by request ID. submitUDSRequest adds to it
     * and processCreateUDSResponse takes each entry out.
     */
    private Map<String, UDSSubmit> pendingUDSRequests = new Hashtable<>();

    /**
     * Markets by market ID, holding both versions read from market cache files and versions built
     * from server MarketDetails. cacheMarket decides which version wins. getMarket with cache set
     * to true also stores file markets here directly.
     */
    private ConcurrentHashMap<String, Market> mMarketCache = new ConcurrentHashMap<>(50, 0.9f, 1);
    private final MarketFormatter mMarketFormatter = new MarketFormatter();
    /**
     * Exchange/contract pairs whose market list download thread is in flight. Every access is
     * inside a synchronized block on the set itself, because requestMarketList and the download
     * threads touch it from different threads.
     */
    private final Set<Pair<String, String>> mPendingMarketLists = new HashSet<>();
    /**
     * Exchange IDs whose contract request was sent by the latest checkContracts run and not yet
     * answered. It stays null until the first run, each run replaces it with a new set, and
     * processContractDetailsMulti removes IDs as replies arrive.
     */
    HashSet<String> mPendingExchangeContracts = null;

    /**
     * mConfigurationChangedHandler is declared further down, but field initialisers run before the
     * constructor body. It is therefore already set when it is registered at the end of this
     * constructor.
     */
    public MarketData(T4HostService service) {
        this.service = service;

        service.registerMessageHandler(new IMessageHandler() {
            @Override
            public void onMessage(Message msg) {
                MarketData.this.onMessage(msg);
            }
        });

        AppSettings.registerForConfigurationChanges(mConfigurationChangedHandler);
    }

    /**
     * Only a change to a non-default description clears the formatter's stored descriptions. The
     * next getFormatted... call then rebuilds them under the new settings.
     */
    private Configurable.ConfigurationChangedHandler mConfigurationChangedHandler = new Configurable.ConfigurationChangedHandler() {
        @Override
        public void onConfigurationChanged(boolean isDefaultDescription) {
            if(!isDefaultDescription) {
                Log.d(TAG, "MarketData.onConfigurationChanged(), Configuration settings changed, clearing cached market descriptions.");
                mMarketFormatter.clear();
            }
        }
    };

    public T4HostService getService() {
        return service;
    }

    /**
     * The contains check keeps a handler from being added twice, so each handler receives each
     * callback once.
     */
    public void registerForMarketData(IMarketDataHandler handler) {
        if (!marketDataHandlers.contains(handler))
            marketDataHandlers.add(handler);
    }

    public void unregisterForMarketData(IMarketDataHandler handler) {
        if (marketDataHandlers.contains(handler)) marketDataHandlers.remove(handler);
    }

    /**
     * Same single-registration rule as the market data handlers, applied to chart responses.
     */
    public void registerForChartData(ChartDataHandler handler) {
        if(!chartDataHandlers.contains(handler)) {
            chartDataHandlers.add(handler);
        }
    }

    public void unregisterForChartData(ChartDataHandler handler) {
        if(chartDataHandlers.contains(handler)) {
            chartDataHandlers.remove(handler);
        }
    }

    /**
     * Returns null when the market has no active subscription. Otherwise it returns whatever
     * snapshot the subscription currently holds.
     */
    public MarketDataSnapshot getMarketDataSnapshot(String marketID) {
        MarketSubscription marketSubscription = marketSubscriptions.get(marketID);
        return marketSubscription != null
               ? marketSubscription.getSnapshot()
               : null;
    }

    /**
     * Same lookup as the string overload, keyed on the MarketID field of the identifier object.
     */
    public MarketDataSnapshot getMarketDataSnapshot(MarketID marketID) {
        MarketSubscription marketSubscription = marketSubscriptions.get(marketID.MarketID);
        if(marketSubscription != null)
        {
            return marketSubscription.getSnapshot();
        }

        return null;
    }

    /**
     * Routes every incoming message by type. Market data goes to processMarketData, and login,
     * signal, detail, reject, chart and UDS messages go to their own processors. Types without a
     * case fall out of the switch and are ignored.
     */
    private void onMessage(Message m) {
        switch (m.getMessageType()) {
            case MarketDepthD:
                MsgMarketDepthD md = (MsgMarketDepthD) m;
                // Depth messages can carry only the compact MarketIdent. The ID string is looked
                // up from the mapping that earlier MarketIdent messages built, so that
                // processMarketData can find the subscription.
                if (md.MarketID == null || md.MarketID.equals("")) {
                    md.MarketID = marketIDs.get(md.MarketIdent);
                }
                processMarketData(md.MarketID, m);
                break;
            case MarketDepthTradeD:
                processMarketData(((MsgMarketDepthTradeD) m).MarketID, m);
                break;
            case MarketSettlementD:
                MsgMarketSettlementD mstlD = (MsgMarketSettlementD) m;
                // Settlement messages use the same ident-to-ID lookup as depth messages.
                if (mstlD.MarketID == null || mstlD.MarketID.equals("")) {
                    mstlD.MarketID = marketIDs.get(mstlD.MarketIdent);
                }
                processMarketData(mstlD.MarketID, m);
                break;
            case MarketHighLowD:
                MsgMarketHighLowD mhlD = (MsgMarketHighLowD) m;
                // High/low messages use the same lookup. isEmpty here is equivalent to the
                // equals("") test above.
                if (mhlD.MarketID == null || mhlD.MarketID.isEmpty()) {
                    mhlD.MarketID = marketIDs.get(mhlD.MarketIdent);
                }
                processMarketData(mhlD.MarketID, m);
                break;
            case MarketPriceLimitsD:
                processMarketData(((MsgMarketPriceLimitsD) m).MarketID, m);
                break;
            case MarketTradeVolumeD:
                processMarketData(((MsgMarketTradeVolumeD) m).MarketID, m);
                break;
            case MarketTradeHistoryD:
                processMarketData(((MsgMarketTradeHistoryD) m).MarketID, m);
                break;
            case LoginResponse2:
                processLoginExchanges((MsgLoginResponse2) m);
                break;
            case SignalMessage:
                processApplicationSignal((MsgApplicationSignal) m);
                break;
            case ContractDetailsMulti:
                processContractDetailsMulti((MsgContractDetailsMulti) m);
                break;
            case MarketDetailsMulti:
                processMarketDetailsMulti((MsgMarketDetailsMulti) m);
                break;
            case MarketDetails:
                processMarketDetails((MsgMarketDetails) m);
                break;
            case MarketDepthSubscribeReject:
                processMarketDepthSubscribeReject((MsgMarketDepthSubscribeReject) m);
                break;
            // A snapshot bundles several update messages that don't carry their own market ID.
            // Each inner message is stamped with the snapshot's ID, and then the whole snapshot
            // goes through processMarketData once, so handlers get a single onMarketUpdate for it.
            // Inner messages of other types are only logged and stay in the list.
            case MarketSnapshotD:
                MsgMarketSnapshotD mss = (MsgMarketSnapshotD) m;
                for (Message oMsg : mss.Messages) {
                    switch (oMsg.getMessageType()) {
                        case MarketDepthD:
                            ((MsgMarketDepthD) oMsg).MarketID = mss.MarketID;
                            break;
                        case MarketDepthTradeD:
                            ((MsgMarketDepthTradeD) oMsg).MarketID = mss.MarketID;
                            break;
                        case MarketSettlementD:
                            ((MsgMarketSettlementD) oMsg).MarketID = mss.MarketID;
                            break;
                        case MarketHighLowD:
                            ((MsgMarketHighLowD) oMsg).MarketID = mss.MarketID;
                            break;
                        case MarketPriceLimitsD:
                            ((MsgMarketPriceLimitsD) oMsg).MarketID = mss.MarketID;
                            break;
                        case MarketTradeVolumeD:
                            ((MsgMarketTradeVolumeD) oMsg).MarketID = mss.MarketID;
                            break;
                        case MarketTradeHistoryD:
                            ((MsgMarketTradeHistoryD) oMsg).MarketID = mss.MarketID;
                            break;
                        default:
                            Log.e(TAG, "onMessage(), Unhandled message: " + oMsg.getMessageType().toString());
                            break;
                    }
                }
                processMarketData(mss.MarketID, m);
                break;
            // The mapping must be recorded before ident-only depth, settlement or high/low
            // messages for that market arrive, or those cannot be resolved to a subscription.
            case MarketIdent:
                MsgMarketIdent mi = (MsgMarketIdent) m;
                marketIDs.put(mi.MarketIdent, mi.MarketID);
                break;
            // Both chart reply types fall through to the same handler. The braces only open a
            // block.
            case ChartDataBatch:
            case ChartContractData: {
                processChartDataResponse(m);
            }
            break;
            case CreateUDSResponse: {
                processCreateUDSResponse((MsgCreateUDSResponse)m);
            }
            break;
        }
    }

    /**
     * Handles the three signals this class cares about. Any other signal falls out of the switch
     * without effect.
     */
    private void processApplicationSignal(MsgApplicationSignal msg)
    {
        switch(msg.getSignal()) {
            case CheckSubscriptions:
                onCheckSubscriptions();
                break;
            case ServiceStateChange: {
                MsgServiceStateChange stateMessage = (MsgServiceStateChange) msg;
                // Only a transition to Connected triggers work. Every other new state is ignored
                // here.
                switch(stateMessage.getNewState()) {
                    case Connected:
                        // We just got a valid connection to the server. Check contracts and, on first login, resubscribe to all markets...
                        checkContracts();
                        if(stateMessage.getIsFirstLogin()) {
                            resubscribeAllMarkets();
                        }
                        break;
                    default:
                        break;
                }
            }
            break;
            // A failed chart request is passed to the chart handlers as the signal message itself.
            // Those handlers see both data replies and failures through the same callback.
            case ChartDataRequestFailed: {
                processChartDataResponse(msg);
            }
            break;
        }
    }

    /**
     * Asks every market data handler which markets it still needs, then applies the merged result.
     * First it builds one SubscriptionLevel per current subscription. In normal mode all handlers
     * fill the same map. In debug mode each handler gets its own map, which is logged and then
     * merged into the shared map through update. Levels that changed are sent to the server, and
     * markets left at NoSubscription are cleared and dropped.
     */
    private void onCheckSubscriptions() {
        HashMap<String, SubscriptionLevel> applicationSubscriptions = new HashMap<>();
        for(String id : marketSubscriptions.keySet()) {
            applicationSubscriptions.put(id, new SubscriptionLevel(id));
        }

        if(!Host.isDebugMode()) {
            // Not in debug mode so just run through the subscription collection and build the list...
            for(IMarketDataHandler handler : marketDataHandlers) {
                handler.onCheckSubscriptions(applicationSubscriptions);
            }
        } else {
            // In debug mode so we'll log the subscription details...
            for(IMarketDataHandler handler : marketDataHandlers) {
                // A fresh per-handler map lets each handler's requests be logged on their own
                // before they are merged.
                HashMap<String, SubscriptionLevel> handlerSubscriptions = new HashMap<>();
                for(String id : marketSubscriptions.keySet()) {
                    handlerSubscriptions.put(id, new SubscriptionLevel(id));
                }
                Log.d(TAG, "onCheckSubscriptions(), Check subscriptions from: " + handler.getDescription());
                handler.onCheckSubscriptions(handlerSubscriptions);

                // Log the subscription details from each handler that requested a subscription and merge them....
                for(SubscriptionLevel subscription : handlerSubscriptions.values()) {
                    if(subscription.getDepthBuffer() != DepthBuffer.NoSubscription) {
                        Log.d(TAG, "onCheckSubscriptions(), " + handler.getDescription() + ", Subscription: " + subscription);
                    }
                    SubscriptionLevel applicationSubscription = applicationSubscriptions.get(subscription.MarketID);
                    if(applicationSubscription != null) {
                        applicationSubscription.update(subscription.getDepthBuffer(), subscription.getDepthLevels());
                    }
                }
            }
        }

        // Now, update the active subscriptions with the collected interests of all handlers...
        List<String> unsubscribedItems = new ArrayList<>();
        // Iterates the merged map rather than marketSubscriptions itself. The get guards against a
        // subscription that was removed between building the map and this loop.
        for(String marketID : applicationSubscriptions.keySet()) { // iterate over the market subscription list...
            MarketSubscription marketSubscription = marketSubscriptions.get(marketID);
            if(marketSubscription != null) {
                SubscriptionLevel level = applicationSubscriptions.get(marketID);
                DepthBuffer depthBuffer = level.getDepthBuffer();
                DepthLevels depthLevels = level.getDepthLevels();
                Log.d(TAG, marketID + " => [" + depthBuffer + ", " + depthLevels + "]");

                // A request is sent to the server only when setSubscriptionLevels reports that the
                // levels changed. Unchanged markets cost no traffic.
                if(marketSubscription.setSubscriptionLevels(level.getDepthBuffer(), level.getDepthLevels())){
                    DepthBuffer newDepthBuffer = level.getDepthBuffer();
                    DepthLevels newDepthLevels = level.getDepthLevels();
                    Log.d(TAG, "NEW: " + marketID + " => [" + newDepthBuffer + ", " + newDepthLevels + "]");

                    sendSubscriptionRequest(
                            marketSubscription.getMarket(),
                            marketSubscription.getDepthBuffer(),
                            marketSubscription.getDepthLevels());

                    // Before the subscription is dropped, an empty depth message with Mode
                    // Undefined is run through processMarketData so handlers see the book cleared.
                    // This must happen while the subscription still exists, because
                    // processMarketData ignores markets with no subscription.
                    if(marketSubscription.getDepthBuffer() == DepthBuffer.NoSubscription) {
                        MsgMarketDepthD depthMsg = new MsgMarketDepthD();
                        depthMsg.MarketID = marketSubscription.getMarket().getMarketID();
                        depthMsg.Numerator = 1;
                        depthMsg.Depth = new MsgMarketDepthD.DepthData();
                        depthMsg.DepthTrade = new MsgMarketDepthD.TradeData();
                        depthMsg.DepthMode = new MsgMarketDepthD.ModeData();
                        depthMsg.IncludedDepthLevels = DepthLevels.All;
                        depthMsg.ChangeLevel = DepthLevels.BestOnly;
                        depthMsg.ChangeBuffer = DepthBuffer.All;
                        depthMsg.Time = NDateTime.MinValue;
                        depthMsg.DepthMode.Mode = MarketMode.Undefined;
                        processMarketData(depthMsg.MarketID, depthMsg);

                        // Removal is deferred until after the loop, so every cleared market gets
                        // its empty update first.
                        unsubscribedItems.add(marketID);
                    }
                }
            }
        }

        for(String marketID : unsubscribedItems) {
            marketSubscriptions.remove(marketID);
        }

        // In debug mode, logs the subscriptions that survived, one per line.
        if(Host.isDebugMode()) {
            StringBuilder subscriptionList = new StringBuilder();
            for(MarketSubscription s : marketSubscriptions.values()) {
                subscriptionList.append(s.toString()).append("\r\n");
            }
            Log.d(TAG, "onCheckSubscriptions(), Subscriptions: \r\n" + subscriptionList.toString());
        }
    }

    /**
     * A failed login leaves cachedExchanges and mUserExchanges as they were.
     */
    private void processLoginExchanges(MsgLoginResponse2 msg) {
        if (msg.Result != LoginResult.Success) return;

        saveLoginExchanges(msg);
    }

    /**
     * IDs of login exchanges that are enabled and permitted. Each successful login replaces the
     * set, and checkContracts reads it on a background thread.
     */
    private HashSet<String> mUserExchanges = new HashSet<>();

    /**
     * Runs on its own thread and requests fresh contract lists for exchanges not loaded today. For
     * each exchange it reads the stored "contracts_loaded." time. A missing or unparsable value
     * stays MinValue, so that exchange is requested. A time on an earlier day is before today's
     * midnight, so it is requested too. A time later today compares at or above midnight and is
     * skipped. Nothing is sent when the cache data can't be created.
     */
    private void checkContracts() {
        new Thread(
                () -> {
                    ICacheData cache = Host.createCacheData(service.getCacheFilename());
                    if (cache != null) {
                        NDateTime dtNow = NDateTime.now().getDate();
                        List<String> exchanges = new ArrayList<>();
                        for (String exchangeID : mUserExchanges) {
                            String exKey = "contracts_loaded." + exchangeID;
                            String dtLoadedStr = cache.getProperty(exKey);
                            NDateTime dtLoaded = NDateTime.MinValue;
                            if (dtLoadedStr != null && dtLoadedStr.length() > 0) {
                                try {
                                    dtLoaded = NDateTime.from(dtLoadedStr, ICacheData.DefaultDateFormat);
                                } catch (IllegalArgumentException x) {
                                    Log.e(TAG, "checkContracts(), Error parsing [" + exKey + "] property '" + dtLoadedStr + "'", x);
                                }
                            } else {
                                dtLoadedStr = "-";
                            }

                            // dtNow is today's date with no time part, so a load at any time today
                            // counts as current.
                            if (dtNow.compareTo(dtLoaded) > 0) {
                                Log.d(TAG, "checkContracts(), ExchangeID: " + exchangeID + ", contracts last loaded: " + dtLoadedStr + ", Requesting updated contracts from server.");
                                exchanges.add(exchangeID);
                            }
                        }
                        // The pending set is replaced and filled before any request is sent.
                        // Replies that processContractDetailsMulti handles then find their
                        // exchange in it.
                        mPendingExchangeContracts = new HashSet<>();
                        mPendingExchangeContracts.addAll(exchanges);

                        for (String exchangeID : exchanges) {
                            MsgContractRequest request = new MsgContractRequest();
                            request.ExchangeID = exchangeID;
                            service.sendMessage(request);
                        }
                    } else {
                        Log.w(TAG, "checkContracts(), Cache file not available.");
                    }
                }
        ).start();
    }

    /**
     * Callers must use the returned market, because it can differ from the argument. A
     * server-built market (not isCachedMarket) is always stored and returned. A file-cached market
     * is stored only when the map has no server-built entry for that ID. Otherwise the existing
     * server-built entry is returned and the argument is discarded.
     */
    public Market cacheMarket(Market market) {
        if (!market.isCachedMarket()) {
            mMarketCache.put(market.getMarketID(), market);
            return market;
        } else {
            Market cachedMarket = mMarketCache.get(market.getMarketID());

            if (cachedMarket != null && !cachedMarket.isCachedMarket()) {
                return cachedMarket;
            } else {
                mMarketCache.put(market.getMarketID(), market);
                return market;
            }
        }
    }

    /**
     * Returns false when the market cache file is missing or older than the contract's last server
     * update, which tells callers to download it. A file under 60 seconds old by server time is
     * accepted without checking. Example: a 10-minute-old file whose contract update time is later
     * than the file's timestamp returns false. If the update time is not later, it returns true.
     */
    private boolean checkMarkets(IMarketCacheFile file) {
        if (!file.getExists()) {
            Log.d(TAG, String.format("checkMarkets(), [%s, %s], Cache file does not exist.", file.getContract().getExchangeID(), file.getContract().getContractID()));
            return false;
        }

        NDateTime fileTimestamp = file.getFileDateTime();
        NDateTime now = service.getRemoteTime();
        if (now.Subtract(fileTimestamp).getTotalSeconds() > 60) // only check for updates once the cache file is more than a minute old...
        {
            // The update-times object is created on first use for the user's server type and then
            // shared by every later check.
            if (mMarketCacheUpdateTimes == null) {
                mMarketCacheUpdateTimes = new MarketCacheUpdateTimes(service.getUserData().getServerType());
            }

            // The update times are re-downloaded only when more than 60 minutes have passed since
            // their last update. Checks in between reuse the stored values.
            if (mMarketCacheUpdateTimes.getMinutesSinceLastUpdate() > 60) {
                Log.d(TAG, String.format("checkMarkets(), [%s, %s], Downloading latest updatetimes.xml file.", file.getContract().getExchangeID(), file.getContract().getContractID()));
                mMarketCacheUpdateTimes.update();
            } else {
                Log.d(TAG, String.format("checkMarkets(), [%s, %s], updatetimes.xml is current. Last updated %d minutes ago.", file.getContract().getExchangeID(), file.getContract().getContractID(), mMarketCacheUpdateTimes.getMinutesSinceLastUpdate()));
            }

            NDateTime updateTime = mMarketCacheUpdateTimes.getLastContractUpdateTime(file.getContract());
            if (updateTime.compareTo(file.getFileDateTime()) > 0) {
                Log.d(TAG, String.format("checkMarkets(), [%s, %s], Cache file is old. Time stamp: %s, Last updated at : %s.",
                        file.getContract().getExchangeID(),
                        file.getContract().getContractID(),
                        file.getFileDateTime().toString("yyyy-MM-dd HH:mm:ss"),
                        updateTime.toString("yyyy-MM-dd HH:mm:ss")));
                return false;
            } else {
                Log.d(TAG, String.format("checkMarkets(), [%s, %s], Cache file is current. Time stamp: %s, Last updated at : %s.",
                        file.getContract().getExchangeID(),
                        file.getContract().getContractID(),
                        file.getFileDateTime().toString("yyyy-MM-dd HH:mm:ss"),
                        updateTime.toString("yyyy-MM-dd HH:mm:ss")));
            }
        }

        return true;
    }

    /**
     * Persists the exchange's contracts and stamps "contracts_loaded.<exchange>" with the current
     * time, which checkContracts compares against on later connections. It then notifies handlers
     * and clears the exchange from the pending set. Without cache data, neither the stamp nor the
     * notification happens.
     */
    private void processContractDetailsMulti(MsgContractDetailsMulti msg) {
        saveContractDetailsMulti(msg);
        ICacheData cache = Host.createCacheData(service.getCacheFilename());
        if (cache != null) {
            cache.saveProperty("contracts_loaded." + msg.getExchangeID(), NDateTime.now().toString(ICacheData.DefaultDateFormat));

            // Raise onContractsLoaded event...
            for (IMarketDataHandler handler : marketDataHandlers) {
                handler.onContractsLoaded(msg.getExchangeID());
            }
            // A local copy is taken because checkContracts can replace the field from its own
            // thread. The null test covers replies that arrive before any checkContracts run.
            HashSet<String> pendingExchangeContracts = mPendingExchangeContracts;
            if (pendingExchangeContracts != null) {
                pendingExchangeContracts.remove(msg.getExchangeID());
            }
        } else {
            Log.e(TAG, "processContractDetailsMulti(), Cache file not available.");
        }
    }

    /**
     * Builds a Market from server details, caches it, refreshes any subscription and notifies
     * handlers. Nothing happens if the contract can't be resolved. An outright market
     * (StrategyType None) gets no legs. A strategy gets one LegMarket per leg, resolved only from
     * mMarketCache, with the underlying appended after the legs and also passed on its own.
     */
    private void processMarketDetails(MsgMarketDetails msg) {
        Contract contract = this.getContract(msg.ExchangeID, msg.ContractID);
        if (contract == null) {
            Log.e(TAG, "processMarketDetails(), Error. Contract " + Contract.getUniqueID(msg.ExchangeID, msg.ContractID) + " is not available.");
            return;
        }

        Market market = null;
        if (msg.StrategyType_2.equals(StrategyType.None)) {
            market = new Market(
                    msg,
                    contract,
                    new LegMarket[0],
                    null);
        } else {
            List<LegMarket> legMarkets = new ArrayList<>();
            LegMarket underlyingMarket = null;

            for (MsgMarketDetails.LegItem leg : msg.Legs) {
                Market marketForLeg = this.getMarket(leg.MarketID);
                if (marketForLeg != null) {

                    MsgMarketDetails legDetails = marketForLeg.Msg;
                    LegMarket legMarket = new LegMarket();
                    // The exchange and contract IDs and descriptions come from the strategy's own
                    // contract. The price and expiry fields come from the leg market's details.
                    legMarket.ExchangeID = msg.ExchangeID;
                    legMarket.ContractID = msg.ContractID;
                    legMarket.MarketID = leg.MarketID;
                    legMarket.IsRTS = false;

                    legMarket.ExchangeDescription = contract.Exchange_2.getDescription();
                    legMarket.ContractDescription = contract.getDescription();
                    legMarket.ClearingCode = contract.Msg.ClearingCode;
                    legMarket.ExpiryDate = legDetails.ExpiryDate;
                    legMarket.Details = legDetails.Details;
                    legMarket.ContractType_2 = legDetails.ContractType_2;
                    legMarket.StrategyType_2 = legDetails.StrategyType_2;
                    legMarket.Numerator = legDetails.Numerator;
                    legMarket.Denominator = legDetails.Denominator;
                    legMarket.PriceCode = legDetails.PriceCode;
                    legMarket.VTT = legDetails.VTT;
                    legMarket.TickValue = legDetails.TickValue;
                    legMarket.RealDecimals = legDetails.RealDecimals;
                    legMarket.ClearingDecimals = legDetails.ClearingDecimals;
                    legMarket.MinCabPrice = legDetails.MinCabPrice;
                    legMarket.StrikePrice = legDetails.StrikePrice;
                    legMarket.UnderlyingMarketID = legDetails.UnderlyingMarketID;

                    legMarkets.add(legMarket);
                } else {
                    // A null is kept for a leg that isn't in mMarketCache, so the array positions
                    // still line up with msg.Legs.
                    legMarkets.add(null);
                    Log.e(TAG, "processMarketDetails(), Error. No market for leg: " + leg.MarketID);
                }
            }

            // The underlying is looked up only when the details name one. It is added after the
            // legs, so with two legs and an underlying the array holds three entries.
            if (msg.UnderlyingMarketID != null && msg.UnderlyingMarketID.length() > 0) {
                Market underlyingMarketDetails = this.getMarket(msg.UnderlyingMarketID);
                if (underlyingMarketDetails != null) {
                    underlyingMarket = new LegMarket();
                    underlyingMarket.ExchangeID = underlyingMarketDetails.getExchangeID();
                    underlyingMarket.ContractID = underlyingMarketDetails.getContractID();
                    underlyingMarket.MarketID = underlyingMarketDetails.getMarketID();
                    underlyingMarket.IsRTS = false;

                    underlyingMarket.ExchangeDescription = underlyingMarketDetails.contract.Exchange_2.getDescription();
                    underlyingMarket.ContractDescription = underlyingMarketDetails.contract.getDescription();
                    underlyingMarket.ClearingCode = underlyingMarketDetails.contract.Msg.ClearingCode;
                    underlyingMarket.ExpiryDate = underlyingMarketDetails.Msg.ExpiryDate;
                    underlyingMarket.Details = underlyingMarketDetails.Msg.Details;
                    underlyingMarket.ContractType_2 = underlyingMarketDetails.Msg.ContractType_2;
                    underlyingMarket.StrategyType_2 = underlyingMarketDetails.Msg.StrategyType_2;
                    underlyingMarket.Numerator = underlyingMarketDetails.Msg.Numerator;
                    underlyingMarket.Denominator = underlyingMarketDetails.Msg.Denominator;
                    underlyingMarket.PriceCode = underlyingMarketDetails.Msg.PriceCode;
                    underlyingMarket.VTT = underlyingMarketDetails.Msg.VTT;
                    underlyingMarket.TickValue = underlyingMarketDetails.Msg.TickValue;
                    underlyingMarket.RealDecimals = underlyingMarketDetails.Msg.RealDecimals;
                    underlyingMarket.ClearingDecimals = underlyingMarketDetails.Msg.ClearingDecimals;
                    underlyingMarket.MinCabPrice = underlyingMarketDetails.Msg.MinCabPrice;
                    underlyingMarket.StrikePrice = underlyingMarketDetails.Msg.StrikePrice;

                    legMarkets.add(underlyingMarket);
                }
            }

            market = new Market(msg,
                    contract,
                    legMarkets.toArray(new LegMarket[legMarkets.size()]),
                    underlyingMarket);
        }

        // The subscription and the handlers get whichever market cacheMarket keeps, which may be
        // an existing entry rather than the one just built.
        Market cachedMarket = cacheMarket(market);

        MarketSubscription subscription = marketSubscriptions.get(cachedMarket.getMarketID());
        if (subscription != null) {
            subscription.updateMarket(cachedMarket);
            subscription.updateSnapshot(null);
        } else {
            Log.e(TAG, "processMarketDetails(), No subscription found for market: " + cachedMarket.getMarketID());
        }

        for (IMarketDataHandler handler : marketDataHandlers) {
            handler.onMarketDetails(cachedMarket);
        }
    }

    /**
     * Multi-market details are only logged and not applied.
     */
    private void processMarketDetailsMulti(MsgMarketDetailsMulti msg) {
        Log.w(TAG, String.format("processMarketDetailsMulti(), %s", msg));
    }

    /**
     * Turns a rejected depth subscription into an empty depth update carrying the reject's time
     * and market mode. Routed like a real update, it lets subscribers show an empty book in that
     * mode. The subscription itself stays in marketSubscriptions.
     */
    private void processMarketDepthSubscribeReject(MsgMarketDepthSubscribeReject msg) {
        MsgMarketDepthD depthMsg = new MsgMarketDepthD();
        depthMsg.MarketIdent = msg.MarketIdent;
        depthMsg.MarketID = msg.MarketID;
        depthMsg.Numerator = 1;
        depthMsg.Depth = new MsgMarketDepthD.DepthData();
        depthMsg.DepthTrade = new MsgMarketDepthD.TradeData();
        depthMsg.DepthMode = new MsgMarketDepthD.ModeData();
        depthMsg.IncludedDepthLevels = DepthLevels.All;
        depthMsg.ChangeLevel = DepthLevels.BestOnly;
        depthMsg.ChangeBuffer = DepthBuffer.All;
        depthMsg.Time = msg.Time;
        depthMsg.DepthMode.Mode = msg.Mode;
        processMarketData(depthMsg.MarketID, depthMsg);
    }

    /**
     * Applies one update message to the market's subscription and passes the resulting snapshot to
     * every handler. The call is a no-op for markets without a subscription. If the subscription
     * holds a file-cached market, the current mMarketCache entry is swapped in first, so a
     * server-built version replaces it once one has been stored.
     */
    private void processMarketData(String marketID, Message m) {
        MarketSubscription subscription = marketSubscriptions.get(marketID);
        if (subscription != null) {
            if (subscription.getMarket().isCachedMarket()) {
                Market cachedMarket = getMarket(subscription.getMarket().getMarketID());
                if (cachedMarket != null) {
                    subscription.updateMarket(cachedMarket);
                }
            }

            MarketDataSnapshot snapshot = null;
            if (m.getMessageType() == MessageType.MarketDepthTradeD) {
                MsgMarketDepthTradeD dtt = (MsgMarketDepthTradeD) m;
                // When trade summaries are off and a trade lists more than one order volume, it is
                // replayed as one trade per volume. Example: TotalTradedVolume 100,
                // LastTradeVolume 5 and OrderVolumes {2, 3} start from 95, giving a trade of 2
                // with total 97 and then a trade of 3 with total 100.
                if(!AppSettings.instance.MarketData.TradeSummary && dtt.OrderVolumes != null && dtt.OrderVolumes.length > 1) {
                    // Process the order volumes as if we received individual trades...
                    int totalTradedVolume = dtt.TotalTradedVolume - dtt.LastTradeVolume;
                    for(int orderVolume : dtt.OrderVolumes) {
                        MsgMarketDepthTradeD msgDTT = new MsgMarketDepthTradeD();
                        msgDTT.AtBidOrOffer = dtt.AtBidOrOffer;
                        msgDTT.Delayed = dtt.Delayed;
                        msgDTT.DueToSpread = dtt.DueToSpread;
                        msgDTT.LastTradePrice = dtt.LastTradePrice;
                        msgDTT.MarketID = dtt.MarketID;
                        msgDTT.Time = dtt.Time;

                        totalTradedVolume += orderVolume;
                        msgDTT.LastTradeVolume = orderVolume;
                        msgDTT.TotalTradedVolume = totalTradedVolume;
                        msgDTT.TotalTradeCount = dtt.TotalTradeCount;

                        // Only the snapshot from the last replayed trade is kept, so handlers
                        // receive one update for the whole group.
                        snapshot = subscription.updateSnapshot(msgDTT);
                    }
                } else {
                    snapshot = subscription.updateSnapshot(m);
                }
            } else {
                snapshot = subscription.updateSnapshot(m);
            }
            // Every handler gets the update, and for trade messages it then also gets
            // onMarketDepthTrade, in that order.
            for (IMarketDataHandler handler : marketDataHandlers) {
                handler.onMarketUpdate(snapshot);

                if (m.getMessageType() == MessageType.MarketDepthTradeD) {
                    // Trade activity for subscribed market, call onMarketDepthTrade()...
                    handler.onMarketDepthTrade();
                }
            }
        }
    }

    /**
     * No filtering happens here. Every chart handler sees every chart reply and failure signal.
     */
    private void processChartDataResponse(Message m) {
        for(ChartDataHandler handler : chartDataHandlers) {
            handler.onChartDataResponse(m);
        }
    }

    /**
     * Only replies matching a pending request are acted on, and the entry is removed either way.
     * For AlreadyExists, mMarketCache is searched for the market with the reply's MarketRef. If
     * one is found, an RFQ order is submitted for it on the stored account with an Undefined side
     * and zero amounts. If none is found, nothing else happens. Any other status is passed to the
     * handlers. Exceptions are caught and logged so they don't leave onMessage.
     */
    private void processCreateUDSResponse(MsgCreateUDSResponse msg) {
        try {
            if (pendingUDSRequests.containsKey(msg.RequestID)) {
                UDSSubmit submit = pendingUDSRequests.remove(msg.RequestID);
                if (submit != null) {
                    if(msg.Status.equals(UDSStatus.AlreadyExists)) {
                        // Strategy already exists. Find it in the cache and submit the order to the existing instrument...
                        Market market = null;
                        // A linear scan over all cached markets, stopping at the first MarketRef
                        // match.
                        for(Market cmsg : mMarketCache.values()) {
                            if(cmsg.Msg.MarketRef.equals(msg.MarketRef)) {
                                market = cmsg;
                                break;
                            }
                        }

                        if(market != null) {
                            // Found the UDS market...
                            OrderSubmit orderSubmit = new OrderSubmit(submit.Source, OrderSourceMethod.Unknown);
                            orderSubmit.add(
                                    submit.AccountID,
                                    market,
                                    BuySell.Undefined,
                                    PriceType.RFQ,
                                    TimeType.Normal,
                                    0,
                                    0,
                                    null,
                                    null,
                                    null);
                            service.getAccountData().submitNewOrder(orderSubmit);
                        }
                    } else {
                        // Pass the response on to the handlers...
                        for (IMarketDataHandler handler : marketDataHandlers) {
                            handler.onCreateUDSResponse(msg);
                        }
                    }
                }
            } else {
                Log.d(TAG, "processCreateUDSResponse(), Request not found. RequestID: " + msg.RequestID);
            }
        } catch (Exception x) {
            Log.e(TAG, "processCreateUDSResponse(), Error: " + x.toString());
        }
    }

    /**
     * Reads only the login-built map, so it returns null before the first successful login.
     */
    public Exchange getExchange(String exchangeID) {
        return cachedExchanges.get(exchangeID);
    }

    /**
     * Resolves a contract in order: memory map, then cache data if the exchange is known, enabled
     * and permitted. Next comes a placeholder when contracts were loaded today but this one is
     * absent, then the delayed "DL" exchange on an expired simulator login, then a placeholder
     * when the exchange is missing, disabled or unpermitted. It returns null when the service or
     * user data is absent. It also returns null when a permitted exchange lacks the contract and
     * its contracts were not loaded today.
     */
    public Contract getContract(String exchangeID, String contractID) {
        Contract contract = null;
        if (service == null || service.getUserData() == null) return null;
        String key = Contract.getUniqueID(exchangeID, contractID);
        contract = cachedContracts.get(key);
        if (contract != null) return contract;

        Exchange exchange = getExchange(exchangeID);
        if (exchange != null && exchange.getHasPermission() && !exchange.getDisabled()) {
            try {
                ICacheData cache = Host.createCacheData(service.getCacheFilename());
                contract = cache.getContract(exchange, contractID);

                if (contract != null) {
                    cachedContracts.put(key, contract);
                } else {
                    String exKey = "contracts_loaded." + exchangeID;
                    String dtLoadedStr = cache.getProperty(exKey);
                    NDateTime dtLoaded = NDateTime.MinValue;

                    if (dtLoadedStr != null && dtLoadedStr.length() > 0) {

                        try {
                            dtLoaded = NDateTime.from(dtLoadedStr, ICacheData.DefaultDateFormat);

                            // An 'Unavailable' contract is returned here only when the stored load
                            // time is not earlier than today's date. Otherwise the result stays null.
                            if (NDateTime.now().getDate().compareTo(dtLoaded) <= 0) {
                                Log.d(TAG, "getContract(), Contract not found, Returning 'Unavailable' version of exchange [" + exchangeID + "] contract [" + contractID + "]");
                                contract = Contract.createUnavailable(exchange == null ? Exchange.createUnavailable(exchangeID) : exchange, contractID);
                                cachedContracts.put(key, contract);
                            }
                        } catch (IllegalArgumentException x) {
                            Log.e(TAG, "processLoginExchanges(), Error parsing [" + exKey + "] property '" + dtLoadedStr + "'", x);
                        }
                    }
                }
            } catch (Exception x) {
                Log.e(TAG, "getContract(), Error.", x);
            }
        }
        // The retry prefixes the exchange ID with "DL" and is skipped for IDs that already start
        // with it, so the recursion stops after one level.
        if (contract == null && service.getUserData().getServerType() == ServerType.Simulator && service.getUserData().getIsSimOverTwoWeeks() && !exchangeID.startsWith("DL")) {
            contract = getContract("DL" + exchangeID, contractID);
            Log.d(TAG, "getContract(), Sim Expired, Returning delayed version of exchange [" + exchangeID + "] contract [" + contractID + "]");
        }
        // Placeholders for missing, disabled or unpermitted exchanges are cached. Later calls
        // return them from memory without touching the cache data.
        if (contract == null && (exchange == null || exchange.getDisabled() || !exchange.getHasPermission())) {
            contract = Contract.createUnavailable(exchange == null ? Exchange.createUnavailable(exchangeID) : exchange, contractID);
            Log.d(TAG, "getContract(), Contract/Exchange not found, Returning 'Unavailable' version of exchange [" + exchangeID + "] contract [" + contractID + "]");
            cachedContracts.put(key, contract);
            return contract;
        }

        return contract;
    }

    /**
     * Returns null when there is no service or the cache search throws. Otherwise it returns
     * whatever the cache data's search gives.
     */
    public List<Exchange> searchExchanges(String query) {
        List<Exchange> exchanges = null;
        if (service != null) {
            try {
                ICacheData cache = Host.createCacheData(service.getCacheFilename());
                exchanges = cache.searchExchanges(query);
            } catch (Exception x) {
                Log.e(TAG, "getContract(), Error.", x);
            }
        }

        return exchanges;
    }

    /**
     * Same pattern as searchExchanges, scoped to one exchange's contracts.
     */
    public List<Contract> searchExchangeContracts(Exchange exchange, String query) {
        List<Contract> contracts = null;
        if (service != null) {
            try {
                ICacheData cache = Host.createCacheData(service.getCacheFilename());
                contracts = cache.searchExchangeContracts(exchange, query);
            } catch (Exception x) {
                Log.e(TAG, "searchExchangeContracts(), Error.", x);
            }
        }

        return contracts;
    }

    /**
     * A memory-only lookup. It never reads a cache file or starts a download.
     */
    public Market getMarket(String marketID) {
        return mMarketCache.get(marketID);
    }

    public Market getMarket(String exchangeID, String contractID, String marketID) {
        return getMarket(exchangeID, contractID, marketID, true);
    }

    public Market getMarket(MarketID marketID) {
        return getMarket(marketID.ExchangeID, marketID.ContractID, marketID.MarketID, true);
    }

    /**
     * Looks in memory first, then in the contract's market cache file. When the file is missing it
     * returns null and starts a background download. Handlers are told through onMarketListUpdated
     * when that finishes, so callers can retry then. With cache set to false, a market read from
     * the file is returned but not stored.
     */
    public Market getMarket(String exchangeID, String contractID, String marketID, boolean cache) {
        // Try to get the market from cache...
        Market market = mMarketCache.get(marketID);
        if (market != null) return market;

        Contract contract = this.getContract(exchangeID, contractID);
        if (contract == null) {
            Log.e(TAG, "getMarket(), Error. Contract " + Contract.getUniqueID(exchangeID, contractID) + " is not available.");
            return null;
        }
        IMarketCacheFile fileCache = Host.createMarketFile(service.getUserData().getServerType(), contract);
        if (fileCache.getExists()) {
            market = fileCache.getMarket(marketID);
            if (market != null && cache) {
                mMarketCache.put(market.getMarketID(), market);
            }
        } else {
            Log.w(TAG, "getMarket(), No cache file for E: " + exchangeID + ", C: " + contractID + ", M: " + marketID);
            requestMarketList(exchangeID, contractID);
        }

        return market;
    }

    /**
     * Like the four-argument lookup, but with fallbacks when the market ID isn't in the file. An
     * outright Future request takes the first market of that type and strategy. An Any/Unknown
     * request on a non-option contract takes the first market of any kind. Markets found here are
     * not added to mMarketCache.
     */
    public Market getMarket(String exchangeID, String contractID, String marketID, ContractType type, StrategyType strategy, Integer numerator) {
        // Try to get the market from cache...
        Market market = mMarketCache.get(marketID);
        if (market != null) return market;

        Contract contract = this.getContract(exchangeID, contractID);
        if (contract == null) {
            Log.e(TAG, "getMarket(), Error. Contract " + Contract.getUniqueID(exchangeID, contractID) + " is not available.");
            return null;
        }
        IMarketCacheFile fileCache = Host.createMarketFile(service.getUserData().getServerType(), contract);
        if (fileCache.getExists()) {
            market = fileCache.getMarket(marketID);
            if (market == null && strategy.equals(StrategyType.None) && type.equals(ContractType.Future)) {
                // Requested market not available.
                market = fileCache.getFirstMarket(type, strategy);
            } else if (market == null && strategy.equals(StrategyType.Any) && type.equals(ContractType.Unknown) && contract.getContractType() != ContractType.Option) {
                // Requested market not available and requested strategy was Any...
                market = fileCache.getFirstMarket(null, null);
            }
        } else {
            Log.w(TAG, "getMarket(), No cache file for E: " + exchangeID + ", C: " + contractID + ", M: " + marketID);
            requestMarketList(exchangeID, contractID);
        }

        return market;
    }

    public Market getFirstMarket(String exchangeID, String contractID) {
        return getFirstMarket(exchangeID, contractID, null, null);
    }

    /**
     * Reads the first market matching type and strategy from the contract's file. Null for both
     * means no filter is passed to the file. The result goes through cacheMarket, so an existing
     * server-built version may be returned instead.
     */
    public Market getFirstMarket(String exchangeID, String contractID, ContractType type, StrategyType strategy) {
        Market market = null;
        Contract contract = this.getContract(exchangeID, contractID);
        if (contract == null) {
            Log.d(TAG, "getFirstMarket(), Error. Contract " + Contract.getUniqueID(exchangeID, contractID) + " is not available.");
            return null;
        }
        IMarketCacheFile fileCache = Host.createMarketFile(service.getUserData().getServerType(), contract);
        if (fileCache.getExists()) {
            market = fileCache.getFirstMarket(type, strategy);
        } else {
            Log.d(TAG, "getFirstMarket(), No cache file for E: " + exchangeID + ", C: " + contractID);
            requestMarketList(exchangeID, contractID);
        }
        if (market != null) {
            Log.d(TAG, "getFirstMarket(), Cached market " + market.getMarketID() + " (" + market.getDescription() + ") with " + market.getLegCount() + " legs");
            market = cacheMarket(market);
        }

        return market;
    }

    /**
     * Asks the contract's file for the market after the given one and caches the result the same
     * way. A missing file returns null and starts a download.
     */
    public Market getNextMarket(Market market) {
        Market nextMarket = null;

        Contract contract = this.getContract(market.getExchangeID(), market.getContractID());
        if (contract == null) {
            Log.d(TAG, "getNextMarket(), Error. Contract " + Contract.getUniqueID(market.getExchangeID(), market.getContractID()) + " is not available.");
            return null;
        }
        IMarketCacheFile fileCache = Host.createMarketFile(service.getUserData().getServerType(), contract);
        if (fileCache.getExists()) {
            nextMarket = fileCache.getNextMarket(market);
        } else {
            Log.d(TAG, "getNextMarket(), Error. No cache file for E: " + market.getExchangeID() + ", C: " + market.getContractID());
            requestMarketList(market.getExchangeID(), market.getContractID());
        }
        if (nextMarket != null) {
            Log.d(TAG, "getNextMarket(), Cached market " + nextMarket.getMarketID() + " (" + nextMarket.getDescription() + ") with " + nextMarket.getLegCount() + " legs");
            nextMarket = cacheMarket(nextMarket);
        }

        return nextMarket;
    }

    /**
     * Same flow as getNextMarket, but it asks the file for the next expiry instead.
     */
    public Market getNextMarketExpiry(Market market) {
        Market nextMarket = null;
        Contract contract = this.getContract(market.getExchangeID(), market.getContractID());
        if (contract == null) {
            Log.d(TAG, "getNextMarketExpiry(), Error. Contract " + Contract.getUniqueID(market.getExchangeID(), market.getContractID()) + " is not available.");
            return null;
        }
        IMarketCacheFile fileCache = Host.createMarketFile(service.getUserData().getServerType(), contract);
        if (fileCache.getExists()) {
            nextMarket = fileCache.getNextMarketExpiry(market);
        } else {
            Log.d(TAG, "getNextMarketExpiry(), Error. No cache file for E: " + market.getExchangeID() + ", C: " + market.getContractID());
            requestMarketList(market.getExchangeID(), market.getContractID());
        }
        if (nextMarket != null) {
            Log.d(TAG, "getNextMarketExpiry(), Cached market " + nextMarket.getMarketID() + " (" + nextMarket.getDescription() + ") with " + nextMarket.getLegCount() + " legs");
            nextMarket = cacheMarket(nextMarket);
        }

        return nextMarket;
    }

    /**
     * Only mMarketCache is consulted. A miss returns null.
     */
    public Market retrieveMarket(String exchangeID, final String contractID, final String marketID, final ContractType type, StrategyType strategy, Integer numerator, final RetrieveMarketHandler handler) {
        // Try to get the market from cache...
        Market market = mMarketCache.get(marketID);
        if (market != null) return market;

        return null;
    }

    /**
     * Starts at most one download thread per exchange/contract pair. The pair is added under the
     * lock before the thread starts, so repeat calls while it is pending do nothing.
     */
    public void requestMarketList(String eid, String cid) {
        final String exchangeID = eid;
        final String contractID = cid;

        Pair pair = Pair.create(exchangeID, contractID);

        synchronized (mPendingMarketLists) {
            if (!mPendingMarketLists.contains(pair)) {
                mPendingMarketLists.add(pair);

                // Request the market list asynchronously...
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        doGetMarketList(exchangeID, contractID);
                    }
                }).start();
            }
        }
    }

    /**
     * Synchronized on this instance, so market list downloads run one at a time even when several
     * threads were started. The file is downloaded only when checkMarkets reports it missing or
     * stale. The pair is then cleared so a later request can start again, and handlers are
     * notified whether or not a download happened.
     */
    private synchronized void doGetMarketList(String exchangeID, String contractID) {
        Contract contract = this.getContract(exchangeID, contractID);
        if (contract == null) {
            Log.d(TAG, "Contract " + Contract.getUniqueID(exchangeID, contractID) + " is not available.");
            return;
        }
        IMarketCacheFile fileCache = Host.createMarketFile(service.getUserData().getServerType(), contract);
        if (!checkMarkets(fileCache)) {
            fileCache.downloadMarketCacheFile();
        }

        synchronized (mPendingMarketLists) {
            Pair pair = Pair.create(exchangeID, contractID);
            if (mPendingMarketLists.contains(pair)) {
                mPendingMarketLists.remove(pair);
            }
        }

        for (IMarketDataHandler handler : marketDataHandlers) {
            handler.onMarketListUpdated(exchangeID, contractID);
        }
    }

    /**
     * Runs on a new thread, and the handler is called back on that thread, not the caller's.
     */
    public void requestMarketPickerList(String eid, String cid, MarketPickerGroup group, MarketPickerListHandler handler) {
        final String exchangeID = eid;
        final String contractID = cid;
        final MarketPickerGroup mpGroup = group;
        final MarketPickerListHandler LISTHandler = handler;

        // Request the market picker list asynchronously...
        new Thread(new Runnable() {
            @Override
            public void run() {
                doRequestMarketPickerList(exchangeID, contractID, mpGroup, LISTHandler);
            }
        }).start();
    }

    /**
     * Refreshes the contract's market file if needed and builds the picker list for the contract's
     * current trade date, derived from server time. Handlers are notified of a list update only
     * when a download succeeds. The callback receives null markets when the contract is unknown or
     * the file still doesn't exist.
     */
    private void doRequestMarketPickerList(String eid, String cid, MarketPickerGroup group, MarketPickerListHandler handler) {
        Contract contract = this.getContract(eid, cid);
        if (contract == null) {
            Log.d(TAG, "doRequestMarketPickerList(), Error. Contract " + Contract.getUniqueID(eid, cid) + " is not available.");
            if (handler != null) handler.onMarketPickerListComplete(eid, cid, group, null);
            return;
        }
        IMarketCacheFile fileCache = Host.createMarketFile(service.getUserData().getServerType(), contract);
        if (!checkMarkets(fileCache)) {
            if (fileCache.downloadMarketCacheFile()) {
                for (IMarketDataHandler marketHanler : marketDataHandlers) {
                    marketHanler.onMarketListUpdated(eid, cid);
                }
            }
        }

        List<MarketPickerMarket> markets = null;
        if (fileCache.getExists()) {
            NDateTime remoteTime = service.getRemoteTime();
            NDateTime tradeDate = contract.getTradeDate(remoteTime);
            markets = fileCache.getMarketPickerList(group, tradeDate);
        }

        if (handler != null) handler.onMarketPickerListComplete(eid, cid, group, markets);
    }

    /**
     * Runs on a new thread, and the handler is called back on that thread.
     */
    public void requestMarketPickerGroups(String eid, String cid, MarketPickerListHandler handler) {
        final String exchangeID = eid;
        final String contractID = cid;
        final MarketPickerListHandler LISTHandler = handler;

        // Request the market picker groups asynchronously...
        new Thread(new Runnable() {
            @Override
            public void run() {
                doRequestMarketPickerGroups(exchangeID, contractID, LISTHandler);
            }
        }).start();
    }

    /**
     * Same refresh step as the picker list, then it returns the groups for the contract's type and
     * current trade date. It delivers null when the contract is unknown or no file exists.
     */
    private void doRequestMarketPickerGroups(String eid, String cid, MarketPickerListHandler handler) {
        Contract contract = this.getContract(eid, cid);
        if (contract == null) {
            Log.d(TAG, "doRequestMarketPickerGroups(), Error. Contract " + Contract.getUniqueID(eid, cid) + " is not available.");
            if (handler != null) handler.onMarketGroupsComplete(eid, cid, null);
            return;
        }

        IMarketCacheFile fileCache = Host.createMarketFile(service.getUserData().getServerType(), contract);
        if (fileCache != null) {
            if (!checkMarkets(fileCache)) {
                if (fileCache.downloadMarketCacheFile()) {
                    for (IMarketDataHandler marketHanler : marketDataHandlers) {
                        marketHanler.onMarketListUpdated(eid, cid);
                    }
                }
            }
        }

        List<MarketPickerGroup> groups = null;
        if (fileCache != null && fileCache.getExists()) {
            NDateTime remoteTime = service.getRemoteTime();
            NDateTime tradeDate = contract.getTradeDate(remoteTime);
            groups = fileCache.getMarketPickerGroups(contract.getContractType(), tradeDate);
        }

        if (handler != null) handler.onMarketGroupsComplete(eid, cid, groups);
    }

    /**
     * Created lazily by checkMarkets and shared by every download thread that calls it.
     */
    MarketCacheUpdateTimes mMarketCacheUpdateTimes = null;

    /**
     * Persists the login's exchanges, rebuilds cachedExchanges from all of them, and collects the
     * enabled, permitted ones into mUserExchanges. Assigning a new set, rather than clearing the
     * old one, leaves any set a running checkContracts thread is iterating unchanged.
     */
    private HashSet<String> saveLoginExchanges(MsgLoginResponse2 msg) {
        ICacheData cache = Host.createCacheData(service.getCacheFilename());

        // Cache the received exchanges...
        cache.saveExchanges(msg);

        cachedExchanges.clear();
        mUserExchanges = new HashSet<>();
        for (MsgLoginResponse2.Exchange e : msg.Exchanges) {
            Exchange exchange = new Exchange(e);
            cachedExchanges.put(exchange.getExchangeID(), exchange);
            if (!e.Disabled && e.HasPermission) {
                mUserExchanges.add(e.ExchangeID);
            }
        }

        return mUserExchanges;
    }

    /**
     * Reports persistence time in whole milliseconds using integer division, so 2,500,000 ns is
     * logged as 2 ms.
     */
    private void saveContractDetailsMulti(MsgContractDetailsMulti msg) {
        long nanoStart = System.nanoTime();

        ICacheData cache = Host.createCacheData(service.getCacheFilename());

        // Cache the received contracts...
        cache.saveContracts(msg);

        long nanoEnd = System.nanoTime();
        Log.v(TAG, String.format("saveContractDetailsMulti(), contract details (%s) persisted to database in %d ms", msg.getExchangeID(), ((nanoEnd - nanoStart) / 1000000)));
    }

    /**
     * Sets the level of subscription for the given market.
     */
    public void subscribeForMarketDepth(Market market, DepthBuffer depthBuffer, DepthLevels depthLevels) {
        // Defaults to replaying the current snapshot to handlers when the market is already
        // subscribed.
        subscribeForMarketDepth(market, depthBuffer, depthLevels, true);
    }

    /**
     * Sets the level of subscription for the given market. A request is sent to the server for a new subscription
     * or when the levels of an existing one change.
     */
    public void subscribeForMarketDepth(Market market, DepthBuffer depthBuffer, DepthLevels depthLevels, boolean sendSnapshot) {
        // For an existing subscription, a request goes out only when updateSubscriptionLevels
        // reports a change. The stored snapshot is replayed to every handler, not just the caller,
        // when sendSnapshot is set and the market is still subscribed. A new subscription prefers
        // the mMarketCache entry for a file-cached market, is stored under the market ID, and
        // sends a request. No snapshot is replayed for it.
        if (market != null) {
            Market cachedMarket = cacheMarket(market);
            MarketSubscription subscription = marketSubscriptions.get(cachedMarket.getMarketID());

            if (subscription != null) {
                if(subscription.updateSubscriptionLevels(depthBuffer, depthLevels)) {
                    Log.d(TAG, "subscribeForMarketDepth(), Updating existing subscription: " + subscription);
                    sendSubscriptionRequest(cachedMarket, subscription.getDepthBuffer(), subscription.getDepthLevels());
                }
                if(sendSnapshot && subscription.getDepthBuffer() != DepthBuffer.NoSubscription) {
                    MarketDataSnapshot snapshot = subscription.getSnapshot();
                    if(snapshot != null) {
                        for (IMarketDataHandler handler : marketDataHandlers) {
                            handler.onMarketUpdate(snapshot);
                        }
                    }
                }
            } else {
                if (cachedMarket.isCachedMarket()) {
                    Market cachedMarket2 = mMarketCache.get(cachedMarket.getMarketID());
                    if (cachedMarket2 != null) {
                        cachedMarket = cachedMarket2;
                    }
                }

                Log.d(TAG, "subcribeForMarketDepth(), market: " + cachedMarket.getMarketID() + ", isCached: " + cachedMarket.isCachedMarket());
                subscription = new MarketSubscription(cachedMarket);
                subscription.setSubscriptionLevels(depthBuffer, depthLevels);
                marketSubscriptions.put(cachedMarket.getMarketID(), subscription);
                Log.d(TAG, "subscribeForMarketDepth(), New subscription: " + subscription);

                sendSubscriptionRequest(cachedMarket, subscription.getDepthBuffer(), subscription.getDepthLevels());
            }
        } else {
            Log.e(TAG, "subscribeForMarketDepth(), Invalid (null) value passed for 'market' argument.");
        }
    }

    /**
     * Resends each subscription's current levels. Only a Connected state change on first login
     * calls this.
     */
    private void resubscribeAllMarkets() {
        for(MarketSubscription subscription : marketSubscriptions.values()) {
            Log.d(TAG, "resubscribeAllMarkets(), Re-subscribing: " + subscription);
            sendSubscriptionRequest(subscription.getMarket(), subscription.getDepthBuffer(), subscription.getDepthLevels());
        }
    }

    /**
     * The flags are fixed for every request: no market creation, history and trade volume enabled,
     * and DueToConnection false, including when resubscribing after login.
     */
    private void sendSubscriptionRequest(Market market, DepthBuffer depthBuffer, DepthLevels depthLevels) {
        MsgMarketDepthSubscribe msg = new MsgMarketDepthSubscribe();
        msg.ExchangeID = market.getExchangeID();
        msg.ContractID = market.getContractID();
        msg.MarketID = market.getMarketID();
        msg.Group = market.getGroup();
        msg.SubscriptionDepthBuffer = depthBuffer;
        msg.SubscriptionDepthLevels = depthLevels;
        msg.CreateMarket = false;
        msg.EnableHistory = true;
        msg.EnableTradeVolume = true;
        msg.DueToConnection = false;

        service.sendMessage(msg);
    }

    /**
     * Returns an empty string for a null price or market. A subscribed market formats through its
     * subscription, and any other market uses PriceFormat with the app's price display setting.
     */
    public String getFormattedDisplayPrice(Market market, Price price) {
        if (price == null || market == null) return "";

        MarketSubscription marketSubscription = marketSubscriptions.get(market.getMarketID());
        if (marketSubscription != null) {
            return marketSubscription.getFormattedDisplayPrice(price);
        } else {
            return PriceFormat.convertPriceToDisplayFormat(price, market, AppSettings.instance.MarketData.PriceDisplay);
        }
    }

    /**
     * Prefixes "+" only for values strictly above zero, so zero and negative values are returned
     * as formatted. The empty check returns before compareTo is reached, so a null price never
     * reaches it.
     */
    public String getFormattedNetChange(Market market, Price netChange) {
        String netChangeFormatted = getFormattedDisplayPrice(market, netChange);
        if (netChangeFormatted.isEmpty()) return netChangeFormatted;
        return netChange.compareTo(Price.Zero) > 0 ? "+" + netChangeFormatted : netChangeFormatted;
    }

    /**
     * Any exception from the formatter falls back to the market's own expiry description.
     */
    public String getFormattedMarketExpiryDescription(Market market) {
        if(market == null) {
            return "";
        }

        String expiry = null;
        try {
            expiry = mMarketFormatter.getFormattedMarketExpiryDescription(market, this);
        } catch (Exception e) {
            expiry = market.getExpiryDescription();
        }

        return expiry;
    }


    /**
     * Any exception from the formatter falls back to the market's own description.
     */
    public String getFormattedMarketDescription(Market market) {
        if(market == null) {
            return "";
        }

        String description = null;
        try {
            description = mMarketFormatter.getFormattedMarketDescription(market, this);
        } catch (Exception e) {
            description = market.getDescription();
        }
        return description;
    }

    public NDateTime getRemoteTime() {
        return service.getRemoteTime();
    }

    public NDateTime getRemoteTime(NDateTime localTime) {
        return service.getRemoteTime(localTime);
    }

    /**
     * Each request gets a random UUID, which is returned so the caller can match the chart reply
     * that comes back through the chart handlers. Trade dates are cut to whole dates. The session
     * start and end are time-of-day values placed on the current date via NDateTime.now().
     */
    public String requestChartDataBatch(String exchangeID, String contractID, String marketID, ChartDataType dataType, Range<NDateTime> periodRange, SessionTimeRange sessionTimeRange, ChartDataRequestApplication requestingApplication) {
        MsgChartDataBatchRequest request = new MsgChartDataBatchRequest();
        request.RequestID = UUID.randomUUID().toString();
        request.ExchangeID = exchangeID;
        request.ContractID = contractID;
        request.MarketID = marketID;
        request.DataType = dataType;
        request.TradeDateStart = periodRange.start().getDate();
        request.TradeDateEnd = periodRange.end().getDate();
        request.SessionStartTime = sessionTimeRange.startTime().toDateTime(NDateTime.now());
        request.SessionEndTime = sessionTimeRange.endTime().toDateTime(NDateTime.now());
        request.RequestingApplication = requestingApplication;

        service.sendChartDataRequest(request);

        return request.RequestID;
    }

    /**
     * Same request ID scheme as the batch request. The session times here come straight from the
     * load arguments rather than being built from the current date.
     */
    public String requestChartData(DataLoadArgs args, Range<NDateTime> periodRange, ChartDataRequestApplication requestingApplication) {
        MsgChartAggregatedDataRequest request = new MsgChartAggregatedDataRequest();
        request.RequestID = UUID.randomUUID().toString();
        request.ExchangeID = args.getExchangeID();
        request.ContractID = args.getContractID();
        request.MarketID = args.getMarketID();
        request.Continuation = args.getContinuationType();
        request.RolloverThreshold = args.getRolloverThreshold();
        request.ForwardMonths = args.getForwardMonths();
        request.ExpiryContractMonths = args.getExpiryContractMonths();
        request.ChartStyle = args.getChartType();
        request.BarInterval = args.getBarInterval();
        request.BarIntervalSize = args.getBarPeriod();
        request.BarResetInterval = args.getBarResetInterval();
        request.ExConfig = args.getExConfig();
        request.TradeDateStart = periodRange.start().getDate();
        request.TradeDateEnd = periodRange.end().getDate();
        request.SessionStartTime = args.getSessionStartTime();
        request.SessionEndTime = args.getSessionEndTime();
        request.RequestingApplication = requestingApplication;

        service.sendChartDataRequest(request);

        return request.RequestID;
    }

    /**
     * The request is recorded before the message is sent, so even an immediate reply finds it. A
     * second submit with the same RequestID replaces the earlier pending entry.
     */
    public void submitUDSRequest(UDSSubmit request) {
        pendingUDSRequests.put(request.RequestID, request);

        MsgCreateUDS msg = new MsgCreateUDS();
        msg.RequestID = request.RequestID;
        msg.AccountID = request.AccountID;
        msg.Details = request.MarketDetails;

        service.sendMessage(msg);
    }
}
