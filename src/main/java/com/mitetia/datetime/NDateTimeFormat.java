/*
 * Holds static formatting constants: the standard single-letter specifiers, round-trip pattern
 * strings, zero-padded number patterns and digit limits. The private constructor keeps the class
 * from being instantiated.
 */
package com.mitetia.datetime;

public class NDateTimeFormat {

    // Single-character standard format specifiers.
    static final private char allStandardFormats[] = {
        'd', 'D', 'f', 'F', 'g', 'G',
        'm', 'M', 'o', 'O', 'r', 'R',
        's', 't', 'T', 'u', 'U', 'y', 'Y',
    };

    /**
     * The seven f's give seven fraction digits, the same count as MaxSecondsFractionDigits.
     */
    private static final String   RoundtripFormat                      = "yyyy'-'MM'-'dd'T'HH':'mm':'ss.fffffffK";

    private static final String   RoundtripDateTimeUnfixed             = "yyyy'-'MM'-'ddTHH':'mm':'ss zzz";

    // Zero-padded number patterns for widths of 1 to 7 digits.
    static
    private
    final String fixedNumberFormats[] = {
       "0",
       "00",
       "000",
       "0000",
       "00000",
       "000000",
       "0000000"
    };


    static final private int DEFAULT_ALL_DATETIMES_SIZE = 132;

    private static final int MaxSecondsFractionDigits = 7;
    private static final NTimeSpan NullOffset   = NTimeSpan.MinValue;

    /**
     * All members are static, so the class has no instance state.
     */
    private NDateTimeFormat()
    {
    }
}
