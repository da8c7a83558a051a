/*
 * Enumerates the categories a study can be filed under. Each category has a numeric value and a
 * resource key for its localized name. A static map built after the constants allows lookup by
 * number.
 */
package com.mitetia.application.chart.studies;

import com.mitetia.Resource;

import java.util.HashMap;
import java.util.Map;

public enum StudyCategory {
    None(0, "study_category_none"),
    Overlay(1, "study_category_overlay"),
    Underlay(2, "study_category_underlay"),
    PriceAndVolume(3, "study_category_priceandvolume"),
    MoneyFlow(4, "study_category_moneyflow"),
    Oscillator(5, "study_category_oscillator"),
    Volatility(6, "study_category_volatility"),
    Other(7, "study_category_other");

    private static Map<Integer, StudyCategory> map = new HashMap<Integer, StudyCategory>();

    static {
        for (StudyCategory studyCategory : StudyCategory.values()) {
            map.put(studyCategory.getValue(), studyCategory);
        }
    }

    private final int value;
    private final String descr_loc;

    private StudyCategory(int value, String descr_loc) {
        this.value = value;
        this.descr_loc = descr_loc;
    }

    public int getValue() {
        return value;
    }

    public String getDescription(){
        return Resource.localizeString(descr_loc);
    }

    /**
     * Returns null for numbers outside 0 to 7.
     */
    public static StudyCategory get(int value) {
        return map.get(value);
    }
}
