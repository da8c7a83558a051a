package com.mitetia.util;

/**
 * An immutable closed interval [start, end]. As with FloatRange and IntRange, reversed ranges
 * (start > end) are allowed and most methods accept either orientation. The empty range has null
 * ends (a range missing either end counts as empty).
 */
public class Range<T extends Comparable<? super T>> {

	public static <T extends Comparable<? super T>> Range<T> empty() {
		return new Range<T>();
	}

	public static <T extends Comparable<? super T>> Range<T> of(T start, T end) {
		return new Range<T>(start, end);
	}

	public static <T extends Comparable<? super T>> Range<T> of(T value) {
		return new Range<T>(value, value);
	}

	private final T mStart;
	private final T mEnd;

	public Range() {
		this(null, null);
	}

	public Range(T start, T end) {
		mStart = start;
		mEnd = end;
	}

	public T start() { return mStart; }
	public T end() { return mEnd; }

	public boolean isEmpty() {
		return mStart == null || mEnd == null;
	}

	public boolean isNormal() {
		return isEmpty() || mStart.compareTo(mEnd) <= 0;
	}

	/** Returns this, not a copy, when already ordered. */
	public Range<T> normalized() {
		return isNormal() ? this : new Range<T>(mEnd, mStart);
	}

	/** Both ends are inclusive, whichever way the range runs. Nothing is in the empty range. */
	public boolean contains(T value) {
		if (isEmpty()) return false;
		Range<T> n = normalized();
		return value.compareTo(n.mStart) >= 0 && value.compareTo(n.mEnd) <= 0;
	}

	public boolean contains(Range<T> range) {
		return !range.isEmpty() && contains(range.mStart) && contains(range.mEnd);
	}

	/** True when the two ranges share at least one point. */
	public boolean intersects(Range<T> range) {
		return !range.isEmpty() && !condensed(range).isEmpty();
	}

	/** The ordered range spanning this range and the value. */
	public Range<T> expanded(T value) {
		return expanded(of(value));
	}

	/** The ordered range spanning both ranges; an empty range adds nothing. */
	public Range<T> expanded(Range<T> range) {
		if (range.isEmpty()) return normalized();
		if (isEmpty()) return range.normalized();
		Range<T> a = normalized();
		Range<T> b = range.normalized();
		return new Range<T>(min(a.mStart, b.mStart), max(a.mEnd, b.mEnd));
	}

	/**
	 * The ordered intersection of both ranges, or the empty range when they do not overlap. An
	 * empty argument returns this as is.
	 */
	public Range<T> condensed(Range<T> range) {
		if (range.isEmpty()) return this;
		if (isEmpty()) return this;
		Range<T> a = normalized();
		Range<T> b = range.normalized();
		T start = max(a.mStart, b.mStart);
		T end = min(a.mEnd, b.mEnd);
		return start.compareTo(end) <= 0 ? new Range<T>(start, end) : Range.<T>empty();
	}

	private static <T extends Comparable<? super T>> T min(T a, T b) {
		return a.compareTo(b) <= 0 ? a : b;
	}

	private static <T extends Comparable<? super T>> T max(T a, T b) {
		return a.compareTo(b) >= 0 ? a : b;
	}

	/** Order matters: [1,2] does not equal [2,1]. */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof Range)) return false;
		Range<?> r = (Range<?>) o;
		return (mStart == null ? r.mStart == null : mStart.equals(r.mStart))
				&& (mEnd == null ? r.mEnd == null : mEnd.equals(r.mEnd));
	}

	@Override
	public int hashCode() {
		return (mStart == null ? 0 : mStart.hashCode()) * 37 + (mEnd == null ? 0 : mEnd.hashCode());
	}

	@Override
	public String toString() {
		return "[" + mStart + ", " + mEnd + "]";
	}
}
