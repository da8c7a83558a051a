/*
 * Enum-like wrapper for four integer codes, 0 to 3: the static block creates the fixed instances,
 * indexes them by value and copies them into an array in declaration order. get resolves an int
 * through the map and, for an unknown int, logs an error and registers a fresh instance in both
 * the map and the array.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@AsEnum
public class AccountEnabled {
    /**
     * Uses the canonical class name, so log lines carry the full package-qualified name rather
     * than the short name.
     */
    private static final String TAG = AccountEnabled.class.getCanonicalName();

    private final int value;
    private static Map<Integer,AccountEnabled> map = new HashMap<Integer,AccountEnabled>();
    private static AccountEnabled[] mValues;

    @Constant(0)
    public static final AccountEnabled Disabled;
    @Constant(1)
    public static final AccountEnabled Enabled;
    @Constant(2)
    public static final AccountEnabled BackOfficeOnly;
    @Constant(3)
    public static final AccountEnabled PitTradeOnly;

    AccountEnabled(int value) {
        this.value = value;
    }

    public int getValue() {return value;}

    public static AccountEnabled get(int val) {
        AccountEnabled accountEnabled = map.get(val);
        if (accountEnabled == null) {
            // Unknown value. Build and add to set.
            Log.e(TAG,"get(), Non-existent value "+Integer.toString(val)+" created and added without name.");
            accountEnabled = new AccountEnabled(val);

            // Add it to both lists
            map.put(val,accountEnabled);
            List<AccountEnabled> values = new ArrayList<>();
            Collections.addAll(values,mValues);
            values.add(accountEnabled);
            mValues = new AccountEnabled[values.size()];
            values.toArray(mValues);
        }
        return accountEnabled;
    }

    /**
     * Returns the current array itself; a later get for a new int replaces mValues, so an array
     * obtained earlier does not show that addition.
     */
    public AccountEnabled[] values() {
        return mValues;
    }

    @Override
    public String toString() {
        // Shows only the number, e.g. "AccountEnabled(2)" for BackOfficeOnly, since instances hold
        // no name.
        return "AccountEnabled("+this.getValue()+")";
    }

    // Initializer
    static {
        List<AccountEnabled> values = new ArrayList<>();

        Disabled = new AccountEnabled(0);
        values.add(Disabled);
        Enabled = new AccountEnabled(1);
        values.add(Enabled);
        BackOfficeOnly = new AccountEnabled(2);
        values.add(BackOfficeOnly);
        PitTradeOnly = new AccountEnabled(3);
        values.add(PitTradeOnly);
        for (AccountEnabled tev : values) {
            map.put(tev.getValue(),tev);
        }
        mValues = new AccountEnabled[values.size()];
        values.toArray(mValues);
    }
}
