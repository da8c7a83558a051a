/*
 * Holds a mutable pair of float bounds that may run either way, so start can be greater than end,
 * and a pair with zero at both ends counts as empty. The mutating methods (set, reverse,
 * normalize, expand) change the fields in place. The -ed methods build a new range, or return this
 * itself when nothing needs changing. Union and overlap work on normalized copies, and an empty
 * operand is passed over rather than merged.
 */
package com.mitetia.util;

// TODO: Test, review, rename (Extent?)
// TODO: stream it?
public class FloatRange {

    public static FloatRange empty() {
        return new FloatRange(0);
    }

    public static FloatRange of(float s, float e) {
        return new FloatRange(s, e);
    }

    public static FloatRange of(float v) {
        return new FloatRange(v);
    }

    public float start;
    public float end;

    public FloatRange() {
        start = 0;
        end = 0;
    }

    public FloatRange(float range) {
        this.start = range;
        this.end = range;
    }

    public FloatRange(float start, float end) {
        this.start = start;
        this.end = end;
    }

    public void set(float start, float end) {
        this.start = start;
        this.end = end;
    }

    public void set(FloatRange range) {
        this.start = range.start;
        this.end = range.end;
    }

    public float start() {
        return start;
    }

    public float end() {
        return end;
    }

    /**
     * Zero-to-zero doubles as the empty marker, so a range that sits only at zero cannot be told
     * apart from no range.
     */
    public boolean isEmpty() {
        return start == 0 && end == 0;
    }

    public boolean isNormal() {
        return start <= end;
    }

    public void reverse() {
        var tmp = start;
        start = end;
        end = tmp;
    }

    public FloatRange reversed() {
        return new FloatRange(end, start);
    }

    public void normalize() {
        if(isNormal())  return;

        reverse();
    }

    /**
     * Returns this when it is already ordered, so a caller that mutates the result also mutates
     * the original.
     */
    public FloatRange normalized() {
        if(isNormal())  return this;

        return reversed();
    }

    // TODO: Mutates; Rename to mutateExpand?
    public void expand(float v) {
        // Keeps the current direction: for [5, 2], expanding by 7 gives [7, 2], and expanding by 1
        // gives [5, 1].
        if(isNormal()) {
            start = Math.min(start, v);
            end = Math.max(end, v);
        }
        else {
            start = Math.max(start, v);
            end = Math.min(end, v);
        }
    }

    public FloatRange expanded(float v) {
        return expanded(new FloatRange(v));
    }

    // TODO: Mutates
    public void expand(FloatRange range) {
        expand(range.start);
        expand(range.end);
    }


    public FloatRange expanded(FloatRange range) {
        // An empty side is skipped, so combining [0, 0] with [3, 1] yields [1, 3] rather than [0,
        // 3].
        if(isEmpty() && !range.isEmpty())   return range.normalized();
        if(!isEmpty() && range.isEmpty())   return normalized();
        if(isEmpty() && range.isEmpty())    return normalized();

        var thisFixed  = normalized();
        var otherFixed = range.normalized();

        var nstart = otherFixed.start < thisFixed.start ? otherFixed.start() : thisFixed.start();
        var nend = otherFixed.end   > thisFixed.end   ? otherFixed.end()   : thisFixed.end();

        return new FloatRange(nstart, nend);
    }

    public FloatRange condensed(FloatRange range) {
        // Only an empty argument is short-circuited, and then the result is this itself, not a
        // normalized copy.
        if(range.isEmpty()) return this;

        var thisFixed  = normalized();
        var otherFixed = range.normalized();

        var nstart = otherFixed.start > thisFixed.start ?
                   otherFixed.start :
                   thisFixed.start;

        var nend = otherFixed.end < thisFixed.end ?
                   otherFixed.end :
                   thisFixed.end;

        return new FloatRange(nstart, nend).normalized();
    }

    public boolean contains(float v) {
        // Both bounds are inclusive in either orientation.
        return isNormal() ? (v >= start && v <= end) : (v <= start && v >= end);
    }

    public boolean contains(FloatRange range) {
        return contains(range.start) && contains(range.end);
    }

    public boolean intersects(FloatRange range) {
        // The third test catches the case where the argument encloses this range, so neither of
        // its ends falls inside it.
        return contains(range.start) || contains(range.end) || range.contains(start);
    }

    public boolean equals(FloatRange o) {
        return this.start == o.start() && this.end == o.end;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof FloatRange fbr) return equals(fbr);

        return false;
    }

    @Override
    public int hashCode() {
        // Combines the two Float hashes with multiplier 37, so [1, 2] and [2, 1] usually hash
        // differently.
        return (new Float(start).hashCode() * 37 + new Float(end).hashCode());
    }

    @Override
    public String toString() {
        return String.format("[%f, %f]", start, end);
    }


}
