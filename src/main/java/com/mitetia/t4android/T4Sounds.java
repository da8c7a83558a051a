/*
 * Pairs each alert sound with its raw audio resource ID and a description string resource, and
 * builds a static reverse lookup from audio resource ID to constant. getDescription resolves the
 * text through the application context on every call.
 */
package com.mitetia.t4android;

import java.util.HashMap;
import java.util.Map;

public enum T4Sounds {
    /**
     * None uses 0 as its audio ID, so get(0) returns None.
     */
    None(           0,                                      R.string.prefs_sound_sound_file_none),
    Fill(           R.raw.alert_onfill,                     R.string.prefs_sound_sound_file_onfill),
    PartialFill(    R.raw.alert_onpartialfill,              R.string.prefs_sound_sound_file_on_partial_fill),
    PitFill(        R.raw.alert_onpitfill,                  R.string.prefs_sound_sound_file_on_pit_fill),
    Submission(     R.raw.alert_onsubmission,               R.string.prefs_sound_sound_file_on_submit),
    Working(        R.raw.alert_onworking,                  R.string.prefs_sound_sound_file_on_working),
    Pulled(         R.raw.alert_onpulled,                   R.string.prefs_sound_sound_file_on_pulled),
    Rejected(       R.raw.alert_onrejected,                 R.string.prefs_sound_sound_file_on_rejected),
    Other1(         R.raw.other1,                           R.string.prefs_sound_sound_file_other1),
    Other2(         R.raw.other2,                           R.string.prefs_sound_sound_file_other2),
    Other3(         R.raw.other3,                           R.string.prefs_sound_sound_file_other3);

    private final int resourceID;
    private final int descr;
    T4Sounds(int resourceID, int descriptionRes) {
        this.resourceID = resourceID;
        descr = descriptionRes;
    }

    public int getResourceID() {
        return resourceID;
    }

    public int getDescriptionRes() { return descr; }
    /**
     * Needs the context from T4Application to be available when it is called.
     */
    public String getDescription() { return T4Application.getContext().getString(descr); }

    /**
     * Filled once by the static block; a duplicate resource ID would leave only the last constant
     * in values() order.
     */
    private static Map<Integer, T4Sounds> map = new HashMap<>();

    static {
        for (T4Sounds sound : T4Sounds.values()) {
            map.put(sound.getResourceID(), sound);
        }
    }

    public static T4Sounds get(int id) {
        // Returns null for an ID that no constant uses.
        return map.get(id);
    }
}
