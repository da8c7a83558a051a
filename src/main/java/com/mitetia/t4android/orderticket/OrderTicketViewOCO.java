/*
 * Shows a linked one-cancels-other order ticket, a limit (or market-if-touched) leg plus a stop
 * leg, and turns the user's edits back into either a new two-leg OrderSubmit or revisions of an
 * existing linked pair. The host first hands over an order through displayOrderSubmit or
 * displayOrderRevise, which fill the widgets from that order. Later it reads the edits back
 * through getOrderSubmit or updateRevisionOrder. Every price stepper holds a whole number of
 * market price increments, and the private getters turn that number back into a Price only while
 * the stepper is visible. Widget listeners keep the legs consistent with each other: the side sets
 * the colours and seeds both prices around the market, the trailing toggle reveals the trail
 * distance, and the pull switch greys out the whole ticket.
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
 * Card view that holds the two OCO legs in one layout; it keeps either a new order or a revision,
 * never both, and all widget references live in mViews.
 */
public class OrderTicketViewOCO extends CardView implements IOrderTicketView {
	public static final String TAG = "OrderTicketViewOCO";
    /**
     * Request codes passed to the host's volume dialog, so that onVolumePickerResult can tell
     * whether the picked number belongs to the volume stepper or the max-show stepper.
     */
    private static final int VOLUME_DIALOG_REQUEST_CODE = 1;
	private static final int MAXSHOW_DIALOG_REQUEST_CODE = 2;
	private IServiceConnect mServiceConnect;
	/**
	 * Holder for every widget reference. setupView fills it once during construction, and all
	 * other methods read from it.
	 */
	private final Views mViews = new Views();

	/* Used only for new orders */
	private OrderSubmit mOrderSubmit = null;

	/* Used only for revised orders */
	private OrderRevise mOrderRevise = null;
	/**
	 * Index into mOrderRevise.Revisions of the revision being edited; its first linked revision is
	 * treated as the stop leg.
	 */
	private int mOrderIndex = 0;

	/**
	 * The view is inflated and wired in the constructor, but it shows no order until
	 * displayOrderSubmit or displayOrderRevise is called.
	 */
	public OrderTicketViewOCO(Context context, IServiceConnect serviceConnect) {
		super(context);
		mServiceConnect = serviceConnect;
		setupView(context);
	}

	/**
	 * Switches the ticket into new-order mode by clearing any revision, then refills every widget
	 * from slot 0 (limit leg) and slot 1 (stop leg).
	 */
	@Override
	public void displayOrderSubmit(OrderSubmit order) {
        mOrderSubmit = order;
        mOrderRevise = null;
		setupOrderTicket();
	}

	/**
	 * Switches into revise mode by clearing the new order, then loads the revision at orderIndex.
	 * Loading is skipped if the service is not connected yet.
	 */
	@Override
	public void displayOrderRevise(OrderRevise orders, int orderIndex) {
        mOrderSubmit = null;
        mOrderRevise = orders;
        mOrderIndex = orderIndex;
		setupOrderTicket();
	}

	/**
	 * Builds fresh actions for both legs from the widgets, keeping each old action's account and
	 * market, and writes them back into the OrderSubmit passed to displayOrderSubmit. It only
	 * works in new-order mode with at least two actions present, because mOrderSubmit is
	 * dereferenced without checks. Both legs share the same side, time type, volume and max show.
	 */
	@Override
	public OrderSubmit getOrderSubmit() {
		final OrderSubmitAction linkedOrderSubmitA = mOrderSubmit.get(0);
		final OrderSubmitAction linkedOrderSubmitB = mOrderSubmit.get(1);

		final BuySell buySell = getBuySell();
		final PriceType priceTypeA = getLimitOrderPriceType();
		final PriceType priceTypeB = getStopOrderStopPriceType();
		final TimeType timeType = getOrderSubmitTimeType();
		final int displayQuantity = mViews.volumeStepper.getValue();
		// A max show of 0 is sent whenever the MX toggle is off, whatever value the hidden stepper
		// still holds.
		final int maxShow = mViews.mxToggleButton.isChecked() ? mViews.maxShowStepper.getValue() : 0;
		final Price limitOrderLimitPrice = getLimitOrderLimitPrice();
		final Price stopOrderStopPrice = getStopOrderStopPrice();
		// The stop leg gets a limit price only when the StopLimit type is selected; for plain
		// stops it stays null.
		final Price stopOrderLimitPrice = priceTypeB.equals(PriceType.StopLimit) ? getStopOrderLimitPrice() : null;
		final Price trailDistance = getTrailDistance();

		// Limit leg: price type Limit or MarketIfTouched, only a limit price, and no stop price or
		// trail distance.
		final OrderSubmitAction linkedOrderSubmitANew = new OrderSubmitAction(
				linkedOrderSubmitA.AccountID, 
				linkedOrderSubmitA.getMarket(), buySell,
				priceTypeA, timeType, displayQuantity, maxShow,
				limitOrderLimitPrice, null, null);
		linkedOrderSubmitANew.Method = OrderSourceMethod.OrderTicket;

		// Stop leg: the selected stop type, the stop price, the optional stop-limit price and the
		// trail distance, which is null unless the trailing stepper is visible.
		final OrderSubmitAction linkedOrderSubmitBNew = new OrderSubmitAction(
				linkedOrderSubmitB.AccountID, 
				linkedOrderSubmitB.getMarket(), buySell,
				priceTypeB, timeType, displayQuantity, maxShow,
				stopOrderLimitPrice, stopOrderStopPrice, trailDistance);
		linkedOrderSubmitBNew.Method = OrderSourceMethod.OrderTicket;

		// The actions are replaced in place, so the caller gets back the same OrderSubmit object
		// it supplied, with its Method also set to OrderTicket.
		mOrderSubmit.replace(linkedOrderSubmitANew, 0);
		mOrderSubmit.replace(linkedOrderSubmitBNew, 1);
		mOrderSubmit.Method = OrderSourceMethod.OrderTicket;
		return mOrderSubmit;
	}

	/**
	 * Writes the widget values into the revision at mOrderIndex (the limit leg) and into its first
	 * linked revision (the stop leg). Nothing is sent from here. The time type and price types are
	 * not written, because revisions cannot change them.
	 */
	@Override
	public void updateRevisionOrder() {
		final Integer volume = mViews.volumeStepper.getValue();
		final Integer maxShow = mViews.mxToggleButton.isChecked() ? mViews.maxShowStepper.getValue() : 0;
		final PriceType priceTypeB = getStopOrderStopPriceType();
		final Price limitOrderLimitPrice = getLimitOrderLimitPrice();
		final Price stopOrderStopPrice = getStopOrderStopPrice();
		final Price stopOrderLimitPrice = priceTypeB.equals(PriceType.StopLimit) ? getStopOrderLimitPrice() : null;
		final Price trailDistance = getTrailDistance();

		final OrderRevise.Revision linkedOrderReviseA = mOrderRevise.Revisions.get(mOrderIndex);
		linkedOrderReviseA.NewVolume = volume;
		// A revision that started with no max show keeps null, so the max show is changed only
		// where one was already pending. Otherwise it becomes the stepper value, or 0 when the MX
		// toggle is off.
		linkedOrderReviseA.NewMaxShow = linkedOrderReviseA.NewMaxShow == null ? null : maxShow;
		linkedOrderReviseA.NewLimitPrice = limitOrderLimitPrice;
		linkedOrderReviseA.PullOrder = mViews.pullOrderSwitch.isChecked();

		// Assumes the limit revision has at least one linked revision; get(0) throws if
		// LinkedOrders is empty.
		final OrderRevise.Revision linkedOrderReviseB = linkedOrderReviseA.LinkedOrders.get(0);
		linkedOrderReviseB.NewVolume = volume;
		linkedOrderReviseB.NewMaxShow = linkedOrderReviseB.NewMaxShow == null ? null : maxShow;
		linkedOrderReviseB.NewStopPrice = stopOrderStopPrice;
		linkedOrderReviseB.NewLimitPrice = stopOrderLimitPrice;
		linkedOrderReviseB.NewTrailPrice = trailDistance;
		linkedOrderReviseB.PullOrder = mViews.pullOrderSwitch.isChecked();

		// If the live stop order trails but the trail stepper is hidden, so getTrailDistance gave
		// null, the revision carries Price.Zero rather than null for the trail.
		if (linkedOrderReviseB.Order.getTrailPrice() != null) {
			if(linkedOrderReviseB.NewTrailPrice == null) {
				linkedOrderReviseB.NewTrailPrice = Price.Zero;
			}
		}
	}

	/**
	 * Applies the number picked in the host's volume dialog to the stepper that opened it. Request
	 * codes that are not recognised are ignored.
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
	 * The listener is removed around setChecked, so an external "pull all" change does not call
	 * onOrderPullStateChancelled back on the host. setPullState is still called directly so that
	 * the fields grey out or come back.
	 */
	@Override
	public void onPullAllToggled(boolean pullOrder) {
		mViews.pullOrderSwitch.setOnCheckedChangeListener(null);
		mViews.pullOrderSwitch.setChecked(pullOrder);
		setPullState();
		mViews.pullOrderSwitch.setOnCheckedChangeListener(pullButtonCheckedChangedHanlder);
	}

	/**
	 * Inflates the OCO layout into this card, caches the widgets and attaches the listeners. It
	 * also sets the starting visibility: the max-show, stop-price, trail-distance and pull
	 * controls begin hidden until an order is loaded.
	 */
	private void setupView(Context context) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.fragment_orderticket_oco, this, true);

        mViews.rootView = (ViewGroup)rootView;
        mViews.containerView = rootView.findViewById(R.id.orderticket_container_view);
        mViews.submitTimeTextView = (TextView)rootView.findViewById(R.id.orderticket_submit_time_textview);
		mViews.buySellRadioGroup = (RadioGroup)rootView.findViewById(R.id.buy_sell_radiogroup);
		mViews.buyRadioButton = (RadioButton)rootView.findViewById(R.id.buy_radiobutton);
		mViews.sellRadioButton = (RadioButton)rootView.findViewById(R.id.sell_radiobutton);
		mViews.volumeStepper = (TextStepper)rootView.findViewById(R.id.order_volume_stepper);
        mViews.mxToggleButton = (ToggleButton)rootView.findViewById(R.id.order_mx_toggle);
        mViews.gtcToggleButton = (ToggleButton)rootView.findViewById(R.id.order_gtc_toggle);
        mViews.orderLinkButtonSelector = (OrderTypeButtonSelector)rootView.findViewById(R.id.order_link_selector);
        mViews.maxShowStepper = (TextStepper)rootView.findViewById(R.id.order_mx_stepper);

        mViews.limitOrderView = rootView.findViewById(R.id.limit_order_layout);
        mViews.limitOrderDescriptionTextView = (TextView)rootView.findViewById(R.id.limit_order_description_text);
        mViews.limitOrderMITToggleButton = (ToggleButton)rootView.findViewById(R.id.limit_order_mit_toggle);
        mViews.limitOrderLimitPriceStepper = (TextStepper)rootView.findViewById(R.id.limit_order_limit_price_stepper);

		mViews.stopOrderView = (ViewGroup)rootView.findViewById(R.id.stop_order_layout);
		mViews.stopOrderDescriptionTextView = (TextView)rootView.findViewById(R.id.stop_order_description_text);
		mViews.stopOrderTrailingToggleButton = (ToggleButton)rootView.findViewById(R.id.stop_order_trailing_toggle);
		mViews.stopOrderStopTypeButtonSelector = (OrderTypeButtonSelector)rootView.findViewById(R.id.stop_order_stop_type_selector);
		mViews.stopOrderLimitPriceStepper = (TextStepper)rootView.findViewById(R.id.stop_order_limit_price_stepper);
		mViews.stopOrderStopPriceStepper = (TextStepper)rootView.findViewById(R.id.stop_order_stop_price_stepper);
		mViews.stopOrderTrailDistanceStepper = (TextStepper)rootView.findViewById(R.id.stop_order_trail_distance_stepper);

		mViews.pullOrderSwitch = (Switch)rootView.findViewById(R.id.orderticket_pull_togglebutton);

		// No-op click listener shared by the buttons below
		OnClickListener dummyListener = new OnClickListener() {
            @Override
            public void onClick(View v) {

			}
		};
		mViews.buyRadioButton.setOnClickListener(dummyListener);
		mViews.sellRadioButton.setOnClickListener(dummyListener);
        mViews.mxToggleButton.setOnClickListener(dummyListener);
        // Besides the click listener, the MX toggle drives max-show stepper visibility through
        // mxCheckedChanged.
        mViews.mxToggleButton.setOnCheckedChangeListener(mxCheckedChanged);
        mViews.gtcToggleButton.setOnClickListener(dummyListener);
        mViews.limitOrderMITToggleButton.setOnClickListener(dummyListener);
        mViews.stopOrderTrailingToggleButton.setOnClickListener(dummyListener);
        mViews.stopOrderTrailingToggleButton.setOnCheckedChangeListener(stopOrderTrailingCheckedChanged);
        mViews.stopOrderStopTypeButtonSelector.setListener(mStopOrderStopTypeButtonSelectorListener);

		mViews.maxShowStepper.setVisibility(View.GONE);
		// Volume and max show are limited to the shared ticket bounds with a step of 1. Price
		// steppers count increments over the full int range, because prices and stop offsets may
		// be negative or large.
		mViews.volumeStepper.setRange(OrderTicketView.MIN_VOLUME, OrderTicketView.MAX_VOLUME, 1);
        mViews.maxShowStepper.setRange(OrderTicketView.MIN_VOLUME, OrderTicketView.MAX_VOLUME, 1);
		mViews.limitOrderLimitPriceStepper.setRange(Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
		mViews.stopOrderLimitPriceStepper.setRange(Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
		mViews.stopOrderStopPriceStepper.setRange(Integer.MIN_VALUE, Integer.MAX_VALUE, 1);
		mViews.stopOrderTrailDistanceStepper.setRange(Integer.MIN_VALUE, Integer.MAX_VALUE, 1);

		// These stay hidden until an order is loaded. Because the price getters return null for
		// hidden steppers, nothing can be read from them before then.
		mViews.stopOrderStopPriceStepper.setVisibility(View.GONE);
		mViews.stopOrderTrailDistanceStepper.setVisibility(View.GONE);

		mViews.buySellRadioGroup.setOnCheckedChangeListener(buySellOnCheckedChangeListener);
		mViews.pullOrderSwitch.setOnCheckedChangeListener(pullButtonCheckedChangedHanlder);
		mViews.volumeStepper.setListener(new TextStepper.StepperListener() {

			@Override
			public void onClicked(TextStepper stepper) {
                // Tapping the volume stepper opens the host's numeric dialog with the current
                // volume; the result comes back through onVolumePickerResult under
                // VOLUME_DIALOG_REQUEST_CODE.
                final int oldVolume = mViews.volumeStepper.getValue();
                mServiceConnect.displayVolumeDialog(R.string.contract_volume_dialog_title,
                        VOLUME_DIALOG_REQUEST_CODE, "", oldVolume);
			}

			@Override
			public void onValueChanged(TextStepper stepper, int oldValue, int newValue) {
			}

		});
		mViews.maxShowStepper.setListener(new TextStepper.StepperListener() {

			@Override
			public void onClicked(TextStepper stepper) {
				// Same flow as volume, but tagged MAXSHOW_DIALOG_REQUEST_CODE so the result lands
				// in the max-show stepper.
				int maxVolume = mViews.maxShowStepper.getValue();

				mServiceConnect.displayVolumeDialog(R.string.contract_volume_dialog_title,
						MAXSHOW_DIALOG_REQUEST_CODE, "", maxVolume);
			}

			@Override
			public void onValueChanged(TextStepper stepper, int oldValue, int newValue) {
			}

		});
		// default hide pull switch
		mViews.pullOrderSwitch.setVisibility(View.GONE);
	}

	/**
	 * Reacts to the user flipping the pull switch: it greys out or restores the fields, and tells
	 * the host only when the switch is turned off.
	 */
	private CompoundButton.OnCheckedChangeListener pullButtonCheckedChangedHanlder = new CompoundButton.OnCheckedChangeListener(){
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			setPullState();
			if(!isChecked){
				mServiceConnect.onOrderPullStateChancelled();

			}
		}
	};

    /**
     * Only visibility is toggled. getOrderSubmit and updateRevisionOrder read the toggle itself to
     * decide between the stepper value and 0.
     */
    private final CompoundButton.OnCheckedChangeListener mxCheckedChanged = (buttonView, isChecked) -> {
        if (isChecked) {
            mViews.maxShowStepper.setVisibility(View.VISIBLE);
        } else {
            mViews.maxShowStepper.setVisibility(View.GONE);
        }
    };

    /**
     * getTrailDistance is null whenever the trail stepper is hidden (or there is no market), so
     * turning trailing on from the hidden state resets the distance to 0 before showing it.
     * Callers that want another value must set it after setChecked(true).
     */
    private final CompoundButton.OnCheckedChangeListener stopOrderTrailingCheckedChanged = (buttonView, isChecked) -> {
        if (isChecked) {
            if (getTrailDistance() == null) {
                mViews.stopOrderTrailDistanceStepper.setValue(0);
            }
            mViews.stopOrderTrailDistanceStepper.setVisibility(View.VISIBLE);
        } else {
            mViews.stopOrderTrailDistanceStepper.setVisibility(View.GONE);
        }
    };

	/**
	 * Listener for the stop-type selector. It offers only stop price types, and it shows the
	 * stop-limit stepper only when StopLimit is picked.
	 */
	private OrderTypeButtonSelector.Listener mStopOrderStopTypeButtonSelectorListener = new OrderTypeButtonSelector.Listener() {

		public boolean areActivationTypesEnabled() {
			return true;
		}

		public void onActivationButtonTypeChanged(OrderTypeButtonSelector view, OrderTypeButtonSelector.ActivationButtonType type) {
		}

		public boolean areOCOTypesEnabled() {
			return true;
		}

		public void onOrderLinkButtonTypeChanged(OrderTypeButtonSelector view, OrderTypeButtonSelector.OrderLinkButtonType type) {
		}

		// Hides every non-stop price type, so this selector cannot offer Limit or Market for the
		// stop leg.
		public boolean isPriceTypeVisible(PriceType priceType) {
			return priceType.isStop();
		}

		public void onPriceTypeChanged(OrderTypeButtonSelector view, PriceType priceType) {
			// The type is read back from the selector instead of the priceType argument. Picking
			// StopLimit seeds the limit from the current stop price; for example, a stop of 1250
			// increments also starts the limit at 1250.
			if (mViews.stopOrderStopTypeButtonSelector.getSelectedPriceType().equals(PriceType.StopLimit)) {
				final int currentStopPrice = mViews.stopOrderStopPriceStepper.getValue();
				
				// Start the limit price at the current stop price
				mViews.stopOrderLimitPriceStepper.setValue(currentStopPrice);
				mViews.stopOrderLimitPriceStepper.setVisibility(View.VISIBLE);
			}
			else {
				mViews.stopOrderLimitPriceStepper.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Runs whenever the checked side changes, including through buySellRadioGroup.check() in the
	 * setup methods. It recolours both legs, then moves the limit and stop prices to the correct
	 * sides of the market.
	 */
	RadioGroup.OnCheckedChangeListener buySellOnCheckedChangeListener = (radioGroup, id) -> {
        // Set background color depending on buy or sell
        if (getBuySell().equals(BuySell.Buy)) {
            mViews.limitOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);
            mViews.stopOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);
            mViews.limitOrderDescriptionTextView.setText(R.string.orderticket_buy_limit);
            mViews.stopOrderDescriptionTextView.setText(R.string.orderticket_buy_stop);
        }
        else {
            mViews.limitOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);
            mViews.stopOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);
            mViews.limitOrderDescriptionTextView.setText(R.string.orderticket_sell_limit);
            mViews.stopOrderDescriptionTextView.setText(R.string.orderticket_sell_stop);
        }

        // When changing between buy and sell, adjust the stop and limit prices
        // accordingly so that they range above and below the market
        final Market market = getMarket();
        MarketDataSnapshot snapshot = null;

        // A snapshot is looked up only when the service is connected and a market is known;
        // otherwise the prices are left as they are, apart from the final stop-limit copy.
        final T4Service service = mServiceConnect.getService();
        if (service != null && market != null) {
            snapshot = service.host.getMarketData().getMarketDataSnapshot(market.getMarketID());
        }

        if (snapshot != null) {
            // No worries if price is null
            final Price bestBid = snapshot.BestBidWithImplied().Price;
            final Price bestOffer = snapshot.BestOfferWithImplied().Price;

            // Buy: limit 5 below and stop 5 above the bid; Sell: limit 5 above and stop 5 below the offer
            if (getBuySell().equals(BuySell.Buy)) {
                // Example for a buy with a best bid of 1000 increments: limit 995 and stop 1005.
                // For a sell with a best offer of 1000: limit 1005 and stop 995. With no price on
                // that side, the offsets are used on their own (for a buy, -5 and 5).
                if (bestBid != null) {
                    mViews.limitOrderLimitPriceStepper.setValue(bestBid.toIncrements(market).intValue() - 5);
                }
                else {
                    mViews.limitOrderLimitPriceStepper.setValue(-5);
                }
                if (bestBid != null) {
                    mViews.stopOrderStopPriceStepper.setValue(bestBid.toIncrements(market).intValue() + 5);
                }
                else {
                    mViews.stopOrderStopPriceStepper.setValue(5);
                }
            }
            else {
                if (bestOffer != null) {
                    mViews.limitOrderLimitPriceStepper.setValue(bestOffer.toIncrements(market).intValue() + 5);
                }
                else {
                    mViews.limitOrderLimitPriceStepper.setValue(5);
                }
                if (bestOffer != null) {
                    mViews.stopOrderStopPriceStepper.setValue(bestOffer.toIncrements(market).intValue() - 5);
                }
                else {
                    mViews.stopOrderStopPriceStepper.setValue(-5);
                }
            }
        }
        // This runs even without a snapshot, so each side change resets the stop-limit price to
        // the current stop price.
        mViews.stopOrderLimitPriceStepper.setValue(mViews.stopOrderStopPriceStepper.getValue());
    };

	/**
	 * Fills the ticket for whichever mode is active. Nothing happens while the service is not
	 * connected, and then a later display call is needed.
	 */
	private void setupOrderTicket() {
		final T4Service service = mServiceConnect.getService();
		if (service == null) {
			return;
		}
		
		// Disable and re-enable the layout transitioning before and after all
		// the ticket changes
		final LayoutTransition layoutTransition = mViews.rootView.getLayoutTransition();
		// Layout transitions are removed from the root while many visibilities change, so the
		// changes do not each animate; the saved transition is put back at the end.
		mViews.rootView.setLayoutTransition(null);

		if (mOrderRevise != null) {
			// For orders which are revised, find the order by order identifier
			final Account account = service.host.getAccountData().getActiveAccount();
			// The active account is locked while its position is searched, and each revision and
			// linked revision with no Order is bound to the live order with its ID. Revisions
			// whose order cannot be found stay null, which setupReviseTicket then checks for slot
			// 0.
			synchronized (account) {
				final Position position = account.getPosition(mOrderRevise.Market.getMarketID(), false);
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
			// Revise mode takes priority; new-order setup runs only when no revision is held.
			setupReviseTicket();
		}
		else if (mOrderSubmit != null) {
			setupNewOrderTicket();
		}

		// Re-enable the layout transitioning
		mViews.rootView.setLayoutTransition(layoutTransition);
	}

	/**
	 * Copies slot 0 (limit leg) and slot 1 (stop leg) of mOrderSubmit into the widgets. It assumes
	 * both slots exist and that Side, TimeType and PriceType_2 are non-null, because it calls
	 * equals on them.
	 */
	private void setupNewOrderTicket() {
		final LayoutTransition stopOrderTransition = mViews.stopOrderView.getLayoutTransition();
		mViews.stopOrderView.setLayoutTransition(null);

		// Hide the submission time
		mViews.submitTimeTextView.setVisibility(View.GONE);

		// Set the quote formatting for the price pickers
		setupPricePickers(mOrderSubmit.get(0).Market);

		// Set buy or sell radio
		if (mOrderSubmit.get(0).Side.equals(BuySell.Buy)) {
			// check() fires buySellOnCheckedChangeListener, which reseeds the prices from the
			// market, so the order's own prices must be applied after this point to take effect.
			mViews.buySellRadioGroup.check(R.id.buy_radiobutton);
		}
		else {
			mViews.buySellRadioGroup.check(R.id.sell_radiobutton);
		}

		// Set background color depending on buy or sell
		if (mOrderSubmit.get(0).Side.equals(BuySell.Buy)) {
			mViews.limitOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);
			mViews.stopOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);
			mViews.limitOrderDescriptionTextView.setText(R.string.orderticket_buy_limit);
			mViews.stopOrderDescriptionTextView.setText(R.string.orderticket_buy_stop);
		}
		else {
			mViews.limitOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);
			mViews.stopOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);
			mViews.limitOrderDescriptionTextView.setText(R.string.orderticket_sell_limit);
			mViews.stopOrderDescriptionTextView.setText(R.string.orderticket_sell_stop);
		}

		// Both legs use one volume, taken from the limit leg.
		mViews.volumeStepper.setValue(mOrderSubmit.get(0).Volume);

		// The MX toggle is shown only for markets that support MaxShow; otherwise both it and its
		// stepper are hidden.
		if (getMarket() != null && getMarket().isOrderTypeSupported(OrderType.MaxShow)) {
            mViews.mxToggleButton.setVisibility(View.VISIBLE);
        }
        else {
            mViews.mxToggleButton.setVisibility(View.GONE);
            mViews.maxShowStepper.setVisibility(View.GONE);
		}

		// Set GTC
        final TimeType timeType = mOrderSubmit.get(0).TimeType;
        if (timeType.equals(TimeType.GoodTillCancelled)) {
            mViews.gtcToggleButton.setChecked(true);
        }
        else {
            mViews.gtcToggleButton.setChecked(false);
        }

		// set order link button
		mViews.orderLinkButtonSelector.setSelectedOrderLinkButtonType(OrderTypeButtonSelector.OrderLinkButtonType.OCO);
		// The link type is fixed to OCO and disabled, because this ticket only builds OCO pairs.
		mViews.orderLinkButtonSelector.setEnabled(false);

		// set the limit order's type
		final PriceType limitOrderPriceType = mOrderSubmit.get(0).PriceType_2;
		if (limitOrderPriceType.equals(PriceType.MarketIfTouched)) {
            mViews.limitOrderMITToggleButton.setChecked(true);
		}
		else {
            mViews.limitOrderMITToggleButton.setChecked(false);
		}

		// Setup limit order price
		if (mOrderSubmit.get(0).LimitPrice != null) {
			// Prices are turned into whole increments of the leg's market; for example, a limit of
			// 1250 increments shows as that market's display format for 1250.
			int limitOrderPriceIncrements = mOrderSubmit.get(0).LimitPrice.toIncrements(mOrderSubmit.get(0).Market).intValue();
			mViews.limitOrderLimitPriceStepper.setValue(limitOrderPriceIncrements);
		}

		if (mOrderSubmit.get(1).TrailPrice != null) {
            // setChecked(true) fires the trailing listener, which may reset the distance to 0 and
            // show the stepper, so the real trail distance is set right after it.
            mViews.stopOrderTrailingToggleButton.setChecked(true);
            mViews.stopOrderTrailDistanceStepper.setValue(mOrderSubmit.get(1).TrailPrice.toIncrements(mOrderSubmit.get(1).Market).intValue());
            mViews.stopOrderTrailDistanceStepper.setVisibility(View.VISIBLE);
		}
		else {
			mViews.stopOrderTrailingToggleButton.setChecked(false);
			mViews.stopOrderTrailDistanceStepper.setVisibility(View.GONE);
		}

        // The stop type is selected before the prices. Its visibility branch below is driven by
        // the order's PriceType_2, not by the selector.
        mViews.stopOrderStopTypeButtonSelector.setSelectedPriceType(mOrderSubmit.get(1).PriceType_2);
		if (mOrderSubmit.get(1).StopPrice != null) {
			int stopPriceIncrements = mOrderSubmit.get(1).StopPrice.toIncrements(mOrderSubmit.get(1).Market).intValue();
			mViews.stopOrderStopPriceStepper.setValue(stopPriceIncrements);
		}
		if (mOrderSubmit.get(1).PriceType_2.equals(PriceType.StopLimit)) {
			if (mOrderSubmit.get(1).LimitPrice != null) {
				int limitPriceIncrements = mOrderSubmit.get(1).LimitPrice.toIncrements(mOrderSubmit.get(1).Market).intValue();
				mViews.stopOrderLimitPriceStepper.setValue(limitPriceIncrements);
			}
			else {
                // With no stop-limit price supplied, the limit starts equal to the stop price.
                mViews.stopOrderLimitPriceStepper.setValue(mViews.stopOrderStopPriceStepper.getValue());
            }
            mViews.stopOrderLimitPriceStepper.setVisibility(View.VISIBLE);
            mViews.stopOrderStopPriceStepper.setVisibility(View.VISIBLE);
		}
		else {
            mViews.stopOrderLimitPriceStepper.setVisibility(View.GONE);
            mViews.stopOrderStopPriceStepper.setVisibility(View.VISIBLE);
		}

		mViews.stopOrderView.setLayoutTransition(stopOrderTransition);
	}

	/**
	 * Prepares revise mode. It stops early, without changing the ticket, when there are no
	 * revisions or when the first revision has no live order bound.
	 */
	private void setupReviseTicket() {
		if (mOrderRevise == null || mOrderRevise.Revisions.size() == 0) {
			Log.e(TAG, "setupReviseTicket(), OrderRevise not found.");
			return;
		}
		else if (mOrderRevise.Revisions.get(0).Order == null) {
			// Only slot 0 is checked here; a null Order at mOrderIndex or on the linked revision
			// would fail later in displayCurrentOrderRevision.
			return;
		}
		
		// Not allowed to change time type for revised orders
		mViews.gtcToggleButton.setOnClickListener(null);
		// The GTC toggle cannot be clicked in revise mode; displayCurrentOrderRevision still shows
		// its state.
		mViews.gtcToggleButton.setClickable(false);
		
		// Set the quote formatting for the price pickers
		setupPricePickers(mOrderRevise.Market);

		displayCurrentOrderRevision();
	}

	/**
	 * Loads the pending values of the revision at mOrderIndex and of its first linked revision
	 * into the widgets. Where the stepper supports it, the live order's current value is given as
	 * the delta base.
	 */
	private void displayCurrentOrderRevision() {
		// Disable and re-enable the layout transitioning before and after all
		// the ticket changes
		final LayoutTransition stopOrderTransition = mViews.stopOrderView.getLayoutTransition();
		mViews.stopOrderView.setLayoutTransition(null);

		// An out-of-range index is logged and the ticket is left as it was.
		if (mOrderIndex < 0 || mOrderIndex >= mOrderRevise.Revisions.size()) {
			Log.e(TAG, "Invalid order record " + mOrderIndex + ", there are " + mOrderRevise.Revisions.size() + " orders in the revision.");
			return;
		}

		final OrderRevise.Revision order_revise = mOrderRevise.Revisions.get(mOrderIndex);
		final OrderRevise.Revision linkedOrderRevise = order_revise.LinkedOrders.get(0);

		// Select the order's side and disable the opposite one
		if (order_revise.Order.getSide().equals(BuySell.Buy)) {
			mViews.buySellRadioGroup.check(R.id.buy_radiobutton);
			// The opposite side is disabled, so the side of a revised order cannot be changed.
			mViews.sellRadioButton.setEnabled(false);
		}
		else {
			mViews.buySellRadioGroup.check(R.id.sell_radiobutton);
			mViews.buyRadioButton.setEnabled(false);
		}

		// Set background color depending on buy or sell
		if (order_revise.Order.getSide().equals(BuySell.Buy)) {
			mViews.limitOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);
			mViews.stopOrderView.setBackgroundResource(R.drawable.oco_orderticket_buy_bg);
			mViews.limitOrderDescriptionTextView.setText(R.string.orderticket_buy_limit);
			mViews.stopOrderDescriptionTextView.setText(R.string.orderticket_buy_stop);
		}
		else {
			mViews.limitOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);
			mViews.stopOrderView.setBackgroundResource(R.drawable.oco_orderticket_sell_bg);
			mViews.limitOrderDescriptionTextView.setText(R.string.orderticket_sell_limit);
			mViews.stopOrderDescriptionTextView.setText(R.string.orderticket_sell_stop);
		}

		// The revision's pending NewVolume is shown, while the order's current volume becomes the
		// delta base.
		mViews.volumeStepper.setValue(order_revise.NewVolume);
		mViews.volumeStepper.setDeltaBaseValue(order_revise.Order.getCurrentVolume());

		// A null pending max show is shown as 0; the branch below then decides whether it is
		// visible.
		mViews.maxShowStepper.setValue((order_revise.NewMaxShow != null) ? order_revise.NewMaxShow : 0);
		mViews.maxShowStepper.setDeltaBaseValue(order_revise.Order.getMaxShow());

        if (getMarket() != null && getMarket().isOrderTypeSupported(OrderType.MaxShow)) {
            mViews.mxToggleButton.setVisibility(View.VISIBLE);
            if (order_revise.NewMaxShow != null) {
                // A pending max show above 0 turns MX on and shows the stepper; a pending 0 leaves
                // MX off and the stepper hidden.
                boolean maxShowOn = order_revise.NewMaxShow > 0;
                mViews.mxToggleButton.setChecked(maxShowOn);
                mViews.maxShowStepper.setValue(order_revise.NewMaxShow);
                mViews.maxShowStepper.setDeltaBaseValue(order_revise.Order.getMaxShow());
                mViews.maxShowStepper.setVisibility(mViews.mxToggleButton.isChecked() ? View.VISIBLE : View.GONE);
            }
            else {
                mViews.mxToggleButton.setChecked(false);
                mViews.maxShowStepper.setValue(0);
                mViews.maxShowStepper.setDeltaBaseValue(null);
                mViews.maxShowStepper.setVisibility(View.GONE);
            }
        }
        else {
            mViews.mxToggleButton.setVisibility(View.GONE);
            mViews.maxShowStepper.setVisibility(View.GONE);
		}

		// Set GTC
        if (order_revise.Order.getTimeType().equals(TimeType.GoodTillCancelled)) {
            // GTC is shown checked and enabled only for good-till-cancelled orders; it cannot be
            // clicked either way.
            mViews.gtcToggleButton.setEnabled(true);
            mViews.gtcToggleButton.setChecked(true);
        }
        else {
            mViews.gtcToggleButton.setChecked(false);
            mViews.gtcToggleButton.setEnabled(false);
        }

        // set order link button
		mViews.orderLinkButtonSelector.setSelectedOrderLinkButtonType(OrderTypeButtonSelector.OrderLinkButtonType.OCO);
		mViews.orderLinkButtonSelector.setEnabled(false);

		// set the limit order's type
		final PriceType limitOrderPriceType = order_revise.Order.getPriceType();
		if (limitOrderPriceType.equals(PriceType.MarketIfTouched)) {
            mViews.limitOrderMITToggleButton.setChecked(true);
		}
		else {
            mViews.limitOrderMITToggleButton.setChecked(false);
		}
		mViews.limitOrderMITToggleButton.setEnabled(false);

		// Setup limit order price
		if (order_revise.NewLimitPrice != null) {
			int limitOrderPriceIncrements = order_revise.NewLimitPrice.toIncrements(mOrderRevise.Market).intValue();
			mViews.limitOrderLimitPriceStepper.setValue(limitOrderPriceIncrements);
			// The delta base comes from the live order's current limit price, which must be
			// non-null whenever NewLimitPrice is set.
			mViews.limitOrderLimitPriceStepper.setDeltaBaseValue(order_revise.Order.getCurrentLimitPrice().toIncrements(mOrderRevise.Market).intValue());
		}

		// Set the trailing stop distance if the linked order trails
        if (linkedOrderRevise.Order.getTrailPrice() != null && !linkedOrderRevise.Order.getTrailPrice().equals(Price.Zero)) {
            // Trailing is shown only when the live stop order has a non-zero trail. The pending
            // trail is preferred, with the order's current trail as fallback; for example, a trail
            // of 8 increments with no pending change shows 8.
            final Price trailPrice = linkedOrderRevise.NewTrailPrice != null ? linkedOrderRevise.NewTrailPrice :  linkedOrderRevise.Order.getTrailPrice();
            mViews.stopOrderTrailingToggleButton.setChecked(true);
            mViews.stopOrderTrailDistanceStepper.setVisibility(View.VISIBLE);
            mViews.stopOrderTrailDistanceStepper.setValue(trailPrice.toIncrements(mOrderRevise.Market).intValue());
            mViews.stopOrderTrailDistanceStepper.setDeltaBaseValue(linkedOrderRevise.Order.getTrailPrice().toIncrements(mOrderRevise.Market).intValue());
        }
        else {
            mViews.stopOrderTrailingToggleButton.setChecked(false);
            mViews.stopOrderTrailDistanceStepper.setVisibility(View.GONE);
            // With no trail, the delta base is reset to 0 so that no change is measured against an
            // earlier revision.
            mViews.stopOrderTrailDistanceStepper.setDeltaBaseValue(0);
        }

		// Set buy order stop type, always disabled for revisions
        mViews.stopOrderStopTypeButtonSelector.setSelectedPriceType(linkedOrderRevise.Order.getPriceType());
		mViews.stopOrderStopTypeButtonSelector.setEnabled(false);

		// Without a pending stop price the stepper keeps its current value. Set before
		// the stop limit below, which seeds its limit from it.
		if (linkedOrderRevise.NewStopPrice != null) {
			int stopPriceIncrements = linkedOrderRevise.NewStopPrice.toIncrements(mOrderRevise.Market).intValue();
			mViews.stopOrderStopPriceStepper.setValue(stopPriceIncrements);
            mViews.stopOrderStopPriceStepper.setDeltaBaseValue(linkedOrderRevise.Order.getCurrentStopPrice().toIncrements(mOrderRevise.Market).intValue());
		}

		// Show the stop limit price only for stop limit orders
		if (linkedOrderRevise.Order.getPriceType().equals(PriceType.StopLimit)) {
			if (linkedOrderRevise.NewLimitPrice != null) {
				int limitPriceIncrements = linkedOrderRevise.NewLimitPrice.toIncrements(mOrderRevise.Market).intValue();
				mViews.stopOrderLimitPriceStepper.setValue(limitPriceIncrements);
                mViews.stopOrderLimitPriceStepper.setDeltaBaseValue(linkedOrderRevise.Order.getCurrentLimitPrice().toIncrements(mOrderRevise.Market).intValue());
			}
			else {
                // A stop-limit order with no pending limit starts its limit at the stop price and
                // gets no delta base.
                mViews.stopOrderLimitPriceStepper.setValue(mViews.stopOrderStopPriceStepper.getValue());
                mViews.stopOrderLimitPriceStepper.setDeltaBaseValue(null);
			}
			mViews.stopOrderLimitPriceStepper.setVisibility(View.VISIBLE);
            mViews.stopOrderStopPriceStepper.setVisibility(View.VISIBLE);
		}
		else {
            mViews.stopOrderLimitPriceStepper.setVisibility(View.GONE);
            mViews.stopOrderStopPriceStepper.setVisibility(View.VISIBLE);
		}

		mViews.pullOrderSwitch.setVisibility(View.VISIBLE);
		// The pull switch is shown only in revise mode. Setting it here goes through
		// pullButtonCheckedChangedHanlder, so a change in state also greys out or restores the
		// fields.
		mViews.pullOrderSwitch.setChecked(order_revise.PullOrder);

		// Re-enable the layout transitioning
		mViews.stopOrderView.setLayoutTransition(stopOrderTransition);

	}
	
	/**
	 * Pull mode disables every editable field and dims the container to 40% opacity; unchecking
	 * restores both. The side, GTC and stop-type controls are not touched here.
	 */
	private void setPullState(){
		boolean toDisable = mViews.pullOrderSwitch.isChecked();

		// Main order ticket fields
		mViews.mxToggleButton.setEnabled(!toDisable);
        mViews.volumeStepper.setEnabled(!toDisable);
        mViews.maxShowStepper.setEnabled(!toDisable);
        mViews.limitOrderMITToggleButton.setEnabled(!toDisable);
        mViews.limitOrderLimitPriceStepper.setEnabled(!toDisable);
        mViews.stopOrderTrailingToggleButton.setEnabled(!toDisable);
        mViews.stopOrderLimitPriceStepper.setEnabled(!toDisable);
        mViews.stopOrderStopPriceStepper.setEnabled(!toDisable);
		mViews.stopOrderTrailDistanceStepper.setEnabled(!toDisable);

		if (toDisable) {
			mViews.containerView.setAlpha(.4f);
		}
		else {
			mViews.containerView.setAlpha(1);
		}
	}

	/**
	 * Installs one formatter on all four price steppers, so each stepper's integer is shown and
	 * parsed as a price in increments of the given market.
	 */
	private void setupPricePickers(final Market market) {
		final TextStepper.Formatter formatter = new TextStepper.Formatter() {

			@Override
			public String toString(int value) {
				// With a market, the integer is increments: fromIncrements makes a Price, and the
				// market's display format renders it.
				if(market != null) {
					return PriceFormat.convertPriceToDisplayFormat(Price.fromIncrements(market, value), market);
				}
				else {
					Log.d(TAG, "setupPricePickers().pricePickerFormatter.formatter.toString(), Not formatting " + value);
					return Integer.toString(value);
				}
			}

			@Override
			public int fromString(String value) {
				if(market != null) {
					// Parsing runs the other way: display text becomes a Price, which is turned
					// back into whole increments.
					return PriceFormat.displayToPrice(value, market).toIncrements(market).intValue();
				}
				else {
					Log.d(TAG, "setupPricePickers().limitPricePicker.formatter.fromString(), Not parsing " + value);
					// With no market, the text is parsed as a plain locale number. A parse failure
					// is logged and gives 0.
					final DecimalFormat decimalNumberFormat = (DecimalFormat)NumberFormat.getInstance();
					decimalNumberFormat.setParseBigDecimal(true);
					BigDecimal result = BigDecimal.ZERO;
					try {
						result = (BigDecimal)decimalNumberFormat.parseObject(value);
					} catch (ParseException e) {
						com.mitetia.Log.e(TAG, "displayToPrice(), Error: ", e);
						result = BigDecimal.ZERO;
					}
					// intValue truncates; for example, "12.7" in a locale with a dot decimal
					// separator parses to 12.7 and yields 12.
					return result.intValue();
				}
			}
		};

		mViews.limitOrderLimitPriceStepper.setFormatter(formatter);
		mViews.stopOrderLimitPriceStepper.setFormatter(formatter);
		mViews.stopOrderStopPriceStepper.setFormatter(formatter);
		mViews.stopOrderTrailDistanceStepper.setFormatter(formatter);
	}

	/** Provides the market for which the order is being placed. */
	private Market getMarket() {
		// The new order's first leg wins; a null result means nothing is loaded, and every price
		// getter then returns null.
		if (mOrderSubmit != null) {
			return mOrderSubmit.get(0).Market;
		}
		if (mOrderRevise != null) {
			return mOrderRevise.Market;
		}
		return null;
	}
	
    /**
     * Any checked id other than the buy button, including -1 when nothing is checked, counts as
     * Sell.
     */
    private BuySell getBuySell() {
            final int buySellChecked = mViews.buySellRadioGroup.getCheckedRadioButtonId();
            switch (buySellChecked) {
            case R.id.buy_radiobutton: return BuySell.Buy;
            default:
            case R.id.sell_radiobutton: return BuySell.Sell;
    }
    }

    /**
     * The limit leg is Limit unless the MIT toggle is checked.
     */
    private PriceType getLimitOrderPriceType() {
        final boolean marketIfTouched = mViews.limitOrderMITToggleButton.isChecked();
        return marketIfTouched ? PriceType.MarketIfTouched : PriceType.Limit;
	}

	/**
	 * Each price getter returns null when its stepper is hidden or no market is known, which is
	 * how getOrderSubmit and updateRevisionOrder tell that a price is not part of the order.
	 */
	private Price getLimitOrderLimitPrice() {
		final Market market = getMarket();
		if (mViews.limitOrderLimitPriceStepper.getVisibility() == View.VISIBLE && market != null) {
			return Price.fromIncrements(market, mViews.limitOrderLimitPriceStepper.getValue());
		}
		else {
			return null;
		}
	}

	private Price getStopOrderStopPrice() {
		final Market market = getMarket();
		if (mViews.stopOrderStopPriceStepper.getVisibility() == View.VISIBLE && market != null) {
			return Price.fromIncrements(market, mViews.stopOrderStopPriceStepper.getValue());
		}
		else {
			return null;
		}
	}

	private Price getStopOrderLimitPrice() {
		final Market market = getMarket();
		if (mViews.stopOrderLimitPriceStepper.getVisibility() == View.VISIBLE && market != null) {
			return Price.fromIncrements(market, mViews.stopOrderLimitPriceStepper.getValue());
		}
		else {
			return null;
		}
	}

	private Price getTrailDistance() {
		final Market market = getMarket();
		if (mViews.stopOrderTrailDistanceStepper.getVisibility() == View.VISIBLE && market != null) {
			return Price.fromIncrements(market, mViews.stopOrderTrailDistanceStepper.getValue());
		}
		else {
			return null;
		}
	}

	/**
	 * The selector's selection is also read for revisions, where it is set from the stop order and
	 * disabled.
	 */
	private PriceType getStopOrderStopPriceType() {
		return mViews.stopOrderStopTypeButtonSelector.getSelectedPriceType();
	}

	private TimeType getOrderSubmitTimeType() {
		// This is used for new orders, time type can't be changed on revise orders
		if (mViews.gtcToggleButton.isChecked()) {
			return TimeType.GoodTillCancelled;
		}
		else {
			return TimeType.Normal;
		}
	}
	
	/**
	 * Plain holder for widget references, filled once by setupView and shared by every method of
	 * the ticket.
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
        ToggleButton gtcToggleButton;
        OrderTypeButtonSelector orderLinkButtonSelector;
        TextStepper maxShowStepper;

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
}
