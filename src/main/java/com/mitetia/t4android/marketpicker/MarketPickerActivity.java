/*
 * Lets the user pick one market of a given exchange and contract from an expandable list of market
 * groups, and returns the choice as the activity result. onCreate reads the launch extras and
 * hooks up the list, and the activity binds to T4Service on each resume and unbinds on pause. When
 * the service connects, a MarketPickerListAdapter is built over the service's market data and
 * attached. Each data-change notification from that adapter runs onMarketsLoaded until one of its
 * calls expands a group. Tapping a loaded market puts the exchange, contract, market ID and tag
 * into the result intent and finishes.
 */
package com.mitetia.t4android.marketpicker;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.DataSetObserver;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ExpandableListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mitetia.api.Market;
import com.mitetia.api.MarketPickerGroup;
import com.mitetia.api.MarketPickerMarket;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.t4android.R;

public class MarketPickerActivity extends AppCompatActivity {

    /**
     * Each RESULT_ key has the same string as its EXTRA_ counterpart ("exchangeid" and so on), and
     * the result also reuses EXTRA_TAG, so the caller reads the result with the keys it launched
     * with.
     */
    public static final String EXTRA_EXCHANGE_ID = "exchangeid";
    public static final String EXTRA_CONTRACT_ID = "contractid";
    public static final String EXTRA_MARKET_ID = "marketid";
    public static final String EXTRA_SHOW_CONTINUATION_GROUP = "show_continuation_group";
    public static final String RESULT_EXCHANGE_ID = "exchangeid";
    public static final String RESULT_CONTRACT_ID = "contractid";
    public static final String RESULT_MARKET_ID = "marketid";
    public static final String EXTRA_TAG = "tag";
    public static final String EXTRA_TITLE = "title";

    /**
     * These defaults are overwritten in onCreate by getStringExtra, which yields null for an
     * absent extra, so later code must treat null and empty alike.
     */
    private String mExchangeID = "";
    private String mContractID = "";
    private String mMarketID = "";
    private boolean mShowContinuationGroup = false;

    /**
     * Returned unchanged in the result under EXTRA_TAG.
     */
    private String tag = "";
    ExpandableListView mExpListView;
    /**
     * Null until the service connects and onServiceConnected builds it; until then the list has no
     * adapter, so no child click can reach the listener below.
     */
    MarketPickerListAdapter mListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // While this activity is in front, the hardware volume keys control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        setContentView(R.layout.activity_marketpicker);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mExpListView = (ExpandableListView) findViewById(R.id.market_picker);
        mExpListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // If this group's markets have not arrived yet, the adapter returns the
                // MarketPickerMarket.Empty placeholder, which is not selected.
                MarketPickerMarket market = (MarketPickerMarket) mListAdapter.getChild(groupPosition, childPosition);
                // Returning true consumes the click even when it is ignored, so a placeholder row
                // does nothing.
                if (market == null || market.MarketID == null || market.MarketID.isEmpty())
                    return true;
                onMarketItemSelected(market);
                return true;
            }
        });

        Intent intent = getIntent();
        mExchangeID = intent.getStringExtra(EXTRA_EXCHANGE_ID);
        mContractID = intent.getStringExtra(EXTRA_CONTRACT_ID);
        mMarketID = intent.getStringExtra(EXTRA_MARKET_ID);
        tag = intent.getStringExtra(EXTRA_TAG);
        // Defaults to false when the extra is absent; when true the adapter puts the continuation
        // group first.
        mShowContinuationGroup = intent.getBooleanExtra(EXTRA_SHOW_CONTINUATION_GROUP, false);

        String title = intent.getStringExtra(EXTRA_TITLE);
        // Only a non-empty title replaces the activity's default title.
        if (title != null && !title.equals("")) {
            setTitle(title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Bind to LocalService
        Intent intent = new Intent(this, T4Service.class);
        // Paired with unbindService in onPause, so every resume makes a fresh binding and, once
        // connected, a fresh adapter that requests the groups again.
        bindService(intent, t4Connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // onServiceDisconnected is not called for a normal unbind, so mService keeps its last
        // value after this.
        unbindService(t4Connection);
    }

    private T4Service mService;

    /**
     * The same instance must be passed to bindService and unbindService.
     */
    private ServiceConnection t4Connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast requires the binder to be T4Service's in-process LocalBinder.
            T4Service.LocalBinder binder = (T4Service.LocalBinder) service;
            mService = binder.getService();
            MarketPickerActivity.this.onServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    /**
     * Becomes true once onMarketsLoaded expands a group, after which adapter changes no longer
     * re-expand groups and override what the user opened or closed. It is never reset, so an
     * adapter built after a later resume skips the initial expansion.
     */
    private boolean mInitialGroupExanded = false;

    /**
     * Once the T4Service is connected, set the list adapter.
     */
    private void onServiceConnected() {
        if (mService == null || mService.host.getMarketData() == null)
            return;

        // Stays None when no market ID was passed or the market data does not know the market.
        StrategyType strategyType = StrategyType.None;
        if(mMarketID != null && !mMarketID.isEmpty()) {
            Market initialMarket = mService.host.getMarketData().getMarket(mExchangeID, mContractID, mMarketID);

            if(initialMarket != null)
                strategyType = initialMarket.getStrategyType();
        }

        mListAdapter = new MarketPickerListAdapter(this, mService.host.getMarketData(), mExchangeID, mContractID, strategyType, mShowContinuationGroup);
        // The adapter posts its results through a Handler, so this observer is in place before the
        // first group list arrives when the connection callback runs on the main thread.
        mListAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged()
            {
                super.onChanged();

                // If the initial group hasnt yet been expanded attempt here
                if(!mInitialGroupExanded) {
                    // onChanged fires both when the groups arrive and when any group's markets
                    // arrive, so expansion is retried until some group exists.
                    onMarketsLoaded();
                }
            }
        });

        mExpListView.setAdapter(mListAdapter);
    }

    /**
     * Expand initial group.
     */
    private void onMarketsLoaded() {
        if(mService == null || mService.host.getMarketData() == null)
            return;

        Market selectedMarket = null;
        // With no initial market ID, nothing is matched and the first-group fallback below
        // applies.
        if(mMarketID != null && !mMarketID.isEmpty()) {
            selectedMarket = mService.host.getMarketData().getMarket(mExchangeID, mContractID, mMarketID);
        }

        // Expand the groups that match the selected market and collapse the others.
        boolean successfullyExpanded = false;
        // For options, a non-strategy market matches a None-strategy group with the same expiry,
        // and a strategy market matches the group with its strategy type. For other contracts only
        // the strategy type is compared, so a None-strategy future expands every None-strategy
        // group, and more than one group can open.
        if(selectedMarket != null) {
            int pos;
            for (pos = 0; pos < mListAdapter.getGroupCount(); pos++) {
                MarketPickerGroup marketPickerGroup = (MarketPickerGroup) mListAdapter.getGroup(pos);
                if (selectedMarket.contract.getContractType().equals(ContractType.Option)) {
                    if (selectedMarket.getStrategyType().equals(StrategyType.None) && marketPickerGroup.strategyType.equals(StrategyType.None) && selectedMarket.getExpiryDate() == marketPickerGroup.ExpiryDate) {
                        mExpListView.expandGroup(pos, true);
                        successfullyExpanded = true;
                    }
                    else if (!selectedMarket.getStrategyType().equals(StrategyType.None) && selectedMarket.getStrategyType().equals(marketPickerGroup.strategyType)) {
                        mExpListView.expandGroup(pos, true);
                        successfullyExpanded = true;
                    }
                    else {
                        mExpListView.collapseGroup(pos);
                    }
                }
                else if (selectedMarket.getStrategyType().equals(marketPickerGroup.strategyType)) {
                    mExpListView.expandGroup(pos, true);
                    successfullyExpanded = true;
                }
                else {
                    mExpListView.collapseGroup(pos);
                }
            }
        }

        // If we couldn't pick the appropriate group, just choose the first group...
        if(!successfullyExpanded && mListAdapter.getGroupCount() > 0) {
            mExpListView.expandGroup(0, true);
            successfullyExpanded = true;
        }

        // If the "Continuation Market" group is being shown, then explicitly expand it.
        if(mShowContinuationGroup) {
            // The adapter places the continuation group at index 0, so it opens in addition to any
            // matched group.
            mExpListView.expandGroup(0, true);
        }

        // If a group was expanded, validate this on the class.
        if (successfullyExpanded) {
            mInitialGroupExanded = true;
        }
    }

    /**
     * Exchange and contract come from the launch extras, not from the chosen market; only the
     * market ID is taken from the selected row.
     */
    public void onMarketItemSelected(MarketPickerMarket market) {
        Intent data = new Intent();
        data.putExtra(RESULT_EXCHANGE_ID, mExchangeID);
        data.putExtra(RESULT_CONTRACT_ID, mContractID);
        data.putExtra(RESULT_MARKET_ID, market.MarketID);
        data.putExtra(EXTRA_TAG, tag);

        setResult(RESULT_OK, data);
        finish();
    }
}
