package com.mitetia.datetime;

/**
 * Days of the week numbered as in .NET: Sunday = 0 .. Saturday = 6.
 */
public enum DayOfWeek {
  Sunday,
  Monday,
  Tuesday,
  Wednesday,
  Thursday,
  Friday,
  Saturday;

  public int getValue() { return ordinal(); }
}
