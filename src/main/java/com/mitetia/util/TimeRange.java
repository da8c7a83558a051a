package com.mitetia.util;

import com.mitetia.datetime.NDateTime;

import java.util.ArrayList;
import java.util.List;

/**
 * Set operations on closed ranges of trade dates (whole days).
 */
public class TimeRange {
	private TimeRange() {
	}

	/** The dates in both ranges; empty when they do not overlap or either is empty. */
	public static Range<NDateTime> intersection(Range<NDateTime> a, Range<NDateTime> b) {
		if (a.isEmpty() || b.isEmpty()) return Range.empty();
		return a.condensed(b);
	}

	/**
	 * The dates of from that are not in cut: none, one or two ordered ranges. The pieces end the
	 * day before cut starts and start the day after cut ends.
	 */
	public static List<Range<NDateTime>> remove(Range<NDateTime> from, Range<NDateTime> cut) {
		List<Range<NDateTime>> result = new ArrayList<>();
		if (from.isEmpty()) return result;
		Range<NDateTime> f = from.normalized();
		if (intersection(f, cut).isEmpty()) {
			result.add(f);
			return result;
		}
		Range<NDateTime> c = cut.normalized();
		if (f.start().compareTo(c.start()) < 0)
			result.add(Range.of(f.start(), c.start().AddDays(-1)));
		if (f.end().compareTo(c.end()) > 0)
			result.add(Range.of(c.end().AddDays(1), f.end()));
		return result;
	}
}
