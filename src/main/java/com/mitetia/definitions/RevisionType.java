/*
 * Defines revision kinds as a Java enum with integer codes 0 to 6, plus a static map from code to
 * constant built after the constants exist; get returns null for an unknown code instead of
 * creating one.
 */
package com.mitetia.definitions;

import com.mitetia.AsEnum;

import java.util.HashMap;
import java.util.Map;

@AsEnum
public enum RevisionType {
	None(0),
    Volume(1),
    LimitTicks(2),
    StopTicks(3),
    TrailTicks(4),
    ActivationValue(5),
    MaximumShowVolume(6);
    
    private static Map<Integer, RevisionType> map = new HashMap<Integer, RevisionType>();

    static {
    	for (RevisionType v : RevisionType.values()) {
    		map.put(v.getValue(), v);
    	}
    	};
	
	private final int value;
    RevisionType(int value) { this.value = value; }
	public int getValue() { return value; }

    public static RevisionType get(int value) {
        return map.get(value);
    }
    
    /**
     * Returns the constant name, e.g. "LimitTicks".
     */
    public String toString() { return name(); }
}
