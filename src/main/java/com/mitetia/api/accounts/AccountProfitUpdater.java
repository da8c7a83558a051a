/*
 * Keeps a running unrealised profit for one account by listening to account events, market data
 * snapshots and configuration changes. Each trigger ends in calculateAccountProfit, which
 * recomputes only the affected entries in the per-market PositionProfit cache through
 * calculatePositionProfit. It then sums their USD values into a fresh AccountProfit, publishes it
 * through mProfit and notifies UpdateHandlers, position updates first. connect registers both
 * handlers and subscribes to depth for each market with a nonzero net position, and disconnect
 * undoes this. mMarketSubscriptions is shared state: calculatePositionProfit adds a market when
 * its net becomes nonzero and removes it when the net returns to zero or is implied.
 */
package com.mitetia.api.accounts;

import com.mitetia.Log;
import com.mitetia.api.Contract;
import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketDataHandler;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.SubscriptionLevel;
import com.mitetia.api.T4HostService;
import com.mitetia.api.currencies.Currency;
import com.mitetia.application.configuration.Configurable;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.definitions.AccountMode;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.OrderType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.messages.MsgAccountPosition2;
import com.mitetia.util.PerformanceTimer;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AccountProfitUpdater {
    /**
     * Duration thresholds for calculatePositionProfit logging: above 200 ms logs an error, above
     * 100 ms a warning, and above 10 ms a debug line.
     */
    private static final long WARN_MS = 100;
    private static final long CRITICAL_MS = 200;
    private static final long LOG_MS = 10;

    public static final String TAG = "AccountProfitUpdater";

    private MarketData mMarketData;
    private AccountData mAccountData;
    /**
     * Every depth subscription this class makes uses this buffer and mDepthLevel, and
     * onCheckSubscriptions reports the same pair.
     */
    private DepthBuffer mDepthBuffer = DepthBuffer.SlowSmart;
    private DepthLevels mDepthLevel = DepthLevels.BestOnly;
    /**
     * A copy-on-write list, so handlers can register or unregister while a notification loop is
     * iterating it.
     */
    private List<UpdateHandler> mUpdateHandlers = new CopyOnWriteArrayList<>();
    /**
     * Market IDs this updater has subscribed for depth. Market updates are acted on only for these
     * IDs, and a snapshot is read only for them.
     */
    private HashSet<String> mMarketSubscriptions = new HashSet<>();
    /**
     * Latest PositionProfit per market ID. A missing entry forces that position to be recomputed
     * on the next pass. It is cleared when the active account changes.
     */
    private Hashtable<String, PositionProfit> mPositionProfits = new Hashtable<>();

    private Configurable.ConfigurationChangedHandler mConfigChangedHandler = new Configurable.ConfigurationChangedHandler() {
        @Override
        public void onConfigurationChanged(boolean defaultPath) {
            // mAccountData is null before connect and after disconnect, so the lookup is guarded.
            // The pass is incremental: only positions with no cached profit are recomputed.
            Account account = mAccountData != null ? mAccountData.getAccount(mAccountID) : null;

            if (account == null)
                return;

            synchronized (account) {
                calculateAccountProfit(account, false, null, null);
            }
        }
    };

    private MarketDataHandler marketDataHandler = new MarketDataHandler() {
        @Override
        public String getDescription() {
            return "AccountProfitUpdater: AccountID: " + mAccountID;
        }

        @Override
        public void onCheckSubscriptions(Map<String, SubscriptionLevel> subscriptions) {
            // Applies this updater's buffer and level to the subscription entry of each market it
            // holds, skipping markets absent from the map.
            for (String marketID : mMarketSubscriptions) {
                SubscriptionLevel level = subscriptions.get(marketID);
                if (level != null)
                    level.update(mDepthBuffer, mDepthLevel);
            }
        }

        @Override
        public void onMarketUpdate(MarketDataSnapshot snapshot) {
            // Passing the market ID recomputes that market's position, plus any cached implied
            // spread that has this market as a leg.
            if (mMarketSubscriptions.contains(snapshot.market.getMarketID())) {
                Account account = mAccountData.getAccount(mAccountID);

                synchronized (account) {
                    calculateAccountProfit(account, false, null, snapshot.market.getMarketID());
                }
            }
        }
    };

    private AccountDataHandler accountDataHandler = new AccountDataHandler() {
        @Override
        public String getDescription() {
            return "AccountProfitUpdater: AccountID: " + mAccountID;
        }

        @Override
        public void onAccountComplete(Account account) {
            try {
                // This locks the anonymous handler, so the account callbacks are serialised with
                // one another but not with the market-data or configuration callbacks.
                synchronized (this) {
                    if (account.AccountID.equals(mAccountID)) {
                        calculateAccountProfit(account, false, null, null);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "AccountDataHandler.onAccountComplete(), Error", e);
            }
        }

        @Override
        public void onAccountUpdate(Account account, boolean sequenceIncrement) {
            try {
                synchronized (this) {
                    if (account.AccountID.equals(mAccountID)) {
                        calculateAccountProfit(account, false, null, null);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "AccountDataHandler.onAccountUpdate(), Error", e);
            }
        }

        @Override
        public void onPositionUpdate(Account account, Position position) {
            try {
                synchronized (this) {
                    if (account.AccountID.equals(mAccountID)) {
                        // Passing the changed position limits recomputation to its market and to
                        // implied spreads built on it.
                        calculateAccountProfit(account, false, position, null);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "AccountDataHandler.onPositionUpdate(), Error", e);
            }
        }

        @Override
        public void onActiveAccountChanged(Account account) {
            // The account's lock is taken before this handler's, in the order the message
            // thread's account updates take them.
            try {
                synchronized (account) { synchronized (this) {
                    // A non-null fixed account ID pins the updater, so active-account changes are
                    // ignored.
                    if (mFixedAccountID != null)
                        return;

                    if (!account.AccountID.equals(mAccountID)) {
                        Log.d(TAG, "AccountDataHandler.onACtiveAccountChanged(), old: " + mAccountID + ", new: " + account.AccountID);

                        // The cache is emptied so that every position of the new account is
                        // recomputed. Handlers hear of the switch before any profit for the new
                        // account is sent.
                        mAccountID = account.AccountID;
                        mPositionProfits.clear();

                        for (UpdateHandler updateHandler : mUpdateHandlers)
                            updateHandler.onActiveAccountChanged(account);

                        // Unsubscribe from market depth on all previous subscriptions
                        HashSet<String> tempSubscriptions = (HashSet<String>) mMarketSubscriptions.clone();
                        // The copy is unsubscribed while the live set starts empty. On the full
                        // pass below, calculatePositionProfit resubscribes each market with an
                        // open net, reporting zero UPL until its first market update arrives.
                        mMarketSubscriptions.clear();

                        for (String marketID : tempSubscriptions) {
                            Market market = mMarketData.getMarket(marketID);
                            mMarketData.subscribeForMarketDepth(market, DepthBuffer.NoSubscription, mDepthLevel);
                        }

                        // A full recalculation, so every position of the new account is computed
                        // and reported.
                        calculateAccountProfit(account, true, null, null);
                    }
                } }
            } catch (Exception e) {
                Log.e(TAG, "AccountDataHandler.onActiveAccountChanged(), Error", e);
            }
        }
    };

    /**
     * connect uses this ID instead of the active account, and onActiveAccountChanged returns
     * early, when it is non-null. As initialised it is null, so the updater follows the active
     * account.
     */
    public final String mFixedAccountID = null;
    /**
     * Empty until connect or an active-account change assigns it. calculateAccountProfit ignores
     * any account whose ID differs.
     */
    public String mAccountID = "";

    /**
     * Replaced with a newly built instance on each pass and never mutated here. The volatile write
     * makes the latest instance visible to getAccountProfit callers on other threads.
     */
    private volatile AccountProfit mProfit = new AccountProfit(mAccountID);

    public AccountProfit getAccountProfit() {
        return mProfit;
    }

    /**
     * Returns null for a market not yet computed, or one not yet recomputed since an
     * active-account change cleared the cache.
     */
    public PositionProfit getPositionProfit(String marketID) {
        return mPositionProfits.get(marketID);
    }

    /**
     * Registers the configuration handler first. If already connected, disconnect unregisters it,
     * so it is registered again. A null host only clears mAccountData. Otherwise it chooses the
     * account, registers both data handlers, and subscribes to depth for positions that have a
     * nonzero net.
     */
    public void connect(T4HostService host) {
        try {
            AppSettings.registerForConfigurationChanges(mConfigChangedHandler);

            if (host != null) {
                if (mAccountData != null) {
                    disconnect();
                    AppSettings.registerForConfigurationChanges(mConfigChangedHandler);
                }

                mMarketData = host.getMarketData();

                if (mMarketData != null)
                    mMarketData.registerForMarketData(marketDataHandler);

                mAccountData = host.getAccountData();

                if (mAccountData != null) {
                    mAccountData.registerForAccountData(accountDataHandler);
                    String accountID = mFixedAccountID;

                    if (accountID == null) {
                        Account account = mAccountData.getActiveAccount();

                        if (account != null) {
                            accountID = account.AccountID;
                            mAccountID = accountID;
                        }
                    }

                    // An empty ID means no account has been chosen yet, so no depth subscriptions
                    // are made.
                    if (accountID != null && !accountID.isEmpty()) {
                        Account account = mAccountData.getAccount(accountID);

                        if (account != null) {
                            synchronized (account) {
                                for (Position position : account.getPositions()) {
                                    MsgAccountPosition2 positionUpdate = position.getPositionUpdate();

                                    // Only open positions get depth. For example, Buys 5 and Sells
                                    // 3 give a net of 2 and subscribe, while Buys 4 and Sells 4
                                    // are skipped.
                                    if (positionUpdate != null && (positionUpdate.Buys - positionUpdate.Sells) != 0) {
                                        Market market = mMarketData.getMarket(position.MarketID);

                                        if (market != null) {
                                            mMarketData.subscribeForMarketDepth(market, mDepthBuffer, mDepthLevel);
                                            mMarketSubscriptions.add(position.MarketID);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else
                mAccountData = null;
        } catch (Exception e) {
            Log.e(TAG, "connect(), Error.", e);
        }
    }

    /**
     * Unregisters all three handlers and downgrades every depth subscription to NoSubscription.
     * The cached position profits and mProfit are kept. Nulling mAccountData stops
     * registerForUpdates from recalculating.
     */
    public void disconnect() {
        AppSettings.unregisterForConfigurationChanges(mConfigChangedHandler);

        if (mAccountData != null)
            mAccountData.unregisterForAccountData(accountDataHandler);

        if (mMarketData != null) {
            mMarketData.unregisterForMarketData(marketDataHandler);

            // Unsubscribe from market depth on all previous subscriptions
            HashSet<String> tempSubscriptions = (HashSet<String>) mMarketSubscriptions.clone();
            mMarketSubscriptions.clear();

            for (String marketID : tempSubscriptions) {
                Market market = mMarketData.getMarket(marketID);
                mMarketData.subscribeForMarketDepth(market, DepthBuffer.NoSubscription, mDepthLevel);
            }
        }

        mAccountData = null;
    }

    /**
     * Forces a full recalculation of the current account. It needs mAccountData set by connect,
     * and an account that exists for mAccountID.
     */
    public void refresh() {
        Account account = mAccountData.getAccount(mAccountID);

        synchronized (account) {
            calculateAccountProfit(account, true, null, null);
        }
    }

    /**
     * A new handler triggers a full pass, so it receives every current position profit and the
     * account total at once. A null account from the lookup is ignored by calculateAccountProfit.
     */
    public void registerForUpdates(UpdateHandler updateHandler) {
        mUpdateHandlers.add(updateHandler);

        if (mAccountData != null) {
            calculateAccountProfit(mAccountData.getAccount(mAccountID), true, null, null);
        }
    }

    public void unregisterForUpdates(UpdateHandler updateHandler) {
        mUpdateHandlers.remove(updateHandler);
    }

    /**
     * Recomputes positions that have no cached profit, all positions when recalculateAll is set,
     * and the position matching changedPosition or marketID. It sums the UPL of non-implied positions
     * into a new AccountProfit and then notifies handlers. A null account or any account other
     * than mAccountID is ignored.
     */
    private void calculateAccountProfit(Account account, boolean recalculateAll, Position changedPosition, String marketID) {
        if (account == null || !account.AccountID.equals(mAccountID))
            return;

        // Implied spread positions are considered only when the account is complete, is not in
        // ByMarket mode, and the implied-spread setting is on.
        boolean impliedSpreads = account.isComplete() && account.getAccountMode() != AccountMode.ByMarket && AppSettings.instance.MarketData.ImpliedSpreadPositions;

        try {
            BigDecimal uplProfit = BigDecimal.ZERO;
            BigDecimal uplTradeProfit = BigDecimal.ZERO;

            // Results are collected so handlers are notified after the loop, outside the account
            // lock.
            List<PositionProfit> positionUpdates = new ArrayList<>(account.getPositionCount());

            synchronized (account) {
                for (Position position : account.getPositions()) {
                    PositionProfit positionProfit = mPositionProfits.get(position.MarketID);

                    if (recalculateAll || positionProfit == null || (changedPosition != null && changedPosition.MarketID.equals(position.MarketID)) || (marketID != null && marketID.equals(position.MarketID))) {
                        positionProfit = calculatePositionProfit(account, position);
                        positionUpdates.add(positionProfit);
                        mPositionProfits.put(position.MarketID, positionProfit);
                    } else if (impliedSpreads && positionProfit != null && positionProfit.isImplied()) {
                        Market market = mMarketData.getMarket(position.MarketID);

                        for (int x = 0; x < market.getLegCount(); x++) {
                            Market.Leg leg = market.getLeg(x);

                            if ((changedPosition != null && changedPosition.MarketID.equals(leg.getMarketID())) || (marketID != null && marketID.equals(leg.getMarketID()))) {
                                positionProfit = calculatePositionProfit(account, position);
                                positionUpdates.add(positionProfit);
                                mPositionProfits.put(position.MarketID, positionProfit);
                                break;
                            }
                        }
                    }

                    // positionProfit is non-null here, because it was either just computed or
                    // already cached.
                    if (!positionProfit.isImplied()) {
                        // Sum unrealised profit, but don't add implied spread positions
                        if (account.getUsePremium() && positionProfit.IsOptions) {
                            if (positionProfit.getNet() > 0) {
                                uplProfit = uplProfit.add(positionProfit.UPLUSD.max(BigDecimal.ZERO));
                                uplTradeProfit = uplTradeProfit.add(positionProfit.UPLTradeUSD.max(BigDecimal.ZERO));
                            } else if (positionProfit.getNet() < 0) {
                                uplProfit = uplProfit.add(positionProfit.UPLUSD.min(BigDecimal.ZERO));
                                uplTradeProfit = uplTradeProfit.add(positionProfit.UPLTradeUSD.min(BigDecimal.ZERO));
                            } else {
                                uplProfit = uplProfit.add(positionProfit.UPLUSD);
                                uplTradeProfit = uplTradeProfit.add(positionProfit.UPLTradeUSD);
                            }
                        } else {
                            uplProfit = uplProfit.add(positionProfit.UPLUSD);
                            uplTradeProfit = uplTradeProfit.add(positionProfit.UPLTradeUSD);
                        }
                    }
                }
            }

            // Only the two UPL totals are computed here. The five trailing arguments are passed as
            // zero.
            AccountProfit profit = new AccountProfit(account, uplProfit, uplTradeProfit, 0, 0, 0, 0, 0);

            // Published before notifying, so a handler calling getAccountProfit sees the new
            // total.
            mProfit = profit;

            for (PositionProfit positionProfit : positionUpdates) {
                for (UpdateHandler updateHandler : mUpdateHandlers)
                    updateHandler.onPositionProfitUpdated(positionProfit);
            }

            for (UpdateHandler updateHandler : mUpdateHandlers)
                updateHandler.onAccountProfitUpdated(profit);
        } catch (Exception e) {
            Log.e(TAG, "calculateAccountProfit(), Error", e);
        }
    }

    /**
     * Computes one position's UPL in the contract currency and in USD. The net comes from Buys
     * minus Sells, or from the legs for an eligible spread. Real UPL is produced only once the
     * market is subscribed and its snapshot has depth. Until then the values stay zero, and a
     * nonzero net only causes a subscription.
     */
    private PositionProfit calculatePositionProfit(Account account, Position position) {
        PerformanceTimer timer = new PerformanceTimer(true);
        MsgAccountPosition2 positionUpdate = position.getPositionUpdate();
        BigDecimal uplProfit = BigDecimal.ZERO;
        BigDecimal uplTradeProfit = BigDecimal.ZERO;
        BigDecimal uplProfitUSD = BigDecimal.ZERO;
        BigDecimal uplTradeProfitUSD = BigDecimal.ZERO;
        boolean optionsContract = false;
        // Default net: for example, Buys 7 and Sells 2 give Net 5, not implied.
        NetPosition positionNet = new NetPosition(positionUpdate.Buys, positionUpdate.Sells, positionUpdate.Buys - positionUpdate.Sells, false, false);

        if (account.getAccountMode() != AccountMode.ByMarket && AppSettings.instance.MarketData.ImpliedSpreadPositions) {
            Market market = mMarketData.getMarket(position.MarketID);

            // Strategy markets that do not support NotReducible orders take their net from their
            // legs instead of their own fills.
            if (market != null && !market.getStrategyType().equals(StrategyType.None) && !market.isOrderTypeSupported(OrderType.NotReducible))
                positionNet = computeImpliedNetPosition(account, position);
        }

        if (positionNet.Net != 0 && !positionNet.Implied) {
            // The first time an open position is seen, it subscribes and reports zero. Real values
            // follow when a market update for that market triggers a recalculation.
            if (mMarketSubscriptions.contains(position.MarketID)) {
                MarketDataSnapshot snapshot = mMarketData.getMarketDataSnapshot(position.MarketID);

                if (snapshot.hasDepth()) {
                    Contract contract = mMarketData.getContract(snapshot.market.getExchangeID(), snapshot.market.getContractID());

                    if (contract != null) {
                        Currency currency = mAccountData.getCurrency(contract.getCurrency());
                        optionsContract = ContractType.isOption(contract.getContractType());
                        // The account's wide-market value is held in USD, so it is converted to
                        // the contract currency before being passed to the bid and offer getters.
                        BigDecimal wideMarket = currency.fromUSD(new BigDecimal(account.getWideMarket()));
                        Price averageOpen = position.getAverageOpenPrice();

                        // Longs are valued at the bid and shorts at the offer, and both also at
                        // the last trade. For example, a long of 2 opened at 100 with a bid of 101
                        // gives the cash value of 1 times 2. A short of -2 opened at 100 with an
                        // offer of 99 gives -1 times -2, a gain.
                        if (positionNet.Net > 0) {
                            Price bid = snapshot.getBidValue(wideMarket);
                            Price tradePrice = snapshot.getTradeValue();

                            if (bid != null)
                                uplProfit = PriceFormat.convertPriceToCashValue(bid.subtract(averageOpen), snapshot.market).multiply(new BigDecimal(positionNet.Net));

                            if (tradePrice != null)
                                uplTradeProfit = PriceFormat.convertPriceToCashValue(tradePrice.subtract(averageOpen), snapshot.market).multiply(new BigDecimal(positionNet.Net));
                        } else if (positionNet.Net < 0) {
                            Price offer = snapshot.getOfferValue(wideMarket);
                            Price tradePrice = snapshot.getTradeValue();

                            if (offer != null)
                                uplProfit = PriceFormat.convertPriceToCashValue(offer.subtract(averageOpen), snapshot.market).multiply(new BigDecimal(positionNet.Net));

                            if (tradePrice != null)
                                uplTradeProfit = PriceFormat.convertPriceToCashValue(tradePrice.subtract(averageOpen), snapshot.market).multiply(new BigDecimal(positionNet.Net));
                        }

                        // Converted to USD so that positions in different currencies can be summed
                        // per account.
                        uplProfitUSD = currency.toUSD(uplProfit);
                        uplTradeProfitUSD = currency.toUSD(uplTradeProfit);
                    } else
                        Log.e(TAG, "calculatePositionProfit(), Unable to load contract e: " + snapshot.market.getExchangeID() + ", c: " + snapshot.market.getContractID());
                }
            } else {
                Market market = mMarketData.getMarket(position.MarketID);

                if (market != null) {
                    mMarketSubscriptions.add(position.MarketID);
                    mMarketData.subscribeForMarketDepth(market, mDepthBuffer, mDepthLevel);
                }
            }
        } else {
            // A flat or implied position needs no depth, so an existing subscription is dropped.
            if (mMarketSubscriptions.contains(position.MarketID)) {
                Market market = mMarketData.getMarket(position.MarketID);

                if (market != null) {
                    mMarketSubscriptions.remove(position.MarketID);
                    mMarketData.subscribeForMarketDepth(market, DepthBuffer.NoSubscription, mDepthLevel);
                }
            }
        }

        // The non-short-circuit | evaluates every term, and the false term contributes nothing. A
        // position is shown when it has orders, fills, working orders or a positive MP.
        boolean displayPosition = position.getOrderCount() > 0 |
                false |
                positionUpdate.Buys > 0 |
                positionUpdate.Sells > 0 |
                positionUpdate.WorkingBuys > 0 |
                positionUpdate.WorkingSells > 0 |
                positionUpdate.MP > 0;

        long millis = timer.elapsedMilliseconds();

        if (millis > CRITICAL_MS)
            Log.e(TAG, "calculatePositionProfit(), time: %dms", millis);
        else if (millis > WARN_MS)
            Log.w(TAG, "calculatePositionProfit(), time: %dms", millis);
        else if (millis > LOG_MS)
            Log.d(TAG, "calculatePositionProfit(), time: %dms", millis);

        return new PositionProfit(positionUpdate, account.AccountID, position.MarketID, optionsContract, displayPosition, positionNet, uplProfit, uplTradeProfit, uplProfitUSD, uplTradeProfitUSD);
    }

    /**
     * Derives a spread's position from its legs. Each leg's net is divided by the leg's ratio. If
     * all legs agree, that value is the net and it is balanced. A missing or zero leg, or legs
     * with opposite signs, give zero. Otherwise the smallest magnitude is used and the result is
     * unbalanced. Buys and sells are then the minimum fills per ratio across the legs, adjusted to
     * match that net.
     */
    private NetPosition computeImpliedNetPosition(Account account, Position position) {
        Market market = mMarketData.getMarket(position.MarketID);

        Integer impliedNet = null;
        Integer netPosition = null;
        boolean equal = true;

        for (int x = 0; x < market.getLegCount(); x++) {
            Position leg = mAccountData.getPosition(account.AccountID, market.getLeg(x).getMarketID());

            if (leg != null) {
                // Integer division truncates toward zero, and a negative ratio flips the sign. For
                // example, a leg net of 5 with ratio 2 gives 2, and a leg net of -4 with ratio -2
                // also gives 2.
                int volume = (leg.getPositionUpdate().Buys - leg.getPositionUpdate().Sells) / market.getLeg(x).getVolume();

                // The first leg seeds the value, and each later leg is compared with it.
                if (x == 0)
                    netPosition = volume;
                else if (!netPosition.equals(volume)) {
                    // For example, leg values 3 and -3 have opposite signs, so the net becomes 0
                    // and is unbalanced.
                    if (volume == 0 || netPosition == 0 || (netPosition > 0 && volume < 0) || (netPosition < 0 && volume > 0)) {
                        equal = false;
                        netPosition = 0;
                        break;
                    }

                    // For example, leg values 3 and 2 give 2, unbalanced.
                    if (Math.abs(volume) < Math.abs(netPosition))
                        netPosition = volume;

                    equal = false;
                }
            } else {
                netPosition = 0;
                break;
            }
        }

        // netPosition is still null only when the market has no legs.
        if (netPosition == null)
            netPosition = 0;

        impliedNet = netPosition;
        Integer minBuys = 0;
        Integer minSells = 0;

        for (int x = 0; x < market.getLegCount(); x++) {
            Position leg = mAccountData.getPosition(account.AccountID, market.getLeg(x).getMarketID());
            Market.Leg marketLeg = market.getLeg(x);
            // For a leg with a negative ratio, its sells count toward the spread's buys and its
            // buys toward the spread's sells. A missing leg is skipped here. If the first leg is
            // missing, both minimums stay at 0.
            int volume = Math.abs(marketLeg.getVolume());

            if (leg != null) {
                MsgAccountPosition2 positionUpdate = leg.getPositionUpdate();

                if (x == 0) {
                    if (marketLeg.getVolume() < 0) {
                        minBuys = positionUpdate.Sells / volume;
                        minSells = positionUpdate.Buys / volume;
                    } else {
                        minBuys = positionUpdate.Buys / volume;
                        minSells = positionUpdate.Sells / volume;
                    }
                } else {
                    if (marketLeg.getVolume() < 0) {
                        minBuys = Math.min(minBuys, positionUpdate.Sells / volume);
                        minSells = Math.min(minSells, positionUpdate.Buys / volume);
                    } else {
                        minBuys = Math.min(minBuys, positionUpdate.Buys / volume);
                        minSells = Math.min(minSells, positionUpdate.Sells / volume);
                    }
                }
            }
        }

        // Forces the buy-sell difference to match the implied net. For example, with net 2, buys 5
        // and sells 1, buys become 1 + 2 = 3. With net -2, buys 1 and sells 5, buys become 5 - 2 =
        // 3. With net 0, buys are set equal to sells.
        if (Math.abs(minBuys - minSells) != Math.abs(impliedNet)) {
            if (impliedNet == 0) {
                minBuys = minSells;
            } else if (impliedNet > 0) {
                if (minBuys > minSells)
                    minBuys = minSells + impliedNet;
                else
                    minSells = minBuys + impliedNet;
            } else {
                if (minBuys > minSells)
                    minSells = minBuys + impliedNet;
                else
                    minBuys = minSells + impliedNet;
            }
        }

        return new NetPosition(minBuys, minSells, impliedNet, true, equal);
    }

    /**
     * Receives results from calculateAccountProfit, after mProfit has been replaced, and
     * active-account switches from onActiveAccountChanged. Calls arrive on whichever thread raised
     * the triggering event.
     */
    public interface UpdateHandler {
        void onAccountProfitUpdated(AccountProfit profit);

        /**
         * Called while the account lock and the account handler's lock are held, before the new
         * account's profits are computed.
         */
        void onActiveAccountChanged(Account account);

        void onPositionProfitUpdated(PositionProfit profit);
    }
}
