package com.mitetia.application.chart.render;

import com.mitetia.Resource;
import com.mitetia.application.configuration.IEnum;

import java.util.HashMap;
import java.util.Map;

/**
 * Where pivot labels are drawn. getValue exposes the int codes 0 to 2, and get maps them back to
 * constants.
 */
public enum LabelPosition implements IEnum {
    
    Right(0, "pplabelposition_right"),
    Left(1, "pplabelposition_left"),
    None(2, "pplabelposition_none");

    private final int value;
    private final String descr;

    /**
     * Filled once from values() in the static block, for the reverse lookup from int to constant.
     */
    private static Map<Integer, LabelPosition> map = new HashMap<Integer, LabelPosition>();

    static {

        for (LabelPosition item : LabelPosition.values()) {
            map.put(item.getValue(), item);
        }
    }

    LabelPosition(int value, String descrLocalizeId) {
        this.value = value;
        this.descr = descrLocalizeId;
    }

    @Override
    public int getValue() {
        return this.value;
    }

    @Override
    public String getDescription() {
        // The description is looked up from the resource id on each call and is not cached.
        return Resource.localizeString(this.descr);
    }

    /**
     * Converts an int value into an equivalent LabelPosition.
     *
     * @param value Value which the enumeration is converted from
     * @return The enum representation of the LabelPosition
     */
    public static LabelPosition get(int value) {
        // Returns null for any value other than 0, 1 or 2, so callers must handle a missing
        // position.
        return map.get(value);
    }
};
