/*
 * Shows an editable order ticket inside a card, either for a new order (the first action of an
 * OrderSubmit) or for one revision out of an OrderRevise. displayOrderSubmit and
 * displayOrderRevise store the request, clear the other mode's fields and call setupOrderTicket,
 * which fills the controls only when IServiceConnect returns a service. getOrderSubmit and
 * updateRevisionOrder read the controls back into the stored objects. Price steppers hold whole
 * counts of market price increments, converted with Price.fromIncrements and toIncrements and
 * shown through a shared formatter. Hidden price steppers read back as null prices, and the pull
 * switch dims the ticket and locks the editing controls.
 */
package com.mitetia.t4android.orderticket;

import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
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
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.OrderSourceMethod;
import com.mitetia.definitions.OrderType;
import com.mitetia.definitions.PriceType;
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

/**
 * Card view that builds its layout once in the constructor and then can be refilled many times by
 * the display methods; all state lives in the stored request objects and the controls in mViews.
 */
public class OrderTicketView extends CardView implements com.mitetia.t4android.orderticket.IOrderTicketView {

    public static final String TAG = "OrderTicketView";

    /**
     * Inclusive bounds given to both the volume and the max show steppers in setupView.
     */
    public static final int MAX_VOLUME = 100000;
    public static final int MIN_VOLUME = 0;

    /**
     * Request codes sent with displayVolumeDialog; onVolumePickerResult matches them to decide
     * which stepper receives the picked number.
     */
    private static final int VOLUME_DIALOG_REQUEST_CODE = 1;
    private static final int MAXSHOW_DIALOG_REQUEST_CODE = 2;

    /**
     * Gives access to the T4Service, opens the volume dialogs and is told when the pull switch is
     * turned off.
     */
    private final IServiceConnect mServiceConnect;

    private final Views mViews = new Views();

    /**
     * In submit mode mOrderSubmit and mOrderSubmitAction are set and mOrderRevise is null; in
     * revise mode it is the reverse, because each display method clears the other mode's fields.
     */
    private OrderSubmit mOrderSubmit = null;
    private OrderSubmitAction mOrderSubmitAction = null;
    private OrderRevise mOrderRevise = null;
    /**
     * Index into mOrderRevise.Revisions of the revision being edited; only displayOrderRevise sets
     * it.
     */
    private int mOrderIndex;

    /**
     * Holder for the inflated child views, filled once by setupView and used by every other
     * method.
     */
    private class Views {
        ViewGroup rootView;
        View containerView;
        TextView submitTimeTextView;      

        RadioGroup buySellRadioGroup;
        RadioButton buyRadioButton;
        RadioButton sellRadioButton;
        ToggleButton mxToggleButton;
        ToggleButton trailingToggleButton;
        ToggleButton gtcToggleButton;
        TextStepper volumeStepper;
        TextStepper maxShowStepper;
        TextStepper limitPriceStepper;
        TextStepper stopPriceStepper;
        TextStepper trailDistanceStepper;
        OrderTypeButtonSelector priceTypeButtonSelector;
        OrderTypeButtonSelector orderLinkButtonSelector;
        OrderTypeButtonSelector activationTypeButtonSelector;

        TextView validationMessages;

        Switch pullOrderSwitch;
    }

    /**
     * The layout is inflated and wired here, but the controls stay unfilled until a display method
     * is called.
     */
    public OrderTicketView(Context context, IServiceConnect serviceConnect) {
        super(context);
        mServiceConnect = serviceConnect;
        setupView(context);
    }

    @Override
    public void displayOrderSubmit(OrderSubmit orderSubmit) {

        // Only the first action is shown and edited; getOrderSubmit later writes its result back
        // into slot 0.
        mOrderSubmit = orderSubmit;
        mOrderSubmitAction = orderSubmit.get(0);
        // Clearing the revision makes getMarket and getRevisionOrderID take their submit branch.
        mOrderRevise = null;

        setupOrderTicket();
    }

    /**
     * The index is not checked here; displayCurrentOrderRevision checks it and logs when it is out
     * of range.
     */
    @Override
    public void displayOrderRevise(OrderRevise orderRevise, int orderIndex) {
        mOrderSubmit = null;
        mOrderSubmitAction = null;
        mOrderRevise = orderRevise;
        mOrderIndex = orderIndex;

        setupOrderTicket();
    }

    @Override
    public OrderSubmit getOrderSubmit() {
        // Needs a prior displayOrderSubmit, since the account ID and market come from the stored
        // action and in revise mode that field is null.
        BuySell buySell = getBuySell();
        PriceType priceType = getOrderSubmitPriceType();
        TimeType timeType = getOrderSubmitTimeType();
        Integer volume = mViews.volumeStepper.getValue();
        // A max show of 0 is sent when the MX toggle is off, whatever number the hidden stepper
        // still holds.
        Integer maxShow = mViews.mxToggleButton.isChecked() ?
                mViews.maxShowStepper.getValue() : 0;
        // Each price is null when its stepper is hidden, so the selected price type decides which
        // prices the action carries; for StopMarket only the stop price is set.
        Price limitPrice = getLimitPrice();
        Price stopPrice = getStopPrice();
        Price trailPrice = getTrailDistance();

        // A fresh action is built from the controls each call rather than changing the stored one.
        OrderSubmitAction orderSubmitAction = new OrderSubmitAction(
                mOrderSubmitAction.AccountID,
                mOrderSubmitAction.getMarket(), buySell, priceType, timeType, volume, maxShow,
                limitPrice, stopPrice, trailPrice);

        // Both the action and the whole submit are marked as coming from the order ticket.
        orderSubmitAction.Method = OrderSourceMethod.OrderTicket;

        // The stored OrderSubmit is changed in place and the same instance returned, so any other
        // holder of it sees the new first action.
        mOrderSubmit.replace(orderSubmitAction, 0);
        mOrderSubmit.Method = OrderSourceMethod.OrderTicket;

        return mOrderSubmit;
    }

    /**
     * Take New Order values from screen and assign into OrderRevise e.g. new volume, new price, etc.
     */
    @Override
    public void updateRevisionOrder() {

        // Reads the controls the same way getOrderSubmit does, but writes into the revision at
        // mOrderIndex.
        Integer volume = mViews.volumeStepper.getValue();
        Integer maxShow = mViews.mxToggleButton.isChecked() ?
                mViews.maxShowStepper.getValue() : 0;
        Price limitPrice = getLimitPrice();
        Price stopPrice = getStopPrice();
        Price trailPrice = getTrailDistance();

        // Uses mOrderIndex directly, with no range check like the one in
        // displayCurrentOrderRevision.
        OrderRevise.Revision orderUpdate = mOrderRevise.Revisions.get(mOrderIndex);

        // The stepper's number replaces NewVolume.
        orderUpdate.NewVolume = volume;

        // NewMaxShow is written only when it already holds a value; when it is null it stays null
        // and the MX controls are not used.
        if (orderUpdate.NewMaxShow == null)
            orderUpdate.NewMaxShow = null;
        else
            orderUpdate.NewMaxShow = maxShow;

        // Hidden steppers give null here, as in getOrderSubmit.
        orderUpdate.NewLimitPrice = limitPrice;
        orderUpdate.NewStopPrice = stopPrice;
        orderUpdate.NewTrailPrice = trailPrice;

        // The revision records whether the order is to be pulled, taken from the pull switch.
        orderUpdate.PullOrder = mViews.pullOrderSwitch.isChecked();

        // When the live order has a trail price but the trail stepper is hidden, the revision gets
        // an explicit Price.Zero instead of null.
        if (orderUpdate.Order.getTrailPrice() != null
                && orderUpdate.NewTrailPrice == null)
            orderUpdate.NewTrailPrice = Price.Zero;
    }

    /**
     * Request codes other than the two known ones are ignored.
     */
    @Override
    public void onVolumePickerResult(int requestCode, int value) {

        switch (requestCode) {

            case VOLUME_DIALOG_REQUEST_CODE:
                mViews.volumeStepper.setValue(value);
                break;

            case MAXSHOW_DIALOG_REQUEST_CODE:
                mViews.maxShowStepper.setValue(value);
                break;
        }
    }

    /**
     * Sets the pull switch from outside without running its listener, so turning it off here does
     * not call onOrderPullStateChancelled; setPullState is called directly instead, then the
     * listener is attached again.
     */
    @Override
    public void onPullAllToggled(boolean pullstate) {

        mViews.pullOrderSwitch.setOnCheckedChangeListener(null);
        mViews.pullOrderSwitch.setChecked(pullstate);
        setPullState();
        mViews.pullOrderSwitch.setOnCheckedChangeListener(pullButtonCheckedChangedHanlder);
    }

    // Private Methods:

    private void setupView(Context context) {
        // The card background is cleared so only the inflated layout is drawn.
        setBackgroundColor(Color.TRANSPARENT);

        LayoutInflater orderTicketInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, inflate adds the layout to this card and returns the card
        // itself, so rootView is this view.
        View v = orderTicketInflater.inflate(R.layout.fragment_orderticket, this, true);

        mViews.rootView = (ViewGroup) v;
        mViews.containerView = v.findViewById(R.id.orderticket_container_view);
        mViews.submitTimeTextView = v.findViewById(R.id.orderticket_submit_time_textview);
        mViews.buySellRadioGroup = v.findViewById(R.id.orderticket_buy_sell_radiogroup);
        mViews.buyRadioButton = v.findViewById(R.id.orderticket_buy_radiobutton);
        mViews.sellRadioButton = v.findViewById(R.id.orderticket_sell_radiobutton);
        mViews.volumeStepper = v.findViewById(R.id.orderticket_volume_stepper);
        mViews.maxShowStepper = v.findViewById(R.id.orderticket_mx_stepper);
        mViews.mxToggleButton = v.findViewById(R.id.orderticket_mx_toggle);
        mViews.trailingToggleButton = v.findViewById(R.id.orderticket_trailing_toggle);
        mViews.gtcToggleButton = v.findViewById(R.id.orderticket_gtc_toggle);
        mViews.priceTypeButtonSelector = v.findViewById(R.id.orderticket_price_type_selector);
        mViews.orderLinkButtonSelector = v.findViewById(R.id.orderticket_link_type_selector);
        mViews.activationTypeButtonSelector = v.findViewById(R.id.orderticket_activation_selector);
        mViews.limitPriceStepper = v.findViewById(R.id.orderticket_limit_price_stepper);
        mViews.stopPriceStepper = v.findViewById(R.id.orderticket_stop_price_stepper);
        mViews.trailDistanceStepper = v.findViewById(R.id.orderticket_trail_distance_stepper);
        mViews.validationMessages = v.findViewById(R.id.orderticket_validation_msgs_textview);
        mViews.pullOrderSwitch = v.findViewById(R.id.orderticket_pull_togglebutton);

        // Setup views:

        View.OnClickListener disableClicks = view -> {
        };

        mViews.buyRadioButton.setOnClickListener(disableClicks);
        mViews.sellRadioButton.setOnClickListener(disableClicks);

        mViews.mxToggleButton.setOnClickListener(disableClicks);
        mViews.mxToggleButton.setOnCheckedChangeListener(mxCheckedChanged);
        mViews.trailingToggleButton.setOnClickListener(disableClicks);
        mViews.trailingToggleButton.setOnCheckedChangeListener(trailingCheckedChanged);
        mViews.gtcToggleButton.setOnClickListener(disableClicks);

        // All three selectors share one listener, which consults the current market and
        // selections.
        mViews.priceTypeButtonSelector.setListener(mOrderTypeButtonSelectorListener);

        mViews.orderLinkButtonSelector.setListener(mOrderTypeButtonSelectorListener);
        mViews.activationTypeButtonSelector.setListener(mOrderTypeButtonSelectorListener);

        // Hide default views.
        mViews.maxShowStepper.setVisibility(View.GONE);
      
        // Set min/max values:
        mViews.volumeStepper.setRange(MIN_VOLUME, MAX_VOLUME, 1);
        // Volume and max show both range from MIN_VOLUME to MAX_VOLUME in steps of 1.
        mViews.maxShowStepper.setRange(MIN_VOLUME, MAX_VOLUME, 1);
        // Price steppers accept any int, including negative tick counts; the trail distance
        // stepper gets no range here.
        mViews.limitPriceStepper.setRange(Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
        mViews.stopPriceStepper.setRange(Integer.MIN_VALUE, Integer.MAX_VALUE, 1);

        // Register handlers for Buy/Sell and Pull Order:
        mViews.buySellRadioGroup.setOnCheckedChangeListener(buySellOnCheckedChangeListener);
        // Turning the pull switch on or off by hand goes through pullButtonCheckedChangedHanlder.
        mViews.pullOrderSwitch.setOnCheckedChangeListener(pullButtonCheckedChangedHanlder);

        // Tapping the volume text opens a dialog seeded with the current number; the result comes
        // back through onVolumePickerResult with VOLUME_DIALOG_REQUEST_CODE.
        mViews.volumeStepper.setListener(new TextStepper.StepperListener() {
            @Override
            public void onClicked(TextStepper stepper) {
                int currentValue = mViews.volumeStepper.getValue();
                // In submit mode getRevisionOrderID gives an empty ID.
                mServiceConnect.displayVolumeDialog(
                        R.string.contract_volume_dialog_title, VOLUME_DIALOG_REQUEST_CODE,
                        getRevisionOrderID(), currentValue);
            }

            @Override
            public void onValueChanged(TextStepper stepper, int oldValue, int newValue) {

            }
        });

        // Same flow as the volume stepper, but with the max show title and
        // MAXSHOW_DIALOG_REQUEST_CODE.
        mViews.maxShowStepper.setListener(new TextStepper.StepperListener() {
            @Override
            public void onClicked(TextStepper stepper) {
                int currentValue = mViews.maxShowStepper.getValue();
                mServiceConnect.displayVolumeDialog(R.string.contract_max_show_dialog_title,
                        MAXSHOW_DIALOG_REQUEST_CODE,
                        getRevisionOrderID(), currentValue);
            }

            @Override
            public void onValueChanged(TextStepper stepper, int oldValue, int newValue) {

            }
        });

        // The link and activation selectors stay hidden; their change callbacks below do nothing.
        mViews.orderLinkButtonSelector.setVisibility(GONE);
        mViews.activationTypeButtonSelector.setVisibility(GONE);
    }

    /**
     * Fill in the ticket for the current order submit or revision.
     */
    private void setupOrderTicket() {
        // With no service the method does nothing and the controls keep whatever they showed
        // before.
        T4Service service = mServiceConnect.getService();

        if (service != null) {
            // The layout transition is removed while controls are filled so the many visibility
            // changes are not animated, and it is put back at the end.
            LayoutTransition transition = mViews.rootView.getLayoutTransition();
            mViews.rootView.setLayoutTransition(null);

            if (mOrderRevise != null) {
                Account account = service.host.getAccountData().getActiveAccount();
                // The lock on the account is held while the position's orders are read.
                synchronized (account) {

                    // Only an existing position is looked up; when there is none, orders stay
                    // unresolved and setupReviseTicket returns early.
                    Position position = account.getPosition(mOrderRevise.Market.getMarketID(), false);
                    if (position != null) {

                        // Fills in any missing Order on each revision and its linked revisions by
                        // looking up OrderID in the position; orders already set are kept.
                        for (OrderRevise.Revision orderRevision : mOrderRevise.Revisions) {
                            if (orderRevision.Order == null)
                                orderRevision.Order = position.getOrder(orderRevision.OrderID);

                            for (OrderRevise.Revision linked : orderRevision.LinkedOrders) {
                                if (linked.Order == null)
                                    linked.Order = position.getOrder(linked.OrderID);
                            }
                        }
                    }
                }

                // Revise mode is checked first; only when there is no revision is a submit action
                // shown.
                setupReviseTicket();
            } else if (mOrderSubmitAction != null) {
                setupNewOrderTicket();
            }

            mViews.rootView.setLayoutTransition(transition);
        }
    }

    /**
     * Set up controls for new order ticket
     */
    private void setupNewOrderTicket() {

        // A new order has no submit time, so that line is hidden.
        mViews.submitTimeTextView.setVisibility(GONE);

        // The formatter is installed before prices are set so they show in the market's price
        // format.
        setupPricePickers(mOrderSubmitAction.Market);

        if (mOrderSubmitAction.Side.equals(BuySell.Buy))
            mViews.buySellRadioGroup.check(R.id.orderticket_buy_radiobutton);
        else
            mViews.buySellRadioGroup.check(R.id.orderticket_sell_radiobutton);

        // Set Max Show/Display toggle button state.
        if (!getMarket().isOrderTypeSupported(OrderType.MaxShow)) {
            // When the market lacks MaxShow support, both MX controls are hidden and
            // getOrderSubmit sends 0 because the toggle stays off or keeps its old state.
            mViews.mxToggleButton.setVisibility(GONE);
            mViews.maxShowStepper.setVisibility(GONE);
        } else {
            mViews.mxToggleButton.setVisibility(VISIBLE);

            // For example, MaxShow 10 checks the toggle and shows 10 in a visible stepper; MaxShow
            // 0 unchecks it, zeroes the stepper and hides it.
            if (mOrderSubmitAction.MaxShow > 0) {

                mViews.mxToggleButton.setChecked(mOrderSubmitAction.MaxShow > 0);
                mViews.maxShowStepper.setValue(mOrderSubmitAction.MaxShow);
                mViews.maxShowStepper.setDeltaBaseValue(mOrderSubmitAction.getMaxShow());
                mViews.maxShowStepper.setVisibility(mViews.mxToggleButton.isChecked() ? VISIBLE : GONE);
            } else {
                mViews.mxToggleButton.setChecked(false);
                mViews.maxShowStepper.setValue(0);
                mViews.maxShowStepper.setDeltaBaseValue(0);
                mViews.maxShowStepper.setVisibility(GONE);
            }
        }

        // Checking the toggle first runs trailingCheckedChanged, which sets 0 and shows the
        // stepper; the next line then puts in the real trail distance. Without a trail price only
        // the stepper is hidden and the toggle keeps its state.
        if (mOrderSubmitAction.TrailPrice != null) {
            mViews.trailingToggleButton.setChecked(true);
            mViews.trailDistanceStepper.setValue(mOrderSubmitAction.TrailPrice.toIncrements(mOrderSubmitAction.Market).intValue());
            mViews.trailDistanceStepper.setVisibility(VISIBLE);
        } else {
            mViews.trailDistanceStepper.setVisibility(GONE);
        }

        // Set Good Till Cancelled/Normal (Day) toggle button state.
        if (mOrderSubmitAction.TimeType.equals(TimeType.GoodTillCancelled))
            mViews.gtcToggleButton.setChecked(true);
        else
            mViews.gtcToggleButton.setChecked(false);

        // Set Price Type button state:

        mViews.priceTypeButtonSelector.setSelectedPriceType(mOrderSubmitAction.PriceType_2);

        // These visibilities decide which prices getOrderSubmit returns: StopMarket gives a stop
        // only, StopLimit both, Market neither, and any other type a limit only.
        if (mOrderSubmitAction.PriceType_2.equals(PriceType.StopMarket)) {
            mViews.limitPriceStepper.setVisibility(GONE);
            mViews.stopPriceStepper.setVisibility(VISIBLE);
        } else if (mOrderSubmitAction.PriceType_2.equals(PriceType.StopLimit)) {
            mViews.limitPriceStepper.setVisibility(VISIBLE);
            mViews.stopPriceStepper.setVisibility(VISIBLE);
        } else if (mOrderSubmitAction.PriceType_2.equals(PriceType.Market)) {
            // Only the Market case also disables the limit stepper.
            mViews.limitPriceStepper.setEnabled(false);
            mViews.limitPriceStepper.setVisibility(GONE);
            mViews.stopPriceStepper.setVisibility(GONE);
        } else {
            mViews.limitPriceStepper.setVisibility(VISIBLE);
            mViews.stopPriceStepper.setVisibility(GONE);
        }

        // Volume comes straight from the action with no delta base, unlike revise mode.
        mViews.volumeStepper.setValue(mOrderSubmitAction.Volume);

        if (mOrderSubmitAction.LimitPrice != null) {
            // The price is turned into a whole count of market increments, the unit all price
            // steppers hold.
            int pickerValue = mOrderSubmitAction.LimitPrice.toIncrements(mOrderSubmitAction.Market).intValue();

            Log.d(TAG, "setupNewOrderTicket(), LimitPrice: " + mOrderSubmitAction.LimitPrice + ", Picker Value: " + pickerValue);

            mViews.limitPriceStepper.setValue(pickerValue);
        }

        if (mOrderSubmitAction.StopPrice != null) {
            int pickerValue = mOrderSubmitAction.StopPrice.toIncrements(mOrderSubmitAction.Market).intValue();

            Log.d(TAG, "setupNewOrderTicket(), StopPrice: " + mOrderSubmitAction.StopPrice + ", Picker Value: " + pickerValue);

            mViews.stopPriceStepper.setValue(pickerValue);
        }

        // The pull switch applies only to revisions, so it is hidden for new orders.
        mViews.pullOrderSwitch.setVisibility(View.GONE);

        // Set Validation Messages state:
        mViews.validationMessages.setVisibility(View.GONE);
    }

    /**
     * Set up controls for revise order ticket
     */
    private void setupReviseTicket() {

        // A missing or empty revision is logged and leaves the controls as they were.
        if (mOrderRevise == null || mOrderRevise.Revisions.size() == 0) {
            Log.e(TAG, "setupReviseTicket(), OrderRevise not found.");
            return;
        }

        // If the first order could not be resolved in setupOrderTicket, the ticket is left
        // unfilled without a log entry.
        if (mOrderRevise.Revisions.get(0).Order == null)
            return;

        // Time type cannot be changed on a revision, so the GTC toggle stops taking clicks.
        mViews.gtcToggleButton.setOnClickListener(null);
        mViews.gtcToggleButton.setClickable(false);

        // Disable change of PriceType for Revise Ticket:
        mViews.priceTypeButtonSelector.setEnabled(false);

        // Same formatter setup as for new orders, bound to the revision's market.
        setupPricePickers(mOrderRevise.Market);

        displayCurrentOrderRevision();
    }

    private void displayCurrentOrderRevision() {

        // Only an index inside the revision list is shown; any other index is logged and the
        // controls are left as they were.
        if (this.mOrderIndex >= 0 && this.mOrderIndex < mOrderRevise.Revisions.size()) {
            OrderRevise.Revision orderUpdate = mOrderRevise.Revisions.get(this.mOrderIndex);

            mViews.submitTimeTextView.setVisibility(View.VISIBLE);
            // The pattern gives day, short month, year and a 12-hour time with milliseconds and
            // AM/PM.
            mViews.submitTimeTextView.setText("Submitted " +
                    orderUpdate.Order.getLastUpdate().SubmitTime.toString("d MMM yyyy h:mm:ss.SSS a"));

            // Set Buy/Sell button state.
            if (orderUpdate.Order.getSide().equals(BuySell.Buy)) {
                // The opposite side's button is disabled so the side of a live order cannot be
                // changed.
                mViews.buySellRadioGroup.check(R.id.orderticket_buy_radiobutton);
                mViews.sellRadioButton.setEnabled(false);
            } else {
                mViews.buySellRadioGroup.check(R.id.orderticket_sell_radiobutton);
                mViews.buyRadioButton.setEnabled(false);
            }

            // Set Max Show/Display toggle button state.
            if (!getMarket().isOrderTypeSupported(OrderType.MaxShow)) {
                mViews.mxToggleButton.setVisibility(GONE);
                mViews.maxShowStepper.setVisibility(GONE);
            } else {
                mViews.mxToggleButton.setVisibility(VISIBLE);
                // NewMaxShow holds the pending value: 5 checks the toggle and shows 5, while 0
                // leaves it unchecked with the stepper hidden.
                if (orderUpdate.NewMaxShow != null) {

                    mViews.mxToggleButton.setChecked(orderUpdate.NewMaxShow > 0);
                    mViews.maxShowStepper.setValue(orderUpdate.NewMaxShow);
                    // The stepper's value is the new max show while its delta base is the order's
                    // current one.
                    mViews.maxShowStepper.setDeltaBaseValue(orderUpdate.Order.getMaxShow());
                    mViews.maxShowStepper.setVisibility(mViews.mxToggleButton.isChecked() ? VISIBLE : GONE);
                } else {
                    mViews.mxToggleButton.setChecked(false);
                    mViews.maxShowStepper.setValue(0);
                    mViews.maxShowStepper.setDeltaBaseValue(0);
                    mViews.maxShowStepper.setVisibility(GONE);
                }
            }

            // The trail stepper is shown only for orders with a nonzero trail price, and then
            // reads NewTrailPrice, which must be set for such orders.
            if (orderUpdate.Order.getTrailPrice() != null
                    && !orderUpdate.Order.getTrailPrice().equals(Price.Zero)) {
                mViews.trailingToggleButton.setChecked(true);
                mViews.trailDistanceStepper.setVisibility(VISIBLE);
                mViews.trailDistanceStepper.setValue(orderUpdate.NewTrailPrice.toIncrements(mOrderRevise.Market).intValue());
            } else {
                mViews.trailingToggleButton.setChecked(false);
                mViews.trailDistanceStepper.setVisibility(GONE);
            }

            // Set Good Till Cancelled/Normal toggle button state.
            if (orderUpdate.Order.getTimeType().equals(TimeType.GoodTillCancelled)) {
                // Only GTC orders show the toggle enabled and checked; others show it unchecked
                // and disabled.
                mViews.gtcToggleButton.setEnabled(true);
                mViews.gtcToggleButton.setChecked(true);
            } else {
                mViews.gtcToggleButton.setChecked(false);
                mViews.gtcToggleButton.setEnabled(false);
            }

            // Set Price Type button state:

            mViews.priceTypeButtonSelector.setSelectedPriceType(orderUpdate.Order.getPriceType());
            // The price type is fixed for a revision, so the selector is disabled again after
            // showing the order's type.
            mViews.priceTypeButtonSelector.setEnabled(false);

            // Same visibility rules as for a new order, so getLimitPrice and getStopPrice read
            // back only the prices that apply to this type.
            if (orderUpdate.Order.getPriceType().equals(PriceType.StopMarket)) {
                mViews.limitPriceStepper.setVisibility(GONE);
                mViews.stopPriceStepper.setVisibility(VISIBLE);
            } else if (orderUpdate.Order.getPriceType().equals(PriceType.StopLimit)) {

                mViews.limitPriceStepper.setVisibility(VISIBLE);
                mViews.stopPriceStepper.setVisibility(VISIBLE);
            } else if (orderUpdate.Order.getPriceType().equals(PriceType.Market)) {
                mViews.limitPriceStepper.setVisibility(GONE);
                mViews.stopPriceStepper.setVisibility(GONE);
            } else {
                mViews.limitPriceStepper.setVisibility(VISIBLE);
                mViews.stopPriceStepper.setVisibility(GONE);
            }

            // Value is the pending volume and delta base the order's current volume.
            mViews.volumeStepper.setValue(orderUpdate.NewVolume);
            mViews.volumeStepper.setDeltaBaseValue(orderUpdate.Order.getCurrentVolume());

            // Repeats the max show setup so the stepper holds 0 when there is no pending value.
            mViews.maxShowStepper.setValue(orderUpdate.NewMaxShow != null ? orderUpdate.NewMaxShow : 0);
            mViews.maxShowStepper.setDeltaBaseValue(orderUpdate.Order.getMaxShow());

            // Pending prices become stepper values, with the order's current prices as delta
            // bases; a null pending price leaves the stepper untouched.
            if (orderUpdate.NewLimitPrice != null) {
                mViews.limitPriceStepper.setValue(orderUpdate.NewLimitPrice.toIncrements(mOrderRevise.Market).intValue());
                mViews.limitPriceStepper.setDeltaBaseValue(orderUpdate.Order.getCurrentLimitPrice().toIncrements(mOrderRevise.Market).intValue());
            }

            if (orderUpdate.NewStopPrice != null) {
                mViews.stopPriceStepper.setValue(orderUpdate.NewStopPrice.toIncrements(mOrderRevise.Market).intValue());
                mViews.stopPriceStepper.setDeltaBaseValue(orderUpdate.Order.getCurrentStopPrice().toIncrements(mOrderRevise.Market).intValue());
            }

            mViews.pullOrderSwitch.setVisibility(View.VISIBLE);
            // setChecked runs the pull listener only if the state changes, so switching it off
            // here also calls onOrderPullStateChancelled.
            mViews.pullOrderSwitch.setChecked(orderUpdate.PullOrder);

            // Set Validation Messages state:
            mViews.validationMessages.setVisibility(GONE);
            // Applies the pull look even when setChecked did not change the state and so did not
            // run the listener.
            setPullState();
        } else {

            Log.e(TAG, "Invalid order record " + mOrderIndex + ", there are " + mOrderRevise.Revisions.size()
                    + " orders in the revision.");
        }
    }

    /**
     * When pulled, every field that edits volume, max show or prices is disabled and the container
     * drops to 40% opacity; side, GTC and price type are not touched.
     */
    private void setPullState() {
        boolean pull = mViews.pullOrderSwitch.isChecked();

        mViews.mxToggleButton.setEnabled(!pull);
        mViews.trailingToggleButton.setEnabled(!pull);
        mViews.volumeStepper.setEnabled(!pull);
        mViews.maxShowStepper.setEnabled(!pull);
        mViews.limitPriceStepper.setEnabled(!pull);
        mViews.stopPriceStepper.setEnabled(!pull);
        mViews.trailDistanceStepper.setEnabled(!pull);

        if (pull) {
            mViews.containerView.setAlpha(0.4f);
        } else {
            mViews.containerView.setAlpha(1.0f);
        }
    }

    /**
     * One formatter serves the limit, stop and trail steppers, mapping tick counts to display text
     * and back through PriceFormat for the given market.
     */
    private void setupPricePickers(final Market market) {
        TextStepper.Formatter formatter = new TextStepper.Formatter() {
            @Override
            public String toString(int value) {
                // With no market the number of increments is shown as a plain integer.
                if (market != null)
                    return PriceFormat.convertPriceToDisplayFormat(
                            Price.fromIncrements(market, value), market);
                else {
                    Log.d(TAG, "setupPricePickers().pricePickerFormatter.formatter.toString(), Not formatting " + value);
                    return Integer.toString(value);
                }
            }

            @Override
            public int fromString(String value) {
                // With a market, display text becomes a Price and then a count of increments.
                if (market != null)
                    return PriceFormat.displayToPrice(value, market).toIncrements(market).intValue();
                else {
                    Log.d(TAG, "setupPricePickers().limitPriceStepper.formatter.fromString(), Not parsing " + value);
                    // With no market, text is parsed with the default-locale NumberFormat; a parse
                    // failure gives 0 and decimals are cut by intValue, so "12.7" becomes 12.
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance();
                    formatter.setParseBigDecimal(true);
                    BigDecimal result = BigDecimal.ZERO;
                    try {
                        result = (BigDecimal) formatter.parseObject(value);
                    } catch (ParseException e) {
                        com.mitetia.Log.e(TAG, "displayToPrice(), Error: ", e);
                        result = BigDecimal.ZERO;
                    }
                    return result.intValue();
                }
            }
        };
        mViews.limitPriceStepper.setFormatter(formatter);
        mViews.stopPriceStepper.setFormatter(formatter);
        mViews.trailDistanceStepper.setFormatter(formatter);
    }

    /**
     * Gives the ID of the revision being edited, or an empty string in submit mode, for the volume
     * dialogs.
     */
    private String getRevisionOrderID() {
        if (mOrderRevise != null) {
            return mOrderRevise.Revisions.get(mOrderIndex).OrderID;
        }
        return "";
    }

    /**
     * The submit action's market is used first; null only when neither request has been set.
     */
    private Market getMarket() {
        if (mOrderSubmitAction != null)
            return mOrderSubmitAction.Market;
        else if (mOrderRevise != null)
            return mOrderRevise.Market;
        else
            return null;
    }

    /**
     * Anything other than the buy button being checked, including no button checked, counts as
     * Sell.
     */
    private BuySell getBuySell() {
        return this.mViews.buySellRadioGroup.getCheckedRadioButtonId() == R.id.orderticket_buy_radiobutton ?
                BuySell.Buy : BuySell.Sell;
    }

    /**
     * Visibility of the stepper decides whether there is a limit price; for example a visible
     * stepper at 402 with a market gives Price.fromIncrements(market, 402), and a hidden one gives
     * null.
     */
    private Price getLimitPrice() {
        final Market market = getMarket();

        if (this.mViews.limitPriceStepper.getVisibility() == View.VISIBLE && market != null) {
            return Price.fromIncrements(market, this.mViews.limitPriceStepper.getValue());
        }

        return null;
    }

    /**
     * Same rule as getLimitPrice, for the stop stepper.
     */
    private Price getStopPrice() {
        final Market market = getMarket();

        if (this.mViews.stopPriceStepper.getVisibility() == View.VISIBLE && market != null) {
            return Price.fromIncrements(market, this.mViews.stopPriceStepper.getValue());
        }

        return null;
    }

    /**
     * Same rule, for the trail distance stepper.
     */
    private Price getTrailDistance() {
        final Market market = getMarket();

        if (this.mViews.trailDistanceStepper.getVisibility() == View.VISIBLE && market != null) {
            return Price.fromIncrements(market, this.mViews.trailDistanceStepper.getValue());
        }

        return null;
    }

    private PriceType getOrderSubmitPriceType() {
        return this.mViews.priceTypeButtonSelector.getSelectedPriceType();
    }

    /**
     * A checked GTC toggle means GoodTillCancelled; otherwise the order is Normal.
     */
    private TimeType getOrderSubmitTimeType() {
        if (mViews.gtcToggleButton.isChecked())
            return TimeType.GoodTillCancelled;
        else
            return TimeType.Normal;
    }

    // Class Listeners:

    private CompoundButton.OnCheckedChangeListener pullButtonCheckedChangedHanlder = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            setPullState();

            if (!isChecked)
                mServiceConnect.onOrderPullStateChancelled();
        }
    };

    /**
     * Only shows or hides the max show stepper; its number is kept, and getOrderSubmit ignores it
     * while the toggle is off.
     */
    private CompoundButton.OnCheckedChangeListener mxCheckedChanged = (compoundButton, isChecked) -> {
        if (isChecked) {
            mViews.maxShowStepper.setVisibility(VISIBLE);
        } else {
            mViews.maxShowStepper.setVisibility(GONE);
        }
    };

    /**
     * getTrailDistance is null whenever the stepper is hidden, so showing it after it was hidden
     * always resets the distance to 0 first.
     */
    private CompoundButton.OnCheckedChangeListener trailingCheckedChanged = (compoundButton, isChecked) -> {
        if (isChecked) {
            if (getTrailDistance() == null) {
                mViews.trailDistanceStepper.setValue(0);
            }
            mViews.trailDistanceStepper.setVisibility(VISIBLE);
        } else {
            mViews.trailDistanceStepper.setVisibility(GONE);
        }
    };

    private OrderTypeButtonSelector.Listener mOrderTypeButtonSelectorListener = new OrderTypeButtonSelector.Listener() {
        @Override
        public boolean isPriceTypeVisible(PriceType priceType) {
            Market market = getMarket();
            if (priceType == PriceType.Market && market != null) {
                return market.isOrderTypeSupported(OrderType.Market);
            }
            return true;
        }

        @Override
        public boolean areOCOTypesEnabled() {
            // OCO link types are enabled unless Market is the selected price type.
            return mViews.priceTypeButtonSelector.getSelectedPriceType() != PriceType.Market;
        }

        @Override
        public boolean areActivationTypesEnabled() {
            // Activation types are enabled unless OCO is the selected link type.
            return mViews.orderLinkButtonSelector.getSelectedOrderLinkButtonType() != OrderTypeButtonSelector.OrderLinkButtonType.OCO;
        }

        @Override
        public void onPriceTypeChanged(OrderTypeButtonSelector selector, PriceType priceType) {
            // The selector's current type is read back instead of using the priceType parameter.
            PriceType newPriceType = getOrderSubmitPriceType();
            Market market = getMarket();
            if (newPriceType.equals(PriceType.Limit)
                    || newPriceType.equals(PriceType.MarketIfTouched)
                    || newPriceType.equals(PriceType.Hit)
                    || newPriceType.equals(PriceType.Join)) {
                // A limit price is seeded only when the limit stepper was hidden; a visible one
                // keeps its number.
                if (getLimitPrice() == null) {
                    // Set Limit Price to 5 Ticks on the appropriate side of the market.
                    int delta = 5;
                    // A visible stop price is copied into the limit stepper with no offset.
                    Price limitPrice = getStopPrice();
                    if (limitPrice != null) {
                        mViews.limitPriceStepper.setValue(limitPrice.toIncrements(market).intValue());
                    } else {
                        T4Service service = mServiceConnect.getService();
                        MarketDataSnapshot snapshot = null;
                        if (service != null && market != null) {
                            snapshot = service.host.getMarketData().getMarketDataSnapshot(market.getMarketID());
                        }
                        if (snapshot != null) {
                            // A buy is seeded 5 ticks under the best bid and a sell 5 ticks over
                            // the best offer; a best bid at 400 increments gives 395, and a
                            // missing best price gives 0.
                            if (getBuySell().equals(BuySell.Buy)) {
                                Price price = snapshot.BestBid().Price;
                                delta = price == null ? 0 : -delta;
                                mViews.limitPriceStepper.setValue(price == null ? 0 : price.toIncrements(market).intValue() + delta);
                            } else {
                                Price price = snapshot.BestOffer().Price;
                                delta = price == null ? 0 : delta;
                                mViews.limitPriceStepper.setValue(price == null ? 0 : price.toIncrements(market).intValue() + delta);
                            }
                        } else {
                            // Without a service, market or snapshot the limit starts at 0.
                            mViews.limitPriceStepper.setValue(0);
                        }
                    }
                }
                // The limit stepper stays disabled while the order is marked to be pulled.
                mViews.limitPriceStepper.setEnabled(!mViews.pullOrderSwitch.isChecked());
                mViews.limitPriceStepper.setVisibility(VISIBLE);
                mViews.stopPriceStepper.setVisibility(GONE);
            } else if (newPriceType.equals(PriceType.StopLimit)
                    || newPriceType.equals(PriceType.StopMarket)
                    || newPriceType.equals(PriceType.StopSameLimit)) {
                // A stop price is seeded only when the stop stepper was hidden.
                if (getStopPrice() == null) {
                    // Set Stop Price to 5 ticks on the appropriate side of the market.
                    int delta = 5;
                    // A visible limit price is reused as the stop with no offset.
                    Price stopPrice = getLimitPrice();
                    if (stopPrice == null) {
                        T4Service service = mServiceConnect.getService();
                        MarketDataSnapshot snapshot = null;
                        if (service != null && market != null) {
                            snapshot = service.host.getMarketData().getMarketDataSnapshot(market.getMarketID());
                        }
                        if (snapshot != null) {
                            // A buy stop goes 5 ticks over the best offer and a sell stop 5 ticks
                            // under the best bid; a best offer at 402 increments gives 407, and a
                            // missing price gives Price.Zero.
                            if (getBuySell().equals(BuySell.Buy)) {
                                Price price = snapshot.BestOffer().Price;
                                delta = price == null ? 0 : delta;
                                stopPrice = price;
                            } else {
                                Price price = snapshot.BestBid().Price;
                                delta = price == null ? 0 : -delta;
                                stopPrice = price;
                            }
                            stopPrice = stopPrice == null ? Price.Zero : stopPrice.addIncrements(market, delta);
                        } else {
                            stopPrice = Price.Zero;
                        }
                    }
                    mViews.stopPriceStepper.setValue(stopPrice.toIncrements(market).intValue());
                    // For StopLimit the limit stepper is seeded with the same tick count as the
                    // stop.
                    if (newPriceType.equals(PriceType.StopLimit)) {
                        mViews.limitPriceStepper.setValue(stopPrice.toIncrements(market).intValue());
                    }
                }
                // StopMarket and StopSameLimit carry no limit price, so the limit stepper is
                // hidden.
                if (!newPriceType.equals(PriceType.StopLimit)) {
                    mViews.limitPriceStepper.setVisibility(GONE);
                } else {
                    mViews.limitPriceStepper.setEnabled(!mViews.pullOrderSwitch.isChecked());
                    mViews.limitPriceStepper.setVisibility(VISIBLE);
                }
                mViews.stopPriceStepper.setVisibility(VISIBLE);
            } else if (newPriceType.equals(PriceType.Market)) {
                mViews.limitPriceStepper.setVisibility(GONE);
                mViews.stopPriceStepper.setVisibility(GONE);
            }
            // Market orders cannot trail, so the toggle is disabled and the stepper hidden while
            // the toggle keeps its state; other types enable it again and show the stepper if the
            // toggle is on, starting from 0 when it was hidden.
            if (newPriceType.equals(PriceType.Market)) {
                mViews.trailingToggleButton.setEnabled(false);
                mViews.trailDistanceStepper.setVisibility(GONE);
            } else {
                mViews.trailingToggleButton.setEnabled(true);
                if (mViews.trailingToggleButton.isChecked()) {
                    if (getTrailDistance() == null) {
                        mViews.trailDistanceStepper.setValue(0);
                    }
                    mViews.trailDistanceStepper.setVisibility(VISIBLE);
                }
            }
        }

        // Activation and link changes need no action while those selectors are hidden.
        @Override
        public void onActivationButtonTypeChanged(OrderTypeButtonSelector selector, OrderTypeButtonSelector.ActivationButtonType activationButtonType) {

        }

        @Override
        public void onOrderLinkButtonTypeChanged(OrderTypeButtonSelector selector, OrderTypeButtonSelector.OrderLinkButtonType orderLinkButtonType) {

        }
    };

    /**
     * Changes of side cause no action here; getBuySell reads the group directly when needed.
     */
    RadioGroup.OnCheckedChangeListener buySellOnCheckedChangeListener = (radioGroup, id) -> {

    };
}
