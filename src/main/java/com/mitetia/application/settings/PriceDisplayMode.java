/*
 * Defines six price display modes, each pairing a fixed integer code with localization keys for a
 * label and a summary. A lookup table is built once when the enum is initialized. get uses it to
 * turn a stored code back into a mode, and getValue gives the code for a mode.
 */
package com.mitetia.application.settings;

import com.mitetia.application.configuration.IEnum;

import java.util.HashMap;
import java.util.Map;

public enum PriceDisplayMode implements IEnum {
  @com.mitetia.application.configuration.Summary("prefs_pricedisplaymode_decimal_summary")
  Decimal(1, "prefs_pricedisplaymode_decimal",  "prefs_pricedisplaymode_decimal_summary"),
  @com.mitetia.application.configuration.Summary("prefs_pricedisplaymode_realdecimal_summary")
  RealDecimal(2,  "prefs_pricedisplaymode_realdecimal", "prefs_pricedisplaymode_realdecimal_summary"),
  @com.mitetia.application.configuration.Summary("prefs_pricedisplaymode_clearingdecimal_summary")
  ClearingDecimal(3,  "prefs_pricedisplaymode_clearingdecimal", "prefs_pricedisplaymode_clearingdecimal_summary"),
  @com.mitetia.application.configuration.Summary("prefs_pricedisplaymode_priceformatanddecimal_summary")
  PriceFormatAndDecimal(4,  "prefs_pricedisplaymode_priceformatanddecimal", "prefs_pricedisplaymode_priceformatanddecimal_summary"),
  @com.mitetia.application.configuration.Summary("prefs_pricedisplaymode_priceformatandrealdecimal_summary")
  PriceFormatAndRealDecimal(5, "prefs_pricedisplaymode_priceformatandrealdecimal", "prefs_pricedisplaymode_priceformatandrealdecimal_summary"),
  @com.mitetia.application.configuration.Summary("prefs_pricedisplaymode_priceformatandclearingdecimal_summary")
  PriceFormatAndClearingDecimal(6, "prefs_pricedisplaymode_priceformatandclearingdecimal", "prefs_pricedisplaymode_priceformatandclearingdecimal_summary");

  /**
   * Filled only by the static block below, from values(). Codes 1 through 6 are all distinct, so
   * no entry overwrites another.
   */
  private static Map<Integer, PriceDisplayMode> map = new HashMap<Integer, PriceDisplayMode>();
  private final int value;
  private final String descr_loc;
  private final String summary_loc;

  static {
      for (PriceDisplayMode mode : PriceDisplayMode.values()) {
          map.put(mode.getValue(), mode);
      }
  }

  PriceDisplayMode(int value, String descr_loc, String summary_loc) {
      this.value = value;
      this.descr_loc = descr_loc;
      this.summary_loc = summary_loc;
  }

  @Override
  public int getValue() { return value; }

  @Override
  public String getDescription() {
      // The key is resolved through Resource.localizeString on each call rather than stored as
      // text, so the result is whatever that lookup returns at call time.
      return com.mitetia.Resource.localizeString(descr_loc);
  }

  public String getSummary() {
      return com.mitetia.Resource.localizeString(summary_loc);
  }

  public static PriceDisplayMode get(int value) {
      // HashMap.get returns null for a code with no constant, such as 0 or 7, so callers must
      // handle a null result.
      return map.get(value);
  }

}
