/*
 * Shows one quote-board page as a drag-sortable list of market rows and keeps those rows current
 * from the T4 service. onCreate looks up the page by ID in QuoteBoardLayout, and onCreateView
 * picks the layout and either the auto or the entries adapter. onStart binds the service. Once it
 * connects, the fragment registers for market data and, on auto pages, for account profit updates;
 * onStop undoes all of this. Service callbacks are re-posted through mHandler. Edits to
 * mPage.Entries are followed by an adapter update and usually by QuoteBoardLayout.pageUpdated, and
 * the scroll position is saved and restored per page ID.
 */
package com.mitetia.t4android.quoteboard.pages;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import com.mobeta.android.dslv.DragSortItemView;
import com.mobeta.android.dslv.DragSortListView;
import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketDataHandler;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.SubscriptionLevel;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.AccountProfit;
import com.mitetia.api.accounts.AccountProfitUpdater;
import com.mitetia.api.accounts.PositionProfit;
import com.mitetia.application.ContextSettings;
import com.mitetia.application.ContextWriter;
import com.mitetia.application.quoteboard.QuoteBoardItem;
import com.mitetia.application.quoteboard.settings.QuoteBoardLayout;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.t4android.DisplayAs;
import com.mitetia.t4android.DisplayMarketHandler;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.marketpicker.MarketPickerActivity;
import com.mitetia.t4android.quoteboard.MarketDataAccess;
import com.mitetia.t4android.quoteboard.QuoteBoardAutoListAdapter;
import com.mitetia.t4android.quoteboard.QuoteBoardEntriesListAdapter;
import com.mitetia.t4android.quoteboard.QuoteBoardListAdapter;
import com.mitetia.util.FreqCounterEMA;
import com.mitetia.util.Range;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentQuoteBoardPage extends Fragment implements IFragmentQuoteBoardPage {
    private static final String sTAG = "FragmentQuoteBoardPage";
    /**
     * Replaced in onCreate by a tag that adds the page name, context group and instance ID, so log
     * lines from several page fragments can be told apart.
     */
    private String TAG = sTAG;

    public static final String ARG_PAGE_ID = "page_id";
    public static final String ARG_EDITMODE = "editmode";
    private static final String ARG_PAGE_CONTEXT_GROUP_ID = "context_group_id";

    /**
     * Taken from the static counter on every onCreate, so a recreated fragment gets a new number;
     * it is used only in TAG.
     */
    private int mInstanceID;
    private static int sInstanceID = 0;

    /**
     * Post-increment, so the first fragment created gets 0, the next 1, and so on.
     */
    private static int getNextInstanceID() {
        return sInstanceID++;
    }

    private QuoteBoardPage mPage = null;
    private QuoteBoardListAdapter quoteBoardListAdapter;
    private DragSortListView quoteBoardListView;
    private T4Service mT4Service;
    /**
     * Group ID stamped on every context-menu item this fragment adds; onContextItemSelected
     * handles only items of this group, so other fragments in the same activity are not acted on.
     */
    private int mContextGroupId = 0;
    /**
     * Created when the fragment is constructed, so posted runnables run on the looper of the
     * thread that built the fragment.
     */
    private Handler mHandler = new Handler();
    /**
     * Forced to false for auto pages in onCreate; when true, no context menu or row-tap handler is
     * installed.
     */
    private boolean mEditMode = false;
    /**
     * Created only for auto pages, in onServiceConnected, and released in onStop.
     */
    private AccountProfitUpdater mAccountProfitUpdater = null;
    /**
     * Set in onAttach only when the host activity implements DisplayMarketHandler; while it is
     * null, the ladder and chart requests do nothing.
     */
    private DisplayMarketHandler mDisplayMarketHandler = null;

    /**
     * Each constant carries the menu item ID, which is also used as its menu order, and a string
     * resource for its title; get maps a selected ID back to the constant.
     */
    private enum ContextMenuItem {
        ChangeMarket(0, R.string.quoteboard_item_context_menu_changemarket),
        AddNextExpiry(1, R.string.quoteboard_item_context_menu_addnextexpiry),
        RemoveRow(2, R.string.quoteboard_item_context_menu_remove),
        Chart(3, R.string.quoteboard_item_context_menu_chart);

        private final int value;
        private final int descr;

        private ContextMenuItem(int value, int descr) {
            this.value = value;
            this.descr = descr;
        }
        public int getValue() { return value; }
        /**
         * The title is resolved through the application context on every call rather than being
         * stored.
         */
        public String getDescription() { return T4Application.getContext().getString(descr);}

        /**
         * Returns null for an ID that no constant uses.
         */
        public static ContextMenuItem get(int value) { return map.get(Integer.valueOf(value )); }

        /**
         * Filled by the static block below, which runs after all constants exist, keyed by each
         * constant's value.
         */
        private static Map<Integer, ContextMenuItem> map = new HashMap<Integer, FragmentQuoteBoardPage.ContextMenuItem>();
        static {
            for (ContextMenuItem contextMenuItem : ContextMenuItem.values() ) {
                map.put(contextMenuItem.getValue(), contextMenuItem);
            }
        }
    }

    public static final String CONTEXT_TAG = "QuotesPage";
    /**
     * Non-persistent writer under the "QuotesPage" tag; scroll state is stored per page ID under
     * the keys ScrollPos and ScrollOffset.
     */
    private ContextWriter mContextWriter = new ContextWriter(ContextSettings.ContextType.NonPersistent, CONTEXT_TAG);

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment FragmentQuoteBoardPage.
     */
    public static FragmentQuoteBoardPage newInstance(long pageID, int contextGroupId) {
        // The bundle holds the page ID as a long and the context group ID; ARG_EDITMODE is not set
        // here, so edit mode stays false unless a caller adds it.
        FragmentQuoteBoardPage fragment = new FragmentQuoteBoardPage();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_CONTEXT_GROUP_ID, contextGroupId);
        args.putLong(ARG_PAGE_ID, pageID);
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentQuoteBoardPage() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every onCreate draws a fresh ID, including one after the fragment is recreated.
        mInstanceID = getNextInstanceID();

        // Without arguments mPage stays null, but onCreateView reads mPage, so the fragment has to
        // be created with arguments, as newInstance does.
        if (getArguments() != null) {
            mPage = QuoteBoardLayout.getPage(getArguments().getLong(ARG_PAGE_ID));
            mContextGroupId = getArguments().getInt(ARG_PAGE_CONTEXT_GROUP_ID, mContextGroupId);
            // Auto pages are never put in edit mode, whatever the argument says.
            mEditMode = mPage.isAuto() ? false : getArguments().getBoolean(ARG_EDITMODE, false);
            // For example, page "Main" in group 3 as the first instance gives
            // "FragmentQuoteBoardPage [Main/3] (0)".
            TAG = sTAG + " [" + mPage.PageName + "/" + mContextGroupId + "] (" + mInstanceID + ")";
        } else {
            TAG = sTAG + " [?]";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View result;
        // The CondensedQuotes layout uses its own resource; both layouts must contain a
        // DragSortListView with the ID quoteboard_list.
        if (mPage.Layout == QuoteBoardPage.PageLayout.CondensedQuotes) {
            result = inflater.inflate(R.layout.fragment_quoteboard_condensed, container, false);
        } else {
            result = inflater.inflate(R.layout.fragment_quoteboard, container, false);
        }

        quoteBoardListView = (DragSortListView) result.findViewById(R.id.quoteboard_list);
        // Both adapters get a MarketDataAccess that reads market data lazily from mT4Service and
        // returns null until the service is bound, so the adapter can exist before the connection
        // is made.
        if (mPage.isAuto()) {
            quoteBoardListAdapter = new QuoteBoardAutoListAdapter(mPage, new MarketDataAccess() {
                @Override
                public MarketData getMarketData() {
                    if (mT4Service != null) {
                        return mT4Service.host.getMarketData();
                    }
                    return null;
                }
            });
        } else {
            quoteBoardListAdapter = new QuoteBoardEntriesListAdapter(mPage, new MarketDataAccess() {
                @Override
                public MarketData getMarketData() {
                    if (mT4Service != null) {
                        return mT4Service.host.getMarketData();
                    }
                    return null;
                }
            });
        }
        // Edit mode is handed to the adapter before it is attached to the list.
        quoteBoardListAdapter.setEditMode(mEditMode);
        quoteBoardListView.setAdapter(quoteBoardListAdapter);

        // Both listeners change mPage.Entries directly and then refresh the adapter.
        quoteBoardListView.setDropListener(onDrop);
        quoteBoardListView.setRemoveListener(onRemove);

        quoteBoardListView.setOnScrollListener(new AbsListView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                onViewScrolled(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });

        // The long-press menu and tap-to-open-ladder exist only outside edit mode.
        if (!mEditMode) {
            registerForContextMenu(quoteBoardListView);
            quoteBoardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The item is looked up at tap time, and opening the ladder is posted so it
                    // runs after the click has been handled; displayLadder ignores a row with no
                    // market.
                    final QuoteBoardItem item = quoteBoardListAdapter.getQuoteBoardItem(position);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            displayLadder(item.getMarket());
                        }
                    });
                }
            });
        }

        return result;
    }

    /**
     * Moves an entry by removing it and inserting it at the target index. With [A,B,C,D], a drop
     * from 1 to 3 first gives [A,C,D] and then [A,C,D,B]. A drop onto its own position changes
     * nothing.
     */
    private DragSortListView.DropListener onDrop =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    Log.d(TAG, "DragSortListView.DropListener.onDrop(), from: " + from + ", to: " + to);
                    if (from != to) {
                        QuoteBoardPage.PageEntry item = mPage.Entries.remove(from);
                        mPage.Entries.add(to, item);
                        quoteBoardListAdapter.update();
                    }
                }
            };

    /**
     * Drag-removal refreshes the adapter and calls savePageLayout(false), which only notifies the
     * list without calling QuoteBoardLayout.pageUpdated.
     */
    private DragSortListView.RemoveListener onRemove =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    mPage.Entries.remove(which);
                    quoteBoardListAdapter.update();
                    savePageLayout(false);
                }
            };

    /**
     * The service reference is stored right away in the binder callback, while the UI work is
     * posted to mHandler; on disconnect only the reference is cleared.
     */
    private ServiceConnection t4Connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to T4Service, cast the IBinder and get the service instance
            T4Service.LocalBinder binder = (T4Service.LocalBinder) service;
            mT4Service = binder.getService();

            // And now update the UI...
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    FragmentQuoteBoardPage.this.onServiceConnected();
                }
            });
        }

        public void onServiceDisconnected(ComponentName className) {
            mT4Service = null;
        }
    };

    /**
     * Every callback posts its work to mHandler. Both list callbacks go to the same
     * onMarketListUpdated, and the list passed to onMarketListComplete is ignored.
     */
    MarketDataHandler mktDataHandler = new MarketDataHandler() {
        @Override
        public String getDescription() { return TAG; }

        @Override
        public void onContractsLoaded(final String exchangeID) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    FragmentQuoteBoardPage.this.onContractsLoaded(exchangeID);
                }
            });
        }

        @Override
        public void onMarketListUpdated(final String exchangeID, final String contractID) {
            //NOTE: We're not interested in the market list itself, just the messages that it has updated
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    FragmentQuoteBoardPage.this.onMarketListUpdated(exchangeID, contractID);
                }
            });
        }

        @Override
        public void onMarketListComplete(final String exchangeID, final String contractID, List<Market> marketList) {
            //NOTE: We're not interested in the market list itself, just the messages that it has updated
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    FragmentQuoteBoardPage.this.onMarketListUpdated(exchangeID, contractID);
                }
            });
        }
    };
    /**
     * Incremented once per onMarketUpdate call.
     */
    private FreqCounterEMA marketUpdateRate = new FreqCounterEMA(10);

    /**
     * Always redraws the list; calls QuoteBoardLayout.pageUpdated only when pageUpdated is true.
     */
    private void savePageLayout(boolean pageUpdated) {
        quoteBoardListAdapter.notifyDataSetChanged();
        if (pageUpdated) QuoteBoardLayout.pageUpdated(mPage);
    }

    /**
     * Loads markets only into rows of the given exchange and contract that have no market yet and
     * are not Complete, and only while those rows are on screen. Such rows are marked Complete.
     * Matching rows off screen keep waiting for a later call. The list is redrawn once, and only
     * if some row changed. Nothing happens until the service and its market data exist.
     */
    private void onMarketListUpdated(String exchangeID, String contractID) {
        if (mT4Service != null) {
            if (mT4Service.host.getMarketData() != null) {
                boolean listUpdated = false;
                int numItems = quoteBoardListAdapter.getCount();
                int firstVisible = quoteBoardListView.getFirstVisiblePosition();
                int lastVisible = quoteBoardListView.getLastVisiblePosition();
                for(int i = 0; i < numItems; i++) {
                    QuoteBoardItem item = quoteBoardListAdapter.getQuoteBoardItem(i);
                    if (item.getExchangeID().equals(exchangeID) && item.getContractID().equals(contractID) && item.getMarket() == null && item.getItemState() != QuoteBoardItem.ItemState.Complete) {
                        Log.d(TAG, "onMarketListUpdated(), Setting market on item: " + item);
                        if (i >= firstVisible && i <= lastVisible) {
                            quoteBoardListAdapter.loadMarket(item, mT4Service.host.getMarketData());
                            item.setItemState(QuoteBoardItem.ItemState.Complete);
                            listUpdated = true;
                        }
                    }
                }
                if (listUpdated) {
                    quoteBoardListAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Called when the active account changes; only the auto adapter has position rows to clear,
     * but the list is redrawn either way.
     */
    private void clearPositions() {
        if (quoteBoardListAdapter instanceof QuoteBoardAutoListAdapter) {
            ((QuoteBoardAutoListAdapter)quoteBoardListAdapter).clear();
        }
        quoteBoardListAdapter.notifyDataSetChanged();
    }

    /**
     * addPositionMarket reports whether the auto list changed, and the list is redrawn only then.
     */
    private void updatePosition(PositionProfit positionProfit) {
        if (quoteBoardListAdapter instanceof QuoteBoardAutoListAdapter) {
            if (((QuoteBoardAutoListAdapter)quoteBoardListAdapter).addPositionMarket(positionProfit)) {
                quoteBoardListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * On auto pages the rows come from positions. The first profit update posts one scroll
     * restore, because earlier restores are skipped while the saved position is past the row
     * count.
     */
    AccountProfitUpdater.UpdateHandler accountProfitUpdateHandler = new AccountProfitUpdater.UpdateHandler() {

        @Override
        public void onAccountProfitUpdated(AccountProfit account) {
            // The flag is set before posting, so later updates never queue a second restore. It is
            // never reset, so a later stop and start does not repeat this restore.
            if (!contextRestored) {
                contextRestored = true;
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        restoreContextSettings();
                    }
                });
            }
        }

        @Override
        public void onActiveAccountChanged(Account account) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    clearPositions();
                }
            });
        }

        @Override
        public void onPositionProfitUpdated(final PositionProfit positionProfit) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updatePosition(positionProfit);
                }
            });
        }

        boolean contextRestored = false;
    };

    /**
     * Passes the market's exchange, contract and market IDs to the host activity with the Ladder
     * mode.
     */
    private void displayLadder(Market market) {
        if (market != null && mDisplayMarketHandler != null) {
            mDisplayMarketHandler.onDisplayMarket(market.getExchangeID(), market.getContractID(), market.getMarketID(), DisplayAs.Ladder);
        }
    }

    /**
     * Same as displayLadder but asks for a Chart.
     */
    private void displayChart(Market market) {
        if (market != null && mDisplayMarketHandler != null) {
            mDisplayMarketHandler.onDisplayMarket(market.getExchangeID(), market.getContractID(), market.getMarketID(), DisplayAs.Chart);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity becomes the display handler only if it implements
        // DisplayMarketHandler.
        if (getActivity() != null) {
            if (getActivity() instanceof DisplayMarketHandler) {
                mDisplayMarketHandler = (DisplayMarketHandler)getActivity();
            }
        }
    }

    /**
     * Builds the menu only for the quote list, titled with the row's contract description. Entry
     * pages also get Change, Next Expiry and Remove. Change needs a contract that is not disabled,
     * while Next Expiry and Chart need the row's market to be loaded. Item IDs double as order, so
     * the items appear in enum order.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v.getId()==R.id.quoteboard_list) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            final QuoteBoardItem item = quoteBoardListAdapter.getQuoteBoardItem(info.position);
            menu.setHeaderTitle(item.getContractDescription());

            if (!mPage.isAuto()) {
                MenuItem itemContract = menu.add(mContextGroupId, ContextMenuItem.ChangeMarket.getValue(), ContextMenuItem.ChangeMarket.getValue(), ContextMenuItem.ChangeMarket.getDescription());
                itemContract.setEnabled(item.getContract() != null && !item.getContract().getDisabled());
                MenuItem itemNextExpr = menu.add(mContextGroupId, ContextMenuItem.AddNextExpiry.getValue(), ContextMenuItem.AddNextExpiry.getValue(), ContextMenuItem.AddNextExpiry.getDescription());
                itemNextExpr.setEnabled(item.getMarket() != null);
                menu.add(mContextGroupId, ContextMenuItem.RemoveRow.getValue(), ContextMenuItem.RemoveRow.getValue(), ContextMenuItem.RemoveRow.getDescription());
            }

            MenuItem menuItem = menu.add(mContextGroupId, ContextMenuItem.Chart.getValue(), ContextMenuItem.Chart.getValue(), ContextMenuItem.Chart.getDescription());
            menuItem.setEnabled(item.getMarket() != null);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items from another fragment's group return false so that fragment can handle them;
        // matched items return true to consume the selection.
        if (item.getGroupId() == mContextGroupId) {
            // The row position comes from the adapter menu info that Android attaches to the
            // selected item.
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
            QuoteBoardItem quoteBoardItem = quoteBoardListAdapter.getQuoteBoardItem(info.position);
            switch (ContextMenuItem.get(item.getItemId())) {
                case ChangeMarket:
                    showMarketPicker(info.position, quoteBoardItem);
                    break;
                case AddNextExpiry:
                    addNextMarket(info.position);
                    break;
                case RemoveRow:
                    removeRow(info.position);
                    break;
                case Chart:
                    displayChart(quoteBoardItem.getMarket());
                    break;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Scroll state is written only while the fragment's user-visible hint is set.
        if (getUserVisibleHint()) saveContextSettings();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list may still be empty here, and then the restore is skipped; it is tried again in
        // onServiceConnected and, on auto pages, after the first profit update.
        restoreContextSettings();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Bind to T4Service
        Intent intent = new Intent(getActivity(), T4Service.class);
        // BIND_AUTO_CREATE starts the service if needed; the t4Connection callback supplies the
        // service later.
        getActivity().bindService(intent, t4Connection, Context.BIND_AUTO_CREATE);

    }

    @Override
    public void onStop() {
        super.onStop();

        // The profit updater is unregistered and disconnected before the service reference is
        // cleared.
        if (mAccountProfitUpdater != null) {
            mAccountProfitUpdater.unregisterForUpdates(accountProfitUpdateHandler);
            mAccountProfitUpdater.disconnect();
        }

        // Market data is reached through mT4Service, so the handler is unregistered before the
        // reference is set to null.
        if (mT4Service != null) {
            if (mT4Service.host.getMarketData() != null) {
                mT4Service.host.getMarketData().unregisterForMarketData(mktDataHandler);
            }
        }

        getActivity().unbindService(t4Connection);
        mT4Service = null;
    }

    /**
     * Runs on mHandler after binding. It registers for market data, rebuilds the rows and, on auto
     * pages, starts a new AccountProfitUpdater on the service host. It then restores scroll state.
     * It does nothing if the service went away before the post ran.
     */
    private void onServiceConnected() {
        if (mT4Service != null) {
            if (mT4Service.host.getMarketData() != null) {
                mT4Service.host.getMarketData().registerForMarketData(mktDataHandler);
            }
        quoteBoardListAdapter.update();

        if (mPage.isAuto()) {
            mAccountProfitUpdater = new AccountProfitUpdater();
            mAccountProfitUpdater.connect(mT4Service.host);
            mAccountProfitUpdater.registerForUpdates(accountProfitUpdateHandler);
        }

        restoreContextSettings();
        }
    }

    /**
     * Saves the first visible position and the pixel offset of its top edge below the list
     * padding. A row top at -40 with 8 px padding stores -48, so setSelectionFromTop can later put
     * the partly scrolled row back exactly.
     */
    @Override
    public void saveContextSettings() {
        if (mContextWriter != null) {
            int scrollPosition = quoteBoardListView.getFirstVisiblePosition();

            View v = quoteBoardListView.getChildAt(0);
            int offset = (v == null) ? 0 : (v.getTop() - quoteBoardListView.getPaddingTop());

            mContextWriter.saveContextSetting(Integer.toString(mPage.PageID), "ScrollPos", scrollPosition);
            mContextWriter.saveContextSetting(Integer.toString(mPage.PageID), "ScrollOffset", offset);
        }
    }

    /**
     * Missing keys default to the current position and offset, which leaves the list where it is.
     */
    private void restoreContextSettings() {
        if (mContextWriter != null) {
            int firstVisiblePosition = quoteBoardListView.getFirstVisiblePosition();
            View c = quoteBoardListView.getChildAt(0);
            int currentScrollOffset = (c == null) ? 0 : (c.getTop() - quoteBoardListView.getPaddingTop());

            int savedScrollPos = mContextWriter.getIntContextSetting(Integer.toString(mPage.PageID), "ScrollPos", firstVisiblePosition);
            int savedScrollOffset = mContextWriter.getIntContextSetting(Integer.toString(mPage.PageID), "ScrollOffset", currentScrollOffset);
            // A saved position at or beyond the current row count, for example on a list not yet
            // filled, is skipped.
            if (savedScrollPos < quoteBoardListView.getCount()) {
                quoteBoardListView.setSelectionFromTop(savedScrollPos, savedScrollOffset);
            }
        }
    }

    /**
     * The row position goes in the "tag" extra as a string, so onActivityResult can tell which
     * entry to replace.
     */
    private void showMarketPicker(int position, QuoteBoardItem quoteBoardItem) {
        final Intent intent = new Intent(getActivity(), MarketPickerActivity.class);
        intent.putExtra("exchangeid", quoteBoardItem.getExchangeID());
        intent.putExtra("contractid", quoteBoardItem.getContractID());
        intent.putExtra("marketid", quoteBoardItem.getMarketID());
        intent.putExtra("tag", Integer.toString(position));
        intent.putExtra("title", quoteBoardItem.getContractDescription());
        startActivityForResult(intent, MARKET_PICKER_REQUEST);
    }

    /**
     * Request code used to recognise the market picker's result in onActivityResult.
     */
    static final int MARKET_PICKER_REQUEST = 88;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == MARKET_PICKER_REQUEST) {// If the contract code has come back
            if (resultCode==Activity.RESULT_OK) {
                // The returned IDs and the row index from "tag" come back in the result intent.
                String exchangeID = data.getStringExtra("exchangeid");
                String contractID = data.getStringExtra("contractid");
                String marketID = data.getStringExtra("marketid");
                int pageEntryIndex = Integer.parseInt(data.getStringExtra("tag"));

                // The new entry carries only the three IDs, so any other field of the replaced
                // entry, such as BaseMarketID or Extra, is dropped.
                QuoteBoardPage.PageEntry pageEntry = new QuoteBoardPage.PageEntry();
                pageEntry.ExchangeID = exchangeID;
                pageEntry.ContractID = contractID;
                pageEntry.MarketID = marketID;
                // Replaces the entry in place by removing it and inserting at the same index,
                // keeping the row order.
                mPage.Entries.remove(pageEntryIndex);
                mPage.Entries.add(pageEntryIndex, pageEntry);
                quoteBoardListAdapter.update();
                QuoteBoardLayout.pageUpdated(mPage);
            }
        }
    }

    //NOTE: Appends to end of market list
    @Override
    public void addEntry(QuoteBoardPage.PageEntry entry) {
        // The adapter is updated first so its count includes the new row; the list then scrolls
        // toward the end, and the layout is stored through pageUpdated.
        mPage.Entries.add(entry);
        quoteBoardListAdapter.update();
        quoteBoardListView.smoothScrollToPosition(quoteBoardListAdapter.getCount());
        QuoteBoardLayout.pageUpdated(mPage);
    }

    /**
     * Only for a row that has a non-empty market ID, and only while market data is available.
     * Inserts a new entry right after it with the same exchange and contract, the row's market as
     * BaseMarketID and Extra "+1". For the row at 2, the entry goes in at 3, the layout is saved,
     * and the list scrolls to 3.
     */
    public void addNextMarket(int position) {
        if (mT4Service != null) {
            if (mT4Service.host.getMarketData() != null) {
                QuoteBoardItem item = quoteBoardListAdapter.getQuoteBoardItem(position);
                if (item != null && item.getMarketID() != null && !item.getMarketID().isEmpty()) {

                    QuoteBoardPage.PageEntry entry = new QuoteBoardPage.PageEntry();
                    entry.ExchangeID = item.PageEntry.ExchangeID;
                    entry.ContractID = item.PageEntry.ContractID;
                    entry.BaseMarketID = item.PageEntry.MarketID;
                    entry.Extra = "+1";

                    mPage.Entries.add(position + 1, entry);

                    quoteBoardListAdapter.update();
                    savePageLayout(true);

                    quoteBoardListView.smoothScrollToPosition(position + 1);
                }
            }
        }
    }

    /**
     * Unlike drag-removal, this path saves the layout through savePageLayout(true).
     */
    public void removeRow(int position) {
        mPage.Entries.remove(position);
        quoteBoardListAdapter.update();
        savePageLayout(true);
    }

    private void onViewScrolled(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Redraws every visible row with the refresh flag true. Rows whose view carries no
     * QuoteBoardItem tag under quoteboard_item are skipped.
     */
    @Override
    public void updatePage() {
        Range<Integer> visibleRange = Range.of(quoteBoardListView.getFirstVisiblePosition(), quoteBoardListView.getLastVisiblePosition());

        // Update any outstanding updates
        for(int i = visibleRange.start(); i <= visibleRange.end(); i++) {
            // Child views are numbered from the first visible row: with rows 5 to 9 visible, row 7
            // is child 2.
            View listItem = getListViewChild(i - visibleRange.start());
            Object tag = (listItem == null) ? null : listItem.getTag(R.id.quoteboard_item);
            if (tag != null && tag instanceof QuoteBoardItem) {
                QuoteBoardItem item = (QuoteBoardItem)tag;

                quoteBoardListAdapter.updateView(listItem, item, true);
            }
        }
    }

    /**
     * For each visible row whose market ID is a key in the map, sets that subscription to the
     * screen-width depth buffer at BestOnly depth. Rows not in the map are left alone.
     */
    @Override
    public void checkSubscriptions(Map<String, SubscriptionLevel> subscriptions) {
        Range<Integer> visibleRange = Range.of(quoteBoardListView.getFirstVisiblePosition(), quoteBoardListView.getLastVisiblePosition());

        // Refresh the subscriptions of the visible items
        for(int i = visibleRange.start(); i <= visibleRange.end(); i++) {
            View listItem = getListViewChild(i - visibleRange.start());
            Object tag = (listItem == null) ? null : listItem.getTag(R.id.quoteboard_item);
            if (tag != null && tag instanceof QuoteBoardItem) {
                QuoteBoardItem qbItem = (QuoteBoardItem)tag;
                SubscriptionLevel subscription = subscriptions.get(qbItem.getMarketID());
                if (subscription != null) {
                    subscription.update(getDepthBuffer(), DepthLevels.BestOnly);
                }
            }
        }
    }

    /**
     * NoSubscription when no activity is attached; otherwise SmartTrade for a screen width of 598
     * dp or more, else Smart.
     */
    private DepthBuffer getDepthBuffer() {
        DepthBuffer result = DepthBuffer.NoSubscription;

        if (getActivity() != null) {
            int scrWidthDp = getActivity().getResources().getConfiguration().screenWidthDp;
            if (scrWidthDp >= 598) {
                result = DepthBuffer.SmartTrade;
            } else {
                result = DepthBuffer.Smart;
            }
        }

        return result;
    }

    /**
     * Any row of this exchange still lacking a contract triggers one full adapter update after the
     * loop, however many rows match.
     */
    private void onContractsLoaded(String exchangeID) {
        int numItems = quoteBoardListAdapter.getCount();
        boolean listUpdated = false;
        for(int i = 0; i < numItems; i++) {
            QuoteBoardItem item = quoteBoardListAdapter.getQuoteBoardItem(i);
            if (item.getExchangeID().equals(exchangeID) && item.getContract() == null) {
                // Possibly reloaded contract, update the list
                listUpdated = true;
            }
        }
        if (listUpdated) {
            quoteBoardListAdapter.update();
        }
    }

    /**
     * DragSortListView wraps each row in a DragSortItemView, so the wrapper's first child is
     * returned as the view that carries the row tag. If the wrapper is empty, the wrapper itself
     * is returned.
     */
    private View getListViewChild(int index) {
        View childView = quoteBoardListView.getChildAt(index);

        if (childView instanceof DragSortItemView) {
            View selectionContainerView = ((DragSortItemView)childView).getChildAt(0);
            if (selectionContainerView != null) {
                childView = selectionContainerView;
            }
        }

        return childView;
    }

    /**
     * Every row whose market ID matches gets the snapshot, including rows off screen and duplicate
     * rows for the same market. Only rows inside the visible range are redrawn in place, with the
     * refresh flag false.
     */
    @Override
    public void onMarketUpdate(MarketDataSnapshot marketDataSnapshot) {
        marketUpdateRate.increment();
        Range<Integer> visibleRange = Range.of(quoteBoardListView.getFirstVisiblePosition(), quoteBoardListView.getLastVisiblePosition());
        int numItems = quoteBoardListAdapter.getCount();
        for(int i = 0; i < numItems; i++) {
            QuoteBoardItem quoteBoardItem = quoteBoardListAdapter.getQuoteBoardItem(i);
            if (marketDataSnapshot.market.getMarketID().equals(quoteBoardItem.getMarketID())) {

                quoteBoardItem.Update(marketDataSnapshot);
                if (visibleRange.contains(i)) {

                    // Get the view for this marketID
                    View listItem = getListViewChild(i - visibleRange.start());
                    if (listItem != null) {
                        quoteBoardListAdapter.updateView(listItem, quoteBoardItem, false);
                    }
                }
            }
        }
    }

    /**
     * Same matching as onMarketUpdate: each matching row receives the Market object, and only
     * visible ones are redrawn at once.
     */
    @Override
    public void onMarketDetails(Market market) {
        Range<Integer> visibleRange = Range.of(quoteBoardListView.getFirstVisiblePosition(), quoteBoardListView.getLastVisiblePosition());
        int numItems = quoteBoardListAdapter.getCount();
        for(int i = 0; i < numItems; i++) {
            QuoteBoardItem quoteBoardItem = quoteBoardListAdapter.getQuoteBoardItem(i);
            if (market.getMarketID().equals(quoteBoardItem.getMarketID())) {

                quoteBoardItem.setMarket(market);
                if (visibleRange.contains(i)) {

                    // Get the view for this marketID
                    View listItem = getListViewChild(i - visibleRange.start());
                    if (listItem != null) {
                        quoteBoardListAdapter.updateView(listItem, quoteBoardItem, false);
                    }
                }
            }
        }
    }

}
