/*
 * Gives integer codes enum-like instances: the static block builds three fixed instances and
 * indexes them by value. get maps an int to its instance; for an int not yet seen it creates, logs
 * and registers a new one, so later lookups of that int return the same object.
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
public class AccountBuffer {
    private static final String TAG = "AccountBuffer";

    private final int value;
    /**
     * Declared with its initializer above the static block because static initializers run in
     * textual order; placed below it, the block's map.put would hit null.
     */
    private static Map<Integer,AccountBuffer> map = new HashMap<Integer,AccountBuffer>();
    private static AccountBuffer[] mValues;

    @Constant(0)
    public static final AccountBuffer NoSubscription;
    @Constant(1)
    public static final AccountBuffer Buffered;
    @Constant(2)
    public static final AccountBuffer All;

    AccountBuffer(int value) {
        this.value = value;
    }
    public int getValue() {return value;}

    public static AccountBuffer get(int val) {
        AccountBuffer accountBuffer = map.get(val);
        if (accountBuffer == null) {
            // Unknown value. Build and add to set.
            Log.e(TAG,"get(), Non-existent value "+Integer.toString(val)+" created and added without name.");
            accountBuffer = new AccountBuffer(val);

            // Add it to both lists
            map.put(val,accountBuffer);
            // Rebuilds the array one entry longer with the new instance last, e.g. the first
            // get(7) takes it from 3 to 4 entries; arrays already returned by values() keep their
            // old length.
            List<AccountBuffer> values = new ArrayList<>();
            Collections.addAll(values,mValues);
            values.add(accountBuffer);
            mValues = new AccountBuffer[values.size()];
            values.toArray(mValues);
        }
        return accountBuffer;
    }

    public AccountBuffer[] values() {
        return mValues;
    }

    @Override
    public String toString() {
        return "AccountBuffer("+this.getValue()+")";
    }

    // Initializer
    static {
        List<AccountBuffer> values = new ArrayList<>();

        NoSubscription = new AccountBuffer(0);
        values.add(NoSubscription);
        Buffered = new AccountBuffer(1);
        values.add(Buffered);
        All = new AccountBuffer(2);
        values.add(All);
        for (AccountBuffer tev : values) {
            map.put(tev.getValue(),tev);
        }
        mValues = new AccountBuffer[values.size()];
        values.toArray(mValues);
    }
}
