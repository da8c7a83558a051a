package com.mitetia.api;

import com.mitetia.definitions.ActivationType;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.OrderLink;
import com.mitetia.definitions.OrderSource;
import com.mitetia.definitions.OrderSourceMethod;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.priceconversion.Price;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A full order submission containing one or more orders.
 * Orders are added, validated as a whole and the result of the submission is recorded.
 */

public class OrderSubmit implements Serializable
{
    /// <summary>
    /// As new orders are added, each order is recorded here.
    /// </summary>
    private List<OrderSubmitAction> mOrders;

    /// <summary>
    /// Used when two orders are linked together (either by OCO or AutoOCO rules)
    /// </summary>
    public OrderLink Link;

    /// <summary>
    /// Typically this would be set to 'JavaApi' meaning the order came from this API
    /// </summary>
    public OrderSource Source;

    /// <summary>
    /// For 'auditing' purposes, set this property to indicate where the order action
    /// originated.
    /// </summary>
    public OrderSourceMethod Method;

    /// <summary>
    /// As orders are validated, each validation entry is added to this list.
    /// </summary>
    private List<ValidationMessage> mValidationMessages;

    /// <summary>
    /// The status of the submission.
    /// </summary>
    private SubmitResult mSubmitResult;

    /// <summary>
    /// Message with details of the submission.
    /// </summary>
    private String mSubmitMsg;

    /// <summary>
    /// Creates a new instance of OrderSubmit
    /// </summary>
    public OrderSubmit()
    {
        // Defaults mark the submission as unlinked, coming from this API and not yet sent. Both
        // lists start empty, so count() and the validators never see null.
        mOrders = new ArrayList<>();

        Link = OrderLink.None;
        Source = OrderSource.JavaAPI;
        Method = OrderSourceMethod.Unknown;

        mValidationMessages = new ArrayList<>();
        mSubmitResult = SubmitResult.NotSubmitted;
        mSubmitMsg = "";
    }

    /// <summary>
    /// Creates a new instance of OrderSubmit
    /// </summary>
    /// <param name="source">Identifies the code calling this API</param>
    /// <param name="method">Identifies the method in the code</param>
    public OrderSubmit(OrderSource source, OrderSourceMethod method)
    {
        // Uses the same defaults as the no-argument constructor, except that the caller supplies
        // Source and Method.
        mOrders = new ArrayList<>();

        Link = OrderLink.None;
        Source = source;
        Method = method;

        mValidationMessages = new ArrayList<>();
        mSubmitResult = SubmitResult.NotSubmitted;
        mSubmitMsg = "";
    }

    /// <summary>
    /// Returns the number of orders included in this submission
    /// </summary>
    public int count() {
        return mOrders.size();
    }

    /// <summary>
    /// Returns the order specified by index
    /// </summary>
    public OrderSubmitAction get(int index) {
        // The index follows insertion order. An index outside 0..count()-1 throws from the list.
        return mOrders.get(index);
    }

    /// <summary>
    /// Adds a new order to be submitted
    /// </summary>
    /// <param name="accountID">User account number</param>
    /// <param name="market">Market receiving the order</param>
    /// <param name="side">Order side</param>
    /// <param name="priceType">How the order is to be treated in the matching engine</param>
    /// <param name="timeType">When the order is to expire</param>
    /// <param name="volume">Volume of the order</param>
    /// <param name="maxShow">Maximum volume shown</param>
    /// <param name="limitPrice">Limit price</param>
    /// <param name="stopPrice">Stop price</param>
    /// <param name="trailPrice">Trail price</param>
    public OrderSubmitAction add(
            String accountID,
            Market market,
            BuySell side,
            PriceType priceType,
            TimeType timeType,
            int volume, int maxShow,
            Price limitPrice, Price stopPrice, Price trailPrice) {

        // Create a new OrderAction
        OrderSubmitAction order = new OrderSubmitAction(
                accountID,
                market,
                side, priceType, timeType,
                volume, maxShow,
                limitPrice, stopPrice, trailPrice);

        // Add this to local order submission
        mOrders.add(order);

        // Return latest order added
        return order;
    }

    /// <summary>
    /// Adds the order to this submission.
    /// </summary>
    /// <param name="oa">OrderAction to be added to submission.</param>
    public void add(OrderSubmitAction oa) {
        // Nothing is checked here. The action is stored as given, and any problem only surfaces
        // when validation or message building reaches it.
        mOrders.add(oa);
    }

    /// <summary>
    /// Replaces an existing OrderAction in this submission.
    /// </summary>
    /// <param name="oa">OrderAction to replace the OrderAction specified by index.</param>
    /// <param name="index">Index in submission that specifies OrderAction to replace.</param>
    public void replace(OrderSubmitAction oa, int index)
    {
        // Removing and then inserting at the same index keeps every other action in its position.
        // That matters because the linked validators read each order's role by position. An index
        // outside 0..count()-1 throws before anything is inserted.
        mOrders.remove(index);
        mOrders.add(index, oa);
    }

    /// <summary>
    /// Returns true if validation errors were caused ONLY because the volume exceeded
    /// the allowed maximum
    /// </summary>
    public boolean volumeOnlyValidation()
    {
        // Was there only one validation error and that was due to too many
        // contracts (too much volume)?
        if ((mValidationMessages.size() == 1) && (mValidationMessages.get(0).getValidationType() == ValidationType.Volume))
        {
            // A single submission-level volume message counts as volume-only on its own, because
            // the children are not consulted on this path.
            return true;
        }

        // Or were there no validation messages for the overall order submission.  If this is true, let's
        // check all child order volumes
        if (mValidationMessages.size() == 0) {
            // With no submission-level messages, every child must report volume-only. An empty
            // submission yields true.
            boolean itemValidation = true;
            // Iterate through all child order validation messages.
            for (int i = 0; i < mOrders.size(); i++) {
                // Get validation message for a single order
                itemValidation &= mOrders.get(i).volumeOnlyValidation();
            }

            // The &= evaluates every child rather than stopping at the first false.
            return itemValidation;
        }

        // Two or more submission-level messages, or one message of another type, are never
        // volume-only.
        return false;
    }

    /// <summary>
    /// Checks whether the provided order actions are valid.
    /// </summary>
    /// <param name="ms">Provides market state information for all markets being traded.</param>
    /// <returns>Returns true if there are no validation errors.</returns>
    public boolean validate(MarketDataSnapshot ms) {
        // Clear all validation messages for the full order submission
        mValidationMessages.clear();

        // OCO order?
        if (Link.equals(OrderLink.OCO)) {
            // Each linked path validates its own child orders and returns directly, so the
            // per-order loop below runs only for unlinked submissions. Link must not be null.
            return validateOCO(ms);
        } else // AutoOCO order?
            if (Link.equals(OrderLink.AutoOCO) || Link.equals(OrderLink.AutoOCOp)) {
                // AutoOCO and AutoOCOp share the three-order rules.
                return validateAutoOCO(ms);
            } else // AutoOCOm order?
                if (Link.equals(OrderLink.AutoOCOm) || Link.equals(OrderLink.AutoOCOmp)) {
                    // Both multi-order variants are always rejected.
                    return validateAutoOCOm(ms);
                }

        boolean itemValidation = true;
        // Iterate through all child orders and perform base validation checks
        for (int i = 0; i < mOrders.size(); i++) {
            // The &= calls validate on every child, so each child records its own messages even
            // after an earlier one has failed.
            itemValidation &= mOrders.get(i).validate(ms);
        }

        return itemValidation;
    }

    /// <summary>
    /// Returns the first validation message.
    /// </summary>
    public String getValidationMessage() {
        // Is there a message specific to the order submission itself?
        if (mValidationMessages.size() > 0) {
            // Submission-level messages take priority, and only the first one is returned.
            // Otherwise the first non-empty child message is used, and "" when there is none.
            return mValidationMessages.get(0).getValidationMessage();
        } else {
            // Iterate through all child order validation messages.
            for (OrderSubmitAction orderAction : mOrders) {
                // Get validation message for a single order
                String message = orderAction.getValidationMessage();

                // Is it not blank?
                if (message != null && !message.isEmpty())
                    return message;
            }
        }
        // Return blank
        return "";
    }

    /// <summary>
    /// Checks whether the OrderAction created is a valid OCO order.
    /// </summary>
    /// <param name="marketState">Provides market state information for all markets being traded.</param>
    /// <returns>Returns true if there are no validation errors.</returns>
    public boolean validateOCO(MarketDataSnapshot marketState) {
        // Messages are appended to the submission list. validate clears that list first, but
        // calling this method directly twice repeats the messages.
        boolean oco = false;

        // OCO requires exactly two orders
        if (mOrders.size() == 2)
        {
            // Get order details
            OrderSubmitAction order1 = mOrders.get(0);
            OrderSubmitAction order2 = mOrders.get(1);

            // OCO validation
            if (!(((order1.isStop() && order2.isLimit()) || (order1.isLimit() && order2.isStop())))) {
                // Either position may hold the stop. The other order must satisfy isLimit, which
                // also accepts MarketIfTouched, Hit and Join.
                mValidationMessages.add(new ValidationMessage(ValidationType.OCORequiresStopAndLimit, "order_validation_oco_ocorequiresstopandlimit"));
            }
            if (!order1.Side.equals(order2.Side)) {
                mValidationMessages.add(new ValidationMessage(ValidationType.OCORequiresStopAndLimit, "order_validation_oco_ocoordersbuysell"));
            }
            if (!(order1.Volume == order2.Volume)) {
                mValidationMessages.add(new ValidationMessage(ValidationType.OCORequiresStopAndLimit, "order_validation_oco_ocovolumesnotequal"));
            }
            if (!(order1.TimeType.equals(order2.TimeType))) {
                mValidationMessages.add(new ValidationMessage(ValidationType.OCORequiresStopAndLimit, "order_validation_oco_ocoorderstimetype_not_same"));
            }
            if (!(order1.TimeType.equals(TimeType.GoodTillCancelled) || order1.TimeType.equals(TimeType.Normal))) {
                mValidationMessages.add(new ValidationMessage(ValidationType.OCORequiresStopAndLimit, "order_validation_oco_ocoorderstimetype_gtc_or_normal"));
            }
            if (!(order1.Activation.equals(ActivationType.Immediate) && order2.Activation.equals(ActivationType.Immediate))) {
                // Both legs must activate immediately. Held legs are only valid under the AutoOCO
                // rules.
                mValidationMessages.add(new ValidationMessage(ValidationType.OCORequiresStopAndLimit, "order_validation_oco_ocoactivationorder"));
            }

            // OCO is good if there are no validation messages
            oco = mValidationMessages.size() == 0;

            // Validate both stop and limit orders as well
            oco &= order1.validate(marketState);
            // Both legs are validated even when the link checks have already failed, so their own
            // messages are recorded as well. getValidationMessage still reports a submission-level
            // message first.
            oco &= order2.validate(marketState);
        } else // Number of orders not exactly two?
        {
            // Any count other than two skips all pair checks and child validation, so the
            // children's messages are left untouched.
            mValidationMessages.add(new ValidationMessage(ValidationType.OCORequiresTwoOrders, "order_validation_oco_ocorequirestwoorders"));
        }

        // True only when no submission-level message was added and both legs validated.
        return oco;
    }

    /// <summary>
    /// Checks whether the OrderAction created is a valid simple AutoOCO order.
    /// </summary>
    /// <param name="marketState">Provides market state information for all markets being traded.</param>
    /// <returns>Returns true if there are no validation errors.</returns>
    public boolean validateAutoOCO(MarketDataSnapshot marketState) {

        // Positions are fixed: index 0 is the trigger, and indexes 1 and 2 are the OCO legs.
        boolean autoOCO = false;

        // AutoOCO requires exactly three orders
        if (mOrders.size() == 3) {
            // Get order details
            OrderSubmitAction triggerOrder = mOrders.get(0);
            OrderSubmitAction order1 = mOrders.get(1);
            OrderSubmitAction order2 = mOrders.get(2);

            // The trigger order must not be held, both OCO orders must be held
            if (triggerOrder.Activation.equals(ActivationType.Hold)
                    || !order1.Activation.equals(ActivationType.Hold)
                    || !order2.Activation.equals(ActivationType.Hold)) {
                // The trigger must not be held, while both legs must be Hold. Actions start as
                // Immediate, so the caller has to set Activation on the legs after add(...).
                mValidationMessages.add(new ValidationMessage(ValidationType.AOCOTriggerRequired, "order_validation_autooco_aocotriggerrequired"));
            }
            if (triggerOrder.Side.equals(order1.Side)) {
                // Only the first leg's side is compared with the trigger. The second leg is tied
                // to the first by the same-side check below.
                mValidationMessages.add(new ValidationMessage(ValidationType.AOCOTriggerBuySell, "order_validation_autooco_aocotriggerbuysell"));
            }
            if (triggerOrder.TimeType.equals(TimeType.GoodTillCancelled)) {
                if (!order1.TimeType.equals(TimeType.GoodTillCancelled)) {
                    mValidationMessages.add(new ValidationMessage(ValidationType.AOCOOrdersTimeType, "order_validation_autooco_aocoorderstimetype"));
                }
            }
            if (!((order1.isStop() && order2.isLimit()) || (order1.isLimit() && order2.isStop()))) {
                mValidationMessages.add(new ValidationMessage(ValidationType.OCORequiresStopAndLimit, "order_validation_autooco_ocorequiresstopandlimit"));
            }
            if (!order1.Side.equals(order2.Side)) {
                mValidationMessages.add(new ValidationMessage(ValidationType.OCOOrdersBuySell, "order_validation_autooco_ocoordersbuysell"));
            }
            if (!(order1.Volume == 0 && order2.Volume == 0)) {
                // Both legs must carry zero volume.
                mValidationMessages.add(new ValidationMessage(ValidationType.AOCOVolumesMustBeZero, "order_validation_autooco_aocovolumesmustbezero"));
            }
            if (!(order1.TimeType.equals(order2.TimeType))) {
                mValidationMessages.add(new ValidationMessage(ValidationType.OCOOrdersTimeType, "order_validation_autooco_ocoorderstimetype"));
            }
            if (!(order1.TimeType.equals(TimeType.GoodTillCancelled) || order1.TimeType.equals(TimeType.Normal))) {
                mValidationMessages.add(new ValidationMessage(ValidationType.OCOOrdersTimeType, "order_validation_autooco_ocoorderstimetype_gtc_or_normal"));
            }
            if (!(order1.Activation.equals(ActivationType.Hold) && order2.Activation.equals(ActivationType.Hold))) {
                mValidationMessages.add(new ValidationMessage(ValidationType.AOCOActivationOrder, "order_validation_autooco_aocoactivationorder"));
            }

            // AutoOCO is good if there are no validation messages
            autoOCO = mValidationMessages.size() == 0;

            // Validate AutoOCO, both stop and limit orders
            autoOCO &= triggerOrder.validate(marketState);

            // The trigger and both legs are validated even if the link checks failed.
            autoOCO &= order1.validate(marketState);
            autoOCO &= order2.validate(marketState);
        } else {
            // Any count other than three fails without validating the children.
            mValidationMessages.add(new ValidationMessage(ValidationType.AOCORequiresTriggerAndOCO, "order_validation_autooco_aocorequirestriggerandoco"));
        }

        return autoOCO;
    }

    /// <summary>
    /// Checks whether the OrderAction created is a valid complex AutoOCO order.
    /// </summary>
    /// <param name="marketState">Provides market state information for all markets being traded.</param>
    /// <returns>Returns true if there are no validation errors.</returns>
    public boolean validateAutoOCOm(MarketDataSnapshot marketState) {
        //now all multi order AutoOCO actions are rejected as not implemented
        mValidationMessages.add(new ValidationMessage(ValidationType.AOCOActivationOrder, "order_validation_not_implemented"));

        // Always false, and the message is added again on every call.
        return false;
    }

    /// <summary>
    /// Sets the result of the full order submission to the server.
    /// </summary>
    /// <param name="result">Result of the submission</param>
    public void setSubmitResult(SubmitResult result) {
        mSubmitResult = result;
        // Clears any earlier message, so getSubmitMessage falls back to the per-order messages.
        mSubmitMsg = "";
    }

    /// <summary>
    /// Sets the result with a message describing the result of the
    /// full order submission to the server.
    /// </summary>
    /// <param name="result">Result of the submission</param>
    /// <param name="message">Message describing the result</param>
    public void setSubmitResult(SubmitResult result, String message) {
        mSubmitResult = result;
        // A null or empty message also makes getSubmitMessage fall back to the per-order messages.
        mSubmitMsg = message;
    }

    /// <summary>
    /// The result of the full order submission to the server.
    /// </summary>
    public SubmitResult getSubmitResult() {
        return mSubmitResult;
    }

    /// <summary>
    /// The user-friendly message explaining the result of the
    /// full order submission to the server.
    /// </summary>
    public String getSubmitMessage() {
        // Show friendly message created by caller
        if (mSubmitMsg == null || mSubmitMsg.isEmpty()) {
            // Build a server provided message for the entire order submission
            StringBuilder message = new StringBuilder();
            // Per-order messages are joined with a newline between them and none at the end. Three
            // orders give two newlines; no orders give "".
            for (int i = 0; i < mOrders.size(); i++) {
                OrderSubmitAction orderAction = mOrders.get(i);
                message.append(orderAction.getSubmitMessage());
                if (i < mOrders.size() - 1)
                    message.append("\n");
            }
            return message.toString();
        } else {
            // A caller-supplied message replaces all per-order messages.
            return mSubmitMsg;
        }
    }
}
