/*
 * Groups one or more orders that share an initial order change into a single alert, keeping per
 * order its latest change, notification text and update count. updateOrder feeds in later order
 * states and records the most recent change overall. getAlertText turns that state into the
 * message: a single order's own notification, or, for revisions and pulls across several orders, a
 * count of successes once a later change has been recorded. Display flags let callers mark the
 * alert as shown.
 */
package com.mitetia.application.contract;

import com.mitetia.Resource;
import com.mitetia.api.MarketData;
import com.mitetia.api.accounts.Order;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.OrderChange;
import com.mitetia.util.Range;
import com.mitetia.util.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class OrderChangedAlert {
    private static class OrderChangeDetail {
        public final String OrderID;
        public OrderChange LastChange;
        public String Notification;
        public int Updates = 0;

        public OrderChangeDetail(String orderID, OrderChange orderChange, String orderChangeNotification) {
            OrderID = orderID;
            LastChange = orderChange;
            Notification = orderChangeNotification;
        }

        @Override
        public String toString() {
            return OrderID + ": " + LastChange + " (" + Updates + ")";
        }
    }

    /**
     * Keyed by order unique ID; a repeated ID in the constructor list leaves only the last entry
     * built for it.
     */
    private final Hashtable<String, OrderChangeDetail> mOrders = new Hashtable<String, OrderChangeDetail>();
    private final OrderChange mChange;
    /**
     * Change from the most recent updateOrder call across all orders; the single-order constructor
     * leaves it null until then.
     */
    private OrderChange mLastChange;
    public NDateTime DisplayAfter = NDateTime.MinValue;

    /**
     * Set once by setDisplayed; nothing here clears it.
     */
    public boolean mDisplayed = false;

    public OrderChangedAlert(OrderChange orderChange, String orderID, String orderChangeNotification) {
        mChange = orderChange;
        mOrders.put(orderID, new OrderChangeDetail(orderID, orderChange, orderChangeNotification));
    }

    public OrderChangedAlert(OrderChange orderChange, List<String> orderIDs, String orderChangeNotification) {
        mChange = orderChange;
        mLastChange = orderChange;

        for (String orderID : orderIDs)
            mOrders.put(orderID, new OrderChangeDetail(orderID, orderChange, orderChangeNotification));
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("\"").append(getAlertText()).append("\" ");
        builder.append("Change/Last: ").append(mChange).append("/").append(mLastChange);

        List<String> tags = new ArrayList<String>();
        for (OrderChangeDetail detail : mOrders.values())
            tags.add(detail.toString());

        builder.append("[").append(TextUtils.join(", ", tags)).append("]");

        return builder.toString();
    }

    public boolean getDisplayed() {
        return mDisplayed;
    }

    public void setDisplayed() {
        mDisplayed = true;
    }

    /**
     * True only when every order has the same non-zero update count. Example: counts 1 and 1 give
     * true, 1 and 2 give false, and 0 and 0 give false.
     */
    public boolean getAllUpdated() {
        Range<Integer> upd = Range.empty();
        for (OrderChangeDetail order : mOrders.values())
            upd = upd.expanded(order.Updates);

        return upd.start().equals(upd.end()) && upd.start() > 0;
    }

    public String getAlertText() {
        if (mOrders.size() == 1)
            return mOrders.values().iterator().next().Notification;

        else if (mOrders.size() > 1) {

            if (mChange == OrderChange.SubmissionSent) {
                // Hashtable iteration order is unspecified, so with several orders the
                // notification shown comes from an arbitrary one of them.
                return mOrders.values().iterator().next().Notification;
            } else if (mChange == OrderChange.RevisionSent) {
                return getMultipleOrderRevisionAlertText();
            } else if (mChange == OrderChange.PullSent) {
                return getMultipleOrderPullAlertText();
            }
        }

        // Reached for any other change kind with several orders, or when there are no orders.
        return "";
    }

    public String getMultipleOrderRevisionAlertText() {
        // As long as no update has moved mLastChange away from the initial change, one order's
        // notification is used.
        if (mLastChange == mChange)
            return mOrders.values().iterator().next().Notification;

        int successfulRevisions = 0;
        for (OrderChangeDetail detail : mOrders.values()) {
            if (detail.LastChange == OrderChange.RevisionSuccess)
                ++successfulRevisions;
        }

        // Example: three orders with two now at RevisionSuccess give the success description, a
        // line break, then 2 and the localized suffix; with none successful, an arbitrary order's
        // notification is shown.
        if (successfulRevisions > 0) {
            return
                    OrderChange.RevisionSuccess.getDescription() + ":\r\n" +
                            Integer.toString(successfulRevisions) + " " + Resource.localizeString("ack_orders_revised");
        }

        return mOrders.values().iterator().next().Notification;
    }

    /**
     * Same scheme as the revision text, counting PullSuccess instead.
     */
    public String getMultipleOrderPullAlertText() {
        if (mLastChange == mChange)
            return mOrders.values().iterator().next().Notification;

        int successes = 0;
        for (OrderChangeDetail detail : mOrders.values()) {
            if (detail.LastChange == OrderChange.PullSuccess)
                ++successes;
        }

        if (successes > 0) {
            return
                    OrderChange.PullSuccess.getDescription() + ":\r\n" +
                            Integer.toString(successes) + " " + Resource.localizeString("ack_orders_pulled");
        }

        return mOrders.values().iterator().next().Notification;
    }

    /**
     * Returns false and changes nothing for an order not in this alert. Otherwise the stored
     * notification becomes the change description, a line break, the order summary and its status
     * in parentheses, and that order's update count goes up by one.
     */
    public boolean updateOrder(final Order order, final MarketData market) {
        if (mOrders.containsKey(order.getUniqueID())) {

            OrderChangeDetail detail = mOrders.get(order.getUniqueID());

            String statusText = order.getOrderStatusDisplay();
            String orderSummary = order.getFullOrderSummary(market);
            String notification = order.getChange().getDescription() + ":\r\n" + orderSummary + " (" + statusText + ")";

            detail.LastChange = order.getChange();
            mLastChange = order.getChange();
            detail.Notification = notification;
            ++detail.Updates;

            return true;
        } else
            return false;
    }
}
