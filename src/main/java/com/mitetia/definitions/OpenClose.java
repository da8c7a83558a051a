/*
 * Maps the int codes -1, 0 and 1 to shared Undefined, Open and Close instances, created once in a
 * static block and indexed in a map and an array snapshot. get resolves a code to its instance,
 * and an unknown code is logged, given a new instance and added to both the map and the array, so
 * values then reports it too.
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
public class OpenClose {
    private final static String TAG = OpenClose.class.getSimpleName();

    @Constant(-1) public static final OpenClose Undefined;
    @Constant( 0) public static final OpenClose Open;
    @Constant( 1) public static final OpenClose Close;

    private final int value;


    OpenClose(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }


    private static Map<Integer, OpenClose>    map = new HashMap<>();
    private static OpenClose[]                mValues;
    static {
        List<OpenClose> list = new ArrayList<>();

        Undefined = new OpenClose(-1);
        list.add(Undefined);

        Open = new OpenClose(0);
        list.add(Open);

        Close = new OpenClose(1);
        list.add(Close);

        for (OpenClose iter : list) {
            map.put(iter.getValue(), iter);
        }

        list.toArray(mValues = new OpenClose[list.size()]);
    }

    public static OpenClose get(int value) {
        OpenClose result = map.get(value);
        if (result == null) {
            Log.e(TAG, "get(), Non-existent value " + Integer.toString(value) + " created and added without name.");
            result = new OpenClose(value);
            map.put(value, result);

            // Revise the values cache.
            List<OpenClose> list = new ArrayList<>();
            Collections.addAll(list, mValues);
            list.add(result);
            list.toArray(mValues = new OpenClose[list.size()]);
        }
        return result;
    }

    /**
     * Returns the class-wide array itself; since get swaps in a new array when adding a code, an
     * array obtained earlier does not show later additions.
     */
    public OpenClose[] values() {
        return mValues;
    }

    @Override
    public String toString() {
        return "OpenClose(" + this.getValue() + ")";
    }

}
