/*
 * Checks Range as a closed interval whose ends may come in either order, and TimeRange's
 * subtraction and intersection over NDateTime days. Equality keeps the orientation, but the
 * results of expanding and condensing come out low end first.
 */
package com.mitetia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mitetia.datetime.NDateTime;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RangeTest {

    @Test
    public void emptyRangeAddsNothingAndContainsNothing() {
        Range<Integer> empty = Range.empty();
        assertTrue(empty.isEmpty());
        assertFalse(empty.contains(0));
        // Expanding the empty range by one value gives a one-point range, which then grows to take
        // in the next value.
        assertEquals(Range.of(5, 9), empty.expanded(9).expanded(5));
        // Expanding by the empty range changes nothing but the order, giving the normal form.
        assertEquals(Range.of(2, 4), Range.of(4, 2).expanded(empty));
        assertFalse(empty.intersects(Range.of(1, 2)));
        assertFalse(Range.of(0, 0).isEmpty()); // unlike IntRange, [0,0] is a value
    }

    @Test
    public void reversedRangesWorkInEitherOrientation() {
        Range<Integer> reversed = Range.of(8, 3);
        assertFalse(reversed.isNormal());
        assertEquals(Range.of(3, 8), reversed.normalized());
        assertTrue(reversed.contains(3) && reversed.contains(8) && !reversed.contains(9));
        assertTrue(reversed.contains(Range.of(4, 5)));
        assertEquals(Range.of(3, 10), reversed.expanded(10));
        assertFalse(Range.of(3, 8).equals(reversed));
    }

    @Test
    public void intersectionIsTheOverlapOrEmpty() {
        // The overlap comes out normal whichever way the second range points.
        assertEquals(Range.of(3, 5), Range.of(1, 5).condensed(Range.of(8, 3)));
        assertTrue(Range.of(1, 2).condensed(Range.of(5, 6)).isEmpty());
        assertTrue(Range.of(1, 10).intersects(Range.of(4, 5)));  // one inside the other
        assertTrue(Range.of(4, 5).intersects(Range.of(1, 10)));
        assertTrue(Range.of(1, 5).intersects(Range.of(5, 9)));   // shared end point
        assertFalse(Range.of(1, 5).intersects(Range.of(6, 9)));
    }

    @Test
    public void removingCachedDatesLeavesTheDaysOnEitherSide() {
        NDateTime d1 = new NDateTime(2024, 1, 1), d10 = new NDateTime(2024, 1, 10);
        Range<NDateTime> cut = Range.of(new NDateTime(2024, 1, 4), new NDateTime(2024, 1, 6));
        // Days 4 to 6 cut from days 1 to 10 leave days 1 to 3 and 7 to 10. The ends of the cut
        // step one whole day outward, so no day is kept twice.
        assertEquals(Arrays.asList(Range.of(d1, new NDateTime(2024, 1, 3)), Range.of(new NDateTime(2024, 1, 7), d10)),
                TimeRange.remove(Range.of(d1, d10), cut));
        // Removing a range that covers the whole input leaves an empty list. A cut that misses it
        // leaves it whole.
        assertEquals(Collections.emptyList(), TimeRange.remove(cut, Range.of(d1, d10)));
        assertEquals(Collections.singletonList(Range.of(d1, d10)),
                TimeRange.remove(Range.of(d1, d10), Range.of(new NDateTime(2024, 2, 1), new NDateTime(2024, 2, 2))));
        assertEquals(cut, TimeRange.intersection(Range.of(d1, d10), cut));
    }
}
