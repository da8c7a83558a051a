package com.mitetia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public final class MathUtil {
	
	private MathUtil() {}
	
	/**
	 * Rounds a float value to the nearest whole number away from zero
	 * 
	 * @param value
	 * @return rounded value
	 */
	public static final float RoundAwayFromZero(float value) {
		if(value < 0) {
			// Math.round rounds halves up, which would send -2.5 to -2; mirroring through abs
			// gives -3.
			return Math.round(Math.abs(value)) * -1;
		}
		return Math.round(value);
	}
	
	/**
	 * Rounds a double value to the nearest whole number away from zero
	 * 
	 * @param value
	 * @return rounded value
	 */
	public static final double RoundAwayFromZero(double value) {
		if(value < 0) {
			return Math.round(Math.abs(value)) * -1;
		}
		return Math.round(value);
	}
	
	/**
	 * Rounds a value half up to the given number of decimal places.
	 * 
	 * @throws IllegalArgumentException if number of places less than 0
	 */
	public static double round(double value, int places) {
	    if (places < 0) throw new IllegalArgumentException();

	    // BigDecimal.valueOf uses the double's shortest decimal form, so 2.675 at 2 places gives 2.68.
	    BigDecimal bd = BigDecimal.valueOf(value);
	    bd = bd.setScale(places, RoundingMode.HALF_UP);
	    return bd.doubleValue();
	}
}
