/*
 * Enum-style type with two named constants, Alert (0) and Order (1), looked up by integer value. A
 * static block registers both in a value map and a values array. get returns the registered
 * instance. For an unknown value it logs an error, creates an instance, adds it to the map and
 * appends it to the array, so repeated lookups of that value return the same object.
 */
package com.mitetia.api.automation.definitions;

import com.mitetia.AsEnum;
import com.mitetia.Constant;
import com.mitetia.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
@AsEnum
public class AutomationTaskType {
    private final static String TAG = "AccountBuffer";

    @Constant(0)
    public final static AutomationTaskType Alert = new AutomationTaskType(0);

    @Constant(1)
    public final static AutomationTaskType Order = new AutomationTaskType(1);

    private final int value;
    AutomationTaskType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private static Map<Integer, AutomationTaskType> map = new HashMap<>();
    private static AutomationTaskType[] mValues;

    static {
        List<AutomationTaskType> list = new ArrayList<>();
        list.add(Alert);
        list.add(Order);

        for (AutomationTaskType type : list) {
            map.put(type.getValue(), type);
        }

        mValues = new AutomationTaskType[list.size()];
        list.toArray(mValues);
    }

    public static AutomationTaskType get(int value) {
        AutomationTaskType type = map.get(value);
        if (type == null) {
            Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
            // For example, the first get(5) grows the values array from 2 to 3 entries, and a
            // second get(5) finds the same instance in the map.
            type = new AutomationTaskType(value);
            map.put(value, type);

            List<AutomationTaskType> newValues = new ArrayList<>();
            Collections.addAll(newValues, mValues);
            newValues.add(type);
            mValues = new AutomationTaskType[newValues.size()];
            newValues.toArray(mValues);
        }
        return type;
    }

    public AutomationTaskType[] values() {
        return mValues;
    }

    @Override
    public String toString() {
        // Order prints as "AutomationTaskType(1)".
        return "AutomationTaskType(" + Integer.toString(getValue()) + ")";
    }
}
