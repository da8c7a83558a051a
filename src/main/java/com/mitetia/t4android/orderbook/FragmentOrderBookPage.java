/*
 * Shows one filtered page of the order book for the active account. initializeOrders fills the
 * list adapter from every position's orders, and the accountDataHandler callbacks keep it current
 * by posting updateOrders or removeOrders through mHandler. A persistent market-ID setting narrows
 * the list to one market, and filterOrder combines it with the page's OrderBookFilter. A long
 * press on a row opens a context menu to trade, revise, pull or filter by market. Revising opens
 * an order ticket for a result; the returned intent waits in mPendingOrderAction until
 * processPendingOrderAction runs with a connected service. Scroll position is saved per account
 * and filter on pause and restored on resume and on service connection.
 */
package com.mitetia.t4android.orderbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.OrderPull;
import com.mitetia.api.OrderRevise;
import com.mitetia.api.PriceFormatter;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.AccountDataHandler;
import com.mitetia.api.accounts.Order;
import com.mitetia.api.accounts.Position;
import com.mitetia.application.ContextSettings;
import com.mitetia.application.ContextWriter;
import com.mitetia.application.orderbook.OrderBookFilter;
import com.mitetia.application.orderbook.OrderBookItem;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.OrderLink;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.T4Fragment;
import com.mitetia.t4android.orderbook.orderdetail.OrderDetailActivity;
import com.mitetia.t4android.orderticket.OrderTicketActivity2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentOrderBookPage extends T4Fragment
{
    /**
     * Used as the log tag and also returned by the handler's getDescription.
     */
    private static final String TAG = "FragmentOrderBookPage";

    /**
     * Names the non-persistent context that mContextWriter stores the scroll state under.
     */
    public static final String CONTEXT_TAG = "Orders";
    /**
     * Keys in ContextSettings.persistent. An empty market ID means no market filter. The keys do
     * not include the page filter, so every page reads the same market filter.
     */
    static final String ORDERBOOK_MARKET_FILTER_MARKETID = "orderbook.marketfilter.marketid";
    static final String ORDERBOOK_MARKET_FILTER_DESCR = "orderbook.marketfilter.descr";

    private ListView mListView;
    private View mMarketFilterView;
    private TextView mMarketFilterDescriptionText;
    private Button mMarketFilterCloseButton;
    
    /**
     * Created in onCreateView; it holds the visible OrderBookItem rows that the callbacks add,
     * update and remove.
     */
    private OrderBookListAdapter mListAdapter;

    /**
     * Account whose orders are listed. It stays empty until an active account is known. Save and
     * restore do nothing while it is empty, and the handler callbacks compare incoming accounts
     * against it.
     */
    private String mAccountID = "";

    /**
     * Request code for the order ticket; onActivityResult only acts on this code.
     */
    static final int ORDER_TICKET_RESULT = 200;
    /**
     * Bundle key for the filter's int value, written by newInstance and read in onCreate.
     */
    public static final String ARG_FILTER = "ARG_FILTER";

    /**
     * Stays All when the fragment was created without arguments.
     */
    private OrderBookFilter mOrderFilter = OrderBookFilter.All;
    /**
     * Result intent from the order ticket, held until a service is available. It is set back to
     * null once its action has been sent.
     */
    private Intent mPendingOrderAction = null;
    private ContextWriter mContextWriter = new ContextWriter(ContextSettings.ContextType.NonPersistent, CONTEXT_TAG);

    /**
     * Stores the filter as an int in the arguments bundle, so it survives fragment recreation and
     * is read back in onCreate.
     */
    public static final FragmentOrderBookPage newInstance(OrderBookFilter filter)
    {
        Log.d(TAG, "newInstance(), OrderBookFilter: " + filter);
        FragmentOrderBookPage f = new FragmentOrderBookPage();
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_FILTER, filter.getValue());
        f.setArguments(bundle);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        if (getArguments() != null)
        {
            // If the key is missing, the current filter value (All) is passed as the default, so
            // the filter stays unchanged.
            mOrderFilter = OrderBookFilter.get(getArguments().getInt(ARG_FILTER, mOrderFilter.getValue()));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_orderbook, container, false);

        mListView = (ListView)rootView.findViewById(R.id.orderbook_list);

        mMarketFilterView = rootView.findViewById(R.id.filter_view);
        mMarketFilterDescriptionText = (TextView)rootView.findViewById(R.id.filter_description);
        mMarketFilterCloseButton = (Button)rootView.findViewById(R.id.filter_close_button);
        // The close button removes the persistent market filter and rebuilds the list without it.
        mMarketFilterCloseButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v) {
                onClearMarketFilter();
            }
        });
        
        // Same banner logic as initializeOrders. It is repeated here so the banner is right even
        // before a service connects and initializeOrders can run.
        String marketFilter = ContextSettings.persistent.getString(ORDERBOOK_MARKET_FILTER_MARKETID, "");
        if (marketFilter.length() > 0)
        {
            mMarketFilterDescriptionText.setText(ContextSettings.persistent.getString(ORDERBOOK_MARKET_FILTER_DESCR, "?"));
            mMarketFilterView.setVisibility(View.VISIBLE);
        }
        else
            mMarketFilterView.setVisibility(View.GONE);

        // The adapter asks for mT4Service each time it needs it, so it sees the service once it
        // connects rather than the null it may hold at view creation.
        OrderBookListAdapter.ServiceAccess serviceAccess = new OrderBookListAdapter.ServiceAccess() 
        {
            public T4Service getService()
            {
                return mT4Service;
            }
        };
        mListAdapter = new OrderBookListAdapter(serviceAccess);
        mListView.setAdapter(mListAdapter);
        // Long presses on the list now reach onCreateContextMenu.
        registerForContextMenu(mListView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> adapter, View v, int pos, long id)
            {
                // A position with no item gives null, and that tap is ignored.
                OrderBookItem item = mListAdapter.getOrderBookItem(pos);
                if (item != null)
                    onViewOrderDetail(item);
            }
        });
        
        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();

        saveContextSettings();
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Returns early while mAccountID is empty; onServiceConnected calls it again once the
        // account is known.
        restoreContextSettings();
    }

    /**
     * Only an OK result from the order ticket that carries a revise or pull extra is stored. It is
     * processed at once, but processPendingOrderAction returns without acting when no service is
     * connected, leaving it for onServiceConnected.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case ORDER_TICKET_RESULT:
                // Process the OrderRevise request if one was returned...
                if (resultCode == Activity.RESULT_OK && (data.hasExtra("ARG_ORDERREVISE") || data.hasExtra("ARG_ORDERPULL")))
                {
                    Log.d(TAG, "onActivityResult(), OK, Saving pending order action.");
                    mPendingOrderAction = data;
                    processPendingOrderAction();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Checks the extras in a fixed order: revise, then pull-all, then single pull. Only the first
     * one found is handled. Each branch catches any exception, including a failed cast of the
     * extra.
     */
    private void processPendingOrderAction()
    {
        if (mT4Service == null || mPendingOrderAction == null)
            return;
        
        Log.d(TAG, "processPendingOrderAction(), Processing pending order action.");
        
        if (mPendingOrderAction.hasExtra("ARG_ORDERREVISE"))
        {
            try 
            {
                OrderRevise orderRevise = (OrderRevise)mPendingOrderAction.getSerializableExtra("ARG_ORDERREVISE");
                List<OrderRevise.Revision> revise = new ArrayList<OrderRevise.Revision>();
                List<OrderPull> pulls = new ArrayList<OrderPull>();

                //
                // Check whether we need to resolve the Order details prior to revising the order...
                //
                if (orderRevise != null && orderRevise.Revisions.size() > 0 && orderRevise.Revisions.get(0).Order == null)
                {
                    Position position = mT4Service.host.getAccountData().getPosition(orderRevise.AccountID, orderRevise.Market.getMarketID());
                    if (position != null)
                    {
                        for (OrderRevise.Revision revision : orderRevise.Revisions)
                        {
                            revision.Order = position.getOrder(revision.OrderID);
                            if (revision.PullOrder)
                                pulls.add(new OrderPull(orderRevise.AccountID, orderRevise.Market, revision.Order.getUniqueID()));
                            else
                                revise.add(revision);

                            for (OrderRevise.Revision linkedRevision : revision.LinkedOrders)
                            {
                                linkedRevision.Order = position.getOrder(linkedRevision.OrderID);
                                if (linkedRevision.PullOrder)
                                    pulls.add(new OrderPull(orderRevise.AccountID, orderRevise.Market, linkedRevision.Order.getUniqueID()));
                                else
                                    revise.add(linkedRevision);
                            }
                        }
                    }

                    // Cleared after resolving, so a later onServiceConnected does not send the
                    // same action again.
                    mPendingOrderAction = null;

                    // Revisions is rebuilt from the revise list, which holds the top-level and
                    // linked revisions side by side. Pulled orders are left out of the revise and
                    // sent separately below.
                    orderRevise.Revisions.clear();
                    for (OrderRevise.Revision revision : revise)
                        orderRevise.Revisions.add(revision);
                    
                    // Submit the OrderRevise if there are still any revisions needing to be made. 
                    if (orderRevise.Revisions.size() > 0)
                        reviseOrder(orderRevise);
                    
                    // Don't forget to pull any orders that are needing pulling...
                    for (OrderPull pull : pulls)
                        pullOrder(pull);
                }
            }
            catch (Exception error)
            {
                // Any failure drops the pending action and shows the revise-failed toast.
                Log.e(TAG, "processPendingOrderAction(), Error retrieving OrderSubmitAction from bundle.", error);
                mPendingOrderAction = null;
                displayAlertToast(getString(R.string.order_revise_failed), false);
            }
        }
        else if (mPendingOrderAction.hasExtra("ARG_ORDERPULL_ALL"))
        {
            try 
            {
                // The pull-all extra carries an OrderRevise. A market-wide OrderPull is built from
                // its account and market, and OrderIDs is then filled from the resolved orders.
                OrderRevise orderRevise = (OrderRevise)mPendingOrderAction.getSerializableExtra("ARG_ORDERPULL_ALL");
                OrderPull pull = new OrderPull(orderRevise.AccountID, orderRevise.Market);

                //
                // Check whether we need to resolve the Order details prior to revising the order...
                //
                if (orderRevise != null && orderRevise.Revisions.size() > 0 && orderRevise.Revisions.get(0).Order == null)
                {
                    Position position = mT4Service.host.getAccountData().getPosition(orderRevise.AccountID, orderRevise.Market.getMarketID());
                    if (position != null)
                    {
                        // Flatten the order revisions...
                        List<OrderRevise.Revision> orderRevisions = new ArrayList<OrderRevise.Revision>();
                        for (OrderRevise.Revision revision : orderRevise.Revisions)
                        {
                            orderRevisions.add(revision);
                            for (OrderRevise.Revision linkedRevision : revision.LinkedOrders)
                                orderRevisions.add(linkedRevision);
                        }
                        
                        for (OrderRevise.Revision revision : orderRevisions)
                        {
                            revision.Order = position.getOrder(revision.OrderID);
                            // Only held or working orders are added. Orders not found in the
                            // position, or already finished, are skipped.
                            if (revision.Order != null && (revision.Order.getIsHeld() || revision.Order.getIsWorking()))
                                pull.OrderIDs.add(revision.OrderID);
                        }
                    }
                }
                    
                // The pull is sent even when resolution was skipped (no position, or orders
                // already set), using whatever OrderIDs it holds.
                mPendingOrderAction = null;
                
                // Pull the orders resolved above...
                pullOrder(pull);
            }
            catch (Exception error)
            {
                Log.e(TAG, "processPendingOrderAction(), Error retrieving OrderRevise from bundle.", error);
                mPendingOrderAction = null;
                displayAlertToast(getString(R.string.order_pull_failed), false);
            }
        }
        else if (mPendingOrderAction.hasExtra("ARG_ORDERPULL"))
        {
            try 
            {
                // A single pull needs no resolving. On failure it is only logged; there is no
                // toast, unlike the other branches.
                OrderPull pull = (OrderPull)mPendingOrderAction.getSerializableExtra("ARG_ORDERPULL");
                
                mPendingOrderAction = null;

                pullOrder(pull);
            }
            catch (Exception error)
            {
                Log.e(TAG, "processPendingOrderAction(), Error retrieving OrderPull from bundle.", error);
            }
        }
    }
    
    /**
     * Order matters here: any pending ticket result is sent first, then the list is rebuilt, then
     * mAccountID is set. Restore runs last, once both the account and the rows exist.
     */
    protected void onServiceConnected()
    {
        super.onServiceConnected();
        
        if (mT4Service != null)
            processPendingOrderAction();
        
        initializeOrders();

        if (mT4Service != null)
        {
            if (mT4Service.host.getAccountData() != null)
            {
                Account account = mT4Service.host.getAccountData().getActiveAccount();
                if (account != null)
                    mAccountID = account.AccountID;
            }
        }
        
        // Now restore the context...
        restoreContextSettings();
    }

    /**
     * Saves the index of the first visible row and its top edge in pixels relative to the list
     * padding, under the path [accountID, filter value], so each page of each account keeps its
     * own position. Example: row 12 scrolled 30 px out of view saves 12 and -30.
     */
    private void saveContextSettings()
    {
        if (mContextWriter == null || mAccountID == null || mAccountID.isEmpty())
            return;

        int firstScrollPos = mListView.getFirstVisiblePosition();
        View view = mListView.getChildAt(0);
        int scrollOffset = view == null ? 0 : view.getTop() - mListView.getPaddingTop();
        
        String[] contextPath = new String[] { mAccountID, Integer.toString(mOrderFilter.getValue()) };
        mContextWriter.saveContextSetting(contextPath, "ScrollPos", firstScrollPos);
        mContextWriter.saveContextSetting(contextPath, "ScrollOffset", scrollOffset);
    }
    
    /**
     * The list's current position is used as the default when nothing was saved. A saved index at
     * or beyond the row count is not applied; for example, a saved 40 with 25 rows leaves the list
     * where it is.
     */
    private void restoreContextSettings()
    {
        if (mContextWriter == null || mAccountID == null || mAccountID.isEmpty())
            return;
        
        int firstScrollPos = mListView.getFirstVisiblePosition();
        View view = mListView.getChildAt(0);
        int scrollOffset = view == null ? 0 : view.getTop() - mListView.getPaddingTop();
        
        String[] contextPath = new String[] { mAccountID, Integer.toString(mOrderFilter.getValue()) };
        firstScrollPos = mContextWriter.getIntContextSetting(contextPath, "ScrollPos", firstScrollPos);
        scrollOffset = mContextWriter.getIntContextSetting(contextPath, "ScrollOffset", scrollOffset);
        
        if (firstScrollPos < mListView.getCount())
           mListView.setSelectionFromTop(firstScrollPos, scrollOffset);
    }
    
    /**
     * Supplies the handler below. Its callbacks only act on events for the account in mAccountID.
     */
    protected AccountDataHandler getAccountDataHandler()
    {
        return accountDataHandler;
    }

    /**
     * Rebuilds the list from scratch. Orders are added without per-order notification, and a
     * single notifyDataSetChanged runs at the end. Holding the account's monitor keeps other code
     * that locks the account from changing its positions during the loop.
     */
    private void initializeOrders()
    {
        if (mT4Service == null)
            return;
        
        // See whether we have a market filter active and show the market filter description if needed...
        String marketFilter = ContextSettings.persistent.getString(ORDERBOOK_MARKET_FILTER_MARKETID, "");
        if (marketFilter.length() > 0)
        {
            mMarketFilterDescriptionText.setText(ContextSettings.persistent.getString(ORDERBOOK_MARKET_FILTER_DESCR, "?"));
            mMarketFilterView.setVisibility(View.VISIBLE);
        }
        else
            mMarketFilterView.setVisibility(View.GONE);

        // With no active account, the list and mAccountID are left as they are.
        Account account = mT4Service.host.getAccountData().getActiveAccount();
        if (account != null)
        {
            mListAdapter.clear();

            if (account != null)
            {
                synchronized (account)
                {
                    for (Position position : account.getPositions())
                    {
                        for (Order order : position.getOrders())
                        {
                            if (!filterOrder(order))
                                mListAdapter.addUpdateOrder(order, false);
                        }
                    }
                }
            }
            
            mAccountID = account.AccountID;
            
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * onAlertOrderUpdates sees every update, filtered or not. An order that now fails the filter
     * is removed only if it is listed. Example: on a working-orders page, a working order that
     * fills is taken out. The adapter is notified only when something changed.
     */
    private void updateOrders(List<Order> orders)
    {
        boolean hasChanges = false;

        onAlertOrderUpdates(orders);
        
        for (Order order : orders)
        {
            // Only add the order if it isn't filtered...
            if (!filterOrder(order))
            {
                mListAdapter.addUpdateOrder(order, true);
                hasChanges = true;
            }
            else
            {
                // If the list contains an order update that no longer passes the filter, then we need to remove it immediately...
                if (mListAdapter.orderExists(order.UniqueOrderID))
                {
                    mListAdapter.removeOrder(order, true);
                    hasChanges = true;
                }
            }
        }

        if (hasChanges)
            mListAdapter.notifyDataSetChanged();
    }

    /**
     * Orders the current filter rejects are skipped, because the list only holds orders that
     * passed it. The adapter is always notified.
     */
    private void removeOrders(List<Order> orders)
    {
        for (Order order : orders)
        {
            if (!filterOrder(order))
                mListAdapter.removeOrder(order, false);
        }

        mListAdapter.notifyDataSetChanged();
    }

    /**
     * Returns true when the order should be hidden. Example: with the market filter set to market
     * M, an order for any other market is hidden whatever this page's filter says. With an empty
     * key, only Order.passesFilter decides.
     */
    private boolean filterOrder(Order order)
    {
        String marketID = ContextSettings.persistent.getString(ORDERBOOK_MARKET_FILTER_MARKETID, "");
        
        // Check market ID if "Filter to Market" context menu option was selected, then filter is due to being applied...
        if (marketID.length() > 0 && !marketID.equals(order.getMarketID()))
            return true;
        
        return !Order.passesFilter(order, mOrderFilter);
    }

    /**
     * Each item's group ID is this page's filter value, so onContextItemSelected can tell which
     * page built the menu. Each item's ID and order are its ContextMenuItem value. Trade and
     * filter-to-market are always offered; revise and pull only for a working order.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        switch(v.getId())
        {
            case R.id.orderbook_list:
                AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
                OrderBookItem orderBookItem = mListAdapter.getOrderBookItem(acmi.position);
                
                menu.setHeaderTitle(orderBookItem.getOrderDescription(priceFormatter));

                boolean working = orderBookItem.isWorking();
                
                // Trade orders on the market for this contract
                menu.add(mOrderFilter.getValue(), 
                        ContextMenuItem.TradeContract.getValue(), 
                        ContextMenuItem.TradeContract.getValue(), ContextMenuItem.TradeContract.getDescription());

                // Revise or Pull the selected order
                if (working) 
                    menu.add(mOrderFilter.getValue(), 
                            ContextMenuItem.ReviseOrder.getValue(), 
                            ContextMenuItem.ReviseOrder.getValue(), ContextMenuItem.ReviseOrder.getDescription());
                
                if (working)
                    menu.add(mOrderFilter.getValue(), 
                            ContextMenuItem.PullOrder.getValue(), 
                            ContextMenuItem.PullOrder.getValue(), ContextMenuItem.PullOrder.getDescription());

                // Filter down the order book to only orders for this market...
                menu.add(mOrderFilter.getValue(), 
                        ContextMenuItem.FilterToMarket.getValue(), 
                        ContextMenuItem.FilterToMarket.getValue(), ContextMenuItem.FilterToMarket.getDescription());
                break;
        }
    };

    public boolean onContextItemSelected(MenuItem item)
    {
        // Every loaded page is offered the item; only the page whose filter is its group handles it.
        if (item.getGroupId() != mOrderFilter.getValue())
            return false;

        AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        OrderBookItem orderBookItem = mListAdapter.getOrderBookItem(acmi.position);

        // ContextMenuItem.get maps the item ID back to its enum constant using the same values
        // added in onCreateContextMenu.
        switch(ContextMenuItem.get(item.getItemId()))
        {
            case TradeContract:
                if (orderBookItem != null)
                {
                    Market market = orderBookItem.getMarket();
                    if (market != null)
                        displayLadder(market);
                }
                break;

            case ReviseOrder:
                onReviseOrderBookItem(orderBookItem);
                break;

            case PullOrder:
                onPullOrderBookItem(orderBookItem);
                break;
                
            case FilterToMarket:
                onFilterToMarketItem(orderBookItem);
                break;
        }

        // Every item of this page is reported as handled.
        return true;
    }

    /**
     * Returns null while no service is connected, so the price formatter falls back to plain text.
     */
    private MarketData getMarketData()
    {
        if (mT4Service != null)
            return mT4Service.host.getMarketData();
        return null;
    }

    /**
     * Account-data callbacks. Each one ignores events for other accounts and posts its list work
     * through mHandler instead of doing it on the callback's thread.
     */
    AccountDataHandler accountDataHandler = new AccountDataHandler()
    {
        @Override
        public void onActiveAccountChanged(Account account)
        {
            // Rebuilds only when the new active account differs from the one shown.
            // initializeOrders then records the new ID in mAccountID.
            if (!account.AccountID.equals(mAccountID))
            {
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                       initializeOrders();
                    }
                });
            }
        }

        @Override
        public void onAccountComplete(Account account)
        {
            // When the shown account's data has finished loading, the whole list is rebuilt from
            // it.
            if (account.AccountID.equals(mAccountID))
            {
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                       initializeOrders();
                    }
                });
            }
        }

        @Override
        public void onOrderAdded(Account account, Position position, final List<Order> orders)
        {
            if (account.AccountID.equals(mAccountID))
            {
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                       updateOrders(orders);
                    }
                });
            }
        }

        @Override
        public void onOrderUpdate(Account account, Position position, final List<Order> orders)
        {
            if (account.AccountID.equals(mAccountID))
            {
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                       updateOrders(orders);
                    }
                });
            }
        }

        @Override
        public void onOrderRemoved(Account account, Position position, final List<Order> orders)
        {
            if (account.AccountID.equals(mAccountID))
            {
                mHandler.post(new Runnable()
                {
                    public void run()
                    {
                       removeOrders(orders);
                    }
                });
            }
        }
        
        @Override
        public String getDescription()
        {
            return TAG;
        }
    };

    /**
     * Formats prices for the menu header through the market data when available, and otherwise
     * through Price.toString.
     */
    private PriceFormatter priceFormatter = new PriceFormatter()
    {
        @Override
        public String formatPrice(Market market, Price price)
        {
            MarketData marketData = getMarketData();
            if (marketData != null)
                return marketData.getFormattedDisplayPrice(market, price);
            else
                return price.toString();
        }
    };

    /**
     * Looks up the order through the active account and the item's market position, then passes
     * its identifiers as extras to the detail screen. Any failure, such as a missing position, is
     * logged and shown with the revise-failed toast.
     */
    private void onViewOrderDetail(OrderBookItem item)
    {
        if (mT4Service == null)
            return;

        try
        {
            Account account = mT4Service.host.getAccountData().getActiveAccount();  
            Market market = item.getMarket();
            Position position = account.getPosition(market.getMarketID(), false);   
            Order order = position.getOrder(item.getOrderID());

            Intent detailIntent = new Intent(getActivity(), OrderDetailActivity.class);
            detailIntent.putExtra("ARG_ACCOUNT_ID", account.AccountID);
            detailIntent.putExtra("ARG_EXCHANGE_ID", market.getExchangeID());
            detailIntent.putExtra("ARG_CONTRACT_ID", market.getContractID());
            detailIntent.putExtra("ARG_MARKET_ID", market.getMarketID());
            detailIntent.putExtra("ARG_ORDER_ID", order.getUniqueID());
            startActivity(detailIntent);
        }
        catch (Exception error)
        {
            Log.e(TAG, "onReviseOrderBookItem(), Error", error);
            displayAlertToast(getString(R.string.order_revise_failed), false); 
        }
    }

    /**
     * Builds an OrderRevise that starts from the order's current prices, volume, trail and max
     * show, then opens the order ticket for a result that onActivityResult picks up.
     */
    private void onReviseOrderBookItem(OrderBookItem item)
    {
        if (mT4Service == null)
            return;

        try
        {
            Account account = mT4Service.host.getAccountData().getActiveAccount();  
            Market market = item.getMarket();
            Position position = account.getPosition(market.getMarketID(), false);   
            Order order = position.getOrder(item.getOrderID());
            
            OrderRevise orderRevise = new OrderRevise(account.AccountID, market);
            List<Order> orders = new ArrayList<Order>();
            orders.add(order);
            
            // For OCO and AutoOCO orders, the linked IDs are separated by semicolons, and IDs not
            // found in the position are skipped. Sorting by submit time, oldest first, means the
            // earliest submitted order becomes the top revision. For example, if a linked order
            // was submitted before the tapped one, the linked order becomes the head.
            if (order.getOrderLink().equals(OrderLink.OCO) || 
                order.getOrderLink().equals(OrderLink.AutoOCO))
            {
                String orderLinks = order.getOrdersLinked();
                if (orderLinks != null && !orderLinks.isEmpty())
                {
                    String[] orderIDs = orderLinks.split(";");
                    for (String orderID : orderIDs)
                    {
                        Order linkedOrder = position.getOrder(orderID);
                        if (linkedOrder != null)
                            orders.add(linkedOrder);
                    }
                }

                Collections.sort(orders, new Comparator<Order>() 
                {
                    public int compare(Order o1, Order o2)
                    {
                        return o1.getLastUpdate().SubmitTime.compareTo(o2.getLastUpdate().SubmitTime);
                    }
                });
            }

            for (int i = 0; i < orders.size(); i++)
            {
                Order linkedOrder = orders.get(i);
                OrderRevise.Revision revision = new OrderRevise.Revision(linkedOrder);

                // Assign the prices appropriate to the price type of the order
                if (linkedOrder.getPriceType().equals(PriceType.StopLimit))
                {
                    revision.NewLimitPrice = linkedOrder.getCurrentLimitPrice();
                    revision.NewStopPrice = linkedOrder.getCurrentStopPrice();
                }
                else if (linkedOrder.getPriceType().equals(PriceType.StopMarket)|| 
                         linkedOrder.getPriceType().equals(PriceType.StopSameLimit))
                    revision.NewStopPrice = linkedOrder.getCurrentStopPrice();
                else if (!linkedOrder.getPriceType().equals(PriceType.Market) && 
                         !linkedOrder.getPriceType().equals(PriceType.Hit) &&
                         !linkedOrder.getPriceType().equals(PriceType.Join))
                    revision.NewLimitPrice = linkedOrder.getCurrentLimitPrice();

                revision.NewTrailPrice = linkedOrder.getTrailPrice();
                revision.NewVolume = linkedOrder.getCurrentVolume();
                revision.NewMaxShow = linkedOrder.getMaxShow();
                
                // The first order after sorting is the top-level revision and the rest nest under
                // it as LinkedOrders. This is the shape processPendingOrderAction walks and
                // flattens.
                if (i == 0)
                    orderRevise.Revisions.add(revision);
                else
                    orderRevise.Revisions.get(orderRevise.Revisions.size() - 1).LinkedOrders.add(revision);
            }
            
            Intent orderTicket = new Intent(getActivity(), OrderTicketActivity2.class); 
            orderTicket.putExtra("ARG_ORDERREVISE", orderRevise); 
            startActivityForResult(orderTicket, ORDER_TICKET_RESULT);
        }
        catch (Exception error)
        {
            Log.e(TAG, "onReviseOrderBookItem(), Error", error);
            displayAlertToast(getString(R.string.order_revise_failed), false); 
        }
    }

    /**
     * Pulls the single order right away, with no ticket and no confirmation step.
     */
    private void onPullOrderBookItem(OrderBookItem item)
    {
        if (mT4Service != null)
        {
            Account account = mT4Service.host.getAccountData().getActiveAccount();  
            pullOrder(new OrderPull(account.AccountID, item.getMarket(), item.getOrderID()));
        }
    }

    /**
     * The market ID and description are saved persistently, so the filter outlives the app and
     * applies to every page. Only this page rebuilds here; other pages pick it up on their next
     * initializeOrders.
     */
    private void onFilterToMarketItem(OrderBookItem item)
    {
        if (mT4Service != null)
        {
            String marketID = item.getMarket().getMarketID();
            ContextSettings.persistent.saveString(ORDERBOOK_MARKET_FILTER_MARKETID, marketID);
            ContextSettings.persistent.saveString(ORDERBOOK_MARKET_FILTER_DESCR, mT4Service.host.getMarketData().getFormattedMarketDescription(item.getMarket()));

            initializeOrders();
        }
    }

    /**
     * Removing both keys turns the market filter off for every page; this page rebuilds
     * immediately.
     */
    private void onClearMarketFilter()
    {
        ContextSettings.persistent.remove(ORDERBOOK_MARKET_FILTER_MARKETID);
        ContextSettings.persistent.remove(ORDERBOOK_MARKET_FILTER_DESCR);

        initializeOrders();
    }

    /**
     * Each value is used as both the menu item ID and its display order. The description is a
     * string resource ID.
     */
    private enum ContextMenuItem
    {
        TradeContract   (0, R.string.orderbook_item_context_menu_tradecontract),
        ReviseOrder     (1, R.string.orderbook_item_context_menu_reviseorder),
        PullOrder       (2, R.string.orderbook_item_context_menu_pullorder),
        FilterToMarket  (3, R.string.context_menu_filter_to_market),;

        /**
         * Filled by the static block below; get returns null for an ID with no constant.
         */
        private static Map<Integer, ContextMenuItem> map = new HashMap<Integer, ContextMenuItem>();
        
        private final int value;
        private final int descr;

        private ContextMenuItem(int value, int descr) 
        {
            this.value = value;
            this.descr = descr;
        }

        public int getValue() {
            return value;
        }
        
        /**
         * Resolves the string resource through the application context on every call, not once
         * when the constant is created.
         */
        public String getDescription() {
            return T4Application.getContext().getString(descr);
        }

        public static ContextMenuItem get(int value)
        {
            return map.get(value);
        }

        static
        {
            for (ContextMenuItem item : ContextMenuItem.values())
                map.put(item.getValue(), item);
        }
    }
}
