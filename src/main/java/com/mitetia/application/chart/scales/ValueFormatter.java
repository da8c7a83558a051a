/*
 * Turns chart values into label text using a ValueScale's Config: with abbreviated units and zero
 * decimals it divides by a power of 1000 and appends K or M, otherwise it prints the configured
 * number of decimals.
 */
package com.mitetia.application.chart.scales;

import java.text.DecimalFormat;

// Apply formatting that is appropriate for the charted values
public class ValueFormatter {
    private static final DecimalFormat mAbbrevFmt = new DecimalFormat("#,##0");
    private static final DecimalFormat mAbbrevFmt2 = new DecimalFormat("#,##0.0");

    /** Format a price or volume value */
    public static String formatValue(ValueScale valueScale, double value) {
        if (valueScale.Config.AbbreviatedUnits && valueScale.Config.DisplayDecimals == 0) {
            if (value == 0) {
                return "0";
            }
            String[] suffixes = new String[] { "", "K", "M" };
            double[] key_values = new double[] { 0, 1000, 1000000 };
            // Counts the powers of 1000 in the magnitude, capped at M: 2,500,000 gives a scale of
            // about 2.13, so i = 2.
            double scale = Math.log10(Math.abs(value))/Math.log10(1000);
            int i = Math.min(key_values.length-1, (int)scale);
            // One decimal is kept only when the scale interval is finer than the unit and the
            // value is not a whole unit, so with an interval of 100, 1500 prints 1.5K and 2000
            // prints 2K.
            if (i > 0 && valueScale.getScaleInterval() < key_values[i]
                    && (value % key_values[i] != 0)) {
                return mAbbrevFmt2.format(value/Math.pow(1000, i)) + suffixes[i];
            }
            return mAbbrevFmt.format(value / Math.pow(1000, i)) + suffixes[i];
        } else {
            return String.format("%." + valueScale.Config.DisplayDecimals + "f", value);
        }
    }
}
