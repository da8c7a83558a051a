/*
 * Hosts the quote board pages in a ViewPager, where each pager position is an index into the
 * shared QuoteBoardLayout.instance.Pages list. In onStart it binds to T4Service and, once
 * connected, registers mktDataHandler. Market data callbacks then go through mHandler and are
 * passed only to the page fragment at the current pager item. The options menu, contract picker,
 * filter dialog and layout dialog all act on that same current item. Each page change first
 * applies a pending contract picker result, then refreshes the menu and tells the host activity if
 * it implements PageChangedHandler.
 */
package com.mitetia.t4android.quoteboard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketDataHandler;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.SubscriptionLevel;
import com.mitetia.application.accountboard.PositionFilter;
import com.mitetia.application.quoteboard.settings.QuoteBoardLayout;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.application.quoteboard.settings.QuoteBoardPageType;
import com.mitetia.connection.T4Service;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.contractpicker.ContractPickerActivity;
import com.mitetia.t4android.quoteboard.pagemanager.PageManagerActivity;
import com.mitetia.t4android.quoteboard.pages.IFragmentQuoteBoardPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Shows the Quote Board pages.
 */
public class FragmentQuoteBoard extends Fragment {

    /**
     * Bundle key for the initial page ID. newInstance writes it only for a non-null ID, so a
     * missing key means "no page requested", which restoreQuoteBoardLayout treats differently from
     * a stored value.
     */
    public static final String ARG_PAGE_ID = "ARG_PAGE_ID";

    private static final String TAG = "FragmentQuoteBoard";

    /**
     * Set in the binder callback and cleared in onStop and onServiceDisconnected; while it is
     * null, market data registration and unregistration are skipped.
     */
    private T4Service mT4Service;

    static final String CONTRACT_PICKER_EXTRA_CURRENT_PAGE = "current_page";
    /**
     * Request code matched in onActivityResult to recognise the contract picker result;
     * REQUEST_OPEN_PAGE_ID (88) is the page manager's code.
     */
    static final int CONTRACT_PICKER_REQUEST = 87;

    private ViewPager mViewPager;
    private QuoteBoardPagerAdapter mQBPagerAdapter;
    /**
     * A no-argument Handler is bound to the Looper of the thread that builds the fragment; market
     * data callbacks are posted here so page updates run on that thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Non-null only between onAttach and onDetach, and only when the attached context implements
     * PageChangedHandler.
     */
    private PageChangedHandler mPageChangedHandler = null;

    /**
     * Holds a contract picker result that came back while no page fragment was registered at the
     * current index; the next onPageChanged consumes it.
     */
    private Intent mPendingMarketPickerResult = null;

    /**
     * Creates a new Fragment instance to host the specified Quoteboard page.
     *
     * @param page_id The ID of the page This will be launched in when the fragment is active.
     */
    public static FragmentQuoteBoard newInstance(Integer page_id) {
        Log.d(TAG, "newInstance(), Page ID: " + page_id);

        FragmentQuoteBoard fragment = new FragmentQuoteBoard();
        Bundle args = new Bundle();
        // A null ID leaves ARG_PAGE_ID out of the bundle entirely instead of storing a placeholder
        // value.
        if (page_id != null) {
            args.putInt(ARG_PAGE_ID, page_id);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate()");

        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu are not called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.activity_paged, container, false);

        // The child fragment manager is used because the page fragments are nested inside this
        // fragment and share its lifecycle.
        mQBPagerAdapter = new QuoteBoardPagerAdapter(getChildFragmentManager());
        mViewPager = (ViewPager) root.findViewById(R.id.qb_pager);
        mViewPager.setAdapter(mQBPagerAdapter);
        // Keeps one neighbouring page on each side alive besides the current one, so farther pages
        // may have no registered fragment.
        mViewPager.setOffscreenPageLimit(1);
        mViewPager.setPageTransformer(true, new ZoomOutPageTransformer());

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {

                // Notify the page that it is now displayed.
                IFragmentQuoteBoardPage qbPage = getCurrentPage();
                if (qbPage != null) {
                    qbPage.updatePage();
                }

                // Pager position is used directly as an index into
                // QuoteBoardLayout.instance.Pages, so the adapter's page count must stay in step
                // with that list.
                onPageChanged(QuoteBoardLayout.instance.Pages.get(position).PageID);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

                // Saving when a drag starts captures the outgoing page's state before
                // onPageSelected switches getCurrentPage to the new position.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {

                    // Remember page state.
                    IFragmentQuoteBoardPage qbPage = getCurrentPage();
                    if (qbPage != null) {
                        qbPage.saveContextSettings();
                    }
                }
            }
        });

        // Moves the pager to the requested page before the activation call below.
        restoreQuoteBoardLayout();

        // Fire 'Activate' event on first page.
        ViewPagerFragmentLifeCycle currentFragment = (ViewPagerFragmentLifeCycle) mQBPagerAdapter.getRegisteredFragment(0);
        if (currentFragment != null) {
            currentFragment.onActivateFragment();
        }

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof PageChangedHandler) {
            mPageChangedHandler = (PageChangedHandler) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mPageChangedHandler = null;
    }

    /**
     * Handles a page change event. Event can be generated, for example, by:
     * - Swiping to a different page
     * - Selecting a page from the Page Manager.
     */
    private void onPageChanged(int page_id) {

        // The field is copied and cleared before the call, so that if there is still no current
        // page, addMarketFromMarketPicker can store the result again instead of losing it.
        if (mPendingMarketPickerResult != null) {

            Log.d(TAG, "onPageChanged(), Processing pending market picker result.");

            Intent result = mPendingMarketPickerResult;
            mPendingMarketPickerResult = null;
            addMarketFromMarketPicker(result);
        }

        if (mPageChangedHandler != null) {

            // Questionable whether UI handling should be in here...
            try {
                // invalidateOptionsMenu causes onPrepareOptionsMenu to run again, so the menu
                // items follow the new page's type; any exception from here or from the host is
                // only logged.
                getActivity().invalidateOptionsMenu();
                mPageChangedHandler.onQuotesPageChanged(page_id);
            } catch (Exception ex) {
                Log.e(TAG, "onPageChanged(), PageChangeHandler raised an unhandled exception.", ex);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.menu_quoteboard, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Menu items specific to page type.
        int page_idx = mViewPager.getCurrentItem();
        QuoteBoardPage page = QuoteBoardLayout.instance.Pages.get(page_idx);
        // Automatic pages are filled from account positions, so they offer the filter item and
        // hide edit and add-contract; every other page type gets the opposite set.
        if (page.PageType.equals(QuoteBoardPageType.Automatic)) {

            // Hide: Edit page.
            MenuItem itemEditPage = menu.findItem(R.id.qb_menu_edit_page);
            if (itemEditPage != null) {
                itemEditPage.setVisible(false);
            }

            // Hide: Add contract.
            MenuItem itemAddContract = menu.findItem(R.id.qb_menu_add_contract);
            if (itemAddContract != null) {
                itemAddContract.setVisible(false);
            }

            // Show: Change filter.
            MenuItem itemChangeFilter = menu.findItem(R.id.qb_menu_change_filter);
            if (itemChangeFilter != null) {
                itemChangeFilter.setVisible(true);
            }

        } else {

            // Show: Edit page.
            MenuItem itemEditPage = menu.findItem(R.id.qb_menu_edit_page);
            if (itemEditPage != null) {
                itemEditPage.setVisible(true);
            }

            // Show: Add contract.
            MenuItem itemAddContract = menu.findItem(R.id.qb_menu_add_contract);
            if (itemAddContract != null) {
                itemAddContract.setVisible(true);
            }

            // Hide: Change filter.
            MenuItem itemChangeFilter = menu.findItem(R.id.qb_menu_change_filter);
            if (itemChangeFilter != null) {
                itemChangeFilter.setVisible(false);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Each of the five handled items returns true to consume the event; any other item falls
        // through to the superclass.
        switch (item.getItemId()) {

            case R.id.qb_menu_add_contract:
                showContractPicker();
                return true;

            case R.id.qb_menu_change_filter:
                showFilterPicker();
                return true;

            case R.id.qb_menu_edit_page:
                editPage();
                return true;

            case R.id.qb_menu_manage_pages:
                openPageManager();
                return true;

            case R.id.qb_menu_change_page_layout:
                openChangeLayoutDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void editPage() {

        // Show page editor.

        int page_idx = mViewPager.getCurrentItem();
        QuoteBoardPage page = QuoteBoardLayout.instance.Pages.get(page_idx);

        Intent edit_intent = new Intent(getActivity(), EditQuoteBoardActivity.class);
        // The editor gets the stable PageID under "page_id", not the pager index.
        edit_intent.putExtra("page_id", page.PageID);
        startActivity(edit_intent);
    }

    private void showContractPicker() {

        // Open the contract picker, to add a contract to the current page.
        int page_idx = mViewPager.getCurrentItem();
        QuoteBoardPage page = QuoteBoardLayout.instance.Pages.get(page_idx);

        Intent mIntent = new Intent(getActivity(), ContractPickerActivity.class);

        // The picked market comes back through onActivityResult under CONTRACT_PICKER_REQUEST and
        // is added to whichever page is current at that time.
        startActivityForResult(mIntent, CONTRACT_PICKER_REQUEST);
    }

    private void showFilterPicker() {
        // Selector option used on auto-populated pages.

        // List filter options.
        List<String> options = new ArrayList<String>();
        // The array order must match the which switch in onClick below; for example, tapping the
        // third row gives which=2, which selects Open. Any unexpected index falls back to All.
        for (PositionFilter f : new PositionFilter[]{PositionFilter.All, PositionFilter.Active, PositionFilter.Open, PositionFilter.Flat}) {
            options.add(f.getNavLabel());
        }

        ArrayAdapter<String> layoutList = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, options);

        // Show options.
        AlertDialog dlg = new AlertDialog.Builder(getActivity()).setTitle(R.string.quoteboard_positions_filter_title).setAdapter(layoutList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                PositionFilter val;
                switch (which) {
                    case 0:
                        val = PositionFilter.All;
                        break;
                    case 1:
                        val = PositionFilter.Active;
                        break;
                    case 2:
                        val = PositionFilter.Open;
                        break;
                    case 3:
                        val = PositionFilter.Flat;
                        break;
                    default:
                        val = PositionFilter.All;
                        break;
                }

                doChangeFilter(val);
            }
        }).setCancelable(true).show();
    }

    protected void openPageManager() {

        // Show the page manager.
        Intent manage_intent = new Intent(getActivity(), PageManagerActivity.class);
        // The page manager's result may carry RESULT_PAGE_IDX, which onActivityResult uses to move
        // the pager.
        startActivityForResult(manage_intent, REQUEST_OPEN_PAGE_ID);
    }

    private void openChangeLayoutDialog() {
        // Choose a layout for the current page.

        List<QuoteBoardPage.PageLayout> layouts = new ArrayList<QuoteBoardPage.PageLayout>();
        layouts.add(QuoteBoardPage.PageLayout.Quotes);
        layouts.add(QuoteBoardPage.PageLayout.CondensedQuotes);
        // CondensedCharts is offered only in debuggable builds.
        if (T4Application.isDebuggable()) {
            layouts.add(QuoteBoardPage.PageLayout.CondensedCharts);
        }
        ArrayAdapter<QuoteBoardPage.PageLayout> layoutList = new ArrayAdapter<QuoteBoardPage.PageLayout>(getActivity(), android.R.layout.simple_selectable_list_item, layouts);

        // Show options.

        AlertDialog dlg =
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.qb_choose_page_layout)
                        .setAdapter(layoutList, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // getItem reads from the same list the dialog shows, so row
                                // indexes stay aligned whether or not the debug-only entry is
                                // present.
                                QuoteBoardPage.PageLayout selected = layoutList.getItem(which);
                                doChangeLayout(selected);
                            }
                        })
                        .setCancelable(true).show();
    }

    private void doChangeLayout(QuoteBoardPage.PageLayout layout) {
        // Change layout of current page

        int page_idx = mViewPager.getCurrentItem();
        QuoteBoardPage page = QuoteBoardLayout.instance.Pages.get(page_idx);
        // The adapter is refreshed only when the layout actually differs; choosing the current
        // layout again does nothing.
        if (page != null && page.Layout != layout) {

            // Change page layout.

            page.Layout = layout;
            mQBPagerAdapter.notifyDataSetChanged();
        }
    }

    private void doChangeFilter(PositionFilter filter) {

        // Change position filter of current page.
        int page_idx = mViewPager.getCurrentItem();
        QuoteBoardPage page = QuoteBoardLayout.instance.Pages.get(page_idx);
        // equals is called on the page's current filter, so AutoPagePositionFilter must be
        // non-null; a real change refreshes the adapter and then re-runs onPageChanged so the menu
        // and the host see the new state.
        if (page != null && !page.AutoPagePositionFilter.equals(filter)) {

            page.AutoPagePositionFilter = filter;
            mQBPagerAdapter.notifyDataSetChanged();

            // Notify page.
            onPageChanged(page.PageID);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {

        if (requestCode == CONTRACT_PICKER_REQUEST) {

            if (resultCode == Activity.RESULT_OK) {
                // Add market / contract pair to page.
                addMarketFromMarketPicker(resultIntent);
            }

        } else if (requestCode == REQUEST_OPEN_PAGE_ID) {

            // Requires RESULT_OK and a result intent. The getIntExtra default is the current item,
            // so a missing value causes no move. For example, current 0 and result 2 first
            // refreshes the adapter, so the pager sees pages changed in the manager, then moves to
            // 2 and fires onPageSelected.
            if (resultCode == Activity.RESULT_OK && resultIntent != null) {

                if (resultIntent.hasExtra("RESULT_PAGE_IDX")) {

                    int new_page_idx = resultIntent.getIntExtra("RESULT_PAGE_IDX", mViewPager.getCurrentItem());
                    if (new_page_idx != mViewPager.getCurrentItem()) {

                        mQBPagerAdapter.notifyDataSetChanged();
                        mViewPager.setCurrentItem(new_page_idx);
                    }
                }
            }

        } else {
            // Request codes other than these two are passed to the superclass.
            super.onActivityResult(requestCode, resultCode, resultIntent);
        }
    }

    /**
     * Request code for the page manager; it must differ from CONTRACT_PICKER_REQUEST (87) so
     * onActivityResult can tell the two results apart.
     */
    public static final int REQUEST_OPEN_PAGE_ID = 88;

    private void addMarketFromMarketPicker(Intent resultIntent) {

        // Receive a market selected by the market picker, and add it to the current page.
        String exchange_id = resultIntent.getStringExtra("exchangeid");
        String contract_id = resultIntent.getStringExtra("contractid");

        // Both extras must be present and non-empty; otherwise the result is dropped without
        // logging.
        if (exchange_id != null && !exchange_id.isEmpty() && contract_id != null && !contract_id.isEmpty()) {

            IFragmentQuoteBoardPage page = getCurrentPage();
            if (page != null) {
                // Only exchange and contract IDs are set here; the page's addEntry receives the
                // entry as it is.
                QuoteBoardPage.PageEntry entry = new QuoteBoardPage.PageEntry();
                entry.ExchangeID = exchange_id;
                entry.ContractID = contract_id;
                page.addEntry(entry);
            } else {
                Log.d(TAG, "addMarketFromMarketPicker(), No current page, ");
                // Kept until the next onPageChanged, which retries the add once a page fragment
                // may be registered.
                mPendingMarketPickerResult = resultIntent;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Refreshes the adapter each time the fragment returns to the foreground, so its pages are
        // re-read from the shared QuoteBoardLayout.instance.
        mQBPagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = new Intent(getActivity(), T4Service.class);
        // BIND_AUTO_CREATE starts the service if needed; this bind is paired with unbindService in
        // onStop.
        Objects.requireNonNull(getActivity()).bindService(intent, t4Connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Stop receiving market data.
        if (mT4Service != null && mT4Service.host.getMarketData() != null) {
            // Unregistering happens before the unbind, while mT4Service is still set, so the
            // handler stops receiving callbacks once the fragment is stopped.
            mT4Service.host.getMarketData().unregisterForMarketData(mktDataHandler);
        }

        Objects.requireNonNull(getActivity()).unbindService(t4Connection);
        // Cleared so that work still queued on mHandler finds no service and returns early.
        mT4Service = null;
    }

    private ServiceConnection t4Connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to the T4 service, cast the IBinder and get the service instance
            T4Service.LocalBinder binder = (T4Service.LocalBinder) service;
            mT4Service = binder.getService();

            // Registration and the page refresh are deferred to a later message on mHandler
            // instead of running inside the binding callback.
            mHandler.post(() -> FragmentQuoteBoard.this.onServiceConnected());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            FragmentQuoteBoard.this.onServiceDisconnected();
            // Called when the bound service connection is lost; the cached reference is dropped
            // after the empty hook runs.
            mT4Service = null;
        }
    };

    private void onServiceDisconnected() {}

    private void onServiceConnected() {

        // Connected to T4 service. Now can use market data APIs.

        if (mT4Service == null || mT4Service.host.getMarketData() == null)
            return;

        // Register for market data events.
        MarketData marketData = mT4Service.host.getMarketData();
        // From here on, mktDataHandler receives subscription checks, market details and depth
        // updates.
        marketData.registerForMarketData(mktDataHandler);

        // Do back-end updates on current page.
        IFragmentQuoteBoardPage page = getCurrentPage();
        if (page != null) page.updatePage();

        int page_idx = mViewPager.getCurrentItem();
        // Assumes the pager already exists and that Pages has an entry at the current item.
        onPageChanged(QuoteBoardLayout.instance.Pages.get(page_idx).PageID);
    }

    //region MarketDataHandler

    // -- MarketDataHandler -------------------------------------------------------------------------------------------

    /**
     * Handle events from market data subscription.
     */
    MarketDataHandler mktDataHandler = new MarketDataHandler() {

        @Override
        public void onCheckSubscriptions(final Map<String, SubscriptionLevel> subscriptions) {

            // Check subscriptions on the handler thread and wait until done.

            Object lck = new Runnable() {
                public void run() {
                    synchronized (this) {
                        FragmentQuoteBoard.this.checkSubscriptions(subscriptions);
                        this.notifyAll();
                    }
                }
            };

            // The Runnable is also the lock. The caller holds it while posting, and wait releases
            // it; run() can only enter its synchronized block after that, so notifyAll cannot fire
            // before the wait starts. The calling thread stays blocked until checkSubscriptions
            // has finished on mHandler's thread.
            synchronized (lck) {
                try {
                    mHandler.post((Runnable) lck);
                    lck.wait();
                } catch (InterruptedException ex) {
                    Log.e(TAG, "onCheckSubscriptions(), Thread was interrupted.", ex);
                }
            }
        }

        @Override
        public void onMarketDetails(final Market market) {

            // If a market's details are officially updated, might change in position.

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    FragmentQuoteBoard.this.onMarketDetails(market);
                }
            });
        }

        @Override
        public void onMarketUpdate(final MarketDataSnapshot depthSnapshot) {

            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    FragmentQuoteBoard.this.onMarketUpdate(depthSnapshot);
                }
            });
        }

        @Override
        public String getDescription() {
            // Name this handler gives when the market data service asks for its description.
            return "FragmentQuoteBoard";
        }
    };

    // -- end: MarketDataHandler --------------------------------------------------------------------------------------
    //endregion

    private void restoreQuoteBoardLayout() {
        // Open page that is requested in the extras.

        Integer page_id = null;
        // Stays -1 when no page ID is resolved.
        int page_idx = -1;

        try {

            // Without arguments or the key, the first page's ID is used; with an empty Pages list,
            // page_id stays null and the pager is left at its default item.
            if (getArguments() == null || !getArguments().containsKey(ARG_PAGE_ID)) {

                // No page active.
                Log.e(TAG, "restoreQuoteBoardLayout(), Page ID not in arguments.");

                if (QuoteBoardLayout.instance.Pages.size() > 0) page_id = QuoteBoardLayout.instance.Pages.get(0).PageID;

            } else {

                // Retrieve page ID from argument.
                page_id = getArguments().getInt(ARG_PAGE_ID, -1);
                Log.d(TAG, "restoreQuoteBoardLayout(), Page ID from arguments: " + page_id);
            }

            // Negative IDs are skipped, including the -1 default from getInt. For example, ID 5 is
            // turned into its index by getIndexOfPageID and that index becomes the current item.
            if (page_id != null && page_id >= 0) {
                page_idx = QuoteBoardLayout.instance.getIndexOfPageID(page_id);
                mViewPager.setCurrentItem(page_idx);
            }
        } catch (Exception ex) {
            // Any failure is only logged, so the fragment still shows the pager at whatever item
            // it already had.
            Log.e(TAG, "restoreQuoteBoardLayout(), Error.", ex);
        }
    }

    private void checkSubscriptions(Map<String, SubscriptionLevel> subscriptions) {
        // Forward subscription check to current page.

        IFragmentQuoteBoardPage page = getCurrentPage();
        if (page != null) {
            // Only the visible page takes part in the subscription check; offscreen pages are not
            // consulted.
            page.checkSubscriptions(subscriptions);
        }
    }

    public void onMarketDetails(Market market) {

        // Forward notifications from market data subscriber to current page.
        IFragmentQuoteBoardPage page = getCurrentPage();
        if (page != null) {
            // As with the other callbacks, only the current page receives this; any page not
            // current at that moment misses the event.
            page.onMarketDetails(market);
        }
    }

    public void onMarketUpdate(MarketDataSnapshot Update) {

        // Forward notifications from market data subscriber to current page.
        IFragmentQuoteBoardPage page = getCurrentPage();
        if (page != null) {
            page.onMarketUpdate(Update);
        }
    }

    private IFragmentQuoteBoardPage getCurrentPage() {

        // Get current page.
        int page_idx = mViewPager.getCurrentItem();
        QuoteBoardPagerAdapter adapter = (QuoteBoardPagerAdapter) mViewPager.getAdapter();
        if (adapter != null) {
            // The cast requires every page fragment to implement IFragmentQuoteBoardPage; the
            // result is null when the adapter is missing or has no fragment registered at the
            // current index.
            return (IFragmentQuoteBoardPage) adapter.getRegisteredFragment(page_idx);
        }

        return null;
    }
}
