/*
 * Declares the callbacks an account-data listener implements. They are a description plus
 * notifications for the active-account switch, account completion, updates and details, and
 * position and day changes. They also cover order additions, updates, removals and history,
 * trades, fill legs, account messages and order performance. Order and trade events carry the
 * affected Position with the changed items.
 */
package com.mitetia.api.accounts;

import com.mitetia.definitions.ResponsePending;
import com.mitetia.messages.MsgOrderUpdateD.TradeLeg;

import java.util.List;

public interface IAccountDataHandler {
    String getDescription();

    void onActiveAccountChanged(Account account);

    void onAccountComplete(Account account);

    void onAccountUpdate(Account account, boolean sequenceIncrement);

    void onAccountDetails(Account account);

    void onPositionUpdate(Account account, Position position);

    void onPositionDayChange(Account account, Position position, List<Order> changedOrders);

    void onOrderUpdate(Account account, Position position, List<Order> orders);

    void onOrderAdded(Account account, Position position, List<Order> orders);

    void onOrderRemoved(Account account, Position position, List<Order> orders);

    void onOrderHistory(Account account, Position position, Order order);

    void onTrades(Account account, Position position, List<Trade> trades);

    void onOrderFillLeg(Account account, Position position, Order order, TradeLeg leg);

    void onAccountNotify(Account account, String message, boolean important);

    void onOrderPerformance(Account account, Position position, List<Order> orders, ResponsePending pending);
}
