/*
 * Wraps three integer margin-type codes, 0 to 2, as enum-like instances: the static block creates
 * them, registers each in the value map and fills the values array. get returns the registered
 * instance for an int; for an unknown int it logs an error, creates an instance and appends it to
 * both structures.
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
public class AccountMarginType {
    private static final String TAG = "AccountMarginType";

    private final int value;
    /**
     * Keyed by getValue(); entries are only ever added, so an instance created by get for an
     * unknown int stays registered for the life of the class.
     */
    private static Map<Integer,AccountMarginType> map = new HashMap<Integer,AccountMarginType>();
    private static AccountMarginType[] mValues;

    @Constant(0)
    public static final AccountMarginType Spec;
    @Constant(1)
    public static final AccountMarginType HedgeOrMember;
    @Constant(2)
    public static final AccountMarginType Member;

    AccountMarginType(int value) {
        this.value = value;
    }

    public int getValue() {return value;}

    public static AccountMarginType get(int val) {
        AccountMarginType accountMarginType = map.get(val);
        if (accountMarginType == null) {
            // Unknown value. Build and add to set.
            Log.e(TAG,"get(), Non-existent value "+Integer.toString(val)+" created and added without name.");
            accountMarginType = new AccountMarginType(val);

            // Add it to both lists
            map.put(val,accountMarginType);
            // Copies the old array into a list, appends the new instance and converts back,
            // producing a new array one entry longer.
            List<AccountMarginType> values = new ArrayList<>();
            Collections.addAll(values,mValues);
            values.add(accountMarginType);
            mValues = new AccountMarginType[values.size()];
            values.toArray(mValues);
        }
        return accountMarginType;
    }

    public AccountMarginType[] values() {
        return mValues;
    }

    @Override
    public String toString() {
        // Renders the code number, e.g. "AccountMarginType(1)" for HedgeOrMember.
        return "AccountMarginType("+this.getValue()+")";
    }

    // Initializer
    static {
        List<AccountMarginType> values = new ArrayList<>();

        Spec = new AccountMarginType(0);
        values.add(Spec);
        HedgeOrMember = new AccountMarginType(1);
        values.add(HedgeOrMember);
        Member = new AccountMarginType(2);
        values.add(Member);
        for (AccountMarginType tev : values) {
            map.put(tev.getValue(),tev);
        }
        mValues = new AccountMarginType[values.size()];
        values.toArray(mValues);
    }
}
