/*
 * Shows one order in four lists (details, history, fills and leg fills), with radio-button tabs
 * that swap which adapter the single ListView shows. Once the service connects, it registers for
 * account data and refreshes. Order updates and history replies for this unique ID each post
 * another refresh. Each refresh looks the order up again by account, market and order ID and
 * reloads all four adapters. History is requested from the server only while the order has none
 * and no request has yet been sent successfully.
 */
package com.mitetia.t4android.orderbook.orderdetail;

import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.widget.Toolbar;

import com.mitetia.Log;
import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketPriceFormatter;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.AccountDataHandler;
import com.mitetia.api.accounts.Order;
import com.mitetia.api.accounts.Position;
import com.mitetia.messages.MsgOrderHistoryRequest;
import com.mitetia.t4android.T4SubActivity;

import java.util.List;

/**
 * One order's detail: its fields, its history, its fills and the fills of its legs, one list at a
 * time. The order is named by the extras ARG_ACCOUNT_ID, ARG_MARKET_ID and ARG_ORDER_ID (unique
 * ID); the lists refresh as the order changes, and the history is requested from the server when
 * the order does not have it yet.
 */
public class OrderDetailActivity extends T4SubActivity {
    private static final String TAG = "OrderDetailActivity";

    /**
     * The four adapters are made once and reused; switching tabs only changes which one the
     * ListView shows.
     */
    private final OrderDetailDetailListAdapter mDetailAdapter = new OrderDetailDetailListAdapter();
    private final OrderDetailHistoryListAdapter mHistoryAdapter = new OrderDetailHistoryListAdapter();
    private final OrderDetailTradeListAdapter mTradeAdapter = new OrderDetailTradeListAdapter();
    private final OrderDetailTradeLegListAdapter mTradeLegAdapter = new OrderDetailTradeLegListAdapter();

    private ListView mListView;
    private String mAccountID;
    private String mMarketID;
    private String mOrderID;
    /**
     * Holds the result of sendMessage, so a send that fails is tried again on the next refresh.
     * Once a send succeeds, it is not reset for the activity's life.
     */
    private boolean mHistoryRequested;

    private final AccountDataHandler mAccountDataHandler = new AccountDataHandler() {
        @Override
        public String getDescription() {
            return TAG;
        }

        @Override
        public void onOrderUpdate(Account account, Position position, List<Order> orders) {
            for (Order order : orders) {
                // One refresh is posted for each matching order in the batch, so a batch that
                // lists this order twice refreshes twice.
                if (order.getUniqueID().equals(mOrderID))
                    handler.post(OrderDetailActivity.this::refresh);
            }
        }

        @Override
        public void onOrderHistory(Account account, Position position, Order order) {
            if (order.getUniqueID().equals(mOrderID))
                handler.post(OrderDetailActivity.this::refresh);
        }
    };

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onLoadLayout() {
        // The IDs come from the intent extras, and each is null if its extra is missing.
        mAccountID = getIntent().getStringExtra("ARG_ACCOUNT_ID");
        mMarketID = getIntent().getStringExtra("ARG_MARKET_ID");
        mOrderID = getIntent().getStringExtra("ARG_ORDER_ID");

        Toolbar toolbar = new Toolbar(this);
        RadioGroup tabs = new RadioGroup(this);
        tabs.setOrientation(RadioGroup.HORIZONTAL);
        mListView = new ListView(this);
        addTab(tabs, "Details", mDetailAdapter);
        addTab(tabs, "History", mHistoryAdapter);
        addTab(tabs, "Fills", mTradeAdapter);
        addTab(tabs, "Leg fills", mTradeLegAdapter);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(toolbar);
        layout.addView(tabs);
        // Height 0 with weight 1 gives the list all the height left below the toolbar and tabs.
        layout.addView(mListView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(layout);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Checking the first tab fires its listener, which puts the details adapter in the list.
        // This needs the ids set in addTab.
        tabs.check(tabs.getChildAt(0).getId());
    }

    private void addTab(RadioGroup tabs, String caption, BaseAdapter adapter) {
        RadioButton tab = new RadioButton(this);
        // RadioGroup.check works by view id, so each tab gets a generated one.
        tab.setId(View.generateViewId());
        tab.setText(caption);
        tab.setOnCheckedChangeListener((button, checked) -> {
            // The listener fires for both the button being unchecked and the one being checked;
            // only the checked one swaps the adapter.
            if (checked)
                mListView.setAdapter(adapter);
        });
        tabs.addView(tab);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        if (mT4Service != null) {
            mT4Service.host.getAccountData().registerForAccountData(mAccountDataHandler);
            // Fills the lists with the current state at once, because the handler only hears of
            // later changes.
            refresh();
        }
    }

    @Override
    public void onStop() {
        // Registration happens in onServiceConnected, so it is undone here only when the service
        // is still present.
        if (mT4Service != null)
            mT4Service.host.getAccountData().unregisterForAccountData(mAccountDataHandler);
        super.onStop();
    }

    private void refresh() {
        if (mT4Service == null)
            return;

        Account account = mT4Service.host.getAccountData().getAccount(mAccountID);
        Position position = (account != null) ? account.getPosition(mMarketID, false) : null;
        Order order = (position != null) ? position.getOrder(mOrderID) : null;
        // If any link in the account, position and order lookup is missing, it logs the problem
        // and leaves the lists as they were.
        if (order == null) {
            Log.e(TAG, "refresh(), Order '" + mOrderID + "' not found in account '" + mAccountID + "', market '" + mMarketID + "'.");
            return;
        }

        MarketData marketData = mT4Service.host.getMarketData();
        Market market = marketData.getMarket(mMarketID);
        MarketPriceFormatter mpf = Market.createMarketPriceFormatter(mT4Service.host, market);
        setTitle(order.getOrderSummary(marketData));

        mDetailAdapter.update(account, order, mpf);
        mTradeAdapter.update(order.getLastUpdate(), mpf);
        // Leg fills are cleared first and refilled only when the market is known, so an unknown
        // market shows none rather than stale ones.
        mTradeLegAdapter.clear();
        if (market != null)
            mTradeLegAdapter.update(marketData, order.getLastUpdate(), market);

        // The history reply arrives through onOrderHistory, whose refresh then finds the history
        // and fills the tab.
        if (order.getOrderHistory() != null) {
            mHistoryAdapter.update(order, mpf);
        } else if (!mHistoryRequested) {
            MsgOrderHistoryRequest request = new MsgOrderHistoryRequest();
            request.UniqueID = order.getUniqueID();
            request.TradeDate = order.getTradeDate();
            mHistoryRequested = mT4Service.host.sendMessage(request);
        }
    }
}
