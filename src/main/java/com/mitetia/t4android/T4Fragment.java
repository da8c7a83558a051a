/*
 * Base fragment that keeps a bound T4Service while started, moves service and account events onto
 * its Handler's thread, and offers helpers that submit, revise and pull orders and report the
 * outcome as toasts. onStart binds, and the ServiceConnection stores the service and posts
 * onServiceConnected, which registers the host handler and any subclass AccountDataHandler; onStop
 * undoes both before unbinding. Order acknowledgements pass through a pending-alert list: a
 * delayed alert waits briefly so that matching updates given to onAlertOrderUpdates can merge into
 * it and push its display time back, and then one custom toast is shown. Every display path shares
 * mPreviousToast, so each new toast cancels the last one.
 */
package com.mitetia.t4android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.mitetia.api.Market;
import com.mitetia.api.OrderPull;
import com.mitetia.api.OrderRevise;
import com.mitetia.api.OrderSubmit;
import com.mitetia.api.OrderSubmitAction;
import com.mitetia.api.SubmitResult;
import com.mitetia.api.T4HostService;
import com.mitetia.api.T4HostServiceHandler;
import com.mitetia.api.accounts.AccountDataHandler;
import com.mitetia.api.accounts.Order;
import com.mitetia.application.contract.OrderChangedAlert;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.connection.T4Service;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.OrderChange;
import com.mitetia.definitions.priceconversion.PriceFormat;
import com.mitetia.messages.MsgNotification;

import java.util.ArrayList;
import java.util.List;

public abstract class T4Fragment extends Fragment {

    protected static final boolean OFFLINE_MODE = false;

    private final String TAG  = "T4Fragment";

    /**
     * The no-argument Handler posts to the Looper of the thread that built the fragment; every
     * callback below is reposted here so the hooks run on that thread.
     */
    protected Handler mHandler = new Handler();
    /**
     * Non-null only between the connection callback and onStop or a disconnect; each helper
     * null-checks it before use.
     */
    protected T4Service mT4Service;
    /**
     * Null unless the host activity implements DisplayMarketHandler; while it is null the display
     * helpers do nothing.
     */
    private DisplayMarketHandler mDisplayMarketHandler;

    public T4Fragment() {
        super();
        mDisplayMarketHandler = null;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only an activity that implements DisplayMarketHandler is kept; any other leaves the
        // field as it was.
        if (getActivity() != null && getActivity() instanceof DisplayMarketHandler) {
            mDisplayMarketHandler = (DisplayMarketHandler) getActivity();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG, "onStart(), Binding service.");
        Intent t4Intent= new Intent(getActivity(), T4Service.class);
        // Binding is asynchronous, so mT4Service stays null until t4Connection is called back.
        getActivity().bindService(t4Intent, t4Connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Unregistration happens while the service reference is still held, before the unbind and
        // the null assignment below. For the call to match, getAccountDataHandler must return the
        // same instance it returned on connect.
        if (mT4Service != null && mT4Service.host.getAccountData() != null ) {
            AccountDataHandler accountDataHandler = getAccountDataHandler();
            if (accountDataHandler != null) {
                mT4Service.host.getAccountData().unregisterForAccountData(accountDataHandler);
            }
        }

        if (mT4Service != null) {
            mT4Service.host.unregisterHostServiceHandler(mHostServiceHandler);
        }

        Log.d(TAG, "onStop(), Unbinding service.");
        // Runs even if the connection never completed, since onStart always bound.
        getActivity().unbindService(t4Connection);
        // Cleared here because an explicit unbind gets no onServiceDisconnected callback, so later
        // helpers and posted hooks see the service as gone.
        mT4Service = null;
    }

    protected void onServiceConnected() {
        Log.d(TAG, "onServiceConnected()");
        // Rechecked because this runs later from the Handler, and onStop may have cleared the
        // field in between.
        if (mT4Service != null) {
            mT4Service.host.registerHostServiceHandler(mHostServiceHandler);
            AccountDataHandler accountDataHandler = getAccountDataHandler();
            if (accountDataHandler != null) {
                // Only a handler supplied by a subclass is registered; the default
                // getAccountDataHandler returns null.
                mT4Service.host.getAccountData().registerForAccountData(accountDataHandler);
            }
        }
    }

    protected void onServiceDisconnected() {
    }

    protected void onServiceStateChanged(T4HostService.ServiceState newState) {
        Log.d(TAG, "onServiceStateChange(), NewState: " + newState);
    };

    private ServiceConnection t4Connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The cast assumes the service runs in this process and returns its LocalBinder.
            T4Service.LocalBinder serviceBinder = (T4Service.LocalBinder)binder;
            mT4Service = serviceBinder.getService();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    T4Fragment.this.onServiceConnected();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared before posting, so code that runs ahead of the posted hook already sees no
            // service.
            mT4Service = null;
            Log.d(TAG, "onServiceDisconnected()");
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    T4Fragment.this.onServiceDisconnected();
                }
            });
        }
    };

    /**
     * Notifications are ignored and isActiveUI reports false; only state changes are passed on,
     * reposted to the Handler.
     */
    T4HostServiceHandler mHostServiceHandler = new T4HostServiceHandler() {
        @Override
        public void onNotification(MsgNotification msg) {

        }

        @Override
        public void onServiceStateChanged(final T4HostService.ServiceState newState) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    T4Fragment.this.onServiceStateChanged(newState);
                }
            });
        }

        @Override
        public boolean isActiveUI() { return false; }
    };

    /**
     * Subclasses return their account handler here. It is read once in onServiceConnected and
     * again in onStop.
     */
    protected AccountDataHandler getAccountDataHandler() {
        return null;
    }

    /**
     * The Market variants read the three IDs from m and skip a null m; the string variants pass
     * their IDs through unchecked.
     */
    protected void displayLadder(final Market m) {
        if (m != null && mDisplayMarketHandler != null) {
            mDisplayMarketHandler.onDisplayMarket(m.getExchangeID(), m.getContractID(),  m.getMarketID(), DisplayAs.Ladder);
        }
    }

    protected void displayLadder(final String exchangeID, final String contractID, final String marketID ) {
        if (mDisplayMarketHandler != null) {
            mDisplayMarketHandler.onDisplayMarket(exchangeID, contractID, marketID, DisplayAs.Ladder);
        }
    }

    protected void displayChart(final Market m) {
        if (m != null && mDisplayMarketHandler != null) {
            mDisplayMarketHandler.onDisplayMarket(m.getExchangeID(), m.getContractID(),  m.getMarketID(), DisplayAs.Chart);
        }
    }

    protected void displayChart(final String exchangeID, final String contractID, final String marketID ) {
        if (mDisplayMarketHandler != null) {
            mDisplayMarketHandler.onDisplayMarket(exchangeID, contractID, marketID, DisplayAs.Chart);
        }
    }

    /**
     * The submit result and message are read right after submitNewOrder returns.
     * onResetOrderControls runs whether or not a service was bound.
     */
    protected void submitOrder(OrderSubmitAction orderSubmitAction) {
        if (mT4Service != null) {

            mT4Service.host.getAccountData().submitNewOrder(orderSubmitAction);

            // Give a visual cue that the order has been submitted.
            if (orderSubmitAction.getSubmitResult() == SubmitResult.SubmitSuccess) {
                String orderInfo = orderSubmitAction.getSubmitMessage();
                // Buy selects the bid success string and any other side the offer string; a
                // non-empty submit message is appended after one space.
                String successMsg = !orderInfo.isEmpty() ?
                        (orderSubmitAction.Side.equals(BuySell.Buy) ?
                                getString(R.string.order_submit_success_bid) + ' ' + orderInfo :
                                getString(R.string.order_submit_success_offer) + ' ' +  orderInfo) :
                        (orderSubmitAction.Side.equals(BuySell.Buy) ?
                                getString(R.string.order_submit_success_bid) :
                                getString(R.string.order_submit_success_offer));

                // Queued rather than shown at once, so updates for this order's unique ID can
                // merge into the alert within the delay.
                displayOrderChangedAlertToastDelayed(new OrderChangedAlert(OrderChange.SubmissionSent,
                        orderSubmitAction.getOrder().getUniqueID(), successMsg), ORDER_CHANGE_ALERT_DISPLAY_DELAY);

            }
            else if (orderSubmitAction.getSubmitResult() == SubmitResult.SubmitFailed) {
                // ackRequired is false, so the failure toast shows even when acknowledgements are
                // turned off.
                displayAlertToast(getText(R.string.order_submit_failed), false);
            }
        }

        onResetOrderControls();
    }

    /**
     * Same flow as the single-action overload, but the side and order ID for the alert come from
     * the first entry, get(0).
     */
    protected void submitOrder(OrderSubmit orderSubmit) {
        if (mT4Service != null) {

            mT4Service.host.getAccountData().submitNewOrder(orderSubmit);

            // Give a visual cue that the order has been submitted.
            if (orderSubmit.getSubmitResult() == SubmitResult.SubmitSuccess) {
                String orderInfo = orderSubmit.getSubmitMessage();
                String successMsg = !orderInfo.isEmpty() ?
                        (orderSubmit.get(0).Side.equals(BuySell.Buy) ?
                                getString(R.string.order_submit_success_bid) + ' ' + orderInfo :
                                getString(R.string.order_submit_success_offer) + ' ' +  orderInfo) :
                        (orderSubmit.get(0).Side.equals(BuySell.Buy) ?
                                getString(R.string.order_submit_success_bid) :
                                getString(R.string.order_submit_success_offer));

                displayOrderChangedAlertToastDelayed(new OrderChangedAlert(OrderChange.SubmissionSent,
                        orderSubmit.get(0).getOrder().getUniqueID(), successMsg), ORDER_CHANGE_ALERT_DISPLAY_DELAY);

            }
            else if (orderSubmit.getSubmitResult() == SubmitResult.SubmitFailed) {
                displayAlertToast(getText(R.string.order_submit_failed), false);
            }
        }

        onResetOrderControls();
    }

    protected void reviseOrder(OrderRevise orderRevise) {
        if (mT4Service != null) {
            // success turns true only on SubmitSuccess; a NotSubmitted result produces no toast at
            // all.
            boolean success = false;
            mT4Service.host.getAccountData().reviseOrders(orderRevise);
            String protoResult = orderRevise.getSubmitMessage();
            if (orderRevise.getSubmitResult() != SubmitResult.NotSubmitted) {
                String orderInfo;

                if (orderRevise.getSubmitResult() == SubmitResult.SubmitSuccess) {
                    orderInfo = getString(R.string.order_revise_success);
                    success = true;
                }
                else {
                    orderInfo = getString(R.string.order_revise_failed);
                }

                // The status text from resources comes first, then the submit message after a
                // space when that message is non-empty.
                String successMsg = !protoResult.isEmpty() ? orderInfo + ' ' + protoResult : orderInfo;
                // When a successful request has revisions, the alert tracks every revised order ID
                // so their updates can merge into it. Otherwise, a plain toast is shown.
                if (success && orderRevise.Revisions.size() > 0) {
                    List<String> ids = new ArrayList<>();
                    for (OrderRevise.Revision r : orderRevise.Revisions) {
                        ids.add(r.OrderID);
                    }
                    displayOrderChangedAlertToastDelayed(new OrderChangedAlert(OrderChange.RevisionSent,
                            ids, successMsg), ORDER_CHANGE_ALERT_DISPLAY_DELAY);
                }
                else {
                    // Passing success as ackRequired means a failure toast always shows, while a
                    // success toast without revisions shows only when acknowledgements are
                    // enabled.
                    displayAlertToast(successMsg, success);
                }
            }
        }

        onResetOrderControls();
    }

    /**
     * Unlike the submit and revise helpers, this one does not call onResetOrderControls.
     */
    protected void pullOrder(OrderPull orderPull) {
        if (mT4Service != null ) {
            mT4Service.host.getAccountData().pullOrders(orderPull);
            if (orderPull.getSubmitResult() == SubmitResult.SubmitSuccess) {
                String orderInfo;

                // Buy and Sell pulls report the pulled price in the AppSettings price display
                // format; any other side falls back to a generic acknowledgement.
                if (orderPull.Side.equals(BuySell.Buy)) {
                    String price = PriceFormat.convertPriceToDisplayFormat(orderPull.Price,
                            orderPull.Market, AppSettings.instance.MarketData.PriceDisplay);

                    orderInfo = getString(R.string.order_pull_success_buys) + " @" + price;
                }

                else if (orderPull.Side.equals(BuySell.Sell)) {
                    String price = PriceFormat.convertPriceToDisplayFormat(orderPull.Price,
                            orderPull.Market, AppSettings.instance.MarketData.PriceDisplay);

                    orderInfo = getString(R.string.order_pull_success_sells) + " @" + price;
                }
                else {
                    orderInfo = getString(R.string.ack_order_pull);
                }

                // The alert tracks every ID returned by getPulledOrderIDs, so updates for those
                // pulls merge into it.
                displayOrderChangedAlertToastDelayed(new OrderChangedAlert(OrderChange.PullSent,
                        orderPull.getPulledOrderIDs(), orderInfo), ORDER_CHANGE_ALERT_DISPLAY_DELAY);
            }
            else if (orderPull.getSubmitResult() == SubmitResult.SubmitFailed) {
                final String protoResult = orderPull.getSubmitMessage();
                // The failure text is followed by ": " and the submit message when that message is
                // non-empty; it is shown whatever the acknowledgement setting.
                String infoMsg = !protoResult.isEmpty() ?
                        getString(R.string.order_pull_failed) + ": " + protoResult :
                        getString(R.string.order_pull_failed);

                displayAlertToast(infoMsg, false);
            }
        }
    }


    /**
     * Hook for subclasses to reset order entry after a submit or revise; empty by default.
     */
    protected void onResetOrderControls() {
    }

    // Keep a reference to any previous Toast so we can force a cancelation before displaying
    // the next one. If we don't, they may start to queue up and the app will seem to lag.
    private Toast mPreviousToast = null;

    /**
     * How long an acknowledgement waits before it is shown, and how far each merged update pushes
     * it back.
     */
    private static final int ORDER_CHANGE_ALERT_DISPLAY_DELAY = 150; // Milliseconds.

    /**
     * Alerts waiting to be shown; entries leave only through displayOrderChangedAlertToast.
     */
    private List<OrderChangedAlert> mPendingAlerts = new ArrayList<>();

    protected void onAlertOrderUpdates(List<Order> orders) {

        // Without a bound service the updates are dropped.
        if (mT4Service != null) {

            for (final Order o : orders) {

                Log.d(TAG, "onAlertOrderUpdates(), order: " + o.getUniqueID() + ", change: " + o.getChange());

                boolean isPending = false;
                // Every pending alert is offered the order, so one update can extend several
                // alerts; each alert that accepts it is deferred another 150 ms from now.
                for (OrderChangedAlert oia : mPendingAlerts) {
                    if (oia.updateOrder(o, mT4Service.host.getMarketData())) {
                        isPending = true;
                        oia.DisplayAfter = NDateTime.now().AddMilliseconds(ORDER_CHANGE_ALERT_DISPLAY_DELAY);
                    }
                }

                // An update that no pending alert claims is shown at once as its own alert, built
                // from the change description, the order summary and the status.
                if (!isPending) {

                    String orderStatus = o.getOrderStatusDisplay();
                    String orderText = o.getFullOrderSummary(mT4Service.host.getMarketData());
                    String alertText = o.getChange().getDescription() + ":\r\n" + orderText + " (" + orderStatus + ')';

                    if (!alertText.isEmpty()) {

                        displayOrderChangedAlertToast(new OrderChangedAlert(o.getChange(), o.getUniqueID(), alertText));
                    }
                }

            }
        }
    }

    /**
     * With acknowledgements disabled, the alert is neither queued nor scheduled. Example: a call
     * with 150 at time T sets DisplayAfter to T+150 and checks at T+150; if an update at T+100
     * moved DisplayAfter to T+250, that check reschedules itself for the remaining 100 ms.
     */
    protected void displayOrderChangedAlertToastDelayed(final OrderChangedAlert alertLoc, int millisecDelay) {

        if (AppSettings.instance.Tap2Trade.DisplayOrderAcknowledgements) {
            alertLoc.DisplayAfter = NDateTime.now().AddMilliseconds(millisecDelay);
            mPendingAlerts.add(alertLoc);
            Log.d(TAG, "displayOrderChangedAlertToastDelayed(), " + alertLoc);
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    processPendingOrderChangedAlertToast(alertLoc);
                }
            }, millisecDelay);
        }
    }

    private void processPendingOrderChangedAlertToast(final OrderChangedAlert alertLoc) {
        // An alert already shown through another path is not shown twice.
        if (alertLoc.getDisplayed()) {
            return;
        }

        // compareTo > 0 requires now to be strictly past DisplayAfter; when the times are exactly
        // equal, the remainder is 0 and the check reposts right away.
        if (NDateTime.now().compareTo(alertLoc.DisplayAfter) > 0) {
            displayOrderChangedAlertToast(alertLoc);
        }
        else {
            // Reschedule for the remaining delay.
            long delayLeft = (long)alertLoc.DisplayAfter.Subtract(NDateTime.now()).getTotalMilliseconds();
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    processPendingOrderChangedAlertToast(alertLoc);
                }
            }, delayLeft);
        }
    }

    protected void displayOrderChangedAlertToast(OrderChangedAlert alertLoc) {
        // Get rid of it so it doesn't build up. No big deal if we don't display it.
        mPendingAlerts.remove(alertLoc);

        // Only if enabled, not already displayed and the screen is still shown.
        if (AppSettings.instance.Tap2Trade.DisplayOrderAcknowledgements && !alertLoc.getDisplayed() && getView() != null) {
            // Marked before the toast is built, so any check still scheduled for this alert
            // returns early.
            alertLoc.setDisplayed();

            // In case this new alert is displayed before the previous alert times out.
            if (mPreviousToast != null) {
                mPreviousToast.cancel();
                mPreviousToast = null;
            }

            Log.d(TAG, "displayOrderChangedAlertToast(), Displaying: " + alertLoc);
            LayoutInflater inflater = getActivity().getLayoutInflater();
            // Needs getView() to be non-null, which the condition above ensures.
            View layout = inflater.inflate(R.layout.order_change_alert_toast_layout,
                    (ViewGroup) getView().findViewById(R.id.toast_layout_root));

            TextView text = layout.findViewById(R.id.toast_text);
            text.setText(alertLoc.getAlertText());

            mPreviousToast = new Toast(getActivity().getApplicationContext());
            // Placed bottom-centre, offset 47 pixels up from the bottom edge.
            mPreviousToast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 47);
            mPreviousToast.setDuration(Toast.LENGTH_SHORT);
            mPreviousToast.setView(layout);
            mPreviousToast.show();
        }
    }

    /**
     * All three overloads cancel the previous toast first, even when the new one is suppressed;
     * with ackRequired true, the new toast shows only when acknowledgements are enabled.
     */
    protected void displayAlertToast(int stringResourceID, final boolean ackRequired) {
        // In case previous alert has still not timed out.
        if (mPreviousToast != null) {
            mPreviousToast.cancel();
            mPreviousToast = null;
        }

        if (!ackRequired || AppSettings.instance.Tap2Trade.DisplayOrderAcknowledgements) {
            mPreviousToast = Toast.makeText(getActivity(), getString(stringResourceID), Toast.LENGTH_SHORT);
            mPreviousToast.show();
        }
    }

    protected void displayAlertToast(final String msg, final boolean ackRequired) {
        // In case previous alert has still not timed out.
        if (mPreviousToast != null) {
            mPreviousToast.cancel();
            mPreviousToast = null;
        }

        if (!ackRequired || AppSettings.instance.Tap2Trade.DisplayOrderAcknowledgements) {
            mPreviousToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
            mPreviousToast.show();
        }
    }

    /**
     * The CharSequence overload keeps any styling in text from getText, as used for the submit
     * failure message.
     */
    protected void displayAlertToast(final CharSequence msg, final boolean ackRequired) {
        // In case previous alert has still not timed out.
        if (mPreviousToast != null) {
            mPreviousToast.cancel();
            mPreviousToast = null;
        }

        if (!ackRequired || AppSettings.instance.Tap2Trade.DisplayOrderAcknowledgements) {
            mPreviousToast = Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT);
            mPreviousToast.show();
        }
    }
}
