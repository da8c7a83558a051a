/*
 * Maps the two int codes 0 and 1 to shared Master and Child instances built in a static block and
 * kept in a map and an array. get returns the instance for a code, and for any other code logs an
 * error, creates an instance, stores it in the map and replaces the array with one a slot longer,
 * so repeated lookups of that code return the same object.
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
public class MasterType {
    private final static String TAG = MasterType.class.getSimpleName();

    @Constant(0) public static final MasterType Master;
    @Constant(1) public static final MasterType Child;

    private final int value;


    MasterType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    private static Map<Integer, MasterType>    map = new HashMap<>();
    private static MasterType[]                mValues;
    static {
        List<MasterType> list = new ArrayList<>();

        Master = new MasterType(0);
        list.add(Master);

        Child = new MasterType(1);
        list.add(Child);

        for (MasterType iter : list) {
            map.put(iter.getValue(), iter);
        }

        list.toArray(mValues = new MasterType[list.size()]);
    }

    /**
     * For example get(2) logs once and returns a new instance whose toString is MasterType(2); a
     * second get(2) returns that same instance.
     */
    public static MasterType get(int value) {
        MasterType result = map.get(value);
        if (result == null) {
            Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
            result = new MasterType(value);
            map.put(value, result);

            // Revise the values cache.
            List<MasterType> list = new ArrayList<>();
            Collections.addAll(list, mValues);
            list.add(result);
            list.toArray(mValues = new MasterType[list.size()]);
        }
        return result;
    }

    public MasterType[] values() {
        return mValues;
    }

    @Override
    public String toString() {
        return "MasterType(" + this.getValue() + ")";
    }

}
