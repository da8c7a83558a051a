/*
 * Lists the seven order-event sound alerts, each with a fixed integer code; a static map built
 * from values() lets get() turn a code back into its constant.
 */
package com.mitetia.api;

import java.util.HashMap;
import java.util.Map;

public enum AudioAlert
{
    PitFill(0),
    PartialFill(1),
    Fill(2),
    Pulled(3),
    Working(4),
    Rejected(5),
    Submission(6);

    private final int value;
    private AudioAlert(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    private static Map<Integer, AudioAlert> map = new HashMap<>();

    static {
        for (AudioAlert audioAlert : AudioAlert.values()) {
            map.put(audioAlert.getValue(), audioAlert);
        }
    }

    /**
     * Returns null for codes outside 0–6.
     */
    public static AudioAlert get(int audioAlert) {
        return map.get(audioAlert);
    }

    @Override
    public String toString() {
        return this.name();
    }

}
