/*
 * Gives the account callbacks declared here empty bodies, so a concrete handler overrides only the
 * events it needs and inherits no-ops for the rest. Each event carries the affected Account, and
 * the order and position events also carry the Position involved. Because the class is abstract,
 * subclasses still choose which callbacks to override.
 */
package com.mitetia.api.accounts;

public abstract class AccountDataHandler implements IAccountDataHandler {
    @Override
    public void onTrades(com.mitetia.api.accounts.Account account, com.mitetia.api.accounts.Position position, java.util.List<com.mitetia.api.accounts.Trade> tradeList) {}

    @Override
    public void onOrderHistory(com.mitetia.api.accounts.Account account, com.mitetia.api.accounts.Position position, com.mitetia.api.accounts.Order order) {}

    @Override
    public void onAccountUpdate(com.mitetia.api.accounts.Account account, boolean sequenceIncrement) {}

    @Override
    public void onActiveAccountChanged(com.mitetia.api.accounts.Account account) {}

    @Override
    public void onAccountComplete(com.mitetia.api.accounts.Account account) {}

    @Override
    public void onAccountDetails(com.mitetia.api.accounts.Account account) {}

    @Override
    public void onOrderAdded(com.mitetia.api.accounts.Account account, com.mitetia.api.accounts.Position position, java.util.List<com.mitetia.api.accounts.Order> orderList) {}

    /**
     * Reports one trade leg of a fill, typed as the nested TradeLeg of MsgOrderUpdateD, alongside
     * the order it belongs to.
     */
    @Override
    public void onOrderFillLeg(com.mitetia.api.accounts.Account account, com.mitetia.api.accounts.Position position, com.mitetia.api.accounts.Order order, com.mitetia.messages.MsgOrderUpdateD.TradeLeg tradeLeg) {}

    @Override
    public void onOrderUpdate(com.mitetia.api.accounts.Account account, com.mitetia.api.accounts.Position position, java.util.List<com.mitetia.api.accounts.Order> orderList) {}

    /**
     * The order list is passed with the position, so an override can handle both together instead
     * of looking the orders up again.
     */
    @Override
    public void onPositionDayChange(com.mitetia.api.accounts.Account account, com.mitetia.api.accounts.Position position, java.util.List<com.mitetia.api.accounts.Order> orderList) {}

    @Override
    public void onPositionUpdate(com.mitetia.api.accounts.Account account, com.mitetia.api.accounts.Position position) {}

    @Override
    public void onOrderRemoved(com.mitetia.api.accounts.Account account, com.mitetia.api.accounts.Position position, java.util.List<com.mitetia.api.accounts.Order> orderList) {}

    /**
     * The default ignores both the message and the important flag.
     */
    @Override
    public void onAccountNotify(com.mitetia.api.accounts.Account account, java.lang.String message, boolean important) {}

    /**
     * Adds a ResponsePending value to the usual account, position and order list arguments; the
     * default ignores all of them.
     */
    @Override
    public void onOrderPerformance(com.mitetia.api.accounts.Account account, com.mitetia.api.accounts.Position position, java.util.List<com.mitetia.api.accounts.Order> orderList, com.mitetia.definitions.ResponsePending responsePending) {}
}
