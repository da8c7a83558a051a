/*
 * An immutable signed tick count with derived totals and a day.hh:mm:ss.fffffff text form.
 * NDateTime takes its tick constants from here and adds or subtracts these spans.
 */
package com.mitetia.datetime;

import java.io.Serializable;

/**
 * A time interval in 100 ns ticks, as .NET TimeSpan.
 */
public class NTimeSpan implements Comparable<NTimeSpan>, Serializable {

  public static final long TicksPerMillisecond = 10000L;
  public static final long TicksPerSecond = TicksPerMillisecond * 1000;
  public static final long TicksPerMinute = TicksPerSecond * 60;
  public static final long TicksPerHour = TicksPerMinute * 60;
  /**
   * 864,000,000,000 ticks per day.
   */
  public static final long TicksPerDay = TicksPerHour * 24;

  public static final NTimeSpan Zero = new NTimeSpan(0);
  public static final NTimeSpan MinValue = new NTimeSpan(Long.MIN_VALUE);

  public final long _ticks;

  public NTimeSpan(long ticks) {
    _ticks = ticks;
  }

  public NTimeSpan(int hours, int minutes, int seconds) {
    this(0, hours, minutes, seconds, 0);
  }

  public NTimeSpan(int days, int hours, int minutes, int seconds) {
    this(days, hours, minutes, seconds, 0);
  }

  public NTimeSpan(int days, int hours, int minutes, int seconds, int milliseconds) {
    // Parts are not range-checked and may be negative. For example, (0, 1, 30, 0, 0) gives 5400 s,
    // which is 54,000,000,000 ticks.
    this((((long) days * 86400 + (long) hours * 3600 + (long) minutes * 60 + seconds) * 1000 + milliseconds) * TicksPerMillisecond);
  }

  public static NTimeSpan fromMilliseconds(long milliseconds) {
    return new NTimeSpan(milliseconds * TicksPerMillisecond);
  }

  public long getTicks() { return _ticks; }

  /**
   * The totals are fractional: 36 hours gives 1.5 days.
   */
  public double getTotalDays() { return (double) _ticks / TicksPerDay; }
  public double getTotalMinutes() { return (double) _ticks / TicksPerMinute; }
  public double getTotalSeconds() { return (double) _ticks / TicksPerSecond; }
  public double getTotalMilliseconds() { return (double) _ticks / TicksPerMillisecond; }

  @Override
  public int compareTo(NTimeSpan other) {
    return Long.compare(_ticks, other._ticks);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof NTimeSpan && ((NTimeSpan) o)._ticks == _ticks;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(_ticks);
  }

  @Override
  public String toString() {
    long t = Math.abs(_ticks);
    // For example, 90 minutes prints as "0.01:30:00.0000000", and the last field is the remaining
    // ticks below a second.
    return String.format("%s%d.%02d:%02d:%02d.%07d", _ticks < 0 ? "-" : "", t / TicksPerDay, t / TicksPerHour % 24,
        t / TicksPerMinute % 60, t / TicksPerSecond % 60, t % TicksPerSecond);
  }
}
