package com.mitetia.util;

import java.math.BigDecimal;

/**
 * Null-safe comparisons: null equals null and sorts before any value.
 */
public class ValueCompare {
	private ValueCompare() {
	}

	public static <T extends Comparable<T>> int Compare(T a, T b) {
		if (a == null) return b == null ? 0 : -1;
		if (b == null) return 1;
		return a.compareTo(b);
	}

	public static int Compare(int a, int b) {
		return Integer.compare(a, b);
	}

	/** BigDecimals are equal by value, whatever their scale: 1.0 equals 1.00. */
	public static <T> boolean Equals(T a, T b) {
		if (a == null || b == null) return a == b;
		if (a instanceof BigDecimal && b instanceof BigDecimal)
			return ((BigDecimal) a).compareTo((BigDecimal) b) == 0;
		return a.equals(b);
	}
}
