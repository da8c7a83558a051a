package com.mitetia.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * VB.NET conversion functions: Fix truncates toward zero, Int rounds down, CInt rounds half to
 * even (banker's rounding).
 */
public class VBMath {
	private VBMath() {
	}

	public static double Fix(double value) {
		return value < 0 ? Math.ceil(value) : Math.floor(value);
	}

	public static BigDecimal Fix(BigDecimal value) {
		return value.setScale(0, RoundingMode.DOWN);
	}

	public static double Int(double value) {
		return Math.floor(value);
	}

	public static int CInt(double value) {
		return (int) Math.rint(value);
	}
}
