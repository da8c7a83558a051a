/*
 * Keeps one market's view of an account's working orders and fills, and pushes each change to the
 * registered UpdateHandler listeners. connect() builds a price formatter from the host's market
 * data and registers accountDataHandler. If the account is already complete, connect() also builds
 * the state through initialize(). The account callbacks keep only events for the tracked account
 * and market, then post the work to mHandler, where updateOrders, addTrades, removeOrders or
 * initialize change the shared mWorkingOrders and mFills. Without a fixed account ID, the updater
 * switches to whichever account becomes active.
 */
package com.mitetia.api.accounts;

import com.mitetia.Host;
import com.mitetia.IHandler;
import com.mitetia.Log;
import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketPriceFormatter;
import com.mitetia.api.T4HostService;
import com.mitetia.application.chart.chartdata.FillDataPoint;
import com.mitetia.application.chart.chartdata.FillDataSeries;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks working orders and fills for an Account/Market.
 */
public class PositionWorkingOrdersUpdater {
  public static final String TAG = "PosWkingOrdersUpdater";
  private final IHandler mHandler = Host.createHandler();
  /**
   * Set by connect() only when the market is found. A later connect() that cannot find the market
   * leaves the earlier formatter in place. While this is null, initialize() and updateOrders() log
   * an error and do nothing.
   */
  public MarketPriceFormatter mPriceFormatter = null;

  public final String MarketID;
  /**
   * Null only with the one-argument constructor. Null means the tracked account follows the active
   * account, and onActiveAccountChanged acts only in that case.
   */
  public final String mFixedAccountID;
  private String mAccountID;
  private AccountData mAccountData;

  public String getAccountID() {
    return mAccountID;
  }

  /**
   * Volatile because initialize() replaces the whole object, and getWorkingOrders() may be read by
   * other threads. It is never null: both constructors create an empty set for the starting
   * account ID.
   */
  private volatile PositionWorkingOrders mWorkingOrders;

  public PositionWorkingOrders getWorkingOrders() {
    return mWorkingOrders;
  }

  /**
   * Null until initialize() has run with a price formatter; addTrades() and removeTrades() do
   * nothing while it is null.
   */
  private volatile FillDataSeries mFills;

  /**
   * The account ID stays empty until connect() reads the active account or initialize() sets it,
   * so the callbacks match no account before then.
   */
  public PositionWorkingOrdersUpdater(String marketID) {
    mFixedAccountID = null;
    mAccountID = "";
    MarketID = marketID;
    mWorkingOrders = new PositionWorkingOrders(mAccountID, marketID);
  }

  public PositionWorkingOrdersUpdater(String accountID, String marketID) {
    mFixedAccountID = accountID;
    mAccountID = mFixedAccountID;
    MarketID = marketID;
    mWorkingOrders = new PositionWorkingOrders(mAccountID, marketID);
  }

  /**
   * The handler is added even when t4HostService is null, so it is notified once a later connect()
   * or callback initializes the state.
   */
  public void connect(T4HostService t4HostService, UpdateHandler handler) {
    mUpdateHandlers.add(handler);
    if (t4HostService != null) {
      MarketData marketData = t4HostService.getMarketData();
      if (marketData != null) {
        Market market = marketData.getMarket(MarketID);
        if (market != null) {
          mPriceFormatter = new MarketPriceFormatter() {
            @Override
            public Market getMarket() {
              return market;
            }

            @Override
            public String formatPrice(Price price) {
              return PriceFormat.convertPriceToDisplayFormat(price, market, AppSettings.instance.MarketData.PriceDisplay );
            }
          };
        }
      }
      if (mPriceFormatter == null) {
        Log.e(TAG, "connect(), Price formatter not initialized.");
      }

      // Drops the registration from an earlier connect(), so a repeated connect() does not
      // register accountDataHandler twice with the same account data.
      if (mAccountData != null) {
        mAccountData.unregisterForAccountData(accountDataHandler);
      }

      mAccountData = t4HostService.getAccountData();
      if (mAccountData != null) {
        mAccountData.registerForAccountData(accountDataHandler);

        // Without a fixed account, follow the active account.
        String accountID = mFixedAccountID;
        if (accountID == null) {
          accountID = mAccountData.getActiveAccountID();
          mAccountID = accountID;
        }

        Account account = mAccountData.getAccount(accountID);
        if (account != null) {
          // The account's monitor is held while completeness is checked and its positions are
          // read. An account that is not yet complete is initialized later by onAccountComplete.
          synchronized (account) {
            if (account.isComplete()) {
              initialize(account);
            }
          }
        }
      }
    } else {
      mAccountData = null;
    }
  }

  /**
   * Removes only this listener and always unregisters from the account data, even if other
   * listeners remain registered.
   */
  public void disconnect(UpdateHandler handler) {
    mUpdateHandlers.remove(handler);
    if (mAccountData != null) {
      mAccountData.unregisterForAccountData(accountDataHandler);
    }
    mAccountData = null;
  }

  /**
   * Rebuilds both collections from scratch instead of merging into the old ones, so nothing from a
   * previous account survives. For example, a position with two orders holding three trades each
   * gives six fill points. Listeners are notified even when the market has no position, and then
   * they receive empty collections.
   */
  private void initialize(Account account) {
    if (mPriceFormatter == null) {
      Log.e(TAG, "initialize(), Price formatter not initialized.");
      return;
    }

    // The account ID is updated first, so callbacks that arrive after the rebuild match the new
    // account.
    mAccountID = account.AccountID;

    mWorkingOrders = new PositionWorkingOrders(mAccountID, MarketID);
    mFills = new FillDataSeries();

    Position position = account.getPosition(MarketID, false);

    if (position != null) {
      mWorkingOrders.updateOrders(position.getOrders(), mPriceFormatter);
      for (Order order : position.getOrders()) {
        for (Trade trade : order.getTrades()) {
          mFills.addFill(new FillDataPoint(trade));
        }
      }
    }

    for( UpdateHandler uh : mUpdateHandlers ) {
      uh.onPositionWorkingOrdersUpdated(mWorkingOrders);
      uh.onFillsUpdated(mFills);
    }
  }

  /**
   * Appends each trade as a fill point, then sends every listener the whole series, not just the
   * new points.
   */
  private void addTrades(List<Trade> trades) {
    if (mFills == null) {
      return;
    }
    for(Trade trade : trades) {
      mFills.addFill(new FillDataPoint(trade));
    }
    for (UpdateHandler uh : mUpdateHandlers) {
      uh.onFillsUpdated(mFills);
    }
  }

  private void updateOrders(List<Order> orders) {
    if (mPriceFormatter == null) {
      Log.e(TAG, "updateOrders(), Price formatter not initialized.");
      return;
    }

    // Listeners are notified only when PositionWorkingOrders reports that something changed.
    boolean updateNotify = mWorkingOrders.updateOrders(orders, mPriceFormatter);
    if(updateNotify) {
      for (UpdateHandler uh : mUpdateHandlers) {
        uh.onPositionWorkingOrdersUpdated(mWorkingOrders);
      }
    }
  }

  /**
   * Orders and fills are reported separately. One removal can trigger two notifications, one or
   * neither.
   */
  private void removeOrders(List<Order> orders) {
    boolean updateNotify = mWorkingOrders.removeOrders(orders);

    if (updateNotify) {
      for (UpdateHandler uh : mUpdateHandlers) {
        uh.onPositionWorkingOrdersUpdated(mWorkingOrders);
      }
    }

    updateNotify = removeTrades(orders);

    if (updateNotify) {
      for (UpdateHandler uh : mUpdateHandlers) {
        uh.onFillsUpdated(mFills);
      }
    }
  }


  /**
   * Removes every fill whose trade belongs to one of the given orders, matched by UniqueOrderID.
   * For example, removing orders 7 and 9 from fills of orders 7, 8 and 9 leaves only the fills of
   * order 8 and returns true. Matches are first collected into removeList, so the series is not
   * changed while it is being iterated. The method returns false when nothing matched or before
   * initialization.
   */
  private boolean removeTrades(List<Order> orders) {
    boolean updateNotify = false;
    if (mFills == null) {
      return updateNotify;
    }
    Set<Long> ordersets = new HashSet<>();

    for (Order o : orders) {
      ordersets.add(o.UniqueOrderID);
    }

    List<FillDataPoint> removeList = new ArrayList<>();

    for (FillDataPoint point : mFills) {
      if (ordersets.contains(point.getTrade().getUniqueOrderID())) {
        removeList.add(point);
      }
    }

    if (removeList.size() > 0) {
      updateNotify = true;
      for( FillDataPoint p : removeList ) {
        mFills.removeFill(p);
      }
    }

    return updateNotify;
  }

  /**
   * A copy-on-write list, so listeners can be added or removed while a notification loop iterates.
   */
  private List<UpdateHandler> mUpdateHandlers = new CopyOnWriteArrayList<>();
  public interface UpdateHandler {
    void onPositionWorkingOrdersUpdated(PositionWorkingOrders orders);
    void onFillsUpdated(FillDataSeries fills);
  }

  /**
   * These callbacks only filter and post. The real work runs later through mHandler, one posted
   * task per event.
   */
  IAccountDataHandler accountDataHandler = new AccountDataHandler() {
    @Override
    public String getDescription() {
      return "PosWkingOrdersUpdater: AccountID: " + mAccountID + ", MarketID: " + MarketID;
    }

    @Override
    public void onActiveAccountChanged(final Account account) {
      // A fixed account ignores changes of the active account.
      if (mFixedAccountID != null) {
        return;
      }

      // Switching to the account already tracked does not start a rebuild.
      if (account.AccountID.equals(mAccountID)) {
        return;
      }

      mHandler.post(new Runnable() {
        @Override
        public void run() {
          initialize(account);
        }
      });
    }

    @Override
    public void onAccountComplete(final Account account) {
      // An account that completes after connect() is initialized here. Completions of other
      // accounts are ignored.
      if (account.AccountID.equals(mAccountID)) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            initialize(account);
          }
        });
      }
    }

    @Override
    public void onOrderAdded(final Account account, final Position position, final List<Order> orders) {
      // The event must match both the tracked account and this market. Either mismatch drops it.
      if (account.AccountID.equals(mAccountID) &&
          position.MarketID.equals(MarketID)) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            updateOrders(orders);
          }
        });
      }
    }

    @Override
    public void onOrderUpdate(final Account account, final Position position, final List<Order> orders) {
      if (account.AccountID.equals(mAccountID) &&
          position.MarketID.equals(MarketID)) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            updateOrders(orders);
          }
        });
      }
    }

    @Override
    public void onTrades(final Account account, final Position position, final List<Trade> trades) {
      if (account.AccountID.equals(mAccountID) &&
          position.MarketID.equals(MarketID)) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            addTrades(trades);
          }
        });
      }
    }

    @Override
    public void onOrderRemoved(final Account account, final Position position, final List<Order> orders) {
      if (account.AccountID.equals(mAccountID) &&
          position.MarketID.equals(MarketID)) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            removeOrders(orders);
          }
        });
      }
    }
  };
}
