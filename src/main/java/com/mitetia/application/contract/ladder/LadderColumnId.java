package com.mitetia.application.contract.ladder;

import com.mitetia.Resource;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents a column identifier for the ladder columns.
 */
public enum LadderColumnId {
    /**
     * The number is the column order id, not the ordinal. It must stay unique, because the lookup
     * map keeps only the last constant put for a key.
     */
    Total( 0, "ladder_column_total" ),
    Price( 1, "ladder_column_price" ),
    History( 2, "ladder_column_history" ),
    Trade( 3, "ladder_column_trade" ),
    MyBid( 4, "ladder_column_mybid" ),
    Bid( 5, "ladder_column_bid" ),
    Offer( 6, "ladder_column_offer" ),
    MyOffer( 7, "ladder_column_myoffer" );

    /** The localization resource string identifier. */
    private final String descr_loc;

    /** The desired ladder column order id. */
    private final int value;

    /** The desired ladder column order id. */
    public int getValue() {
        return value;
    }

    private static Map<Integer, LadderColumnId> map = new HashMap<Integer, LadderColumnId>();

    /**
     * Add all of the enumeration values to the static value map.
     */
    static {
        for( LadderColumnId colId : LadderColumnId.values() ) {
            map.put( colId.getValue(), colId );
        }
    }

    private LadderColumnId( final int ordering, final String descr_loc ) {
        value = ordering;
        this.descr_loc = descr_loc;
    }

    /** Gets the localized descriptive label associated with this enumeration value. */
    public String getDescription() {
        return Resource.localizeString( descr_loc );
    }

    /** Retrieves an enumeration value from an integer value. */
    public static LadderColumnId get( int ordering ) {
        // Returns null for an order id that no constant uses.
        return map.get( ordering );
    }

    @Override
    public String toString() {
        // This returns the constant name, not the localized description.
        return name();
    }

}
