package com.mitetia.util;

import com.mitetia.definitions.priceconversion.Price;

/**
 * Accumulates the lowest and highest of the prices passed to expand; empty (null ends) until the
 * first price.
 */
public class PriceRange {
	private Price mStart;
	private Price mEnd;

	public void expand(Price price) {
		if (mStart == null || price.compareTo(mStart) < 0) mStart = price;
		if (mEnd == null || price.compareTo(mEnd) > 0) mEnd = price;
	}

	public boolean isEmpty() { return mStart == null; }
	public Price start() { return mStart; }
	public Price end() { return mEnd; }
}
