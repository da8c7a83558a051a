/*
 * An Android card that shows and edits a three-leg order: a trigger order plus a limit leg and a
 * stop leg on the opposite side, both built with Hold activation. The card is fed either an
 * OrderSubmit for a new order, through displayOrderSubmit, or an OrderRevise with a record index,
 * through displayOrderRevise. Both routes go through setupOrderTicket, which fills the widgets
 * from the model. getOrderSubmit and updateRevisionOrder do the reverse: they read the widgets and
 * write into the same model objects, with the trigger at index 0, the limit leg at 1 and the stop
 * leg at 2. Price steppers hold whole market increments. A stepper's visibility decides whether
 * its price is read back: a hidden stepper yields null.
 */
package com.mitetia.t4android.orderticket;

import android.animation.LayoutTransition;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.cardview.widget.CardView;

import com.mitetia.api.Market;
import com.mitetia.api.MarketDataSnapshot;
import com.mitetia.api.OrderRevise;
import com.mitetia.api.OrderSubmit;
import com.mitetia.api.OrderSubmitAction;
import com.mitetia.api.accounts.Account;
import com.mitetia.api.accounts.Position;
import com.mitetia.connection.T4Service;
import com.mitetia.definitions.ActivationType;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.OrderSourceMethod;
import com.mitetia.definitions.OrderStatus;
import com.mitetia.definitions.OrderType;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.t4android.R;
import com.mitetia.t4android.views.OrderTypeButtonSelector;
import com.mitetia.t4android.views.TextStepper;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;

public class OrderTicketViewAutoOCO extends CardView implements IOrderTicketView {

    /**
     * Log tag used by setupReviseTicket, displayCurrentOrderRevision and the fallback paths of the
     * shared price formatter.
     */
    public static final String TAG = "FragmentOrderTktA_OCO";

    /**
     * Request codes passed to mServiceConnect.displayVolumeDialog. The host hands the code back to
     * onVolumePickerResult, which uses it to pick the stepper that receives the chosen value.
     */
    private static final int VOLUME_DIALOG_REQUEST_CODE = 1;
    private static final int MAXSHOW_DIALOG_REQUEST_CODE= 2;

    /**
     * Host callback that supplies the T4Service, opens volume dialogs and receives the pull-cancel
     * notice. It is set once in the constructor, and the listeners below call it without a null
     * check.
     */
    private IServiceConnect mServiceConnect = null;

    /**
     * Widget references, looked up once in setupView and reused by every method.
     */
    private final Views mViews = new Views();
    /**
     * At most one of mOrderSubmit and mOrderRevise is non-null: each display method sets one and
     * clears the other. getMarket, setPricePickerRanges and the buy/sell listener branch on which
     * one is set.
     */
    private OrderSubmit mOrderSubmit = null;
    private OrderRevise mOrderRevise = null;
    /**
     * Index into mOrderRevise.Revisions of the record being edited. It only has meaning in revise
     * mode.
     */
    private int mOrderIndex;

    /**
     * Plain holder for the inflated widgets. Every field stays null until setupView runs, so no
     * method may touch mViews before construction finishes.
     */
    private class Views {
        ViewGroup rootView;
        View containerView;
        TextView submitTimeTextView;
        RadioGroup buySellRadioGroup;
        RadioButton buyRadioButton;
        RadioButton sellRadioButton;
        TextStepper volumeStepper;
        ToggleButton mxToggleButton;
        TextStepper maxShowStepper;
        ToggleButton gtcToggleButton;
        com.mitetia.t4android.views.OrderTypeButtonSelector orderLinkButtonSelector;
        ViewGroup triggerOrderView;
        TextView triggerOrderDescriptionTextView;
        OrderTypeButtonSelector triggerOrderActivationButtonSelector;
        ToggleButton triggerOrderTrailingToggleButton;
        OrderTypeButtonSelector triggerOrderPriceTypeButtonSelector;
        TextStepper triggerOrderLimitPriceStepper;
        TextStepper triggerOrderStopPriceStepper;
        TextStepper triggerOrderTrailDistanceStepper;
        View limitOrderView;
        TextView limitOrderDescriptionTextView;
        ToggleButton limitOrderMITToggleButton;
        TextStepper limitOrderLimitPriceStepper;
        ViewGroup stopOrderView;
        TextView stopOrderDescriptionTextView;
        ToggleButton stopOrderTrailingToggleButton;
        OrderTypeButtonSelector stopOrderStopTypeButtonSelector;
        TextStepper stopOrderLimitPriceStepper;
        TextStepper stopOrderStopPriceStepper;
        TextStepper stopOrderTrailDistanceStepper;
        Switch pullOrderSwitch;
    }

    /**
     * Runs when the user flips the pull switch. It re-applies the enabled state and dimming
     * through setPullState, and it tells the host only when the switch is turned off.
     * onPullAllToggled detaches this listener while it sets the switch, so a change the host
     * started is not echoed back.
     */
    private CompoundButton.OnCheckedChangeListener pullButtonCheckedChangedHanlder = new CompoundButton.OnCheckedChangeListener()
    {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            setPullState();

            if (!isChecked)
                mServiceConnect.onOrderPullStateChancelled();
        }
    };



    /**
     * Constructor.
     * @param context Context
     * @param serviceConnect ServiceConnect
     */
    public OrderTicketViewAutoOCO(Context context, IServiceConnect serviceConnect) {
        // super(context) must run first because setupView inflates the layout with this card as
        // its root.
        super(context);

        // The ticket shows nothing useful until displayOrderSubmit or displayOrderRevise fills it.
        mServiceConnect = serviceConnect;
        setupView(context);
    }


    /**
     * Switches to new-order mode. mOrderRevise is cleared so that getMarket and
     * setPricePickerRanges read from the submit actions.
     */
    @Override
    public void displayOrderSubmit(OrderSubmit orderSubmit) {
        mOrderSubmit = orderSubmit;
        mOrderRevise = null;

        setupOrderTicket();
    }


    /**
     * Switches to revise mode. orderIndex is not checked here; displayCurrentOrderRevision logs
     * and stops if it is outside Revisions.
     */
    @Override
    public void displayOrderRevise(OrderRevise orderRevise, int orderIndex) {
        mOrderSubmit = null;
        mOrderRevise = orderRevise;
        mOrderIndex = orderIndex;

        setupOrderTicket();
    }


    /**
     * Needs new-order mode with at least three actions in mOrderSubmit. Account IDs and markets
     * come from the existing actions and everything else from the widgets. Each action is replaced
     * in place, and the same OrderSubmit instance is returned, so the caller and this view share
     * one object.
     */
    @Override
    public OrderSubmit getOrderSubmit() {
        OrderSubmitAction trigOrder = mOrderSubmit.get(0);
        OrderSubmitAction limOrder  = mOrderSubmit.get(1);
        OrderSubmitAction stopOrder = mOrderSubmit.get(2);

        // Get changing stuff from the GUI
        BuySell triggerOrderBuySell = getBuySell();

        // The two linked legs always take the side opposite the trigger: a Buy trigger gives a
        // Sell limit leg and a Sell stop leg, and any other side gives Buy legs.
        BuySell limitOrdersBuySell;
        if (triggerOrderBuySell == BuySell.Buy)
            limitOrdersBuySell = BuySell.Sell;
        else
            limitOrdersBuySell = BuySell.Buy;

        PriceType triggerOrderPriceType = getTriggerOrderPriceType();
        PriceType limitOrderPriceType   = getLimitOrderPriceType();
        // The stop leg's type decides below whether its limit price is read at all.
        PriceType stopOrderType         = getStopOrderStopPriceType();

        TimeType timeType = getOrderSubmitTimeType();
        int volume = mViews.volumeStepper.getValue();

        // Max show is 0 whenever the MX toggle is off, whatever value the hidden stepper still
        // holds.
        int maxShow = 0;
        if (mViews.mxToggleButton.isChecked())
            maxShow = mViews.maxShowStepper.getValue();

        // Each price getter returns null when its stepper is hidden or no market is known, so only
        // visible fields carry prices into the actions.
        Price triggerLimitPrice      = getTriggerOrderLimitPrice();
        Price triggerStopPrice       = getTriggerOrderStopPrice();
        Price triggerTrailDistance   = getTriggerOrderTrailDistance();
        Price limitOrderLimitPrice   = getLimitOrderLimitPrice();
        Price stopOrderStopPrice     = getStopOrderStopPrice();

        // For stop types other than StopLimit the stop leg gets no limit price, even if the limit
        // stepper still shows a value.
        Price stopOrderLimitPrice = null;
        if (stopOrderType.equals(PriceType.StopLimit))
            stopOrderLimitPrice = getStopOrderLimitPrice();

        Price stopOrderTrailDistance = getStopOrderTrailDistance();

        // Add to the OrderSubmit that we are returning

        // Trigger Order
        OrderSubmitAction trigAction = new OrderSubmitAction(trigOrder.AccountID, trigOrder.getMarket(), triggerOrderBuySell, triggerOrderPriceType, timeType, volume, maxShow, triggerLimitPrice, triggerStopPrice, triggerTrailDistance);
        // Only the trigger action carries the ticket's volume. The two linked actions below are
        // built with volume 0 and share the trigger's time type and max show.
        trigAction.Method = OrderSourceMethod.OrderTicket;

        // Limit Order
        OrderSubmitAction limAction = new OrderSubmitAction(limOrder.AccountID, limOrder.getMarket(), limitOrdersBuySell, limitOrderPriceType, timeType, 0, maxShow, limitOrderLimitPrice, null, null);
        // Hold activation is the value setPricePickerRanges looks for when it chooses the sign
        // range of the leg steppers.
        limAction.Activation = ActivationType.Hold;
        limAction.Method = OrderSourceMethod.OrderTicket;

        // Stop Order
        OrderSubmitAction stopAction = new OrderSubmitAction(stopOrder.AccountID, stopOrder.getMarket(), limitOrdersBuySell, stopOrderType, timeType, 0, maxShow, stopOrderLimitPrice, stopOrderStopPrice, stopOrderTrailDistance);
        // The stop leg carries a stop price, a limit price only for StopLimit, and a trail
        // distance only while its trail stepper is visible.
        stopAction.Activation   = ActivationType.Hold;
        stopAction.Method = OrderSourceMethod.OrderTicket;

        // Replace actions in OrderSubmit
        mOrderSubmit.replace(trigAction, 0);
        // Position matters: setPricePickerRanges and setupNewOrderTicket read the limit leg with
        // get(1) and the stop leg with get(2).
        mOrderSubmit.replace(limAction,  1);
        mOrderSubmit.replace(stopAction, 2);

        // The top-level Method is tagged as well as each action's.
        mOrderSubmit.Method = OrderSourceMethod.OrderTicket;

        return mOrderSubmit;
    }


    /**
     * Needs revise mode and a valid mOrderIndex. The widget state is written into the revision at
     * mOrderIndex and into its LinkedOrders, with index 0 as the limit leg and index 1 as the stop
     * leg. Nothing is sent from here.
     */
    @Override
    public void updateRevisionOrder() {
        // Boxed Integer values so they can be assigned to the revision's nullable NewVolume and
        // NewMaxShow fields.
        Integer newVolume = mViews.volumeStepper.getValue();
        Integer newMaxShow = 0;
        if (mViews.mxToggleButton.isChecked())
            newMaxShow = mViews.maxShowStepper.getValue();

        PriceType stopOrderType = getStopOrderStopPriceType();

        Price triggerOrderLimitPrice = getTriggerOrderLimitPrice();
        Price triggerOrderStopPrice = getTriggerOrderStopPrice();
        Price triggerOrderTrailPrice = getTriggerOrderTrailDistance();

        Price limitOrderLimitPrice = getLimitOrderLimitPrice();
        Price stopOrderStopPrice = getStopOrderStopPrice();

        Price stopOrderLimitPrice = null;
        if (stopOrderType.equals(PriceType.StopLimit))
            stopOrderLimitPrice = getStopOrderLimitPrice();

        Price stopOrderTrailPrice = getStopOrderTrailDistance();

        // Update the OrderRevise revision record...
        OrderRevise.Revision revision = mOrderRevise.Revisions.get(mOrderIndex);

        // Update trigger order
        if (revision.Order.getOrderStatus().equals(OrderStatus.Working)) {
            // Trigger changes are written only while the trigger's status is Working. Otherwise
            // the revision keeps its earlier values, which matches displayCurrentOrderRevision
            // disabling the trigger widgets for an order that is not working.
            revision.NewVolume = newVolume;
            // A null NewMaxShow means max show is not part of this revision. It stays null even if
            // the user turned the MX toggle on; only an existing value is replaced.
            if (revision.NewMaxShow != null)
                revision.NewMaxShow = newMaxShow;
            revision.NewLimitPrice = triggerOrderLimitPrice;
            revision.NewStopPrice = triggerOrderStopPrice;
            revision.NewTrailPrice = triggerOrderTrailPrice;

            // Initial trail price was present, but is now null
            if (revision.Order.getTrailPrice() != null) {
                // If the live order had a trail price and the trail stepper is now hidden,
                // Price.Zero is sent instead of null. displayCurrentOrderRevision treats a zero
                // trail the same as no trail when it redisplays.
                if (revision.NewTrailPrice == null)
                    revision.NewTrailPrice = Price.Zero;
            }
        }

        // The pull flag is copied to the trigger and to both linked revisions, so pulling covers
        // the whole group.
        revision.PullOrder = mViews.pullOrderSwitch.isChecked();

        // Update first linked order (activated limit order)
        OrderRevise.Revision limitRevise = revision.LinkedOrders.get(0);

        // For the limit leg only max show and limit price are revised. Volume and the MIT type are
        // not written; the MIT toggle is disabled in revise mode.
        if (limitRevise.NewMaxShow != null)
            limitRevise.NewMaxShow = newMaxShow;
        limitRevise.NewLimitPrice = limitOrderLimitPrice;
        limitRevise.PullOrder = mViews.pullOrderSwitch.isChecked();

        // Update second linked order (activated stop order)
        OrderRevise.Revision stopRevise = revision.LinkedOrders.get(1);

        // The stop leg is written whatever the trigger's status. Its limit is null unless the
        // selected type is StopLimit.
        stopRevise.NewStopPrice = stopOrderStopPrice;
        stopRevise.NewLimitPrice = stopOrderLimitPrice;
        stopRevise.NewTrailPrice = stopOrderTrailPrice;

        // Initial trail price was present, but is now null
        if (stopRevise.Order.getTrailPrice() != null) {
            // Same zero-instead-of-null rule as for the trigger's trail price.
            if (stopRevise.NewTrailPrice == null)
                stopRevise.NewTrailPrice = Price.Zero;
        }

        // Gets the same pull flag as the trigger and the limit leg.
        stopRevise.PullOrder = mViews.pullOrderSwitch.isChecked();
    }


    @Override
    public void onVolumePickerResult(int requestCode, int newValue) {
        // Unknown request codes fall through and change nothing.
        switch (requestCode) {
            case VOLUME_DIALOG_REQUEST_CODE:
                mViews.volumeStepper.setValue(newValue);
                break;
            case MAXSHOW_DIALOG_REQUEST_CODE:
                mViews.maxShowStepper.setValue(newValue);
                break;
        }
    }


    @Override
    public void onPullAllToggled(boolean checked) {
        // Removing the listener before setChecked stops pullButtonCheckedChangedHanlder from
        // firing, and with it the host notice. setPullState is then called directly so the widgets
        // still follow the new switch state, and the listener is attached again afterwards.
        mViews.pullOrderSwitch.setOnCheckedChangeListener(null);
        mViews.pullOrderSwitch.setChecked(checked);
        setPullState();
        mViews.pullOrderSwitch.setOnCheckedChangeListener(pullButtonCheckedChangedHanlder);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Private Helper methods...
    //

    /**
     * Setup fields in the view.
     *
     * @param context Context
     */
    private void setupView(Context context) {
        // With attachToRoot true, inflate returns the root passed in. mViews.rootView is therefore
        // this card itself, and its layout transition is the one setupOrderTicket suspends.
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.fragment_orderticket_auto_oco, this, true);

        mViews.rootView = (ViewGroup)view;
        // containerView is the view that setPullState dims while the order is pulled.
        mViews.containerView = view.findViewById(R.id.orderticket_container_view);
        mViews.submitTimeTextView = view.findViewById(R.id.orderticket_submit_time_textview);

        mViews.buySellRadioGroup = view.findViewById(R.id.buy_sell_radiogroup);
        mViews.buyRadioButton = view.findViewById(R.id.buy_radiobutton);
        mViews.sellRadioButton = view.findViewById(R.id.sell_radiobutton);
        mViews.volumeStepper = view.findViewById(R.id.order_volume_stepper);
        mViews.mxToggleButton = view.findViewById(R.id.order_mx_toggle);
        mViews.gtcToggleButton = view.findViewById(R.id.order_gtc_toggle);
        mViews.orderLinkButtonSelector = view.findViewById(R.id.order_link_selector);
        mViews.maxShowStepper = view.findViewById(R.id.order_mx_stepper);

        mViews.triggerOrderView = view.findViewById(R.id.trigger_order_layout);
        mViews.triggerOrderDescriptionTextView = view.findViewById(R.id.trigger_order_description_text);
        mViews.triggerOrderActivationButtonSelector = view.findViewById(R.id.trigger_order_activation_selector);
        mViews.triggerOrderTrailingToggleButton = view.findViewById(R.id.trigger_order_trailing_toggle);
        mViews.triggerOrderPriceTypeButtonSelector = view.findViewById(R.id.trigger_order_type_selector);
        mViews.triggerOrderLimitPriceStepper = view.findViewById(R.id.trigger_order_limit_price_stepper);
        mViews.triggerOrderStopPriceStepper = view.findViewById(R.id.trigger_order_stop_price_stepper);
        mViews.triggerOrderTrailDistanceStepper = view.findViewById(R.id.trigger_order_trail_distance_stepper);

        mViews.limitOrderView = view.findViewById(R.id.limit_order_layout);
        mViews.limitOrderDescriptionTextView = view.findViewById(R.id.limit_order_description_text);
        mViews.limitOrderMITToggleButton = view.findViewById(R.id.limit_order_mit_toggle);
        mViews.limitOrderLimitPriceStepper = view.findViewById(R.id.limit_order_limit_price_stepper);

        mViews.stopOrderView = view.findViewById(R.id.stop_order_layout);
        mViews.stopOrderDescriptionTextView = view.findViewById(R.id.stop_order_description_text);
        mViews.stopOrderTrailingToggleButton = view.findViewById(R.id.stop_order_trailing_toggle);
        mViews.stopOrderStopTypeButtonSelector = view.findViewById(R.id.stop_order_stop_type_selector);
        mViews.stopOrderLimitPriceStepper = view.findViewById(R.id.stop_order_limit_price_stepper);
        mViews.stopOrderStopPriceStepper = view.findViewById(R.id.stop_order_stop_price_stepper);
        mViews.stopOrderTrailDistanceStepper = view.findViewById(R.id.stop_order_trail_distance_stepper);

        mViews.pullOrderSwitch = view.findViewById(R.id.orderticket_pull_togglebutton);

        ////////////////////////////////////////////////////////////////////////////////////////

        View.OnClickListener buttonListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        };

        // Trigger order listeners...
        mViews.buyRadioButton.setOnClickListener(buttonListener);
        mViews.sellRadioButton.setOnClickListener(buttonListener);
        mViews.mxToggleButton.setOnClickListener(buttonListener);
        // The MX toggle only shows or hides the max-show stepper. getOrderSubmit and
        // updateRevisionOrder read the toggle's checked state, not the stepper's visibility.
        mViews.mxToggleButton.setOnCheckedChangeListener(mxCheckedChanged);
        mViews.gtcToggleButton.setOnClickListener(buttonListener);
        mViews.triggerOrderTrailingToggleButton.setOnClickListener(buttonListener);
        // Because the trail getters read visibility, this toggle in effect decides whether a trail
        // distance is sent.
        mViews.triggerOrderTrailingToggleButton.setOnCheckedChangeListener(triggerOrderTrailingCheckedChanged);
        // The trigger's price-type selector reseeds the trigger prices and sets which of its
        // steppers are visible; see mTriggerOrderPriceTypeButtonSelectorListener.
        mViews.triggerOrderPriceTypeButtonSelector.setListener(mTriggerOrderPriceTypeButtonSelectorListener);

        // Limit order listeners...
        mViews.limitOrderMITToggleButton.setOnClickListener(buttonListener);

        // Stop order listeners...
        mViews.stopOrderTrailingToggleButton.setOnClickListener(buttonListener);
        mViews.stopOrderTrailingToggleButton.setOnCheckedChangeListener(stopOrderTrailingCheckedChanged);
        // Choosing StopLimit copies the stop price into the stop leg's limit and shows the limit
        // stepper; other stop types hide it.
        mViews.stopOrderStopTypeButtonSelector.setListener(mStopOrderStopTypeButtonSelectorListener);

        ///////////////////////////////////////////////////////////////////////////////////////
        // Setup the fields for the initial appearance
        mViews.maxShowStepper.setVisibility(View.GONE);
        // Volume and max show share the same bounds and step 1.
        mViews.volumeStepper.setRange(OrderTicketView.MIN_VOLUME, OrderTicketView.MAX_VOLUME, 1);
        mViews.maxShowStepper.setRange(OrderTicketView.MIN_VOLUME, OrderTicketView.MAX_VOLUME, 1);

        // Every price stepper starts non-negative. setPricePickerRanges may later switch the limit
        // and stop leg steppers to a non-positive range for held legs.
        mViews.triggerOrderLimitPriceStepper.setRange(0, Integer.MAX_VALUE, 1);
        mViews.triggerOrderStopPriceStepper.setRange(0, Integer.MAX_VALUE, 1);
        mViews.triggerOrderTrailDistanceStepper.setRange(0, Integer.MAX_VALUE, 1);

        mViews.limitOrderLimitPriceStepper.setRange(0, Integer.MAX_VALUE, 1);

        mViews.stopOrderLimitPriceStepper.setRange(0, Integer.MAX_VALUE, 1);
        mViews.stopOrderStopPriceStepper.setRange(0, Integer.MAX_VALUE, 1);
        mViews.stopOrderTrailDistanceStepper.setRange(0, Integer.MAX_VALUE, 1);

        // Hide fields
        mViews.triggerOrderActivationButtonSelector.setVisibility(View.GONE);
        // The trigger's activation selector is hidden here and never shown again by this class.
        // The stop-leg stop stepper is shown later by setupNewOrderTicket or
        // displayCurrentOrderRevision.
        mViews.triggerOrderStopPriceStepper.setVisibility(View.GONE);
        mViews.triggerOrderTrailDistanceStepper.setVisibility(View.GONE);
        mViews.stopOrderStopPriceStepper.setVisibility(View.GONE);
        mViews.stopOrderTrailDistanceStepper.setVisibility(View.GONE);


        // This listener also fires when the setup methods call check() on the group. In new-order
        // mode it reseeds the prices, so the setup methods set prices from the model after
        // checking the side.
        mViews.buySellRadioGroup.setOnCheckedChangeListener(buySellOnCheckedChangeListener);

        // Setup pull switch
        mViews.pullOrderSwitch.setOnCheckedChangeListener(pullButtonCheckedChangedHanlder);

        // Tapping the volume text opens the host's volume dialog with the current value. The
        // chosen value comes back through onVolumePickerResult under VOLUME_DIALOG_REQUEST_CODE.
        mViews.volumeStepper.setListener(new TextStepper.StepperListener() {
            @Override
            public void onClicked(TextStepper stepper) {
                int volume = mViews.volumeStepper.getValue();
                mServiceConnect.displayVolumeDialog(R.string.contract_volume_dialog_title, VOLUME_DIALOG_REQUEST_CODE, "", volume);
            }

            @Override
            public void onValueChanged(TextStepper stepper, int oldValue, int newValue) {
            }
        });

        // Same dialog route for max show, answered under MAXSHOW_DIALOG_REQUEST_CODE.
        mViews.maxShowStepper.setListener(new TextStepper.StepperListener() {
            @Override
            public void onClicked(TextStepper stepper) {
                int maxShow = mViews.maxShowStepper.getValue();
                mServiceConnect.displayVolumeDialog(R.string.contract_volume_dialog_title, MAXSHOW_DIALOG_REQUEST_CODE, "", maxShow);
            }

            @Override
            public void onValueChanged(TextStepper stepper, int oldValue, int newValue) {
            }
        });
    }


    /*
     * Setup the order ticket widgets, either to revise an existing order or to create a new one.
     */
    private void setupOrderTicket() {
        // Without a service nothing is set up, and the widgets keep whatever the previous display
        // left in them.
        T4Service service = mServiceConnect.getService();
        if (service != null) {
            // The root's layout transition is removed while many visibilities change, so they
            // apply at once without animating. It is put back at the end.
            final LayoutTransition layoutTransition = mViews.rootView.getLayoutTransition();
            mViews.rootView.setLayoutTransition(null);

            // Revise mode takes precedence; submit mode is only used when no revise object is set.
            if (mOrderRevise != null) {
                // This view was set up to revise an existing order
                Account account = service.host.getAccountData().getActiveAccount();

                // Link to Order objects...
                synchronized (account) {
                    // Under the account's lock, each revision's Order and each linked revision's
                    // Order are looked up by OrderID, but only where still null. Objects resolved
                    // on an earlier display are kept. If there is no position, the Orders stay
                    // null, and setupReviseTicket stops when the first revision's Order is null.
                    Position position = account.getPosition(mOrderRevise.Market.getMarketID(), false);
                    if (position != null) {
                        for (OrderRevise.Revision revision : mOrderRevise.Revisions) {
                            if (revision.Order == null) {
                                revision.Order = position.getOrder(revision.OrderID);
                            }


                            for (OrderRevise.Revision linkedRevision : revision.LinkedOrders) {
                                if (linkedRevision.Order == null) {
                                    linkedRevision.Order = position.getOrder(linkedRevision.OrderID);
                                }
                            }
                        }
                    }
                }

                // The revise ticket reads the Order objects just resolved, so this lookup must
                // come first.
                setupReviseTicket();
            }
            else if (mOrderSubmit != null) {
                // New-order setup needs no lookup; every value comes from the three actions.
                setupNewOrderTicket();
            }

            // Restores the transition saved above, even if neither mode was set.
            mViews.rootView.setLayoutTransition(layoutTransition);
        }
    }

    /* Set the price Pickers Range based on activation type */
    private void setPricePickerRanges() {
        // Get activation type and side of the linked orders
        Market market = getMarket();
        // Sets the ranges of the limit leg's limit stepper and the stop leg's stop and limit
        // steppers from each leg's activation type and side. It only applies to markets whose
        // strategy type is None, and it does nothing when no market is known. For example, a Buy
        // trigger gives Sell legs; if both are Hold, the limit stepper allows 0 up to MAX and the
        // stop steppers allow MIN up to 0, which fit the +5 and -5 that the buy/sell listener
        // seeds.
        if (market != null) {

            // With these Undefined defaults, a leg that matches neither mode is not Hold and gets
            // the non-negative range.
            ActivationType limitOrderActivationType = ActivationType.Undefined;
            BuySell limitSide = BuySell.Undefined;

            ActivationType stopOrderActivationType = ActivationType.Undefined;
            BuySell stopSide = BuySell.Undefined;

            // In new-order mode the activation comes from actions 1 and 2, and the side is the
            // opposite of the radio selection, read as it stands when this runs.
            if (mOrderSubmit != null) {
                limitOrderActivationType = mOrderSubmit.get(1).getActivationType();
                if (getBuySell().equals(BuySell.Buy)) {
                    limitSide = BuySell.Sell;
                } else
                {
                    limitSide = BuySell.Buy;
                }

                stopOrderActivationType = mOrderSubmit.get(2).getActivationType();
                if (getBuySell().equals(BuySell.Buy)) {
                    stopSide = BuySell.Sell;
                } else
                {
                    stopSide = BuySell.Buy;
                }

            } else if (mOrderRevise != null) {
                // In revise mode the live Order objects give activation and side. This relies on
                // setupOrderTicket having resolved both linked Orders.
                limitOrderActivationType = mOrderRevise.Revisions.get(mOrderIndex).LinkedOrders.get(0).Order.getActivationType();
                limitSide = mOrderRevise.Revisions.get(mOrderIndex).LinkedOrders.get(0).Order.getSide();

                stopOrderActivationType = mOrderRevise.Revisions.get(mOrderIndex).LinkedOrders.get(1).Order.getActivationType();
                stopSide = mOrderRevise.Revisions.get(mOrderIndex).LinkedOrders.get(1).Order.getSide();

            }

            // Markets with any other strategy type keep the ranges they already had.
            if (market.getStrategyType().equals(StrategyType.None)) {
                if (limitOrderActivationType.equals(ActivationType.Hold) )
                {
                    // A Hold limit leg on the Buy side is limited to zero or below, and on the
                    // Sell side to zero or above. An Undefined side leaves the range unchanged.
                    if (limitSide.equals(BuySell.Buy)) {
                        mViews.limitOrderLimitPriceStepper.setRange(Integer.MIN_VALUE, 0, 1);
                    } else if (limitSide.equals(BuySell.Sell)) {
                        mViews.limitOrderLimitPriceStepper.setRange(0, Integer.MAX_VALUE, 1);
                    }
                } else {
                    mViews.limitOrderLimitPriceStepper.setRange(0, Integer.MAX_VALUE, 1);
                }
            }

            if (market.getStrategyType().equals(StrategyType.None)) {
                if (stopOrderActivationType.equals(ActivationType.Hold) )
                {
                    // The stop leg's signs are the reverse of the limit leg's: a Buy stop leg is
                    // zero or above and a Sell stop leg is zero or below, for both its stop and
                    // limit steppers.
                    if (stopSide.equals(BuySell.Buy)) {
                        mViews.stopOrderStopPriceStepper.setRange(0, Integer.MAX_VALUE, 1);
                        mViews.stopOrderLimitPriceStepper.setRange(0, Integer.MAX_VALUE, 1);
                    } else if (stopSide.equals(BuySell.Sell)) {
                        mViews.stopOrderStopPriceStepper.setRange(Integer.MIN_VALUE, 0, 1);
                        mViews.stopOrderLimitPriceStepper.setRange(Integer.MIN_VALUE, 0, 1);
                    }
                } else {
                    mViews.stopOrderStopPriceStepper.setRange(0, Integer.MAX_VALUE, 1);
                    mViews.stopOrderLimitPriceStepper.setRange(0, Integer.MAX_VALUE, 1);
                }
            }
        }
    }

    /**
     * Fill fields with data from mOrderSubmit.
     */
    private void setupNewOrderTicket() {
        /*
          Setup the GUI for a new order.
         */
        final LayoutTransition layoutTriggerOrder = mViews.triggerOrderView.getLayoutTransition();
        // The transitions of the trigger and stop panes are suspended during the fill and restored
        // at the end of this method. The limit pane's transition is left alone.
        mViews.triggerOrderView.setLayoutTransition(null);

        final LayoutTransition layoutStopOrder = mViews.stopOrderView.getLayoutTransition();
        mViews.stopOrderView.setLayoutTransition(null);

        // The submit-time text is hidden for a new order.
        mViews.submitTimeTextView.setVisibility(View.GONE);

        // This runs before the radio group is checked below, so it sees the previously selected
        // side. If checking changes the selection, buySellOnCheckedChangeListener runs it again
        // when a market snapshot is available.
        setPricePickerRanges();
        // The shared price formatter is bound to the trigger action's market.
        setupPricePickers(mOrderSubmit.get(0).Market);

        // Checking a different button fires buySellOnCheckedChangeListener, which seeds
        // market-based prices. The action prices set further down come after that, so any price
        // present in the model wins over the seed.
        if (mOrderSubmit.get(0).Side.equals(BuySell.Buy))
            mViews.buySellRadioGroup.check(R.id.buy_radiobutton);
        else
            mViews.buySellRadioGroup.check(R.id.sell_radiobutton);

        // Set the background and texts...
        if (mOrderSubmit.get(0).Side.equals(BuySell.Buy)) {
            // The trigger pane takes the colour and label of its own side, and both leg panes take
            // the opposite side. The same mapping appears in displayCurrentOrderRevision and the
            // buy/sell listener.
            mViews.triggerOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);
            mViews.limitOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);
            mViews.stopOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);

            mViews.triggerOrderDescriptionTextView.setText(R.string.orderticket_buy_trigger);
            mViews.limitOrderDescriptionTextView.setText(R.string.orderticket_sell_limit);
            mViews.stopOrderDescriptionTextView.setText(R.string.orderticket_sell_stop);
        } else {
            mViews.triggerOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);
            mViews.limitOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);
            mViews.stopOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);

            mViews.triggerOrderDescriptionTextView.setText(R.string.orderticket_sell_trigger);
            mViews.limitOrderDescriptionTextView.setText(R.string.orderticket_buy_limit);
            mViews.stopOrderDescriptionTextView.setText(R.string.orderticket_buy_stop);
        }

        // The volume stepper shows the trigger action's volume; the legs carry none of their own.
        mViews.volumeStepper.setValue( mOrderSubmit.get(0).Volume );

        // The MX toggle appears only when a market is known and it supports MaxShow. Otherwise the
        // toggle and its stepper are both hidden.
        if ((getMarket() != null) && (getMarket().isOrderTypeSupported(OrderType.MaxShow))) {
            mViews.mxToggleButton.setVisibility(View.VISIBLE);
        } else {
            mViews.mxToggleButton.setVisibility(View.GONE);
            mViews.maxShowStepper.setVisibility(View.GONE);
        }

        // Get TimeType
        if (mOrderSubmit.get(0).TimeType.equals(TimeType.GoodTillCancelled))
            mViews.gtcToggleButton.setChecked(true);
        else
            mViews.gtcToggleButton.setChecked(false);

        // New orders show the link type as OCO and lock the selector; revise mode shows AutoOCO
        // instead.
        mViews.orderLinkButtonSelector.setSelectedOrderLinkButtonType(OrderTypeButtonSelector.OrderLinkButtonType.OCO);
        mViews.orderLinkButtonSelector.setEnabled(false);


        /////////////////////////////////////////////////////////////////////////////////////////////
        // Fill trigger order details
        if (mOrderSubmit.get(0).TrailPrice != null) {
            // setChecked fires triggerOrderTrailingCheckedChanged, which shows the stepper and may
            // reset it to 0. The real trail value is set after that, so the reset does not
            // survive.
            mViews.triggerOrderTrailingToggleButton.setChecked(true);
            mViews.triggerOrderTrailDistanceStepper.setVisibility(View.VISIBLE);
            mViews.triggerOrderTrailDistanceStepper.setValue(mOrderSubmit.get(0).TrailPrice.toIncrements(mOrderSubmit.get(0).Market).intValue());
        } else {
            mViews.triggerOrderTrailingToggleButton.setChecked(false);
            mViews.triggerOrderTrailDistanceStepper.setVisibility(View.GONE);
        }
        mViews.triggerOrderPriceTypeButtonSelector.setSelectedPriceType(mOrderSubmit.get(0).PriceType_2);

        // Visibility follows the type: StopMarket shows only the stop stepper, StopLimit shows
        // both, and any other type shows only the limit stepper. Because the getters read
        // visibility, this also decides which prices getOrderSubmit sends.
        if (mOrderSubmit.get(0).PriceType_2.equals(PriceType.StopMarket)) {
            mViews.triggerOrderLimitPriceStepper.setVisibility(View.GONE);
            mViews.triggerOrderStopPriceStepper.setVisibility(View.VISIBLE);
        } else if (mOrderSubmit.get(0).PriceType_2.equals(PriceType.StopLimit)) {
            mViews.triggerOrderLimitPriceStepper.setVisibility(View.VISIBLE);
            mViews.triggerOrderStopPriceStepper.setVisibility(View.VISIBLE);
        } else {
            mViews.triggerOrderLimitPriceStepper.setVisibility(View.VISIBLE);
            mViews.triggerOrderStopPriceStepper.setVisibility(View.GONE);
        }
        // A null price leaves the stepper at its current value, for example the seed from the
        // buy/sell listener.
        if (mOrderSubmit.get(0).LimitPrice != null) {
            int incrementsLimit = mOrderSubmit.get(0).LimitPrice.toIncrements(mOrderSubmit.get(0).Market).intValue();
            mViews.triggerOrderLimitPriceStepper.setValue(incrementsLimit);
        }
        if (mOrderSubmit.get(0).StopPrice != null) {
            int incrementsStop = mOrderSubmit.get(0).StopPrice.toIncrements(mOrderSubmit.get(0).Market).intValue();
            mViews.triggerOrderStopPriceStepper.setValue(incrementsStop);
        }

        /////////////////////////////////////////////////////////////////////////////////////////
        // Fill limit order details
        if (mOrderSubmit.get(1).PriceType_2.equals(PriceType.MarketIfTouched))
            mViews.limitOrderMITToggleButton.setChecked(true);
        else
            mViews.limitOrderMITToggleButton.setChecked(false);

        // The limit leg's stepper is never hidden by this class, so it always shows the value set
        // here or the earlier seed.
        if (mOrderSubmit.get(1).LimitPrice != null) {
            int incrementsLimit = mOrderSubmit.get(1).LimitPrice.toIncrements(mOrderSubmit.get(1).Market).intValue();
            mViews.limitOrderLimitPriceStepper.setValue(incrementsLimit);
        }

        /////////////////////////////////////////////////////////////////////////////////////////
        // Fill stop order details
        if (mOrderSubmit.get(2).TrailPrice != null) {
            // As for the trigger, the value is set after setChecked so the toggle listener's reset
            // to 0 is overwritten.
            mViews.stopOrderTrailingToggleButton.setChecked(true);
            mViews.stopOrderTrailDistanceStepper.setVisibility(View.VISIBLE);
            mViews.stopOrderTrailDistanceStepper.setValue(mOrderSubmit.get(2).TrailPrice.toIncrements(mOrderSubmit.get(2).Market).intValue());
        } else {
            mViews.stopOrderTrailingToggleButton.setChecked(false);
            mViews.stopOrderTrailDistanceStepper.setVisibility(View.GONE);
        }
        // The stop leg's type selector shows the action's type; the visibility below is set
        // directly, not left to the selector's listener.
        mViews.stopOrderStopTypeButtonSelector.setSelectedPriceType(mOrderSubmit.get(2).PriceType_2);

        // The stop stepper is filled before the StopLimit branch because that branch may copy its
        // value.
        if (mOrderSubmit.get(2).StopPrice != null) {
            int incrementsLimit = mOrderSubmit.get(2).StopPrice.toIncrements(mOrderSubmit.get(2).Market).intValue();
            mViews.stopOrderStopPriceStepper.setValue(incrementsLimit);
        }

        // For StopLimit, a missing limit price defaults to the stop stepper's value. For example,
        // a stop of 400 increments gives a limit of 400.
        if (mOrderSubmit.get(2).PriceType_2.equals(PriceType.StopLimit)) {

            if (mOrderSubmit.get(2).LimitPrice != null) {
                int incrementsValue = mOrderSubmit.get(2).LimitPrice.toIncrements(mOrderSubmit.get(2).Market).intValue();
                mViews.stopOrderLimitPriceStepper.setValue(incrementsValue);
            } else {
                mViews.stopOrderLimitPriceStepper.setValue(mViews.stopOrderStopPriceStepper.getValue());
            }

            mViews.stopOrderLimitPriceStepper.setVisibility(View.VISIBLE);
            mViews.stopOrderStopPriceStepper.setVisibility(View.VISIBLE);
        } else {

            // Hiding the limit stepper makes getStopOrderLimitPrice return null for non-StopLimit
            // stop legs.
            mViews.stopOrderLimitPriceStepper.setVisibility(View.GONE);
            mViews.stopOrderStopPriceStepper.setVisibility(View.VISIBLE);
        }

        // Restores the pane transitions suspended at the start of this method.
        mViews.triggerOrderView.setLayoutTransition(layoutTriggerOrder);
        mViews.stopOrderView.setLayoutTransition(layoutStopOrder);

        // Hide the pull switch when creating an order...
        mViews.pullOrderSwitch.setVisibility(View.GONE);
    }


    /**
     * Setup ticket for revising Orders.  Pre-populate GUI components with existing Order attributes.
     */
    private void setupReviseTicket() {
        // Needs a non-empty Revisions list. The method stops silently when the first revision's
        // Order could not be resolved by setupOrderTicket.
        if ((mOrderRevise != null) && (mOrderRevise.Revisions.size() != 0)) {
            if (mOrderRevise.Revisions.get(0).Order == null)
                return;

            // Disable the GTC button...
            mViews.gtcToggleButton.setOnClickListener(null);
            // In revise mode the GTC button cannot be clicked; displayCurrentOrderRevision sets
            // its checked and enabled state from the order's time type.
            mViews.gtcToggleButton.setClickable(false);

            // The formatter is bound to OrderRevise.Market, which also serves every price
            // conversion in displayCurrentOrderRevision.
            setupPricePickers(mOrderRevise.Market);
            displayCurrentOrderRevision();
        } else
        {
            Log.e(TAG, "setupReviseTicket(), OrderRevise not found.");
        }
    }


    /**
     * Display current contents of this record of the order revise
     */
    private void displayCurrentOrderRevision() {
        /////////////////////////////////////////////////////////////////////////////////////////
        // Get details form current revision list item

        final LayoutTransition layoutStopOrder = mViews.stopOrderView.getLayoutTransition();
        // The stop pane's transition is suspended while its steppers change visibility, and
        // restored once the stop leg is filled.
        mViews.stopOrderView.setLayoutTransition(null);

        // An index outside Revisions is logged and the method stops before any widget is changed.
        if ((mOrderIndex < 0) || (mOrderIndex >= mOrderRevise.Revisions.size())) {
            Log.e(TAG, "Invalid order record " + mOrderIndex +", there are " + mOrderRevise.Revisions.size()+ " orders in the revision.");
            return;
        }

        // The legs are read by position, index 0 as the limit leg and index 1 as the stop leg,
        // which are the same positions updateRevisionOrder writes.
        OrderRevise.Revision triggerOrderRevise = mOrderRevise.Revisions.get(mOrderIndex);
        OrderRevise.Revision limitOrderRevise   = triggerOrderRevise.LinkedOrders.get(0);
        OrderRevise.Revision stoptOrderRevise   = triggerOrderRevise.LinkedOrders.get(1);

        // Ranges come from the live orders' activation and side, so the values set below land in
        // the sign range suited to each leg.
        setPricePickerRanges();

        // The side is locked by disabling the other radio button. Checking still fires the
        // buy/sell listener, but in revise mode that listener only recolours the panes.
        if (triggerOrderRevise.Order.getSide().equals(BuySell.Buy)) {
            mViews.buySellRadioGroup.check(R.id.buy_radiobutton);
            mViews.sellRadioButton.setEnabled(false);

        }
        else {
            mViews.buySellRadioGroup.check(R.id.sell_radiobutton);
            mViews.buyRadioButton.setEnabled(false);
        }

        // Set the background and texts...
        if (triggerOrderRevise.Order.getSide().equals(BuySell.Buy)) {
            // Same colour and label mapping as for a new order, taken from the live trigger
            // order's side.
            mViews.triggerOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);
            mViews.limitOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);
            mViews.stopOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);

            mViews.triggerOrderDescriptionTextView.setText(R.string.orderticket_buy_trigger);
            mViews.limitOrderDescriptionTextView.setText(R.string.orderticket_sell_limit);
            mViews.stopOrderDescriptionTextView.setText(R.string.orderticket_sell_stop);
        } else {
            mViews.triggerOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);
            mViews.limitOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);
            mViews.stopOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);

            mViews.triggerOrderDescriptionTextView.setText(R.string.orderticket_sell_trigger);
            mViews.limitOrderDescriptionTextView.setText(R.string.orderticket_buy_limit);
            mViews.stopOrderDescriptionTextView.setText(R.string.orderticket_buy_stop);
        }

        // The stepper shows the pending NewVolume, with the live order's current volume given as
        // its delta base.
        mViews.volumeStepper.setValue(triggerOrderRevise.NewVolume);
        mViews.volumeStepper.setDeltaBaseValue(triggerOrderRevise.Order.getCurrentVolume());

        // A null NewMaxShow is shown as 0.
        mViews.maxShowStepper.setValue((triggerOrderRevise.NewMaxShow != null) ? triggerOrderRevise.NewMaxShow : 0);
        mViews.maxShowStepper.setDeltaBaseValue(triggerOrderRevise.Order.getMaxShow());

        if ((getMarket() != null) && (getMarket().isOrderTypeSupported(OrderType.MaxShow))) {
            mViews.mxToggleButton.setVisibility(View.VISIBLE);

            // The MX toggle is checked only when NewMaxShow is above 0. For example, NewMaxShow 0
            // leaves it unchecked with the stepper hidden, so updateRevisionOrder writes 0 back. A
            // null NewMaxShow also clears the delta base.
            if (triggerOrderRevise.NewMaxShow != null) {
                mViews.mxToggleButton.setChecked(triggerOrderRevise.NewMaxShow > 0);
                mViews.maxShowStepper.setValue(triggerOrderRevise.NewMaxShow);
                mViews.maxShowStepper.setDeltaBaseValue(triggerOrderRevise.Order.getMaxShow());
                mViews.maxShowStepper.setVisibility(mViews.mxToggleButton.isChecked() ? View.VISIBLE : View.GONE);
            } else {
                mViews.mxToggleButton.setChecked(false);
                mViews.maxShowStepper.setValue(0);
                mViews.maxShowStepper.setDeltaBaseValue(null);
                mViews.maxShowStepper.setVisibility(View.GONE);
            }
        } else {
            mViews.mxToggleButton.setVisibility(View.GONE);
            mViews.maxShowStepper.setVisibility(View.GONE);
        }

        // GTC orders show the toggle checked and enabled; any other time type shows it unchecked
        // and disabled.
        if (triggerOrderRevise.Order.getTimeType().equals(TimeType.GoodTillCancelled))
        {
            mViews.gtcToggleButton.setEnabled(true);
            mViews.gtcToggleButton.setChecked(true);
        } else {
            mViews.gtcToggleButton.setChecked(false);
            mViews.gtcToggleButton.setEnabled(false);
        }

        // Link type is shown as AutoOCO and locked.
        mViews.orderLinkButtonSelector.setSelectedOrderLinkButtonType(OrderTypeButtonSelector.OrderLinkButtonType.AutoOCO);
        mViews.orderLinkButtonSelector.setEnabled(false);

        /////////////////////////////////////////////////////////////////////////////////////////////
        // Fill trigger order details
        if ((triggerOrderRevise.Order.getTrailPrice() != null) && (!triggerOrderRevise.Order.getTrailPrice().equals(Price.Zero))) {
            // A trail counts as present only when it is non-null and not Price.Zero, matching the
            // zero that updateRevisionOrder writes for a removed trail. The stepper shows
            // NewTrailPrice, with the live trail as its delta base.
            mViews.triggerOrderTrailingToggleButton.setChecked(true);
            mViews.triggerOrderTrailDistanceStepper.setVisibility(View.VISIBLE);
            mViews.triggerOrderTrailDistanceStepper.setValue(triggerOrderRevise.NewTrailPrice.toIncrements(mOrderRevise.Market).intValue());
            mViews.triggerOrderTrailDistanceStepper.setDeltaBaseValue(triggerOrderRevise.Order.getTrailPrice().toIncrements(mOrderRevise.Market).intValue());

        } else {
            mViews.triggerOrderTrailingToggleButton.setChecked(false);
            mViews.triggerOrderTrailDistanceStepper.setVisibility(View.GONE);
            mViews.triggerOrderTrailDistanceStepper.setDeltaBaseValue(0);
        }
        // The trigger's price type cannot be changed in revise mode.
        mViews.triggerOrderPriceTypeButtonSelector.setSelectedPriceType(triggerOrderRevise.Order.getPriceType());
        mViews.triggerOrderPriceTypeButtonSelector.setEnabled(false);

        // Same visibility rule by price type as for a new order, taken from the live order's type.
        if (triggerOrderRevise.Order.getPriceType().equals(PriceType.StopMarket)) {
            mViews.triggerOrderLimitPriceStepper.setVisibility(View.GONE);
            mViews.triggerOrderStopPriceStepper.setVisibility(View.VISIBLE);
        } else if (triggerOrderRevise.Order.getPriceType().equals(PriceType.StopLimit)) {
            mViews.triggerOrderLimitPriceStepper.setVisibility(View.VISIBLE);
            mViews.triggerOrderStopPriceStepper.setVisibility(View.VISIBLE);
        } else {
            mViews.triggerOrderLimitPriceStepper.setVisibility(View.VISIBLE);
            mViews.triggerOrderStopPriceStepper.setVisibility(View.GONE);
        }
        // Pending prices are shown against the live order's current prices as delta base. A null
        // pending price leaves the stepper as it was.
        if (triggerOrderRevise.NewLimitPrice != null) {
            int incrementsLimit = triggerOrderRevise.NewLimitPrice.toIncrements(mOrderRevise.Market).intValue();
            mViews.triggerOrderLimitPriceStepper.setValue(incrementsLimit);
            mViews.triggerOrderLimitPriceStepper.setDeltaBaseValue(triggerOrderRevise.Order.getCurrentLimitPrice().toIncrements(mOrderRevise.Market).intValue());
        }
        if (triggerOrderRevise.NewStopPrice != null) {
            int incrementsStop = triggerOrderRevise.NewStopPrice.toIncrements(mOrderRevise.Market).intValue();
            mViews.triggerOrderStopPriceStepper.setValue(incrementsStop);
            mViews.triggerOrderStopPriceStepper.setDeltaBaseValue(triggerOrderRevise.Order.getCurrentStopPrice().toIncrements(mOrderRevise.Market).intValue());
        }

        ////////////////////////////////////////////////////////////////////////////////////////
        // Fill limit order details
        if (limitOrderRevise.Order.getPriceType().equals(PriceType.MarketIfTouched))
            mViews.limitOrderMITToggleButton.setChecked(true);
        else
            mViews.limitOrderMITToggleButton.setChecked(false);
        // The limit leg's MIT choice is shown but locked.
        mViews.limitOrderMITToggleButton.setEnabled(false);

        // Shows the pending limit price for the limit leg, with the live price as delta base.
        if (limitOrderRevise.NewLimitPrice != null) {
            int incrementsLimit = limitOrderRevise.NewLimitPrice.toIncrements(mOrderRevise.Market).intValue();
            mViews.limitOrderLimitPriceStepper.setValue(incrementsLimit);
            mViews.limitOrderLimitPriceStepper.setDeltaBaseValue(limitOrderRevise.Order.getCurrentLimitPrice().toIncrements(mOrderRevise.Market).intValue());
        }

        ///////////////////////////////////////////////////////////////////////////////////////
        // Fill stop order details
        if ((stoptOrderRevise.Order.getTrailPrice() != null) && (!stoptOrderRevise.Order.getTrailPrice().equals(Price.Zero))) {
            // The pending trail is used when one exists; otherwise the live order's trail is
            // shown.
            Price trailPrice = (stoptOrderRevise.NewTrailPrice != null) ? stoptOrderRevise.NewTrailPrice : stoptOrderRevise.Order.getTrailPrice();

            mViews.stopOrderTrailingToggleButton.setChecked(true);
            mViews.stopOrderTrailDistanceStepper.setValue(trailPrice.toIncrements(mOrderRevise.Market).intValue());
            mViews.stopOrderTrailDistanceStepper.setDeltaBaseValue(stoptOrderRevise.Order.getTrailPrice().toIncrements(mOrderRevise.Market).intValue());
            mViews.stopOrderTrailDistanceStepper.setVisibility(View.VISIBLE);
        } else {
            mViews.stopOrderTrailingToggleButton.setChecked(false);
            mViews.stopOrderTrailDistanceStepper.setVisibility(View.GONE);
            mViews.stopOrderTrailDistanceStepper.setDeltaBaseValue(0);
        }
        // The stop leg's type is shown but locked, so the stop selector listener does not run from
        // user input in revise mode.
        mViews.stopOrderStopTypeButtonSelector.setSelectedPriceType(stoptOrderRevise.Order.getPriceType());
        mViews.stopOrderStopTypeButtonSelector.setEnabled(false);

        // Runs before the StopLimit branch below, so that branch seeds the limit from this
        // revision's stop price.
        if (stoptOrderRevise.NewStopPrice != null) {
            int incrementsValue = stoptOrderRevise.NewStopPrice.toIncrements(mOrderRevise.Market).intValue();
            mViews.stopOrderStopPriceStepper.setValue(incrementsValue);
            mViews.stopOrderStopPriceStepper.setDeltaBaseValue(stoptOrderRevise.Order.getCurrentStopPrice().toIncrements(mOrderRevise.Market).intValue());
        }

        // For StopLimit without a pending limit price, the limit copies the stop stepper and has
        // no delta base.
        if (stoptOrderRevise.Order.getPriceType().equals(PriceType.StopLimit)) {
            if (stoptOrderRevise.NewLimitPrice != null) {
                int incrementsLimit = stoptOrderRevise.NewLimitPrice.toIncrements(mOrderRevise.Market).intValue();
                mViews.stopOrderLimitPriceStepper.setValue(incrementsLimit);
                mViews.stopOrderLimitPriceStepper.setDeltaBaseValue(stoptOrderRevise.Order.getCurrentLimitPrice().toIncrements(mOrderRevise.Market).intValue());
            } else {
                mViews.stopOrderLimitPriceStepper.setValue(mViews.stopOrderStopPriceStepper.getValue());
                mViews.stopOrderLimitPriceStepper.setDeltaBaseValue(null);
            }

            mViews.stopOrderLimitPriceStepper.setVisibility(View.VISIBLE);
            mViews.stopOrderStopPriceStepper.setVisibility(View.VISIBLE);
        } else {
            // Hiding the limit stepper makes updateRevisionOrder send a null limit for
            // non-StopLimit stop legs.
            mViews.stopOrderLimitPriceStepper.setVisibility(View.GONE);
            mViews.stopOrderStopPriceStepper.setVisibility(View.VISIBLE);
        }

        // Restores the stop pane transition suspended at the start of this method.
        mViews.stopOrderView.setLayoutTransition(layoutStopOrder);

        // Enable Disable fields based on order status...
        boolean isTriggerOrderWorking = triggerOrderRevise.Order.getIsWorking();
        // Trigger widgets can be edited only while the trigger order is working.
        mViews.volumeStepper.setEnabled(isTriggerOrderWorking);
        mViews.mxToggleButton.setEnabled(isTriggerOrderWorking);
        mViews.maxShowStepper.setEnabled(isTriggerOrderWorking);
        mViews.triggerOrderTrailingToggleButton.setEnabled(isTriggerOrderWorking);
        mViews.triggerOrderLimitPriceStepper.setEnabled(isTriggerOrderWorking);
        mViews.triggerOrderStopPriceStepper.setEnabled(isTriggerOrderWorking);
        mViews.triggerOrderTrailDistanceStepper.setEnabled(isTriggerOrderWorking);

        // A leg can be edited while it is either held or working. The MIT toggle and the stop-type
        // selector stay locked either way.
        boolean isLimitOrderHeld = (limitOrderRevise.Order.getIsHeld()) || (limitOrderRevise.Order.getIsWorking());
        mViews.limitOrderLimitPriceStepper.setEnabled(isLimitOrderHeld);

        boolean isStopOrderHeld = (stoptOrderRevise.Order.getIsHeld()) || (stoptOrderRevise.Order.getIsWorking());
        mViews.stopOrderTrailingToggleButton.setEnabled(isStopOrderHeld);
        mViews.stopOrderLimitPriceStepper.setEnabled(isStopOrderHeld);
        mViews.stopOrderStopPriceStepper.setEnabled(isStopOrderHeld);
        mViews.stopOrderTrailDistanceStepper.setEnabled(isStopOrderHeld);

        // When this changes the switch state, pullButtonCheckedChangedHanlder runs setPullState,
        // which sets the same widgets' enabled state from the switch alone, and on turning off it
        // also notifies the host.
        mViews.pullOrderSwitch.setVisibility(View.VISIBLE);
        mViews.pullOrderSwitch.setChecked(triggerOrderRevise.PullOrder);
    }


    /**
     * Sets the visual state of the order ticket depending on the "Pull Order" switch state.
     */
    private void setPullState()
    {
        // When pulled, every volume, max-show, trail and price widget is disabled and the
        // container is drawn at 0.4 opacity; otherwise they are enabled at full opacity. The side,
        // GTC and type selectors are not touched.
        boolean pullState = mViews.pullOrderSwitch.isChecked();

        mViews.mxToggleButton.setEnabled(!pullState);
        mViews.volumeStepper.setEnabled(!pullState);
        mViews.maxShowStepper.setEnabled(!pullState);
        mViews.triggerOrderTrailingToggleButton.setEnabled(!pullState);
        mViews.triggerOrderLimitPriceStepper.setEnabled(!pullState);
        mViews.triggerOrderStopPriceStepper.setEnabled(!pullState);
        mViews.triggerOrderTrailDistanceStepper.setEnabled(!pullState);
        mViews.limitOrderMITToggleButton.setEnabled(!pullState);
        mViews.limitOrderLimitPriceStepper.setEnabled(!pullState);
        mViews.stopOrderTrailingToggleButton.setEnabled(!pullState);
        mViews.stopOrderLimitPriceStepper.setEnabled(!pullState);
        mViews.stopOrderStopPriceStepper.setEnabled(!pullState);
        mViews.stopOrderTrailDistanceStepper.setEnabled(!pullState);

        if (pullState)
            mViews.containerView.setAlpha((float)0.4);
        else
            mViews.containerView.setAlpha((float)1.0);
    }


    /**
     * Sets up all of the TextSteppers
     * @param market Market to use for price formatting.
     */
    private void setupPricePickers(Market market) {
        // One formatter serves all seven price steppers. Steppers hold whole increments, and the
        // formatter converts them to and from the market's display format. The market is captured
        // when the formatter is built, so it must be rebuilt if the market changes.
        TextStepper.Formatter formatter = new TextStepper.Formatter() {
            @Override
            public String toString(int incrementValue) {
                // With no market, increments are shown as a plain integer.
                if (market != null)
                    return PriceFormat.convertPriceToDisplayFormat(Price.fromIncrements(market, incrementValue), market);
                else {
                    Log.d(TAG, "setupPricePickers().pricePickerFormatter.formatter.toString(), Not formatting " + incrementValue);
                    return Integer.toString(incrementValue);
                }
            }

            @Override
            public int fromString(String priceString) {
                // Display text is parsed into a Price and then back into whole increments.
                if (market != null)
                    return PriceFormat.displayToPrice(priceString, market).toIncrements(market).intValue();
                else {
                    Log.d(TAG, "setupPricePickers().limitPricePicker.formatter.fromString(), Not parsing " + priceString);

                    // Fallback parsing uses the default locale's number format as a BigDecimal and
                    // truncates it to an int. For example, "12.7" gives 12. On a parse error the
                    // failure is logged and the result is 0.
                    DecimalFormat format = (DecimalFormat) NumberFormat.getInstance();
                    format.setParseBigDecimal(true);
                    BigDecimal price = BigDecimal.ZERO;
                    try {
                        price = (BigDecimal)format.parseObject(priceString);
                    } catch (ParseException e) {
                        com.mitetia.Log.e(TAG, "displayToPrice(), Error: ", e);
                    }

                    return price.intValue();
                }

            }
        };
        // The volume and max-show steppers keep their default formatting.
        mViews.triggerOrderLimitPriceStepper.setFormatter(formatter);
        mViews.triggerOrderStopPriceStepper.setFormatter(formatter);
        mViews.triggerOrderTrailDistanceStepper.setFormatter(formatter);

        mViews.limitOrderLimitPriceStepper.setFormatter(formatter);

        mViews.stopOrderLimitPriceStepper.setFormatter(formatter);
        mViews.stopOrderStopPriceStepper.setFormatter(formatter);
        mViews.stopOrderTrailDistanceStepper.setFormatter(formatter);
    }


    /**
     * Only visibility changes here; the checked state itself is what the readers use.
     */
    private CompoundButton.OnCheckedChangeListener mxCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                mViews.maxShowStepper.setVisibility(View.VISIBLE);
            }
            else {
                mViews.maxShowStepper.setVisibility(View.GONE);
            }
        }
    };


    private CompoundButton.OnCheckedChangeListener triggerOrderTrailingCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // The getter returns null while the stepper is hidden, which is always the case
                // when turning trailing on, so the distance restarts at 0. For example, switching
                // trailing off and on discards the earlier distance.
                if (getTriggerOrderTrailDistance() == null)
                    mViews.triggerOrderTrailDistanceStepper.setValue(0);

                mViews.triggerOrderTrailDistanceStepper.setVisibility(View.VISIBLE);
            }
            else {
                mViews.triggerOrderTrailDistanceStepper.setVisibility(View.GONE);
            }
        }
    };


    private CompoundButton.OnCheckedChangeListener stopOrderTrailingCheckedChanged = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {
                // Same reset to 0 for the stop leg's trail distance.
                if (getStopOrderTrailDistance() == null)
                    mViews.stopOrderTrailDistanceStepper.setValue(0);

                mViews.stopOrderTrailDistanceStepper.setVisibility(View.VISIBLE);
            }
            else
                mViews.stopOrderTrailDistanceStepper.setVisibility(View.GONE);
        }
    };


    private OrderTypeButtonSelector.Listener mTriggerOrderPriceTypeButtonSelectorListener = new OrderTypeButtonSelector.Listener() {
        @Override
        public void onActivationButtonTypeChanged(OrderTypeButtonSelector orderTypeButtonSelector, OrderTypeButtonSelector.ActivationButtonType activationButtonType) {
        }

        @Override
        public void onPriceTypeChanged(OrderTypeButtonSelector orderTypeButtonSelector, PriceType priceType) {
            // The type is read back from the selector rather than from the priceType argument.
            final PriceType type = mViews.triggerOrderPriceTypeButtonSelector.getSelectedPriceType();

            Market market = getMarket();

            // Limit-like types show only the limit stepper. A price is seeded only when the limit
            // stepper was hidden, so a visible limit keeps its value.
            if (type.equals(PriceType.Limit) || type.equals(PriceType.MarketIfTouched) || type.equals(PriceType.Hit) || type.equals(PriceType.Join)) {

                int bid_offers = 0;
                if (getTriggerOrderLimitPrice() == null) {

                    // The stop price, if visible, becomes the limit. Otherwise the limit comes
                    // from market data: a Buy takes the best bid minus 5 increments, so a bid at
                    // 1000 increments gives 995, and a Sell takes the best offer plus 5. With no
                    // data the limit is 0.
                    Price limitPrice = getTriggerOrderStopPrice();
                    if (limitPrice != null) {
                        mViews.triggerOrderLimitPriceStepper.setValue(limitPrice.toIncrements(market).intValue());
                    } else {
                        MarketDataSnapshot marketData = null;
                        T4Service service = mServiceConnect.getService();
                        if (service != null) {
                            if (market != null)
                                marketData = service.host.getMarketData().getMarketDataSnapshot(market.getMarketID());
                        }

                        int incrementsLimit = 0;
                        if (marketData != null) {

                            if (getBuySell().equals(BuySell.Buy)) {
                                bid_offers = 1;
                                Price bid_price =  marketData.BestBid().Price;
                                // With no bid price the multiplier drops to 0, and the result
                                // falls back to 0 anyway.
                                if (bid_price == null)
                                    bid_offers = 0;
                                incrementsLimit = (bid_price != null) ? bid_price.toIncrements(market).intValue() - (bid_offers * 5) : 0;
                            } else {

                                bid_offers = 1;
                                Price offer_price =  marketData.BestOffer().Price;
                                if (offer_price == null)
                                    bid_offers =0;
                                incrementsLimit = (offer_price != null) ? offer_price.toIncrements(market).intValue() + (bid_offers * 5) : 0;
                            }
                        }
                        mViews.triggerOrderLimitPriceStepper.setValue(incrementsLimit);
                    }
                }
                // Hiding the stop stepper makes getTriggerOrderStopPrice return null for these
                // types.
                mViews.triggerOrderLimitPriceStepper.setVisibility(View.VISIBLE);
                mViews.triggerOrderStopPriceStepper.setVisibility(View.GONE);
            } else if (type.equals(PriceType.StopLimit) || type.equals(PriceType.StopMarket) || type.equals(PriceType.StopSameLimit)) {

                // Stop types seed a stop price only when the stop stepper was hidden. The visible
                // limit price is used first. Otherwise a Buy takes the best offer plus 5
                // increments and a Sell takes the best bid minus 5, so a bid at 2000 increments
                // gives 1995. With no data it falls back to Price.Zero.
                int bid_offers = 0;
                if (getTriggerOrderStopPrice() == null) {

                    Price stopPrice = getTriggerOrderLimitPrice();
                    if (stopPrice == null) {
                        MarketDataSnapshot marketData = null;
                        T4Service service = mServiceConnect.getService();
                        if (service != null) {
                            if (market != null)
                                marketData = service.host.getMarketData().getMarketDataSnapshot(market.getMarketID());
                        }

                        if (marketData != null) {
                            if (getBuySell().equals(BuySell.Buy)) {
                                bid_offers = 1;
                                Price offer_price =  marketData.BestOffer().Price;
                                if (offer_price == null)
                                    bid_offers =0;
                                stopPrice = (offer_price != null) ? offer_price.addIncrements(market, bid_offers * 5) : Price.Zero;
                            } else {

                                bid_offers = 1;
                                Price bid_price =  marketData.BestBid().Price;
                                if (bid_price == null)
                                    bid_offers = 0;
                                stopPrice = (bid_price != null) ? bid_price.addIncrements(market, -(bid_offers * 5)) : Price.Zero;
                            }
                        } else {
                            stopPrice = Price.Zero;
                        }
                    }

                    // For StopLimit the freshly seeded stop is also copied into the limit, so both
                    // start equal.
                    mViews.triggerOrderStopPriceStepper.setValue(stopPrice.toIncrements(market).intValue());

                    if (type.equals(PriceType.StopLimit)) { // Set Limit = Stop
                        mViews.triggerOrderLimitPriceStepper.setValue(stopPrice.toIncrements(market).intValue());
                    }
                }

                // Only StopLimit keeps the limit stepper visible alongside the stop stepper.
                if (!type.equals(PriceType.StopLimit))
                    mViews.triggerOrderLimitPriceStepper.setVisibility(View.GONE);
                else
                    mViews.triggerOrderLimitPriceStepper.setVisibility(View.VISIBLE);

                mViews.triggerOrderStopPriceStepper.setVisibility(View.VISIBLE);
            } else if (type.equals(PriceType.Market)) {
                // Market hides both steppers, so the trigger is sent with no limit and no stop
                // price.
                mViews.triggerOrderLimitPriceStepper.setVisibility(View.GONE);
                mViews.triggerOrderStopPriceStepper.setVisibility(View.GONE);
            }
        }

        @Override
        public void onOrderLinkButtonTypeChanged(OrderTypeButtonSelector orderTypeButtonSelector, OrderTypeButtonSelector.OrderLinkButtonType orderLinkButtonType) {
        }

        @Override
        public boolean isPriceTypeVisible(PriceType priceType) {
            // The trigger selector offers Limit, any stop type and MarketIfTouched.
            if (priceType.equals(PriceType.Limit) || priceType.isStop() || priceType.equals(PriceType.MarketIfTouched))
                return true;
            else
                return false;
        }

        @Override
        public boolean areActivationTypesEnabled() {
            return true;
        }

        @Override
        public boolean areOCOTypesEnabled() {
            return true;
        }
    };


    private OrderTypeButtonSelector.Listener mStopOrderStopTypeButtonSelectorListener = new OrderTypeButtonSelector.Listener() {
        @Override
        public void onActivationButtonTypeChanged(OrderTypeButtonSelector orderTypeButtonSelector, OrderTypeButtonSelector.ActivationButtonType activationButtonType) {
        }

        @Override
        public void onPriceTypeChanged(OrderTypeButtonSelector orderTypeButtonSelector, PriceType priceType) {
            // Choosing StopLimit copies the current stop value into the limit each time, replacing
            // any earlier limit. Any other stop type hides the limit stepper.
            if (mViews.stopOrderStopTypeButtonSelector.getSelectedPriceType().equals(PriceType.StopLimit))
            {
                int stopValue = mViews.stopOrderStopPriceStepper.getValue();
                mViews.stopOrderLimitPriceStepper.setValue(stopValue);

                mViews.stopOrderLimitPriceStepper.setVisibility(View.VISIBLE);
            } else {
                mViews.stopOrderLimitPriceStepper.setVisibility(View.GONE);
            }
        }

        @Override
        public void onOrderLinkButtonTypeChanged(OrderTypeButtonSelector orderTypeButtonSelector, OrderTypeButtonSelector.OrderLinkButtonType orderLinkButtonType) {
        }

        @Override
        public boolean isPriceTypeVisible(PriceType priceType) {
            // The stop leg selector offers only stop types.
            return priceType.isStop();
        }

        @Override
        public boolean areActivationTypesEnabled() {
            return true;
        }

        @Override
        public boolean areOCOTypesEnabled() {
            return true;
        }
    };


    /**
     * New-order mode takes the trigger action's market and revise mode takes OrderRevise.Market.
     * With neither set the result is null, so every price getter returns null and
     * setPricePickerRanges does nothing.
     */
    private Market getMarket() {
        Market market = null;
        if (mOrderSubmit != null)
            market = mOrderSubmit.get(0).Market;
        else if (mOrderRevise != null)
            market = mOrderRevise.Market;

        return market;
    }


    RadioGroup.OnCheckedChangeListener buySellOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            // Recolours and relabels the panes in both modes: the trigger takes the chosen side
            // and both legs take the opposite side.
            BuySell buySellTrigger = getBuySell();
            if (buySellTrigger.equals(BuySell.Buy)) {
                mViews.triggerOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);
                mViews.limitOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);
                mViews.stopOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);

                mViews.triggerOrderDescriptionTextView.setText(R.string.orderticket_buy_trigger);
                mViews.limitOrderDescriptionTextView.setText(R.string.orderticket_sell_limit);
                mViews.stopOrderDescriptionTextView.setText(R.string.orderticket_sell_stop);
            } else {
                mViews.triggerOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);
                mViews.limitOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);
                mViews.stopOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);

                mViews.triggerOrderDescriptionTextView.setText(R.string.orderticket_sell_trigger);
                mViews.limitOrderDescriptionTextView.setText(R.string.orderticket_buy_limit);
                mViews.stopOrderDescriptionTextView.setText(R.string.orderticket_buy_stop);
            }

            // Prices are reseeded only in new-order mode; in revise mode the side cannot change.
            if (mOrderSubmit != null) {
                MarketDataSnapshot snapshot = null;

                Market market = getMarket();

                T4Service service = mServiceConnect.getService();
                if (service != null)
                    if (market != null)
                        snapshot = service.host.getMarketData().getMarketDataSnapshot(market.getMarketID());

                // Default distances are 5 increments: from the best price for the trigger, and as
                // the signed value of each leg.
                int offset = 5;
                int offsetLimit = 5;
                int offsetStop = 5;

                // Without a snapshot, no range or price changes here except the stop leg's limit
                // copy at the end.
                if (snapshot != null) {
                    // The ranges are recomputed for the new side before the signed leg values are
                    // set.
                    setPricePickerRanges();
                    // These best prices include implied prices, unlike the trigger price-type
                    // listener, which uses BestBid and BestOffer.
                    Price bestBidPrice = snapshot.BestBidWithImplied().Price;
                    Price bestOfferPrice = snapshot.BestOfferWithImplied().Price;

                    if (buySellTrigger.equals(BuySell.Buy)) {
                        // For a Buy with a bid at 1000 increments, the trigger limit and stop both
                        // become 995, the limit leg +5 and the stop leg -5. Without a bid, the
                        // trigger gets 5 and the legs +5 and -5.
                        if (bestBidPrice != null) {
                            mViews.triggerOrderLimitPriceStepper.setValue(bestBidPrice.toIncrements(market).intValue() - offsetLimit);
                            mViews.triggerOrderStopPriceStepper.setValue(bestBidPrice.toIncrements(market).intValue() - offsetStop);
                            mViews.limitOrderLimitPriceStepper.setValue(offset);
                            mViews.stopOrderStopPriceStepper.setValue(-offset);
                        } else {
                            mViews.triggerOrderLimitPriceStepper.setValue(offset);
                            mViews.triggerOrderStopPriceStepper.setValue(offset);
                            mViews.limitOrderLimitPriceStepper.setValue(offset);
                            mViews.stopOrderStopPriceStepper.setValue(-offset);
                        }



                    } else {
                        // For a Sell with an offer at 1000 increments, the trigger limit and stop
                        // become 1005, the limit leg -5 and the stop leg +5. Without an offer, the
                        // trigger gets -5.
                        if (bestOfferPrice != null) {
                            mViews.triggerOrderLimitPriceStepper.setValue(bestOfferPrice.toIncrements(market).intValue() +  offsetLimit);
                            mViews.triggerOrderStopPriceStepper.setValue(bestOfferPrice.toIncrements(market).intValue() +  offsetStop);
                            mViews.limitOrderLimitPriceStepper.setValue(-offset);
                            mViews.stopOrderStopPriceStepper.setValue(offset);
                        } else {
                            mViews.triggerOrderLimitPriceStepper.setValue(-offset);
                            mViews.triggerOrderStopPriceStepper.setValue(-offset);
                            mViews.limitOrderLimitPriceStepper.setValue(-offset);
                            mViews.stopOrderStopPriceStepper.setValue(offset);
                        }
                    }
                }

                // The stop leg's limit always follows its stop value after a side change, whether
                // or not a snapshot was found.
                mViews.stopOrderLimitPriceStepper.setValue(mViews.stopOrderStopPriceStepper.getValue());
            }
        }
    };


    private BuySell getBuySell() {
        BuySell buySell;
        // Anything but the buy button, including no selection, counts as Sell.
        int checkedRadioID = mViews.buySellRadioGroup.getCheckedRadioButtonId();
        if (checkedRadioID == R.id.buy_radiobutton)
            buySell = BuySell.Buy;
        else
            buySell = BuySell.Sell;
        return buySell;
    }


    // Trigger Order Getters

    private TimeType getOrderSubmitTimeType() {
        // Only two time types come out of the ticket: GoodTillCancelled when the toggle is on,
        // otherwise Normal.
        return mViews.gtcToggleButton.isChecked()? TimeType.GoodTillCancelled : TimeType.Normal;
    }


    private PriceType getTriggerOrderPriceType()
    {
        return mViews.triggerOrderPriceTypeButtonSelector.getSelectedPriceType();
    }


    /**
     * Returns null when the stepper is hidden or no market is known; otherwise the stepper's
     * increments become a Price in that market. The other price getters follow the same rule.
     */
    private Price getTriggerOrderTrailDistance() {
        Price trailingPrice = null;
        Market market = getMarket();
        if ((mViews.triggerOrderTrailDistanceStepper.getVisibility() == View.VISIBLE) && (market != null))
            trailingPrice = Price.fromIncrements(market, mViews.triggerOrderTrailDistanceStepper.getValue());
        return trailingPrice;
    }


    /**
     * Null while the limit stepper is hidden, for example for a StopMarket or Market trigger.
     */
    private Price getTriggerOrderLimitPrice() {
        Price limitPrice = null;
        Market market = getMarket();
        if ((mViews.triggerOrderLimitPriceStepper.getVisibility() == View.VISIBLE) && (market != null))
            limitPrice = Price.fromIncrements(market, mViews.triggerOrderLimitPriceStepper.getValue());
        return limitPrice;
    }


    /**
     * Null while the stop stepper is hidden, for example for a Limit or MarketIfTouched trigger.
     */
    private Price getTriggerOrderStopPrice() {
        Price stopPrice = null;
        Market market = getMarket();

        if ((mViews.triggerOrderStopPriceStepper.getVisibility() == View.VISIBLE) && (market != null))
            stopPrice = Price.fromIncrements(market, mViews.triggerOrderStopPriceStepper.getValue());
        return stopPrice;
    }


    // Limit Order Getters

    private PriceType getLimitOrderPriceType() {
        // The limit leg is either MarketIfTouched or Limit, chosen by the MIT toggle alone.
        return mViews.limitOrderMITToggleButton.isChecked() ? PriceType.MarketIfTouched : PriceType.Limit;
    }


    /**
     * The limit leg's stepper is never hidden by this class, so this returns null only when no
     * market is known.
     */
    private Price getLimitOrderLimitPrice() {
        Price limitPrice = null;
        Market market = getMarket();
        if ((mViews.limitOrderLimitPriceStepper.getVisibility() == View.VISIBLE) && (market != null))
            limitPrice = Price.fromIncrements(market, mViews.limitOrderLimitPriceStepper.getValue());
        return limitPrice;
    }


    // Stop Order Getters

    private Price getStopOrderStopPrice() {
        // The stop leg's stop stepper is shown by both setup paths, so in practice null here means
        // no market.
        Price stopPrice = null;
        Market market = getMarket();
        if ((mViews.stopOrderStopPriceStepper.getVisibility() == View.VISIBLE) && (market != null))
            stopPrice = Price.fromIncrements(market, mViews.stopOrderStopPriceStepper.getValue());
        return stopPrice;
    }


    /**
     * Null whenever the stop type hides the limit stepper. getOrderSubmit and updateRevisionOrder
     * also call this only for StopLimit.
     */
    private Price getStopOrderLimitPrice() {
        Price limitPrice = null;
        Market market = getMarket();
        if ((mViews.stopOrderLimitPriceStepper.getVisibility() == View.VISIBLE) && (market != null))
            limitPrice = Price.fromIncrements(market, mViews.stopOrderLimitPriceStepper.getValue());
        return limitPrice;
    }


    /**
     * Null unless the stop leg's trailing toggle has shown its stepper.
     */
    private Price getStopOrderTrailDistance() {
        Price trailingPrice = null;
        Market market = getMarket();
        if ((mViews.stopOrderTrailDistanceStepper.getVisibility() == View.VISIBLE) && (market != null))
            trailingPrice = Price.fromIncrements(market, mViews.stopOrderTrailDistanceStepper.getValue());

        return trailingPrice;
    }


    private PriceType getStopOrderStopPriceType()
    {
        // Read by getOrderSubmit and updateRevisionOrder to decide whether the stop leg carries a
        // limit price.
        return mViews.stopOrderStopTypeButtonSelector.getSelectedPriceType();
    }
}
