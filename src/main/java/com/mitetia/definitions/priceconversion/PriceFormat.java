/*
 * Converts market prices between their internal forms (tick counts held as doubles, and Price
 * decimals) and the numbers and text shown to users, guided by a per-market price code and a
 * PriceDisplayMode. Four static tables map each upper-case price code to one direction of
 * conversion: ticks to display, display to ticks, price to display and display to price. A blank,
 * "0" or unlisted code falls back to plain scaling by the denominator, or to the value left as is.
 * Each public method first picks the code and an effective denominator from IPriceFormatArgs and
 * the mode, then applies the table entry; text output is padded or trimmed to a decimal count in
 * the default locale's separator. Overloads without a mode parameter read it from
 * AppSettings.instance at each call.
 */
package com.mitetia.definitions.priceconversion;

import com.mitetia.Log;
import com.mitetia.application.settings.AppSettings;
import com.mitetia.application.settings.PriceDisplayMode;
import com.mitetia.util.VBMath;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static members, so callers never need an instance; every conversion reads the tables
 * that the static block fills once when the class loads.
 */
public class PriceFormat {

    /**
     * Log tag, used when displayToPrice cannot parse the text it is given.
     */
    private static final String TAG = "PriceFormat";

    /**
     * Maps an upper-case price code to a tick-to-display conversion and is read by
     * convertTicksToDisplayValue. Only the static block below writes to it.
     */
    private static final Map<String, TickFormatter> tickDisplayFormatters;
    /**
     * Maps an upper-case price code to the reverse display-to-ticks conversion, read by
     * displayToTicks; its entries undo the matching entries of tickDisplayFormatters.
     */
    private static final Map<String, TickFormatter> displayTickFormatters;

    private static final Map<String, PriceFormatter> priceDisplayFormatters;
    /**
     * Display-to-price table read by displayToPrice, holding the same codes as
     * priceDisplayFormatters.
     */
    private static final Map<String, PriceFormatter> displayPriceFormatters;

    static {
        // Fractional codes split ticks / denominator into a whole part (from VBMath.Fix) and the
        // remainder left over. The whole part is shifted left by one, two or three decimal digits,
        // and the remainder is multiplied by the fraction base (8, 16, 32, 64, 320 or 640), so the
        // fraction shows as a numerator in the low digits.
        tickDisplayFormatters = new HashMap<>();
        // A, MA, K, L and M show one implied decimal digit: 250 ticks over a denominator of 100 is
        // 2.5, displayed as 25, with no rounding.
        tickDisplayFormatters.put("A", (ticks, denominator) -> (ticks / denominator) * 10);
        tickDisplayFormatters.put("MA", (ticks, denominator) -> (ticks / denominator) * 10);
        // Eighths in one low digit; B, D and MC share this arithmetic, and only D takes its whole
        // part differently.
        tickDisplayFormatters.put("B", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = VBMath.Fix(d);
            final double dValRemainder = (d - dValIcr);
            return (dValIcr * 10) + (dValRemainder * 8);
        });
        // Like A, but the tenfold value goes through VBMath.Fix; C, MB, E and R do the same.
        tickDisplayFormatters.put("C", (ticks, denominator) -> VBMath.Fix((ticks / denominator) * 10));
        tickDisplayFormatters.put("MB", (ticks, denominator) -> VBMath.Fix((ticks / denominator) * 10));
        // Takes the whole part with a (long) cast, which truncates toward zero. For ticks /
        // denominator = 101.375 the whole part is 101 and the remainder 0.375 times 8 is 3, so the
        // result is 1010 + 3 = 1013.
        tickDisplayFormatters.put("D", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = (long) d;
            final double dValRemainder = (d - dValIcr);
            return (dValIcr * 10) + (dValRemainder * 8);
        });
        tickDisplayFormatters.put("MC", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = VBMath.Fix(d);
            final double dValRemainder = (d - dValIcr);
            return (dValIcr * 10) + (dValRemainder * 8);
        });
        tickDisplayFormatters.put("E", (ticks, denominator) -> VBMath.Fix((ticks / denominator) * 10));
        // Sixteenths in two low digits: a whole part of 5 and a remainder of 0.4375 give 500 + 7 =
        // 507.
        tickDisplayFormatters.put("MD", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = VBMath.Fix(d);
            final double dValRemainder = (d - dValIcr);
            return (dValIcr * 100) + (dValRemainder * 16);
        });
        // Thirty-seconds in two low digits, shared with ME: a whole part of 101 and a remainder of
        // 0.5 give 10100 + 16 = 10116.
        tickDisplayFormatters.put("F", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = VBMath.Fix(d);
            final double dValRemainder = (d - dValIcr);
            return (dValIcr * 100) + (dValRemainder * 32);
        });
        tickDisplayFormatters.put("ME", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = VBMath.Fix(d);
            final double dValRemainder = (d - dValIcr);
            return (dValIcr * 100) + (dValRemainder * 32);
        });
        // Sixty-fourths in two low digits; G, 26 and MF compute the same value, so a remainder of
        // 0.25 adds 16.
        tickDisplayFormatters.put("G", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = VBMath.Fix(d);
            final double dValRemainder = (d - dValIcr);
            return (dValIcr * 100) + (dValRemainder * 64);
        });
        tickDisplayFormatters.put("26", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = VBMath.Fix(d);
            final double dValRemainder = (d - dValIcr);
            return (dValIcr * 100) + (dValRemainder * 64);
        });
        tickDisplayFormatters.put("MF", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = VBMath.Fix(d);
            final double dValRemainder = (d - dValIcr);
            return (dValIcr * 100) + (dValRemainder * 64);
        });
        // Three low digits with the remainder times 320, shared by H and MG: a 1/64 remainder adds
        // 5 and a 1/2 remainder adds 160, so whole 2 and half give 2160.
        tickDisplayFormatters.put("H", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = VBMath.Fix(d);
            final double dValRemainder = (d - dValIcr);
            return (dValIcr * 1000) + (dValRemainder * 320);
        });
        tickDisplayFormatters.put("MG", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = VBMath.Fix(d);
            final double dValRemainder = (d - dValIcr);
            return (dValIcr * 1000) + (dValRemainder * 320);
        });
        // Same sum as H, but the total is passed through VBMath.Fix as well; MH is identical.
        tickDisplayFormatters.put("I", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = VBMath.Fix(d);
            final double dValRemainder = (d - dValIcr);
            return VBMath.Fix((dValIcr * 1000.0) + (dValRemainder * 320.0));
        });
        tickDisplayFormatters.put("MH", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = VBMath.Fix(d);
            final double dValRemainder = (d - dValIcr);
            return VBMath.Fix((dValIcr * 1000.0) + (dValRemainder * 320.0));
        });
        // Remainder times 640 in three low digits, shared by J and MI: a 1/64 remainder adds 10
        // and 1/2 adds 320.
        tickDisplayFormatters.put("J", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = VBMath.Fix(d);
            final double dValRemainder = (d - dValIcr);
            return (dValIcr * 1000.0) + (dValRemainder * 640.0);
        });
        tickDisplayFormatters.put("MI", (ticks, denominator) -> {
            final double d = ticks / denominator;
            final double dValIcr = VBMath.Fix(d);
            final double dValRemainder = (d - dValIcr);
            return (dValIcr * 1000.0) + (dValRemainder * 640.0);
        });
        tickDisplayFormatters.put("K", (ticks, denominator) -> (ticks / denominator) * 10);
        tickDisplayFormatters.put("L", (ticks, denominator) -> (ticks / denominator) * 10);
        tickDisplayFormatters.put("M", (ticks, denominator) -> (ticks / denominator) * 10);
        // N, O, P and Q show the raw tick count and ignore the denominator.
        tickDisplayFormatters.put("N", (ticks, denominator) -> ticks);
        tickDisplayFormatters.put("O", (ticks, denominator) -> ticks);
        tickDisplayFormatters.put("P", (ticks, denominator) -> ticks);
        tickDisplayFormatters.put("Q", (ticks, denominator) -> ticks);
        // R scales by 10 and S by 100 before VBMath.Fix.
        tickDisplayFormatters.put("R", (ticks, denominator) -> VBMath.Fix((ticks / denominator) * 10));
        tickDisplayFormatters.put("S", (ticks, denominator) -> VBMath.Fix((ticks / denominator) * 100));
        // Ignores the denominator and groups raw ticks in 32s: ticks % 32 is the leftover (70
        // ticks leave 6), placed in the two low digits under 100 times VBMath.Fix(ticks / 32.0).
        tickDisplayFormatters.put("25", (ticks, denominator) -> (VBMath.Fix(ticks / 32.0) * 100.0) + (ticks % 32));
        // Groups raw ticks in 64s under a factor of 1000, and shows the leftover ticks % 64 times
        // 5 in the low digits: a leftover of 13 displays as 65.
        tickDisplayFormatters.put("27", (ticks, denominator) -> (VBMath.Fix(ticks / 64.0) * 1000.0) + ((ticks % 64) * 10 / 2));
        // I0 to I9 show a reciprocal 10^k / ticks, where k is the code's digit. Zero ticks return
        // 0 rather than an infinite double quotient. Otherwise the quotient is scaled by the
        // denominator, 0.5 is added, VBMath.Int is applied and the result is divided by the
        // denominator again.
        tickDisplayFormatters.put("I0", (ticks, denominator) -> ticks == 0 ? 0 : VBMath.Int(((1.0/ticks) * denominator) + 0.5) / denominator);
        tickDisplayFormatters.put("I1", (ticks, denominator) -> ticks == 0 ? 0 : VBMath.Int(((10.0/ticks) * denominator) + 0.5) / denominator);
        tickDisplayFormatters.put("I2", (ticks, denominator) -> ticks == 0 ? 0 : VBMath.Int(((100.0/ticks) * denominator) + 0.5) / denominator);
        tickDisplayFormatters.put("I3", (ticks, denominator) -> ticks == 0 ? 0 : VBMath.Int(((1000.0/ticks) * denominator) + 0.5) / denominator);
        tickDisplayFormatters.put("I4", (ticks, denominator) -> ticks == 0 ? 0 : VBMath.Int(((10000.0/ticks) * denominator) + 0.5) / denominator);
        tickDisplayFormatters.put("I5", (ticks, denominator) -> ticks == 0 ? 0 : VBMath.Int(((100000.0/ticks) * denominator) + 0.5) / denominator);
        tickDisplayFormatters.put("I6", (ticks, denominator) -> ticks == 0 ? 0 : VBMath.Int(((1000000.0/ticks) * denominator) + 0.5) / denominator);
        tickDisplayFormatters.put("I7", (ticks, denominator) -> ticks == 0 ? 0 : VBMath.Int(((10000000.0/ticks) * denominator) + 0.5) / denominator);
        tickDisplayFormatters.put("I8", (ticks, denominator) -> ticks == 0 ? 0 : VBMath.Int(((100000000.0/ticks) * denominator) + 0.5) / denominator);
        tickDisplayFormatters.put("I9", (ticks, denominator) -> ticks == 0 ? 0 : VBMath.Int(((1000000000.0/ticks) * denominator) + 0.5) / denominator);

        // Inverse tables: each entry splits the display number at the same digit position as its
        // tick entry, divides the low digits by the same fraction base, multiplies by the
        // denominator and passes the result through VBMath.CInt.
        displayTickFormatters = new HashMap<>();
        // Undoes the implied decimal: 25 with a denominator of 100 becomes 2.5 * 100 = 250 ticks.
        displayTickFormatters.put("A", (display, denominator) -> VBMath.CInt((display / 10.0) * denominator));
        displayTickFormatters.put("MA", (display, denominator) -> VBMath.CInt((display / 10.0) * denominator));
        // Low digit over eighths: 1013 splits into 101 and 3, so 101 + 3/8 = 101.375 is scaled by
        // the denominator.
        displayTickFormatters.put("B", (display, denominator) -> {
            final double dVal2 = VBMath.Fix(display / 10.0);
            return VBMath.CInt((dVal2 + ((display - (10.0 * dVal2)) / 8.0)) * denominator);
        });
        displayTickFormatters.put("C", (display, denominator) -> VBMath.CInt((display / 10.0) * denominator));
        // Display values that are not a multiple of 5 move 0.5 away from zero before conversion,
        // so 1013 becomes 1013.5 and -1013 becomes -1013.5. Java's double % keeps the dividend's
        // sign, so negative values reach the same test.
        displayTickFormatters.put("MB", (display, denominator) -> {
            if (display % 5 != 0) {
                if (display > 0) {
                    display += 0.5;
                } else {
                    display -= 0.5;
                }
            }
            return VBMath.CInt((display / 10.0) * denominator);
        });
        displayTickFormatters.put("D", (display, denominator) -> {
            final double dVal2 = VBMath.Fix(display / 10.0);
            return VBMath.CInt((dVal2 + ((display - (10.0 * dVal2)) / 8.0)) * denominator);
        });
        displayTickFormatters.put("MC", (display, denominator) -> {
            final double dVal2 = VBMath.Fix(display / 10.0);
            return VBMath.CInt((dVal2 + ((display - (10.0 * dVal2)) / 8.0)) * denominator);
        });
        displayTickFormatters.put("E", (display, denominator) -> VBMath.CInt((display / 10.0) * denominator));
        displayTickFormatters.put("MD", (display, denominator) -> {
            final double dVal2 = VBMath.Fix(display / 100.0);
            return VBMath.CInt((dVal2 + ((display - (100.0 * dVal2)) / 16.0)) * denominator);
        });
        displayTickFormatters.put("F", (display, denominator) -> {
            // The (long) cast truncates 10116 / 100 to 101, and the low digits 16 over 32 add 0.5,
            // so 101.5 is scaled by the denominator.
            final double dVal2 = (long) (display / 100.0);
            return VBMath.CInt((dVal2 + ((display - (100.0 * dVal2)) / 32.0)) * denominator);
        });
        displayTickFormatters.put("ME", (display, denominator) -> {
            final double dVal2 = VBMath.Fix(display / 100.0);
            return VBMath.CInt((dVal2 + ((display - (100.0 * dVal2)) / 32.0)) * denominator);
        });
        displayTickFormatters.put("G", (display, denominator) -> {
            final double dVal2 = VBMath.Fix(display / 100.0);
            return VBMath.CInt((dVal2 + ((display - (100.0 * dVal2)) / 64.0)) * denominator);
        });
        displayTickFormatters.put("26", (display, denominator) -> {
            final double dVal2 = VBMath.Fix(display / 100.0);
            return VBMath.CInt((dVal2 + ((display - (100.0 * dVal2)) / 64.0)) * denominator);
        });
        displayTickFormatters.put("MF", (display, denominator) -> {
            final double dVal2 = VBMath.Fix(display / 100.0);
            return VBMath.CInt((dVal2 + ((display - (100.0 * dVal2)) / 64.0)) * denominator);
        });
        displayTickFormatters.put("H", (display, denominator) -> {
            final double dVal2 = VBMath.Fix(display / 1000.0);
            return VBMath.CInt((dVal2 + ((display - (1000.0 * dVal2)) / 320.0)) * denominator);
        });
        displayTickFormatters.put("MG", (display, denominator) -> {
            final double dVal2 = VBMath.Fix(display / 1000.0);
            return VBMath.CInt((dVal2 + ((display - (1000.0 * dVal2)) / 320.0)) * denominator);
        });
        displayTickFormatters.put("I", (display, denominator) -> {
            final double dVal2 = VBMath.Fix(display / 1000.0);
            return VBMath.CInt((dVal2 + ((display - (1000.0 * dVal2)) / 320.0)) * denominator);
        });
        displayTickFormatters.put("MH", (display, denominator) -> {
            // Same 0.5 push away from zero as MB, applied before the split at 1000.
            if (display % 5 != 0) {
                if (display > 0) {
                    display += 0.5;
                } else {
                    display -= 0.5;
                }
            }
            final double dVal2 = VBMath.Fix(display / 1000.0);
            return VBMath.CInt((dVal2 + ((display - (1000.0 * dVal2)) / 320.0)) * denominator);
        });
        // Undoes the remainder-times-640 display: low digits 320 over 640 give a remainder of 0.5.
        displayTickFormatters.put("J", (display, denominator) -> {
            final double dVal2 = VBMath.Fix(display / 1000.0);
            return VBMath.CInt((dVal2 + ((display - (1000.0 * dVal2)) / 640.0)) * denominator);
        });
        displayTickFormatters.put("MI", (display, denominator) -> {
            final double dVal2 = VBMath.Fix(display / 1000.0);
            return VBMath.CInt((dVal2 + ((display - (1000.0 * dVal2)) / 640.0)) * denominator);
        });
        displayTickFormatters.put("K", (display, denominator) -> VBMath.CInt((display / 10.0) * denominator));
        displayTickFormatters.put("L", (display, denominator) -> VBMath.CInt((display / 10.0) * denominator));
        displayTickFormatters.put("M", (display, denominator) -> VBMath.CInt((display / 10.0) * denominator));
        // The display number is the tick count itself; the denominator is unused.
        displayTickFormatters.put("N", (display, denominator) -> VBMath.CInt(display));
        displayTickFormatters.put("O", (display, denominator) -> VBMath.CInt(display));
        displayTickFormatters.put("P", (display, denominator) -> VBMath.CInt(display));
        displayTickFormatters.put("Q", (display, denominator) -> VBMath.CInt(display));
        // display is a double, so display / 10 divides without integer truncation.
        displayTickFormatters.put("R", (display, denominator) -> VBMath.CInt((display / 10) * denominator));
        displayTickFormatters.put("S", (display, denominator) -> VBMath.CInt((display / 100) * denominator));
        // Hundreds count 32-tick groups and display % 100 is the leftover: 206 splits into 2 and
        // 6, giving 2 * 32 + 6 = 70 ticks, which is the inverse of the 25 tick entry.
        displayTickFormatters.put("25", (display, denominator) -> VBMath.CInt((VBMath.Fix(display / 100.0) * 32) + (display % 100)));
        // Multiplying the low three digits by 2 / 10 undoes the times-5 display: 65 returns to 13
        // leftover ticks on top of 64 per thousand.
        displayTickFormatters.put("27", (display, denominator) -> VBMath.CInt((VBMath.Fix(display / 1000.0) * 64) + (((display % 1000) * 2) / 10)));
        // Reciprocal inverses ignore the denominator; a zero display returns 0 ticks instead of an
        // infinite quotient.
        displayTickFormatters.put("I0", (display, denominator) -> display == 0 ? 0 : VBMath.CInt(1.0/display));
        displayTickFormatters.put("I1", (display, denominator) -> display == 0 ? 0 : VBMath.CInt(10.0/display));
        displayTickFormatters.put("I2", (display, denominator) -> display == 0 ? 0 : VBMath.CInt(100.0/display));
        displayTickFormatters.put("I3", (display, denominator) -> display == 0 ? 0 : VBMath.CInt(1000.0/display));
        displayTickFormatters.put("I4", (display, denominator) -> display == 0 ? 0 : VBMath.CInt(10000.0/display));
        displayTickFormatters.put("I5", (display, denominator) -> display == 0 ? 0 : VBMath.CInt(100000.0/display));
        displayTickFormatters.put("I6", (display, denominator) -> display == 0 ? 0 : VBMath.CInt(1000000.0/display));
        displayTickFormatters.put("I7", (display, denominator) -> display == 0 ? 0 : VBMath.CInt(10000000.0/display));
        displayTickFormatters.put("I8", (display, denominator) -> display == 0 ? 0 : VBMath.CInt(100000000.0/display));
        displayTickFormatters.put("I9", (display, denominator) -> display == 0 ? 0 : VBMath.CInt(1000000000.0/display));

        // Same shapes as the tick table but in BigDecimal; the price's decimal value takes the
        // place of ticks / denominator, so no denominator is passed.
        priceDisplayFormatters = new HashMap<>();
        // Multiplying by TEN is exact: 2.5 becomes 25.0.
        priceDisplayFormatters.put("A", (price) -> price.multiply(BigDecimal.TEN));
        priceDisplayFormatters.put("MA", (price) -> price.multiply(BigDecimal.TEN));
        // With 101 as the whole part of 101.375, the result is 1010 + 0.375 * 8 = 1013.000,
        // keeping the scale from the multiplication.
        priceDisplayFormatters.put("B", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return bigFix.multiply(BigDecimal.TEN).add(bigRemainder.multiply(BigDecimal.valueOf(8)));
        });
        priceDisplayFormatters.put("C", (price) -> VBMath.Fix(price.multiply(BigDecimal.TEN)));
        priceDisplayFormatters.put("MB", (price) -> VBMath.Fix(price.multiply(BigDecimal.TEN)));
        priceDisplayFormatters.put("D", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return bigFix.multiply(BigDecimal.TEN).add(bigRemainder.multiply(BigDecimal.valueOf(8)));
        });
        priceDisplayFormatters.put("MC", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return bigFix.multiply(BigDecimal.TEN).add(bigRemainder.multiply(BigDecimal.valueOf(8)));
        });
        priceDisplayFormatters.put("E", (price) -> VBMath.Fix(price.multiply(BigDecimal.TEN)));
        priceDisplayFormatters.put("MD", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return bigFix.multiply(BigDecimal.valueOf(100)).add(bigRemainder.multiply(BigDecimal.valueOf(16)));
        });
        // Thirty-seconds: with 101 as the whole part, 101.5 gives 10100 + 16 = 10116.
        priceDisplayFormatters.put("F", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return bigFix.multiply(BigDecimal.valueOf(100)).add(bigRemainder.multiply(BigDecimal.valueOf(32)));
        });
        priceDisplayFormatters.put("ME", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return bigFix.multiply(BigDecimal.valueOf(100)).add(bigRemainder.multiply(BigDecimal.valueOf(32)));
        });
        priceDisplayFormatters.put("G", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return bigFix.multiply(BigDecimal.valueOf(100)).add(bigRemainder.multiply(BigDecimal.valueOf(64)));
        });
        priceDisplayFormatters.put("26", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return bigFix.multiply(BigDecimal.valueOf(100)).add(bigRemainder.multiply(BigDecimal.valueOf(64)));
        });
        priceDisplayFormatters.put("MF", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return bigFix.multiply(BigDecimal.valueOf(100)).add(bigRemainder.multiply(BigDecimal.valueOf(64)));
        });
        // Remainder times 320: with 2 as the whole part, 2.5 gives 2000 + 160 = 2160.
        priceDisplayFormatters.put("H", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return bigFix.multiply(BigDecimal.valueOf(1000)).add(bigRemainder.multiply(BigDecimal.valueOf(320)));
        });
        priceDisplayFormatters.put("MG", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return bigFix.multiply(BigDecimal.valueOf(1000)).add(bigRemainder.multiply(BigDecimal.valueOf(320)));
        });
        priceDisplayFormatters.put("I", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return bigFix.multiply(BigDecimal.valueOf(1000)).add(bigRemainder.multiply(BigDecimal.valueOf(320)));
        });
        // Unlike H and I, the final sum also goes through VBMath.Fix.
        priceDisplayFormatters.put("MH", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return VBMath.Fix(bigFix.multiply(BigDecimal.valueOf(1000)).add(bigRemainder.multiply(BigDecimal.valueOf(320))));
        });
        priceDisplayFormatters.put("J", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return bigFix.multiply(BigDecimal.valueOf(1000)).add(bigRemainder.multiply(BigDecimal.valueOf(640)));
        });
        priceDisplayFormatters.put("MI", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return bigFix.multiply(BigDecimal.valueOf(1000)).add(bigRemainder.multiply(BigDecimal.valueOf(640)));
        });
        // Same arithmetic as MH; MJ exists only in the two price tables.
        priceDisplayFormatters.put("MJ", (price) -> {
            final BigDecimal bigFix = VBMath.Fix(price);
            final BigDecimal bigRemainder = price.subtract(bigFix);
            return VBMath.Fix(bigFix.multiply(BigDecimal.valueOf(1000)).add(bigRemainder.multiply(BigDecimal.valueOf(320))));
        });
        priceDisplayFormatters.put("K", (price) -> price.multiply(BigDecimal.TEN));
        priceDisplayFormatters.put("L", (price) -> price.multiply(BigDecimal.TEN));
        priceDisplayFormatters.put("M", (price) -> price.multiply(BigDecimal.TEN));
        // N, O, P and Q return the price unchanged.
        priceDisplayFormatters.put("N", (price) -> price);
        priceDisplayFormatters.put("O", (price) -> price);
        priceDisplayFormatters.put("P", (price) -> price);
        priceDisplayFormatters.put("Q", (price) -> price);

        // Divisions round with RoundingMode.DOWN. Calls with an explicit scale of 18 keep 18
        // fraction digits, while the two-argument divide(BigDecimal, RoundingMode) keeps the
        // display's own scale.
        displayPriceFormatters = new HashMap<>();
        // 25 becomes 2.5, held at scale 18.
        displayPriceFormatters.put("A", (display) -> {
            return display.divide(BigDecimal.TEN, 18, RoundingMode.DOWN);
        });
        displayPriceFormatters.put("MA", (display) -> {
            return display.divide(BigDecimal.TEN, 18, RoundingMode.DOWN);
        });
        displayPriceFormatters.put("B", (display) -> {
            // The quotient keeps the display's scale, so a whole-number 1013 gives 101 here. The
            // remainder 3 divided by 8 at scale 18 is 0.375, and adding 101 back gives 101.375.
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.TEN, RoundingMode.DOWN));
            return display.subtract(bigFix.multiply(BigDecimal.TEN)).divide(BigDecimal.valueOf(8), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("C", (display) -> {
            return display.divide(BigDecimal.TEN, 18, RoundingMode.DOWN);
        });
        // Same 0.5 push away from zero as the MB tick entry, done in BigDecimal.
        displayPriceFormatters.put("MB", (display) -> {
            if (display.remainder(BigDecimal.valueOf(5)).compareTo(BigDecimal.ZERO) != 0) {
                if (display.compareTo(BigDecimal.ZERO) > 0) {
                    display = display.add(BigDecimal.valueOf(0.5));
                } else {
                    display = display.subtract(BigDecimal.valueOf(0.5));
                }
            }
            return display.divide(BigDecimal.TEN, 18, RoundingMode.DOWN);
        });
        displayPriceFormatters.put("D", (display) -> {
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.TEN, RoundingMode.DOWN));
            return display.subtract(bigFix.multiply(BigDecimal.TEN)).divide(BigDecimal.valueOf(8), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("MC", (display) -> {
            // Scale 0 with DOWN gives the whole tens directly, so VBMath.Fix is not needed here.
            final BigDecimal bigFix = display.divide(BigDecimal.TEN, 0, RoundingMode.DOWN);
            return display.subtract(bigFix.multiply(BigDecimal.TEN)).divide(BigDecimal.valueOf(8), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("E", (display) -> {
            return display.divide(BigDecimal.TEN, RoundingMode.DOWN);
        });
        displayPriceFormatters.put("MD", (display) -> {
            // 507 splits into 5 and 7 at the display's scale; 7/16 = 0.4375 is added back to give
            // 5.4375.
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.valueOf(100), RoundingMode.DOWN));
            return display.subtract(bigFix.multiply(BigDecimal.valueOf(100))).divide(BigDecimal.valueOf(16), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("F", (display) -> {
            // 10116 splits into 101 and 16, and 16/32 = 0.5 gives 101.5.
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.valueOf(100), RoundingMode.DOWN));
            return display.subtract(bigFix.multiply(BigDecimal.valueOf(100))).divide(BigDecimal.valueOf(32), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("ME", (display) -> {
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.valueOf(100), RoundingMode.DOWN));
            return display.subtract(bigFix.multiply(BigDecimal.valueOf(100))).divide(BigDecimal.valueOf(32), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("G", (display) -> {
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.valueOf(100), RoundingMode.DOWN));
            return display.subtract(bigFix.multiply(BigDecimal.valueOf(100))).divide(BigDecimal.valueOf(64), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("26", (display) -> {
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.valueOf(100), RoundingMode.DOWN));
            return display.subtract(bigFix.multiply(BigDecimal.valueOf(100))).divide(BigDecimal.valueOf(64), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("MF", (display) -> {
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.valueOf(100), RoundingMode.DOWN));
            return display.subtract(bigFix.multiply(BigDecimal.valueOf(100))).divide(BigDecimal.valueOf(64), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("H", (display) -> {
            // Splits at 1000 and divides the low digits by 320: 2160 gives 2 + 160/320 = 2.5.
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.valueOf(1000), RoundingMode.DOWN));
            return display.subtract(bigFix.multiply(BigDecimal.valueOf(1000))).divide(BigDecimal.valueOf(320), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("MG", (display) -> {
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.valueOf(1000), RoundingMode.DOWN));
            return display.subtract(bigFix.multiply(BigDecimal.valueOf(1000))).divide(BigDecimal.valueOf(320), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("I", (display) -> {
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.valueOf(1000), RoundingMode.DOWN));
            return display.subtract(bigFix.multiply(BigDecimal.valueOf(1000))).divide(BigDecimal.valueOf(320), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("MH", (display) -> {
            if (display.remainder(BigDecimal.valueOf(5)).compareTo(BigDecimal.ZERO) != 0) {
                if (display.compareTo(BigDecimal.ZERO) > 0) {
                    display = display.add(BigDecimal.valueOf(0.5));
                } else {
                    display = display.subtract(BigDecimal.valueOf(0.5));
                }
            }
            // Divides at scale 18 before VBMath.Fix, so the whole part comes from VBMath.Fix
            // rather than from the display's scale.
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.valueOf(1000), 18, RoundingMode.DOWN));
            return display.subtract(bigFix.multiply(BigDecimal.valueOf(1000))).divide(BigDecimal.valueOf(320), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("J", (display) -> {
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.valueOf(1000), RoundingMode.DOWN));
            return display.subtract(bigFix.multiply(BigDecimal.valueOf(1000))).divide(BigDecimal.valueOf(640), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("MI", (display) -> {
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.valueOf(1000), RoundingMode.DOWN));
            return display.subtract(bigFix.multiply(BigDecimal.valueOf(1000))).divide(BigDecimal.valueOf(640), 18, RoundingMode.DOWN).add(bigFix);
        });
        displayPriceFormatters.put("MJ", (display) -> {
            // Splits the display at 1000 like MH, but first derives a small fraction from the last
            // display digit and adds it to the display.
            final BigDecimal bigFix = VBMath.Fix(display.divide(BigDecimal.valueOf(1000), 18, RoundingMode.DOWN));
            // Dividing by ten and keeping only the fraction times ten isolates the last digit:
            // 1013 gives 101.3, then 0.3, then 3.
            final BigDecimal bigRemainder1 = display.divide(BigDecimal.TEN, 18, RoundingMode.DOWN);
            BigDecimal bigRemainder = bigRemainder1.subtract(VBMath.Fix(bigRemainder1)).multiply(BigDecimal.TEN);
            // Digits above 4 are reduced by one before the eighths step, so 5 to 9 map onto 4 to
            // 8.
            if (bigRemainder.compareTo(BigDecimal.valueOf(4)) > 0) {
                bigRemainder = bigRemainder.subtract(BigDecimal.ONE);
            }
            // Dividing by 8.0 keeps this value's scale of 18 because the two-argument divide is
            // used; the quotient is then multiplied by ten.
            bigRemainder = bigRemainder.divide(BigDecimal.valueOf(8.0), RoundingMode.DOWN).multiply(BigDecimal.TEN);
            // Keeps only the fraction left after VBMath.Fix removes the whole part.
            bigRemainder = bigRemainder.subtract(VBMath.Fix(bigRemainder));
            // That fraction is added to the display before the thousands are removed. The low part
            // is divided by 320 at the sum's scale, and the whole part is added back.
            bigRemainder = display.add(bigRemainder).subtract(bigFix.multiply(BigDecimal.valueOf(1000))).divide(BigDecimal.valueOf(320), RoundingMode.DOWN).add(bigFix);
            return bigRemainder;
        });
        displayPriceFormatters.put("K", (display) -> {
            return display.divide(BigDecimal.TEN, 18, RoundingMode.DOWN);
        });
        displayPriceFormatters.put("L", (display) -> {
            return display.divide(BigDecimal.TEN, 18, RoundingMode.DOWN);
        });
        displayPriceFormatters.put("M", (display) -> {
            return display.divide(BigDecimal.TEN, 18, RoundingMode.DOWN);
        });
        // N, O, P and Q take the display as the price itself.
        displayPriceFormatters.put("N", (display) -> {
            return display;
        });
        displayPriceFormatters.put("O", (display) -> {
            return display;
        });
        displayPriceFormatters.put("P", (display) -> {
            return display;
        });
        displayPriceFormatters.put("Q", (display) -> {
            return display;
        });
    }

    /**
     * A null, empty or "0" code, or a code with no entry, yields plain ticks / denominator: 250
     * ticks over 100 gives 2.5. The code is upper-cased with Locale.US, so lower-case codes match
     * and an "i" maps to "I" whatever the default locale.
     */
    public static double convertTicksToDisplayValue(final double dValue, final String priceCode, final int denominator) {
        if (priceCode != null && !priceCode.isEmpty() && !priceCode.equals("0")) {
            final TickFormatter tickFormatter = tickDisplayFormatters.get(priceCode.toUpperCase(Locale.US));
            if (tickFormatter != null) {
                return tickFormatter.format(dValue, denominator);
            }
        }
        return dValue / denominator;
    }

    /**
     * A null price gives ZERO. A code with no entry returns the price's decimal value unchanged,
     * without the denominator scaling that the tick version applies.
     */
    public static BigDecimal convertPriceToDisplayValue(final Price price, final String priceCode) {
        if (price == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal bigDecimal = price.getDecimalValue();
        if (priceCode != null && !priceCode.isEmpty() && !priceCode.equals("0")) {
            final PriceFormatter priceFormatter = priceDisplayFormatters.get(priceCode.toUpperCase(Locale.US));
            if (priceFormatter != null) {
                bigDecimal = priceFormatter.format(bigDecimal);
            }
        }
        return bigDecimal;
    }

    /**
     * Formats a tick count as display text with String.format, rounding to the decimals implied by
     * the effective denominator.
     */
    public static String convertTicksToDisplayFormat(final double ticks, final IPriceFormatArgs priceArgs, final PriceDisplayMode priceDisplay) {
        String priceCode = "";
        int denominator;
        // Decimal modes clear the price code so the value stays plain decimal. The Real and
        // Clearing variants multiply the denominator by 10 to the market's real or clearing
        // decimals, so 100 and 2 give 10000. Any other mode keeps the market code and base
        // denominator.
        switch (priceDisplay) {
            case Decimal:
                denominator = priceArgs.getDenominator();
                break;
            case RealDecimal:
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getRealDecimals());
                break;
            case PriceFormatAndRealDecimal:
                priceCode = priceArgs.getPriceCode();
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getRealDecimals());
                break;
            case ClearingDecimal:
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getClearingDecimals());
                break;
            case PriceFormatAndClearingDecimal:
                priceCode = priceArgs.getPriceCode();
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getClearingDecimals());
                break;
            default:
                priceCode = priceArgs.getPriceCode();
                denominator = priceArgs.getDenominator();
                break;
        }
        // Without a code this is the price in units (ticks / denominator); with a code it is the
        // code's display number.
        final double displayValue = convertTicksToDisplayValue(ticks, priceCode, denominator);
        final String strFormat;
        // Decimals are shown only when the market has no price code and the code in use is decimal or inverse.
        final boolean standardPriceCode = !(priceArgs.getPriceCode() != null && !priceArgs.getPriceCode().isEmpty()) &&
                (priceCode.equals("") ||
                priceCode.equals("0") ||
                priceCode.equals("I0") ||
                priceCode.equals("I1") ||
                priceCode.equals("I2") ||
                priceCode.equals("I3") ||
                priceCode.equals("I4") ||
                priceCode.equals("I5") ||
                priceCode.equals("I6") ||
                priceCode.equals("I7") ||
                priceCode.equals("I8") ||
                priceCode.equals("I9"));
        final int decimals;
        if (standardPriceCode) {
            // Decimal count is the denominator's digit count minus one: 100 gives 2, 10000 gives
            // 4, 32 gives 1 and 1 gives 0. Coded displays are shown as whole numbers.
            decimals = Math.max(0, Integer.toString(denominator).length() - 1);
        } else {
            decimals = 0;
        }
        // String.format with one argument uses the default locale, so its separator follows the
        // device, and it rounds half up: 2.5 with 2 decimals becomes "2.50".
        strFormat = "%." + decimals + "f";
        return String.format(strFormat, displayValue);
    }

    /**
     * Reads the display mode from the global settings at each call.
     */
    public static String convertPriceToDisplayFormat(final Price price, final IPriceFormatArgs priceArgs) {
        return convertPriceToDisplayFormat(price, priceArgs, AppSettings.instance.MarketData.PriceDisplay);
    }

    /**
     * The value is rounded with the market before formatting, and the market also serves as the
     * format arguments, so IMarketConversion must be usable as IPriceFormatArgs.
     */
    public static String convertPriceToDisplayFormat(final double value, final IMarketConversion market) {
        return convertPriceToDisplayFormat(Price.of(value).round(market), market, AppSettings.instance.MarketData.PriceDisplay);
    }

    /**
     * Wraps the double without the market rounding that the IMarketConversion overload applies.
     */
    public static String convertPriceToDisplayFormat(final double value, final IPriceFormatArgs priceArgs, final PriceDisplayMode priceDisplayMode) {
        return convertPriceToDisplayFormat(Price.of(value), priceArgs, priceDisplayMode);
    }

    /**
     * Formats as an ordinary price, so trailing zeros are kept.
     */
    public static String convertPriceToDisplayFormat(final Price price, final IPriceFormatArgs priceArgs, final PriceDisplayMode priceDisplayMode) {
        return convertPriceToDisplayFormat(price, priceArgs, priceDisplayMode, PriceType.Price);
    }

    /**
     * Builds display text from a Price by working on its BigDecimal text rather than on a double.
     * It then pads or trims the fraction to the decimal count and, for strike prices, drops
     * trailing zeros.
     */
    public static String convertPriceToDisplayFormat(final Price price, final IPriceFormatArgs priceArgs, final PriceDisplayMode priceDisplayMode, final PriceType priceType) {
        if (price == null) {
            return "";
        }
        // A price equal to the market's minimum cab price keeps its fraction exactly as produced,
        // without padding or trimming, once the text has a separator.
        final boolean isCabPrice = priceArgs.getMinCabPrice() != null && price.equals(priceArgs.getMinCabPrice());

        String priceCode = "";
        int denominator;
        // Same mode-to-code-and-denominator choice as in convertTicksToDisplayFormat.
        switch (priceDisplayMode) {
            case Decimal:
                denominator = priceArgs.getDenominator();
                break;
            case RealDecimal:
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getRealDecimals());
                break;
            case PriceFormatAndRealDecimal:
                priceCode = priceArgs.getPriceCode();
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getRealDecimals());
                break;
            case ClearingDecimal:
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getClearingDecimals());
                break;
            case PriceFormatAndClearingDecimal:
                priceCode = priceArgs.getPriceCode();
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getClearingDecimals());
                break;
            default:
                priceCode = priceArgs.getPriceCode();
                denominator = priceArgs.getDenominator();
                break;
        }
        final BigDecimal displayValue = convertPriceToDisplayValue(price, priceCode);
        final boolean standardPriceCode = ((priceCode.equals("")) || (priceCode.equals("0")));
        final int decimals;
        if (standardPriceCode) {
            decimals = Math.max(0, Integer.toString(denominator).length() - 1);
        } else {
            decimals = 0;
        }

        BigDecimal price2 = displayValue;
        // Plain decimal modes with a scaled denominator rescale the price by base / effective
        // denominator: 1.5 with base 100 and 10000 gives 0.015, which later shows with 4 decimals
        // as "0.0150".
        if (((priceCode.equals("")) || (priceCode.equals("0"))) && (denominator != priceArgs.getDenominator())) {
            price2 = price2.multiply(BigDecimal.valueOf(priceArgs.getDenominator())).divide(new BigDecimal(denominator), 18, RoundingMode.HALF_EVEN);
        }

        // Zero is written as "0" directly, so the zero-trimming below never sees it.
        String value = "0";
        if (price2.compareTo(BigDecimal.ZERO) != 0) {
            String value2 = price2.stripTrailingZeros().toString();
            // toPlainString avoids exponent notation. Trailing zeros are then cut, so 2.500
            // becomes "2.5" and 3.000 becomes "3." with a bare separator.
            value2 = price2.toPlainString();
            value2 = value2.replaceAll("0+$", "");
            value = value2;
        }

        // Uses the default locale's separator; a '.' from BigDecimal text is swapped for it, so
        // "2.5" becomes "2,5" where the separator is a comma.
        final char decimalSeparator = ((DecimalFormat) DecimalFormat.getInstance()).getDecimalFormatSymbols().getDecimalSeparator();
        if (decimalSeparator != '.') {
            value = value.replace('.', decimalSeparator);
        }

        // Searched after the swap, so the index refers to the locale separator.
        final int deciIndex = value.indexOf(decimalSeparator);

        if (deciIndex < 0) {
            // Text without a separator gains one plus that many zeros: "0" with 2 decimals becomes
            // "0.00".
            if (decimals > 0) {
                value = value + decimalSeparator + new String(new char[decimals]).replace('\0', '0');
            }
        } else {
            if (!isCabPrice) {
                // decimals minus the digits already after the separator: "3." with 2 decimals
                // needs 2 and becomes "3.00", and "0.015" with 4 needs 1 and becomes "0.0150".
                // Zero means the count fits, and a bare trailing separator is dropped, so "3."
                // becomes "3". A negative result keeps the extra digits without rounding.
                final int deciNeeded = decimals - (value.length() - deciIndex) + 1;
                if (deciNeeded > 0) {
                    value = value + new String(new char[deciNeeded]).replace('\0', '0');
                } else if (deciNeeded >= 0) {
                    if (value.endsWith(new String(new char[]{decimalSeparator}))) {
                        value = value.substring(0, value.length() - 1);
                    }
                }
            }
        }

        // Strike prices drop trailing zeros and a separator just before them: "2.50" becomes "2.5"
        // and "3.00" becomes "3". The contains check keeps "100" intact, and the backslash makes a
        // '.' separator match literally.
        if (priceType == PriceType.StrikePrice) {
            final String deciStr = Character.toString(decimalSeparator);
            if (value.contains(deciStr)) {
                value = value.replaceAll("\\"+deciStr+"?0+$", "");
            }
        }

        return value;
    }

    /**
     * Converts a displayed number back to whole ticks, using the same mode-to-code-and-denominator
     * choice as the formatting methods.
     */
    public static int displayToTicks(final double dValue, final IPriceFormatArgs priceArgs, final PriceDisplayMode priceDisplay) {
        String priceCode = "";
        int denominator;
        switch (priceDisplay) {
            case Decimal:
                denominator = priceArgs.getDenominator();
                break;
            case RealDecimal:
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getRealDecimals());
                break;
            case PriceFormatAndRealDecimal:
                priceCode = priceArgs.getPriceCode();
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getRealDecimals());
                break;
            case ClearingDecimal:
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getClearingDecimals());
                break;
            case PriceFormatAndClearingDecimal:
                priceCode = priceArgs.getPriceCode();
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getClearingDecimals());
                break;
            default:
                priceCode = priceArgs.getPriceCode();
                denominator = priceArgs.getDenominator();
                break;
        }
        double value = 0.0;
        // A code with a table entry uses it; an unlisted code falls back to the plain scaling but
        // only adds the nudge, whatever the sign.
        if (priceCode != null && !priceCode.isEmpty() && !priceCode.equals("0")) {
            final TickFormatter tickFormatter = displayTickFormatters.get(priceCode.toUpperCase(Locale.US));
            if (tickFormatter != null) {
                value = tickFormatter.format(dValue, denominator);
            } else {
                // denominator * 10000L is computed in long, so large denominators do not overflow
                // int; with 100 the nudge is 0.000001.
                value = VBMath.Fix(dValue * denominator + 1.0 / (denominator * 10000L));
            }
        } else {
            // Nudge away from zero so truncation does not lose a tick to floating point error.
            if (dValue > 0) {
                // 1.15 * 100 is 114.99999999999999 as a double; adding 0.000001 lifts it past 115,
                // so VBMath.Fix returns 115 instead of 114.
                value = VBMath.Fix(dValue * denominator + 1.0 / (denominator * 10000L));
            } else {
                value = VBMath.Fix(dValue * denominator - 1.0 / (denominator * 10000L));
            }
        }
        // The int cast truncates toward zero, and doubles beyond int range clamp to
        // Integer.MIN_VALUE or Integer.MAX_VALUE.
        return (int) value;
    }

    /**
     * Parses user text in the default locale's number format, so "1,5" reads as 1.5 where the
     * comma is the decimal separator. Null or empty text returns null.
     */
    public static Price displayToPrice(final String display, final IPriceFormatArgs priceArgs) {
        if (display == null || (display.isEmpty())) {
            return null;
        }

        final DecimalFormat decimalFormat = (DecimalFormat) NumberFormat.getInstance();
        // Makes parseObject return a BigDecimal, so typed digits are not rounded through a double.
        decimalFormat.setParseBigDecimal(true);
        BigDecimal bigDecimal = BigDecimal.ZERO;
        try {
            // parseObject reads a leading number and ignores any trailing text; it throws
            // ParseException only when nothing at the start parses.
            bigDecimal = (BigDecimal) decimalFormat.parseObject(display);
        } catch (ParseException ex) {
            // After a parse failure the conversion continues from zero, so bad text yields a Price
            // built from a zero display rather than null.
            Log.e(TAG, "displayToPrice(), Error: ", ex);
        }

        return displayToPrice(bigDecimal, priceArgs, AppSettings.instance.MarketData.PriceDisplay);
    }

    /**
     * Reads the display mode from the global settings at each call.
     */
    public static Price displayToPrice(final BigDecimal display, final IPriceFormatArgs priceArgs) {
        return displayToPrice(display, priceArgs, AppSettings.instance.MarketData.PriceDisplay);
    }

    /**
     * new BigDecimal ignores locale: it expects '.' as the separator and throws
     * NumberFormatException on text such as "1,5". Null or empty text returns null.
     */
    public static Price displayToPrice(final String display, final IPriceFormatArgs priceArgs, final PriceDisplayMode priceDisplay) {
        if (display == null || (display.isEmpty())) {
            return null;
        }

        return displayToPrice(new BigDecimal(display), priceArgs, priceDisplay);
    }

    /**
     * Converts a displayed number to a Price, undoing either the code's table entry or the
     * denominator rescaling that convertPriceToDisplayFormat applies.
     */
    public static Price displayToPrice(final BigDecimal dValue, final IPriceFormatArgs priceArgs, final PriceDisplayMode priceDisplay) {
        String priceCode = "";
        int denominator;
        switch (priceDisplay) {
            case Decimal:
                denominator = priceArgs.getDenominator();
                break;
            case RealDecimal:
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getRealDecimals());
                break;
            case PriceFormatAndRealDecimal:
                priceCode = priceArgs.getPriceCode();
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getRealDecimals());
                break;
            case ClearingDecimal:
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getClearingDecimals());
                break;
            case PriceFormatAndClearingDecimal:
                priceCode = priceArgs.getPriceCode();
                denominator = priceArgs.getDenominator() * (int) Math.pow(10, priceArgs.getClearingDecimals());
                break;
            default:
                priceCode = priceArgs.getPriceCode();
                denominator = priceArgs.getDenominator();
                break;
        }
        BigDecimal value = dValue;
        // When the code has an entry its result is used as is, with no denominator rescale even in
        // the Real or Clearing modes.
        if (priceCode != null && !priceCode.isEmpty() && !priceCode.equals("0")) {
            final PriceFormatter priceFormatter = displayPriceFormatters.get(priceCode.toUpperCase(Locale.US));
            if (priceFormatter != null) {
                value = priceFormatter.format(dValue);
            } else {
                // An unlisted code gets the same rescale as a plain decimal display.
                if (denominator != priceArgs.getDenominator()) {
                    value = value.multiply(BigDecimal.valueOf(denominator)).divide(new BigDecimal(priceArgs.getDenominator()), 18, RoundingMode.HALF_EVEN);
                }
            }
        } else {
            // Inverse of the rescale in convertPriceToDisplayFormat: 0.0150 * 10000 / 100 gives
            // 1.5, rounded HALF_EVEN at scale 18.
            if (denominator != priceArgs.getDenominator()) {
                value = value.multiply(BigDecimal.valueOf(denominator)).divide(new BigDecimal(priceArgs.getDenominator()), 18, RoundingMode.HALF_EVEN);
            }
        }
        return new Price(value);
    }

    /**
     * Cash value is the price times the market point value: 2.5 with a point value of 50 gives
     * 125.
     */
    public static BigDecimal convertPriceToCashValue(final Price price, final IMarketConversion market) {
        return price.getDecimalValue().multiply(market.getPointValue());
    }

    /**
     * Truncates toward zero through long before widening back to double: cash 125, point value 50
     * and denominator 4 give 10 ticks, and 130 gives 10.4, which truncates to 10.
     */
    public static double convertCashValueToTicks(final double dValue, final int denominator, final double pointValue) {
        return (long)((dValue / pointValue) * denominator);
    }

    /**
     * Inverse without truncation: 10 ticks over 4 times 50 gives 125.
     */
    public static double convertTicksToCashValue(final double dValue, final int denominator, final double pointValue) {
        return (dValue / denominator) * pointValue;
    }

    public static double convertTicksToYield(final double dValue, final int denominator, final double coupon, final double price, final double pointValue, final double accruedInterest, final int daysToReinv) {
        return 0.0d;
    }

    /**
     * Shape of the tick table entries; the denominator is a double, so int denominators widen at
     * the call.
     */
    private interface TickFormatter {
        double format(double value, double denominator);
    }

    /**
     * Shape of the price table entries, which take and return a BigDecimal without a denominator.
     */
    private interface PriceFormatter {
        BigDecimal format(BigDecimal value);
    }

    /**
     * Selects extra trimming in convertPriceToDisplayFormat: StrikePrice drops trailing fraction
     * zeros, and Price keeps the padded decimals.
     */
    public enum PriceType {
        Price,
        StrikePrice
    }

}
