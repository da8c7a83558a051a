/*
 * Shows one quote-board page as a grid of chart tiles, one per page entry, and keeps it in step
 * with T4Service. onStart binds to the service, and the binding callback posts work to mHandler
 * that registers the market-data listener, updates the adapter and restores the saved scroll
 * position; onStop unregisters and unbinds. Market-data callbacks are reposted to mHandler, and
 * per-row redraws touch only visible grid children, found by mapping adapter positions to child
 * indexes. Context-menu actions and the market-picker result edit mPage.Entries, update the
 * adapter, then report the page through QuoteBoardLayout.pageUpdated.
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
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.mobeta.android.dslv.DragSortItemView;
import com.mitetia.api.Market;
import com.mitetia.api.MarketDataHandler;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.SubscriptionLevel;
import com.mitetia.api.chartdata.ChartDataSubscriptionHandler;
import com.mitetia.api.chartdata.DataSeriesSubscription;
import com.mitetia.application.ContextSettings;
import com.mitetia.application.ContextWriter;
import com.mitetia.application.chart.chartdata.DataLoadArgs;
import com.mitetia.application.quoteboard.settings.QuoteBoardLayout;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.t4android.DisplayAs;
import com.mitetia.t4android.DisplayMarketHandler;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.chart.ChartTileView;
import com.mitetia.t4android.marketpicker.MarketPickerActivity;
import com.mitetia.t4android.quoteboard.QuoteBoardChartItem;
import com.mitetia.t4android.quoteboard.QuoteBoardChartListAdapter;
import com.mitetia.util.FreqCounterEMA;
import com.mitetia.util.Range;
import com.mitetia.util.ReturnFlag;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentChartPage extends Fragment implements IFragmentQuoteBoardPage
{
    /**
     * Replaced in onCreate with a label holding the page name and group id, so each instance logs
     * under its own name; also returned by mktDataHandler.getDescription.
     */
    private String TAG =  sTAG;
    private static final String sTAG = "FragmentChartPage";
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PAGE_CONTEXT_GROUP_ID = "context_group_id";
    public static final String ARG_PAGE_ID = "page_id";
    /**
     * Request code passed by showMarketPicker and matched in onActivityResult.
     */
    final static int MARKET_PICKER_REQUEST = 88;
    private GridView mGridView;
    private QuoteBoardChartListAdapter mListAdapter;
    /**
     * Looked up in onCreate and shared with the adapter; later methods read it without a null
     * check, so the fragment needs the arguments that newInstance supplies.
     */
    private QuoteBoardPage mPage = null;
    /**
     * Set by the binding callback and cleared on disconnect and in onStop; the adapter reads it
     * through ServiceAccess, so it can see null while unbound.
     */
    private T4Service mT4Service;
    /**
     * Used as the group id of every context-menu item this page adds, so onContextItemSelected can
     * ignore items that other pages' menus add.
     */
    private int mContextGroupId = 0;
    /**
     * Bound to the looper of the thread that constructs the fragment; service and market-data
     * callbacks are reposted here.
     */
    private Handler mHandler = new Handler();
    /**
     * Stays null unless the host activity implements DisplayMarketHandler, in which case taps and
     * the Chart menu item do nothing.
     */
    private DisplayMarketHandler mDisplayMarketHandler = null;
    /**
     * Non-persistent store, used to keep each page's scroll position under its PageID.
     */
    private ContextWriter mContextWriter = new ContextWriter(ContextSettings.ContextType.NonPersistent, CONTEXT_TAG);
    public static final String CONTEXT_TAG = "QuotesPage";

    /**
     * Arguments set here are kept by the framework when it recreates the fragment, so onCreate can
     * always rebuild the page from them.
     */
    public static FragmentChartPage newInstance(long pageID, int contextGroupID)
    {
        FragmentChartPage fragment = new FragmentChartPage();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE_CONTEXT_GROUP_ID, contextGroupID);
        args.putLong(ARG_PAGE_ID, pageID);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor for the framework to re-create them.
     */
    public FragmentChartPage()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if(args != null)
        {
            mPage = QuoteBoardLayout.getPage(args.getLong(ARG_PAGE_ID));
            // Falls back to the current value, 0, when no group id was stored.
            mContextGroupId = getArguments().getInt(ARG_PAGE_CONTEXT_GROUP_ID, mContextGroupId);

            // Relies on getPage having found the page; a missing page makes this dereference fail.
            TAG = "FragmentQuoteBoardPage [" + mPage.PageName + "/" + mContextGroupId + "]";
        }
        else
        {
            TAG = "FragmentQuoteBoardPage [?]";
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_quoteboard_chart_page, container, false);
        mGridView = (GridView)view.findViewById(R.id.quoteboard_grid);
        // The adapter gets a callback rather than the service, so it reads mT4Service at call time
        // and sees null before binding or after onStop.
        mListAdapter = new QuoteBoardChartListAdapter(mPage, new QuoteBoardChartListAdapter.ServiceAccess()
        {
            @Override
            public T4Service getService()
            {
                return mT4Service;
            }
        });
        mGridView.setAdapter(mListAdapter);

        mGridView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                onViewScrolled(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
        // Long presses on a grid item then build their menu in onCreateContextMenu.
        registerForContextMenu(mGridView);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                QuoteBoardChartItem item = mListAdapter.getQuoteBoardItem(position);
                // A tap opens a chart only when the row has a market that reports ready; otherwise
                // it is ignored.
                if(item != null && item.getMarket() != null)
                {
                    if(item.getMarket().isReady(null))
                    {
                        displayChart(item.getMarket().getAPIMarket());
                    }
                }
            }
        });

        return view;
    }

    /**
     * Always redraws; with rebuild true the page is also reported to QuoteBoardLayout.
     */
    private void savePageLayout(boolean rebuild)
    {
        mListAdapter.notifyDataSetChanged();
        if(rebuild)
        {
            QuoteBoardLayout.pageUpdated(mPage);
        }
    }


    /**
     * Runs on mHandler when a market list arrives for one exchange and contract. It assigns market
     * data to matching rows that have none, but only to rows currently on screen; off-screen
     * matches keep their state. For example, with rows 2 to 5 visible, a match at row 7 is left
     * for a later call.
     */
    private void onMarketListUpdated(String marketExchangeID, String marketContractID)
    {
        if(mT4Service != null && mT4Service.host.getMarketData() != null)
        {
            boolean dataChanged = false;
            int count = mListAdapter.getCount();
            int firstViewIndex = mGridView.getFirstVisiblePosition();
            int lastViewIndex = mGridView.getLastVisiblePosition();
            for(int i = 0; i < count; i++)
            {
                QuoteBoardChartItem item = mListAdapter.getQuoteBoardItem(i);
                if(item.getExchangeID().equals(marketExchangeID) && item.getContractID().equals(marketContractID))
                {
                    // Rows that already have a market or are marked Complete are skipped, so
                    // repeated notifications for the same contract do not reload them.
                    if(item.getMarket() == null && item.getItemState() != QuoteBoardChartItem.ItemState.Complete)
                    {
                        Log.d(TAG, "onMarketListUpdated(), Setting market on item: " + item);
                        if(i >= firstViewIndex && i <= lastViewIndex)
                        {
                            mListAdapter.loadMarket(item, mT4Service.host.getMarketData());
                            // Marking Complete makes later list notifications for this contract
                            // leave the row alone.
                            item.setItemState(QuoteBoardChartItem.ItemState.Complete);
                            dataChanged = true;
                        }
                    }
                }
            }

            // Notifies once after the loop instead of per row.
            if(dataChanged)
            {
                mListAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onMarketDetails(Market market)
    {

    }


    /**
     * Asks the host activity to open the market as a ladder; does nothing without both a market
     * and a handler.
     */
    private void displayLadder(Market market)
    {
        if(market != null && mDisplayMarketHandler != null)
        {
            mDisplayMarketHandler.onDisplayMarket(market.getExchangeID(), market.getContractID(), market.getMarketID(), DisplayAs.Ladder);
        }
    }

    /**
     * Same request with DisplayAs.Chart; reached from a tap and from the Chart menu item.
     */
    private void displayChart(Market market)
    {
        if(market != null && mDisplayMarketHandler != null)
        {
            mDisplayMarketHandler.onDisplayMarket(market.getExchangeID(), market.getContractID(), market.getMarketID(), DisplayAs.Chart);
        }
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // Captures the host as the display handler when it implements the interface.
        if(getActivity() != null && getActivity() instanceof DisplayMarketHandler)
        {
            mDisplayMarketHandler = (DisplayMarketHandler)getActivity();
        }
    }

    /**
     * Each constant pairs a menu item id, also used as its order, with a string resource; the
     * static map turns MenuItem ids back into constants.
     */
    private enum ContextMenuItem
    {
        ChangeMarket(0, R.string.quoteboard_item_context_menu_changemarket),
        AddNextExpiry(1, R.string.quoteboard_item_context_menu_addnextexpiry),
        RemoveRow(2, R.string.quoteboard_item_context_menu_remove),
        Chart(3, R.string.quoteboard_item_context_menu_chart);

        ContextMenuItem(int itemID, int descriptionID)
        {
            value = itemID;
            descr = descriptionID;
        }

        private final int value;
        private final int descr;
        /**
         * Filled by the static block after the constants exist; get returns null for an id not
         * among the four values.
         */
        private static Map<Integer, ContextMenuItem> map = new HashMap<Integer, ContextMenuItem>();

        static
        {
            for(ContextMenuItem menuItem : ContextMenuItem.values())
            {
                map.put(menuItem.getValue(), menuItem);
            }
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Resolves the string through the application context each time it is called.
         */
        public String getDescription()
        {
            return T4Application.getContext().getString(descr);
        }

        public static ContextMenuItem get(int value)
        {
            return map.get(value);
        }
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only the grid registered for a context menu; the header shows the row's contract
        // description.
        if (v.getId()==R.id.quoteboard_grid)
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            QuoteBoardChartItem item = mListAdapter.getQuoteBoardItem(info.position);
            menu.setHeaderTitle( item.getContractDescription());
            // ChangeMarket needs a known contract that is not disabled; AddNextExpiry and Chart
            // need a loaded market; RemoveRow is always enabled. Item id and order are both the
            // enum value, so the items appear in order 0 to 3.
            menu.add(mContextGroupId, ContextMenuItem.ChangeMarket.getValue(), ContextMenuItem.ChangeMarket.getValue(), ContextMenuItem.ChangeMarket.getDescription()).setEnabled(item.getContract() != null && !item.getContract().getDisabled());
            menu.add(mContextGroupId, ContextMenuItem.AddNextExpiry.getValue(), ContextMenuItem.AddNextExpiry.getValue(), ContextMenuItem.AddNextExpiry.getDescription()).setEnabled(item.getMarket() != null);
            menu.add(mContextGroupId, ContextMenuItem.RemoveRow.getValue(), ContextMenuItem.RemoveRow.getValue(), ContextMenuItem.RemoveRow.getDescription());
            menu.add(mContextGroupId, ContextMenuItem.Chart.getValue(), ContextMenuItem.Chart.getValue(), ContextMenuItem.Chart.getDescription()).setEnabled(item.getMarket() != null);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Items from another group are left for other handlers by returning false.
        if(item.getGroupId() == mContextGroupId)
        {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            QuoteBoardChartItem quoteItem = mListAdapter.getQuoteBoardItem(info.position);
            switch (ContextMenuItem.get(item.getItemId()))
            {
                case ChangeMarket:
                    // Returns at once; the other cases break and reach the same return true.
                    showMarketPicker(info.position, quoteItem);
                    return true;

                case AddNextExpiry:
                    addNextMarket(info.position);
                    break;

                case RemoveRow:
                    removeRow(info.position);
                    break;

                case Chart:
                    // A market that is not ready is not opened, but the selection still counts as
                    // handled.
                    if(quoteItem.getMarket().isReady(null))
                    {
                        displayChart(quoteItem.getMarket().getAPIMarket());
                    }
                    break;
            }

            return true;
        }

        return false;
    }

    @Override
    public void onPause()
    {
        Log.d(TAG, "onPause()");
        super.onPause();
        // Paired with restoreContextSettings in onResume, so the scroll position survives a pause.
        saveContextSettings();
    }

    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume()");
        super.onResume();
        restoreContextSettings();
    }


    /**
     * Stores the service on connect and defers registration and adapter work to mHandler by
     * posting it.
     */
    private ServiceConnection t4Connection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder)
        {
            T4Service.LocalBinder binder = (T4Service.LocalBinder) iBinder;
            mT4Service = binder.getService();

            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    FragmentChartPage.this.onServiceConnected();
                }
            });


        }

        @Override
        public void onServiceDisconnected(ComponentName componentName)
        {
            // Only drops the reference; the market-data listener is unregistered in onStop.
            mT4Service = null;
        }
    };

    @Override
    public void onStart()
    {

        super.onStart();

        Intent intent = new Intent(getActivity(), T4Service.class);
        // BIND_AUTO_CREATE starts the service if needed; the binding is released in onStop.
        getActivity().bindService(intent, t4Connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // Unregisters while the service reference is still valid, before unbinding clears it.
        if(mT4Service != null && mT4Service.host.getMarketData() != null)
        {
            mT4Service.host.getMarketData().unregisterForMarketData(mktDataHandler);
        }

        getActivity().unbindService(t4Connection);
        mT4Service = null;
    }

    /**
     * Registers for market data, updates the adapter, then restores scroll last so setSelection is
     * applied after the update.
     */
    private void onServiceConnected()
    {
        if(mT4Service != null && mT4Service.host.getMarketData() != null)
        {
            mT4Service.host.getMarketData().registerForMarketData(mktDataHandler);
        }
        mListAdapter.update();

        restoreContextSettings();
    }

    /**
     * Each callback is reposted to mHandler. Both the list-updated and list-complete callbacks
     * lead to the same onMarketListUpdated, and the supplied markets list is not read.
     */
    MarketDataHandler mktDataHandler = new MarketDataHandler()
    {
        @Override
        public String getDescription()
        {
            return TAG;
        }

        @Override
        public void onContractsLoaded(final String marketExchangeID)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    FragmentChartPage.this.onContractsLoaded(marketExchangeID);
                }
            });
        }

        @Override
        public void onMarketListUpdated(final String marketExchangeID, final String marketContractID)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    FragmentChartPage.this.onMarketListUpdated(marketExchangeID, marketContractID);
                }
            });

        }

        @Override
        public void onMarketListComplete(final String marketExchangeID, final String marketContractID, List<Market> markets)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    FragmentChartPage.this.onMarketListUpdated(marketExchangeID, marketContractID);
                }
            });
        }
    };

    /**
     * Saves the first visible position and the top child's offset from the grid's top padding
     * under the page's ID. For example, first visible row 4 with its child at top -30 and padding
     * 10 saves 4 and -40.
     */
    @Override
    public void saveContextSettings()
    {
        if(mContextWriter != null)
        {
            int scrollPos = mGridView.getFirstVisiblePosition();
            View v = mGridView.getChildAt(0);
            // An empty grid has no child, so the offset defaults to 0.
            int scrollOffset = (v == null) ? 0 : v.getTop() - mGridView.getPaddingTop();

            mContextWriter.saveContextSetting(Integer.toString(mPage.PageID), "ScrollPos", scrollPos);
            mContextWriter.saveContextSetting(Integer.toString(mPage.PageID), "ScrollOffset", scrollOffset);
        }
    }


    /**
     * Uses the current position as the default, so with nothing saved the grid stays where it is;
     * only the position is passed to setSelection.
     */
    private void restoreContextSettings()
    {
        if(mContextWriter != null)
        {
            int scrollPos = mGridView.getFirstVisiblePosition();
            View v = mGridView.getChildAt(0);
            int scrollOffset = (v == null) ? 0 : v.getTop() - mGridView.getPaddingTop();

            scrollPos = mContextWriter.getIntContextSetting(Integer.toString(mPage.PageID), "ScrollPos", scrollPos);
            scrollOffset = mContextWriter.getIntContextSetting(Integer.toString(mPage.PageID), "ScrollOffset", scrollOffset);
            mGridView.setSelection(scrollPos);
        }
    }

    /**
     * The row index travels as the string extra "tag"; onActivityResult parses it back to find the
     * row to replace.
     */
    private void showMarketPicker(int index, QuoteBoardChartItem item)
    {
        Intent marketPickerIntent = new Intent(getActivity(), MarketPickerActivity.class);
        marketPickerIntent.putExtra("exchangeid", item.getExchangeID());
        marketPickerIntent.putExtra("contractid", item.getContractID());
        marketPickerIntent.putExtra("marketid", item.getMarketID());
        marketPickerIntent.putExtra("tag", Integer.toString(index));
        marketPickerIntent.putExtra("title", item.getContractDescription());
        startActivityForResult(marketPickerIntent, MARKET_PICKER_REQUEST);
    }

    /**
     * On RESULT_OK the entry at the returned index is replaced by one naming the chosen exchange,
     * contract and market, and the page is reported.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == MARKET_PICKER_REQUEST)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                String marketExchangeID = data.getStringExtra("exchangeid");
                String marketContractID = data.getStringExtra("contractid");
                String marketID = data.getStringExtra("marketid");
                int index = Integer.parseInt(data.getStringExtra("tag"));
                QuoteBoardPage.PageEntry entry = new QuoteBoardPage.PageEntry();
                entry.ExchangeID = marketExchangeID;
                entry.ContractID = marketContractID;
                entry.MarketID = marketID;

                // Removing and then inserting at the same index keeps the order: replacing index 2
                // in A,B,C,D gives A,B,X,D.
                mPage.Entries.remove(index);
                mPage.Entries.add(index, entry);

                mListAdapter.update();

                QuoteBoardLayout.pageUpdated(mPage);
            }
        }
    }

    /**
     * Appends to the end of the page, updates the adapter, scrolls toward the new last row and
     * reports the page.
     */
    @Override
    public void addEntry(QuoteBoardPage.PageEntry entry)
    {
        mPage.Entries.add(entry);
        mListAdapter.update();

        mGridView.smoothScrollToPosition(mListAdapter.getCount());

       QuoteBoardLayout.pageUpdated(mPage);
    }

    /**
     * Needs the service with market data and a row with a non-empty market id. The new entry keeps
     * the row's exchange and contract, sets no MarketID, and names the row's market as
     * BaseMarketID with Extra "+1".
     */
    public void addNextMarket(int index)
    {
        if(mT4Service != null && mT4Service.host.getMarketData() != null)
        {
            QuoteBoardChartItem quoteItem = mListAdapter.getQuoteBoardItem(index);
            if (quoteItem != null && quoteItem.getMarketID() != null && !quoteItem.getMarketID().isEmpty())
            {
                QuoteBoardPage.PageEntry entry = new QuoteBoardPage.PageEntry();
                entry.ExchangeID = quoteItem.PageEntry.ExchangeID;
                entry.ContractID = quoteItem.PageEntry.ContractID;
                entry.BaseMarketID  = quoteItem.PageEntry.MarketID;
                entry.Extra = "+1";

                // Inserts directly below the source row; with index 3 it becomes row 4 and the old
                // row 4 shifts to 5.
                mPage.Entries.add(index + 1, entry);
                mListAdapter.update();
                // The adapter is already updated; this notifies and reports the page.
                savePageLayout(true);
                mGridView.smoothScrollToPosition(index + 1);
            }
        }
    }

    /**
     * The index is the long-pressed row's position; the page is updated and reported.
     */
    public void removeRow(int index)
    {
        mPage.Entries.remove(index);
        mListAdapter.update();


        savePageLayout(true);
    }

    /**
     * Redraws every visible row from the item stored in its view tag, passing true where
     * onMarketUpdate passes false.
     */
    @Override
    public void updatePage()
    {
        // getChildAt counts only visible children, so child index is position minus first visible:
        // with rows 5 to 8 visible, positions 5..8 map to children 0..3.
        Range<Integer> pageRange = Range.of(mGridView.getFirstVisiblePosition(), mGridView.getLastVisiblePosition());
        for(int index = pageRange.start(); index <= pageRange.end(); index++)
        {
            View v = getListViewChild((index - pageRange.start()));
            Object tag = (v == null) ? null : v.getTag(R.id.quoteboard_item);
            if(tag != null && tag instanceof QuoteBoardChartItem)
            {
                QuoteBoardChartItem item = (QuoteBoardChartItem) tag;
                mListAdapter.updateView(v, item, true);
            }
        }
    }



    /**
     * For each visible row whose market id has an entry in the map, that level is set to a smart
     * depth buffer with best-only levels; off-screen rows leave their entries untouched.
     */
    @Override
    public void checkSubscriptions(Map<String, SubscriptionLevel> subscriptions)
    {
        Range<Integer> pageRange = Range.of(mGridView.getFirstVisiblePosition(), mGridView.getLastVisiblePosition());
        for(int index = pageRange.start(); index <= pageRange.end(); index++)
        {
            View v = getListViewChild(index - pageRange.start());
            Object tag = (v == null) ? null : v.getTag(R.id.quoteboard_item);
            if(tag != null && tag instanceof QuoteBoardChartItem)
            {
                QuoteBoardChartItem item = (QuoteBoardChartItem) tag;
                SubscriptionLevel level = subscriptions.get(item.getMarketID());
                if(level != null)
                {
                    level.update(DepthBuffer.Smart, DepthLevels.BestOnly);
                }
            }
        }
    }

    /**
     * Updates the adapter once if any row on the given exchange still has no contract; otherwise
     * nothing changes.
     */
    private void onContractsLoaded(String marketExchangeID)
    {
        int count = mListAdapter.getCount();
        boolean refresh = false;
        for(int i = 0; i < count; i++)
        {
            QuoteBoardChartItem item = mListAdapter.getQuoteBoardItem(i);
            if(item.getExchangeID().equals(marketExchangeID) && item.getContract() == null)
            {
                refresh = true;
            }
        }

        if(refresh)
        {
            mListAdapter.update();
        }
    }

    private void onViewScrolled(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {

    }

    /**
     * Applies the snapshot to every row with the same market id, duplicates and off-screen rows
     * included, but redraws only rows within the visible range.
     */
    @Override
    public void onMarketUpdate(MarketDataSnapshot snapshot)
    {
        marketUpdateRate.increment();

        Range<Integer> pageRange = Range.of(mGridView.getFirstVisiblePosition(), mGridView.getLastVisiblePosition());
        int count = mListAdapter.getCount();
        for(int index = 0; index < count; index++)
        {
            QuoteBoardChartItem item = mListAdapter.getQuoteBoardItem(index);
            if(snapshot.market.getMarketID().equals(item.getMarketID()))
            {
                item.Update(snapshot);

                if(pageRange.contains(index))
                {
                    View v = getListViewChild((index - pageRange.start()));
                    if(v != null)
                    {
                        mListAdapter.updateView(v, item, false);
                    }
                }
            }
        }

    }

    /**
     * Returns the grid child at a visible index, unwrapping a DragSortItemView to its first child
     * so tag and view lookups reach the row itself; returns null when no child exists at that
     * index.
     */
    private View getListViewChild(int position)
    {
        View viewChild = mGridView.getChildAt(position);
        if(viewChild != null)
        {
            if(viewChild instanceof DragSortItemView)
            {
                DragSortItemView dragSortView = (DragSortItemView) viewChild;
                View insideView = dragSortView.getChildAt(0);
                if(insideView != null)
                {
                    viewChild = insideView;
                }
            }
        }

        return viewChild;
    }

    /**
     * Counts calls to onMarketUpdate.
     */
    private FreqCounterEMA marketUpdateRate = new FreqCounterEMA(10);

    /**
     * Flushes refresh visible chart tiles whose load arguments match, subscription checks mark
     * matching series, and the flush timer queues a live-trade flush; update and reset callbacks
     * do nothing.
     */
    ChartDataSubscriptionHandler mChartDataHandler = new ChartDataSubscriptionHandler()
    {
        @Override
        public void onDataSeriesUpdated(List<DataLoadArgs> dataSeries)
        {

        }

        @Override
        public void onDataSeriesFlushed(List<DataLoadArgs> dataSeries)
        {
            Range<Integer> pageRange = Range.of(mGridView.getFirstVisiblePosition(), mGridView.getLastVisiblePosition());
            for(int index = pageRange.start(); index <= pageRange.end(); index++)
            {
                View v = getListViewChild((index - pageRange.start()));
                if(v != null)
                {
                    // Rows without a chart tile give null and are skipped.
                    ChartTileView qbItemChart = (ChartTileView)v.findViewById(R.id.qb_item_chart);
                    if(qbItemChart != null)
                    {
                        for(DataLoadArgs args : dataSeries)
                        {
                            if(args.equals(qbItemChart.getDataLoadArgs()))
                            {
                                qbItemChart.onLiveDataUpdated();
                                // One match is enough to refresh a tile, so the scan stops.
                                break;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onDataSeriesReset(List<DataLoadArgs> dataSeries)
        {

        }

        @Override
        public void onCheckSubscriptions(List<DataSeriesSubscription> dataSeries)
        {
            Range<Integer> pageRange = Range.of(mGridView.getFirstVisiblePosition(), mGridView.getLastVisiblePosition());
            for(int index = pageRange.start(); index <= pageRange.end(); index++)
            {
                View v = getListViewChild((index - pageRange.start()));
                if(v != null)
                {
                    ChartTileView qbItemChart = (ChartTileView)v.findViewById(R.id.qb_item_chart);
                    if(qbItemChart != null)
                    {
                        for(DataSeriesSubscription subscription : dataSeries)
                        {
                            // No break here: every matching subscription is marked, including
                            // duplicates.
                            if(subscription.Args.equals(qbItemChart.getDataLoadArgs()))
                            {
                                subscription.mark();
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onDataSeriesFlushTimer(ReturnFlag flag)
        {
            // The flag is set before posting, so while it remains set later timer calls queue no
            // second flush; the flush runs on mHandler only when chart data is available.
            if(!flag.isSet())
            {
                flag.set();
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(mT4Service != null && mT4Service.host.getChartData() != null)
                        {
                            mT4Service.host.getChartData().flushLiveTrades();
                        }
                    }
                });
            }
        }
    };
}
