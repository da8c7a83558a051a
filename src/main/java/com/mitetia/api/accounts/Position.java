/*
 * Keeps the client-side state for one market within an account: the latest position snapshot and
 * every known order, keyed by UniqueID. Incoming server messages arrive through
 * processAccountPosition, processOrderUpdate, processOrderHistory and processPositionDayChange.
 * These replace the snapshot, create or change Order objects, or drop finished orders. Outgoing
 * requests go the other way: createNewOrder registers a local Order before it returns the
 * submission message, and createRevise edits an order's last update in place and marks it pending.
 * The revision and pull builders group orders by executing login ID and split each group at
 * MAX_BATCH_ORDERS orders per message.
 */
package com.mitetia.api.accounts;

import com.mitetia.Log;
import com.mitetia.api.Market;
import com.mitetia.api.OrderRevise;
import com.mitetia.api.OrderSubmit;
import com.mitetia.api.OrderSubmitAction;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.AccountCode;
import com.mitetia.definitions.ActivationType;
import com.mitetia.definitions.BillingFee;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.CTI;
import com.mitetia.definitions.OpenClose;
import com.mitetia.definitions.OrderLink;
import com.mitetia.definitions.OrderStatus;
import com.mitetia.definitions.Origin;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.PrimaryUserType;
import com.mitetia.definitions.ResponsePending;
import com.mitetia.definitions.RevisionType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.messages.MsgAccountDayChange;
import com.mitetia.messages.MsgAccountPosition2;
import com.mitetia.messages.MsgOrderHistory2;
import com.mitetia.messages.MsgOrderPull2;
import com.mitetia.messages.MsgOrderRevision2;
import com.mitetia.messages.MsgOrderSubmission2;
import com.mitetia.messages.MsgOrderUpdateBaseD;
import com.mitetia.messages.MsgOrderUpdateD;
import com.mitetia.messages.MsgOrderUpdateFailedD;
import com.mitetia.messages.MsgOrderUpdateMultiD;
import com.mitetia.messages.MsgOrderUpdateStatusD;
import com.mitetia.messages.MsgOrderUpdateTradeD;
import com.mitetia.messages.MsgOrderUpdateTradeLegD;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class Position {

    /**
     * Tag passed to Log for every warning and error raised in this class.
     */
    public static final String TAG = "Position";

    /**
     * Caps the number of orders in one revision or pull message. When a login's current message
     * already holds 16 entries, the next order starts a new message, so 20 orders under one login
     * become two messages of 16 and 4.
     */
    static final int MAX_BATCH_ORDERS = 16;

    public final String MarketID;

    /**
     * Latest position snapshot. processAccountPosition replaces it as a whole rather than merging
     * into it, and it starts as an empty message so it can be read before the first server
     * snapshot arrives.
     */
    public MsgAccountPosition2 mPosition = new MsgAccountPosition2();
    /**
     * Orders keyed by UniqueID, holding both locally created orders and orders the server
     * announces. LinkedHashMap keeps insertion order, so the pull builders and day-change pruning
     * visit orders in the order they were first added.
     */
    public LinkedHashMap<String, Order> mOrders = new LinkedHashMap<>();

    public Position(String marketID) {
        MarketID = marketID;
    }

    public int getOrderCount() {
        return mOrders.size();
    }

    /**
     * Returns null when no order with that UniqueID is known.
     */
    public Order getOrder(String orderID) {
        return mOrders.get(orderID);
    }

    /**
     * values() is a live view backed by the map, so callers see later additions and removals. The
     * map must not change while a caller iterates it, or the fail-fast iterator throws
     * ConcurrentModificationException.
     */
    public Iterable<Order> getOrders() {
        return mOrders.values();
    }

    /**
     * Keeps a reference to the given message as the new snapshot and drops the earlier one.
     */
    public void processAccountPosition(MsgAccountPosition2 position) {
        mPosition = position;
    }

    /**
     * Drops orders that are no longer working and belong to an earlier trade date. It returns the
     * removed orders in map order and returns an empty list when none qualify.
     */
    public List<Order> processPositionDayChange(MsgAccountDayChange msg) {
        List<Order> rtn = new ArrayList<>();
        // Uses an explicit iterator so entries can be removed with it.remove() during the loop;
        // removing through the map itself would throw ConcurrentModificationException.
        for (Iterator<Map.Entry<String, Order>> it = mOrders.entrySet().iterator(); it.hasNext();) {
            Order order = it.next().getValue();
            // Working orders are kept whatever their trade date.
            if (!order.getIsWorking()) {
                // A MinValue trade date acts as a wildcard that clears every non-working order.
                // Otherwise only strictly earlier dates are removed, so an order from the same
                // trade date as the message stays.
                if (msg.TradeDate.equals(NDateTime.MinValue) || order.getTradeDate().compareTo(msg.TradeDate) < 0) {
                    rtn.add(order);
                    it.remove();
                }
            }
        }
        return rtn;
    }

    /**
     * Applies a batch of per-order messages and fills the three caller-supplied lists, without
     * clearing them first. It returns the largest Time in ticks among the messages it applied, for
     * example 250 for times 100, 250 and 180. It returns 0 when the batch is empty or every
     * message was skipped.
     */
    public long processOrderUpdate(MsgOrderUpdateMultiD msg, List<Order> addedOrders, List<Order> updatedOrders, List<Trade> updatedTrades) {
        long rtnTicks = 0;
        for (MsgOrderUpdateBaseD tempMsg : msg.Messages) {
            // This lookup also finds orders created by createNewOrder, because the submission
            // carried the same UniqueID. Their first server update therefore takes the update
            // branch, not the add branch.
            Order order = mOrders.get(tempMsg.UniqueID);
            if (order == null) {
                // New orders should always transmit everything we need.
                if (tempMsg instanceof MsgOrderUpdateD) {
                    // Only a full update can create an Order. Status, trade or failure messages
                    // for an unknown ID are logged and skipped, and their time does not count
                    // toward the returned ticks.
                    order = new Order((MsgOrderUpdateD)tempMsg);
                    mOrders.put(tempMsg.UniqueID, order);
                    addedOrders.add(order);
                    rtnTicks = Math.max(rtnTicks, tempMsg.Time.getTicks());
                } else {
                    Log.w(TAG, "processOrderUpdate(), Order not found and incomplete update: '" + tempMsg.UniqueID + "'");
                }
            } else {
                // Each case casts to the concrete class, which relies on getMessageType matching
                // the message's actual type.
                switch (tempMsg.getMessageType()) {
                    case OrderUpdateD:
                        order.processOrderUpdate((MsgOrderUpdateD)tempMsg);
                        break;
                    case OrderUpdateFailedD:
                        order.processOrderFailed((MsgOrderUpdateFailedD)tempMsg);
                        break;
                    case OrderUpdateStatusD:
                        order.processOrderStatus((MsgOrderUpdateStatusD)tempMsg);
                        break;
                    case OrderUpdateTradeD:
                        // Only non-null trades are reported. The order is still listed as updated
                        // either way.
                        Trade tempTrade = order.processOrderTrade((MsgOrderUpdateTradeD)tempMsg);
                        if (tempTrade != null) {
                            updatedTrades.add(tempTrade);
                        }
                        break;
                    case OrderUpdateTradeLegD:
                        order.processOrderTradeLeg((MsgOrderUpdateTradeLegD)tempMsg);
                        break;
                    // Unknown types are only logged. The order still goes into updatedOrders
                    // below, and its time still counts.
                    default:
                        Log.e(TAG, "processOrderUpdate(), Message type not implemented: '" + tempMsg.getMessageType() + "'");
                        break;
                }
                // Added once per message, so an order touched by three messages in one batch
                // appears three times. An order created earlier in the same batch appears in both
                // addedOrders and updatedOrders.
                updatedOrders.add(order);
                rtnTicks = Math.max(rtnTicks, tempMsg.Time.getTicks());
            }
        }
        return rtnTicks;
    }

    /**
     * Applies history to a known order. When the UniqueID is unknown it logs the problem, discards
     * the history and returns null.
     */
    public Order processOrderHistory(MsgOrderHistory2 msg) {
        Order tempOrder = mOrders.get(msg.UniqueID);
        if (tempOrder != null) {
            tempOrder.processOrderHistory(msg);
        } else {
            Log.e(TAG, "processOrderHistory(), Order not found: " + msg.UniqueID);
        }
        return tempOrder;
    }

    public MsgAccountPosition2 getPositionUpdate() {
        return mPosition;
    }

    /**
     * Reads from the current snapshot; before any snapshot arrives this is whatever the empty
     * message holds.
     */
    public Price getAverageOpenPrice() {
        return mPosition.AverageOpenPrice;
    }

    /**
     * Builds a one-order submission from a single action and registers a matching local Order in
     * mOrders. The link type is None and the activation is Immediate.
     */
    public MsgOrderSubmission2 createNewOrder(OrderSubmitAction action) {
        OpenClose open_close_Default = OpenClose.Undefined;
        ActivationType activationType = ActivationType.Immediate;

        MsgOrderUpdateD tempOrder = new MsgOrderUpdateD();
        // Client-generated ID, uppercased with Locale.US so the result does not depend on the
        // device locale. It becomes both the map key and the UniqueID sent to the server.
        tempOrder.UniqueID = UUID.randomUUID().toString().toUpperCase(Locale.US);
        tempOrder.MarketID = action.Market.getMarketID();
        tempOrder.ExchangeID = action.Market.getExchangeID();
        tempOrder.AccountID = action.AccountID;
        tempOrder.NewVolume = action.Volume;
        tempOrder.NewLimitPrice = action.LimitPrice;
        tempOrder.NewStopPrice = action.StopPrice;
        tempOrder.BuySell_2 = action.Side;
        tempOrder.PriceType_2 = action.PriceType_2;
        tempOrder.TimeType_2 = action.TimeType;
        tempOrder.OpenClose_2 = open_close_Default;
        tempOrder.Tag = "";
        // Marks the local order as waiting for the submission response.
        tempOrder.PendingResponse = ResponsePending.Submission;
        // Working volume starts at the full requested volume because nothing has filled yet.
        tempOrder.WorkingVolume = action.Volume;
        tempOrder.TrailPrice = action.TrailPrice;
        tempOrder.TrailRevisionInterval = 0;
        tempOrder.TrailRevisionChange = 0;
        tempOrder.ActivationType_2 = activationType;
        tempOrder.ActivationDetails = "";
        tempOrder.NewMaxShow = action.MaxShow;                              // Currently allowing MaxShow for trailing orders.
        tempOrder.ExchangeLoginID = "";
        tempOrder.ExchangeLocation = "";
        tempOrder.AccountNumber = "";
        tempOrder.CTI_2 = CTI.Undefined;
        tempOrder.Origin_2 = Origin.Undefined;
        tempOrder.AccountCode_2 = AccountCode.Undefined;
        tempOrder.BillingFee_2 = BillingFee.Undefined;
        tempOrder.MemberAllocation = "";
        tempOrder.TraderAllocation = "";
        tempOrder.CustomerReference = "";
        tempOrder.OmnibusAccount = "";
        if (!activationType.equals(ActivationType.Immediate)) {
            tempOrder.Status = OrderStatus.Held;
        }
        // Keep track of who submitted this order change
        tempOrder.PrimaryUser = PrimaryUserType.Primary;
        tempOrder.UserID = "";
        tempOrder.UserName = "";
        tempOrder.OrderSource_2 = action.Source;
        tempOrder.OrderSourceMethod_2 = action.Method;
        // New Order Update
        Order newOrder = new Order(tempOrder);
        // Registered before the message is returned, so the server's first update for this
        // UniqueID is matched to this Order in processOrderUpdate instead of creating a second
        // one.
        mOrders.put(newOrder.getUniqueID(), newOrder);

        // Hands the new Order back through the action, so the caller holds the same object that
        // later updates change.
        action.setOrder(newOrder);

        // New Order Submit
        MsgOrderSubmission2 msg = new MsgOrderSubmission2();
        {
            msg.AccountID = tempOrder.AccountID;
            msg.MarketID = tempOrder.MarketID;
            msg.ExchangeID = tempOrder.ExchangeID;
            msg.Time = NDateTime.now();
            // Fresh group ID for this one-order submission. Unlike UniqueID, it is not uppercased.
            msg.OrdersLinked = UUID.randomUUID().toString();
            msg.OrderLink = OrderLink.None;
        }

        MsgOrderSubmission2.Order tempSubmitOrder = new MsgOrderSubmission2.Order();
        msg.Orders.add(tempSubmitOrder);
        // ExchangeOrderID and TrailTicks are not assigned on tempOrder above, so they go out with
        // whatever a new MsgOrderUpdateD holds.
        tempSubmitOrder.ExchangeOrderID = tempOrder.ExchangeOrderID;
        tempSubmitOrder.UniqueID = tempOrder.UniqueID;
        tempSubmitOrder.Tag = tempOrder.Tag;
        tempSubmitOrder.BuySell = tempOrder.BuySell_2;
        tempSubmitOrder.LimitPrice = tempOrder.NewLimitPrice;
        tempSubmitOrder.PriceType = tempOrder.PriceType_2;
        tempSubmitOrder.StopPrice = tempOrder.NewStopPrice;
        tempSubmitOrder.TimeType = tempOrder.TimeType_2;
        tempSubmitOrder.Volume = tempOrder.NewVolume;
        tempSubmitOrder.OpenClose = tempOrder.OpenClose_2;
        tempSubmitOrder.TrailTicks = tempOrder.TrailTicks;
        tempSubmitOrder.TrailPrice = tempOrder.TrailPrice;
        tempSubmitOrder.TrailRevisionInterval = tempOrder.TrailRevisionInterval;
        tempSubmitOrder.TrailRevisionChange = tempOrder.TrailRevisionChange;
        tempSubmitOrder.ActivationType = tempOrder.ActivationType_2;
        tempSubmitOrder.ActivationValue = tempOrder.ActivationDetails;
        tempSubmitOrder.MaxShow = tempOrder.NewMaxShow;

        // Account-level routing fields are copied from the blank or Undefined values set on the
        // record above.
        msg.AccountNumber = tempOrder.AccountNumber;
        msg.CTI = tempOrder.CTI_2;
        msg.Origin = tempOrder.Origin_2;
        msg.AccountCode = tempOrder.AccountCode_2;
        msg.BillingFee = tempOrder.BillingFee_2;
        msg.MemberAllocation = tempOrder.MemberAllocation;
        msg.TraderAllocation = tempOrder.TraderAllocation;
        msg.CustomerReference = tempOrder.CustomerReference;
        msg.OmnibusAccount = tempOrder.OmnibusAccount;
        msg.ExchangeLoginID = tempOrder.ExchangeLoginID;
        msg.ExchangeLocation = tempOrder.ExchangeLocation;
        msg.PrimaryUser = tempOrder.PrimaryUser;
        msg.UserID = tempOrder.UserID;
        msg.UserName = tempOrder.UserName;
        msg.OrderSource = tempOrder.OrderSource_2;
        msg.OrderSourceMethod = tempOrder.OrderSourceMethod_2;

        return msg;
    }

    /**
     * Builds one submission that carries every entry of a grouped request, registering a local
     * Order for each entry. It returns null when the request has no entries.
     */
    public MsgOrderSubmission2 createNewOrder(OrderSubmit action) {
        OpenClose open_close_Default = OpenClose.Undefined;
        ActivationType activationType = ActivationType.Immediate;

        MsgOrderSubmission2 msg = null;

        for (int x = 0; x < action.count(); x++) {
            ActivationType defaultActivation;
            OrderSubmitAction details = action.get(x);

            // For these link types, entry 0 starts Immediate and every later entry starts on Hold.
            // For example, a three-entry AutoOCO gives Immediate, Hold, Hold. Every other link
            // type makes all entries Immediate.
            if (action.Link.equals(OrderLink.AutoOCO)
                    || action.Link.equals(OrderLink.AutoOCOp)
                    || action.Link.equals(OrderLink.AutoOCOm)
                    || action.Link.equals(OrderLink.AutoOCOmp)
                    || action.Link.equals(OrderLink.Spark)
                    || action.Link.equals(OrderLink.Spark2)
                    || action.Link.equals(OrderLink.Chain2)) {
                if (x > 0) {
                    defaultActivation = ActivationType.Hold;
                } else if (!details.Activation.equals(ActivationType.Hold) && !details.Activation.equals(ActivationType.Triggered)) {
                    defaultActivation = ActivationType.Immediate;
                } else {
                    defaultActivation = activationType;
                }
            } else {
                defaultActivation = ActivationType.Immediate;
            }

            MsgOrderUpdateD tempOrder = new MsgOrderUpdateD();
            tempOrder.UniqueID = UUID.randomUUID().toString().toUpperCase(Locale.US);
            tempOrder.MarketID = details.Market.getMarketID();
            tempOrder.ExchangeID = details.Market.getExchangeID();
            tempOrder.AccountID = details.AccountID;
            tempOrder.NewVolume = details.Volume;
            tempOrder.NewLimitPrice = details.LimitPrice;
            tempOrder.NewStopPrice = details.StopPrice;
            tempOrder.BuySell_2 = details.Side;
            tempOrder.PriceType_2 = details.PriceType_2;
            tempOrder.TimeType_2 = details.TimeType;
            tempOrder.OpenClose_2 = open_close_Default;
            tempOrder.Tag = "";
            tempOrder.PendingResponse = ResponsePending.Submission;
            tempOrder.WorkingVolume = details.Volume;
            tempOrder.TrailPrice = details.TrailPrice;
            tempOrder.TrailRevisionInterval = 0;
            tempOrder.TrailRevisionChange = 0;
            if (!defaultActivation.equals(ActivationType.Undefined)) {
                tempOrder.ActivationType_2 = defaultActivation;
            }
            tempOrder.ActivationDetails = "";
            // Currently allowing MaxShow for trailing orders.
            tempOrder.NewMaxShow = details.MaxShow;
            tempOrder.ExchangeLoginID = "";
            tempOrder.ExchangeLocation = "";
            tempOrder.AccountNumber = "";
            tempOrder.CTI_2 = CTI.Undefined;
            tempOrder.Origin_2 = Origin.Undefined;
            tempOrder.AccountCode_2 = AccountCode.Undefined;
            tempOrder.BillingFee_2 = BillingFee.Undefined;
            tempOrder.MemberAllocation = "";
            tempOrder.TraderAllocation = "";
            tempOrder.CustomerReference = "";
            tempOrder.OmnibusAccount = "";
            // Entries that are not Immediate, which are the later legs of a linked group, also
            // start with local status Held.
            if (!defaultActivation.equals(ActivationType.Immediate)) {
                tempOrder.Status = OrderStatus.Held;
            }
            //  Keep track of who submitted this order change
            tempOrder.PrimaryUser = PrimaryUserType.Primary;
            tempOrder.UserID = "";
            tempOrder.UserName = "";
            // Source and method come from the whole request rather than from each entry, so all
            // legs share them.
            tempOrder.OrderSource_2 = action.Source;
            tempOrder.OrderSourceMethod_2 = action.Method;

            //  New Order Update
            Order newOrder = new Order(tempOrder);
            mOrders.put(newOrder.getUniqueID(), newOrder);

            details.setOrder(newOrder);

            //  New Order Submit
            if (msg == null) {
                msg = new MsgOrderSubmission2();
                msg.AccountID = tempOrder.AccountID;
                msg.MarketID = tempOrder.MarketID;
                msg.ExchangeID = tempOrder.ExchangeID;
                msg.Time = NDateTime.now();
                // The request's link type goes in the header, and one fresh OrdersLinked ID is
                // shared by all entries.
                msg.OrderLink = action.Link;
                msg.OrdersLinked = UUID.randomUUID().toString();
                msg.OrderSource = tempOrder.OrderSource_2;
                msg.OrderSourceMethod = tempOrder.OrderSourceMethod_2;
            }

            MsgOrderSubmission2.Order tempSubmitOrder = new MsgOrderSubmission2.Order();
            // Every entry is appended to this single message in request order.
            msg.Orders.add(tempSubmitOrder);
            tempSubmitOrder.ExchangeOrderID = tempOrder.ExchangeOrderID;
            tempSubmitOrder.UniqueID = tempOrder.UniqueID;
            tempSubmitOrder.Tag = tempOrder.Tag;
            tempSubmitOrder.BuySell = tempOrder.BuySell_2;
            tempSubmitOrder.LimitPrice = tempOrder.NewLimitPrice;
            tempSubmitOrder.PriceType = tempOrder.PriceType_2;
            tempSubmitOrder.StopPrice = tempOrder.NewStopPrice;
            tempSubmitOrder.TimeType = tempOrder.TimeType_2;
            tempSubmitOrder.Volume = tempOrder.NewVolume;
            tempSubmitOrder.OpenClose = tempOrder.OpenClose_2;
            tempSubmitOrder.TrailTicks = tempOrder.TrailTicks;
            tempSubmitOrder.TrailPrice = tempOrder.TrailPrice;
            tempSubmitOrder.TrailRevisionInterval = tempOrder.TrailRevisionInterval;
            tempSubmitOrder.TrailRevisionChange = tempOrder.TrailRevisionChange;
            tempSubmitOrder.ActivationType = tempOrder.ActivationType_2;
            tempSubmitOrder.ActivationValue = tempOrder.ActivationDetails;
            tempSubmitOrder.MaxShow = tempOrder.NewMaxShow;

            // These header fields are rewritten on every pass. Each entry sets them to the same
            // blank values above, so the last pass leaves the same result.
            msg.AccountNumber = tempOrder.AccountNumber;
            msg.CTI = tempOrder.CTI_2;
            msg.Origin = tempOrder.Origin_2;
            msg.AccountCode = tempOrder.AccountCode_2;
            msg.BillingFee = tempOrder.BillingFee_2;
            msg.MemberAllocation = tempOrder.MemberAllocation;
            msg.TraderAllocation = tempOrder.TraderAllocation;
            msg.CustomerReference = tempOrder.CustomerReference;
            msg.OmnibusAccount = tempOrder.OmnibusAccount;
            msg.ExchangeLoginID = tempOrder.ExchangeLoginID;
            msg.ExchangeLocation = tempOrder.ExchangeLocation;
            msg.PrimaryUser = tempOrder.PrimaryUser;
            msg.UserID = tempOrder.UserID;
            msg.UserName = tempOrder.UserName;
        }

        return msg;
    }

    /**
     * Applies each revision locally and returns the revision messages to send. Orders that did not
     * change add nothing, so the list is empty when no revision changes anything.
     */
    public List<MsgOrderRevision2> reviseOrders(OrderRevise orders) {
        List<MsgOrderRevision2> rtnMsgs = new ArrayList<>();
        Hashtable<String, MsgOrderRevision2> hash = new Hashtable<String, MsgOrderRevision2>();

        // Revise the requested orders along with their linked orders.
        List<OrderRevise.Revision> revisions = new ArrayList<>();
        // Adds each requested revision followed by its LinkedOrders, one level deep. An order that
        // appears twice is revised at most once: after a change, the second createRevise call
        // finds PendingResponse set to Revision and returns false.
        for (OrderRevise.Revision revision : orders.Revisions) {
            revisions.add(revision);
            revisions.addAll(revision.LinkedOrders);
        }

        for (OrderRevise.Revision revision : revisions) {
            // Only orders whose values actually changed produce an entry. By this point
            // createRevise has already written the new values into the order's last update.
            if (createRevise(revision)) {
                // Hashtable rejects null keys, so an order with a null executing login ID throws a
                // NullPointerException here.
                MsgOrderRevision2 tempMsg = hash.get(revision.Order.getExecutingLoginID());
                // Replacing the hash entry with a new message leaves the full one in rtnMsgs, so
                // each login can end up with several messages of at most 16 orders.
                if (tempMsg == null || tempMsg.Orders.size() >= MAX_BATCH_ORDERS) {
                    tempMsg = new MsgOrderRevision2();
                    hash.put(revision.Order.getExecutingLoginID(), tempMsg);
                    rtnMsgs.add(tempMsg);
                    tempMsg.AccountID = orders.AccountID;
                    tempMsg.MarketID = orders.Market.getMarketID();
                    tempMsg.ExchangeID = orders.Market.getExchangeID();
                    tempMsg.Time = NDateTime.now();
                }

                MsgOrderRevision2.Order curOrder = new MsgOrderRevision2.Order();
                tempMsg.Orders.add(curOrder);
                // Reads back the update that createRevise just edited: the New fields hold the
                // requested values and the Current fields the ones in force.
                MsgOrderUpdateD tempOrder = revision.Order.getLastUpdate();
                curOrder.ExchangeOrderID = tempOrder.ExchangeOrderID;
                curOrder.UniqueID = tempOrder.UniqueID;
                curOrder.Tag = tempOrder.Tag;
                curOrder.LimitPrice = tempOrder.NewLimitPrice;
                curOrder.StopPrice = tempOrder.NewStopPrice;
                curOrder.Volume = tempOrder.NewVolume;
                curOrder.TrailTicks = tempOrder.TrailTicks;
                curOrder.TrailPrice = tempOrder.TrailPrice;
                curOrder.TrailRevisionInterval = tempOrder.TrailRevisionInterval;
                curOrder.TrailRevisionChange = tempOrder.TrailRevisionChange;
                curOrder.MaxShow = tempOrder.NewMaxShow;

                // Flag which values differ from the current ones
                curOrder.RevisionType = RevisionType.None.getValue();
                if (tempOrder.NewVolume != tempOrder.CurrentVolume) {
                    curOrder.RevisionType |= RevisionType.Volume.getValue();
                }
                if (tempOrder.NewLimitPrice != null && !tempOrder.NewLimitPrice.equals(tempOrder.CurrentLimitPrice)) {
                    curOrder.RevisionType |= RevisionType.LimitTicks.getValue();
                }
                if (tempOrder.NewStopPrice != null && !tempOrder.NewStopPrice.equals(tempOrder.CurrentStopPrice)) {
                    curOrder.RevisionType |= RevisionType.StopTicks.getValue();
                }
                curOrder.ActivationValue = tempOrder.ActivationDetails;

                // The header's user fields come from the most recent order added to this message.
                // createRevise blanked UserID and UserName on every revised order.
                tempMsg.ExchangeLoginID = "";
                tempMsg.ExchangeLocation = "";
                tempMsg.PrimaryUser = tempOrder.PrimaryUser;
                tempMsg.UserID = tempOrder.UserID;
                tempMsg.UserName = tempOrder.UserName;
            }
        }

        return rtnMsgs;
    }

    // Applies the revision to the order's last update and returns true when anything changed.
    private boolean createRevise(OrderRevise.Revision revision) {
        Order order = revision.Order;
        // Only Working or Held orders can be revised; any other order is logged and left
        // unchanged.
        if (order.getOrderStatus() == OrderStatus.Working || order.getOrderStatus() == OrderStatus.Held) {
            MsgOrderUpdateD tempOrder = order.getLastUpdate();
            // A revision already waiting for a response blocks another one, so each order has at
            // most one outstanding revision. New edits are refused, not queued.
            if (tempOrder.PendingResponse.equals(ResponsePending.Revision)) {
                Log.e(TAG, "createRevise(), Order is still waiting for a response.");
                return false;
            } else {
                boolean needsRevise = false;

                // Each field is overwritten only when it is supplied (non-null) and differs. A
                // revision that only repeats current values, such as NewVolume 10 against 10 with
                // nothing else set, returns false and sends nothing.
                if (revision.NewVolume != null && revision.NewVolume != tempOrder.NewVolume) {
                    tempOrder.NewVolume = revision.NewVolume;
                    needsRevise = true;
                }
                if (revision.NewMaxShow != null && revision.NewMaxShow != tempOrder.NewMaxShow) {
                    tempOrder.NewMaxShow = revision.NewMaxShow;
                    needsRevise = true;
                }
                if (revision.NewLimitPrice != null && !revision.NewLimitPrice.equals(tempOrder.NewLimitPrice)) {
                    tempOrder.NewLimitPrice = revision.NewLimitPrice;
                    needsRevise = true;
                }
                if (revision.NewStopPrice != null && !revision.NewStopPrice.equals(tempOrder.NewStopPrice)) {
                    tempOrder.NewStopPrice = revision.NewStopPrice;
                    needsRevise = true;
                }
                if (revision.NewTrailPrice != null && !revision.NewTrailPrice.equals(tempOrder.TrailPrice)) {
                    tempOrder.TrailPrice = revision.NewTrailPrice;
                    needsRevise = true;
                }

                // Setting PendingResponse to Revision is what makes the check above refuse later
                // revisions until a server response changes that field.
                if (needsRevise) {
                    tempOrder.UserID = "";
                    tempOrder.UserName = "";
                    tempOrder.PendingResponse = ResponsePending.Revision;
                }
                return needsRevise;
            }
        } else {
            Log.e(TAG, "createRevise(), Order is not working.");
            return false;
        }
    }

    /**
     * Builds pull messages for pullable orders, optionally only those on one side at one price,
     * grouped per executing login ID.
     */
    public List<MsgOrderPull2> pullOrders(String AccountID, Market market, BuySell aBuySell, Price aPrice) {
        List<MsgOrderPull2> rtnMsgs = new ArrayList<>();
        Hashtable<String, MsgOrderPull2> hash = new Hashtable<String, MsgOrderPull2>();

        // With an Undefined side or a null price the filter is off, and every pullable order is
        // selected, as in the two-argument overload.
        boolean ignorePrice = (aBuySell.equals(BuySell.Undefined) || aPrice == null);

        for (Order order : mOrders.values()) {
            // Only Working orders and orders with status None are pullable, so Held orders are
            // never selected here.
            if (order.getOrderStatus() == OrderStatus.Working || order.getOrderStatus() == OrderStatus.None) {
                Price orderPrice = getOrderPrice(order);

                // Orders with no working volume are skipped. For example, asking for Buy at 100
                // when the orders are Buy at 100, Buy at 101 and Sell at 100 selects only the
                // first. A null order price never matches.
                if (order.getWorkingVolume() > 0 && (ignorePrice ||
                        (order.getSide().equals(aBuySell) && orderPrice != null && orderPrice.equals(aPrice)))) {
                    MsgOrderUpdateD tempOrder = order.getLastUpdate();
                    // Uses the same per-login batching as reviseOrders, including the Hashtable
                    // null-key rule. Unlike revisions, pull messages get no Time here.
                    MsgOrderPull2 tempMsg = hash.get(tempOrder.ExecutingLoginID);
                    if (tempMsg == null || tempMsg.Orders.size() >= MAX_BATCH_ORDERS) {
                        tempMsg = new MsgOrderPull2();
                        hash.put(tempOrder.ExecutingLoginID, tempMsg);
                        rtnMsgs.add(tempMsg);
                        tempMsg.AccountID = AccountID;
                        tempMsg.MarketID = market.getMarketID();
                        tempMsg.ExchangeID = market.getExchangeID();
                    }

                    MsgOrderPull2.Order curOrder = new MsgOrderPull2.Order();
                    curOrder.ExchangeOrderID = tempOrder.ExchangeOrderID;
                    curOrder.UniqueID = tempOrder.UniqueID;
                    curOrder.Tag = tempOrder.Tag;
                    tempMsg.Orders.add(curOrder);
                }
            }
        }

        return rtnMsgs;
    }

    /**
     * Pulls every Working or None order in this position that has working volume left, with no
     * side or price filter.
     */
    public List<MsgOrderPull2> pullOrders(String AccountID, Market market) {
        List<MsgOrderPull2> rtnMsgs = new ArrayList<>();
        Hashtable<String, MsgOrderPull2> hash = new Hashtable<String, MsgOrderPull2>();

        for (Order order : mOrders.values()) {
            if (order.getOrderStatus() == OrderStatus.Working || order.getOrderStatus() == OrderStatus.None) {
                if (order.getWorkingVolume() > 0) {
                    MsgOrderUpdateD tempOrder = order.getLastUpdate();
                    MsgOrderPull2 tempMsg = hash.get(tempOrder.ExecutingLoginID);

                    if (tempMsg == null || tempMsg.Orders.size() >= MAX_BATCH_ORDERS) {
                        tempMsg = new MsgOrderPull2();
                        hash.put(tempOrder.ExecutingLoginID, tempMsg);
                        rtnMsgs.add(tempMsg);
                        tempMsg.AccountID = AccountID;
                        tempMsg.MarketID = market.getMarketID();
                        tempMsg.ExchangeID = market.getExchangeID();
                    }

                    MsgOrderPull2.Order curOrder = new MsgOrderPull2.Order();
                    curOrder.ExchangeOrderID = tempOrder.ExchangeOrderID;
                    curOrder.UniqueID = tempOrder.UniqueID;
                    curOrder.Tag = tempOrder.Tag;
                    tempMsg.Orders.add(curOrder);
                }
            }
        }

        return rtnMsgs;
    }

    public List<MsgOrderPull2> pullOrders(String AccountID, Market market, List<String> orderIds) {
        List<MsgOrderPull2> rtnMsgs = new ArrayList<>();
        Hashtable<String, MsgOrderPull2> hash = new Hashtable<String, MsgOrderPull2>();

        // Follows the caller's ID order. Unknown IDs are skipped without a log entry, and a
        // repeated ID adds the same order again.
        for (String orderID : orderIds) {
            Order order = mOrders.get(orderID);
            if (order != null && (order.getOrderStatus() == OrderStatus.Working || order.getOrderStatus() == OrderStatus.None)) {
                if (order.getWorkingVolume() > 0) {
                    MsgOrderUpdateD tempOrder = order.getLastUpdate();
                    MsgOrderPull2 tempMsg = hash.get(tempOrder.ExecutingLoginID);
                    if (tempMsg == null || tempMsg.Orders.size() >= MAX_BATCH_ORDERS) {
                        tempMsg = new MsgOrderPull2();
                        hash.put(tempOrder.ExecutingLoginID, tempMsg);
                        rtnMsgs.add(tempMsg);
                        tempMsg.AccountID = AccountID;
                        tempMsg.MarketID = market.getMarketID();
                        tempMsg.ExchangeID = market.getExchangeID();
                    }

                    MsgOrderPull2.Order curOrder = new MsgOrderPull2.Order();
                    curOrder.ExchangeOrderID = tempOrder.ExchangeOrderID;
                    curOrder.UniqueID = tempOrder.UniqueID;
                    curOrder.Tag = tempOrder.Tag;
                    tempMsg.Orders.add(curOrder);
                }
            }
        }

        return rtnMsgs;
    }

    /**
     * Pulls a single order, taking the header from the order's own last update rather than from
     * caller arguments. It returns null when the order is unknown, is not Working or None, or has
     * no working volume left.
     */
    public MsgOrderPull2 pullOrder(String orderID) {
        MsgOrderPull2 rtnMsg = null;

        Order order = mOrders.get(orderID);
        if (order != null) {
            if (order.getOrderStatus() == OrderStatus.Working || order.getOrderStatus() == OrderStatus.None) {
                if (order.getWorkingVolume() > 0) {
                    MsgOrderUpdateD tempOrder = order.getLastUpdate();

                    rtnMsg = new MsgOrderPull2();
                    rtnMsg.AccountID = tempOrder.AccountID;
                    rtnMsg.MarketID = tempOrder.MarketID;
                    rtnMsg.ExchangeID = tempOrder.ExchangeID;

                    MsgOrderPull2.Order curOrder = new MsgOrderPull2.Order();
                    curOrder.ExchangeOrderID = tempOrder.ExchangeOrderID;
                    curOrder.UniqueID = tempOrder.UniqueID;
                    curOrder.Tag = tempOrder.Tag;
                    rtnMsg.Orders.add(curOrder);
                }
            }
        }

        return rtnMsg;
    }

    /**
     * Chooses the price that a pull-by-price compares against. Stop price types use the stop price
     * and all others use the limit price. Status None reads the New prices and any other status
     * reads the Current ones, so a working StopLimit order yields its current stop price. The
     * result can be null.
     */
    public static Price getOrderPrice(Order order) {
        Price orderPrice;
        if (order.getOrderStatus() == OrderStatus.None) {
            // Order hasn't been activated yet so we will go off the new price when pulling it.
            if (order.getPriceType().equals(PriceType.StopLimit)
                    || order.getPriceType().equals(PriceType.StopMarket)
                    || order.getPriceType().equals(PriceType.StopSameLimit)) {
                orderPrice = order.getNewStopPrice();
            } else {
                orderPrice = order.getNewLimitPrice();
            }
        } else {
            if (order.getPriceType().equals(PriceType.StopLimit)
                    || order.getPriceType().equals(PriceType.StopMarket)
                    || order.getPriceType().equals(PriceType.StopSameLimit)) {
                orderPrice = order.getCurrentStopPrice();
            } else {
                orderPrice = order.getCurrentLimitPrice();
            }
        }
        return orderPrice;
    }

    /**
     * Always returns false, whatever the arguments.
     */
    public boolean doesPullRequireTicket(String AccountID, Market market, BuySell aBuySell, Price aPrice) {
        return false;
    }

}
