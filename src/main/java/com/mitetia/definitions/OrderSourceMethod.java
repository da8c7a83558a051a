/*
 * Represents the order source method codes 0 through 14 as interned objects holding just the code.
 * The static block runs after the constants and registers all 15 in a map for lookup and an array
 * for values(). get serves known codes from the map and creates, logs and registers a new instance
 * for unknown ones. Equality and hashing follow the code alone.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AsEnum
public class OrderSourceMethod implements Serializable {

    private static final String TAG = "OrderSourceMethod";

    private static Map<Integer, OrderSourceMethod> map = new HashMap<Integer, OrderSourceMethod>();
    /**
     * Fifteen constants in code order. get may append more and replaces the array when it does.
     */
    private static OrderSourceMethod[] mValues;

    private final int value;

    @Constant(0)
    public static final OrderSourceMethod Unknown               = new OrderSourceMethod(0);
    @Constant(1)
    public static final OrderSourceMethod Click                 = new OrderSourceMethod(1);
    @Constant(2)
    public static final OrderSourceMethod Prompt                = new OrderSourceMethod(2);
    @Constant(3)
    public static final OrderSourceMethod PriceConfirm          = new OrderSourceMethod(3);
    @Constant(4)
    public static final OrderSourceMethod OrderTicket           = new OrderSourceMethod(4);
    @Constant(5)
    public static final OrderSourceMethod KeyEntry              = new OrderSourceMethod(5);
    @Constant(6)
    public static final OrderSourceMethod OrderLoadBar          = new OrderSourceMethod(6);
    @Constant(7)
    public static final OrderSourceMethod ContractTicket        = new OrderSourceMethod(7);
    @Constant(8)
    public static final OrderSourceMethod QueuedOrderTicket     = new OrderSourceMethod(8);
    @Constant(9)
    public static final OrderSourceMethod ClearingHouse         = new OrderSourceMethod(9);
    @Constant(10)
    public static final OrderSourceMethod Electronic            = new OrderSourceMethod(10);
    @Constant(11)
    public static final OrderSourceMethod OffFacilitySwap       = new OrderSourceMethod(11);
    @Constant(12)
    public static final OrderSourceMethod Pit                   = new OrderSourceMethod(12);
    @Constant(13)
    public static final OrderSourceMethod RegisteredMarket      = new OrderSourceMethod(13);
    @Constant(14)
    public static final OrderSourceMethod ExPit                 = new OrderSourceMethod(14);
    
    private OrderSourceMethod(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * When 20 is not yet registered, get(20) logs, maps 20 to a new instance and extends values()
     * to 16 entries; calling get(20) again returns that same instance without logging.
     */
    public static OrderSourceMethod get(int value) {
        OrderSourceMethod e = map.get(value);
        if (e == null) {
            Log.e(OrderSourceMethod.TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
            e = new OrderSourceMethod(value);
            map.put(value, e);

            List<OrderSourceMethod> l = new ArrayList<OrderSourceMethod>();
            Collections.addAll(l, mValues);
            l.add(e);
            mValues = new OrderSourceMethod[l.size()];
            l.toArray(mValues);
        }
        return e;
    }
    
    /**
     * Returns the field itself, so an earlier reference does not see entries appended afterwards.
     */
    public OrderSourceMethod[] values() {
        return mValues;
    }
    
    /**
     * Code only, e.g. "OrderSourceMethod(12)" for Pit.
     */
    public String toString() {
        return "OrderSourceMethod(" + Integer.toString(getValue()) + ")";
    }
    
    /**
     * Matches on code alone, so distinct objects with equal codes, such as a deserialized copy of
     * Click, compare equal.
     */
    public boolean equals(Object other) { 
        return ((other != null) && (other instanceof OrderSourceMethod) && (this.value == ((OrderSourceMethod)other).value));
    }
    
    /**
     * The code is the hash, which keeps it consistent with equals.
     */
    public int hashCode() {
        return value;
    }

    static {
        // Must come after the constant fields, so that none of them is still null when added.
        List<OrderSourceMethod> l = new ArrayList<OrderSourceMethod>();
        l.add(Unknown);
        l.add(Click);
        l.add(Prompt);
        l.add(PriceConfirm);
        l.add(OrderTicket);
        l.add(KeyEntry);
        l.add(OrderLoadBar);
        l.add(ContractTicket);
        l.add(QueuedOrderTicket);
        l.add(ClearingHouse);
        l.add(Electronic);
        l.add(OffFacilitySwap);
        l.add(Pit);
        l.add(RegisteredMarket);
        l.add(ExPit);
        // No two constants share a code, so no entry is overwritten.
        for (OrderSourceMethod e : l)
            map.put(e.getValue(), e);
        mValues = new OrderSourceMethod[l.size()];
        l.toArray(mValues);
    }
}
