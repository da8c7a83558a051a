/*
 * Runs a trading screen for one market. It keeps a toolbar of order options (volume, price type,
 * trailing, GTC, max show, OCO and auto-OCO links, alerts) and a position summary, and turns taps
 * passed in by subclasses into order submits, pulls and drag revisions. displayMarket is the hub:
 * it resolves mMarketId to mMarket through the host service's market data, moves the depth
 * subscription, reconnects a PositionWorkingOrdersUpdater and reloads per-contract settings from a
 * persistent ContextWriter. Market data and account callbacks are filtered to the shown market and
 * re-posted to mHandler before views change. initOrderViews must run before any display method,
 * and orders go out only once the host service is connected. An order is sent at once, held behind
 * a yes/no dialog, or handed to OrderTicketActivity2, whose result comes back through
 * onActivityResult and processPendingOrderAction.
 */
package com.mitetia.t4android.contract;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.michaelnovakjr.numberpicker.NumberPicker;
import com.michaelnovakjr.numberpicker.NumberPickerDialog;
import com.mitetia.api.Contract;
import com.mitetia.api.Market;
import com.mitetia.api.MarketData;
import com.mitetia.api.MarketDataHandler;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.MarketID;
import com.mitetia.api.MarketPriceFormatter;
import com.mitetia.api.OrderPull;
import com.mitetia.api.OrderRevise;
import com.mitetia.api.OrderSubmit;
import com.mitetia.api.OrderSubmitAction;
import com.mitetia.api.PriceVolume;
import com.mitetia.api.SubscriptionLevel;
import com.mitetia.api.T4HostService;
import com.mitetia.api.UDSSubmit;
import com.mitetia.api.UserData;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.AccountData;
import com.mitetia.api.accounts.AccountDataHandler;
import com.mitetia.api.accounts.Order;
import com.mitetia.api.accounts.Position;
import com.mitetia.api.accounts.PositionProfit;
import com.mitetia.api.accounts.PositionWorkingOrders;
import com.mitetia.api.accounts.PositionWorkingOrdersUpdater;
import com.mitetia.application.ContextSettings;
import com.mitetia.application.ContextWriter;
import com.mitetia.application.chart.chartdata.FillDataSeries;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.AutoTrackMode;
import com.mitetia.application.settings.ConfirmationMethod;
import com.mitetia.application.settings.DragRevise;
import com.mitetia.application.settings.UPLCalcType;
import com.mitetia.datetime.NDateTime;
import com.mitetia.datetime.NTimeSpan;
import com.mitetia.definitions.ActivationType;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.OrderLink;
import com.mitetia.definitions.OrderSource;
import com.mitetia.definitions.OrderSourceMethod;
import com.mitetia.definitions.OrderStatus;
import com.mitetia.definitions.OrderType;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.UDSStatus;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.definitions.util.MarketUtil;
import com.mitetia.messages.MsgCreateUDSResponse;
import com.mitetia.t4android.AccountActivity;
import com.mitetia.t4android.Colors;
import com.mitetia.t4android.R;
import com.mitetia.t4android.T4Application;
import com.mitetia.t4android.T4Fragment;
import com.mitetia.t4android.alerts.alertmanager.AlertActionSetSpinnerAdapter;
import com.mitetia.t4android.alerts.alertmanager.actionset.ActionSetDialogFragment;
import com.mitetia.t4android.chart.FragmentChart;
import com.mitetia.t4android.marketpicker.MarketPickerActivity;
import com.mitetia.t4android.orderticket.OrderTicketActivity2;
import com.mitetia.t4android.timepicker.TimePickerDialogFragment;
import com.mitetia.t4android.views.DatePickerDialogFragment;
import com.mitetia.t4android.views.OrderTypeButtonSelector;
import com.mitetia.t4android.views.SpinnerEx;
import com.mitetia.t4android.volumepicker.VolumePickerDialogFragment;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public abstract class FragmentTrade extends T4Fragment {
    /**
     * Log tag, also returned by getDescription of both data handlers below so the data layer can
     * name them.
     */
    private static final String TAG = "FragmentTrade";
    /**
     * Name of the persistent ContextWriter store opened in onServiceConnected; saveContractVolume
     * and restoreContractVolume keep every per-contract toolbar setting there, keyed by the unique
     * ID from Contract.getUniqueID, so each contract remembers its own volume, toggles and
     * distances.
     */
    private static final String CONTEXT_TAG = "TradeScreen";

    /**
     * Set in onAttach only when the host activity implements MarketChangedListener, and cleared in
     * onDetach; displayMarket notifies it on each switch, passing null when the market could not
     * be resolved yet.
     */
    protected MarketChangedListener mMarketChangedListener = null;

    /**
     * Holder for every toolbar and position view; its fields stay null until initOrderViews fills
     * them, and the ones behind null checks throughout the class may be absent from a subclass
     * layout.
     */
    private final OrderViews mOrderViews = new OrderViews();

    /**
     * Starts as MarketID.Empty so onCreate can tell that saved state supplied no market and fall
     * back to the fragment arguments; displayMarket replaces it on every market change, and
     * onServiceConnected may replace it with a parked picker result.
     */
    protected com.mitetia.api.MarketID mMarketId = MarketID.Empty;
    /**
     * Market resolved from mMarketId by displayMarket, or null while market data has no entry for
     * it. Null here makes the formatters fall back to plain numbers, stops settings from being
     * saved, and makes the pull and flatten buttons return without acting.
     */
    private Market mMarket = null;

    /**
     * Holds the first OCO leg tapped and, after a later tap on the same side, both legs. It is
     * sent only by submitPendingOCO and is dropped when the OCO toolbar hides or
     * onResetOrderControls runs.
     */
    private OrderSubmit mPendingOCOOrderSubmit = null;

    /**
     * Formats prices for the OCO partner labels: with a market it prefers the market data's
     * display format, falls back to PriceFormat with the app's price display setting when the
     * service has no market data, and without a market prints Price.toString.
     */
    MarketPriceFormatter mMarketPriceFormatter = new MarketPriceFormatter() {
        @Override
        public String formatPrice(Price price) {
            Market market = getMarket();
            MarketData marketData = null;
            if (mT4Service != null && mT4Service.host != null)
                marketData = mT4Service.host.getMarketData();
            if(market != null) {
                if(marketData != null)
                    return marketData.getFormattedDisplayPrice(getMarket(), price);
                return PriceFormat.convertPriceToDisplayFormat(price, getMarket(), AppSettings.instance.MarketData.PriceDisplay);
            }
            return price.toString();
        }

        @Override
        public Market getMarket() {
            return FragmentTrade.this.getMarket();
        }
    };

    /**
     * Created in onServiceConnected only when the host has user data; saveContractVolume logs and
     * skips while it is null.
     */
    private ContextWriter mContextWriter = null;

    /**
     * Rebuilt on each displayMarket, and disconnected before being replaced and in onStop; its
     * account and market IDs are what accountDataHandler compares order updates against.
     */
    private PositionWorkingOrdersUpdater mPositionWorkingOrdersUpdater = null;
    /**
     * Ticket result kept until processPendingOrderAction can act on it with a connected service;
     * each branch there clears it once the payload has been read.
     */
    private Intent mPendingOrderAction = null;
    /**
     * Market picker result that arrived before the service was connected. It survives recreation
     * through the "exchangeid", "contractid" and "marketid" state keys, and onServiceConnected
     * moves it into mMarketId before its first displayMarket.
     */
    protected MarketID mPendingMarketPickerResult = null;

    /**
     * Forwards order updates only for the account and market the working-order updater follows,
     * posting them to mHandler so onAlertOrderUpdates runs there rather than inside the account
     * data callback.
     */
    AccountDataHandler accountDataHandler = new AccountDataHandler() {
        @Override
        public void onOrderUpdate(Account account, Position position, List<Order> orderList) {
            if (account.AccountID.equals(mPositionWorkingOrdersUpdater.getAccountID()) &&
                    position.MarketID.equals(mPositionWorkingOrdersUpdater.MarketID))
                mHandler.post(() -> FragmentTrade.this.onAlertOrderUpdates(orderList));
        }

        @Override
        public String getDescription() {
            return TAG;
        }
    };

    /**
     * Forwards working-order and fill updates straight to the overridable hooks without posting to
     * mHandler, so overrides run on whatever thread the updater calls from.
     */
    PositionWorkingOrdersUpdater.UpdateHandler postionWorkingOrdersUpdateHandler = new PositionWorkingOrdersUpdater.UpdateHandler() {
        @Override
        public void onPositionWorkingOrdersUpdated(PositionWorkingOrders orders) {
            onPositionWorkingOrderUpdate(orders);
        }

        @Override
        public void onFillsUpdated(FillDataSeries fills) {
            onPositionFillsUpdate(fills);
        }
    };

    /**
     * Registered in onServiceConnected and unregistered in onStop. Each callback checks the shown
     * market before posting work to mHandler, so updates for other markets are dropped here and
     * never reach the subclass.
     */
    MarketDataHandler mktDataHandler = new MarketDataHandler() {
        @Override
        public void onCheckSubscriptions(Map<String, SubscriptionLevel> subscriptions) {
            // When the data layer reviews subscriptions, re-applies this screen's depth buffer and
            // levels to the entry for its market, so the subscription keeps what the subclass
            // asked for in displayMarket.
            if(mMarket != null) {
                SubscriptionLevel sub = subscriptions.get(mMarket.getMarketID());
                if(sub != null) {
                    sub.update(getDepthBuffer(), getDepthLevels());
                }
            }
        }

        @Override
        public void onMarketDetails(Market market) {
            // Compares only the MarketID part; details for the shown market trigger a full
            // displayMarket so mMarket, the subscription and the supported order types are rebuilt
            // from the new details.
            if (market.getMarketID().equals(mMarketId.MarketID)) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayMarket(mMarketId);
                    }
                });
            }
        }

        @Override
        public void onMarketUpdate(MarketDataSnapshot depthSnapshot) {
            // Only snapshots whose change buffer includes this screen's depth buffer and that
            // belong to the shown market reach the subclass hook; anything else would be redrawn
            // for nothing.
            if(MarketUtil.isDepthBufferSet(getDepthBuffer(), depthSnapshot.getChangeBuffer()) &&
                    depthSnapshot.market.getMarketID().equals(mMarketId.MarketID))
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentTrade.this.onMarketUpdate(depthSnapshot);
                    }
                });
        }

        @Override
        public void onContractsLoaded(String exchangeId) {
            // Matters only while mMarket is unresolved: once the shown market's exchange has
            // loaded its contracts, displayMarket gets another chance to find the market.
            if (mMarket == null && mMarketId != null &&
                    mMarketId.ExchangeID.equals(exchangeId))
                mHandler.post(() -> FragmentTrade.this.onContractsLoaded(exchangeId));
        }

        @Override
        public void onMarketListUpdated(final String exchangeId, final String contractId) {
            // Same retry as onContractsLoaded, narrowed to the market list of the shown contract.
            if (mMarket == null && mMarketId != null &&
                    mMarketId.ExchangeID.equals(exchangeId) &&
                    mMarketId.ContractID.equals(contractId))
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        FragmentTrade.this.onMarketListUpdated(exchangeId, contractId);
                    }
                });
        }

        @Override
        public void onCreateUDSResponse(MsgCreateUDSResponse response) {
            // Strategy creation responses are not filtered by market; onCreateUDSResponse turns
            // each into a toast.
            mHandler.post(() -> FragmentTrade.this.onCreateUDSResponse(response));
        }

        @Override
        public String getDescription() {
            return TAG;
        }
    };

    /**
     * Keys for the three MarketID parts, read from the fragment arguments and written to saved
     * state; onCreate prefers the saved values over the arguments.
     */
    public static final String ARG_EXCHANGEID = "ARG_EXCHANGEID";
    public static final String ARG_CONTRACTID = "ARG_CONTRACTID";
    public static final String ARG_MARKETID = "ARG_MARKETID";

    /**
     * Keys written by onSaveInstanceState and read back by onActivityCreated when the fragment is
     * recreated.
     */
    public static final String STATE_VOLUME = "state_volume";
    public static final String STATE_TRAILING = "state_trailing";
    public static final String STATE_GTC = "state_gtc";

    public static final String STATE_PRICETYPE = "state_pricetype";
    public static final String STATE_ORDERLINK = "state_orderlink";
    public static final String STATE_ORDERLINK_LIMIT = "state_orderlink_limit";
    public static final String STATE_ORDERLINK_STOP = "state_orderlink_stop";
    public static final String STATE_ORDERLINK_TRAIL = "state_orderlink_trail";
    public static final String STATE_STOPDISTANCE = "state_stopdistance";

    public static final String STATE_CONTRACT_VOLUME = "contract.lastvolume";

    /**
     * One-shot flag for restoreContractVolume, which returns at once when it is false and clears
     * it before loading. displayMarket sets it, so each market change reloads that contract's
     * settings exactly once, and later calls from onResume do nothing until the next switch.
     */
    private boolean mRestoreContractVolume = true;

    /**
     * Rebuilds mMarketId from saved state first, with missing parts read as empty strings, and
     * reads the fragment arguments only if that leaves the ID empty. A picker result saved before
     * recreation goes back into mPendingMarketPickerResult for onServiceConnected to apply.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null) {
            mMarketId = new MarketID(savedInstanceState.getString(ARG_EXCHANGEID, ""),
                                     savedInstanceState.getString(ARG_CONTRACTID, ""),
                                     savedInstanceState.getString(ARG_MARKETID, ""));
            // The presence of the "exchangeid" key marks a picker result that onSaveInstanceState
            // wrote because it had not been applied yet.
            if (savedInstanceState.containsKey("exchangeid"))
                mPendingMarketPickerResult = new MarketID(savedInstanceState.getString("exchangeid"),
                                                          savedInstanceState.getString("contractid"),
                                                          savedInstanceState.getString("marketid"));
        }

        if(mMarketId.isEmpty()) {
            Bundle args = getArguments();
            if(args != null)
                mMarketId = new MarketID(args.getString(ARG_EXCHANGEID),
                                         args.getString(ARG_CONTRACTID),
                                         args.getString(ARG_MARKETID));
        }

        Log.d(TAG, "onCreate(), " + mMarketId);
    }

    /**
     * Binds and wires every toolbar and position view. Subclasses must call it with their inflated
     * view before onActivityCreated, onResume or any display method runs, because those
     * dereference the views found here. Views used without a null check (volume, type selector,
     * stop distance, max show, alert, OCO, MOC, activation and position views) must exist in every
     * layout; the trailing, max show, GTC, alert, pull and flatten buttons and the RPL and UPL
     * labels may be missing.
     */
    protected void initOrderViews(View view) {
        mOrderViews.orderControlsView = view.findViewById(R.id.trading_toolbar);

        mOrderViews.orderVolumeTextView = (TextView)view.findViewById(R.id.order_volume);
        // Shows 0 until onActivityCreated or restoreContractVolume puts a real volume there.
        mOrderViews.orderVolumeTextView.setText("0");
        mOrderViews.orderVolumeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the parsed volume and returns its choice under
                // "VOLUME_VALUE" through onActivityResult with VOLUME_DIALOG_REQUEST_CODE, which
                // writes it back into this field.
                int volume = getOrderSubmitVolume();

                VolumePickerDialogFragment dialog = VolumePickerDialogFragment.newInstance(
                        getString(R.string.contract_volume_dialog_title), volume);
                dialog.setTargetFragment(FragmentTrade.this, VOLUME_DIALOG_REQUEST_CODE);

                final String DIALOG_TAG = "dialog_volume";
                dialog.show(getFragmentManager(), DIALOG_TAG);
            }
        });

        mOrderViews.trailingToggleButton = (ToggleButton)view.findViewById(R.id.order_trailing_toggle);
        mOrderViews.mxToggleButton = view.findViewById(R.id.order_mx_toggle);
        mOrderViews.gtcToggleButton = (ToggleButton)view.findViewById(R.id.order_gtc_toggle);
        mOrderViews.orderTypeButton = (OrderTypeButtonSelector)view.findViewById(R.id.order_type_selector);
        mOrderViews.alertToggleButton = view.findViewById(R.id.order_alert_toggle);

        mOrderViews.pullAllButton = (Button)view.findViewById(R.id.order_pullall_button);
        mOrderViews.pullAndFlattenButton = (Button)view.findViewById(R.id.order_pullandflatten_button);
        // The background shows whether flattening also pulls working orders; onResume repeats this
        // so a settings change shows on return.
        if(mOrderViews.pullAndFlattenButton != null) {
            if (AppSettings.instance.Tap2Trade.PullOnFlatten)
                mOrderViews.pullAndFlattenButton.setBackgroundResource(R.drawable.order_pullandflatten_bg);
            else
                mOrderViews.pullAndFlattenButton.setBackgroundResource(R.drawable.order_flatten_bg);
        }

        mOrderViews.slmxControlsView = view.findViewById(R.id.slmx_toolbar);

        mOrderViews.stopDistView = view.findViewById(R.id.stop_ticks_layout);
        mOrderViews.stopDistTextView = (TextView)view.findViewById(R.id.stop_ticks_text);

        mOrderViews.mxVolumeView = view.findViewById(R.id.mx_volume_layout);
        mOrderViews.mxVolumeTextView = view.findViewById(R.id.mx_volume_text);

        mOrderViews.alertControlsView = view.findViewById(R.id.alert_toolbar);
        mOrderViews.alertAutoResetToggleButton = view.findViewById(R.id.alert_auto_reset_toggle);
        mOrderViews.alertResetDistanceView = view.findViewById(R.id.alert_auto_reset_distance_layout);
        mOrderViews.alertResetDistanceTextView = view.findViewById(R.id.alert_auto_reset_distance_text);
        mOrderViews.alertGTCToggleButton = view.findViewById(R.id.alert_gtc_toggle);
        mOrderViews.alertActionSetSpinner = view.findViewById(R.id.alert_actionset_spinner);
        mOrderViews.alertEditOnSubmitToggleButton = view.findViewById(R.id.alert_edit_on_submit_toggle);

        mOrderViews.ocoControlsView = view.findViewById(R.id.oco_toolbar);
        mOrderViews.ocoIconImageView = (ImageView)view.findViewById(R.id.oco_icon);
        mOrderViews.ocoLimitViews = view.findViewById(R.id.oco_limit_order_layout);
        mOrderViews.ocoLimitOrderPriceTextView = view.findViewById(R.id.oco_limit_order_price_text);
        mOrderViews.ocoLimitOrderDetailTextView = view.findViewById(R.id.oco_limit_order_detail_text);
        mOrderViews.ocoStopViews = view.findViewById(R.id.oco_stop_order_layout);
        mOrderViews.ocoStopOrderPriceTextView = view.findViewById(R.id.oco_stop_order_price_text);
        mOrderViews.ocoStopOrderDetailTextView = view.findViewById(R.id.oco_stop_order_detail_text);
        mOrderViews.autoocoLimitViews = view.findViewById(R.id.autooco_limit_dist_layout);
        mOrderViews.autoocoLimitDistTextView = view.findViewById(R.id.autooco_limit_dist_text);
        mOrderViews.autoocoStopViews = view.findViewById(R.id.autooco_stop_dist_layout);
        mOrderViews.autoocoStopDistTextView = view.findViewById(R.id.autooco_stop_dist_text);
        mOrderViews.ocoStopOrderTrailingToggleButton = view.findViewById(R.id.oco_stop_order_trailing_toggle);
        mOrderViews.ocoTktButton = view.findViewById(R.id.oco_tkt_button);
        mOrderViews.ocoSubmitButton = view.findViewById(R.id.oco_submit_button);
        // Hidden until displayOCOToolbar decides from the selected link and price type.
        mOrderViews.ocoControlsView.setVisibility(View.GONE);

        mOrderViews.mocControlsView = view.findViewById(R.id.moc_toolbar);
        mOrderViews.mocIconImageView = view.findViewById(R.id.moc_icon);
        mOrderViews.mocSecondsStartViews = view.findViewById(R.id.moc_seconds_start_layout);
        mOrderViews.mocSecondsStartTextView = view.findViewById(R.id.moc_seconds_start_text);
        mOrderViews.mocSecondsEndViews = view.findViewById(R.id.moc_seconds_finish_layout);
        mOrderViews.mocSecondsEndTextView = view.findViewById(R.id.moc_seconds_finish_text);
        mOrderViews.mocOrderCountViews = view.findViewById(R.id.moc_order_count_layout);
        mOrderViews.mocOrderCountTextView = view.findViewById(R.id.moc_order_count_text);
        // Hidden until displayMarketOnCloseToolbar decides from the selected activation and link.
        mOrderViews.mocControlsView.setVisibility(View.GONE);

        mOrderViews.activationControlsView = view.findViewById(R.id.activation_toolbar);
        mOrderViews.activationTypeIconImageView = view.findViewById(R.id.activation_icon);
        mOrderViews.activationModeViews = view.findViewById(R.id.activation_mode_layout);
        mOrderViews.activationModeTextView = view.findViewById(R.id.activation_mode_text);
        mOrderViews.activationAtDateViews = view.findViewById(R.id.activation_at_date_layout);
        mOrderViews.activationDateTextView = view.findViewById(R.id.activation_at_date_text);
        mOrderViews.activationAtTimeViews = view.findViewById(R.id.activation_at_time_layout);
        mOrderViews.activationAtTimeTextView = view.findViewById(R.id.activation_at_time_text);
        mOrderViews.activationInTimeViews = view.findViewById(R.id.activation_in_layout);
        mOrderViews.activationInTimeTextView = view.findViewById(R.id.activation_in_text);
        // Hidden here and kept hidden by displayActivationToolbar.
        mOrderViews.activationControlsView.setVisibility(View.GONE);

        mOrderViews.positionView = view.findViewById(R.id.position_view);
        mOrderViews.positionNetView = view.findViewById(R.id.net_view);
        mOrderViews.positionPLView = view.findViewById(R.id.pl_view);
        mOrderViews.positionRPLView = view.findViewById(R.id.rpl_view);
        mOrderViews.positionUPLView = view.findViewById(R.id.upl_view);

        // Each position field follows its own Tap2Trade setting; onResume re-applies them so
        // settings changes show on return.
        mOrderViews.positionView.setVisibility(AppSettings.instance.Tap2Trade.showPosition() ? View.VISIBLE : View.GONE);
        mOrderViews.positionNetView.setVisibility(AppSettings.instance.Tap2Trade.ShowNetPostion ? View.VISIBLE : View.GONE);
        mOrderViews.positionPLView.setVisibility(AppSettings.instance.Tap2Trade.ShowPositionPL ? View.VISIBLE : View.GONE);
        mOrderViews.positionRPLView.setVisibility(AppSettings.instance.Tap2Trade.ShowPositionRPL ? View.VISIBLE : View.GONE);
        mOrderViews.positionUPLView.setVisibility(AppSettings.instance.Tap2Trade.ShowPositionUPL ? View.VISIBLE : View.GONE);

        mOrderViews.positionNetTextView = view.findViewById(R.id.position_net);
        mOrderViews.positionNetTextView.setText("0");

        mOrderViews.positionBuysSellsTextView = view.findViewById(R.id.position_buys_sells);
        mOrderViews.positionBuysSellsTextView.setText("(0-0)");

        mOrderViews.positionPLTextView = view.findViewById(R.id.position_pl);
        mOrderViews.positionRPLTextView = view.findViewById(R.id.position_rpl);
        mOrderViews.positionUPLTextView = view.findViewById(R.id.position_upl);

        // Placeholder zeros follow the cents setting so they match the cash format that
        // updatePositionProfit writes later; displayMarket resets them the same way on every
        // switch.
        if(AppSettings.instance.AccountData.DisplayCents) {
            mOrderViews.positionPLTextView.setText("0.00");
            if(mOrderViews.positionRPLTextView != null)
                mOrderViews.positionRPLTextView.setText("0.00");
            if(mOrderViews.positionUPLTextView != null)
                mOrderViews.positionUPLTextView.setText("0.00");
        }
        else {
            mOrderViews.positionPLTextView.setText("0");
            if(mOrderViews.positionRPLTextView != null)
                mOrderViews.positionRPLTextView.setText("0");
            if(mOrderViews.positionUPLTextView != null)
                mOrderViews.positionUPLTextView.setText("0");
        }

        // Starts as 0; displayStopLimitMaxShowToolbar rewrites a zero in the market's price format
        // once StopLimit is shown.
        mOrderViews.stopDistTextView.setText("0");

        mOrderViews.stopDistView.setOnClickListener(v -> showStopDistanceDialog());

        // The max show picker opens at getOrderSubmitMaxShowVolume, which is 0 unless max show
        // applies in this market, and returns its choice through MAXSHOW_DIALOG_REQUEST_CODE.
        mOrderViews.mxVolumeView.setOnClickListener(v -> {
            /*
             * Callers should call setTargetFragment() to get results back.
             * The fragment will be told of its container Activity's result
             * by calling onActivityResult(int, int, Intent) of the target Fragment you set.
             */
            int volume = getOrderSubmitMaxShowVolume();

            VolumePickerDialogFragment dialog = VolumePickerDialogFragment.newInstance(
                    getString(R.string.contract_max_show_dialog_title), volume);
            dialog.setTargetFragment(FragmentTrade.this, MAXSHOW_DIALOG_REQUEST_CODE);

            final String DIALOG_TAG = "dialog_max_show";
            dialog.show(getFragmentManager(), DIALOG_TAG);
        });

        // Both buttons send the pending OCO pair through submitPendingOCO; the ticket button
        // forces the order ticket whatever the confirmation setting is, the other follows the
        // setting.
        mOrderViews.ocoSubmitButton.setOnClickListener(v -> submitPendingOCO(false/*forceTicket*/));
        mOrderViews.ocoTktButton.setOnClickListener(v -> submitPendingOCO(true/*forceTicket*/));

        mOrderViews.autoocoLimitViews.setOnClickListener(v -> showAutoOCOLimitDistanceDialog());
        mOrderViews.autoocoStopViews.setOnClickListener(v -> showAutoOCOStopDistanceDialog());

        // Date and time pickers open at the value currently shown, falling back to today or now
        // when the text does not parse, and report back through the ACTIVATION_* request codes in
        // onActivityResult.
        mOrderViews.activationAtDateViews.setOnClickListener(v -> {
            DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(
                    getString(R.string.contract_activation_date_dialog_title), getOrderSubmitActivationDate());
            dialog.setTargetFragment(FragmentTrade.this, ACTIVATION_DATE_REQUEST_CODE);

            final String DIALOG_TAG = "dialog_activation_date";
            dialog.show(getFragmentManager(), DIALOG_TAG);
        });

        mOrderViews.activationAtTimeViews.setOnClickListener(v -> {
            TimePickerDialogFragment dialog = TimePickerDialogFragment.newInstance(
                    getString(R.string.contract_activation_time_dialog_title), getOrderSubmitActivationTime());
            dialog.setTargetFragment(FragmentTrade.this, ACTIVATION_TIME_REQUEST_CODE);

            final String DIALOG_TAG = "dialog_activation_time";
            dialog.show(getFragmentManager(), DIALOG_TAG);
        });

        mOrderViews.activationInTimeViews.setOnClickListener(v -> {
            // The in-time picker shows a span as a time of day, so it opens at the date part of
            // now plus the span currently shown.
            NDateTime result = com.mitetia.datetime.NDateTime.now().getDate().Add(getOrderSubmitActivationInTime());

            TimePickerDialogFragment dialog = TimePickerDialogFragment.newInstance(
                    getString(R.string.contract_activation_in_dialog_title), result);
            dialog.setTargetFragment(FragmentTrade.this, ACTIVATION_IN_TIME_REQUEST_CODE);

            final String DIALOG_TAG = "dialog_activation_in_time";
            dialog.show(getFragmentManager(), DIALOG_TAG);
        });

        mOrderViews.mocSecondsStartViews.setOnClickListener(v -> showMOCStartSecondsDialog());
        mOrderViews.mocSecondsEndViews.setOnClickListener(v -> showMOCFinishSecondsDialog());
        mOrderViews.mocOrderCountViews.setOnClickListener(v -> showMOCOrderCountDialog());

        // No-op click listener shared by the toggle buttons.
        View.OnClickListener toggleButtonTouchListener = view1 -> {
        };

        // Toggle visibility follows the Tap2Trade show settings, and a hidden toggle also stops
        // counting, because getHasTrailing, getHasMaxShow and getOrderSubmitTimeType check the
        // same settings before reading isChecked.
        if (mOrderViews.trailingToggleButton != null) {
            mOrderViews.trailingToggleButton.setVisibility(AppSettings.instance.Tap2Trade.ShowTrailButton ? View.VISIBLE : View.GONE);
            mOrderViews.trailingToggleButton.setOnClickListener(toggleButtonTouchListener);
        }
        if (mOrderViews.mxToggleButton != null) {
            mOrderViews.mxToggleButton.setVisibility(AppSettings.instance.Tap2Trade.ShowMaxShowButton ? View.VISIBLE : View.GONE);
            mOrderViews.mxToggleButton.setOnClickListener(toggleButtonTouchListener);
            // Toggling max show redraws the stop-limit/max-show toolbar so the max show volume
            // field appears or hides with it.
            mOrderViews.mxToggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> displayStopLimitMaxShowToolbar());
        }
        if (mOrderViews.gtcToggleButton != null) {
            mOrderViews.gtcToggleButton.setVisibility(AppSettings.instance.Tap2Trade.ShowGTCButton ? View.VISIBLE : View.GONE);
            mOrderViews.gtcToggleButton.setOnClickListener(toggleButtonTouchListener);
        }

        if (mOrderViews.alertToggleButton != null) {
            mOrderViews.alertToggleButton.setVisibility(AppSettings.instance.Tap2Trade.ShowAlertButton ? View.VISIBLE : View.GONE);
            mOrderViews.alertToggleButton.setOnClickListener(toggleButtonTouchListener);
            // Alert mode disables most order controls and swaps the toolbars, so toggling it
            // redraws all of them.
            mOrderViews.alertToggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> displayOrderAndPositionTools());
        }
        if (mOrderViews.alertAutoResetToggleButton != null) {
            mOrderViews.alertAutoResetToggleButton.setOnClickListener(toggleButtonTouchListener);
            mOrderViews.alertToggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> displayOrderAndPositionTools());
        }
        if (mOrderViews.alertAutoResetToggleButton != null) {
            mOrderViews.alertAutoResetToggleButton.setOnClickListener(toggleButtonTouchListener);
            // Auto-reset enables or disables the reset distance field in the alert toolbar through
            // displayAlertToolbar.
            mOrderViews.alertAutoResetToggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> displayAlertToolbar());
        }
        mOrderViews.alertResetDistanceView.setOnClickListener(v -> showAlertAutoResetDistanceDialog());
        if (mOrderViews.alertGTCToggleButton != null)
            mOrderViews.alertGTCToggleButton.setOnClickListener(toggleButtonTouchListener);
        if (mOrderViews.alertEditOnSubmitToggleButton != null)
            mOrderViews.alertEditOnSubmitToggleButton.setOnClickListener(toggleButtonTouchListener);

        mOrderViews.alertActionSetSpinnerAdapter = new AlertActionSetSpinnerAdapter(getActivity());
        mOrderViews.alertActionSetSpinner.setAdapter(mOrderViews.alertActionSetSpinnerAdapter);
        // Only the adapter's custom entry acts: it opens ActionSetDialogFragment with this
        // fragment as target and ALERT_NEW_ACTIONSET_REQUEST as its request code.
        mOrderViews.alertActionSetSpinner.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOrderViews.alertActionSetSpinnerAdapter.isCustom(position)) {
                    // start new action set dialog
                    ActionSetDialogFragment dialog = ActionSetDialogFragment.newInstance();
                    dialog.setTargetFragment(FragmentTrade.this, ALERT_NEW_ACTIONSET_REQUEST);
                    dialog.show(getFragmentManager(), "custom_interval");
                }
            }
        });
        // Type, link and activation changes on the selector redraw the toolbars through
        // mOrderTypeButtonSelectorListener, which also tells the selector which choices to offer.
        mOrderViews.orderTypeButton.setListener(mOrderTypeButtonSelectorListener);

        if (mOrderViews.pullAllButton != null) {
            mOrderViews.pullAllButton.setVisibility(AppSettings.instance.Tap2Trade.ShowPullButton ? View.VISIBLE : View.GONE);
            mOrderViews.pullAllButton.setOnClickListener(pullAllClickHandler);
        }
        if (mOrderViews.pullAndFlattenButton != null) {
            mOrderViews.pullAndFlattenButton.setVisibility(AppSettings.instance.Tap2Trade.ShowFlattenButton ? View.VISIBLE : View.GONE);
            mOrderViews.pullAndFlattenButton.setOnClickListener(pullAndFlattenClickHandler);
        }

        // In non-debuggable builds the alert toggle is hidden whatever ShowAlertButton says.
        if(mOrderViews.alertToggleButton != null && !T4Application.isDebuggable())
            mOrderViews.alertToggleButton.setVisibility(View.GONE);
    }

    /**
     * Enables or disables the basic order controls and then redraws the option toolbars. In alert
     * mode volume, GTC, trailing, max show and type are disabled; otherwise they are enabled,
     * except trailing, which stays off for Market orders to match getHasTrailing, which ignores
     * trailing for Market.
     */
    protected void displayOrderAndPositionTools() {
        mOrderViews.orderControlsView.setVisibility(getOrderControlsVisible() ? View.VISIBLE : View.GONE);
        mOrderViews.positionView.setVisibility(getOrderControlsVisible() ? View.VISIBLE : View.GONE);

        boolean hasAlertSubmission = getHasAlertSubmission();
        if (hasAlertSubmission) {
            if (mOrderViews.orderVolumeTextView != null)
                mOrderViews.orderVolumeTextView.setEnabled(false);
            if (mOrderViews.gtcToggleButton != null)
                mOrderViews.gtcToggleButton.setEnabled(false);
            if (mOrderViews.trailingToggleButton != null)
                mOrderViews.trailingToggleButton.setEnabled(false);
            if (mOrderViews.mxToggleButton != null)
                mOrderViews.mxToggleButton.setEnabled(false);
            if (mOrderViews.orderTypeButton != null)
                mOrderViews.orderTypeButton.setEnabled(false);
        } else {
            if (mOrderViews.orderVolumeTextView != null)
                mOrderViews.orderVolumeTextView.setEnabled(true);
            if (mOrderViews.gtcToggleButton != null)
                mOrderViews.gtcToggleButton.setEnabled(true);
            if (mOrderViews.trailingToggleButton != null)
                mOrderViews.trailingToggleButton.setEnabled(getOrderSubmitPriceType() != PriceType.Market);
            if (mOrderViews.mxToggleButton != null)
                mOrderViews.mxToggleButton.setEnabled(true);
            if (mOrderViews.orderTypeButton != null)
                mOrderViews.orderTypeButton.setEnabled(true);
        }

        // displayOCOToolbar also drops the pending OCO pair whenever it hides its toolbar, so any
        // redraw that hides it loses the pair.
        displayStopLimitMaxShowToolbar();
        displayOCOToolbar();
        displayMarketOnCloseToolbar();
        displayActivationToolbar();
        displayAlertToolbar();
    }

    /**
     * Shows the stop-limit/max-show toolbar when order controls are visible, alert mode is off and
     * either StopLimit is selected or max show is toggled on; inside it the stop distance field
     * shows only for StopLimit and the max show field only with max show toggled.
     */
    private void displayStopLimitMaxShowToolbar() {
        boolean isStop = getOrderSubmitPriceType() == PriceType.StopLimit;
        boolean hasMaxShow = getHasMaxShow();
        boolean hasAlertSubmission = getHasAlertSubmission();
        if (getOrderControlsVisible() && (isStop || hasMaxShow) && !hasAlertSubmission) {
            mOrderViews.stopDistView.setVisibility(isStop ? View.VISIBLE : View.GONE);
            if (isStop) {
                // A zero distance is rewritten through the price formatter so it reads in the
                // market's price format rather than as a bare 0 typed before the market was known.
                if (getOrderSubmitStopDistanceIncrements() == 0)
                    mOrderViews.stopDistTextView.setText(mNumberPickerPriceFormatter.toString(0));
            }

            mOrderViews.mxVolumeView.setVisibility(hasMaxShow ? View.VISIBLE : View.GONE);
            mOrderViews.slmxControlsView.setVisibility(View.VISIBLE);
        } else
            mOrderViews.slmxControlsView.setVisibility(View.GONE);
    }

    /**
     * The alert toolbar shows only in alert mode with order controls visible; the reset distance
     * field is editable only while auto-reset is on.
     */
    private void displayAlertToolbar() {
        boolean hasAlertSubmission = getHasAlertSubmission();
        if (getOrderControlsVisible() && hasAlertSubmission) {
            mOrderViews.alertControlsView.setVisibility(View.VISIBLE);
            if(getHasAlertAutoReset()) {
                mOrderViews.alertResetDistanceView.setEnabled(true);
                mOrderViews.alertResetDistanceTextView.setEnabled(true);
            } else {
                mOrderViews.alertResetDistanceView.setEnabled(false);
                mOrderViews.alertResetDistanceTextView.setEnabled(false);
            }
        } else {
            mOrderViews.alertControlsView.setVisibility(View.GONE);
        }
    }

    /**
     * Displays the OCO toolbar,
     * according to the current settings
     * in the order section.
     */
    private void displayOCOToolbar() {
        OrderLink link = getOrderSubmitOrderLink();
        PriceType priceType = getOrderSubmitPriceType();
        boolean hasAlertSubmission = getHasAlertSubmission();
        // Key for this contract's auto-OCO settings in the context store.
        String uniqueID = "";
        if (mMarket != null) {
            uniqueID = Contract.getUniqueID(mMarket.getExchangeID(), mMarket.getContractID());
        }
        // Manual OCO shows the two partner labels and the submit buttons; auto-OCO shows the
        // distance fields and the trailing toggle instead. Either needs visible controls, a
        // non-Market price type and alert mode off, and anything else hides the toolbar.
        if (getOrderControlsVisible() && link == OrderLink.OCO &&
                priceType != PriceType.Market && !hasAlertSubmission) {
            mOrderViews.ocoIconImageView.setImageResource(R.drawable.ic_order_oco);
            mOrderViews.ocoIconImageView.setImageState(new int[] { android.R.attr.state_checked }, true);
            mOrderViews.ocoLimitViews.setVisibility(View.VISIBLE);
            mOrderViews.ocoStopViews.setVisibility(View.VISIBLE);
            mOrderViews.ocoTktButton.setVisibility(View.VISIBLE);
            mOrderViews.ocoSubmitButton.setVisibility(View.VISIBLE);
            mOrderViews.autoocoLimitViews.setVisibility(View.GONE);
            mOrderViews.autoocoStopViews.setVisibility(View.GONE);
            mOrderViews.ocoStopOrderTrailingToggleButton.setVisibility(View.GONE);

            updateOCOPriceDisplay();
            mOrderViews.ocoControlsView.setVisibility(View.VISIBLE);
        } else if (getOrderControlsVisible() && link == OrderLink.AutoOCO &&
                priceType != PriceType.Market && !hasAlertSubmission) {
            mOrderViews.ocoIconImageView.setImageResource(R.drawable.ic_order_auto_oco);
            mOrderViews.ocoIconImageView.setImageState(new int[] { android.R.attr.state_checked }, true);
            mOrderViews.ocoLimitViews.setVisibility(View.GONE);
            mOrderViews.ocoStopViews.setVisibility(View.GONE);
            mOrderViews.ocoTktButton.setVisibility(View.GONE);
            mOrderViews.ocoSubmitButton.setVisibility(View.GONE);
            mOrderViews.autoocoLimitViews.setVisibility(View.VISIBLE);
            mOrderViews.autoocoStopViews.setVisibility(View.VISIBLE);
            mOrderViews.ocoStopOrderTrailingToggleButton.setVisibility(View.VISIBLE);

            // Auto-OCO distances are stored as increments, default to 5 increments when absent,
            // and are shown in the market's price format.
            int limitDist = mContextWriter.getIntContextSetting(uniqueID, "AOCOLimitDist", 5);
            mOrderViews.autoocoLimitDistTextView.setText(mNumberPickerPriceFormatter.toString(limitDist));

            int stopDist = mContextWriter.getIntContextSetting(uniqueID, "AOCOStopDist", 5);
            mOrderViews.autoocoStopDistTextView.setText(mNumberPickerPriceFormatter.toString(stopDist));
            mOrderViews.ocoStopOrderTrailingToggleButton.setChecked(mContextWriter.getBooleanContextSetting(uniqueID, "AOCOTrailing", mOrderViews.ocoStopOrderTrailingToggleButton.isChecked()));

            mOrderViews.ocoControlsView.setVisibility(View.VISIBLE);
        } else {
            mOrderViews.ocoControlsView.setVisibility(View.GONE);
            // Dropping the pending pair means a later switch back to OCO starts from an empty pair
            // rather than legs tapped under other settings.
            mPendingOCOOrderSubmit = null;
        }
    }

    /**
     * Displays the MarketOnClose toolbar,
     * according to the current settings
     * in the order section.
     */
    private void displayMarketOnCloseToolbar() {
        // The MOC toolbar shows only when MOC activation is selected without an OCO link, and
        // never in alert mode.
        boolean hasAlertSubmission = getHasAlertSubmission();
        if (getOrderControlsVisible() && !hasAlertSubmission) {
            mOrderViews.mocIconImageView.setImageResource(R.drawable.ic_order_moc_selected);
            mOrderViews.mocControlsView.setVisibility(getHasMarketOnClose() ? View.VISIBLE : View.GONE);
        } else {
            mOrderViews.mocControlsView.setVisibility(View.GONE);
        }
    }

    private void displayActivationToolbar() {
        getHasAlertSubmission();
        // The activation toolbar is always hidden.
        mOrderViews.activationControlsView.setVisibility(View.GONE);
    }

    public abstract String getExpiryDescription();

    public abstract String getContractDescription();

    /**
     * Whether the order toolbar and position view show; every display method hides its toolbar
     * when this is false.
     */
    protected abstract boolean getOrderControlsVisible();

    /**
     * Depth buffer used to subscribe in displayMarket, re-applied in onCheckSubscriptions and used
     * to filter onMarketUpdate snapshots.
     */
    protected abstract DepthBuffer getDepthBuffer();

    protected abstract DepthLevels getDepthLevels();

    /**
     * Picks up the activity as the market change listener only if it implements the interface.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof MarketChangedListener)
            mMarketChangedListener = (MarketChangedListener)activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mMarketChangedListener = null;
    }

    /**
     * Re-applies toolbar and position settings that may have changed while paused, replays the
     * current working orders to the subclass, and calls restoreContractVolume, which loads
     * settings only if displayMarket has set its flag since the last load.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(mOrderViews.pullAndFlattenButton != null) {
            if (AppSettings.instance.Tap2Trade.PullOnFlatten)
                mOrderViews.pullAndFlattenButton.setBackgroundResource(R.drawable.order_pullandflatten_bg);
            else
                mOrderViews.pullAndFlattenButton.setBackgroundResource(R.drawable.order_flatten_bg);
        }
        if(mOrderViews.trailingToggleButton != null)
            mOrderViews.trailingToggleButton.setVisibility(AppSettings.instance.Tap2Trade.ShowTrailButton ? View.VISIBLE : View.GONE);
        if(mOrderViews.mxToggleButton != null)
            mOrderViews.mxToggleButton.setVisibility(AppSettings.instance.Tap2Trade.ShowMaxShowButton ? View.VISIBLE : View.GONE);
        if(mOrderViews.gtcToggleButton != null)
            mOrderViews.gtcToggleButton.setVisibility(AppSettings.instance.Tap2Trade.ShowGTCButton ? View.VISIBLE : View.GONE);
        if(mOrderViews.pullAllButton != null)
            mOrderViews.pullAllButton.setVisibility(AppSettings.instance.Tap2Trade.ShowPullButton ? View.VISIBLE : View.GONE);
        if(mOrderViews.pullAndFlattenButton != null)
            mOrderViews.pullAndFlattenButton.setVisibility(AppSettings.instance.Tap2Trade.ShowFlattenButton ? View.VISIBLE : View.GONE);

        if(mPositionWorkingOrdersUpdater != null)
            onPositionWorkingOrderUpdate(mPositionWorkingOrdersUpdater.getWorkingOrders());

        mOrderViews.positionView.setVisibility(AppSettings.instance.Tap2Trade.showPosition() ? View.VISIBLE : View.GONE);
        mOrderViews.positionNetView.setVisibility(AppSettings.instance.Tap2Trade.ShowNetPostion ? View.VISIBLE : View.GONE);
        mOrderViews.positionPLView.setVisibility(AppSettings.instance.Tap2Trade.ShowPositionPL ? View.VISIBLE : View.GONE);
        mOrderViews.positionRPLView.setVisibility(AppSettings.instance.Tap2Trade.ShowPositionRPL ? View.VISIBLE : View.GONE);
        mOrderViews.positionUPLView.setVisibility(AppSettings.instance.Tap2Trade.ShowPositionUPL ? View.VISIBLE : View.GONE);
        restoreContractVolume();
    }

    @Override
    protected AccountDataHandler getAccountDataHandler() {
        return accountDataHandler;
    }

    /**
     * Saves this contract's toolbar state first, then unregisters from market data and disconnects
     * the updater; the last two are skipped when the service has no market data, and super.onStop
     * runs last.
     */
    @Override
    public void onStop() {
        saveContractVolume();

        if(mT4Service != null && mT4Service.host.getMarketData() != null) {
            mT4Service.host.getMarketData().unregisterForMarketData(mktDataHandler);
            Log.d(TAG, "onStop(), MarketDataHandler un-registered.");

            if(mPositionWorkingOrdersUpdater != null)
                mPositionWorkingOrdersUpdater.disconnect(postionWorkingOrdersUpdateHandler);
        }

        super.onStop();
    }

    /**
     * Restores toolbar choices saved by onSaveInstanceState, defaulting volume to 1 and stop
     * distance to 10 increments. The stop distance is kept as increments and formatted back for
     * display; restoreContractVolume may later replace these with the contract's stored settings.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated(), state: " + (savedInstanceState != null));

        if (savedInstanceState != null) {
            int volume = savedInstanceState.getInt(STATE_VOLUME, 1);
            boolean trailing = savedInstanceState.getBoolean(STATE_TRAILING, false);
            boolean gtc = savedInstanceState.getBoolean(STATE_GTC, false);
            String priceType = savedInstanceState.getString(STATE_PRICETYPE, "");
            int stopDist = savedInstanceState.getInt(STATE_STOPDISTANCE, 10);

            mOrderViews.orderVolumeTextView.setText(Integer.toString(volume));
            if (mOrderViews.trailingToggleButton != null)
                mOrderViews.trailingToggleButton.setChecked(trailing);
            if (mOrderViews.gtcToggleButton != null)
                mOrderViews.gtcToggleButton.setChecked(gtc);

            PriceType pt = PriceType.valueOf(priceType);
            if(pt == null) {
                Log.e(TAG, "onActivityCreated(), Failed to restore saved order type from value '" + priceType + "'");
                pt = PriceType.Limit;
            }

            mOrderViews.orderTypeButton.setSelectedPriceType(pt);

            mOrderViews.stopDistTextView.setText(mNumberPickerPriceFormatter.toString(stopDist));
        }
    }

    /**
     * Saves the toolbar choices, the market ID and any unapplied picker result; an exception part
     * way is logged, and keys already written stay in the bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        try {
            outState.putInt(STATE_VOLUME, getOrderSubmitVolume());
            if (mOrderViews.trailingToggleButton != null)
                outState.putBoolean(STATE_TRAILING, mOrderViews.trailingToggleButton.isChecked());
            if (mOrderViews.gtcToggleButton != null)
                outState.putBoolean(STATE_GTC, mOrderViews.gtcToggleButton.isChecked());
            outState.putString(STATE_PRICETYPE, getOrderSubmitPriceType().name());
            outState.putInt(STATE_STOPDISTANCE, getOrderSubmitStopDistanceIncrements());

            if (mMarketId != null) {
                outState.putString(ARG_EXCHANGEID, mMarketId.ExchangeID);
                outState.putString(ARG_CONTRACTID, mMarketId.ContractID);
                outState.putString(ARG_MARKETID, mMarketId.MarketID);
            }

            if (mPendingMarketPickerResult != null) {
                outState.putString("exchangeid", mPendingMarketPickerResult.ExchangeID);
                outState.putString("contractid", mPendingMarketPickerResult.ContractID);
                outState.putString("marketid", mPendingMarketPickerResult.MarketID);
            }
        } catch (Exception e) {
            Log.e(TAG, "onSaveInstanceState(), Error.", e);
        }
    }

    /**
     * Request code for OrderTicketActivity2, shared by submits, revisions and pulls; the returned
     * intent tells which by the extra it carries.
     */
    public static final int ORDER_TICKET_RESULT = 200;
    private static final int VOLUME_DIALOG_REQUEST_CODE = 1;
    private static final int MAXSHOW_DIALOG_REQUEST_CODE = 2;
    private static final int ALERT_MV_DIALOG_REQUEST_CODE = 3;
    private static final int ALERT_NEW_ACTIONSET_REQUEST = 4;

    private static final int ACTIVATION_DATE_REQUEST_CODE = 700;
    private static final int ACTIVATION_TIME_REQUEST_CODE = 701;
    private static final int ACTIVATION_IN_TIME_REQUEST_CODE = 702;

    private static final String TAG_DIALOG_VOLUME = "dialog_volume";
    private static final String TAG_DIALOG_MAX_SHOW = "dialog_max_show";
    private static final String TAG_DIALOG_ALERT_MV = "dialog_alert_mv";

    private static final String TAG_DIALOG_ACTIVATION_DATE = "dialog_activation_date";
    private static final String TAG_DIALOG_ACTIVATION_TIME = "dialog_activation_time";
    private static final String TAG_DIALOG_ACTIVATION_IN_TIME = "dialog_activation_in_time";
    private static final String TAG_DIALOG_STOPDISTANCE = "dialog_stop_distance";

    /**
     * Request code for MarketPickerActivity; the result carries "exchangeid", "contractid" and
     * "marketid".
     */
    public static final int MARKET_PICKER_RESULT = 99;

    /**
     * Dispatches results by request code. A ticket result is kept and processed only if it carries
     * one of the four order extras; a picker result is shown at once with a service or parked in
     * mPendingMarketPickerResult for onServiceConnected. Dialog results fall back to the current
     * value when their extra is missing, and results other than RESULT_OK change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ORDER_TICKET_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                if (data.hasExtra("ARG_ORDERSUBMIT") ||
                        data.hasExtra("ARG_ORDERREVISE") ||
                        data.hasExtra("ARG_ORDERPULL") ||
                        data.hasExtra("ARG_ORDERPULL_ALL")) {
                    Log.d(TAG, "onActivityResult(), OK, Saving pending order action.");
                    mPendingOrderAction = data;
                    processPendingOrderAction();
                }
            }
        } else if (requestCode == MARKET_PICKER_RESULT) {
            if (resultCode == Activity.RESULT_OK) {
                MarketID newMarketId = new MarketID(
                        data.getStringExtra("exchangeid"),
                        data.getStringExtra("contractid"),
                        data.getStringExtra("marketid"));

                if(mT4Service != null)
                    displayMarket(newMarketId);
                else {
                    Log.d(TAG, "onActivityResult(), Storing market picker result for later processing.");
                    mPendingMarketPickerResult = newMarketId;
                }
            }
        } else if (requestCode == ACTIVATION_DATE_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // The result is read as ticks, with the current date's ticks as the default, so a
                // result without the extra rewrites the same date.
                NDateTime defaultDate = getOrderSubmitActivationDate();
                NDateTime result = new NDateTime(data.getLongExtra("datepickerdialogfragment_result_date_ticks", defaultDate.getTicks()));
                mOrderViews.activationDateTextView.setText(result.toDateString());
            }
        } else if (requestCode == ACTIVATION_TIME_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                NDateTime defaultTime = getOrderSubmitActivationTime();
                NDateTime result = new NDateTime(data.getLongExtra("timepickerdialogfragment_result_date_ticks", defaultTime.getTicks()));
                mOrderViews.activationAtTimeTextView.setText(result.toTimeString());
            }
        } else if (requestCode == ACTIVATION_IN_TIME_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                NTimeSpan defaultTimeSpan = getOrderSubmitActivationInTime();
                NDateTime defaultTime = com.mitetia.datetime.NDateTime.now().Add(defaultTimeSpan);
                NDateTime result = new NDateTime(data.getLongExtra("timepickerdialogfragment_result_date_ticks", defaultTime.getTicks()));
                mOrderViews.activationInTimeTextView.setText(result.toTimeString());
            }
        } else if (requestCode == VOLUME_DIALOG_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                int defaultValue = getOrderSubmitVolume();
                int result = data.getIntExtra("VOLUME_VALUE", defaultValue);
                mOrderViews.orderVolumeTextView.setText(Integer.toString(result));
            }
        } else if (requestCode == MAXSHOW_DIALOG_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                int defaultValue = getOrderSubmitMaxShowVolume();
                int result = data.getIntExtra("VOLUME_VALUE", defaultValue);
                mOrderViews.mxVolumeTextView.setText(Integer.toString(result));
            }
        }
    }

    /**
     * Acts on the saved ticket result once a service exists, checking extras in the order submit,
     * revise, pull-all, pull, so one payload is handled per call. Submit and single pull send the
     * deserialized object as it is; revise and pull-all first reattach the live Order objects from
     * the account's position. Failures are logged, and for revise and pull-all also shown as a
     * toast.
     */
    private void processPendingOrderAction() {
        if (mT4Service != null && mPendingOrderAction != null) {
            Log.d(TAG, "processPendingOrderAction(), Processing pending order action.");

            if (mPendingOrderAction.hasExtra("ARG_ORDERSUBMIT")) {
                try {
                    OrderSubmit arg = (OrderSubmit) mPendingOrderAction.getSerializableExtra("ARG_ORDERSUBMIT");
                    // Clearing before submitOrder means an exception inside the submit does not
                    // replay the same order on the next call.
                    mPendingOrderAction = null;
                    submitOrder(arg);
                } catch (Exception e) {
                    Log.e(TAG, "processPendingOrderAction(), Error retrieving OrderSubmitAction from bundle.", e);
                }
            } else if (mPendingOrderAction.hasExtra("ARG_ORDERREVISE")) {
                try {
                    OrderRevise arg = (OrderRevise) mPendingOrderAction.getSerializableExtra("ARG_ORDERREVISE");

                    List<OrderRevise.Revision> newRevises = new ArrayList<>();
                    List<OrderPull> newPulls = new ArrayList<>();

                    // Only revisions that arrive without their Order are rebuilt: each is looked
                    // up in the position, and any marked PullOrder becomes an OrderPull instead.
                    // Linked revisions are flattened into the same top-level list; for example two
                    // revisions, one to pull and one carrying one linked order, give one pull and
                    // two revisions.
                    if (arg != null && arg.Revisions.size() > 0 && arg.Revisions.get(0).Order == null) {
                        // Add back the order details
                        Position position = mT4Service.host.getAccountData().getPosition(arg.AccountID, arg.Market.getMarketID());
                        if (position != null) {
                            for (OrderRevise.Revision arev : arg.Revisions) {
                                arev.Order = position.getOrder(arev.OrderID);
                                if (arev.PullOrder) {
                                    OrderPull op = new OrderPull(arg.AccountID, arg.Market, arev.Order.getUniqueID());
                                    newPulls.add(op);
                                } else
                                    newRevises.add(arev);
                                for (OrderRevise.Revision lrev : arev.LinkedOrders) {
                                    lrev.Order = position.getOrder(lrev.OrderID);
                                    if (lrev.PullOrder) {
                                        OrderPull op = new OrderPull(arg.AccountID, arg.Market, lrev.Order.getUniqueID());
                                        newPulls.add(op);
                                    } else
                                        newRevises.add(lrev);
                                }
                            }
                        }
                        mPendingOrderAction = null;
                        arg.Revisions.clear();
                        for (OrderRevise.Revision rev : newRevises)
                            arg.Revisions.add(rev);
                        // Revisions go out before the pulls, and an empty revision list sends no
                        // revise at all.
                        if (arg.Revisions.size() > 0)
                            reviseOrder(arg);
                        for (OrderPull pull : newPulls)
                            pullOrder(pull);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "processPendingOrderAction(), Error retrieving OrderRevise from bundle.", e);
                    mPendingOrderAction = null;
                    displayAlertToast(getString(R.string.order_revise_failed), false);
                }
            } else if (mPendingOrderAction.hasExtra("ARG_ORDERPULL_ALL")) {
                try {
                    OrderRevise arg = (OrderRevise) mPendingOrderAction.getSerializableExtra("ARG_ORDERPULL_ALL");
                    // When no revisions get rebuilt, the pull is sent with only the account and
                    // market it was built with.
                    OrderPull pull = new OrderPull(arg.AccountID, arg.Market);

                    if (arg != null && arg.Revisions.size() > 0 && arg.Revisions.get(0).Order == null) {
                        // Add back the order details
                        Position position = mT4Service.host.getAccountData().getPosition(arg.AccountID, arg.Market.getMarketID());
                        if (position != null) {
                            List<OrderRevise.Revision> allRevises = new ArrayList<>();
                            for (OrderRevise.Revision arev : arg.Revisions) {
                                allRevises.add(arev);
                                for (OrderRevise.Revision lrev : arev.LinkedOrders) {
                                    allRevises.add(lrev);
                                }
                            }

                            // Orders neither held nor working are left out of the pull's ID list,
                            // as are IDs no longer found in the position.
                            for (OrderRevise.Revision arev : allRevises) {
                                arev.Order = position.getOrder(arev.OrderID);
                                if (arev.Order != null && (arev.Order.getIsHeld() || arev.Order.getIsWorking()))
                                    pull.OrderIDs.add(arev.OrderID);
                            }
                        }
                    }
                    mPendingOrderAction = null;
                    pullOrder(pull);
                } catch (Exception e) {
                    Log.e(TAG, "processPendingOrderAction(), Error retrieving OrderRevise from bundle.", e);
                    mPendingOrderAction = null;
                    displayAlertToast(getString(R.string.order_pull_failed), false);
                }
            } else if (mPendingOrderAction.hasExtra("ARG_ORDERPULL")) {
                try {
                    OrderPull arg = (OrderPull) mPendingOrderAction.getSerializableExtra("ARG_ORDERPULL");
                    mPendingOrderAction = null;
                    pullOrder(arg);
                } catch (Exception e) {
                    Log.e(TAG, "processPendingOrderAction(), Error retrieving OrderPull from bundle.", e);
                }
            }
        }
    }

    /**
     * Switches the screen to marketID. It drops the old depth subscription and updater and zeroes
     * the position labels; with market data available it then restores subclass state, resolves
     * and subscribes the market, tells the listener, limits order types to what the market
     * supports, connects a new updater, reloads the contract's settings and feeds the current
     * snapshot to onMarketUpdate. Without market data only the reset happens, and
     * onServiceConnected or a Connected state change calls this again.
     */
    protected void displayMarket(MarketID marketID) {
        Log.d(TAG, "displayMarket(), Current MarketID : " + mMarketId + ", New MarketID: " + marketID);
        if (mMarketId != null && !mMarketId.equals(marketID))
            Log.d(TAG, "displayMarket(), Changing  market from : " + mMarketId + ", to: " + marketID);
        else
            Log.d(TAG, "displayMarket(), marketid: " + marketID);

        // Un-subscribe from the current market (if any)
        if (mMarket != null && !mMarketId.equals(marketID) && mT4Service != null)
            mT4Service.host.getMarketData().subscribeForMarketDepth(mMarket, DepthBuffer.NoSubscription, getDepthLevels());

        // Remove listeners for old market
        if (mPositionWorkingOrdersUpdater != null) {
            mPositionWorkingOrdersUpdater.disconnect(postionWorkingOrdersUpdateHandler);
            mPositionWorkingOrdersUpdater = null;
        }

        // mMarket is cleared before the new ID is set, so until the lookup below succeeds the
        // callbacks treat the market as unknown and retry on contract and market list updates.
        mMarket = null;
        mMarketId = marketID;
        mOrderViews.positionNetTextView.setText("0");
        mOrderViews.positionNetTextView.setTextColor(Colors.textColorPrimary());

        mOrderViews.positionBuysSellsTextView.setText("(0-0)");
        mOrderViews.positionBuysSellsTextView.setTextColor(Colors.textColorPrimary());

        if(AppSettings.instance.AccountData.DisplayCents) {
            mOrderViews.positionPLTextView.setText("0.00");
            if(mOrderViews.positionRPLTextView != null)
                mOrderViews.positionRPLTextView.setText("0.00");
            if(mOrderViews.positionUPLTextView != null)
                mOrderViews.positionUPLTextView.setText("0.00");
        }
        else {
            mOrderViews.positionPLTextView.setText("0");
            if(mOrderViews.positionRPLTextView != null)
                mOrderViews.positionRPLTextView.setText("0");
            if(mOrderViews.positionUPLTextView != null)
                mOrderViews.positionUPLTextView.setText("0");
        }
        mOrderViews.positionPLTextView.setTextColor(Colors.textColorPrimary());
        if(mOrderViews.positionRPLTextView != null)
            mOrderViews.positionRPLTextView.setTextColor(Colors.textColorPrimary());
        if(mOrderViews.positionUPLTextView != null)
            mOrderViews.positionUPLTextView.setTextColor(Colors.textColorPrimary());

        // restoreActivityState runs while mMarket is still null, so subclasses see only the new
        // mMarketId there.
        if(mT4Service != null && mT4Service.host.getMarketData() != null) {
            // Restore settings based on the new market.
            restoreActivityState();

            // An empty MarketID skips the lookup, the subscription and the listener, leaving
            // mMarket null.
            if (mMarketId != null && !mMarketId.MarketID.equals("")) {
                mMarket = mT4Service.host.getMarketData().getMarket(mMarketId);

                if (mMarket != null)
                    mT4Service.host.getMarketData().subscribeForMarketDepth(mMarket, getDepthBuffer(), getDepthLevels());

                // The listener is told even when mMarket is null, and its exceptions are logged so
                // the rest of the switch still runs.
                if (mMarketChangedListener != null)
                    try {
                        mMarketChangedListener.onMarketChanged(mMarket);
                    } catch (Exception e) {
                        Log.e(TAG, "displayMarket(), MarketChangedListener raised an unhandled exception.", e);
                    }

                if (mMarket != null) {
                    // Hide/show order types
                    if (!mMarket.isOrderTypeSupported(OrderType.Market)) {
                        // Without market orders a selected Market type falls back to Limit and the
                        // flatten button hides whatever ShowFlattenButton says; with them, the
                        // setting decides again.
                        if (mOrderViews.orderTypeButton.getSelectedPriceType() == PriceType.Market)
                            mOrderViews.orderTypeButton.setSelectedPriceType(PriceType.Limit);
                        if (mOrderViews.pullAndFlattenButton != null)
                            mOrderViews.pullAndFlattenButton.setVisibility(View.GONE);
                    } else {
                        if (mOrderViews.pullAndFlattenButton != null)
                            mOrderViews.pullAndFlattenButton.setVisibility(AppSettings.instance.Tap2Trade.ShowFlattenButton ? View.VISIBLE : View.GONE);
                    }
                    if (mOrderViews.mxToggleButton != null) {
                        if (!mMarket.isOrderTypeSupported(OrderType.MaxShow))
                            mOrderViews.mxToggleButton.setVisibility(View.GONE);
                        else
                            mOrderViews.mxToggleButton.setVisibility(AppSettings.instance.Tap2Trade.ShowMaxShowButton ? View.VISIBLE : View.GONE);
                    }
                }
            }

            // The updater is built from the ID string, so it exists even while mMarket is still
            // null.
            mPositionWorkingOrdersUpdater = new PositionWorkingOrdersUpdater(mMarketId.MarketID);
            mPositionWorkingOrdersUpdater.connect(mT4Service.host, postionWorkingOrdersUpdateHandler);

            // Forces restoreContractVolume to load the new contract's settings instead of keeping
            // the previous contract's values.
            mRestoreContractVolume = true;
            restoreContractVolume();

            // Pushes the current snapshot so the subclass draws the new market at once instead of
            // waiting for the next update.
            onMarketUpdate(mT4Service.host.getMarketData().getMarketDataSnapshot(mMarketId));
        }
    }

    /**
     * Hook for working-order changes; called from the updater and replayed from onResume.
     */
    protected void onPositionWorkingOrderUpdate(PositionWorkingOrders workingOrders) {
        // Override to use.
    }

    protected void onPositionFillsUpdate(FillDataSeries fills) {

    }

    /**
     * Connects a fresh updater for the resolved market; it needs a connected service, as
     * mT4Service is used without a check.
     */
    protected void registerForPositionWorkingOrderUpdates() {
        Market market = getMarket();
        if (market != null) {
            mPositionWorkingOrdersUpdater = new PositionWorkingOrdersUpdater(market.getMarketID());
            mPositionWorkingOrdersUpdater.connect(mT4Service.host, postionWorkingOrdersUpdateHandler);
        }
    }

    /**
     * Runs in a fixed order: a ticket result that came back before the connection is processed
     * first, then the context store opens, the market data handler registers, a parked picker
     * result replaces mMarketId, and displayMarket resolves it.
     */
    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        if (mT4Service != null)
            processPendingOrderAction();

        if (mT4Service != null && mT4Service.host.getUserData() != null)
            mContextWriter = new ContextWriter(ContextSettings.ContextType.Persistent, CONTEXT_TAG);

        if (mT4Service != null && mT4Service.host.getMarketData() != null) {
            mT4Service.host.getMarketData().registerForMarketData(mktDataHandler);
            Log.d(TAG, "onServiceConnected(), MarketDataHandler registered.");

            if (mPendingMarketPickerResult != null) {
                mMarketId = mPendingMarketPickerResult;
                mPendingMarketPickerResult = null;
            }
            displayMarket(mMarketId);
        }
    }

    @Override
    protected void onServiceStateChanged(T4HostService.ServiceState state) {
        super.onServiceStateChanged(state);

        // On a Connected state the market is shown again through mHandler so its subscription and
        // updater are rebuilt.
        switch (state) {
            case Connected:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        displayMarket(mMarketId);
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Called by displayMarket before the new market is resolved.
     */
    protected abstract void restoreActivityState();

    protected abstract void saveActivityState();

    /**
     * NumberPicker formatter, converting between price increments
     * and the market's display price format.
     */
    private NumberPicker.Formatter mNumberPickerPriceFormatter = new NumberPicker.Formatter() {

        @Override
        public String toString(int value) {
            // With a market, the int is taken as a count of price increments and shown as the
            // matching price in the market's display format; without one it is shown as a plain
            // integer.
            if (mMarket != null)
                return PriceFormat.convertPriceToDisplayFormat(
                        Price.fromIncrements(mMarket, value),
                        mMarket);
            Log.d(TAG, "mNumberPickerPriceFormatter.toString(), Not formatting " + value);
            return Integer.toString(value);
        }

        @Override
        public int fromString(String value) {
            // Inverse of toString with a market: the display text becomes a price and then a whole
            // number of increments.
            if (mMarket != null)
                return PriceFormat.displayToPrice(value, mMarket).toIncrements(mMarket).intValue();

            Log.d(TAG, "mNumberPickerPriceFormatter.fromString(), Not parsing " + value);

            // Without a market the text is parsed as a decimal in the default locale and
            // truncated, so in a locale with a dot decimal "12.7" gives 12, and text that fails to
            // parse gives 0 after logging.
            DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
            decimalFormat.setParseBigDecimal(true);

            BigDecimal result = BigDecimal.ZERO;
            try {
                result = (BigDecimal) decimalFormat.parseObject(value);
            } catch (ParseException e) {
                com.mitetia.Log.e(TAG, "mNumberPickerPriceFormatter.fromString(), Error: ", e);
                result = BigDecimal.ZERO;
            }
            return result.intValue();
        }
    };

    private View.OnClickListener pullAllClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPullAllClicked();
        }
    };

    private View.OnClickListener pullAndFlattenClickHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPullAndFlattenClicked();
        }
    };

    /**
     * Keeps the toolbars in step with the selector and tells it which choices to offer.
     */
    private OrderTypeButtonSelector.Listener mOrderTypeButtonSelectorListener = new OrderTypeButtonSelector.Listener() {
        @Override
        public void onPriceTypeChanged(OrderTypeButtonSelector sender, PriceType priceType) {
            displayOrderAndPositionTools();
        }

        @Override
        public void onOrderLinkButtonTypeChanged(OrderTypeButtonSelector sender, OrderTypeButtonSelector.OrderLinkButtonType orderLinkButtonType) {
            displayOCOToolbar();
            displayMarketOnCloseToolbar();
            displayActivationToolbar();
        }

        @Override
        public void onActivationButtonTypeChanged(OrderTypeButtonSelector sender, OrderTypeButtonSelector.ActivationButtonType activationButtonType) {
            displayMarketOnCloseToolbar();
            displayActivationToolbar();
        }

        @Override
        public boolean isPriceTypeVisible(PriceType priceType) {
            // Market and RFQ are offered only when the resolved market supports them; with no
            // market every price type is offered.
            if (priceType == PriceType.Market && mMarket != null) {
                return mMarket.isOrderTypeSupported(OrderType.Market);
            }
            if (priceType == PriceType.RFQ && mMarket != null) {
                return mMarket.isOrderTypeSupported(OrderType.RFQ);
            }
            return true;
        }

        @Override
        public boolean areOCOTypesEnabled() {
            // OCO links are offered only for non-Market types, and activation types only while no
            // OCO link is chosen.
            return mOrderViews.orderTypeButton.getSelectedPriceType() != PriceType.Market;
        }

        @Override
        public boolean areActivationTypesEnabled() {
            return mOrderViews.orderTypeButton.getSelectedOrderLinkButtonType() != OrderTypeButtonSelector.OrderLinkButtonType.OCO;
        }
    };

    public Market getMarket() {
        return mMarket;
    }

    public String getMarketTitle() {
        if (mMarket != null)
            return mMarket.getDescription();
        return "";
    }

    /**
     * Updates each position label only when its text changes, which also limits colour changes. PL
     * and UPL use the trade-based figures when the UPL calculation setting is Trade; hidden PL,
     * RPL and UPL labels are skipped. Values above zero take the positive colour, below zero the
     * negative colour, and zero the primary text colour.
     */
    public void updatePositionProfit(PositionProfit profit) {
        if(mOrderViews.positionNetTextView != null) {
            String net = profit.getNetDisplay();
            if (!mOrderViews.positionNetTextView.getText().toString().equals(net)) {
                mOrderViews.positionNetTextView.setText(net);

                if (profit.getNet() > 0)
                    mOrderViews.positionNetTextView.setTextColor(AppSettings.instance.getDisplaySettings().PositiveValueColor);
                else if (profit.getNet() < 0)
                    mOrderViews.positionNetTextView.setTextColor(AppSettings.instance.getDisplaySettings().NegativeValueColor);
                else
                    mOrderViews.positionNetTextView.setTextColor(Colors.textColorPrimary());
            }
        }
        if(mOrderViews.positionBuysSellsTextView != null) {
            // For example 3 buys and 1 sell show as "(3-1)".
            String buySells = "(" + profit.getBuys() + "-" + profit.getSells() + ")";
            if (!mOrderViews.positionBuysSellsTextView.getText().toString().equals(buySells)) {
                mOrderViews.positionBuysSellsTextView.setText(buySells);
            }
        }
        if(mOrderViews.positionPLTextView != null) {
            DecimalFormat format = AppSettings.instance.getCashFormat();
            if (mOrderViews.positionPLTextView.getVisibility() == View.VISIBLE) {
                BigDecimal pl = AppSettings.instance.AccountData.UPLCalculation == UPLCalcType.Trade ?
                        profit.getPLTrade() : profit.getPL();
                String pl_display = format.format(pl);
                if (!mOrderViews.positionPLTextView.getText().toString().equals(pl_display)) {
                    mOrderViews.positionPLTextView.setText(pl_display);

                    if (pl.compareTo(BigDecimal.ZERO) < 0)
                        mOrderViews.positionPLTextView.setTextColor(AppSettings.instance.getDisplaySettings().NegativeValueColor);
                    else if (pl.compareTo(BigDecimal.ZERO) > 0)
                        mOrderViews.positionPLTextView.setTextColor(AppSettings.instance.getDisplaySettings().PositiveValueColor);
                    else
                        mOrderViews.positionPLTextView.setTextColor(Colors.textColorPrimary());
                }
            }
        }
        if(mOrderViews.positionRPLTextView != null) {
            DecimalFormat format = AppSettings.instance.getCashFormat();
            if (mOrderViews.positionRPLTextView.getVisibility() == View.VISIBLE) {
                double rpl = profit.getRPL();
                String rpl_display = format.format(rpl);
                if (!mOrderViews.positionRPLTextView.getText().toString().equals(rpl_display)) {
                    mOrderViews.positionRPLTextView.setText(rpl_display);

                    if (rpl < 0)
                        mOrderViews.positionRPLTextView.setTextColor(AppSettings.instance.getDisplaySettings().NegativeValueColor);
                    else if (rpl > 0)
                        mOrderViews.positionRPLTextView.setTextColor(AppSettings.instance.getDisplaySettings().PositiveValueColor);
                    else
                        mOrderViews.positionRPLTextView.setTextColor(Colors.textColorPrimary());
                }
            }
        }
        if(mOrderViews.positionUPLTextView != null) {
            DecimalFormat format = AppSettings.instance.getCashFormat();
            if (mOrderViews.positionUPLTextView.getVisibility() == View.VISIBLE) {
                BigDecimal upl = AppSettings.instance.AccountData.UPLCalculation == UPLCalcType.Trade ?
                        profit.UPLTrade :
                        profit.UPL;
                String upl_display = format.format(upl);
                if (!mOrderViews.positionUPLTextView.getText().toString().equals(upl_display)) {
                    mOrderViews.positionUPLTextView.setText(upl_display);

                    if (upl.compareTo(BigDecimal.ZERO) < 0)
                        mOrderViews.positionUPLTextView.setTextColor(AppSettings.instance.getDisplaySettings().NegativeValueColor);
                    else if (upl.compareTo(BigDecimal.ZERO) > 0)
                        mOrderViews.positionUPLTextView.setTextColor(AppSettings.instance.getDisplaySettings().PositiveValueColor);
                    else
                        mOrderViews.positionUPLTextView.setTextColor(Colors.textColorPrimary());
                }
            }
        }
    }

    /**
     * True only when both the order toolbar and its volume field are visible.
     */
    public boolean isVolumeEntryAvailable() {
        return mOrderViews.orderControlsView.getVisibility() == View.VISIBLE &&
                mOrderViews.orderVolumeTextView.getVisibility() == View.VISIBLE;
    }

    /**
     * Snaps the volume down to a multiple of the step when the step is above 1, then adds the
     * step, capped at MAX_VOLUME. With step 5: 7 becomes 5 then 10, 10 becomes 15, and 99998
     * becomes 99995 then 100000, capped to 99999. With step 1, 7 becomes 8. The new volume is
     * saved for the contract at once.
     */
    public void increaseOrderVolume(int keypadNumber) {
        int volume = getOrderSubmitVolume();

        if (keypadNumber > 1) {
            volume = (volume / keypadNumber) * keypadNumber;
        }

        volume = Math.min(MAX_VOLUME, volume + keypadNumber);
        mOrderViews.orderVolumeTextView.setText(Integer.toString(volume));
        saveContractVolume();
    }

    /**
     * Snaps a volume above 1 up to a multiple of a step above 1, then subtracts the step, never
     * going below MIN_VOLUME. With step 5: 7 becomes 10 then 5, 3 becomes 5 then 0, and 1 skips
     * the snap and floors at 0. The result is saved for the contract at once.
     */
    public void decreaseOrderVolume(int keypadNumber) {
        int volume = getOrderSubmitVolume();

        if (volume > 1 && keypadNumber > 1 && volume % keypadNumber != 0)
            volume = (int) Math.ceil(volume / (double) keypadNumber) * keypadNumber;
        volume = Math.max(MIN_VOLUME, volume - keypadNumber);
        mOrderViews.orderVolumeTextView.setText(Integer.toString(volume));
        saveContractVolume();
    }

    /**
     * Repeats the dispatch checks because mMarket may have been resolved between posting and
     * running.
     */
    private void onContractsLoaded(String exchangeId) {
        Log.d(TAG, "onContractsLoaded(), ExchangeID: " + exchangeId);
        if (mMarket == null && mMarketId != null && mMarketId.ExchangeID.equals(exchangeId)) {
            if(mT4Service != null && mT4Service.host.getMarketData() != null)
                displayMarket(mMarketId);
        }
    }

    private void onMarketListUpdated(String exchangeId, String contractId) {
        Log.d(TAG, "onMarketListUpdated(), ExchangeID: " + exchangeId + ", ContractID: " + contractId);
        if (mMarket == null && mMarketId != null && mMarketId.ExchangeID.equals(exchangeId) && mMarketId.ContractID.equals(contractId)) {
            if(mT4Service != null && mT4Service.host.getMarketData() != null)
                displayMarket(mMarketId);
        }
    }

    /**
     * Success gives a positive toast; failure appends StatusDetail after a blank line when it has
     * text; any other status shows nothing.
     */
    private void onCreateUDSResponse(MsgCreateUDSResponse response) {
        if (response.Status.equals(UDSStatus.Success))
            displayAlertToast(getString(R.string.strategy_creation_success), true);
        else if (response.Status.equals(UDSStatus.Failed)) {
            if (response.StatusDetail.length() > 0)
                displayAlertToast(getString(R.string.strategy_creation_failed) + "\n\n" + response.StatusDetail, false);
            else
                displayAlertToast(getString(R.string.strategy_creation_failed), false);
        }
    }

    /**
     * Overload for non-chart callers; with fromChart false, chart-safe prompting never applies.
     */
    protected void onSubmit(BuySell side, Price referencePrice, Market market, MarketDataSnapshot depthSnapshot, OrderSource orderSource) {
        onSubmit(side, referencePrice, market, depthSnapshot, orderSource, false /*fromChart*/);
    }

    /**
     * Entry point for a tap at referencePrice. Alert mode and RFQ strategy requests branch off
     * first; otherwise the toolbar builds an OrderSubmit whose first action is the tapped order.
     * Manual OCO only stores the pair for the OCO buttons, auto-OCO adds two held exit orders and
     * goes to submitAutoOCO, and a plain order is validated, then prompted, ticketed, warned about
     * delay or sent.
     */
    protected void onSubmit(BuySell side, Price referencePrice, Market market, MarketDataSnapshot depthSnapshot, OrderSource orderSource, boolean fromChart) {
        if (getHasAlertSubmission()) {
            onSubmitPriceAlert(side, referencePrice, market, depthSnapshot, orderSource, fromChart);
            return;
        }

        Log.d(TAG, "onSubmit(), '" + side + "' @" + referencePrice);

        PriceType priceType = getOrderSubmitPriceType();

        // An RFQ on a strategy market whose mode is Undefined or Expired, on an exchange that
        // accepts UDS messages, asks for the strategy to be created instead of placing an order.
        if (priceType.equals(PriceType.RFQ) && !market.getStrategyType().equals(StrategyType.None) &&
                (depthSnapshot.getMarketMode().equals(MarketMode.Undefined) || depthSnapshot.getMarketMode().equals(MarketMode.Expired)) &&
                market.getExchange().Msg.UDS) {
            onSubmitUDS(market, orderSource);
            return;
        }

        TimeType timeType = getOrderSubmitTimeType();
        OrderLink orderLink = getOrderSubmitOrderLink();
        int volume = getOrderSubmitVolume();
        int maxShow = getOrderSubmitMaxShowVolume();
        // The stop distance only matters for StopLimit; other types use 0.
        int stopDistanceIncrements = priceType.equals(PriceType.StopLimit) ? getOrderSubmitStopDistanceIncrements() : 0;

        // Override selected order type if we have an OCO partner
        if (orderLink == OrderLink.OCO) {
            if (side == BuySell.Buy) {
                PriceVolume otherSide = depthSnapshot.BestBid();
                Price other = otherSide.isEmpty() ? getOrderSubmitOCOLimitPrice() : otherSide.Price;

                // Currently for a Buy:
                // Default order type selected is Limit, but
                // if the reference price is higher than the
                // Best Bid currently displayed, then it is
                // assumed that the order should be a Stop.
                if (other != null) {
                    // With a best bid of 100, a buy at 100 or below becomes Limit, and a buy at
                    // 101 becomes StopMarket, or StopLimit when the market has no market orders; a
                    // type already in the right family keeps its exact kind. With no bid the
                    // pending OCO limit price is the yardstick, and with neither the type is left
                    // alone.
                    if (referencePrice.compareTo(other) <= 0) {
                        // Submit limit, if not already specified
                        if (!priceType.isLimit())
                            priceType = PriceType.Limit;
                    } else {
                        // Submit stop, if not already specified
                        if (!priceType.isStop()) {
                            if (market.isOrderTypeSupported(OrderType.Market)) {
                                priceType = PriceType.StopMarket;
                            } else {
                                priceType = PriceType.StopLimit;
                            }
                        }
                    }
                }
            } else if (side == BuySell.Sell) {
                PriceVolume otherSide = depthSnapshot.BestOffer();
                Price other = otherSide.isEmpty() ? getOrderSubmitOCOLimitPrice() : otherSide.Price;

                // Currently for a Sell:
                // Default order type selected is Limit, but
                // if the reference price is lower than the
                // Best Offer currently displayed, then it is
                // assumed that the order should be a Stop.
                if (other != null) {
                    // Mirror of the buy case: with a best offer of 100, a sell at 100 or above
                    // becomes Limit and a sell at 99 a stop type.
                    if (referencePrice.compareTo(other) >= 0) {
                        // Submit limit, if not already specified
                        if (!priceType.isLimit())
                            priceType = PriceType.Limit;
                    } else {
                        // Submit stop, if not already specified
                        if (!priceType.isStop()) {
                            if (market.isOrderTypeSupported(OrderType.Market)) {
                                priceType = PriceType.StopMarket;
                            } else {
                                priceType = PriceType.StopLimit;
                            }
                        }
                    }
                }
            }
        }

        // Maps the type to its prices: Limit and MarketIfTouched use the tapped price as limit,
        // Market, Hit and Join carry none, stop types use it as stop, RFQ carries none, and any
        // other type goes out as a limit at the tapped price.
        Price limitPrice = null;
        Price stopPrice = null;
        if (priceType.equals(PriceType.Limit) || priceType.equals(PriceType.MarketIfTouched)) {
            limitPrice = referencePrice;
        } else if (priceType.equals(PriceType.Market) || priceType.equals(PriceType.Hit) || priceType.equals(PriceType.Join)) {
        } else if (priceType.equals(PriceType.StopLimit)) {
            stopPrice = referencePrice;
            // The limit is offset from the stop by stopDistanceIncrements multiplied by
            // side.getValue().
            limitPrice = referencePrice.addIncrements(market, side.getValue() * stopDistanceIncrements);
        } else if (priceType.equals(PriceType.StopSameLimit) || priceType.equals(PriceType.StopMarket)) {
            stopPrice = referencePrice;
        } else if (priceType.equals(PriceType.RFQ)) {
            // free form RFQ...
        } else {
            limitPrice = referencePrice;
        }

        boolean isOCOAndNonStop = orderLink == OrderLink.OCO && !priceType.isStop();
        // Trailing applies only when getHasTrailing holds, and not to an OCO leg that ended up as
        // a limit type; the trail is the price gap computed by getTrailingTicks.
        Price trailingTicks = getHasTrailing() && !isOCOAndNonStop ? getTrailingTicks(side, priceType, referencePrice, depthSnapshot) : null;

        if (mT4Service != null) {
            Account account = mT4Service.host.getAccountData().getActiveAccount();
            OrderSubmit orderSubmit = new OrderSubmit();
            // Source follows the ladder's AutoTrack mode; any other mode leaves Source at its
            // default.
            if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Smooth) {
                orderSubmit.Source = OrderSource.T4AndroidScrollingLadder;
            } else if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.AutoRecenter) {
                orderSubmit.Source = OrderSource.T4AndroidAutoRecenteredLadder;
            } else if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Centered) {
                orderSubmit.Source = OrderSource.T4AndroidCenteredLadder;
            } else if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Depth) {
                orderSubmit.Source = OrderSource.T4AndroidDepth;
            }
            orderSubmit.add(account.AccountID, market, side, priceType, timeType, volume, maxShow, limitPrice, stopPrice, trailingTicks);

            if (orderLink == OrderLink.OCO) {
                orderSubmit.Link = OrderLink.OCO;
                OrderSubmitAction limitOrdersa = getPendingOCOLimitOrderSubmit();
                OrderSubmitAction stopOrdersa = getPendingOCOStopOrderSubmit();

                // If have an OCO pair for this price point,
                // and one of the orders in an OCO pair matches
                // the side on the same price ladder, then
                // add them both!
                if (priceType.isLimit() && stopOrdersa != null && stopOrdersa.Side.equals(side)) {
                    stopOrdersa.TimeType = timeType;
                    orderSubmit.add(stopOrdersa);
                }
                if (priceType.isStop() && limitOrdersa != null && limitOrdersa.Side.equals(side)) {
                    limitOrdersa.TimeType = timeType;
                    orderSubmit.add(limitOrdersa);
                }

                // The pair is not sent here: it replaces the pending pair, its labels refresh, and
                // the OCO buttons send it. For example a buy limit tap stores one limit leg; a
                // later buy tap above the bid becomes a stop and, finding the pending limit on the
                // same side, carries it along as the second leg.
                mPendingOCOOrderSubmit = orderSubmit;
                updateOCOPriceDisplay();
            } else if (orderLink == OrderLink.AutoOCO) {
                orderSubmit.Link = OrderLink.AutoOCO;
                // Both children take the opposite side with volume 0, are held, and carry the
                // signed auto-OCO distances rather than absolute prices: for a buy parent the
                // limit distance stays positive and the stop distance is negated, for a sell
                // parent the reverse. Trailing, when toggled, reuses the stop distance.
                OrderSubmitAction parentOSA = orderSubmit.get(0);
                Price acLimitTicks = getOrderSubmitAutoOCOLimitDistance();
                Price acStopTicks = getOrderSubmitAutoOCOStopDistance();
                Price acTrailTicks = getOrderSubmitAutoOCOTrailDistance();

                // Add Limit order
                OrderSubmitAction oco1 = orderSubmit.add(parentOSA.AccountID,
                        parentOSA.Market,
                        parentOSA.Side == BuySell.Buy ? BuySell.Sell : BuySell.Buy,
                        PriceType.Limit,
                        parentOSA.TimeType,
                        0,
                        parentOSA.MaxShow,
                        parentOSA.Side != BuySell.Buy ? acLimitTicks.negated() : acLimitTicks,
                        null,
                        null);
                oco1.Activation = ActivationType.Hold;

                // Add Stop order
                OrderSubmitAction oco2 = orderSubmit.add(parentOSA.AccountID,
                        parentOSA.Market,
                        parentOSA.Side == BuySell.Buy ? BuySell.Sell : BuySell.Buy,
                        PriceType.StopMarket,
                        parentOSA.TimeType,
                        0,
                        parentOSA.MaxShow,
                        null,
                        parentOSA.Side == BuySell.Buy ? acStopTicks.negated() : acStopTicks,
                        acTrailTicks);
                oco2.Activation = ActivationType.Hold;

                submitAutoOCO(orderSubmit, depthSnapshot, fromChart);
            } else {
                OrderSubmitAction action = orderSubmit.get(0);
                // A plain order proceeds if it validates against the snapshot, or if
                // volumeOnlyValidation holds while confirmation is by ticket; otherwise its
                // validation message is toasted.
                if (action.validate(depthSnapshot) || (orderSubmit.volumeOnlyValidation() && AppSettings.instance.Tap2Trade.OrderConfirmationMethod == ConfirmationMethod.Ticket)) {
                    // A dialog confirms under the Prompt setting, or under None when the tap came
                    // from a chart with chart-safe prompting on.
                    if (AppSettings.instance.Tap2Trade.OrderConfirmationMethod == ConfirmationMethod.Prompt ||
                            (AppSettings.instance.Tap2Trade.OrderConfirmationMethod == ConfirmationMethod.None && AppSettings.instance.Tap2Trade.ChartSafePrompting && fromChart)) {
                        orderSubmit.Method = OrderSourceMethod.Prompt;

                        String title = getString(R.string.confirmation_submit_title);
                        String message =
                                market.getDescription() + "\r\n" +
                                        Order.getFullOrderTypeSummary(action.Market, action.Side, action.PriceType_2, action.TimeType, action.Volume, action.LimitPrice, action.StopPrice, 0);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes, (dialog, which) -> submitOrder(action))
                                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel())
                                .create()
                                .show();
                    } else if (AppSettings.instance.Tap2Trade.OrderConfirmationMethod == ConfirmationMethod.Ticket) {
                        // The ticket gets the whole OrderSubmit, and its answer returns through
                        // onActivityResult with ORDER_TICKET_RESULT.
                        action.Method = OrderSourceMethod.OrderTicket;
                        Intent orderTicketIntent = new Intent(getActivity(), OrderTicketActivity2.class);
                        orderTicketIntent.putExtra("ARG_ORDERSUBMIT", orderSubmit);
                        startActivityForResult(orderTicketIntent, ORDER_TICKET_RESULT);
                    } else {
                        Contract contract = mT4Service.host.getMarketData().getContract(market.getExchangeID(), market.getContractID());
                        // With no confirmation set, an order on a delayed exchange still asks
                        // first when ConfirmDelayedSubmission is on.
                        if (contract.Exchange_2.getIsDelayed() && AppSettings.instance.Tap2Trade.ConfirmDelayedSubmission) {
                            String title = getString(R.string.confirmation_submit_delayed_title);
                            String message =
                                    getString(R.string.confirmation_submit_delayed_message) + "\r\n\r\n" +
                                            market.getDescription() + "\r\n" +
                                            Order.getFullOrderTypeSummary(action.Market, action.Side, action.PriceType_2, action.TimeType, action.Volume, action.LimitPrice, action.StopPrice, 0);
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                                    .setTitle(title)
                                    .setMessage(message)
                                    .setCancelable(true)
                                    .setPositiveButton(android.R.string.yes, (dialog, which) -> submitOrder(action))
                                    .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel());
                            builder.setIcon(R.drawable.ic_dialog_warning);
                            builder.create().show();
                        } else {
                            submitOrder(action);
                        }
                    }
                } else
                    displayAlertToast(action.getValidationMessage(), false);
            }
        }
    }

    /**
     * Sends a UDS request for the active account only for users in one of the three roles; others
     * get a toast and the controls stay as they were. After a request, or when there is no
     * service, the order controls reset.
     */
    private void onSubmitUDS(Market market, OrderSource orderSource) {
        if (mT4Service != null) {
            UserData userData = mT4Service.host.getUserData();
            if (userData.inRoleCharting() || userData.inRoleANTS1() || userData.inRoleANTSAuto2()) {
                Account account = mT4Service.host.getAccountData().getActiveAccount();
                UDSSubmit uds = new UDSSubmit(account.AccountID, orderSource, market);
                mT4Service.host.getMarketData().submitUDSRequest(uds);
            } else {
                displayAlertToast(getString(R.string.order_rfq_uds_failed), false);
                return;
            }
        }

        onResetOrderControls();
    }

    /**
     * Base hook only shows a toast; subclasses may override it to place alerts.
     */
    protected void onSubmitPriceAlert(BuySell side, Price referencePrice, Market market, MarketDataSnapshot depthSnapshot, OrderSource orderSource, boolean fromChart) {
        displayAlertToast("Alert submission is not yet implemented.", false);
    }

    /**
     * Sends the pending OCO pair once both legs exist. The limit leg goes to index 0 and the stop
     * to index 1, and volume and max show are re-read from the toolbar so edits made after tapping
     * apply. The ticket path skips validation; otherwise the pair must validate, then a prompt, a
     * delayed-exchange warning or a direct send follows.
     */
    private void submitPendingOCO(boolean showTicket) {
        OrderSubmitAction limitOrdersa = getPendingOCOLimitOrderSubmit();
        OrderSubmitAction stopOrdersa = getPendingOCOStopOrderSubmit();

        if (mT4Service != null && mPendingOCOOrderSubmit != null && limitOrdersa != null && stopOrdersa != null) {
            mPendingOCOOrderSubmit.replace(limitOrdersa, 0);
            mPendingOCOOrderSubmit.replace(stopOrdersa, 1);

            limitOrdersa.Volume = getOrderSubmitVolume();
            stopOrdersa.Volume = getOrderSubmitVolume();
            limitOrdersa.MaxShow = getOrderSubmitMaxShowVolume();
            stopOrdersa.MaxShow = getOrderSubmitMaxShowVolume();

            mPendingOCOOrderSubmit.Link = OrderLink.OCO;

            MarketDataSnapshot depthSnapshot = mT4Service.host.getMarketData().getMarketDataSnapshot(mMarketId);
            if (showTicket || AppSettings.instance.Tap2Trade.OrderConfirmationMethod == ConfirmationMethod.Ticket) {
                limitOrdersa.Method = OrderSourceMethod.OrderTicket;
                stopOrdersa.Method = OrderSourceMethod.OrderTicket;
                Intent orderTicketIntent = new Intent(getActivity(), OrderTicketActivity2.class);
                orderTicketIntent.putExtra("ARG_ORDERSUBMIT", mPendingOCOOrderSubmit);
                startActivityForResult(orderTicketIntent, ORDER_TICKET_RESULT);
            } else if (mPendingOCOOrderSubmit.validate(depthSnapshot)) {
                if (AppSettings.instance.Tap2Trade.OrderConfirmationMethod == ConfirmationMethod.Prompt) {
                    mPendingOCOOrderSubmit.Method = OrderSourceMethod.Prompt;

                    String title = getString(R.string.confirmation_submit_oco_title);
                    String message =
                            mMarket.getDescription() + "\r\n" +
                                    Order.getFullOrderTypeSummary(limitOrdersa.Market, limitOrdersa.Side, limitOrdersa.PriceType_2, limitOrdersa.TimeType, limitOrdersa.Volume, limitOrdersa.LimitPrice, limitOrdersa.StopPrice, 0) + "\r\n" +
                                    Order.getFullOrderTypeSummary(stopOrdersa.Market, stopOrdersa.Side, stopOrdersa.PriceType_2, stopOrdersa.TimeType, stopOrdersa.Volume, stopOrdersa.LimitPrice, stopOrdersa.StopPrice, 0);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The pair is cleared only after a confirmed send, so
                                            // cancelling keeps it for another try.
                                            submitOrder(mPendingOCOOrderSubmit);
                                            mPendingOCOOrderSubmit = null;
                                        }
                                    }
                            )
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .create()
                            .show();
                } else if (mT4Service.host.getMarketData().getContract(mMarket.getExchangeID(), mMarket.getContractID()).Exchange_2.getIsDelayed() &&
                        AppSettings.instance.Tap2Trade.ConfirmDelayedSubmission) {
                    String title = getString(R.string.confirmation_submit_delayed_title);
                    String message =
                            getString(R.string.confirmation_submit_delayed_message) + "\r\n\r\n" +
                                    mMarket.getDescription() + "\r\n" +
                                    Order.getFullOrderTypeSummary(limitOrdersa.Market, limitOrdersa.Side, limitOrdersa.PriceType_2, limitOrdersa.TimeType, limitOrdersa.Volume, limitOrdersa.LimitPrice, limitOrdersa.StopPrice, 0) + "\r\n" +
                                    Order.getFullOrderTypeSummary(stopOrdersa.Market, stopOrdersa.Side, stopOrdersa.PriceType_2, stopOrdersa.TimeType, stopOrdersa.Volume, stopOrdersa.LimitPrice, stopOrdersa.StopPrice, 0);
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    submitOrder(mPendingOCOOrderSubmit);
                                    mPendingOCOOrderSubmit = null;
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.cancel();
                                        }
                                    }
                            );
                    builder.setIcon(R.drawable.ic_dialog_warning);
                    builder.create().show();
                } else {
                    submitOrder(mPendingOCOOrderSubmit);
                }
            } else
                displayAlertToast(mPendingOCOOrderSubmit.getValidationMessage(), false);
        }
    }

    /**
     * Sends an auto-OCO set with the same confirmation rules as a plain order, except that the
     * ticket path comes before validation; prompts and warnings summarize only the parent order.
     */
    private void submitAutoOCO(OrderSubmit orderSubmit, MarketDataSnapshot depthSnapshot, boolean fromChart) {
        if (AppSettings.instance.Tap2Trade.OrderConfirmationMethod == ConfirmationMethod.Ticket) {
            orderSubmit.Method = OrderSourceMethod.OrderTicket;
            Intent orderTicketIntent = new Intent(getActivity(), OrderTicketActivity2.class);
            orderTicketIntent.putExtra("ARG_ORDERSUBMIT", orderSubmit);
            startActivityForResult(orderTicketIntent, ORDER_TICKET_RESULT);
        } else if (orderSubmit.validate(depthSnapshot)) {
            if (AppSettings.instance.Tap2Trade.OrderConfirmationMethod == ConfirmationMethod.Prompt ||
                    (AppSettings.instance.Tap2Trade.OrderConfirmationMethod == ConfirmationMethod.None && AppSettings.instance.Tap2Trade.ChartSafePrompting && fromChart)) {
                orderSubmit.Method = OrderSourceMethod.Prompt;
                String title = getString(R.string.confirmation_submit_auto_oco_title);
                OrderSubmitAction action = orderSubmit.get(0);
                String message =
                        mMarket.getDescription() + "\r\n" +
                                Order.getFullOrderTypeSummary(action.Market, action.Side, action.PriceType_2, action.TimeType, action.Volume, action.LimitPrice, action.StopPrice, 0);
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                            orderSubmit.Method = OrderSourceMethod.Prompt;
                            submitOrder(orderSubmit);
                        })
                        .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel())
                        .create()
                        .show();
            } else if (mT4Service.host.getMarketData().getContract(mMarket.getExchangeID(), mMarket.getContractID()).Exchange_2.getIsDelayed() &&
                    AppSettings.instance.Tap2Trade.ConfirmDelayedSubmission) {
                OrderSubmitAction action = orderSubmit.get(0);
                String title = getString(R.string.confirmation_submit_delayed_title);
                String message =
                        getString(R.string.confirmation_submit_delayed_message) + "\r\n\r\n" +
                                mMarket.getDescription() + "\r\n" +
                                Order.getFullOrderTypeSummary(action.Market, action.Side, action.PriceType_2, action.TimeType, action.Volume, action.LimitPrice, action.StopPrice, 0);
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(message)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                submitOrder(orderSubmit);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                }
                        );
                builder.setIcon(R.drawable.ic_dialog_warning);
                builder.create().show();
            } else {
                submitOrder(orderSubmit);
            }
        } else
            displayAlertToast(orderSubmit.getValidationMessage(), false);
    }

    /**
     * Pulls this side's working orders at the tapped price. A ticket is needed under the Ticket
     * setting, when the position says so, or under the UseTicket drag setting when two or more
     * orders share the price; then the pull goes through onDragReviseOrderPrice with the price
     * unchanged. The prompt and ticket paths act only when working volume exists at that price.
     */
    protected void onPullAtPrice(BuySell side, Price referencePrice, Market market, MarketDataSnapshot depthSnapshot) {
        Log.d(TAG, "onPullAtPrice(), '" + side + "' @" + referencePrice);

        if (mT4Service != null) {
            Account account = mT4Service.host.getAccountData().getActiveAccount();

            OrderPull orderPull = new OrderPull(account.AccountID, market, side, referencePrice);
            Position position = account.getPosition(orderPull.Market.getMarketID(), true);

            boolean requiresTicket = false;
            if (position != null) {
                requiresTicket = position.doesPullRequireTicket(orderPull.AccountID, orderPull.Market, orderPull.Side, orderPull.Price);

                if (!requiresTicket && AppSettings.instance.Tap2Trade.DragReviseMethod == DragRevise.UseTicket) {
                    // Counting stops at 2, since only more than one matters.
                    int count = 0;
                    for (Order order : position.getOrders()) {
                        if (order.getOrderStatus() == OrderStatus.Working || (order.getOrderStatus() == OrderStatus.None && order.getWorkingVolume() > 0)) {
                            Price orderPrice = Position.getOrderPrice(order);
                            if (order.getSide().equals(side) && orderPrice != null && orderPrice.equals(referencePrice)) {
                                count++;

                                if (count > 1)
                                    break;
                            }
                        }
                    }

                    if (count > 1)
                        requiresTicket = true;
                }
            }

            if (AppSettings.instance.Tap2Trade.OrderConfirmationMethod == ConfirmationMethod.Ticket ||
                    requiresTicket) {
                // Pull with ticket - need to choose replacement price
                PositionWorkingOrders pwo = mPositionWorkingOrdersUpdater.getWorkingOrders();
                // Passing referencePrice as both old and new price opens the revise ticket without
                // moving any order, so the ticket can choose.
                if (side.equals(BuySell.Buy)) {
                    if (pwo.getBidVolume(referencePrice) > 0)
                        onDragReviseOrderPrice(side, referencePrice, referencePrice, market, depthSnapshot);
                } else if (side.equals(BuySell.Sell)) {
                    if (pwo.getOfferVolume(referencePrice) > 0)
                        onDragReviseOrderPrice(side, referencePrice, referencePrice, market, depthSnapshot);
                }
            } else {
                if (AppSettings.instance.Tap2Trade.OrderConfirmationMethod == ConfirmationMethod.Prompt) {
                    // Pull with confirmation
                    PositionWorkingOrders pwo = mPositionWorkingOrdersUpdater.getWorkingOrders();

                    if ((side.equals(BuySell.Buy) && pwo.getBidVolume(referencePrice) > 0) ||
                            (side.equals(BuySell.Sell) && pwo.getOfferVolume(referencePrice) > 0)) {
                        String priceDisplay = PriceFormat.convertPriceToDisplayFormat(orderPull.Price, orderPull.Market, AppSettings.instance.MarketData.PriceDisplay);

                        String title = getString(R.string.confirmation_pull_title);
                        String message = market.getDescription() + "\r\n" +
                                getString(side.equals(BuySell.Buy) ? R.string.confirmation_pull_bids : R.string.confirmation_pull_offers) + " @ " + priceDisplay;
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes, (dialog, which) -> pullOrder(orderPull))
                                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel())
                                .create()
                                .show();
                    }
                } else {
                    // Pull without confirmation
                    pullOrder(orderPull);
                }
            }
        }
    }

    /**
     * Clears the pending OCO, optionally resets type toggles and volume per settings, and saves
     * the result so the reset carries into the contract's stored settings.
     */
    @Override
    protected void onResetOrderControls() {
        mPendingOCOOrderSubmit = null;
        updateOCOPriceDisplay();

        if (AppSettings.instance.Tap2Trade.ResetOrderType) {
            if (mOrderViews.trailingToggleButton != null)
                mOrderViews.trailingToggleButton.setChecked(false);
            if (mOrderViews.gtcToggleButton != null)
                mOrderViews.gtcToggleButton.setChecked(false);
            if (mOrderViews.mxToggleButton != null) {
                mOrderViews.mxToggleButton.setChecked(false);
            }

            mOrderViews.orderTypeButton.setSelectedPriceType(PriceType.Limit);
            mOrderViews.orderTypeButton.setSelectedOrderLinkButtonType(OrderTypeButtonSelector.OrderLinkButtonType.None);
            mOrderViews.orderTypeButton.setSelectedActivationButtonType(OrderTypeButtonSelector.ActivationButtonType.None);

            displayOrderAndPositionTools();
        }

        if (AppSettings.instance.Tap2Trade.AutoResetVolume)
            mOrderViews.orderVolumeTextView.setText(Integer.toString(AppSettings.instance.Tap2Trade.AutoResetVolumeValue));
        saveContractVolume();
    }

    /**
     * Stores the contract's toolbar state under its unique ID: volume, toggles, max show volume,
     * price type value, stop distance, link and activation names, and auto-OCO distances converted
     * back to increments. Without a context store or market it only logs; any failure while saving
     * is logged.
     */
    private void saveContractVolume() {
        try {
            if(mContextWriter != null && mMarket != null) {
                String uniqueID = Contract.getUniqueID(mMarket.getExchangeID(), mMarket.getContractID());
                mContextWriter.saveContextSetting(uniqueID, "OrderVolume", getOrderSubmitVolume());
                if (mOrderViews.trailingToggleButton != null)
                    mContextWriter.saveContextSetting(uniqueID, "Trailing", mOrderViews.trailingToggleButton.isChecked());
                if (mOrderViews.gtcToggleButton != null)
                    mContextWriter.saveContextSetting(uniqueID, "GTC", mOrderViews.gtcToggleButton.isChecked());
                if (mOrderViews.mxToggleButton != null) {
                    mContextWriter.saveContextSetting(uniqueID, "MX", mOrderViews.mxToggleButton.isChecked());
                    mContextWriter.saveContextSetting(uniqueID, "MXVol", getOrderSubmitMaxShowVolume());
                }

                mContextWriter.saveContextSetting(uniqueID, "PriceType", mOrderViews.orderTypeButton.getSelectedPriceType().getValue());
                mContextWriter.saveContextSetting(uniqueID, "StopDist", getOrderSubmitStopDistanceIncrements());
                mContextWriter.saveContextSetting(uniqueID, "OrderLinkButtonType", mOrderViews.orderTypeButton.getSelectedOrderLinkButtonType().name());
                mContextWriter.saveContextSetting(uniqueID, "ActivationButtonType", mOrderViews.orderTypeButton.getSelectedActivationButtonType().name());

                mNumberPickerPriceFormatter.fromString(mOrderViews.autoocoLimitDistTextView.getText().toString());
                mContextWriter.saveContextSetting(uniqueID, "AOCOLimitDist", mNumberPickerPriceFormatter.fromString(mOrderViews.autoocoLimitDistTextView.getText().toString()));
                mContextWriter.saveContextSetting(uniqueID, "AOCOStopDist", mNumberPickerPriceFormatter.fromString(mOrderViews.autoocoStopDistTextView.getText().toString()));
                mContextWriter.saveContextSetting(uniqueID, "AOCOTrailing", mOrderViews.ocoStopOrderTrailingToggleButton.isChecked());
            } else
                Log.w(TAG, "saveContractVolume(), Error: service is not available.");
        } catch (Exception e) {
            Log.e(TAG, "saveContractVolume(), Error saving order type control states.", e);
        }
    }

    /**
     * Loads the contract's stored toolbar state once per displayMarket. Volume comes from the
     * store only with RememberContractVolume on, otherwise the default; stop and auto-OCO
     * distances load whenever a market exists; toggles and types load unless ResetOrderType is on,
     * which turns them off and selects Limit. The closing onPriceTypeChanged call redraws every
     * toolbar for the loaded state.
     */
    private void restoreContractVolume() {
        try {
            if (!mRestoreContractVolume)
                return;
            // Cleared before loading, so a failure part way is not retried until displayMarket
            // sets the flag again.
            mRestoreContractVolume = false;
            if (AppSettings.instance.Tap2Trade.RememberContractVolume &&
                mContextWriter != null &&
                mMarket != null) {
                    String uniqueID = Contract.getUniqueID(mMarket.getExchangeID(), mMarket.getContractID());
                    int volume = mContextWriter.getIntContextSetting(uniqueID, "OrderVolume", AppSettings.instance.Tap2Trade.DefaultContractVolumeValue);
                    mOrderViews.orderVolumeTextView.setText(Integer.toString(volume));
                    int mxVolume = mContextWriter.getIntContextSetting(uniqueID, "MXVol", 0);
                mOrderViews.mxVolumeTextView.setText(Integer.toString(mxVolume));
            } else
                mOrderViews.orderVolumeTextView.setText(Integer.toString(AppSettings.instance.Tap2Trade.DefaultContractVolumeValue));

            if(mMarket != null) {
                String uniqueID = Contract.getUniqueID(mMarket.getExchangeID(), mMarket.getContractID());

                // The field's current value is the default, so a contract with no stored distance
                // keeps what is shown.
                int defaultStopDist = getOrderSubmitStopDistanceIncrements();
                int stopDist = mContextWriter.getIntContextSetting(uniqueID, "StopDist", defaultStopDist);
                mOrderViews.stopDistTextView.setText(mNumberPickerPriceFormatter.toString(stopDist));

                int aocoLimitDist = mContextWriter.getIntContextSetting(uniqueID, "AOCOLimitDist", 5);
                mOrderViews.autoocoLimitDistTextView.setText(mNumberPickerPriceFormatter.toString(aocoLimitDist));
                int aocoStopDist = mContextWriter.getIntContextSetting(uniqueID, "AOCOStopDist", 5);
                mOrderViews.autoocoStopDistTextView.setText(mNumberPickerPriceFormatter.toString(aocoStopDist));
                mOrderViews.ocoStopOrderTrailingToggleButton.setChecked(mContextWriter.getBooleanContextSetting(uniqueID, "AOCOTrailing", mOrderViews.ocoStopOrderTrailingToggleButton.isChecked()));
            }

            if (!AppSettings.instance.Tap2Trade.ResetOrderType && mMarket != null) {
                String uniqueID = Contract.getUniqueID(mMarket.getExchangeID(), mMarket.getContractID());

                if (mOrderViews.trailingToggleButton != null)
                    mOrderViews.trailingToggleButton.setChecked(mContextWriter.getBooleanContextSetting(uniqueID, "Trailing", mOrderViews.trailingToggleButton.isChecked()));
                if (mOrderViews.gtcToggleButton != null)
                    mOrderViews.gtcToggleButton.setChecked(mContextWriter.getBooleanContextSetting(uniqueID, "GTC", mOrderViews.gtcToggleButton.isChecked()));
                if (mOrderViews.mxToggleButton != null)
                    mOrderViews.mxToggleButton.setChecked(mContextWriter.getBooleanContextSetting(uniqueID, "MX", mOrderViews.mxToggleButton.isChecked()));

                int priceTypeValue = mContextWriter.getIntContextSetting(uniqueID, "PriceType", PriceType.Undefined.getValue());
                // For example a stored StopMarket order type selects StopMarket, while a missing
                // one reads as None and selects Limit.
                PriceType priceType = PriceType.get(priceTypeValue);

                // Convert and remember old settings.
                if (priceType == PriceType.Undefined) {
                    // Not in price type, try and convert from old/now obsolete order type
                    int orderTypeValue = mContextWriter.getIntContextSetting(uniqueID, "OrderType", OrderType.None.getValue());
                    OrderType orderType = OrderType.get(orderTypeValue);

                    if(orderType == OrderType.StopLimit) priceType = PriceType.StopLimit;
                    else if(orderType == OrderType.StopMarket) priceType = PriceType.StopMarket;
                    else if(orderType == OrderType.StopSameLimit) priceType = PriceType.StopSameLimit;
                    else if(orderType == OrderType.Market) priceType = PriceType.Market;
                    else priceType = PriceType.Limit;
                }

                mOrderViews.orderTypeButton.setSelectedPriceType(priceType);

                String orderLinkButtonTypeValue = mContextWriter.getStringContextSetting(uniqueID, "OrderLinkButtonType", OrderTypeButtonSelector.OrderLinkButtonType.None.name());
                // valueOf throws on an unknown name, and the catch then skips the activation type
                // and the redraw below.
                OrderTypeButtonSelector.OrderLinkButtonType orderLinkButtonType = OrderTypeButtonSelector.OrderLinkButtonType.valueOf(orderLinkButtonTypeValue);
                mOrderViews.orderTypeButton.setSelectedOrderLinkButtonType(orderLinkButtonType);

                String activationButtonTypeValue = mContextWriter.getStringContextSetting(uniqueID, "ActivationButtonType", OrderTypeButtonSelector.ActivationButtonType.None.name());
                OrderTypeButtonSelector.ActivationButtonType activationButtonType = OrderTypeButtonSelector.ActivationButtonType.valueOf(activationButtonTypeValue);
                mOrderViews.orderTypeButton.setSelectedActivationButtonType(activationButtonType);
            } else {
                if (mOrderViews.trailingToggleButton != null)
                    mOrderViews.trailingToggleButton.setChecked(false);
                if (mOrderViews.gtcToggleButton != null)
                    mOrderViews.gtcToggleButton.setChecked(false);
                if (mOrderViews.mxToggleButton != null)
                    mOrderViews.mxToggleButton.setChecked(false);

                mOrderViews.orderTypeButton.setSelectedPriceType(PriceType.Limit);
            }

            if (mOrderTypeButtonSelectorListener != null) {
                mOrderTypeButtonSelectorListener.onPriceTypeChanged(mOrderViews.orderTypeButton, mOrderViews.orderTypeButton.getSelectedPriceType());
            }
        }catch (Exception e) {
            Log.e(TAG,"restoreContractVolume(), Error restoring order type control states.", e);
        }
    }

    /**
     * Moves every working order on this side at orderPrice, with its OCO partners, to newPrice,
     * holding the account lock while it reads the position. Orders are grouped into stacks of
     * linked orders sorted by submit time; each stack's earliest order becomes a top-level
     * revision and the rest ride as linked revisions. The revise then goes to a ticket, a prompt
     * or straight out by settings.
     */
    protected void onDragReviseOrderPrice(BuySell side, Price orderPrice, Price newPrice, Market market, MarketDataSnapshot depthSnapshot) {
        Log.d(TAG, "onDragReviseOrderPrice(), '" + side + "' @" + orderPrice + " -> " + newPrice);

        if (mT4Service != null) {
            Account account = mT4Service.host.getAccountData().getActiveAccount();

            synchronized (account) {
                Position position = account.getPosition(market.getMarketID(), false);
                if (position != null) {
                    OrderRevise orderRevise;
                    OrderRevise.Revision revision;

                    orderRevise = new OrderRevise(account.AccountID, market);

                    // Collect all orders we can modify
                    List<Order> orders = new ArrayList<>();
                    for (Order order : position.getOrders()) {
                        // Working orders, or orders with no status but working volume, are
                        // candidates.
                        if (order.getOrderStatus() == OrderStatus.Working || (order.getOrderStatus() == OrderStatus.None && order.getWorkingVolume() > 0)) {
                            if (order.getSide().equals(side) && Position.getOrderPrice(order).equals(orderPrice)) {
                                // Candidate for revised
                                orders.add(order);
                            }
                        }
                    }

                    // Only revise the last order when the drag revise method says so
                    if (AppSettings.instance.Tap2Trade.DragReviseMethod == DragRevise.Last && orders.size() > 1) {
                        // Under the Last method only the last matching order in the position's
                        // list moves.
                        Order last = orders.get(orders.size() - 1);
                        orders.clear();
                        orders.add(last);
                    }

                    Order firstOrderOfStack = null;
                    OrderRevise.Revision stackRevision = null;
                    for (Order order : orders) {
                        List<Order> stack = new ArrayList<>();
                        stack.add(order);

                        // Collect all the orders in this stack
                        if (order.getOrderLink().equals(OrderLink.OCO) || order.getOrderLink().equals(OrderLink.AutoOCO)) {
                            // Linked IDs form a semicolon-separated list; IDs missing from the
                            // position are skipped.
                            String linkedIDs = order.getOrdersLinked();
                            if(linkedIDs != null && !linkedIDs.isEmpty()) {
                                String[] linkedStringList = linkedIDs.split(";");
                                for(String linkedID : linkedStringList) {
                                    Order oco = position.getOrder(linkedID);
                                    if(oco != null)
                                        stack.add(oco);
                                }
                            }
                            // Sort the list in the order in which they will be processed
                            Collections.sort(stack, new Comparator<Order>() {
                                @Override
                                public int compare(Order lhs, Order rhs) {
                                    // The stack is sorted by submit time, so index 0 may be a
                                    // partner rather than the dragged order.
                                    return lhs.getLastUpdate().SubmitTime.compareTo(rhs.getLastUpdate().SubmitTime);
                                }
                            });
                        }

                        // Process each order in the stack
                        for(int i = 0;i < stack.size();i++) {
                            Order workingOrder = stack.get(i);

                            Price trailingTicks = null;
                            // The order at orderPrice re-trails from newPrice; a working trailing
                            // partner keeps a trail recomputed from its current working price;
                            // others get none.
                            if(Position.getOrderPrice(workingOrder).equals(orderPrice)) {
                                // Order Price matches this order, orderPrice is the local limit/stop price.
                                if(workingOrder.getTrailPrice() != null)
                                    trailingTicks = FragmentTrade.getTrailingTicks(side, workingOrder.getPriceType(), newPrice, depthSnapshot);
                            } else if(workingOrder.getTrailPrice() != null &&
                                    workingOrder.getIsWorking()) {
                                // It is working, unaffected, so modify price to retain trailing ticks
                                trailingTicks = FragmentTrade.getTrailingTicks(workingOrder.getSide(), workingOrder.getPriceType(), workingOrder.getWorkingPrice(), depthSnapshot);
                            }

                            Price newLimitPrice;
                            Price newStopPrice;
                            PriceType priceType = workingOrder.getPriceType();
                            if (!priceType.equals(PriceType.Market) && Position.getOrderPrice(workingOrder).equals(orderPrice)) {
                                if (priceType.equals(PriceType.StopLimit)) {
                                    // A StopLimit keeps its limit-to-stop gap: stop 100 with limit
                                    // 102 dragged to 105 becomes stop 105, limit 107.
                                    newLimitPrice = workingOrder.getCurrentLimitPrice().add(newPrice.subtract(workingOrder.getCurrentStopPrice()));
                                    newStopPrice = newPrice;
                                } else if (priceType.equals(PriceType.StopMarket) || priceType.equals(PriceType.StopSameLimit)) {
                                    newStopPrice = newPrice;
                                    newLimitPrice = null;
                                } else if (priceType.equals(PriceType.Market) || priceType.equals(PriceType.Hit) || priceType.equals(PriceType.Join)) {
                                    newLimitPrice = null;
                                    newStopPrice = null;
                                } else {
                                    newLimitPrice = newPrice;
                                    newStopPrice = null;
                                }
                            } else {
                                // Partners not at orderPrice keep their current prices.
                                if (priceType.equals(PriceType.StopLimit)) {
                                    newStopPrice = workingOrder.getCurrentStopPrice();
                                    newLimitPrice = workingOrder.getCurrentLimitPrice();
                                } else if (priceType.equals(PriceType.StopMarket) || priceType.equals(PriceType.StopSameLimit)) {
                                    newStopPrice = workingOrder.getCurrentStopPrice();
                                    newLimitPrice = null;
                                } else if (priceType.equals(PriceType.Market) || priceType.equals(PriceType.Hit) || priceType.equals(PriceType.Join)) {
                                    newLimitPrice = null;
                                    newStopPrice = null;
                                } else {
                                    newLimitPrice = workingOrder.getCurrentLimitPrice();
                                    newStopPrice = null;
                                }
                            }

                            revision = new OrderRevise.Revision(workingOrder);
                            revision.NewLimitPrice = newLimitPrice;
                            revision.NewStopPrice = newStopPrice;
                            revision.NewTrailPrice = trailingTicks;
                            revision.NewVolume = workingOrder.getCurrentVolume();
                            revision.NewMaxShow = workingOrder.getMaxShow();

                            // The first order of the sorted stack opens a revision and later ones
                            // attach to it as linked orders.
                            if(i == 0)
                                orderRevise.Revisions.add(stackRevision = revision);
                            else
                                stackRevision.LinkedOrders.add(revision);

                            if(firstOrderOfStack == null)
                                firstOrderOfStack = order;

                            // Sort the list in the order in which they will be processed
                            Collections.sort(orderRevise.Revisions, new Comparator<OrderRevise.Revision>() {
                                @Override
                                public int compare(OrderRevise.Revision lhs, OrderRevise.Revision rhs) {
                                    // Top-level revisions are kept in submit-time order.
                                    return lhs.Order.getLastUpdate().SubmitTime.compareTo(rhs.Order.getLastUpdate().SubmitTime);
                                }
                            });
                        }
                    }

                    // A ticket is used under the Ticket setting, when the revise requires one, or
                    // under UseTicket whenever orders were found; a prompt needs at least one
                    // order; otherwise the revise is sent directly.
                    if (AppSettings.instance.Tap2Trade.OrderConfirmationMethod == ConfirmationMethod.Ticket || orderRevise.requiresTicket() ||
                            (AppSettings.instance.Tap2Trade.DragReviseMethod == DragRevise.UseTicket && orders.size() > 0)) {
                        Intent orderTicketIntent = new Intent(getActivity(), OrderTicketActivity2.class);
                        orderTicketIntent.putExtra("ARG_ORDERREVISE", orderRevise);
                        startActivityForResult(orderTicketIntent, ORDER_TICKET_RESULT);
                    } else if (AppSettings.instance.Tap2Trade.OrderConfirmationMethod == ConfirmationMethod.Prompt && firstOrderOfStack != null) {
                        String title = orderRevise.Revisions.size() > 1 ? getString(R.string.confirmation_revise_multiple_title) : getString(R.string.confirmation_revise_title);
                        String message = orderRevise.getFullOrderTypeSummary();

                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes, (dialog, which) -> reviseOrder(orderRevise))
                                .setNegativeButton(android.R.string.no, (dialog, which) -> dialog.cancel())
                                .create()
                                .show();
                    } else {
                        // Submit the revision without confirmation
                        reviseOrder(orderRevise);
                    }
                }
            }
        }
    }

    /**
     * Hook for depth updates of the shown market; displayMarket also calls it with the current
     * snapshot.
     */
    protected void onMarketUpdate(MarketDataSnapshot depthSnapshot) {
    }

    /**
     * Picker over -1000 to 1000 increments shown as prices; it opens at the current distance and
     * writes the chosen one back formatted, to be parsed again by
     * getOrderSubmitStopDistanceIncrements.
     */
    private void showStopDistanceDialog() {
        NumberPickerDialog numDialog = new NumberPickerDialog(getActivity(), -1, 0,
                getText(R.string.contract_stop_distance_dialog_title),
                getText(android.R.string.ok),
                getText(android.R.string.cancel));
        numDialog.setOnNumberSetListener(number -> mOrderViews.stopDistTextView.setText(mNumberPickerPriceFormatter.toString(number)));
        numDialog.getNumberPicker().setFormatter(mNumberPickerPriceFormatter);
        numDialog.getNumberPicker().setRange(MIN_STOPDIST_TICKS, MAX_STOPDIST_TICKS, 1);
        numDialog.getNumberPicker().setWrap(false);
        int stopDist = getOrderSubmitStopDistanceIncrements();
        numDialog.getNumberPicker().setCurrent(stopDist);
        numDialog.show();
    }

    /**
     * Reset distance picker over 0 to 1000 increments; it opens at the field's value or, while
     * that is empty, at the stop distance.
     */
    private void showAlertAutoResetDistanceDialog() {
        NumberPickerDialog numDialog = new NumberPickerDialog(getActivity(), -1, 0,
                getText(R.string.contract_alert_auto_reset_distance_dialog_title),
                getText(android.R.string.ok),
                getText(android.R.string.cancel));
        numDialog.setOnNumberSetListener(number -> mOrderViews.alertResetDistanceTextView.setText(mNumberPickerPriceFormatter.toString(number)));
        numDialog.getNumberPicker().setFormatter(mNumberPickerPriceFormatter);
        numDialog.getNumberPicker().setRange(0, MAX_STOPDIST_TICKS, 1);
        numDialog.getNumberPicker().setWrap(false);
        int stopDist = getOrderSubmitStopDistanceIncrements();
        try {
            if (mOrderViews.alertResetDistanceTextView.length() > 0)
                stopDist = mNumberPickerPriceFormatter.fromString(mOrderViews.alertResetDistanceTextView.getText().toString());
        } catch (NumberFormatException ignored) {
        }
        numDialog.getNumberPicker().setCurrent(stopDist);
        numDialog.show();
    }

    /**
     * Picker over 0 to 999 increments; the current distance is converted to increments and
     * clamped, so 1200 opens at 999 and -3 at 0.
     */
    private void showAutoOCOLimitDistanceDialog() {
        NumberPickerDialog numDialog = new NumberPickerDialog(getActivity(), -1, 0,
                getText(R.string.contract_autooco_limit_distance_title),
                getText(android.R.string.ok),
                getText(android.R.string.cancel));
        numDialog.setOnNumberSetListener(number -> mOrderViews.autoocoLimitDistTextView.setText(mNumberPickerPriceFormatter.toString(number)));
        numDialog.getNumberPicker().setFormatter(mNumberPickerPriceFormatter);
        numDialog.getNumberPicker().setWrap(false);
        numDialog.getNumberPicker().setRange(0, 999, 1);
        BigDecimal increments = getOrderSubmitAutoOCOLimitDistance().toIncrements(mMarket);
        numDialog.getNumberPicker().setCurrent(Math.min(999, Math.max(0, increments.intValue())));
        numDialog.show();
    }

    private void showAutoOCOStopDistanceDialog() {
        NumberPickerDialog numDialog = new NumberPickerDialog(getActivity(), -1, 0,
                getText(R.string.contract_autooco_stop_distance_title),
                getText(android.R.string.ok),
                getText(android.R.string.cancel));
        numDialog.setOnNumberSetListener(number -> {
            mOrderViews.autoocoStopDistTextView.setText(mNumberPickerPriceFormatter.toString(number));
        });
        numDialog.getNumberPicker().setFormatter(mNumberPickerPriceFormatter);
        numDialog.getNumberPicker().setRange(0, 999, 1);
        numDialog.getNumberPicker().setWrap(false);
        BigDecimal increments = getOrderSubmitAutoOCOStopDistance().toIncrements(mMarket);
        numDialog.getNumberPicker().setCurrent(Math.min(999, Math.max(0, increments.intValue())));
        numDialog.show();
    }

    /**
     * Start seconds picker over 1 to 86400 using the picker's own formatter; it opens at the shown
     * value or 30.
     */
    private void showMOCStartSecondsDialog() {
        NumberPickerDialog numDialog = new NumberPickerDialog(getActivity(), -1, 0,
                getText(R.string.moc_start_seconds_dialog_title),
                getText(android.R.string.ok),
                getText(android.R.string.cancel));
        numDialog.getNumberPicker().setRange(1, 86400, 1);
        numDialog.setOnNumberSetListener(number -> mOrderViews.mocSecondsStartTextView.setText(numDialog.getNumberPicker().getFormatter().toString(number)));
        numDialog.getNumberPicker().setRange(1, 86400, 1);
        numDialog.getNumberPicker().setCurrent(getOrderSubmitMOCStartSeconds());
        numDialog.show();
    }

    /**
     * Finish seconds picker over 1 to 86400; it opens at the shown value or 10.
     */
    private void showMOCFinishSecondsDialog() {
        NumberPickerDialog numDialog = new NumberPickerDialog(getActivity(), -1, 0,
                getText(R.string.moc_finish_seconds_dialog_title),
                getText(android.R.string.ok),
                getText(android.R.string.cancel));
        numDialog.getNumberPicker().setRange(1, 86400, 1);
        numDialog.setOnNumberSetListener(number -> mOrderViews.mocSecondsEndTextView.setText(numDialog.getNumberPicker().getFormatter().toString(number)));
        numDialog.getNumberPicker().setRange(1, 86400, 1);
        numDialog.getNumberPicker().setCurrent(getOrderSubmitMOCFinishSeconds());
        numDialog.show();
    }

    /**
     * Order count picker; the second setRange wins, leaving 1 to 60, and it opens at the shown
     * count or 3.
     */
    private void showMOCOrderCountDialog() {
        NumberPickerDialog numDialog = new NumberPickerDialog(getActivity(), -1, 0,
                getText(R.string.moc_order_count_dialog_title),
                getText(android.R.string.ok),
                getText(android.R.string.cancel));
        numDialog.getNumberPicker().setRange(1, 86400, 1);
        numDialog.setOnNumberSetListener(number -> mOrderViews.mocOrderCountTextView.setText(numDialog.getNumberPicker().getFormatter().toString(number)));
        numDialog.getNumberPicker().setRange(1, 60, 1);
        numDialog.getNumberPicker().setCurrent(getOrderSubmitMOCOrderCount());
        numDialog.show();
    }

    /**
     * Updates the OCO partner displays,
     * if available to show them.
     */
    private void updateOCOPriceDisplay() {
        // Fills the limit and stop partner labels from the pending pair, coloured by side, and
        // enables the OCO buttons only when both legs exist; with nothing pending the labels clear
        // and the buttons disable.
        if (mPendingOCOOrderSubmit != null) {
            OrderSubmitAction limitOSA = getPendingOCOLimitOrderSubmit();
            OrderSubmitAction stopOSA = getPendingOCOStopOrderSubmit();

            if (limitOSA != null) {
                String text = Order.getOrderTypeDisplay(limitOSA.PriceType_2, limitOSA.TimeType, ActivationType.Undefined, OrderLink.None,
                        limitOSA.LimitPrice,
                        limitOSA.StopPrice,
                        limitOSA.TrailPrice,
                        limitOSA.MaxShow,
                        mMarketPriceFormatter);

                // The display text splits at its first ", ": "A, B, C" shows "A" on the price line
                // and "B, C" on the detail line, and text without one hides the detail line.
                String[] parts = text.split(", ", 2);

                mOrderViews.ocoLimitOrderPriceTextView.setTextColor(limitOSA.Side.equals(BuySell.Buy) ? AppSettings.instance.getDisplaySettings().BidColor : AppSettings.instance.getDisplaySettings().OfferColor);
                mOrderViews.ocoLimitOrderPriceTextView.setText(parts[0]);
                if (parts.length > 1) {
                    mOrderViews.ocoLimitOrderDetailTextView.setText(parts[1]);
                    mOrderViews.ocoLimitOrderDetailTextView.setVisibility(View.VISIBLE);
                } else {
                    mOrderViews.ocoLimitOrderDetailTextView.setVisibility(View.GONE);
                    mOrderViews.ocoLimitOrderDetailTextView.setText("");
                }
            } else {
                mOrderViews.ocoLimitOrderPriceTextView.setText("");
                mOrderViews.ocoLimitOrderDetailTextView.setText("");
                mOrderViews.ocoLimitOrderDetailTextView.setVisibility(View.GONE);
            }

            if (stopOSA != null) {
                // Missing stop-leg prices are passed as Price.Zero.
                String text = Order.getOrderTypeDisplay(stopOSA.PriceType_2, stopOSA.TimeType, ActivationType.Undefined, OrderLink.None,
                        stopOSA.LimitPrice != null ? stopOSA.LimitPrice : Price.Zero,
                        stopOSA.StopPrice != null ? stopOSA.StopPrice : Price.Zero,
                        stopOSA.TrailPrice != null ? stopOSA.TrailPrice : Price.Zero,
                        stopOSA.MaxShow,
                        mMarketPriceFormatter);

                String[] parts = text.split(", ", 2);

                mOrderViews.ocoStopOrderPriceTextView.setTextColor(stopOSA.Side.equals(BuySell.Buy) ? AppSettings.instance.getDisplaySettings().BidColor : AppSettings.instance.getDisplaySettings().OfferColor);
                mOrderViews.ocoStopOrderPriceTextView.setText(parts[0]);
                if (parts.length > 1) {
                    mOrderViews.ocoStopOrderDetailTextView.setText(parts[1]);
                    mOrderViews.ocoStopOrderDetailTextView.setVisibility(View.VISIBLE);
                } else {
                    mOrderViews.ocoStopOrderDetailTextView.setVisibility(View.GONE);
                    mOrderViews.ocoStopOrderDetailTextView.setText("");
                }
            } else {
                mOrderViews.ocoStopOrderPriceTextView.setText("");
                mOrderViews.ocoStopOrderDetailTextView.setText("");
                mOrderViews.ocoStopOrderDetailTextView.setVisibility(View.GONE);
            }

            if (limitOSA != null && stopOSA != null) {
                mOrderViews.ocoSubmitButton.setEnabled(true);
                mOrderViews.ocoTktButton.setEnabled(true);
            } else {
                mOrderViews.ocoSubmitButton.setEnabled(false);
                mOrderViews.ocoTktButton.setEnabled(false);
            }
        } else {
            // Disable everything.
            mOrderViews.ocoSubmitButton.setEnabled(false);
            mOrderViews.ocoTktButton.setEnabled(false);

            mOrderViews.ocoLimitOrderPriceTextView.setText("");
            mOrderViews.ocoLimitOrderDetailTextView.setVisibility(View.GONE);
            mOrderViews.ocoStopOrderPriceTextView.setText("");
            mOrderViews.ocoStopOrderDetailTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Parses the volume field; text that is not a whole number yields 1.
     */
    private int getOrderSubmitVolume() {
        int volume = 1;
        try {
            volume = Integer.parseInt(mOrderViews.orderVolumeTextView.getText().toString());
        } catch (NumberFormatException ignored) {
        } catch (Exception e) {
            Log.d(TAG, "getOrderSubmitVolume(), Error.", e);
        }
        return volume;
    }

    /**
     * Requires market support as well as the toggle, so max show volume is 0 in markets without
     * it; getHasMaxShow below only drives the toolbar.
     */
    private boolean hasMaxShow() {
        return mMarket != null && mMarket.isOrderTypeSupported(OrderType.MaxShow) &&
                AppSettings.instance.Tap2Trade.ShowMaxShowButton &&
                mOrderViews.mxToggleButton != null &&
                mOrderViews.mxToggleButton.isChecked();
    }

    /**
     * 0 unless hasMaxShow holds and the field parses.
     */
    private int getOrderSubmitMaxShowVolume() {
        int maxShow = 0;
        try {
            if (hasMaxShow()) {
                maxShow = Integer.parseInt(mOrderViews.mxVolumeTextView.getText().toString());
            }
        } catch (NumberFormatException ignored) {
        } catch (Exception e) {
            Log.d(TAG, "getOrderSubmitMaxShowVolume(), Error.", e);
        }
        return maxShow;
    }

    /**
     * A checked GTC toggle counts only while the GTC button setting shows it.
     */
    private TimeType getOrderSubmitTimeType() {
        if (mOrderViews.gtcToggleButton != null &&
                mOrderViews.gtcToggleButton.isChecked() &&
                AppSettings.instance.Tap2Trade.ShowGTCButton) {
            return TimeType.GoodTillCancelled;
        }
        return TimeType.Normal;
    }

    private PriceType getOrderSubmitPriceType() {
        return mOrderViews.orderTypeButton.getSelectedPriceType();
    }

    private OrderLink getOrderSubmitOrderLink() {
        OrderTypeButtonSelector.OrderLinkButtonType orderLinkButtonType = mOrderViews.orderTypeButton.getSelectedOrderLinkButtonType();

        switch(orderLinkButtonType) {
            case OCO:
                return OrderLink.OCO;
            case AutoOCO:
                return OrderLink.AutoOCO;
            default:
                return OrderLink.None;
        }
    }

    /**
     * Reads the field back through the price formatter; 1 only if that parse throws
     * NumberFormatException.
     */
    private int getOrderSubmitStopDistanceIncrements() {
        int stopDistanceIncrements = 1;
        try {
            stopDistanceIncrements = mNumberPickerPriceFormatter.fromString(mOrderViews.stopDistTextView.getText().toString());
        } catch (NumberFormatException e) {
        }
        return stopDistanceIncrements;
    }

    /**
     * Gets the pending OCO Limit Order Submit action,
     * if it exists.
     * <p/>
     * Will be assigned by onSubmit(),
     * when the first OCO is submitted,
     * subsequent calls submit as both OCOs.
     */
    private OrderSubmitAction getPendingOCOLimitOrderSubmit() {
        // Returns the first action in index order whose isLimit is true.
        if (mPendingOCOOrderSubmit != null) {
            for (int i = 0; i < mPendingOCOOrderSubmit.count(); i++) {
                OrderSubmitAction osa = mPendingOCOOrderSubmit.get(i);
                if (osa.isLimit()) {
                    return osa;
                }
            }
        }
        return null;
    }

    /**
     * Gets the pending OCO Stop Order Submit action,
     * if it exists.
     *
     * Will be assigned by onSubmit(),
     * when the first OCO is submitted,
     * subsequent calls submit as both OCOs.
     */
    private OrderSubmitAction getPendingOCOStopOrderSubmit() {
        // Returns the first action in index order whose isStop is true.
        if (mPendingOCOOrderSubmit != null) {
            for (int i = 0; i < mPendingOCOOrderSubmit.count(); i++) {
                OrderSubmitAction osa = mPendingOCOOrderSubmit.get(i);
                if (osa.isStop()) {
                    return osa;
                }
            }
        }
        return null;
    }

    /**
     * Pending OCO limit price, only with OCO selected; onSubmit uses it as the yardstick when the
     * book side is empty.
     */
    private Price getOrderSubmitOCOLimitPrice() {
        OrderTypeButtonSelector.OrderLinkButtonType orderLinkButtonType = mOrderViews.orderTypeButton.getSelectedOrderLinkButtonType();
        if (orderLinkButtonType == OrderTypeButtonSelector.OrderLinkButtonType.OCO) {
            OrderSubmitAction action = getPendingOCOLimitOrderSubmit();
            if (action != null) {
                return action.getLimitPrice();
            }
        }
        return null;
    }

    /**
     * Pending OCO stop price, only with OCO selected.
     */
    private Price getOrderSubmitOCOStopPrice() {
        OrderTypeButtonSelector.OrderLinkButtonType orderLinkButtonType = mOrderViews.orderTypeButton.getSelectedOrderLinkButtonType();
        if (orderLinkButtonType == OrderTypeButtonSelector.OrderLinkButtonType.OCO) {
            OrderSubmitAction action = getPendingOCOStopOrderSubmit();
            if (action != null) {
                return action.getStopPrice();
            }
        }
        return null;
    }

    /**
     * Parses the field into a price distance; Price.Zero when parsing throws
     * NumberFormatException.
     */
    private Price getOrderSubmitAutoOCOLimitDistance() {
        Price price = Price.Zero;
        try {
            String distanceText = mOrderViews.autoocoLimitDistTextView.getText().toString();
            price = PriceFormat.displayToPrice(distanceText, mMarket);
        } catch (NumberFormatException ignored) {
        }

        return price;
    }

    private Price getOrderSubmitAutoOCOStopDistance() {
        Price price = Price.Zero;
        try {
            price = PriceFormat.displayToPrice(mOrderViews.autoocoStopDistTextView.getText().toString(), mMarket);
        } catch (NumberFormatException ignored) {
        }

        return price;
    }

    /**
     * The trailing distance equals the stop distance when the toggle is on, else null for no
     * trailing.
     */
    private Price getOrderSubmitAutoOCOTrailDistance() {
        if (mOrderViews.ocoStopOrderTrailingToggleButton != null &&
                mOrderViews.ocoStopOrderTrailingToggleButton.isChecked()) {
            return getOrderSubmitAutoOCOStopDistance();
        }
        return null;
    }

    /**
     * PreOpen, Open and MOC map to OnMarketMode, At and In to AtOrAfterTime, and anything else to
     * Undefined.
     */
    private ActivationType getOrderSubmitActivationType() {
        ActivationType result = ActivationType.Undefined;

        OrderTypeButtonSelector.ActivationButtonType activationButtonType = mOrderViews.orderTypeButton.getSelectedActivationButtonType();
        if (activationButtonType == OrderTypeButtonSelector.ActivationButtonType.PreOpen ||
                activationButtonType == OrderTypeButtonSelector.ActivationButtonType.Open ||
                activationButtonType == OrderTypeButtonSelector.ActivationButtonType.MOC)
            result = ActivationType.OnMarketMode;
        else if (activationButtonType == OrderTypeButtonSelector.ActivationButtonType.At ||
                activationButtonType == OrderTypeButtonSelector.ActivationButtonType.In)
            result = ActivationType.AtOrAfterTime;

        return result;
    }

    /**
     * Date text as an NDateTime; today on any parse failure.
     */
    private com.mitetia.datetime.NDateTime getOrderSubmitActivationDate() {
        NDateTime result = NDateTime.today();

        try {
            String currentTextValue = mOrderViews.activationDateTextView.getText().toString();
            result = NDateTime.fromDateString(currentTextValue);
        } catch (Exception ignored) {
            result = NDateTime.today();
        }
        return result;
    }

    /**
     * Today at the shown time; now on failure.
     */
    private com.mitetia.datetime.NDateTime getOrderSubmitActivationTime() {
        NDateTime result;

        try {
            String currentTextValue = mOrderViews.activationAtTimeTextView.getText().toString();
            result = NDateTime.fromTimeString(NDateTime.today(), currentTextValue);
        } catch (Exception ignored) {
            result = NDateTime.now();
        }
        return result;
    }

    /**
     * Time of day of the shown text as a span; now's time of day on failure.
     */
    private com.mitetia.datetime.NTimeSpan getOrderSubmitActivationInTime() {
        NTimeSpan result;

        try {
            String currentTextValue = mOrderViews.activationInTimeTextView.getText().toString();
            result = NDateTime.fromTimeString(NDateTime.today(), currentTextValue).getTimeOfDay();
        } catch (Exception ignored) {
            result = NDateTime.now().getTimeOfDay();
        }
        return result;
    }

    /**
     * Shown start seconds, or 30 when the text does not parse.
     */
    private int getOrderSubmitMOCStartSeconds() {
        int result = 30;

        try {
            String currentTextValue = mOrderViews.mocSecondsStartTextView.getText().toString();
            result = NumberPicker.defaultFormatter.fromString(currentTextValue);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * Shown finish seconds, or 10 when the text does not parse.
     */
    private int getOrderSubmitMOCFinishSeconds() {
        int result = 10;

        try {
            String currentTextValue = mOrderViews.mocSecondsEndTextView.getText().toString();
            result = NumberPicker.defaultFormatter.fromString(currentTextValue);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * Shown order count, or 3 when the text does not parse.
     */
    private int getOrderSubmitMOCOrderCount() {
        int result = 3;

        try {
            String currentTextValue = mOrderViews.mocOrderCountTextView.getText().toString();
            result = NumberPicker.defaultFormatter.fromString(currentTextValue);
        } catch (NumberFormatException ignored) {
        }
        return result;
    }

    /**
     * Trailing counts only with the toggle present, shown, checked, and a non-Market type.
     */
    private boolean getHasTrailing() {
        return mOrderViews.trailingToggleButton != null &&
                AppSettings.instance.Tap2Trade.ShowTrailButton &&
                mOrderViews.trailingToggleButton.isChecked() &&
                getOrderSubmitPriceType() != PriceType.Market;
    }

    private boolean getHasMaxShow() {
        return mOrderViews.mxToggleButton != null &&
                AppSettings.instance.Tap2Trade.ShowMaxShowButton &&
                mOrderViews.mxToggleButton.isChecked();
    }

    /**
     * Protected so subclasses can check it; onSubmit sends taps in alert mode to
     * onSubmitPriceAlert.
     */
    protected boolean getHasAlertSubmission() {
        return mOrderViews.alertToggleButton != null &&
                AppSettings.instance.Tap2Trade.ShowAlertButton &&
                mOrderViews.alertToggleButton.isChecked();
    }

    private boolean getHasAlertAutoReset() {
        return mOrderViews.alertAutoResetToggleButton != null &&
                mOrderViews.alertAutoResetToggleButton.isChecked();
    }

    /**
     * MOC counts only without an OCO link.
     */
    private boolean getHasMarketOnClose() {
        return mOrderViews.orderTypeButton.getSelectedActivationButtonType() == OrderTypeButtonSelector.ActivationButtonType.MOC &&
                mOrderViews.orderTypeButton.getSelectedOrderLinkButtonType() != OrderTypeButtonSelector.OrderLinkButtonType.OCO;
    }

    /**
     * Any other activation choice counts only without an OCO link.
     */
    private boolean getHasActivationType() {
        return mOrderViews.orderTypeButton.getSelectedActivationButtonType() != OrderTypeButtonSelector.ActivationButtonType.None &&
                mOrderViews.orderTypeButton.getSelectedActivationButtonType() != OrderTypeButtonSelector.ActivationButtonType.MOC &&
                mOrderViews.orderTypeButton.getSelectedOrderLinkButtonType() != OrderTypeButtonSelector.OrderLinkButtonType.OCO;
    }

    /**
     * Returns the price gap between referencePrice and a book price: the best offer with implied
     * for buy stops, the best bid for other buys, and the reverse for sells. The book price is
     * dropped when the reference is not beyond it in that direction, giving Price.Zero. For
     * example a buy limit at 98 with a bid of 100 gives 2, at 101 gives zero; a buy stop at 103
     * with an offer of 100 gives 3.
     */
    public static Price getTrailingTicks(BuySell side, PriceType priceType, Price referencePrice, MarketDataSnapshot depthSnapshot) {
        Price trailTicks = Price.Zero;

        if (priceType.equals(PriceType.Limit) ||
                priceType.equals(PriceType.MarketIfTouched) ||
                priceType.equals(PriceType.StopLimit) ||
                priceType.equals(PriceType.StopMarket) ||
                priceType.equals(PriceType.StopSameLimit)) {
            trailTicks = referencePrice;
        }

        Price snap = null;
        // Without a snapshot no book price is found and the result is Price.Zero.
        if (depthSnapshot != null) {
            if (side.equals(BuySell.Buy)) {
                if (priceType.equals(PriceType.StopLimit) ||
                        priceType.equals(PriceType.StopMarket) ||
                        priceType.equals(PriceType.StopSameLimit)) {
                    snap = depthSnapshot.BestOfferWithImplied().Price;
                    if (snap != null && trailTicks.compareTo(snap) <= 0) {
                        snap = null;
                    }
                } else {
                    snap = depthSnapshot.BestBidWithImplied().Price;
                    if (snap != null && trailTicks.compareTo(snap) >= 0) {
                        snap = null;
                    }
                }
            } else {
                if (priceType.equals(PriceType.StopLimit) ||
                        priceType.equals(PriceType.StopMarket) ||
                        priceType.equals(PriceType.StopSameLimit)) {
                    snap = depthSnapshot.BestBidWithImplied().Price;
                    if (snap != null && trailTicks.compareTo(snap) >= 0) {
                        snap = null;
                    }
                } else {
                    snap = depthSnapshot.BestOfferWithImplied().Price;
                    if (snap != null && trailTicks.compareTo(snap) <= 0) {
                        snap = null;
                    }
                }
            }
        }

        if (snap != null) {
            trailTicks = trailTicks.subtract(snap).abs();
        } else {
            trailTicks = Price.Zero;
        }

        return trailTicks;
    }

    /**
     * Needs an AccountActivity host with computed position profit. It pulls all of this market's
     * orders for that position's account only when working buys or sells are non-zero, asking
     * first when ConfirmPullAll is on, and otherwise toasts nack_pull_all.
     */
    private void onPullAllClicked() {
        Log.d(TAG, "onPullAllClicked()");

        if (mMarket == null)
            return;

        OrderPull orderPull = null;

        AccountActivity accountActivity = null;
        if (getActivity() instanceof AccountActivity)
            accountActivity = (AccountActivity) getActivity();

        if (accountActivity != null) {
            PositionProfit positionProfit = accountActivity.getPositionProfit(mMarket.getMarketID());

            if (positionProfit != null) {
                boolean hasOpenOrders = positionProfit.getWorkingBuys() != 0 || positionProfit.getWorkingSells() != 0;

                if (hasOpenOrders) {
                    orderPull = new OrderPull(positionProfit.AccountID, mMarket);
                }

                if (orderPull != null) {
                    if (AppSettings.instance.Tap2Trade.ConfirmPullAll) {
                        final CharSequence title = getText(R.string.confirmation_alert_title);
                        final CharSequence message = getText(R.string.confirm_order_pull);

                        final OrderPull pullLoc = orderPull;
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        pullOrder(pullLoc);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .create()
                                .show();
                    } else
                        pullOrder(orderPull);
                } else {
                    displayAlertToast(R.string.nack_pull_all, true);
                }
            } else
                Log.d(TAG, "onPullAllClicked(), No position profit computed for position. MarketID: " + mMarket.getMarketID());
        }
    }

    private void onPullAndFlattenClicked() {
        Log.d(TAG, "onPullAndFlattenClicked()");

        if (mMarket == null)
            return;

        OrderSource orderSource;
        // Chart fragments report the chart source; others follow AutoTrack, falling back to
        // JavaAPI.
        if (!(FragmentTrade.this instanceof FragmentChart)) {
            if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Smooth) {
                orderSource = OrderSource.T4AndroidScrollingLadder;
            } else if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.AutoRecenter) {
                orderSource = OrderSource.T4AndroidAutoRecenteredLadder;
            } else if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Centered) {
                orderSource = OrderSource.T4AndroidCenteredLadder;
            } else if (AppSettings.instance.Contract.AutoTrack == AutoTrackMode.Depth) {
                orderSource = OrderSource.T4AndroidDepth;
            } else {
                orderSource = OrderSource.JavaAPI;
            }
        }
        else if (FragmentTrade.this instanceof FragmentChart)
            orderSource = OrderSource.T4AndroidChart;
        else
            orderSource = OrderSource.JavaAPI;

        try {
            AccountActivity accountActivity = null;
            if (getActivity() instanceof AccountActivity)
                accountActivity = (AccountActivity) getActivity();

            if (accountActivity != null) {
                PositionProfit positionProfit = accountActivity.getPositionProfit(mMarket.getMarketID());

                // Without PullOnFlatten only an open position allows flattening; with it, a
                // position or working orders suffice, and only then are orders pulled.
                if (positionProfit != null) {
                    boolean hasPosition = positionProfit.getNet() != 0;
                    boolean hasOpenOrders = positionProfit.getWorkingBuys() != 0 || positionProfit.getWorkingSells() != 0;

                    if (!AppSettings.instance.Tap2Trade.PullOnFlatten) {
                        if (!hasPosition) {
                            displayAlertToast(R.string.nack_position_flatten, true);
                            return;
                        }
                    } else if (!hasPosition && !hasOpenOrders) {
                        displayAlertToast(R.string.nack_position_flatten_and_pull, true);
                        return;
                    }

                    if (AppSettings.instance.Tap2Trade.ConfirmFlatten) {
                        final boolean flattenPosition = hasPosition;
                        final boolean pullWorkingOrders = hasOpenOrders;
                        final OrderSource opSource = orderSource;

                        final CharSequence title = getText(R.string.confirmation_alert_title);
                        final CharSequence message = AppSettings.instance.Tap2Trade.PullOnFlatten ?
                                getText(R.string.confirm_position_flatten_and_pull) :
                                getText(R.string.confirm_position_flatten);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(title)
                                .setMessage(message)
                                .setCancelable(true)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        doFlattenPosition(flattenPosition, AppSettings.instance.Tap2Trade.PullOnFlatten ? pullWorkingOrders : false, opSource);
                                    }
                                })
                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.cancel();
                                    }
                                })
                                .create()
                                .show();
                    } else
                        doFlattenPosition(hasPosition, AppSettings.instance.Tap2Trade.PullOnFlatten ? hasOpenOrders : false, orderSource);
                } else
                    Log.d(TAG, "onPullAndFlattenClicked(), No position profit computed for position. MarketID: " + mMarket.getMarketID());
            }
        } catch (Exception e) {
            Log.e(TAG, "onPullAndFlattenClicked(), Error.", e);
        }
    }

    /**
     * Pulls first, then flattens with one Flatten order of side Undefined and volume 0. The
     * acknowledgement toast depends only on the flags, so it shows even when the service or market
     * was missing.
     */
    private void doFlattenPosition(boolean flattenPosition, boolean pullWorkingOrders, OrderSource orderSource) {
        if (mMarket != null && mT4Service != null) {
            AccountData ad = mT4Service.host.getAccountData();
            Account account = ad.getActiveAccount();

            if (pullWorkingOrders)
                ad.pullOrders(ad.getActiveAccount().AccountID, mMarket);

            if (flattenPosition) {
                OrderSubmitAction orderSubmit = new OrderSubmitAction(account.AccountID, mMarket, BuySell.Undefined, PriceType.Flatten, TimeType.Normal, 0, 0, null, null, null);
                orderSubmit.Source = orderSource;
                orderSubmit.Method = OrderSourceMethod.Click;

                ad.submitNewOrder(orderSubmit);
            }
        }

        CharSequence ack;
        if (flattenPosition && pullWorkingOrders)
            ack = getText(R.string.ack_position_flatten_and_pull);
        else if (flattenPosition)
            ack = getText(R.string.ack_position_flatten);
        else if (pullWorkingOrders)
            ack = getText(R.string.ack_order_pull);
        else
            ack = "";

        if (ack.length() > 0)
            displayAlertToast(ack, true);
    }

    /**
     * Public entry that lets the activity ask the subclass to open its picker.
     */
    public void marketPickerRequested() {
        showMarketPicker();
    }

    protected abstract void showMarketPicker();

    /**
     * Opens MarketPickerActivity at the given market with its contract description as title; runs
     * only while a market is shown, and the result comes back through MARKET_PICKER_RESULT.
     */
    protected void showMarketPicker(Market market) {
        if (mMarket != null) {
            Contract contract = mT4Service.host.getMarketData().getContract(market.getExchangeID(), market.getContractID());

            Intent intent = new Intent(getActivity(), MarketPickerActivity.class);
            intent.putExtra("exchangeid", market.getExchangeID());
            intent.putExtra("contractid", market.getContractID());
            intent.putExtra("marketid", market.getMarketID());
            intent.putExtra("title", contract.getDescription());
            startActivityForResult(intent, MARKET_PICKER_RESULT);
        }
    }

    protected void showMarketPicker(String exchangeID, String contractID, String marketID) {
        if (mMarket != null) {
            Contract contract = mT4Service.host.getMarketData().getContract(exchangeID, contractID);

            Intent intent = new Intent(getActivity(), MarketPickerActivity.class);
            intent.putExtra("exchangeid", exchangeID);
            intent.putExtra("contractid", contractID);
            intent.putExtra("marketid", marketID);
            intent.putExtra("title", contract.getDescription());
            startActivityForResult(intent, MARKET_PICKER_RESULT);
        }
    }

    /**
     * Holder for the toolbar and position views; filled once by initOrderViews.
     */
    private class OrderViews {
        View orderControlsView;
        TextView orderVolumeTextView;
        ToggleButton trailingToggleButton;
        ToggleButton mxToggleButton;
        ToggleButton gtcToggleButton;
        OrderTypeButtonSelector orderTypeButton;
        ToggleButton alertToggleButton;

        Button pullAllButton;
        Button pullAndFlattenButton;

        View slmxControlsView;

        View stopDistView;
        TextView stopDistTextView;

        View mxVolumeView;
        TextView mxVolumeTextView;

        View alertControlsView;
        ToggleButton alertAutoResetToggleButton;
        View alertResetDistanceView;
        TextView alertResetDistanceTextView;
        ToggleButton alertGTCToggleButton;
        SpinnerEx alertActionSetSpinner;
        AlertActionSetSpinnerAdapter alertActionSetSpinnerAdapter;
        ToggleButton alertEditOnSubmitToggleButton;

        View ocoControlsView;
        ImageView ocoIconImageView;
        View ocoLimitViews;
        TextView ocoLimitOrderPriceTextView;
        TextView ocoLimitOrderDetailTextView;
        View ocoStopViews;
        TextView ocoStopOrderPriceTextView;
        TextView ocoStopOrderDetailTextView;
        View autoocoLimitViews;
        TextView autoocoLimitDistTextView;
        View autoocoStopViews;
        TextView autoocoStopDistTextView;
        ToggleButton ocoStopOrderTrailingToggleButton;
        Button ocoTktButton;
        Button ocoSubmitButton;

        View mocControlsView;
        ImageView mocIconImageView;
        View mocSecondsStartViews;
        TextView mocSecondsStartTextView;
        View mocSecondsEndViews;
        TextView mocSecondsEndTextView;
        View mocOrderCountViews;
        TextView mocOrderCountTextView;

        View activationControlsView;
        ImageView activationTypeIconImageView;
        View activationModeViews;
        TextView activationModeTextView;
        View activationAtDateViews;
        TextView activationDateTextView;
        View activationAtTimeViews;
        TextView activationAtTimeTextView;
        View activationInTimeViews;
        TextView activationInTimeTextView;

        View positionView;
        View positionNetView;
        TextView positionNetTextView;
        View positionPLView;
        TextView positionPLTextView;
        View positionRPLView;
        TextView positionRPLTextView;
        View positionUPLView;
        TextView positionUPLTextView;
        TextView positionBuysSellsTextView;
    }

    /**
     * Bounds for the keypad volume steps.
     */
    private static final int MAX_VOLUME = 99999;
    private static final int MIN_VOLUME = 0;

    /**
     * Stop distance picker bounds in increments; MAX also bounds the alert reset distance.
     */
    private static final int MAX_STOPDIST_TICKS = 1000;
    private static final int MIN_STOPDIST_TICKS = -1000;

    /**
     * Implemented by host activities that track the shown market; displayMarket calls it with the
     * resolved market or null.
     */
    public interface MarketChangedListener {
        void onMarketChanged(Market market);
    }
}
