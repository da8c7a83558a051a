/*
 * Checks VBMath's rounding: Fix drops the fraction toward zero and Int rounds down. CInt sends
 * exact halves to the even neighbour (2.5 to 2, 3.5 to 4, -2.5 to -2), while 2.51 rounds normally
 * to 3.
 */
package com.mitetia.util;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;

import org.junit.Test;

public class VBMathTest {

    @Test
    public void fixTruncatesIntFloorsCIntRoundsHalfToEven() {
        assertEquals(-1.0, VBMath.Fix(-1.7), 0);
        assertEquals(1.0, VBMath.Fix(1.7), 0);
        assertEquals(new BigDecimal("-1"), VBMath.Fix(new BigDecimal("-1.7")));
        assertEquals(-2.0, VBMath.Int(-1.2), 0);
        assertEquals(1.0, VBMath.Int(1.9), 0);
        assertEquals(2, VBMath.CInt(2.5));
        assertEquals(4, VBMath.CInt(3.5));
        assertEquals(-2, VBMath.CInt(-2.5));
        assertEquals(3, VBMath.CInt(2.51));
    }
}
