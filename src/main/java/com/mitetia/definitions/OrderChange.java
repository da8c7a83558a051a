/*
 * Models a closed set of order change codes as interned objects, each pairing an integer code with
 * a localization key for its display text. The public constants are built first, then the static
 * block registers every one of them in a code-to-instance map and an ordered array. get resolves a
 * code through that map. For a code with no constant, get logs an error, creates an unnamed
 * instance and registers it in both structures, so later lookups return the same object.
 * getDescription localizes the key and falls back to the decimal code for such unnamed instances.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AsEnum
public class OrderChange {

    /**
     * Log tag used by get when it meets an unknown code.
     */
    private static final String TAG = "OrderChange";

    /**
     * Code-to-instance index that get consults and extends. Its declaration precedes the static
     * block, so it already exists when that block fills it.
     */
    private static Map<Integer, OrderChange> map = new HashMap<Integer, OrderChange>();
    /**
     * Every registered instance in registration order: the 36 constants by ascending code, then
     * any codes created by get in the order first requested. It stays null until the static block
     * fills it.
     */
    private static OrderChange[] mValues;
    
    private final int value;
    /**
     * Key passed to Resource.localizeString; it is null only for instances that get creates for
     * unknown codes.
     */
    private final String descr_loc;

    @Constant(0)
    public static final OrderChange None                        = new OrderChange(0, "orderchange_none");
    @Constant(1)
    public static final OrderChange Failed                      = new OrderChange(1, "orderchange_failed");
    @Constant(2)
    public static final OrderChange SubmissionRiskSuccess       = new OrderChange(2, "orderchange_submissionrisksuccess");
    @Constant(3)
    public static final OrderChange SubmissionRiskRejected      = new OrderChange(3, "orderchange_submissionriskrejected");
    @Constant(4)
    public static final OrderChange SubmissionSent              = new OrderChange(4, "orderchange_submissionsent");
    @Constant(5)
    public static final OrderChange SubmissionFailed            = new OrderChange(5, "orderchange_submissionfailed");
    @Constant(6)
    public static final OrderChange SubmissionSuccess           = new OrderChange(6, "orderchange_submissionsuccess");
    @Constant(7)
    public static final OrderChange SubmissionRejected          = new OrderChange(7, "orderchange_submissionrejected");
    @Constant(8)
    public static final OrderChange RevisionRiskSuccess         = new OrderChange(8, "orderchange_revisionrisksuccess");
    @Constant(9)
    public static final OrderChange RevisionRiskFailed          = new OrderChange(9, "orderchange_revisionriskfailed");
    @Constant(10)
    public static final OrderChange RevisionSent                = new OrderChange(10, "orderchange_revisionsent");
    @Constant(11)
    public static final OrderChange RevisionFailed              = new OrderChange(11, "orderchange_revisionfailed");
    @Constant(12)
    public static final OrderChange RevisionSuccess             = new OrderChange(12, "orderchange_revisionsuccess");
    @Constant(13)
    public static final OrderChange RevisionRejected            = new OrderChange(13, "orderchange_revisionrejected");
    @Constant(14)
    public static final OrderChange PullRiskSuccess             = new OrderChange(14, "orderchange_pullrisksuccess");
    @Constant(15)
    public static final OrderChange PullRiskFailed              = new OrderChange(15, "orderchange_pullriskfailed");
    @Constant(16)
    public static final OrderChange PullSent                    = new OrderChange(16, "orderchange_pullsent");
    @Constant(17)
    public static final OrderChange PullFailed                  = new OrderChange(17, "orderchange_pullfailed");
    @Constant(18)
    public static final OrderChange PullSuccess                 = new OrderChange(18, "orderchange_pullsuccess");
    @Constant(19)
    public static final OrderChange PullRejected                = new OrderChange(19, "orderchange_pullrejected");

    @Constant(20)
    public static final OrderChange Trade                       = new OrderChange(20, "orderchange_trade");
    @Constant(21)
    public static final OrderChange TradeCompleted              = new OrderChange(21, "orderchange_tradecompleted");
    @Constant(22)
    public static final OrderChange TradeBusted                 = new OrderChange(22, "orderchange_tradebusted");
    @Constant(23)
    public static final OrderChange Handover                    = new OrderChange(23, "orderchange_handover");
    @Constant(24)
    public static final OrderChange StatusRequestRiskSuccess    = new OrderChange(24, "orderchange_statusrequestrisksuccess");
    @Constant(25)
    public static final OrderChange StatusRequestRiskFailed     = new OrderChange(25, "orderchange_statusrequestriskfailed");
    @Constant(26)
    public static final OrderChange StatusRequestSent           = new OrderChange(26, "orderchange_statusrequestsent");
    @Constant(27)
    public static final OrderChange StatusRequestFailed         = new OrderChange(27, "orderchange_statusrequestfailed");
    @Constant(28)
    public static final OrderChange StatusRequestSuccess        = new OrderChange(28, "orderchange_statusrequestsuccess");
    @Constant(29)
    public static final OrderChange StatusRequestRejected       = new OrderChange(29, "orderchange_statusrequestrejected");
    @Constant(30)
    public static final OrderChange Rollover                    = new OrderChange(30, "orderchange_rollover");
    
    @Constant(31)
    public static final OrderChange TagSuccess                  = new OrderChange(31, "orderchange_tagsuccess");
    @Constant(32)
    public static final OrderChange TagFailed                   = new OrderChange(32, "orderchange_tagfailed");
    
    @Constant(33)
    public static final OrderChange AddPitTradeSuccess          = new OrderChange(33, "orderchange_addpittradesuccess");
    @Constant(34)
    public static final OrderChange AddPitTradeFailed           = new OrderChange(34, "orderchange_addpittradefailed");
    @Constant(35)
    public static final OrderChange AddPitTradeRejected         = new OrderChange(35, "orderchange_addpittraderejected");
    
    /**
     * Package-private. An instance built here directly is entered in neither the map nor the
     * array; only the static block and get register instances.
     */
    OrderChange(int value, String descr_loc) {
        this.value = value;
        this.descr_loc = descr_loc;
    }
    
    public int getValue() {
        return value;
    }

    /**
     * Returns the localized text for the key, or, for an unnamed code such as 99, the string "99".
     */
    public String getDescription() {
        if (descr_loc != null)
            return Resource.localizeString(descr_loc);
        else
            return Integer.toString(value);
    }
    
    /**
     * A known code returns its constant from the map, so repeated calls for the same code yield
     * the same object.
     */
    public static OrderChange get(int value) {
        OrderChange e = map.get(value);
        if (e == null) {
            Log.e(OrderChange.TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
            // An unknown code becomes a nameless instance and is stored, so a second get(99) finds
            // it in the map and neither logs nor creates again.
            e = new OrderChange(value, null);
            map.put(value, e);
            
            // An array cannot grow, so it is copied into a list, extended and replaced. After
            // get(99), values() has 37 entries with code 99 last, while an array obtained before
            // the call keeps its 36.
            List<OrderChange> l = new ArrayList<OrderChange>();
            Collections.addAll(l, mValues);
            l.add(e);
            mValues = new OrderChange[l.size()];
            l.toArray(mValues);
        }
        return e;
    }
    
    /**
     * Returns the shared array itself, not a copy. It is an instance method, so a caller needs
     * some instance such as None to reach it.
     */
    public OrderChange[] values() {
        return mValues;
    }
    
    /**
     * Prints the code only, e.g. "OrderChange(20)" for Trade, whatever the description key.
     */
    public String toString() {
        return "OrderChange(" + Integer.toString(getValue()) + ")";
    }
    
    static {
        // Static initializers execute in textual order, so this block runs after all the constant
        // fields above it; moved above them, it would register nulls. The list order fixes the
        // order of values().
        List<OrderChange> l = new ArrayList<OrderChange>();
        l.add(None);
        l.add(Failed);
        l.add(SubmissionRiskSuccess);
        l.add(SubmissionRiskRejected);
        l.add(SubmissionSent);
        l.add(SubmissionFailed);
        l.add(SubmissionSuccess);
        l.add(SubmissionRejected);
        l.add(RevisionRiskSuccess);
        l.add(RevisionRiskFailed);
        l.add(RevisionSent);
        l.add(RevisionFailed);
        l.add(RevisionSuccess);
        l.add(RevisionRejected);
        l.add(PullRiskSuccess);
        l.add(PullRiskFailed);
        l.add(PullSent);
        l.add(PullFailed);
        l.add(PullSuccess);
        l.add(PullRejected);
        l.add(Trade);
        l.add(TradeCompleted);
        l.add(TradeBusted);
        l.add(Handover);
        l.add(StatusRequestRiskSuccess);
        l.add(StatusRequestRiskFailed);
        l.add(StatusRequestSent);
        l.add(StatusRequestFailed);
        l.add(StatusRequestSuccess);
        l.add(StatusRequestRejected);
        l.add(Rollover);
        l.add(TagSuccess);
        l.add(TagFailed);
        l.add(AddPitTradeSuccess);
        l.add(AddPitTradeFailed);
        l.add(AddPitTradeRejected);
        // Each code is distinct, so no put here overwrites another.
        for (OrderChange e : l)
            map.put(e.getValue(), e);
        mValues = new OrderChange[l.size()];
        l.toArray(mValues);
    }
}
