/*
 * Represents market state flags as a class with one shared instance per power-of-two value plus
 * Undefined at 0, all built in a static block and indexed by value. toFlags ORs a set of flags
 * into an int mask and fromFlags expands a mask back into a set by testing each known instance.
 * get resolves a raw value to its instance and, for an unknown value, logs it, creates an instance
 * and appends it to both the map and the value array, which later fromFlags calls then also test.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@AsEnum
public class MarketFlags2 {
    private final static String TAG = MarketFlags2.class.getSimpleName();

    @Constant(   0) public static final MarketFlags2 Undefined;
    @Constant(   1) public static final MarketFlags2  Fast;
    @Constant(   2) public static final MarketFlags2  PriceLimitsEnabled;
    @Constant(   4) public static final MarketFlags2  NoCancel;
    @Constant(   8) public static final MarketFlags2  ImpliedOff;
    @Constant(  16) public static final MarketFlags2  NewPriceIndication;
    @Constant(  32) public static final MarketFlags2  NotAvailableForTrading;
    @Constant(  64) public static final MarketFlags2  PostClose;
    @Constant( 128) public static final MarketFlags2  GroupSchedule;
    @Constant( 256) public static final MarketFlags2  InstrumentActivation;
    @Constant( 512) public static final MarketFlags2  InstrumentExpiration;
    @Constant(1024) public static final MarketFlags2  MarketEvent;
    @Constant(2048) public static final MarketFlags2  RecoveryInProcess;
    @Constant(4096) public static final MarketFlags2  SurveillanceIntervention;

    private final int value;


    /**
     * @param value the flag value.
     */
    MarketFlags2(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    /**
     * Must be declared before the static block, which fills it during class initialization.
     */
    private static Map<Integer, MarketFlags2>    map = new HashMap<>();
    private static MarketFlags2[]                mValues;
    static {
        List<MarketFlags2> list = new ArrayList<>();

        Undefined = new MarketFlags2(0);
        list.add(Undefined);

        Fast = new MarketFlags2(1);
        list.add(Fast);

        PriceLimitsEnabled = new MarketFlags2(2);
        list.add(PriceLimitsEnabled);

        NoCancel = new MarketFlags2(4);
        list.add(NoCancel);

        ImpliedOff = new MarketFlags2(8);
        list.add(ImpliedOff);

        NewPriceIndication = new MarketFlags2(16);
        list.add(NewPriceIndication);

        NotAvailableForTrading = new MarketFlags2(32);
        list.add(NotAvailableForTrading);

        PostClose = new MarketFlags2(64);
        list.add(PostClose);

        GroupSchedule = new MarketFlags2(128);
        list.add(GroupSchedule);

        InstrumentActivation = new MarketFlags2(256);
        list.add(InstrumentActivation);

        InstrumentExpiration = new MarketFlags2(512);
        list.add(InstrumentExpiration);

        MarketEvent = new MarketFlags2(1024);
        list.add(MarketEvent);

        RecoveryInProcess = new MarketFlags2(2048);
        list.add(RecoveryInProcess);

        SurveillanceIntervention= new MarketFlags2(4096);
        list.add(SurveillanceIntervention);


        for (MarketFlags2 iter : list) {
            map.put(iter.getValue(), iter);
        }

        // Allocating an array of exactly list.size() lets toArray fill it in place, so mValues
        // ends up holding all fourteen constants.
        list.toArray(mValues = new MarketFlags2[list.size()]);
    }

    /**
     * An unknown value such as 3 is the combination of Fast and PriceLimitsEnabled, but gets its
     * own new instance rather than being split into flags.
     */
    public static MarketFlags2 get(int value) {
        MarketFlags2 result = map.get(value);
        if (result == null) {
            Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
            result = new MarketFlags2(value);
            map.put(value, result);

            // Revise the values cache.
            List<MarketFlags2> list = new ArrayList<>();
            Collections.addAll(list, mValues);
            list.add(result);
            list.toArray(mValues = new MarketFlags2[list.size()]);
        }
        return result;
    }

    /**
     * Hands back the shared static array, not a copy.
     */
    public MarketFlags2[] values() {
        return mValues;
    }

    @Override
    public String toString() {
        return "MarketFlags2(" + this.getValue() + ")";
    }

    /**
     * Builds a set containing <i>MarketFlags2</i> that correspond to the <i>int</i> given.
     * @param flags
     * @return never null.
     */
    public static Set<MarketFlags2> fromFlags(int flags) {
        Set<MarketFlags2> result = new HashSet<>();

        // A flag is kept when all of its bits appear in the mask. For flags 5 this gives
        // Undefined, Fast and NoCancel; Undefined is kept for every mask because 0 & flags is 0.
        // With no single-bit filter, an instance created by get with value 3 is also kept whenever
        // both low bits are set.
        for (MarketFlags2 iter : mValues) {
            if((iter.getValue() & flags) == iter.getValue())
                result.add(iter);
        }

        return result;
    }

    /**
     * ORs each value in, so an empty set yields 0; toFlags(fromFlags(5)) is 5 again since
     * Undefined adds no bits.
     */
    public static int toFlags(Set<MarketFlags2> flags) {
        int result = 0;
        for (MarketFlags2 iter : flags)
            result |= iter.getValue();
        return result;
    }
}
