/*
 * Models market data kinds as a serializable class with one shared instance per int value, built
 * in a static block and indexed in a map. Single-bit values can be combined into an int mask:
 * toFlags ORs a set of instances together and fromFlags expands a mask back into the matching
 * single-bit instances. get maps a raw value to its instance, creating, logging and remembering
 * one for unknown values; equality and hashing use only the value.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The kind of market data requested for an instrument.<br/>
 <br/>Values other than NotSet and None are powers of two so values can be combined and tested using bit operators.
 */
@AsEnum
public class MarketDataType implements Serializable {
    private static final String TAG = MarketDataType.class.getSimpleName();

    @Constant(-1) public static final MarketDataType  NotSet;
    @Constant( 0) public static final MarketDataType  None;
    @Constant( 1) public static final MarketDataType  TOB;
    @Constant( 2) public static final MarketDataType  Depth;  ///< Depth here means only Bid and Offer depth of market.
    @Constant( 4) public static final MarketDataType  EMini;
    @Constant( 8) public static final MarketDataType  Delayed;


    private final int value;

    private MarketDataType(int value) {
        this.value = value;
    }

    public int getValue() {
        return this.value;
    }


    private static Map<Integer, MarketDataType> map = new HashMap<>();
    private static MarketDataType[] mValues;
    static {
        List<MarketDataType> list = new ArrayList<>();

        NotSet = new MarketDataType(-1);
        list.add(NotSet);

        None = new MarketDataType(0);
        list.add(None);

        TOB = new MarketDataType(1);
        list.add(TOB);

        Depth = new MarketDataType(2);
        list.add(Depth);

        EMini = new MarketDataType(4);
        list.add(EMini);

        Delayed = new MarketDataType(8);
        list.add(Delayed);

        for (MarketDataType iter : list) {
            map.put(iter.getValue(), iter);
        }

        list.toArray(mValues = new MarketDataType[list.size()]);
    }

    public static MarketDataType get(int value) {
        MarketDataType result = map.get(value);
        if (result == null) {
            Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
            result = new MarketDataType(value);
            map.put(value, result);

            // Revise the values cache.
            List<MarketDataType> list = new ArrayList<>();
            Collections.addAll(list, mValues);
            list.add(result);
            list.toArray(mValues = new MarketDataType[list.size()]);
        }
        return result;
    }

    /**
     * Returns the class-wide array itself rather than a copy, even though it is called on an
     * instance.
     */
    public MarketDataType[] values() {
        return mValues;
    }


    @Override
    public String toString() {
        return "MarketDataType(" + this.getValue() + ")";
    }

    /**
     * Builds a set containing <i>MarketDataType</i> that correspond to the <i>int</i> given.
     * @param flags
     * @return never null.
     */
    public static Set<MarketDataType> fromFlags(int flags) {
        Set<MarketDataType> result = new HashSet<>();

        // A value is kept when all its bits are in the mask and it has at most one bit, or is -1.
        // For flags 3 this yields None, TOB and Depth; None is present for every mask since 0 &
        // flags is 0. NotSet matches only flags -1, and a multi-bit value created by get, such as
        // 3, is never returned.
        for (MarketDataType iter : mValues) {
            if((iter.getValue() & flags) == iter.getValue()
                    && (iter.getValue() == -1 || Integer.bitCount(iter.getValue()) <= 1))
                result.add(iter);
        }

        return result;
    }

    /**
     * ORs the values together, so an empty set gives 0 and a set of TOB and Delayed gives 9.
     */
    public static int toFlags(Set<MarketDataType> types) {
        int result = 0;
        for (MarketDataType iter : types)
            result |= iter.getValue();
        return result;
    }

    @Override
    public boolean equals(Object other) {
        //noinspection SimplifiableIfStatement
        if (other == null || !(other instanceof MarketDataType))
            return false;

        // Compares values, not identity, so distinct instances with the same value, such as a
        // deserialized copy, are equal; hashCode returns the same value to stay consistent.
        return this.value == ((MarketDataType)other).value;
    }

    @Override
    public int hashCode() {
        return this.value;
    }
}
