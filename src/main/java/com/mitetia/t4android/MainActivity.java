/*
 * Hosts one content fragment at a time, chosen by a NavAction: the quote board, positions, order
 * book, fills, alert manager, or a ladder or chart for a single market. The bottom tabs, the title
 * pickers, notification intents and DisplayMarketHandler callbacks all end in changeView(action,
 * data), which replaces the fragment in content_frame under the action's name. The activity
 * remembers per-view state in fields: the quote page ID, the position, order and alert filters,
 * the market view and the last market. It writes that state to the instance Bundle and, through
 * saveMainLayout, to ContextSettings.persistent, and reads it back in restoreMainLayout once the
 * service connects. An instance started with the ARG_SHOW_VIEW extra acts as a standalone ladder:
 * it never persists layout, and to go anywhere else it starts a fresh MainActivity with
 * NAVIGATE_TO and finishes. After connecting, it can also walk the user through enabling
 * position-update notifications with two dialogs.
 */
package com.mitetia.t4android;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.mitetia.api.Market;
import com.mitetia.api.MarketID;
import com.mitetia.api.T4HostService;
import com.mitetia.api.User;
import com.mitetia.api.UserData;
import com.mitetia.api.UserDataHandler;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.AccountData;
import com.mitetia.api.accounts.PositionProfit;
import com.mitetia.api.user.notification.NotificationConfig;
import com.mitetia.application.ContextSettings;
import com.mitetia.application.accountboard.PositionFilter;
import com.mitetia.application.alertmanager.AlertFilter;
import com.mitetia.application.orderbook.OrderBookFilter;
import com.mitetia.application.quoteboard.settings.QuoteBoardLayout;
import com.mitetia.application.quoteboard.settings.QuoteBoardPage;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.connection.ServerType;
import com.mitetia.connection.T4Service;
import com.mitetia.notification.T4FirebaseMessagingService;
import com.mitetia.t4android.about.AboutActivity;
import com.mitetia.t4android.accountpositions.FragmentAccountPositions;
import com.mitetia.t4android.alerts.alertmanager.FragmentAlertManager;
import com.mitetia.t4android.chart.FragmentChart;
import com.mitetia.t4android.contract.FragmentContract;
import com.mitetia.t4android.contract.FragmentTrade;
import com.mitetia.t4android.orderbook.FragmentOrderBook;
import com.mitetia.t4android.positionnotifications.dialogs.PositionNotificationAccountSelectionDialog;
import com.mitetia.t4android.positionnotifications.dialogs.PromptEnablePositionNotificationsDialog;
import com.mitetia.t4android.quoteboard.FragmentQuoteBoard;
import com.mitetia.t4android.quoteboard.PageChangedHandler;
import com.mitetia.t4android.recentfills.FragmentRecentFills;
import com.mitetia.t4android.recentfills.RecentFillFilter;
import com.mitetia.t4android.views.ActivityTabs;
import com.mitetia.t4android.views.CirclePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MainActivity extends AccountActivity implements
        PageChangedHandler,
        FragmentAccountPositions.PageChangedHandler,
        FragmentOrderBook.PageChangedHandler,
        DisplayMarketHandler,
        PromptEnablePositionNotificationsDialog.OnPromptEnablePositionNotificationsListener,
        PositionNotificationAccountSelectionDialog.OnAccountsSelectedListener {
    /**
     * Returned by getTag() and used as the log tag throughout the activity.
     */
    private final static String TAG = "MainActivity";

    /**
     * Intent extra holding a NavAction name. Its presence marks this instance as launched to show
     * one view, which changes back handling, title icons, layout saving and every navigation path.
     */
    public final static String ARG_SHOW_VIEW = "ARG_SHOW_VIEW";
    /**
     * These three extras carry the exchange, contract and market IDs, in that order. They are read
     * only when ARG_SHOW_VIEW names the Ladder action.
     */
    public final static String ARG_SHOW_VIEW_TAG_01 = "ARG_SHOW_VIEW_TAG_01";
    public final static String ARG_SHOW_VIEW_TAG_02 = "ARG_SHOW_VIEW_TAG_02";
    public final static String ARG_SHOW_VIEW_TAG_03 = "ARG_SHOW_VIEW_TAG_03";

    /**
     * Each key is used both for the instance Bundle and for ContextSettings.persistent. Changing a
     * key string makes values saved under the old string unreadable.
     */
    private final static String LAST_QUOTEBOARD_PAGE_KEY = "main.LastQuoteBoardPage";
    private final static String LAST_POSITION_VIEW_KEY = "main.LastPositionFilter";
    private final static String LAST_ORDER_VIEW_KEY = "main.LastOrderFilter";
    private final static String LAST_MARKET_VIEW_KEY = "main.LastMarketView";
    /**
     * The stored key strings differ from the constant names. Go by the string value when matching
     * saved data.
     */
    private final static String LAST_MARKET_EXECHANGEID_KEY = "main.LadderExchangeid";
    private final static String LAST_MARKET_CONTRACTID_KEY = "main.LadderContractID";
    private final static String LAST_MARKET_MARKETID_KEY = "main.LadderMarketID";
    private final static String LAST_ALERT_VIEW_KEY = "main.LastAlertFilter";
    /**
     * LAST_NAV stores the view that back returns to from the ladder. CURRENT_NAV stores the view
     * on screen.
     */
    private final static String LAST_NAV = "main.LastNav";
    private final static String CURRENT_NAV = "main.CurrentNav";

    /**
     * Fragment-manager tags for the two position-notification dialogs.
     */
    private final static String PROMPT_POSITION_NOTIFICATIONS = "main.prompt_position_notifications";
    private final static String PROMPT_POSITION_NOTIFICATION_ACCOUNTS = "main.prompt_position_notification_accounts";

    /**
     * Hidden in onCreate. The page-change callbacks and changeView make it visible whenever it is
     * given a nonzero page count.
     */
    private CirclePageIndicator mPageIndicator;
    private TextView mTitleTextView;
    private TextView mSubTitleTextView;
    /**
     * mCurrentNav is the view on screen. mLastNav is where back leaves the ladder to, and both
     * restore paths turn a saved Ladder value into Quotes so back never lands on the ladder again.
     */
    private NavAction mCurrentNav = NavAction.Quotes;
    private NavAction mLastNav = NavAction.Quotes;

    T4Service t4Service;

    /**
     * Selects which fragment the Ladder navigation shows, either the order ladder or a chart. Its
     * integer value is what gets persisted.
     */
    public enum MarketView {
        Ladder(0, R.string.navview_ladder),
        Chart(1, R.string.navview_chart);

        private final int mValue;
        private final int mDescr;

        /**
         * Reverse lookup from the persisted integer to the constant, filled once by the static
         * block below.
         */
        private static Map<Integer, MarketView> map = new HashMap<>();

        static {
            for (MarketView itemType : MarketView.values()) {
                map.put(itemType.getValue(), itemType);
            }
        }

        MarketView(int value, int descr) {
            this.mValue = value;
            mDescr = descr;
        }

        public int getValue() {
            return mValue;
        }

        public String getDescription() {
            return T4Application.getContext().getString(mDescr);
        }

        /**
         * Unknown integers fall back to Ladder, so get(1) returns Chart and get(7) returns Ladder.
         */
        public static MarketView get(int value) {
            MarketView f = map.get(value);
            return (f == null) ? Ladder : f;
        }

        @Override
        public String toString() {
            return this.name();
        }
    }

    /**
     * Navigation targets for the tabs and pickers. The integer value is persisted, and the name
     * doubles as the fragment tag and the NAVIGATE_TO extra.
     */
    public enum NavAction {
        Empty(0, 0, true),
        Quotes(100, R.string.navview_quotes, true),
        Positions(200, R.string.navview_positions, true),
        Orders(300, R.string.navview_orders, true),
        Fills(400, R.string.navview_fillactivity, true),
        System(500, R.string.navview_systemlogs, true),
        Ladder(600, R.string.navview_last_market, true),
        More(700, R.string.navview_more, false),
        AlertManager(710, R.string.navview_alerts, true),
        About(720, R.string.navview_about, false),
        Settings(730, R.string.navview_settings, false),
        LogOff(1000, R.string.navview_logoff, false);

        private final int mValue;
        private final int mDescr;
        private final boolean mSelectable;

        /**
         * Reverse lookup from persisted value to constant, filled by the static block.
         */
        private static Map<Integer, NavAction> map = new HashMap<>();

        static {
            for (NavAction itemType : NavAction.values()) {
                map.put(itemType.getValue(), itemType);
            }
        }

        NavAction(int value, int descr, boolean selectable) {
            this.mValue = value;
            mDescr = descr;
            mSelectable = selectable;
        }

        public int getValue() {
            return mValue;
        }

        public String getDescription() {
            return T4Application.getContext().getString(mDescr);
        }

        public boolean getSelectable() {
            return mSelectable;
        }

        public static NavAction get(int value) {
            // The More value resolves to the Ladder action.
            if (value == 700) {
                value = 600;
            }
            // Any value not in the map, such as 101 or 999, resolves to Quotes. Zero resolves to
            // Empty.
            NavAction f = map.get(value);
            return (f == null) ? Quotes : f;
        }

        @Override
        public String toString() {
            return this.name();
        }
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    /**
     * Holds a quote board PageID, not a list index. It is -1 until a page change or a restore sets
     * it.
     */
    private MarketView mLastMarketView = MarketView.Ladder;
    private int mLastQuotesView = -1;
    private PositionFilter mLastPositionsView = PositionFilter.All;
    private OrderBookFilter mLastOrdersView = OrderBookFilter.All;
    /**
     * Market for the Ladder view. It stays null until an intent, a restore or a market callback
     * fills it.
     */
    private MarketID mLastDepthMarket = null;
    private AlertFilter mLastAlertView = AlertFilter.All;

    /**
     * These lists set the cycling order for repeated taps on the current tab and the indices shown
     * by the page indicator. They stay empty until configureNavDrawerItems runs.
     */
    private List<PositionFilter> mNavPositionFilters = new ArrayList<>();
    private List<OrderBookFilter> mNavOrderBookFilters = new ArrayList<>();
    private List<AlertFilter> mNavAlertFilters = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A launch from a position notification clears that position's entry from the Firebase
        // service's ID manager and from its pending update messages.
        if (getIntent().hasExtra("NAVIGATE_TO") && getIntent().hasExtra("position_id")) {
            // we have a navigate to and it has a positionID; must remove from the positionID manager
            // and remove it from the pending position update messages
            int positionID = getIntent().getIntExtra("position_id", 0);
            // getIntExtra returns 0 when the value is absent, so 0 is treated as "no position".
            if (positionID != 0) {
                T4FirebaseMessagingService.positionIDManager.clearID(positionID);
                T4FirebaseMessagingService.pendingPositionUpdateMessages.remove(Integer.valueOf(positionID));
            }
        }

        if (getIntent().hasExtra(ARG_SHOW_VIEW)) {
            Log.d(getTag(),
                    "onCreate(), " + ARG_SHOW_VIEW + " : " + getIntent().getStringExtra(ARG_SHOW_VIEW));
        }

        // ActivityTabs
        {
            // The indicator starts hidden, and the tab bar is optional in the layout, so its
            // listener is attached only when the bar exists.
            mPageIndicator = findViewById(R.id.page_indicator);
            mPageIndicator.setVisibility(View.GONE);

            mActivityTabs = findViewById(R.id.activity_tabs);
            if (mActivityTabs != null) {
                mActivityTabs.setListener(mActivityTabListener);
            }
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar on the line above guarantees an action bar here. Up is off by
        // default, and updateTitle turns it on only for a standalone ladder.
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);
        Objects.requireNonNull(getSupportActionBar()).setHomeButtonEnabled(true);

        // On recreation the navigation and filter state is read back here, so the fields are set
        // before the service connects. Alert state is read only in onRestoreInstanceState.
        if (savedInstanceState != null) {
            int nav = savedInstanceState.getInt(CURRENT_NAV, mCurrentNav.getValue());
            mCurrentNav = NavAction.get(nav);

            nav = savedInstanceState.getInt(LAST_NAV, mLastNav.getValue());
            mLastNav = NavAction.get(nav);

            int filter = savedInstanceState.getInt(
                    LAST_POSITION_VIEW_KEY,
                    mLastPositionsView.getValue());
            mLastPositionsView = PositionFilter.get(filter);

            filter = savedInstanceState.getInt(LAST_ORDER_VIEW_KEY,
                    mLastOrdersView.getValue());
            mLastOrdersView = OrderBookFilter.get(filter);

            filter = savedInstanceState.getInt(LAST_MARKET_VIEW_KEY,
                    mLastMarketView.getValue());
            mLastMarketView = MarketView.get(filter);

            // The market is rebuilt only when its exchange key was saved. onSaveInstanceState
            // writes the three market keys together or not at all.
            if (savedInstanceState.containsKey(LAST_MARKET_EXECHANGEID_KEY)) {
                mLastDepthMarket = new MarketID(
                        savedInstanceState.getString(LAST_MARKET_EXECHANGEID_KEY),
                        savedInstanceState.getString(LAST_MARKET_CONTRACTID_KEY),
                        savedInstanceState.getString(LAST_MARKET_MARKETID_KEY));
            }
            if (savedInstanceState.containsKey(LAST_QUOTEBOARD_PAGE_KEY)) {
                mLastQuotesView = savedInstanceState.getInt(LAST_QUOTEBOARD_PAGE_KEY);
            }
            // A saved last view of Ladder becomes Quotes, so back from the ladder always has a
            // list view to go to.
            if (mLastNav == NavAction.Ladder) {
                mLastNav = NavAction.Quotes;
            }
        }

        final ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setIcon(R.drawable.t4_icon);

        // A custom title view replaces the plain title. It holds the title and subtitle texts, and
        // tapping it opens the pickers in onTitleClicked.
        View customView = getLayoutInflater().inflate(R.layout.actionbar_title, null);
        mTitleTextView = customView.findViewById(R.id.actionbar_title);
        mSubTitleTextView = customView.findViewById(R.id.actionbar_subtitle);
        actionBar.setCustomView(customView);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        customView.setOnClickListener(this::onTitleClicked);

        // Fragment back-stack changes can change what is showing, so the title is recomputed on
        // each one.
        getSupportFragmentManager().addOnBackStackChangedListener(this::updateTitle);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title is refreshed on every resume, because the fragment or the market may have
        // changed while paused.
        updateTitle();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Removes the handler that onServiceConnected registered, so no token callback reaches a
        // stopped activity.
        if (mT4Service != null) {
            UserData userData = mT4Service.host.getUserData();
            if (userData != null) {
                userData.unregisterForUserData(userDataHandler);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // A standalone-ladder instance uses the default back behaviour. Otherwise back only acts
        // while the ladder is shown, returning to mLastNav, and is consumed with no effect on any
        // other view.
        if (getIntent().hasExtra(ARG_SHOW_VIEW)) {
            super.onBackPressed();
        } else if (getTradeFragment() != null) {
            // Without ARG_SHOW_VIEW this goes straight to changeView(action, data) with the
            // remembered filter or page for mLastNav.
            changeView(mLastNav);
            updateTitle();

            mActivityTabs.setSelectedTab(mCurrentNav);

            saveMainLayout();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Any failure while writing the Bundle is logged and the rest of the state is dropped.
        try {
            outState.putInt(CURRENT_NAV, mCurrentNav.getValue());
            outState.putInt(LAST_NAV, mLastNav.getValue());
            outState.putInt(LAST_QUOTEBOARD_PAGE_KEY, mLastQuotesView);
            outState.putInt(LAST_POSITION_VIEW_KEY, mLastPositionsView.getValue());
            outState.putInt(LAST_ORDER_VIEW_KEY, mLastOrdersView.getValue());
            outState.putInt(LAST_MARKET_VIEW_KEY, mLastMarketView.getValue());
            // The market is stored only when one is remembered.
            if (mLastDepthMarket != null) {
                outState.putString(LAST_MARKET_EXECHANGEID_KEY, mLastDepthMarket.ExchangeID);
                outState.putString(LAST_MARKET_CONTRACTID_KEY, mLastDepthMarket.ContractID);
                outState.putString(LAST_MARKET_MARKETID_KEY, mLastDepthMarket.MarketID);
            }
            outState.putInt(LAST_ALERT_VIEW_KEY, mLastAlertView.getValue());
        } catch (Exception ex) {
            Log.e(TAG, "Error saving instance state.");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
        // Missing keys keep the current field values as defaults. Unlike onCreate, this path also
        // restores the alert filter and does not turn a Ladder last view into Quotes.
        int nav = savedInstanceState.getInt(CURRENT_NAV, mCurrentNav.getValue());
        mCurrentNav = NavAction.get(nav);

        nav = savedInstanceState.getInt(LAST_NAV, mLastNav.getValue());
        mLastNav = NavAction.get(nav);

        mLastQuotesView = savedInstanceState.getInt(LAST_QUOTEBOARD_PAGE_KEY,
                mLastQuotesView);

        int filter = savedInstanceState.getInt(LAST_POSITION_VIEW_KEY,
                mLastPositionsView.getValue());
        mLastPositionsView = PositionFilter.get(filter);

        filter = savedInstanceState.getInt(LAST_ORDER_VIEW_KEY,
                mLastOrdersView.getValue());
        mLastOrdersView = OrderBookFilter.get(filter);

        filter = savedInstanceState.getInt(LAST_MARKET_VIEW_KEY,
                mLastMarketView.getValue());
        mLastMarketView = MarketView.get(filter);

        if (savedInstanceState.containsKey(LAST_MARKET_EXECHANGEID_KEY)) {
            mLastDepthMarket = new MarketID(
                    savedInstanceState.getString(LAST_MARKET_EXECHANGEID_KEY),
                    savedInstanceState.getString(LAST_MARKET_CONTRACTID_KEY),
                    savedInstanceState.getString(LAST_MARKET_MARKETID_KEY));
        }

        filter = savedInstanceState.getInt(LAST_ALERT_VIEW_KEY,
                mLastAlertView.getValue());
        mLastAlertView = AlertFilter.get(filter);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miCrash = menu.findItem(R.id.action_crash);
        if (miCrash != null) {
            String firm = "";
            if ((mT4Service != null) && (mT4Service.host.getUserData() != null)) {
                firm = mT4Service.host.getUserData().getFirm();
            }

            if (T4Application.isDebuggable()
                    || (T4Application.isBeta() && (firm.equalsIgnoreCase("ctsdev") || firm.equalsIgnoreCase("admin")))) {
                miCrash.setVisible(false);
            } else {
                miCrash.setVisible(false);
            }
        }

        // Called when the ActionBar overflow menu is opened.
        MenuItem miSettings = menu.findItem(R.id.action_settings);
        MenuItem miPrivacyPolicy = menu.findItem(R.id.action_privacy_policy);
        MenuItem miAbout = menu.findItem(R.id.action_about);
        MenuItem miLogout = menu.findItem(R.id.action_logout);
        // Each of these entries is made visible only if R.menu.main or the superclass menu
        // contains it.
        if (miSettings != null) {
            miSettings.setVisible(true);
        }
        if (miPrivacyPolicy != null) {
            miPrivacyPolicy.setVisible(true);
        }
        if (miAbout != null) {
            miAbout.setVisible(true);
        }
        if (miLogout != null) {
            miLogout.setVisible(true);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // The menu entries handled in onOptionsItemSelected come from R.menu.main.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // up button leaves the market ladder
                FragmentTrade trade = getTradeFragment();
                // Home acts only while the ladder is shown, and then it behaves like back.
                // Elsewhere the press is still consumed.
                if (trade != null) {
                    onBackPressed();
                }
                return true;

            case R.id.action_switch_account:
                // showAccountPicker and logout belong to the superclass.
                // LogoutConfirmation.Confirm asks the user before logging out.
                showAccountPicker();
                return true;

            case R.id.action_settings:
                openSettings();
                return true;

            case R.id.action_logout:
                logout(LogoutConfirmation.Confirm);
                return true;

            case R.id.action_about:
                startActivity(new Intent(this, AboutActivity.class));
                return true;

            case R.id.action_crash:
                Object obj = null;
                Objects.requireNonNull(obj).toString();
                return true;

            case R.id.action_privacy_policy:

                Uri uri = Uri.parse("http://www.tradingfirm.example/privacy-policy/");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uri);
                // The browser is started only if some app resolves ACTION_VIEW for the URI, so a
                // device without a browser does not throw ActivityNotFoundException.
                if (launchBrowser.resolveActivity(getPackageManager()) != null) {
                    startActivity(launchBrowser);
                }

                return true;
        }

        // Item IDs not handled here are passed to the superclass.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onLoadLayout() {
        // Supplies the layout holding the toolbar, tab bar, page indicator and the content_frame
        // container that the fragments are placed into.
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        if (mT4Service != null) {
            // While the host service is only Created or Stopped, nothing below runs. No layout is
            // restored, no view is chosen and the user-data handler is not registered.
            if (mT4Service.host.getServiceState() == T4HostService.ServiceState.Created || mT4Service.host.getServiceState() == T4HostService.ServiceState.Stopped) {
                Log.d(TAG, "ServiceConnection.onServiceConnected(), Service is not is a running state. Not restoring layout.");
                return;
            }
        }

        if (getIntent().hasExtra(ARG_SHOW_VIEW)) {
            Log.d(getTag(),
                    "onServiceConnected(), " + ARG_SHOW_VIEW + " : " + getIntent().getStringExtra(ARG_SHOW_VIEW));
        }

        if (mT4Service != null) {
            // Read state from last layout
            restoreMainLayout();

            // NAVIGATE_TO arrives from notifications and from the restart that changeView performs
            // in a standalone instance.
            if (getIntent().hasExtra("NAVIGATE_TO")) {
                Log.d("T4Activity",
                        "onServiceConnected(), NAVIGATE_TO_VIEW: " + getIntent().getStringExtra("NAVIGATE_TO")
                                + ", NAVIGATE_TO_SERVER: " + getIntent().getStringExtra("NAVIGATE_TO_SERVER")
                                + ", NAVIGATE_TO_FIRM: " + getIntent().getStringExtra("NAVIGATE_TO_FIRM")
                                + ", NAVIGATE_TO_USERNAME: " + getIntent().getStringExtra("NAVIGATE_TO_USERNAME"));

                try {
                    // valueOf throws for an unknown name. The catch below then logs it, and the
                    // extra stays on the intent.
                    NavAction navView = NavAction.valueOf(getIntent().getStringExtra("NAVIGATE_TO"));

                    // The two dialogs below are shown without waiting for an answer, so execution
                    // continues to the market lookup and changeView either way.
                    if (getIntent().hasExtra("NAVIGATE_TO_SERVER")) {
                        ServerType type = ServerType.valueOf(getIntent().getStringExtra("NAVIGATE_TO_SERVER"));
                        String firm = getIntent().getStringExtra("NAVIGATE_TO_FIRM");
                        String userName = getIntent().getStringExtra("NAVIGATE_TO_USERNAME");
                        String userID = getIntent().getStringExtra("NAVIGATE_TO_USERID");
                        final String navAccountID = getIntent().getStringExtra("NAVIGATE_TO_ACCOUNT");
                        final UserData userData = mT4Service.host.getUserData();
                        final AccountData accountData = mT4Service.host.getAccountData();
                        if (userData != null) {
                            // A mismatch is either a different server type or a user ID that
                            // differs, ignoring case. Yes logs the user out, and No only drops the
                            // NAVIGATE_TO extra.
                            if (!userData.getServerType().equals(type) || !userData.getUser().getUserID().equalsIgnoreCase(userID)) {
                                final String title = getString(R.string.nav_wrong_user_title);
                                String message = getString(R.string.fill_nav_wrong_user_message);
                                message += "\n\nCurrent: " + userData.getFirm() + "\\" + userData.getUserName();
                                message += "\nFills: " + firm + "\\" + userName;

                                new AlertDialog.Builder(this)
                                        .setTitle(title)
                                        .setMessage(message)
                                        .setCancelable(true)
                                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                                            MainActivity.this.doLogout();
                                        })
                                        .setNegativeButton(android.R.string.no, (dialog, which) -> {
                                            dialog.cancel();
                                            getIntent().removeExtra("NAVIGATE_TO");
                                        })
                                        .create().show();
                            } else if ((navAccountID != null) && (navAccountID.length() > 0)) {
                                // The account-switch dialog appears only for a known account that
                                // differs from the active one, ignoring case. An unknown ID is
                                // silently ignored.
                                if (!accountData.getActiveAccountID().equalsIgnoreCase(navAccountID)) {
                                    Account navAccount = accountData.getAccount(navAccountID);
                                    if (navAccount != null) {
                                        final String title = getString(R.string.nav_switch_account_title);
                                        String message = getString(R.string.nav_switch_account_message);
                                        message += "\n\nCurrent: " + accountData.getActiveAccount().getDisplayName();
                                        message += "\nFills: " + navAccount.getDisplayName();

                                        new AlertDialog.Builder(this)
                                                .setTitle(title)
                                                .setMessage(message)
                                                .setCancelable(true)
                                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Makes the account from the notification the active
                                                        // one. What the second argument does is decided by
                                                        // AccountData.
                                                        accountData.setActiveAccount(navAccountID, true);
                                                    }
                                                })
                                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        dialog.cancel();
                                                        getIntent().removeExtra("NAVIGATE_TO");
                                                    }
                                                })
                                                .create().show();
                                    }
                                }
                            }
                        }
                    }
                    // A market that is found becomes the remembered market. The market view is
                    // forced to Ladder even when the lookup fails or the ID is empty.
                    if (getIntent().hasExtra("NAVIGATE_TO_MARKET")) {
                        String marketID = getIntent().getStringExtra("NAVIGATE_TO_MARKET");
                        if ((marketID != null) && (marketID.length() > 0)) {
                            Market market = mT4Service.host.getMarketData().getMarket(marketID);
                            if (market != null) {
                                String exchangeID = market.getExchangeID();
                                String contractID = market.getContractID();
                                mLastDepthMarket = new MarketID(exchangeID, contractID, marketID);
                            }
                        }
                        mLastMarketView = MarketView.Ladder;
                    }

                    // Runs in the instance without ARG_SHOW_VIEW, so this calls changeView(action,
                    // data) directly with the remembered data for navView.
                    changeView(navView);

                    //changeView sets current page, update last page in persistence mem
                    saveMainLayout();

                    // Dropping the extra keeps a later onServiceConnected on this same intent from
                    // repeating the navigation.
                    getIntent().removeExtra("NAVIGATE_TO");
                } catch (Exception ex) {
                    Log.e(TAG, "onServiceConnected(), Error processing navigation instruction.", ex);
                }
            } else if (getIntent().hasExtra(ARG_SHOW_VIEW)) {
                NavAction navView = NavAction.valueOf(getIntent().getStringExtra(ARG_SHOW_VIEW));

                // Only a Ladder request is acted on here. Any other ARG_SHOW_VIEW value is parsed
                // and then left to the generic view check below.
                if (navView == NavAction.Ladder) {
                    String exchangeID = getIntent().getStringExtra(ARG_SHOW_VIEW_TAG_01);
                    String contractID = getIntent().getStringExtra(ARG_SHOW_VIEW_TAG_02);
                    String marketID = getIntent().getStringExtra(ARG_SHOW_VIEW_TAG_03);

                    // look up the exchange and contract from the market
                    if ((((marketID != null) && (marketID.length() > 0))) && (exchangeID == null) || (contractID == null)) {
                        Market market = mT4Service.host.getMarketData().getMarket(marketID);
                        if (market != null) {
                            exchangeID = market.getExchangeID();
                            contractID = market.getContractID();
                        }
                    }

                    // The IDs may still be null if the extras were absent and the lookup found
                    // nothing. changeView then falls back to the first quote board entry only when
                    // MarketID itself is null or empty.
                    mLastDepthMarket = new MarketID(exchangeID, contractID, marketID);
                    mCurrentNav = navView;

                    // if the fragment already exists, we're coming back into another instance.
                    Fragment fragment = getSupportFragmentManager().findFragmentByTag(mCurrentNav.toString());
                    if ((fragment == null) || !fragment.getTag().equals(mCurrentNav.toString())) {
                        // mLastMarketView is passed as data, but the Ladder case of changeView
                        // reads the field itself.
                        changeView(mCurrentNav, mLastMarketView);
                    }
                }
            }

            // Fills the cycling lists before the generic changeView below, so the page indicator
            // can find the current filter's index.
            configureNavDrawerItems();

            // A fragment already tagged with the current view, for example one the fragment
            // manager restored, is kept. A new one is created only when none exists.
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(mCurrentNav.toString());
            if ((fragment == null) || !fragment.getTag().equals(mCurrentNav.toString())) {
                changeView(mCurrentNav);
            }
            updateTitle();

            // The bottom bar is synced to whatever view ended up current after all the intent
            // handling.
            mActivityTabs.setSelectedTab(mCurrentNav);

            UserData userData = mT4Service.host.getUserData();
            if (userData != null) {
                // The handler reacts to messaging-token responses by re-checking the notification
                // prompt. onStop unregisters it.
                userData.registerForUserData(userDataHandler);
            }

            promptUserPositionNotifications();
        }
    }

    private void promptUserPositionNotifications() {
        if (mT4Service != null) {
            UserData userData = mT4Service.host.getUserData();
            // Whether to prompt is decided by UserData. The user's answer comes back through
            // onPromptResponse.
            if (userData != null && userData.getShouldPromptUserAboutPositionUpdateNotifications()) {
                PromptEnablePositionNotificationsDialog dialog = new PromptEnablePositionNotificationsDialog();
                dialog.show(getSupportFragmentManager(), PROMPT_POSITION_NOTIFICATIONS);
            }
        }
    }

    @Override
    public void onPromptResponse(boolean enable) {
        Log.d(TAG, "OnPromptEnablePositionNotificationsListener.onPromptResponse(), enable: " + enable);
        if (mT4Service != null) {
            UserData userData = mT4Service.host.getUserData();
            if (userData != null) {
                if (enable) {
                    AccountData accountData = mT4Service.host.getAccountData();
                    if (accountData != null) {
                        // With more than one account, the user picks accounts in a second dialog
                        // whose result arrives in onAccountsSelected. With one or zero accounts,
                        // the config is set directly for every account.
                        if (accountData.getAccounts().size() > 1) {
                            PositionNotificationAccountSelectionDialog dialog = new PositionNotificationAccountSelectionDialog();
                            dialog.show(getSupportFragmentManager(), PROMPT_POSITION_NOTIFICATION_ACCOUNTS);
                        } else {
                            // only 1 account, so no need to prompt, just set the config
                            NotificationConfig config = userData.getUser().getUserNotificationConfig();
                            // A user without a saved config gets a new NotificationConfig, which
                            // is filled and sent below.
                            if (config == null) {
                                config = new NotificationConfig();
                            }
                            // all set to true with a null include list means notifications cover
                            // every account.
                            config.accounts.all = true;
                            config.accounts.include = null;
                            // The fill sound, its volume and the implied-spread setting are copied
                            // from the current app settings at the moment the user accepts.
                            config.fillSound = AppSettings.instance.Sounds.OnFill.AudioFile;
                            config.fillSoundVolume = AppSettings.instance.Sounds.AlertVolume;
                            config.implySpreadPositions = AppSettings.instance.MarketData.ImpliedSpreadPositions;
                            userData.enablePositionUdpdateNotifications(true, config);
                        }
                    }
                } else {
                    //they clicked NO
                    userData.enablePositionUdpdateNotifications(false);
                }
            }
        }
    }

    @Override
    public void onAccountsSelected(boolean goBack, boolean selectAll, List<String> accounts) {
        // Going back from the account selection re-runs the first prompt, which shows only if
        // UserData still asks for it.
        if (goBack) {
            promptUserPositionNotifications();
        } else {
            if (mT4Service != null) {
                UserData userData = mT4Service.host.getUserData();
                if (userData != null) {
                    NotificationConfig config = userData.getUser().getUserNotificationConfig();
                    if (config == null) {
                        config = new NotificationConfig();
                    }
                    // A non-empty selection limits notifications to those accounts, copied into a
                    // new list. For example ["A1"] gives all=false and include=[A1]. A null or
                    // empty selection means every account.
                    if ((accounts != null) && (accounts.size() > 0)) {
                        config.accounts.all = false;
                        config.accounts.include = new ArrayList<>(accounts);
                    } else {
                        config.accounts.all = true;
                        config.accounts.include = null;
                    }
                    config.fillSound = AppSettings.instance.Sounds.OnFill.AudioFile;
                    config.fillSoundVolume = AppSettings.instance.Sounds.AlertVolume;
                    config.implySpreadPositions = AppSettings.instance.MarketData.ImpliedSpreadPositions;
                    userData.enablePositionUdpdateNotifications(true, config);
                }
            }
        }
    }

    ///// USER DATA HANDLER
    private UserDataHandler userDataHandler = new UserDataHandler() {
        @Override
        public void onUserMessagingTokenResponse(User user) {
            handler.post(() -> {
                promptUserPositionNotifications();
            });
        }
    };

    ///// quotes
    @Override
    public void onQuotesPageChanged(int page) {
        // page is a PageID. The loop converts it to a list position for the indicator. For IDs [5,
        // 9, 12] and page 9, the position is 1. An ID that is not found shows position 0.
        mLastQuotesView = page;
        if (mPageIndicator != null) {
            int pageNum = 0;
            for (int i = 0; i < QuoteBoardLayout.instance.Pages.size(); i++) {
                if (QuoteBoardLayout.instance.Pages.get(i).PageID == mLastQuotesView) {
                    pageNum = i;
                    break;
                }
            }

            mPageIndicator.setPageCountAndCurrent(QuoteBoardLayout.instance.Pages.size(), pageNum);
            // A zero page count hides the indicator. Any other count shows it.
            mPageIndicator.setVisibility(mPageIndicator.getPageCount() != 0 ? View.VISIBLE : View.GONE);
        }
        updateTitle();

        mActivityTabs.setSelectedTab(mCurrentNav);

        // Every page change is written to persistent settings straight away, so the last page
        // survives a restart.
        saveMainLayout();
    }

    ///// positions
    @Override
    public void onPositionsPageChanged(PositionFilter filter, int pageIndex, int maxPages) {
        // The filter is remembered for the title and for changeView. The fragment supplies the
        // page index and count directly.
        mLastPositionsView = filter;
        if (mPageIndicator != null) {
            mPageIndicator.setPageCountAndCurrent(maxPages, pageIndex);
            mPageIndicator.setVisibility(mPageIndicator.getPageCount() != 0 ? View.VISIBLE : View.GONE);
        }
        updateTitle();

        mActivityTabs.setSelectedTab(mCurrentNav);

        saveMainLayout();
    }

    ///// orders
    @Override
    public void onOrderBookPageChanged(OrderBookFilter filter, int pageIndex, int maxPages) {
        mLastOrdersView = filter;
        if (mPageIndicator != null) {
            mPageIndicator.setPageCountAndCurrent(maxPages, pageIndex);
            mPageIndicator.setVisibility(mPageIndicator.getPageCount() != 0 ? View.VISIBLE : View.GONE);
        }
        updateTitle();

        mActivityTabs.setSelectedTab(mCurrentNav);

        saveMainLayout();
    }

    ////// bottom bar
    private ActivityTabs mActivityTabs;
    /**
     * Settings, About and LogOff tabs open their action without changing the shown view. Every
     * other tab goes through changeOrCycleView, so tapping the tab already showing moves to its
     * next page or filter.
     */
    ActivityTabs.OnTabListener mActivityTabListener = new ActivityTabs.OnTabListener() {
        @Override
        public void onTabSelected(NavAction navAction) {
            switch (navAction) {
                case Settings:
                    // The tab bar is passed as the View argument. The three click methods never
                    // read it.
                    onSettingsClicked(mActivityTabs);
                    break;

                case About:
                    onAboutClicked(mActivityTabs);
                    break;

                case LogOff:
                    onLogoutClicked(mActivityTabs);
                    break;

                default:
                    changeOrCycleView(navAction);
                    updateTitle();

                    mActivityTabs.setSelectedTab(mCurrentNav);

                    saveMainLayout();
                    break;
            }
        }
    };

    public void onSettingsClicked(View view) {
        openSettings();
    }

    public void onAboutClicked(View view) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void onLogoutClicked(View view) {
        logout(LogoutConfirmation.Confirm);
    }

    /**
     * While the ladder is shown, a title tap asks the trade fragment for its market picker. For
     * Quotes, Positions and Orders it opens a list of pages or filters, and for every other view
     * it does nothing.
     */
    private void onTitleClicked(View v) {
        Log.d("MainActivity", "onTitleClicked()");
        FragmentTrade fragmentTrade = getTradeFragment();
        if (fragmentTrade != null) {
            // if this is the MarketLadder dialog
            fragmentTrade.marketPickerRequested();
        } else {
            String navTitle = null;
            NavDrawerMenuItem[] items = null;

            switch (mCurrentNav) {
                case Quotes:
                    navTitle = getString(R.string.quoteboard_profile_picker_title);
                    // Item IDs count up from 101, and each item's array slot is the ID minus 101.
                    // For example, the third page gets 103 and sits at index 2. The tag is the
                    // page's PageID.
                    int actionIndex = 101;
                    items = new NavDrawerMenuItem[QuoteBoardLayout.instance.Pages.size()];

                    for (QuoteBoardPage page : QuoteBoardLayout.instance.Pages) {
                        String pageTitle = page.getPageTitle();
                        // Pages without a title are listed under a placeholder string.
                        if (pageTitle.isEmpty()) {
                            pageTitle = getString(R.string.quoteboard_page_no_title);
                        }
                        items[actionIndex - 101] = new NavDrawerMenuItem(actionIndex,
                                NavAction.Quotes.getValue(), pageTitle, page.PageID);
                        actionIndex++;
                    }

                    break;
                case Positions:
                    navTitle = getString(R.string.positions_filter_title);
                    // Position filter items get IDs 201 to 204. The tag is the PositionFilter that
                    // onNavDrawerItemClick stores.
                    actionIndex = NavAction.Positions.getValue() + 1;
                    NavDrawerMenuItem item1 = new NavDrawerMenuItem(
                            actionIndex++,
                            NavAction.Positions.getValue(),
                            PositionFilter.All.getNavLabel(),
                            PositionFilter.All);
                    NavDrawerMenuItem item2 = new NavDrawerMenuItem(
                            actionIndex++,
                            NavAction.Positions.getValue(),
                            PositionFilter.Active.getNavLabel(),
                            PositionFilter.Active);
                    NavDrawerMenuItem item3 = new NavDrawerMenuItem(
                            actionIndex++,
                            NavAction.Positions.getValue(),
                            PositionFilter.Open.getNavLabel(),
                            PositionFilter.Open);
                    NavDrawerMenuItem item4 = new NavDrawerMenuItem(
                            actionIndex,
                            NavAction.Positions.getValue(),
                            PositionFilter.Flat.getNavLabel(),
                            PositionFilter.Flat);

                    items = new NavDrawerMenuItem[]{item1, item2, item3, item4};
                    break;

                case Orders:

                    navTitle = getString(R.string.orderbookfilter_picker_title);
                    // Order filter items get IDs 301 to 312, and their display order matches
                    // mNavOrderBookFilters, so the picker and tab cycling list the same sequence.
                    actionIndex = NavAction.Orders.getValue() + 1;

                    NavDrawerMenuItem order1 = new NavDrawerMenuItem(actionIndex++,
                            NavAction.Orders.getValue(), OrderBookFilter.All.getMenuLabel(),
                            OrderBookFilter.All);

                    NavDrawerMenuItem order2 = new NavDrawerMenuItem(actionIndex++,
                            NavAction.Orders.getValue(), OrderBookFilter.AllCurrentDay.getMenuLabel(),
                            OrderBookFilter.AllCurrentDay);

                    NavDrawerMenuItem order3 = new NavDrawerMenuItem(actionIndex++,
                            NavAction.Orders.getValue(), OrderBookFilter.Filled.getMenuLabel(),
                            OrderBookFilter.Filled);

                    NavDrawerMenuItem order4 = new NavDrawerMenuItem(actionIndex++,
                            NavAction.Orders.getValue(), OrderBookFilter.PreviousDayFills.getMenuLabel(),
                            OrderBookFilter.PreviousDayFills);

                    NavDrawerMenuItem order11 = new NavDrawerMenuItem(actionIndex++,
                            NavAction.Orders.getValue(), OrderBookFilter.CurrentDayFills.getMenuLabel(),
                            OrderBookFilter.CurrentDayFills);

                    NavDrawerMenuItem order5 = new NavDrawerMenuItem(actionIndex++,
                            NavAction.Orders.getValue(), OrderBookFilter.CurrentDayFillsNoPit.getMenuLabel(),
                            OrderBookFilter.CurrentDayFillsNoPit);

                    NavDrawerMenuItem order6 = new NavDrawerMenuItem(actionIndex++,
                            NavAction.Orders.getValue(), OrderBookFilter.Working.getMenuLabel(),
                            OrderBookFilter.Working);

                    NavDrawerMenuItem order7 = new NavDrawerMenuItem(actionIndex++,
                            NavAction.Orders.getValue(), OrderBookFilter.WorkingGTC.getMenuLabel(),
                            OrderBookFilter.WorkingGTC);

                    NavDrawerMenuItem order8 = new NavDrawerMenuItem(actionIndex++,
                            NavAction.Orders.getValue(), OrderBookFilter.WorkingNonGTC.getMenuLabel(),
                            OrderBookFilter.WorkingNonGTC);

                    NavDrawerMenuItem order9 = new NavDrawerMenuItem(actionIndex++,
                            NavAction.Orders.getValue(), OrderBookFilter.Canceled.getMenuLabel(),
                            OrderBookFilter.Canceled);

                    NavDrawerMenuItem order10 = new NavDrawerMenuItem(actionIndex++,
                            NavAction.Orders.getValue(), OrderBookFilter.HeldOnServer.getMenuLabel(),
                            OrderBookFilter.HeldOnServer);

                    NavDrawerMenuItem order12 = new NavDrawerMenuItem(actionIndex,
                            NavAction.Orders.getValue(), OrderBookFilter.Rejected.getMenuLabel(),
                            OrderBookFilter.Rejected);

                    items = new NavDrawerMenuItem[]{order1, order2, order3, order4, order11, order5, order6, order7, order8, order9, order10, order12};
                    break;
            }

            if (navTitle != null) {
                // The picker opens only with at least two choices, so a quote board with a single
                // page gives no dialog.
                if ((items != null) && (items.length > 1)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(navTitle);
                    String[] itemTitles = new String[items.length];
                    for (int i = 0; i < items.length; i++) {
                        itemTitles[i] = items[i].getLabel();
                    }

                    final NavDrawerMenuItem[] finalItems = items;
                    builder.setItems(itemTitles, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes itemTitles, which was filled in the same order as
                            // finalItems, so the tapped label maps to its item.
                            NavDrawerMenuItem item = finalItems[which];
                            onNavDrawerItemClick(item);
                        }
                    });
                    builder.create().show();
                }
            }
        }
    }

    /**
     * Each list is cleared before filling, so calling this on every service connection never
     * duplicates entries. These lists drive cycling and the indicator, not the title picker.
     */
    private void configureNavDrawerItems() {
        Log.d(TAG, "configureNavDrawerItems(), c:" + mCurrentNav + ", last pos: " + mLastPositionsView + ", last ord: " + mLastOrdersView);

        // Position Filter
        {
            mNavPositionFilters.clear();

            mNavPositionFilters.add(PositionFilter.All);
            mNavPositionFilters.add(PositionFilter.Active);
            mNavPositionFilters.add(PositionFilter.Open);
            mNavPositionFilters.add(PositionFilter.Flat);
        }

        // Order Filter
        {
            mNavOrderBookFilters.clear();

            mNavOrderBookFilters.add(OrderBookFilter.All);
            mNavOrderBookFilters.add(OrderBookFilter.AllCurrentDay);
            mNavOrderBookFilters.add(OrderBookFilter.Filled);
            mNavOrderBookFilters.add(OrderBookFilter.PreviousDayFills);
            mNavOrderBookFilters.add(OrderBookFilter.CurrentDayFills);
            mNavOrderBookFilters.add(OrderBookFilter.CurrentDayFillsNoPit);
            mNavOrderBookFilters.add(OrderBookFilter.Working);
            mNavOrderBookFilters.add(OrderBookFilter.WorkingGTC);
            mNavOrderBookFilters.add(OrderBookFilter.WorkingNonGTC);
            mNavOrderBookFilters.add(OrderBookFilter.Canceled);
            mNavOrderBookFilters.add(OrderBookFilter.HeldOnServer);
            mNavOrderBookFilters.add(OrderBookFilter.Rejected);
        }

        // Alert Filter
        {
            mNavAlertFilters.clear();

            mNavAlertFilters.add(AlertFilter.All);
            mNavAlertFilters.add(AlertFilter.Active);
            mNavAlertFilters.add(AlertFilter.Inactive);
        }
    }

    ////////////////
    // Titlebar

    private void updateTitle() {
        // updates the action bar title and subtitle for the current view
        String title = getString(R.string.app_name);
        // An empty subtitle hides the subtitle view below. Only the contract-description case sets
        // one.
        String subtitle = "";

        FragmentTrade trade = getTradeFragment();
        // A standalone ladder swaps the app icon for an Up arrow. Otherwise the icon stays as set
        // by the else branch on a previous call.
        if (trade != null) {
            if (getIntent().hasExtra(ARG_SHOW_VIEW)) {
                Objects.requireNonNull(getSupportActionBar()).setIcon(0);
                Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
            }

            // Title priority for a market with a contract: contract description with the expiry as
            // subtitle, then the market title, then the app name.
            if ((trade.getMarket() != null) && (trade.getMarket().contract != null)) {
                String contractDescription = trade.getContractDescription();
                String expiryDescription = trade.getExpiryDescription();
                if (((contractDescription != null) && !contractDescription.isEmpty())) {
                    title = contractDescription;
                    subtitle = expiryDescription;
                } else {
                    title = trade.getMarketTitle();
                    if ((title == null) || title.isEmpty()) {
                        title = getString(R.string.app_name);
                    }
                }
            } else {
                title = trade.getMarketTitle();
                if ((title == null) || title.isEmpty()) {
                    title = getString(R.string.app_name);
                }
            }
        } else {
            // Leaving the ladder restores the app icon and removes Up, undoing the
            // standalone-ladder settings.
            Objects.requireNonNull(getSupportActionBar()).setIcon(R.drawable.t4_icon);
            Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(false);

            // If any title lookup throws, for example because filter state is missing, the app
            // name is shown instead.
            try {
                switch (mCurrentNav) {
                    case AlertManager:
                        title = mLastAlertView.getActivityTitle();
                        break;

                    case Quotes:
                        title = getString(R.string.title_quotes);

                        // mLastQuotesView is a PageID. A page that is found and titled overrides
                        // the generic quotes title.
                        QuoteBoardPage page = QuoteBoardLayout.getPage(mLastQuotesView);
                        if ((page != null) && (!page.getPageTitle().isEmpty())) {
                            title = page.getPageTitle();
                            Log.d(TAG, "updateTitle(), Setting activity title to: "
                                    + title);
                        }
                        break;

                    case Positions:
                        title = mLastPositionsView.getTitle();

                        break;

                    case Orders:
                        title = mLastOrdersView.getActivityTitle();
                        break;


                    // Other views use their navigation label, so Fills shows the
                    // navview_fillactivity string.
                    default:
                        title = mCurrentNav.getDescription();
                        break;

                }
            } catch (Exception ex) {
                Log.e(TAG, "updateTitle(), Error.", ex);
                title = getString(R.string.app_name);
            }
        }

        // With the custom title view, its two texts are set. Otherwise the superclass two-argument
        // setTitle is used.
        if (mTitleTextView != null) {
            mTitleTextView.setText(title);
            mSubTitleTextView.setText(subtitle);
            if (subtitle.length() == 0) {
                mSubTitleTextView.setVisibility(View.GONE);
            } else {
                mSubTitleTextView.setVisibility(View.VISIBLE);
            }
        } else {
            setTitle(title, subtitle);
        }
    }


    /**
     * Picks the remembered page or filter for the action, with Fills and other views getting null.
     * A standalone instance instead restarts the main activity at that view, so its own ladder is
     * never replaced in place.
     */
    private void changeView(NavAction action) {
        Log.d(TAG, "changeView(), nav: " + action);

        // Check if state requires a new task for an ActionBar Up button
        Object data = null;

        switch (action) {
            case Quotes:
                data = mLastQuotesView;
                break;

            case Positions:
                data = mLastPositionsView;
                break;

            case Ladder:
                data = mLastMarketView;
                break;

            case Orders:
                data = mLastOrdersView;
                break;

            case AlertManager:
                data = mLastAlertView;
                break;

            default:
                break;
        }

        if (getIntent().hasExtra(ARG_SHOW_VIEW)) {
            // NEW_TASK with CLEAR_TOP starts a MainActivity without ARG_SHOW_VIEW. Its
            // onServiceConnected reads NAVIGATE_TO, restores the saved layout and shows the view.
            // This instance then finishes.
            Intent in = new Intent(this, MainActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.putExtra("NAVIGATE_TO", action.toString());
            startActivity(in);
            finish();
        } else {
            changeView(action, data);
        }
    }

    /**
     * When the action is already current, it advances to the next page or filter, wrapping at the
     * end. Otherwise it switches with the remembered value, like changeView(action).
     */
    private void changeOrCycleView(NavAction action) {
        Log.d(TAG, "changeOrCycleView(), nav: " + action);

        // Check if state requires a new task for an ActionBar Up button
        Object data = null;
        int index;

        switch (action) {
            case Quotes:
                // Quotes cycles by PageID. With page IDs [5, 9, 12] and 9 current, index 1 becomes
                // 2 and page 12 is chosen. From 12 it wraps to 5. An unknown ID counts as index 0,
                // so the next page is the second.
                if (action == mCurrentNav) {
                    index = 0;
                    for (int i = 0; i < QuoteBoardLayout.instance.Pages.size(); i++) {
                        if (QuoteBoardLayout.instance.Pages.get(i).PageID == mLastQuotesView) {
                            index = i;
                            break;
                        }
                    }

                    index++;
                    index = index % (QuoteBoardLayout.instance.Pages.size());

                    mLastQuotesView = QuoteBoardLayout.instance.Pages.get(index).PageID;
                }
                data = mLastQuotesView;

                break;

            case Positions:
                if (action == mCurrentNav) {
                    // A filter not found in the list leaves index at -1, and the remembered filter
                    // stays unchanged. This is always the case while the list is still empty.
                    index = -1;
                    for (int i = 0; i < mNavPositionFilters.size(); i++) {
                        if (mLastPositionsView == mNavPositionFilters.get(i)) {
                            index = i;
                            break;
                        }
                    }

                    if (index >= 0) {
                        index++;
                        index = index % (mNavPositionFilters.size());
                        mLastPositionsView = mNavPositionFilters.get(index);
                    }
                }
                data = mLastPositionsView;
                break;

            case Ladder:
                // A repeated Ladder tap toggles between ladder and chart. The market is first read
                // back from the shown fragment's arguments, so the other view opens on the same
                // market.
                if (mCurrentNav == NavAction.Ladder) {
                    mLastMarketView = (mLastMarketView == MarketView.Ladder) ? MarketView.Chart : MarketView.Ladder;
                    Fragment frag = getSupportFragmentManager().findFragmentByTag(mCurrentNav.toString());
                    if (frag != null) {
                        Bundle args = frag.getArguments();
                        if (args != null) {
                            // Args supply the market only when their ARG_MARKETID is non-empty. A
                            // missing key falls back to the remembered market's ID, or to "" when
                            // none is remembered.
                            if (!args.getString("ARG_MARKETID", ((mLastDepthMarket != null) ? mLastDepthMarket.MarketID : "")).isEmpty()) {
                                mLastDepthMarket = new MarketID(
                                        args.getString("ARG_EXCHANGEID"),
                                        args.getString("ARG_CONTRACTID"),
                                        args.getString("ARG_MARKETID"));
                            }
                        }
                    }
                }
                data = mLastMarketView;
                break;

            case Orders:
                if (action == mCurrentNav) {
                    index = -1;
                    for (int i = 0; i < mNavOrderBookFilters.size(); i++) {
                        if (mLastOrdersView == mNavOrderBookFilters.get(i)) {
                            index = i;
                            break;
                        }
                    }

                    if (index >= 0) {
                        index++;
                        index = index % (mNavOrderBookFilters.size());
                        mLastOrdersView = mNavOrderBookFilters.get(index);
                    }
                }
                data = mLastOrdersView;
                break;

            case AlertManager:
                if (action == mCurrentNav) {
                    index = -1;
                    for (int i = 0; i < mNavAlertFilters.size(); i++) {
                        if (mLastAlertView == mNavAlertFilters.get(i)) {
                            index = i;
                            break;
                        }
                    }

                    if (index >= 0) {
                        index++;
                        index = index % (mNavAlertFilters.size());
                        mLastAlertView = mNavAlertFilters.get(index);
                    }
                }

                data = mLastAlertView;
                break;

            default:
                break;
        }

        if (getIntent().hasExtra(ARG_SHOW_VIEW)) {
            Intent in = new Intent(this, MainActivity.class);
            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            in.putExtra("NAVIGATE_TO", action.toString());
            startActivity(in);
            finish();
        } else {
            changeView(action, data);
        }
    }

    private void changeView(NavAction action, Object data) {
        Log.d(TAG, "changeView(), Nav: " + action + ", Tag: " + data);

        // The current view is set before the switch, so even an action with no fragment, such as
        // System, becomes current while the old fragment stays on screen.
        mCurrentNav = action;

        Fragment fragmentNew = null;
        int index = -1;
        switch (action) {
            case Quotes:
                if (mPageIndicator != null) {
                    int page = 0;
                    for (int i = 0; i < QuoteBoardLayout.instance.Pages.size(); i++) {
                        if (QuoteBoardLayout.instance.Pages.get(i).PageID == mLastQuotesView) {
                            page = i;
                            break;
                        }
                    }

                    mPageIndicator.setPageCountAndCurrent(QuoteBoardLayout.instance.Pages.size(), page);
                    mPageIndicator.setVisibility(mPageIndicator.getPageCount() != 0 ? View.VISIBLE : View.GONE);
                }

                // Quotes data must be an Integer PageID. Any other type throws ClassCastException
                // here.
                fragmentNew = FragmentQuoteBoard.newInstance((int) data);
                break;

            case Positions:
                PositionFilter filterP = (PositionFilter) data;
                if (mPageIndicator != null) {
                    index = -1;
                    for (int i = 0; i < mNavPositionFilters.size(); i++) {
                        if (mLastPositionsView == mNavPositionFilters.get(i)) {
                            index = i;
                            break;
                        }
                    }

                    // The indicator position comes from mLastPositionsView rather than filterP, so
                    // callers store the filter in the field before passing it. A filter not in the
                    // list gives index -1.
                    mPageIndicator.setPageCountAndCurrent(mNavPositionFilters.size(), index);
                    mPageIndicator.setVisibility(mPageIndicator.getPageCount() != 0 ? View.VISIBLE : View.GONE);
                }

                fragmentNew = FragmentAccountPositions.newInstance(filterP);
                break;

            case AlertManager:
                AlertFilter filterA = (AlertFilter) data;
                if (mPageIndicator != null) {
                    index = -1;
                    for (int i = 0; i < mNavAlertFilters.size(); i++) {
                        if (mLastAlertView == mNavAlertFilters.get(i)) {
                            index = i;
                            break;
                        }
                    }

                    mPageIndicator.setPageCountAndCurrent(mNavAlertFilters.size(), index);
                    mPageIndicator.setVisibility(mPageIndicator.getPageCount() != 0 ? View.VISIBLE : View.GONE);
                }

                fragmentNew = FragmentAlertManager.newInstance(filterA);
                break;

            case Orders:
                OrderBookFilter filterO = (OrderBookFilter) data;
                if (mPageIndicator != null) {
                    index = -1;
                    for (int i = 0; i < mNavOrderBookFilters.size(); i++) {
                        if (mLastOrdersView == mNavOrderBookFilters.get(i)) {
                            index = i;
                            break;
                        }
                    }

                    mPageIndicator.setPageCountAndCurrent(mNavOrderBookFilters.size(), index);
                    mPageIndicator.setVisibility(mPageIndicator.getPageCount() != 0 ? View.VISIBLE : View.GONE);
                }

                fragmentNew = FragmentOrderBook.newInstance(filterO);
                break;

            case Fills:
                if (mPageIndicator != null) {
                    mPageIndicator.setVisibility(View.GONE);
                }

                // Fills always opens with the All filter and does not remember a choice.
                fragmentNew = FragmentRecentFills.newInstance(RecentFillFilter.All);
                break;

            case Ladder:
                if (mPageIndicator != null) {
                    mPageIndicator.setVisibility(View.GONE);
                }

                // if we don't have a market to show, hit the quote boards and find one
                if ((mLastDepthMarket == null) || (mLastDepthMarket.MarketID == null) || (mLastDepthMarket.MarketID.isEmpty())) {
                    // The fallback market is the first entry of the first quote board page that
                    // has entries. With no entries anywhere, mLastDepthMarket stays as it was.
                    QuoteBoardPage.PageEntry firstEntry = null;
                    for (QuoteBoardPage pg : QuoteBoardLayout.instance.Pages) {
                        if (pg.Entries.size() > 0) {
                            firstEntry = pg.Entries.get(0);
                            break;
                        }
                    }
                    if (firstEntry != null) {
                        mLastDepthMarket = new MarketID(firstEntry.ExchangeID, firstEntry.ContractID, firstEntry.MarketID);
                    }
                }

                if (getIntent().hasExtra(ARG_SHOW_VIEW)) {
                    // keep the intent pointing at the ladder view
                    getIntent().putExtra(ARG_SHOW_VIEW, NavAction.Ladder.toString());
                }

                Log.d(TAG, "changeView(), Nav: " + action + ", View: " + mLastMarketView + ", Market: " + mLastDepthMarket);
                // The data argument is not used for Ladder. mLastMarketView decides between chart
                // and ladder, so callers set that field first.
                if (mLastMarketView == MarketView.Chart) {
                    fragmentNew = FragmentChart.newInstance(mLastDepthMarket);
                } else {
                    fragmentNew = FragmentContract.newInstance(mLastDepthMarket);
                }
                break;

            default:
                break;
        }

        // Actions without a fragment, such as System or Empty, leave content_frame untouched.
        if (fragmentNew == null) {
            return;
        }

        FragmentManager fragMan = getSupportFragmentManager();

        // The fragment is tagged with the action name. getTradeFragment and onServiceConnected
        // look it up by that tag.
        fragMan.beginTransaction()
                .replace(R.id.content_frame, fragmentNew, action.toString())
                .commit();
        // Running the transaction at once makes the new fragment findable by tag immediately, so
        // the updateTitle calls that follow see the new view.
        fragMan.executePendingTransactions();
    }

    protected void onNavDrawerItemClick(NavDrawerMenuItem item) {
        try {
            Log.d(TAG, "onNavDrawerItemClick(), item: " + item + " (service: " + (mT4Service != null) + ")");
            // The item's action ID is mapped back through NavAction.get, so an ID missing from the
            // map resolves to Quotes.
            NavAction action = NavAction.get(item.getActionId());
            switch (action) {
                case Quotes:
                    // The tag type depends on the action: an Integer PageID for Quotes, a filter
                    // for Positions and Orders, and an optional MarketView for Ladder. A
                    // mismatched tag throws, and the catch below logs it.
                    mLastQuotesView = (int) item.getTag();
                    break;

                case Positions:
                    mLastPositionsView = (PositionFilter) item.getTag();
                    break;

                case Orders:
                    mLastOrdersView = (OrderBookFilter) item.getTag();
                    break;

                case Ladder:
                    Object tag = item.getTag();
                    if (tag != null) {
                        mLastMarketView = (MarketView) tag;
                    }
                    break;

                default:
                    break;
            }

            if (getIntent().hasExtra(ARG_SHOW_VIEW)) {
                //restore the last page which had ARG_SHOW_VIEW set.
                restoreMainLayout();

                // set last nav to item being selected
                mCurrentNav = action;
                if (action != NavAction.Ladder) {
                    mLastNav = action;
                }

                getIntent().removeExtra(ARG_SHOW_VIEW);

                // saveMainLayout skips saving while ARG_SHOW_VIEW is set, so save after removing it
                saveMainLayout();

                // The restarted activity has no extras. On connecting it restores the layout that
                // was just saved and shows mCurrentNav.
                Intent in = new Intent(this, MainActivity.class);
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
                finish();
            } else {
                changeView(action, item.getTag());
                updateTitle();

                saveMainLayout();
            }
        } catch (Exception ex) {
            Log.e(TAG, "onDrawerItemClick(), Error.", ex);
        }
    }

    // Layout
    private void saveMainLayout() {
        // A standalone-ladder instance never writes the layout, so it cannot overwrite the main
        // window's saved views.
        if (getIntent().hasExtra(ARG_SHOW_VIEW)) {
            return;
        }

        if ((mT4Service != null) && (mT4Service.host.getUserData() != null)) {
            // All the writes happen in one batch. endBatchUpdate runs in finally, so the batch is
            // closed even when a write throws.
            ContextSettings.persistent.beginBatchUpdate();
            try {
                ContextSettings.persistent.saveInt(CURRENT_NAV, mCurrentNav.getValue());
                ContextSettings.persistent.saveInt(LAST_NAV, mLastNav.getValue());
                ContextSettings.persistent.saveInt(LAST_QUOTEBOARD_PAGE_KEY, mLastQuotesView);
                ContextSettings.persistent.saveInt(LAST_POSITION_VIEW_KEY, mLastPositionsView.getValue());
                ContextSettings.persistent.saveInt(LAST_ORDER_VIEW_KEY, mLastOrdersView.getValue());
                ContextSettings.persistent.saveInt(LAST_MARKET_VIEW_KEY, mLastMarketView.getValue());
                ContextSettings.persistent.saveInt(LAST_ALERT_VIEW_KEY, mLastAlertView.getValue());
                ContextSettings.persistent.saveString(LAST_MARKET_EXECHANGEID_KEY, mLastDepthMarket.ExchangeID);
                ContextSettings.persistent.saveString(LAST_MARKET_CONTRACTID_KEY, mLastDepthMarket.ContractID);
                ContextSettings.persistent.saveString(LAST_MARKET_MARKETID_KEY, mLastDepthMarket.MarketID);
            } catch (Exception ex) {
                Log.e(TAG, "saveMainLayout(), Error", ex);
            } finally {
                ContextSettings.persistent.endBatchUpdate(true);
            }
        } else {
            // Without a connected service and user data, nothing is saved. Only an error is
            // logged.
            Log.e(TAG, "saveMainLayout(), Error: service is not available.");
        }
    }

    private void restoreMainLayout() {
        if ((mT4Service != null) && (mT4Service.host.getUserData() != null)) {
            try {
                int filter;
                // Missing keys fall back to the current field values, except the quote page, which
                // falls back to 0, and the market strings, which fall back to "".
                int nav = ContextSettings.persistent.getInt(CURRENT_NAV,
                        mCurrentNav.getValue());
                mCurrentNav = NavAction.get(nav);

                nav = ContextSettings.persistent.getInt(LAST_NAV,
                        mLastNav.getValue());
                mLastNav = NavAction.get(nav);

                mLastQuotesView = ContextSettings.persistent.getInt(LAST_QUOTEBOARD_PAGE_KEY,
                        (0));

                filter = ContextSettings.persistent.getInt(LAST_POSITION_VIEW_KEY,
                        mLastPositionsView.getValue());
                mLastPositionsView = PositionFilter.get(filter);

                filter = ContextSettings.persistent.getInt(LAST_ORDER_VIEW_KEY,
                        mLastOrdersView.getValue());
                mLastOrdersView = OrderBookFilter.get(filter);

                filter = ContextSettings.persistent.getInt(LAST_MARKET_VIEW_KEY,
                        mLastMarketView.getValue());
                mLastMarketView = MarketView.get(filter);

                // After a restore the market is never null. When nothing was saved its IDs are
                // empty strings, so the Ladder case of changeView then picks the first quote board
                // entry.
                mLastDepthMarket = new MarketID(
                        ContextSettings.persistent.getString(LAST_MARKET_EXECHANGEID_KEY, ""),
                        ContextSettings.persistent.getString(LAST_MARKET_CONTRACTID_KEY, ""),
                        ContextSettings.persistent.getString(LAST_MARKET_MARKETID_KEY, ""));

                filter = ContextSettings.persistent.getInt(LAST_ALERT_VIEW_KEY,
                        mLastAlertView.getValue());
                mLastAlertView = AlertFilter.get(filter);

                // As in onCreate, back from the ladder must never return to the ladder.
                if (mLastNav == NavAction.Ladder) {
                    mLastNav = NavAction.Quotes;
                }
            } catch (Exception ex) {
                Log.e(TAG, "restoreMainLayout(), Error.", ex);
            }
        } else {
            // Without the service and user data, every field keeps its current value.
            Log.e(TAG, "restoreMainLayout(), Error: service is not available.");
        }
    }

    private FragmentTrade getTradeFragment() {
        // A trade fragment is reported only while Ladder is the current view. The fragment under
        // the Ladder tag, whether chart or contract, is cast to FragmentTrade.
        return (FragmentTrade) ((mCurrentNav == NavAction.Ladder) ? getSupportFragmentManager().findFragmentByTag(NavAction.Ladder.toString()) : null);
    }

    @Override
    public void onDisplayMarket(String exchangeid, String contractid, String marketid, DisplayAs display) {
        // The market is recorded for every display type. Only Ladder and Chart also switch the
        // view, and any other value just saves the market.
        mLastDepthMarket = new MarketID(exchangeid, contractid, marketid);
        Log.d(TAG, "onDisplayMarket(), Market: " + mLastDepthMarket);

        switch (display) {
            case Ladder:
                mLastMarketView = MarketView.Ladder;
                changeView(NavAction.Ladder, MarketView.Ladder);
                break;

            case Chart:
                mLastMarketView = MarketView.Chart;
                changeView(NavAction.Ladder, MarketView.Chart);
                break;

            default:
                break;
        }

        // Syncs the bottom bar, since a market shown from another view makes Ladder current.
        mActivityTabs.setSelectedTab(mCurrentNav);

        saveMainLayout();
    }

    @Override
    public void onMarketChanged(Market market) {
        super.onMarketChanged(market);

        // A null market keeps the previous one, but the title is still refreshed and the layout
        // saved.
        if (market != null) {
            mLastDepthMarket = new MarketID(market.getExchangeID(), market.getContractID(), market.getMarketID());
            Log.d(TAG, "onMarketChanged(), Market: " + mLastDepthMarket);
        }

        updateTitle();
        saveMainLayout();
    }

    @Override
    protected String getPositionMarketID() {
        // The market shown by the trade fragment, or empty when there is none.
        FragmentTrade tradeFrag = getTradeFragment();
        if (tradeFrag != null) {
            Market market = tradeFrag.getMarket();
            if (market != null) {
                return market.getMarketID();
            }
        }
        return "";
    }

    @Override
    protected void onPositionProfitUpdate(PositionProfit pp) {
        // Find if we are in a market and passed the correct market info
        String marketID = getPositionMarketID();

        // getPositionMarketID returns "" when no ladder is shown, so profit updates reach the
        // trade fragment only for the market it displays.
        if (pp.MarketID.equals(marketID)) {
            FragmentTrade fTrade = getTradeFragment();
            if (fTrade != null) {
                fTrade.updatePositionProfit(pp);
            }
        }
    }

    ////////
    //  KEY INPUTS
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        FragmentTrade trade = getTradeFragment();
        // Volume keys change the order volume only while the ladder is shown, volume entry is
        // available and the setting is on. In every other case they keep their normal system
        // behaviour.
        if ((trade == null) || !trade.isVolumeEntryAvailable() || !AppSettings.instance.Tap2Trade.UseDeviceVolumeButtons) {
            return super.dispatchKeyEvent(event);
        }

        int action = event.getAction();
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Only key-down events change the volume, and a held key repeats key-down events,
                // so holding the button keeps stepping. Key-up is also consumed, so the system
                // volume does not change.
                if (action == KeyEvent.ACTION_DOWN) {
                    trade.increaseOrderVolume(AppSettings.instance.Tap2Trade.DeviceVolumeIncrement);

                    // Plays the interface click at 0.35 volume as feedback for each step.
                    T4Application.playInterfaceClick(.35f);
                }
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (action == KeyEvent.ACTION_DOWN) {
                    trade.decreaseOrderVolume(AppSettings.instance.Tap2Trade.DeviceVolumeIncrement);

                    T4Application.playInterfaceClick(.35f);
                }
                return true;

            default:
                return super.dispatchKeyEvent(event);
        }
    }
}
