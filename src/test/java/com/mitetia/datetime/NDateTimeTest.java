/*
 * Exercises NDateTime, a date-time counted in 100-nanosecond ticks from year one, through its
 * field getters, calendar arithmetic, text formats and clock readings. Tests that depend on the
 * default time zone set it first and restore the saved zone in a finally block, so later tests see
 * the original zone.
 */
package com.mitetia.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;

public class NDateTimeTest {

    @Test
    public void ticksCountFromYearOneLikeDotNet() {
        // The epoch is 719,162 days after year one, and at 864,000,000,000 ticks per day that
        // gives this count.
        assertEquals(621355968000000000L, new NDateTime(1970, 1, 1).getTicks());
        // 10000-01-01 is 3,652,059 days after year one, so MaxValue sits one tick before it, on
        // the last tick of 9999-12-31.
        assertEquals(3155378975999999999L, NDateTime.MaxValue.getTicks());
        NDateTime t = new NDateTime(2024, 2, 29, 13, 45, 30, 123);
        assertEquals(2024, t.getYear());
        assertEquals(2, t.getMonth());
        assertEquals(29, t.getDay());
        assertEquals(13, t.getHour());
        assertEquals(45, t.getMinute());
        assertEquals(30, t.getSecond());
        assertEquals(123, t.getMillisecond());
        assertEquals(DayOfWeek.Thursday, t.getDayOfWeek());
        // MinValue is 0001-01-01, a Monday in the proleptic Gregorian calendar.
        assertEquals(DayOfWeek.Monday, NDateTime.MinValue.getDayOfWeek());
        assertEquals(new NDateTime(2024, 2, 29), t.getDate());
        // Adding the time of day back onto the midnight from getDate must rebuild t exactly, so
        // getDate drops only the time part.
        assertEquals(t, t.getDate().Add(t.getTimeOfDay()));
        // 2024 is a leap year, so the span to the next New Year is 366 whole days.
        assertEquals(366.0, new NDateTime(2025, 1, 1).Subtract(new NDateTime(2024, 1, 1)).getTotalDays(), 0);
        // last day of a 400-year cycle and of a century year that is not leap
        assertEquals(12, new NDateTime(2000, 12, 31).getMonth());
        assertEquals(31, new NDateTime(2000, 12, 31).getDay());
        // 1900 is a century year that is not leap, so Feb 28 plus one day is Mar 1.
        assertEquals(1, new NDateTime(1900, 2, 28).AddDays(1).getDay());
    }

    @Test
    public void addMonthsClipsToMonthEndAndFractionsRoundToMilliseconds() {
        NDateTime jan31 = new NDateTime(2024, 1, 31, 10, 0, 0);
        // Jan 31 plus one month has no Jan-31 match in February, so the day clips to 29 in leap
        // 2024.
        assertEquals(new NDateTime(2024, 2, 29, 10, 0, 0), jan31.AddMonths(1));
        // Going back 11 months lands in February 2023, which clips to the 28th.
        assertEquals(new NDateTime(2023, 2, 28, 10, 0, 0), jan31.AddMonths(-11));
        assertEquals(new NDateTime(2023, 12, 31, 10, 0, 0), jan31.AddMonths(-1));
        // Feb 29 plus a year clips to Feb 28 in non-leap 2025.
        assertEquals(new NDateTime(2025, 2, 28), new NDateTime(2024, 2, 29).AddYears(1));
        // Half a day is exactly 12:00, and -0.6 ms rounds to a whole -1 ms, giving 11:59:59.999.
        assertEquals(new NDateTime(2024, 1, 1, 11, 59, 59, 999), new NDateTime(2024, 1, 1).AddDays(0.5).AddMilliseconds(-0.6));

        NDateTime bar = new NDateTime(jan31);
        // incrementMonths and incrementDays change the object in place: Jan 31 becomes Feb 29,
        // then Mar 1.
        bar.incrementMonths(1);
        bar.incrementDays(1);
        assertEquals(new NDateTime(2024, 3, 1, 10, 0, 0), bar);
        assertEquals(new NDateTime(2024, 1, 31, 10, 0, 0), jan31); // the copy was mutated, not the original
        assertTrue(jan31.isBefore(bar));
    }

    @Test
    public void textFormsRoundTripWithoutZoneShift() {
        TimeZone saved = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            NDateTime t = new NDateTime(2024, 3, 10, 2, 30, 15, 250); // inside New York's DST gap
            // 02:30 does not exist in New York that night, so this only passes if formatting never
            // goes through the default zone.
            assertEquals("2024-03-10 02:30:15.250", t.toDateTimeString());
            assertEquals(t, NDateTime.fromDateTimeString(t.toString()));
            assertEquals(t.getDate(), NDateTime.fromDateString(t.toDateString()));
            // The time string carries no milliseconds, and fromTimeString takes its date from the
            // first argument, so the result is t less its 250 ms.
            assertEquals(t.AddMilliseconds(-250), NDateTime.fromTimeString(t, t.toTimeString()));
            assertEquals("0001-01-01", NDateTime.MinValue.toDateString());
            assertEquals("10 Mar 2024 2:30 AM", t.toString("d MMM yyyy h:mm a"));
            // The pattern has no day, so parsing falls on the 1st of the month.
            assertEquals(new NDateTime(2024, 3, 1), NDateTime.from("Mar24", NDateTime.createDateFormat("MMMyy")));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void unparsableTextThrowsIllegalArgument() {
        // A slash-separated day-first date does not match the date format, and the parse failure
        // surfaces as IllegalArgumentException.
        NDateTime.fromDateString("10/03/2024");
    }

    @Test
    public void nowIsLocalWallClockTime() {
        TimeZone saved = TimeZone.getDefault();
        // At UTC+14 the local day and hour differ from UTC for most of the day, so a now() based
        // on UTC would fail the checks below.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati")); // UTC+14
        try {
            Calendar local = Calendar.getInstance();
            NDateTime now = NDateTime.now();
            assertEquals(local.get(Calendar.DAY_OF_MONTH), now.getDay());
            assertEquals(local.get(Calendar.HOUR_OF_DAY), now.getHour());
            assertFalse(now.isBefore(NDateTime.today()));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
