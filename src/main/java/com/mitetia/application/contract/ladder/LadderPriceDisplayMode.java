package com.mitetia.application.contract.ladder;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents the price display mode of the price ladder.
 */
public enum LadderPriceDisplayMode {
    /**
     * Values skip 1, so convert with getValue() and get() rather than ordinal().
     */
    Price( 0 ),
    Yield( 2 ),
    Pit( 3 );

    private final int value;

    private static Map<Integer, LadderPriceDisplayMode> map = new HashMap<Integer, LadderPriceDisplayMode>();

    /**
     * Add all of the enumeration values to the static value map.
     */
    static {
        for( LadderPriceDisplayMode mode : LadderPriceDisplayMode.values() ) {
            map.put( mode.getValue(), mode );
        }
    }

    private LadderPriceDisplayMode( int value ) {

        this.value = value;
    }

    /** Returns the integer value associated with this enumeration value. */
    public int getValue() {
        return value;
    }

    /** Retrieves an enumeration value from an integer value. */
    public static LadderPriceDisplayMode get( int value ) {
        // Returns null for unused values such as 1.
        return map.get( value );
    }
}
