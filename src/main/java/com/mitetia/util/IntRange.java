/*
 * Holds a mutable pair of int bounds that may run in either direction, where start <= end counts
 * as normal and [0, 0] counts as empty. Mutating methods (reverse, normalize, expand) change this
 * instance, while the -ed methods return a range, which is sometimes this same instance. The
 * expand and contains checks keep the range's current direction.
 */
package com.mitetia.util;

public class IntRange {
	public int start;
	public int end;
	
	public static IntRange empty() {
		return new IntRange(0,0);
	}
	
	public static IntRange of(int start, int end) {
		return new IntRange(start, end);	
	}
	
	public static IntRange of(int point) {
		return new IntRange(point);
	}
	
	public IntRange() {
		start = 0;
		end = 0;
	}
	
	public IntRange(int point) {
		start = point;
		end = point;
	}
	
	public IntRange(int start, int end) {
		this.start = start;
		this.end = end;
	}
	
	public int start() {
		return start;
	}
	
	public int end() {
		return end;
	}
	
	/**
	 * Only [0, 0] is empty, so a real single-point range at 0 is treated as empty, while [5, 5] is
	 * not.
	 */
	public boolean isEmpty() {
		return start == 0f && end == 0f;
	}
	
	public boolean isNormal() {
		return start <= end;
	}
	
	public void reverse() {
		int temp = start;
		start = end;
		end = temp;
	}
	
	public IntRange reversed() {
		return new IntRange(end, start);	
	}
	
	public void normalize() {
		if(!isNormal()) {
			reverse();
		}
	}
	
	/**
	 * Returns this instance, not a copy, when already normal, so mutating the result also mutates
	 * the original.
	 */
	public IntRange normalized() {
		if(!isNormal()) {
			return reversed();
		}
		return this;	
	}

	/**
	 * A reversed range stays reversed: [5, 2] expanded by 8 becomes [8, 2].
	 */
	public void expand(int value) {
		if(isNormal()) {
			start = Math.min(start, value);
			end = Math.max(end, value);
		} else {
			start = Math.max(start, value);
			end = Math.min(end, value);
		}
	}
	
	/**
	 * Because IntRange(0) counts as empty, expanded(0) returns [3, 5] for [3, 5], whereas
	 * expand(0) gives [0, 5].
	 */
	public IntRange expanded(int value) {
		return expanded(new IntRange(value));
	}
	
	public void expand(IntRange value) {
		expand(value.start);
		expand(value.end);
	}
	
	public IntRange expanded(IntRange value) {
		if(isEmpty() && !value.isEmpty()) { // this is empty, value has values
			return value.normalized();
		} else if(!isEmpty() && value.isEmpty()) { // this has values, value is empty
			return normalized();
		} else if(isEmpty() && value.isEmpty()) { // this is empty, value is empty
			return normalized();
		}
		
		IntRange thisNormal = normalized();
		IntRange valueNormal = value.normalized();
		
		int nstart = valueNormal.start < thisNormal.start ? valueNormal.start() : thisNormal.start();
		int nend = valueNormal.end > thisNormal.end ? valueNormal.end() : thisNormal.end();
		
		return new IntRange(nstart, nend);
	}
	
	/**
	 * Returns the overlap, normalized; disjoint ranges give the gap between them, for example [0,
	 * 3] and [5, 8] give [3, 5].
	 */
	public IntRange condensed(IntRange value) {
		if(value.isEmpty()) {
			return this;
		}
		
		IntRange thisN = normalized();
		IntRange valueN = value.normalized();
		
		int nstart = valueN.start <= thisN.start ? thisN.start : valueN.start;
		int nend = valueN.end >= thisN.end ? thisN.end : valueN.end;
		
		return new IntRange(nstart, nend).normalized();
	}
	
	public boolean contains(int value) {
		if(isNormal()) {
			return value < start ? false : value > end ? false : true;
		} else {
			return value > start ? false : value < end ? false : true;
		}
	}
	
	public boolean contains(IntRange value) {
		return contains(value.start) && contains(value.end);
	}
	
	public boolean intersects(IntRange value) {
		// The third check catches value fully enclosing this, where neither of value's ends lies
		// inside this.
		return contains(value.start) || contains(value.end) || value.contains(start);
	}
	
	/**
	 * Direction matters, so [2, 5] and [5, 2] are unequal.
	 */
	public boolean equals(IntRange value) {
		return start == value.start() && end == value.end;
	}
	
	@Override
	public boolean equals(Object o) {
		if(o instanceof IntRange) {
			return equals((IntRange) o);
		}
		return false;
	}
	
	@Override
	public int hashCode() {
	    return new Integer(start).hashCode() * 37 + new Integer(end).hashCode();
	}
	
	@Override
	public String toString() {
		return String.format("[%d, %d]", start, end);
	}
}
