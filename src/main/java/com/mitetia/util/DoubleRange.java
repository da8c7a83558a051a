package com.mitetia.util;

/**
 * Accumulates the smallest and largest of the values passed to expand. Until the first value both
 * ends are NaN.
 */
public class DoubleRange {
	private double mStart = Double.NaN;
	private double mEnd = Double.NaN;

	public void expand(double value) {
		if (Double.isNaN(mStart) || value < mStart) mStart = value;
		if (Double.isNaN(mEnd) || value > mEnd) mEnd = value;
	}

	public double start() { return mStart; }
	public double end() { return mEnd; }
}
