/*
 * Three-way int and long comparisons via the JDK's compare methods, which cannot overflow as
 * subtraction can.
 */
package com.mitetia.util;

public class SortUtil {
	private SortUtil() {
	}

	public static int compare(int a, int b) {
		return Integer.compare(a, b);
	}

	public static int compare(long a, long b) {
		return Long.compare(a, b);
	}
}
