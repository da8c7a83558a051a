/*
 * Keeps one mutable long tick count that every getter derives from. DateToTicks turns calendar
 * fields into ticks, and getDatePart reverses that by peeling off 400-, 100-, 4- and 1-year
 * cycles; time-of-day getters take remainders of the tick count. The Add methods return new
 * instances, while the increment methods change this one in place. Text conversion moves between
 * ticks and Java epoch milliseconds through EpochOffsetMillis and locks each SimpleDateFormat
 * while it is used, since the static formats are shared between threads.
 */
package com.mitetia.datetime;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import static com.mitetia.datetime.NTimeSpan.TicksPerDay;
import static com.mitetia.datetime.NTimeSpan.TicksPerMillisecond;

/**
 * A date and time as in .NET DateTime: 100 ns ticks since 0001-01-01 00:00 of the proleptic
 * Gregorian calendar, with no time zone (the ticks are a wall-clock reading; now() is local
 * time). Formatting and parsing go through SimpleDateFormat set to UTC so no zone shifts the
 * wall-clock value.
 */
public class NDateTime implements Comparable<NDateTime>, Serializable {

  /**
   * Days before each month in a common year: entry m-1 is the days before month m and entry 12 is
   * the year's length, for example entry 2 = 31 + 28 = 59.
   */
  private static final int[] DaysToMonth365 = {0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334, 365};
  /**
   * The same table for a leap year, one day larger from March on.
   */
  private static final int[] DaysToMonth366 = {0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335, 366};

  // Milliseconds from 0001-01-01 to 1970-01-01 (messages/Util.DOTNET_DATE_OFFSET).
  private static final long EpochOffsetMillis = 62135596800000L;

  public static final NDateTime MinValue = new NDateTime(0L);
  /**
   * The last tick of 9999-12-31, one tick short of the following midnight.
   */
  public static final NDateTime MaxValue = new NDateTime(DateToTicks(9999, 12, 31) + TicksPerDay - 1);

  /**
   * Changed by the increment methods, and equals, hashCode and compareTo all read it, so
   * incrementing an instance held as a map key or in a sorted set changes its position or hash.
   */
  private long mTicks;

  public NDateTime(long ticks) {
    // No range check: any long is accepted, including negative ticks.
    mTicks = ticks;
  }

  public NDateTime(int year, int month, int day) {
    // Throws IllegalArgumentException for an impossible date such as 2023-02-29.
    mTicks = DateToTicks(year, month, day);
  }

  public NDateTime(int year, int month, int day, int hour, int minute, int second) {
    this(year, month, day, hour, minute, second, 0);
  }

  public NDateTime(int year, int month, int day, int hour, int minute, int second, int millisecond) {
    // The time parts are not range-checked and roll over: hour 25 gives 01:00 on the next day.
    mTicks = DateToTicks(year, month, day) + new NTimeSpan(0, hour, minute, second, millisecond).getTicks();
  }

  public NDateTime(NDateTime other) {
    mTicks = other.mTicks;
  }

  private static boolean isLeapYear(int year) {
    // Gregorian rule: 1900 is not a leap year, 2000 is.
    return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
  }

  private static int daysInMonth(int year, int month) {
    int[] days = isLeapYear(year) ? DaysToMonth366 : DaysToMonth365;
    // Month is 1..12; for example, February 2024 gives 60 - 31 = 29.
    return days[month] - days[month - 1];
  }

  private static long DateToTicks(int year, int month, int day) {
    if (year < 1 || year > 9999 || month < 1 || month > 12 || day < 1 || day > daysInMonth(year, month))
      throw new IllegalArgumentException("Invalid date " + year + "-" + month + "-" + day);
    int[] days = isLeapYear(year) ? DaysToMonth366 : DaysToMonth365;
    long y = year - 1;
    // Worked example, 1970-01-01: y = 1969, so 1969*365 + 492 - 19 + 4 + 0 + 0 = 719162 days,
    // which is EpochOffsetMillis divided by the milliseconds in a day.
    return (y * 365 + y / 4 - y / 100 + y / 400 + days[month - 1] + day - 1) * TicksPerDay;
  }

  /** part 0 = year, 1 = month, 2 = day (as .NET GetDatePart). */
  private int getDatePart(int part) {
    int n = (int) (mTicks / TicksPerDay);
    // 146097 is the number of days in a 400-year cycle.
    int y400 = n / 146097;
    n -= y400 * 146097;
    int y100 = n / 36524;
    // The last day of a 400-year cycle (the leap day of its year 400) would give 4; clamping keeps
    // it in the fourth century.
    if (y100 == 4) y100 = 3;
    n -= y100 * 36524;
    int y4 = n / 1461;
    n -= y4 * 1461;
    int y1 = n / 365;
    // The same clamp for the leap day at the end of a 4-year group.
    if (y1 == 4) y1 = 3;
    int year = y400 * 400 + y100 * 100 + y4 * 4 + y1 + 1;
    if (part == 0) return year;
    n -= y1 * 365;
    // A leap year is the fourth year of its 4-year group, except the century year of any century
    // but the fourth one in the 400-year cycle (y4 = 24 and y100 < 3).
    int[] days = (y1 == 3 && (y4 != 24 || y100 == 3)) ? DaysToMonth366 : DaysToMonth365;
    int m = 1;
    while (n >= days[m]) m++;
    if (part == 1) return m;
    return n - days[m - 1] + 1;
  }

  public static NDateTime now() {
    long ms = System.currentTimeMillis();
    // Adds the default zone's offset at this instant, including daylight saving, so the ticks read
    // as local wall-clock time.
    return new NDateTime((ms + TimeZone.getDefault().getOffset(ms) + EpochOffsetMillis) * TicksPerMillisecond);
  }

  public static NDateTime today() {
    return now().getDate();
  }

  public long getTicks() { return mTicks; }

  public int getYear() { return getDatePart(0); }
  public int getMonth() { return getDatePart(1); }
  public int getDay() { return getDatePart(2); }
  public int getHour() { return (int) (mTicks / NTimeSpan.TicksPerHour % 24); }
  public int getMinute() { return (int) (mTicks / NTimeSpan.TicksPerMinute % 60); }
  public int getSecond() { return (int) (mTicks / NTimeSpan.TicksPerSecond % 60); }
  public int getMillisecond() { return (int) (mTicks / TicksPerMillisecond % 1000); }

  public NDateTime getDate() {
    return new NDateTime(mTicks - mTicks % TicksPerDay);
  }

  public NTimeSpan getTimeOfDay() {
    return new NTimeSpan(mTicks % TicksPerDay);
  }

  public DayOfWeek getDayOfWeek() {
    // 0001-01-01 was a Monday.
    return DayOfWeek.values()[(int) ((mTicks / TicksPerDay + 1) % 7)];
  }

  public NDateTime AddTicks(long ticks) {
    return new NDateTime(mTicks + ticks);
  }

  public NDateTime Add(NTimeSpan value) {
    return AddTicks(value.getTicks());
  }

  /** As .NET: the value is rounded to whole milliseconds. */
  private NDateTime add(double value, long millisPerUnit) {
    // Rounds half away from zero to whole milliseconds: AddMinutes(0.00001) is 0.6 ms, which
    // becomes 1 ms.
    long millis = (long) (value * millisPerUnit + (value >= 0 ? 0.5 : -0.5));
    return AddTicks(millis * TicksPerMillisecond);
  }

  public NDateTime AddMilliseconds(double value) { return add(value, 1); }
  public NDateTime AddMinutes(double value) { return add(value, 60000L); }
  public NDateTime AddHours(double value) { return add(value, 3600000L); }
  public NDateTime AddDays(double value) { return add(value, 86400000L); }

  /** The day is clipped to the length of the resulting month: Jan 31 + 1 month = Feb 28/29. */
  public NDateTime AddMonths(int months) {
    int y = getYear();
    // Zero-based month index. For March minus 5 months, i = -3, so m = 12 + (-2 % 12) = 10 and the
    // year drops by 1: October of the year before.
    int i = getMonth() - 1 + months;
    int m;
    if (i >= 0) {
      m = i % 12 + 1;
      y += i / 12;
    } else {
      m = 12 + (i + 1) % 12;
      y += (i - 11) / 12;
    }
    // A year outside 1..9999 makes DateToTicks throw.
    int d = Math.min(getDay(), daysInMonth(y, m));
    // Keeps the original time of day.
    return new NDateTime(DateToTicks(y, m, d) + mTicks % TicksPerDay);
  }

  public NDateTime AddYears(int years) {
    // Through AddMonths, Feb 29 plus one year clips to Feb 28.
    return AddMonths(years * 12);
  }

  public NTimeSpan Subtract(NDateTime value) {
    // Positive when this value is later than the argument.
    return new NTimeSpan(mTicks - value.mTicks);
  }

  public void increment(NTimeSpan value) {
    // Changes this instance in place instead of returning a new one.
    mTicks += value.getTicks();
  }

  public void incrementDays(int days) {
    // The int is promoted to long before the multiply, so large day counts do not overflow int.
    mTicks += days * TicksPerDay;
  }

  public void incrementMonths(int months) {
    mTicks = AddMonths(months).mTicks;
  }

  public void incrementYears(int years) {
    mTicks = AddMonths(years * 12).mTicks;
  }

  public boolean isBefore(NDateTime other) {
    return mTicks < other.mTicks;
  }

  @Override
  public int compareTo(NDateTime other) {
    return Long.compare(mTicks, other.mTicks);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof NDateTime && ((NDateTime) o).mTicks == mTicks;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(mTicks);
  }

  /**
   * A formatter for NDateTime values: US locale, UTC, proleptic Gregorian calendar (so dates
   * before 1582 are not shifted to the Julian calendar).
   */
  public static SimpleDateFormat createDateFormat(String pattern) {
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
    GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"), Locale.US);
    calendar.setGregorianChange(new Date(Long.MIN_VALUE));
    format.setCalendar(calendar);
    return format;
  }

  /** @throws IllegalArgumentException if the text does not match the format. */
  public static NDateTime from(String text, SimpleDateFormat format) {
    try {
      Date date;
      // SimpleDateFormat keeps its parse state in the instance, and the static formats are shared,
      // so each use locks the format.
      synchronized (format) {
        date = format.parse(text);
      }
      // A UTC parse yields epoch milliseconds that match the wall-clock fields; adding the offset
      // moves the epoch to 0001-01-01.
      return new NDateTime((date.getTime() + EpochOffsetMillis) * TicksPerMillisecond);
    } catch (ParseException e) {
      // Turns the checked ParseException into an unchecked exception, keeping the cause.
      throw new IllegalArgumentException("Cannot parse '" + text + "'", e);
    }
  }

  private static final SimpleDateFormat DateFormat = createDateFormat("yyyy-MM-dd");
  private static final SimpleDateFormat DateTimeFormat = createDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
  private static final SimpleDateFormat TimeFormat = createDateFormat("HH:mm:ss");
  private static final SimpleDateFormat ShortTimeFormat = createDateFormat("HH:mm");

  public static NDateTime fromDateString(String text) {
    return from(text, DateFormat);
  }

  public static NDateTime fromDateTimeString(String text) {
    return from(text, DateTimeFormat);
  }

  /** The time of day in the text (as toTimeString writes it) on the given date. */
  public static NDateTime fromTimeString(NDateTime date, String text) {
    // The parsed time lands on 1970-01-01, so only its time of day is kept. For example,
    // "09:30:00" adds 9.5 hours to the date's midnight.
    return date.getDate().AddTicks(from(text, TimeFormat).getTimeOfDay().getTicks());
  }

  public String toString(SimpleDateFormat format) {
    // Integer division drops any ticks below a millisecond.
    Date date = new Date(mTicks / TicksPerMillisecond - EpochOffsetMillis);
    synchronized (format) {
      return format.format(date);
    }
  }

  public String toString(String pattern) {
    // Builds a new formatter on each call.
    return toString(createDateFormat(pattern));
  }

  public String toDateString() { return toString(DateFormat); }
  public String toDateTimeString() { return toString(DateTimeFormat); }
  public String toTimeString() { return toString(TimeFormat); }
  public String toShortTimeString() { return toString(ShortTimeFormat); }

  @Override
  public String toString() {
    // For example, MinValue prints as "0001-01-01 00:00:00.000".
    return toDateTimeString();
  }
}
