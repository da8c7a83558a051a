/*
 * Maps integer order source codes to interned objects that carry only the code, with no
 * description. Constants cover 0 through 5 and 20 through 55, and the static block then indexes
 * all 42 of them in a map and an array. get resolves codes through the map and registers a new
 * nameless instance for any code not yet present, including codes in the unused range 6 through
 * 19. equals and hashCode depend only on the code, so any two instances with the same code compare
 * equal.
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
public class OrderSource implements Serializable {

    /**
     * Tag for the error logged when get meets an unknown code.
     */
    private static final String TAG = "OrderSource";

    /**
     * Declared before the constants and the static block, so it exists when that block fills it.
     */
    private static Map<Integer, OrderSource> map = new HashMap<Integer, OrderSource>();
    /**
     * Array order is the static block's list order, which ascends by code, followed by codes added
     * through get in the order they were first requested.
     */
    private static OrderSource[] mValues;

    /**
     * The code is the object's whole state; toString, equals and hashCode all read only this
     * field.
     */
    private final int value;

    @Constant(0)
    public static final OrderSource Unknown                         = new OrderSource(0);

    @Constant(1)
    public static final OrderSource API                             = new OrderSource(1);

    @Constant(2)
    public static final OrderSource WebTrader                       = new OrderSource(2);

    @Constant(3)
    public static final OrderSource Mobile                          = new OrderSource(3);

    @Constant(4)
    public static final OrderSource DataImport                      = new OrderSource(4);

    @Constant(5)
    public static final OrderSource AccountHandler                  = new OrderSource(5);

    /**
     * Codes jump from 5 to 20 here. Codes 6 through 19 have no constant, so get(10) logs and
     * creates an instance rather than returning a constant.
     */
    @Constant(20)
    public static final OrderSource StaticLadder                    = new OrderSource(20);

    @Constant(21)
    public static final OrderSource ScrollingLadder                 = new OrderSource(21);

    @Constant(22)
    public static final OrderSource CenteredLadder                  = new OrderSource(22);

    @Constant(23)
    public static final OrderSource AutoRecenteredLadder            = new OrderSource(23);

    @Constant(24)
    public static final OrderSource Depth                           = new OrderSource(24);

    @Constant(25)
    public static final OrderSource Quoteboard                      = new OrderSource(25);

    @Constant(26)
    public static final OrderSource Optionboard                     = new OrderSource(26);

    @Constant(27)
    public static final OrderSource AdvOptionboard                  = new OrderSource(27);

    @Constant(28)
    public static final OrderSource Orderbook                       = new OrderSource(28);

    @Constant(29)
    public static final OrderSource SpreadMatrix                    = new OrderSource(29);

    @Constant(30)
    public static final OrderSource FIXAPI                          = new OrderSource(30);

    @Constant(31)
    public static final OrderSource ClientSpreader                  = new OrderSource(31);

    @Constant(32)
    public static final OrderSource ANTSOptionSheet                 = new OrderSource(32);

    @Constant(33)
    public static final OrderSource ANTSOptionStrategySolver        = new OrderSource(33);

    @Constant(34)
    public static final OrderSource JavaAPI                         = new OrderSource(34);

    @Constant(35)
    public static final OrderSource ANTSOptionStrategiesWindow      = new OrderSource(35);

    @Constant(36)
    public static final OrderSource Chart                           = new OrderSource(36);

    @Constant(37)
    public static final OrderSource STP                             = new OrderSource(37);

    @Constant(38)
    public static final OrderSource T4AndroidScrollingLadder        = new OrderSource(38);

    @Constant(39)
    public static final OrderSource T4AndroidCenteredLadder         = new OrderSource(39);

    @Constant(40)
    public static final OrderSource T4AndroidAutoRecenteredLadder   = new OrderSource(40);

    @Constant(41)
    public static final OrderSource T4AndroidDepth                  = new OrderSource(41);

    @Constant(42)
    public static final OrderSource T4AndroidQuoteboard             = new OrderSource(42);

    @Constant(43)
    public static final OrderSource T4AndroidPositions              = new OrderSource(43);

    @Constant(44)
    public static final OrderSource T4AndroidOrders                 = new OrderSource(44);

    @Constant(45)
    public static final OrderSource T4AndroidChart                  = new OrderSource(45);

    @Constant(46)
    public static final OrderSource MQ                              = new OrderSource(46);

    @Constant(47)
    public static final OrderSource iOSAPI                          = new OrderSource(47);

    @Constant(48)
    public static final OrderSource T4iOSScrollingLadder            = new OrderSource(48);

    @Constant(49)
    public static final OrderSource T4iOSCenteredLadder             = new OrderSource(49);

    @Constant(50)
    public static final OrderSource T4iOSAutoRecenteredLadder       = new OrderSource(50);

    @Constant(51)
    public static final OrderSource T4iOSDepth                      = new OrderSource(51);

    @Constant(52)
    public static final OrderSource T4iOSQuoteboard                 = new OrderSource(52);

    @Constant(53)
    public static final OrderSource T4iOSPositions                  = new OrderSource(53);

    @Constant(54)
    public static final OrderSource T4iOSOrders                     = new OrderSource(54);

    @Constant(55)
    public static final OrderSource T4iOSChart                      = new OrderSource(55);

    /**
     * Private, so code outside this class obtains instances through the constants or get.
     */
    private OrderSource(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * A known code returns its constant. An unknown code is logged, wrapped in a new instance,
     * added to the map so the next lookup finds it, and appended to a rebuilt array. For example,
     * get(10) turns 42 entries into 43 with code 10 last, and a repeat call neither logs nor adds.
     */
    public static OrderSource get(int value) {
        OrderSource e = map.get(value);
        if (e == null) {
            Log.e(OrderSource.TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
            e = new OrderSource(value);
            map.put(value, e);

            // Arrays have a fixed length, hence the copy into a list, the append and the fresh
            // array; the field then points at the new array.
            List<OrderSource> l = new ArrayList<OrderSource>();
            Collections.addAll(l, mValues);
            l.add(e);
            mValues = new OrderSource[l.size()];
            l.toArray(mValues);
        }
        return e;
    }
    
    /**
     * Instance method returning the shared array itself; callers reach it through any instance,
     * e.g. Unknown.values().
     */
    public OrderSource[] values() {
        return mValues;
    }
    
    /**
     * Shows the code only, e.g. "OrderSource(36)" for Chart.
     */
    public String toString() {
        return "OrderSource(" + Integer.toString(getValue()) + ")";
    }
    
    /**
     * Equality is by code, so an instance rebuilt by deserialization equals the constant with its
     * code even though it is a different object.
     */
    public boolean equals(Object other) { 
        return ((other != null) && (other instanceof OrderSource) && (this.value == ((OrderSource)other).value));
    }
    
    /**
     * Consistent with equals: the hash is the code itself, 20 for StaticLadder.
     */
    public int hashCode() {
        return value;
    }

    static {
        // Static initializers run in textual order, so this block runs after every constant above
        // is initialized; placed earlier, it would add nulls.
        List<OrderSource> l = new ArrayList<OrderSource>();
        l.add(Unknown);
        l.add(API);
        l.add(WebTrader);
        l.add(Mobile);
        l.add(DataImport);
        l.add(AccountHandler);
        l.add(StaticLadder);
        l.add(ScrollingLadder);
        l.add(CenteredLadder);
        l.add(AutoRecenteredLadder);
        l.add(Depth);
        l.add(Quoteboard);
        l.add(Optionboard);
        l.add(AdvOptionboard);
        l.add(Orderbook);
        l.add(SpreadMatrix);
        l.add(FIXAPI);
        l.add(ClientSpreader);
        l.add(ANTSOptionSheet);
        l.add(ANTSOptionStrategySolver);
        l.add(JavaAPI);
        l.add(ANTSOptionStrategiesWindow);
        l.add(Chart);
        l.add(STP);
        l.add(T4AndroidScrollingLadder);
        l.add(T4AndroidCenteredLadder);
        l.add(T4AndroidAutoRecenteredLadder);
        l.add(T4AndroidDepth);
        l.add(T4AndroidQuoteboard);
        l.add(T4AndroidPositions);
        l.add(T4AndroidOrders);
        l.add(T4AndroidChart);
        l.add(MQ);
        l.add(iOSAPI);
        l.add(T4iOSScrollingLadder);
        l.add(T4iOSCenteredLadder);
        l.add(T4iOSAutoRecenteredLadder);
        l.add(T4iOSDepth);
        l.add(T4iOSQuoteboard);
        l.add(T4iOSPositions);
        l.add(T4iOSOrders);
        l.add(T4iOSChart);
        // Codes are distinct, so each put creates a new map entry and the map ends with 42 keys.
        for (OrderSource e : l)
            map.put(e.getValue(), e);
        mValues = new OrderSource[l.size()];
        l.toArray(mValues);
    }
}
