/*
 * Three date-time kinds, each with a fixed integer code; a static map filled once at class load
 * lets get turn a code back into its constant.
 */
package com.mitetia.datetime;

import java.util.HashMap;
import java.util.Map;

public enum DateTimeKind {
  Unspecified   (0),
  Utc           (1),
  Local         (2);

  private static Map<Integer,DateTimeKind> map = new HashMap<Integer,DateTimeKind>();

  static {
    for (DateTimeKind value : DateTimeKind.values()) {
      map.put(value.getValue(), value);
    }
  }

  private final int value;

  DateTimeKind(int value) {
    this.value = value;
  }

  public int getValue() { return this.value; }
  /**
   * Codes other than 0, 1 or 2 return null instead of throwing.
   */
  public static DateTimeKind get(int value) { return map.get(value); }

  @Override
  public String toString() {
    return this.name();
  }
}
