/*
 * A compact button that opens a drop-down popup of toggle buttons, where the user picks an order
 * price type, an order-link type (OCO or AutoOCO) and an activation type. The constructor inflates
 * the popup, reads the mode and default selections from XML attributes, and draws the button
 * background. Tapping the button refreshes the popup's checked, visible and enabled states from
 * the current selection and the listener, then shows it. A tap inside the popup goes through one
 * shared click handler to a private setter, which stores the value, redraws the background and
 * notifies the listener. The popup is then dismissed.
 */
package com.mitetia.t4android.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.PopupWindow;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatButton;

import com.mitetia.definitions.PriceType;
import com.mitetia.t4android.R;
import com.mitetia.util.ColorUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The view is its own click listener for opening the popup, while the popup's toggle buttons share
 * the separate mButtonClickListener.
 */
public class OrderTypeButtonSelector extends AppCompatButton implements View.OnClickListener {

    private static final String TAG = "OrderTypeButtonSelector";

    /**
     * Host callbacks. The first three are queried each time the popup opens, and the change
     * callbacks fire only for selections made in the popup, not for the public setters.
     */
    public interface Listener {
        boolean areOCOTypesEnabled();
        boolean areActivationTypesEnabled();
        /**
         * Controls the per-button visibility of the price type buttons; a button for which this
         * returns false is set to GONE.
         */
        boolean isPriceTypeVisible(PriceType priceType);
        void onPriceTypeChanged(OrderTypeButtonSelector orderTypeButtonSelector, PriceType selectedPriceType);
        /**
         * Receives the new link type after a popup toggle, including None when the already
         * selected OCO or AutoOCO button is tapped again.
         */
        void onOrderLinkButtonTypeChanged(OrderTypeButtonSelector orderTypeButtonSelector, OrderLinkButtonType orderLinkButtonType);
        void onActivationButtonTypeChanged(OrderTypeButtonSelector orderTypeButtonSelector, ActivationButtonType activationButtonType);
    }

    /**
     * Chooses which group of popup buttons is shown and which selection the button's own
     * background reflects; the int values match the XML buttonMode attribute.
     */
    private enum ButtonMode {
        Full(0),
        PriceTypesOnly(1),
        OrderLinksOnly(2),
        ActivationsOnly(3);

        private final int value;
        ButtonMode(int id) {
            value = id;
        }
        public int getValue() {
            return value;
        }

        /**
         * Reverse lookup from attribute int to constant, filled once when the enum class loads;
         * get returns null for an int with no constant, such as 7.
         */
        private static Map<Integer, ButtonMode> map = new HashMap<>();

        static {
            for (ButtonMode buttonMode : ButtonMode.values()) {
                map.put(buttonMode.getValue(), buttonMode);
            }
        }

        public static ButtonMode get(int id) {
            return map.get(id);
        }
    }

    /**
     * Link type chosen in the popup; None means no link, and it is the default when the XML
     * attribute is absent.
     */
    public enum OrderLinkButtonType {
        None(0),
        OCO(1),
        AutoOCO(2);

        private final int value;
        OrderLinkButtonType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        private static Map<Integer, OrderLinkButtonType> map = new HashMap<>();

        static {
            for (OrderLinkButtonType orderLinkButtonType : OrderLinkButtonType.values()) {
                map.put(orderLinkButtonType.getValue(), orderLinkButtonType);
            }
        }

        public static OrderLinkButtonType get(int value) {
            return map.get(value);
        }
    }

    /**
     * Activation type chosen in the popup, stored as an int-backed constant so it can be read from
     * the defaultActivationType XML attribute.
     */
    public enum ActivationButtonType {
        None(0),
        PreOpen(1),
        Open(2),
        At(3),
        In(4),
        MOC(5);

        private final int value;
        ActivationButtonType(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }

        private static Map<Integer, ActivationButtonType> map = new HashMap<>();

        static {
            for (ActivationButtonType activationButtonType : ActivationButtonType.values()) {
                map.put(activationButtonType.getValue(), activationButtonType);
            }
        }

        public static ActivationButtonType get(int value) {
            return map.get(value);
        }
    }

    /**
     * Holds the inflated button layout; it is shown and dismissed repeatedly and never recreated.
     */
    private final PopupWindow mPopup;

    private final View mPriceTypeButtons;
    private final ToggleButton mLimitButton;
    private final ToggleButton mStopButton;
    private final ToggleButton mStopLimitButton;
    private final ToggleButton mMarketButton;
    private final ToggleButton mMarketIfTouchedButton;
    private final ToggleButton mRFQButton;

    private final View mOCOTypeButtons;
    private final ToggleButton mOCOButton;
    private final ToggleButton mAutoOCOButton;

    private final View mActivationTypeButtons;
    private final ToggleButton mActivationPreOpenButton;
    private final ToggleButton mActivationOpenButton;
    private final ToggleButton mActivationAtButton;
    private final ToggleButton mActivationInButton;
    private final ToggleButton mMarketOnCloseButton;


    /**
     * These defaults are overwritten in the constructor by the XML attribute values, which fall
     * back to the same constants.
     */
    private ButtonMode mButtonMode = ButtonMode.Full;
    private PriceType mSelectedPriceType = PriceType.Limit;
    private OrderLinkButtonType mSelectedOrderLinkButtonType = OrderLinkButtonType.None;
    private ActivationButtonType mSelectedActivationButtonType = ActivationButtonType.None;

    public OrderTypeButtonSelector(Context context) {
        this(context, null);
    }

    public OrderTypeButtonSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * defStyle is accepted for the three-argument form, but only context and attrs are passed to
     * the superclass.
     */
    public OrderTypeButtonSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);

        setOnClickListener(this);

        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated with no parent, because it becomes the PopupWindow's content rather than part
        // of this view's hierarchy.
        final View layout = layoutInflater.inflate(R.layout.order_popup_dropdown_layout, null);

        mPopup = new PopupWindow(layout, WindowManager.LayoutParams.WRAP_CONTENT
                , WindowManager.LayoutParams.WRAP_CONTENT);

        // The alpha of 0xcc is 204 out of 255, about 80% opaque white. A background drawable is
        // also what lets the popup react to outside touches.
        mPopup.setBackgroundDrawable(new ColorDrawable(ColorUtil.argb(0xcc, 0xff, 0xff, 0xff)));
        // Outside touches plus focus make a tap anywhere off the popup dismiss it, so no explicit
        // close button is needed.
        mPopup.setOutsideTouchable(true);
        mPopup.setFocusable(true);

        mPriceTypeButtons  = layout.findViewById(R.id.price_type_buttons);
        mLimitButton         = layout.findViewById(R.id.order_limit_button);
        mStopButton          = layout.findViewById(R.id.order_stop_button);
        mStopLimitButton     = layout.findViewById(R.id.order_stoplimit_button);
        mMarketButton        = layout.findViewById(R.id.order_market_button);
        mMarketIfTouchedButton  = layout.findViewById(R.id.order_market_if_touched_button);
        mRFQButton = layout.findViewById(R.id.order_rfq_button);

        mOCOTypeButtons = layout.findViewById(R.id.oco_type_buttons);
        mOCOButton            = layout.findViewById(R.id.order_link_oco_button);
        mAutoOCOButton         = layout.findViewById(R.id.order_link_auto_oco_button);

        mActivationTypeButtons = layout.findViewById(R.id.activation_type_buttons);
        mActivationPreOpenButton = layout.findViewById(R.id.order_activation_preopen_button);
        mActivationOpenButton = layout.findViewById(R.id.order_activation_open_button);
        mActivationAtButton = layout.findViewById(R.id.order_activation_at_button);
        mActivationInButton = layout.findViewById(R.id.order_activation_in_button);
        mMarketOnCloseButton = layout.findViewById(R.id.order_market_on_close_button);

        mLimitButton.setOnClickListener(mButtonClickListener);
        mStopButton.setOnClickListener(mButtonClickListener);
        mStopLimitButton.setOnClickListener(mButtonClickListener);
        mMarketButton.setOnClickListener(mButtonClickListener);
        mMarketIfTouchedButton.setOnClickListener(mButtonClickListener);
        mRFQButton.setOnClickListener(mButtonClickListener);

        mOCOButton.setOnClickListener(mButtonClickListener);
        mAutoOCOButton.setOnClickListener(mButtonClickListener);

        mActivationPreOpenButton.setOnClickListener(mButtonClickListener);
        mActivationOpenButton.setOnClickListener(mButtonClickListener);
        mActivationAtButton.setOnClickListener(mButtonClickListener);
        mActivationInButton.setOnClickListener(mButtonClickListener);
        mMarketOnCloseButton.setOnClickListener(mButtonClickListener);

        // Attributes missing from the XML fall back to Full, Limit, None and None through the
        // getInt defaults.
        TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.OrderTypeButtonSelector);
        int buttonModeValue = styledAttrs.getInt(R.styleable.OrderTypeButtonSelector_buttonMode, ButtonMode.Full.getValue());
        mButtonMode = ButtonMode.get(buttonModeValue);
        int priceTypeValue = styledAttrs.getInt(R.styleable.OrderTypeButtonSelector_defaultPriceType, PriceType.Limit.getValue());
        PriceType priceType = PriceType.get(priceTypeValue);
        int orderLinkTypeValue = styledAttrs.getInt(R.styleable.OrderTypeButtonSelector_defaultOrderLinkType, OrderLinkButtonType.None.getValue());
        OrderLinkButtonType orderLinkButtonType = OrderLinkButtonType.get(orderLinkTypeValue);
        int activationButtonTypeValue = styledAttrs.getInt(R.styleable.OrderTypeButtonSelector_defaultActivationType, ActivationButtonType.None.getValue());
        ActivationButtonType activationButtonType = ActivationButtonType.get(activationButtonTypeValue);
        styledAttrs.recycle();

        // Each mode shows only its own group or groups of buttons in the popup; Full shows all
        // three.
        switch (mButtonMode) {
            case Full:
                mPriceTypeButtons.setVisibility(View.VISIBLE);
                mOCOTypeButtons.setVisibility(View.VISIBLE);
                mActivationTypeButtons.setVisibility(View.VISIBLE);
                break;
            case PriceTypesOnly:
                mPriceTypeButtons.setVisibility(View.VISIBLE);
                mOCOTypeButtons.setVisibility(View.GONE);
                mActivationTypeButtons.setVisibility(View.GONE);
                break;
            case OrderLinksOnly:
                mPriceTypeButtons.setVisibility(View.GONE);
                mOCOTypeButtons.setVisibility(View.VISIBLE);
                mActivationTypeButtons.setVisibility(View.GONE);
                break;
            case ActivationsOnly:
                mPriceTypeButtons.setVisibility(View.GONE);
                mOCOTypeButtons.setVisibility(View.GONE);
                mActivationTypeButtons.setVisibility(View.VISIBLE);
                break;
        }
        // Activation type buttons are always hidden, whatever the mode.
        mActivationTypeButtons.setVisibility(View.GONE);

        // Storing the values first makes the link and activation setters below see an equal value
        // and return early without redrawing.
        mSelectedPriceType = priceType;
        mSelectedOrderLinkButtonType = orderLinkButtonType;
        mSelectedActivationButtonType = activationButtonType;

        setSelectedPriceType(priceType);
        setSelectedOrderLinkButtonType(mSelectedOrderLinkButtonType);
        setSelectedActivationButtonType(mSelectedActivationButtonType);
        // This final redraw guarantees the background matches the mode even when the link and
        // activation setters returned early.
        updateButtonImage();
    }

    public PriceType getSelectedPriceType() {
        return mSelectedPriceType;
    }

    /**
     * Public setter that never notifies the listener, so programmatic changes don't echo back as
     * user changes. The popup's checked states update only the next time it opens.
     */
    public void setSelectedPriceType(PriceType selectedPriceType) {
        setSelectedPriceType(selectedPriceType, false);
    }

    /**
     * While the listener reports OCO types disabled, callers see None, but the stored choice is
     * kept and returns once the types are enabled again.
     */
    public OrderLinkButtonType getSelectedOrderLinkButtonType() {
        if(mListener != null && !mListener.areOCOTypesEnabled()) {
            return OrderLinkButtonType.None;
        }
        return mSelectedOrderLinkButtonType;
    }

    /**
     * Setting the value already held is a no-op: no redraw and no notification.
     */
    public void setSelectedOrderLinkButtonType(OrderLinkButtonType orderLinkButtonType) {
        setSelectedOrderLinkButtonType(orderLinkButtonType, false);
    }

    public ActivationButtonType getSelectedActivationButtonType() {
        return mSelectedActivationButtonType;
    }

    public void setSelectedActivationButtonType(ActivationButtonType activationButtonType) {
        setSelectedActivationButtonType(activationButtonType, false);
    }

    /**
     * Null until setListener is called. With no listener, the popup keeps its buttons' current
     * visibility and enabled states, and no change callbacks fire.
     */
    private Listener mListener = null;

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /**
     * Maps each popup button id to a selection and always notifies. Price types are plain choices,
     * while link and activation buttons act as toggles.
     */
    View.OnClickListener mButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            switch (view.getId()) {
                case R.id.order_limit_button:
                    setSelectedPriceType(PriceType.Limit, true);
                    break;
                case R.id.order_stop_button:
                    setSelectedPriceType(PriceType.StopMarket, true);
                    break;
                case R.id.order_stoplimit_button:
                    setSelectedPriceType(PriceType.StopLimit, true);
                    break;
                case R.id.order_market_button:
                    setSelectedPriceType(PriceType.Market, true);
                    break;
                case R.id.order_market_if_touched_button:
                    setSelectedPriceType(PriceType.MarketIfTouched, true);
                    break;
                case R.id.order_rfq_button:
                    setSelectedPriceType(PriceType.RFQ, true);
                    break;
                // Tapping OCO while OCO is selected clears it to None; tapping it while AutoOCO is
                // selected switches straight to OCO, so at most one link type is ever held.
                case R.id.order_link_oco_button:
                    setSelectedOrderLinkButtonType(
                            mSelectedOrderLinkButtonType == OrderLinkButtonType.OCO
                            ? OrderLinkButtonType.None : OrderLinkButtonType.OCO, true);
                    break;
                case R.id.order_link_auto_oco_button:
                    setSelectedOrderLinkButtonType(
                            mSelectedOrderLinkButtonType == OrderLinkButtonType.AutoOCO
                                    ? OrderLinkButtonType.None : OrderLinkButtonType.AutoOCO, true);
                    break;
                // The activation buttons follow the same toggle rule: tapping the selected one
                // sets None.
                case R.id.order_activation_preopen_button:
                    setSelectedActivationButtonType(
                            mSelectedActivationButtonType == ActivationButtonType.PreOpen
                                    ? ActivationButtonType.None : ActivationButtonType.PreOpen, true);
                    break;
                case R.id.order_activation_open_button:
                    setSelectedActivationButtonType(
                            mSelectedActivationButtonType == ActivationButtonType.Open
                                    ? ActivationButtonType.None : ActivationButtonType.Open, true);
                    break;
                case R.id.order_activation_at_button:
                    setSelectedActivationButtonType(
                            mSelectedActivationButtonType == ActivationButtonType.At
                                    ? ActivationButtonType.None : ActivationButtonType.At, true);
                    break;
                case R.id.order_activation_in_button:
                    setSelectedActivationButtonType(
                            mSelectedActivationButtonType == ActivationButtonType.In
                                    ? ActivationButtonType.None : ActivationButtonType.In, true);
                    break;
                case R.id.order_market_on_close_button:
                    setSelectedActivationButtonType(
                            mSelectedActivationButtonType == ActivationButtonType.MOC
                                    ? ActivationButtonType.None : ActivationButtonType.MOC, true);
                    break;

            }
            // Runs after every click, including an id no case matches, so any tap closes the
            // popup.
            mPopup.dismiss();
        }
    };

    @Override
    public void onClick(View view) {
        // A click while the popup is already showing does nothing, which prevents showing it
        // twice.
        if(!mPopup.isShowing()) {

            // The states must be refreshed before showing, because public setters change the
            // selection without touching the popup's buttons.
            updatePopupButtonStates();

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // Centers the popup under the button by hand. For example, with left 100, width 80
                // and a reported popup width of 60, the offset is 100 + 40 - 30 = 110.
                int xOffset = getLeft() + (getWidth() / 2) - (mPopup.getWidth() / 2);
                mPopup.showAsDropDown(this, xOffset, 0);
            } else {
                // On newer platforms the gravity overload centers the popup horizontally below the
                // anchor, so no offset is computed.
                mPopup.showAsDropDown(this, 0, 0, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
            }
        }
    }

    /**
     * Always merges state_checked into the drawable state, so the background drawable renders its
     * checked appearance regardless of interaction.
     */
    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested so the merged state fits in the array.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        mergeDrawableStates(drawableState, new int[] { android.R.attr.state_checked });
        return drawableState;
    }

    /**
     * Makes exactly one price button and at most one link and one activation button checked,
     * matching the stored selections. If the price type matches none of the six buttons, all stay
     * unchecked.
     */
    private void updatePopupButtonStates() {
        // Everything is cleared first, because a toggle left checked from the previous showing
        // would otherwise stay visible.
        mLimitButton.setChecked(false);
        mStopButton.setChecked(false);
        mStopLimitButton.setChecked(false);
        mMarketButton.setChecked(false);
        mMarketIfTouchedButton.setChecked(false);
        mRFQButton.setChecked(false);

        mActivationPreOpenButton.setChecked(false);
        mActivationOpenButton.setChecked(false);
        mActivationAtButton.setChecked(false);
        mActivationInButton.setChecked(false);
        mMarketOnCloseButton.setChecked(false);

        if(mSelectedPriceType.equals(PriceType.Limit)) {
            mLimitButton.setChecked(true);
        } else if(mSelectedPriceType.equals(PriceType.StopMarket)) {
            mStopButton.setChecked(true);
        } else if(mSelectedPriceType.equals(PriceType.StopLimit)) {
            mStopLimitButton.setChecked(true);
        } else if(mSelectedPriceType.equals(PriceType.Market)) {
            mMarketButton.setChecked(true);
        } else if(mSelectedPriceType.equals(PriceType.MarketIfTouched)) {
            mMarketIfTouchedButton.setChecked(true);
        } else if(mSelectedPriceType.equals(PriceType.RFQ)) {
            mRFQButton.setChecked(true);
        }

        // The link buttons are checked from the stored value even when the listener disables them,
        // so a disabled button can still appear checked.
        mOCOButton.setChecked(false);
        mAutoOCOButton.setChecked(false);

        if (mSelectedActivationButtonType == ActivationButtonType.PreOpen) {
            mActivationPreOpenButton.setChecked(true);
        } else if (mSelectedActivationButtonType == ActivationButtonType.Open) {
            mActivationOpenButton.setChecked(true);
        } else if (mSelectedActivationButtonType == ActivationButtonType.At) {
            mActivationAtButton.setChecked(true);
        } else if (mSelectedActivationButtonType == ActivationButtonType.In) {
            mActivationInButton.setChecked(true);
        } else if (mSelectedActivationButtonType == ActivationButtonType.MOC) {
            mMarketOnCloseButton.setChecked(true);
        }

        if(mSelectedOrderLinkButtonType == OrderLinkButtonType.OCO) {
            mOCOButton.setChecked(true);
        } else if (mSelectedOrderLinkButtonType == OrderLinkButtonType.AutoOCO) {
            mAutoOCOButton.setChecked(true);
        } // nothing selected when mSelectedOrderLink == OrderLinkButtonType.None.

        // Visibility and enabled states come only from the listener. Without one, the buttons keep
        // whatever state the layout or a previous opening left.
        if(mListener != null) {
            mLimitButton.setVisibility(mListener.isPriceTypeVisible(PriceType.Limit) ? View.VISIBLE : View.GONE );
            mStopButton.setVisibility(mListener.isPriceTypeVisible(PriceType.StopMarket) ? View.VISIBLE : View.GONE);
            mStopLimitButton.setVisibility(mListener.isPriceTypeVisible(PriceType.StopLimit) ? View.VISIBLE : View.GONE);
            mMarketButton.setVisibility(mListener.isPriceTypeVisible(PriceType.Market) ? View.VISIBLE : View.GONE);
            mMarketIfTouchedButton.setVisibility(mListener.isPriceTypeVisible(PriceType.MarketIfTouched) ? View.VISIBLE : View.GONE);
            mRFQButton.setVisibility(mListener.isPriceTypeVisible(PriceType.RFQ) ? View.VISIBLE : View.GONE);

            // Queried once per opening, and the result is applied to both link buttons together.
            boolean areOCOTypesEnabled = mListener.areOCOTypesEnabled();
            mOCOButton.setEnabled(areOCOTypesEnabled);
            mAutoOCOButton.setEnabled(areOCOTypesEnabled);

            boolean areActivationTypesEnabled = mListener.areActivationTypesEnabled();
            mActivationPreOpenButton.setEnabled(areActivationTypesEnabled);
            mActivationOpenButton.setEnabled(areActivationTypesEnabled);
            mActivationAtButton.setEnabled(areActivationTypesEnabled);
            mActivationInButton.setEnabled(areActivationTypesEnabled);
            mMarketOnCloseButton.setEnabled(areActivationTypesEnabled);
        }
    }

    /**
     * Unlike the other two setters, there is no equality check, so choosing the current price type
     * again still redraws and notifies.
     */
    private void setSelectedPriceType(PriceType priceType, boolean notify) {
        mSelectedPriceType = priceType;
        updateButtonImage();
        // The listener is called after the state and background are updated, so it sees the new
        // value through the getters.
        if(notify && mListener != null) {
            // An exception thrown by the listener is logged and swallowed, so the click handler
            // still goes on to dismiss the popup.
            try {
                mListener.onPriceTypeChanged(this, mSelectedPriceType);
            } catch (Exception ex) {
                Log.e(TAG, "onValueChanged(), onValueChangedListener raised an unhandled exception.", ex);
            }
        }
    }

    private void setSelectedOrderLinkButtonType(OrderLinkButtonType linkButtonType, boolean notify) {
        // A reference comparison is enough because enum constants are singletons; this early
        // return also keeps a repeated value from notifying twice.
        if(linkButtonType == mSelectedOrderLinkButtonType) return;

        mSelectedOrderLinkButtonType = linkButtonType;
        updateButtonImage();

        if(notify && mListener != null) {
            try {
                mListener.onOrderLinkButtonTypeChanged(this, mSelectedOrderLinkButtonType);
            } catch (Exception ex) {
                Log.e(TAG, "setSelectedOrderLink(), OrderTypeButtonSelectorListener.onOrderLinkChanged() raised an unhandled exception.", ex);
            }
        }
    }

    /**
     * Same contract as the link setter: skip on an equal value, store the new value, redraw, then
     * notify only if asked.
     */
    private void setSelectedActivationButtonType(ActivationButtonType activationType, boolean notify) {
        if (activationType == mSelectedActivationButtonType) return;

        mSelectedActivationButtonType = activationType;
        updateButtonImage();

        if (notify && mListener != null) {
            try {
                mListener.onActivationButtonTypeChanged(this, mSelectedActivationButtonType);
            } catch (Exception ex) {
                Log.e(TAG, "setSelectedActivationButtonType(), OrderTypeButtonSelectorListener.onActivationButtonTypeChanged() raised an unhandled exception.", ex);
            }
        }
    }

    /**
     * Picks the background from the selection that belongs to the current mode. The other
     * selections never affect the image, so in Full mode only the price type shows.
     */
    private void updateButtonImage() {
        switch (mButtonMode){
            case Full:
            case PriceTypesOnly:
                // If the price type matches none of the six branches, no resource is set and the
                // previous background stays.
                if(mSelectedPriceType.equals(PriceType.Limit)) {
                    setBackgroundResource(R.drawable.ordertypebutton_limit);
                } else if(mSelectedPriceType.equals(PriceType.StopMarket)) {
                    setBackgroundResource(R.drawable.ordertypebutton_stop);
                } else if(mSelectedPriceType.equals(PriceType.StopLimit)) {
                    setBackgroundResource(R.drawable.ordertypebutton_stoplimit);
                } else if(mSelectedPriceType.equals(PriceType.Market)) {
                    setBackgroundResource(R.drawable.ordertypebutton_market);
                } else if(mSelectedPriceType.equals(PriceType.MarketIfTouched)) {
                    setBackgroundResource(R.drawable.ordertypebutton_market_if_touched);
                } else if(mSelectedPriceType.equals(PriceType.RFQ)) {
                    setBackgroundResource(R.drawable.ordertypebutton_rfq);
                }
                break;
            // In this mode the background reflects the link selection and ignores the price type.
            case OrderLinksOnly:
                switch (mSelectedOrderLinkButtonType) {
                    case None:
                        setBackgroundResource(R.drawable.ordertypebutton_orderlink_none);
                        break;
                    case OCO:
                        setBackgroundResource(R.drawable.ordertypebutton_orderlink_oco);
                        break;
                    case AutoOCO:
                        setBackgroundResource(R.drawable.ordertypebutton_orderlink_auto_oco);
                        break;
                    default:
                        break;
                }
                break;
            // Activation images use selector drawables, which respond to the state_checked that is
            // always merged in onCreateDrawableState.
            case ActivationsOnly:
                switch (mSelectedActivationButtonType) {
                    case None:
                        setBackgroundResource(R.drawable.ordertypebutton_activation_none);
                        break;
                    case PreOpen:
                        setBackgroundResource(R.drawable.ordertypebutton_activation_preopen_selector);
                        break;
                    case Open:
                        setBackgroundResource(R.drawable.ordertypebutton_activation_open_selector);
                        break;
                    case At:
                        setBackgroundResource(R.drawable.ordertypebutton_activation_at_selector);
                        break;
                    case In:
                        setBackgroundResource(R.drawable.ordertypebutton_activation_in_selector);
                        break;
                    case MOC:
                        setBackgroundResource(R.drawable.ordertypebutton_activation_moc_selector);
                        break;
                    default:
                        break;
                }
                break;
        }

    }
}
