/*
 * Defines the order link codes 0 through 9 as interned objects, each with a localization key. They
 * are indexed by code in a map and listed in an array, both filled by the static block after the
 * constants exist. get returns the registered instance or, for an unknown code, logs and registers
 * a nameless one. Equality and hashing use only the code.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;
import com.mitetia.Resource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AsEnum
public class OrderLink implements Serializable {

    private static final String TAG = "OrderLink";

    private static Map<Integer, OrderLink> map = new HashMap<Integer, OrderLink>();
    /**
     * Ten constants in code order, plus any codes later added by get.
     */
    private static OrderLink[] mValues;
    
    private final int value;
    /**
     * Localization key. It is null for nameless instances from get, which makes getDescription
     * return the code as text.
     */
    private final String descr_log;
    
    @Constant(0)
    public static final OrderLink None                  = new OrderLink(0,  "orderlink_none");
    @Constant(1)
    public static final OrderLink OCO                   = new OrderLink(1,  "orderlink_oco");
    @Constant(2)
    public static final OrderLink AutoOCO               = new OrderLink(2,  "orderlink_autooco");
    @Constant(3)
    public static final OrderLink Spark                 = new OrderLink(3,  "orderlink_spark");
    @Constant(4)
    public static final OrderLink ClientSynthetic       = new OrderLink(4,  "orderlink_clientsynthetic");
    @Constant(5)
    public static final OrderLink Spark2                = new OrderLink(5,  "orderlink_spark2");
    @Constant(6)
    public static final OrderLink Chain2                = new OrderLink(6,  "orderlink_chain2");
    @Constant(7)
    public static final OrderLink AutoOCOp              = new OrderLink(7,  "orderlink_autoocop");
    @Constant(8)
    public static final OrderLink AutoOCOm              = new OrderLink(8,  "orderlink_autoocom");
    @Constant(9)
    public static final OrderLink AutoOCOmp             = new OrderLink(9,  "orderlink_autoocomp");
    
    private OrderLink(int value, String descr_log) {
        this.value = value;
        this.descr_log = descr_log;
    }
    
    public int getValue() {
        return value;
    }
    
    public String getDescription() {
        if (descr_log != null)
            return Resource.localizeString(descr_log);
        else
            return Integer.toString(value);
    }

    /**
     * For example, get(12) logs once, stores a new instance with code 12 and appends it, growing
     * values() from 10 to 11 entries; later calls return that stored instance.
     */
    public static OrderLink get(int value) {
        OrderLink e = map.get(value);
        if (e == null) {
            Log.e(OrderLink.TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
            e = new OrderLink(value, null);
            map.put(value, e);
            
            List<OrderLink> l = new ArrayList<OrderLink>();
            Collections.addAll(l, mValues);
            l.add(e);
            mValues = new OrderLink[l.size()];
            l.toArray(mValues);
        }
        return e;
    }
    
    /**
     * Hands out the live array. A get for a new code replaces the field, so earlier references
     * miss the new entry.
     */
    public OrderLink[] values() {
        return mValues;
    }
    
    public String toString() {
        return "OrderLink(" + Integer.toString(getValue()) + ")";
    }
    
    /**
     * Compares codes only, so two distinct objects with the same code, such as one rebuilt by
     * deserialization, are equal.
     */
    public boolean equals(Object other) { 
        return ((other != null) && (other instanceof OrderLink) && (this.value == ((OrderLink)other).value));
    }
    
    /**
     * Returns the code so that equal objects hash alike; OCO hashes to 1.
     */
    public int hashCode() {
        return value;
    }

    static {
        // Must follow the constant fields, which are initialized in textual order before this
        // block runs.
        List<OrderLink> l = new ArrayList<OrderLink>();
        l.add(None);
        l.add(OCO);
        l.add(AutoOCO);
        l.add(Spark);
        l.add(ClientSynthetic);
        l.add(Spark2);
        l.add(Chain2);
        l.add(AutoOCOp);
        l.add(AutoOCOm);
        l.add(AutoOCOmp);
        for (OrderLink e : l)
            map.put(e.getValue(), e);
        mValues = new OrderLink[l.size()];
        l.toArray(mValues);
    }
}
