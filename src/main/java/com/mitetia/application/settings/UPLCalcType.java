/*
 * Lists the two UPLCalcType choices, Trade (code 0) and BidOffer (code 1), each holding a
 * localization key for its label and annotated with a summary key. get maps a stored code back to
 * a constant through a table filled at class initialization.
 */
package com.mitetia.application.settings;

import com.mitetia.application.configuration.IEnum;
import com.mitetia.application.configuration.Summary;

import java.util.HashMap;
import java.util.Map;

public enum UPLCalcType implements IEnum {
  @Summary("uplcacltype_trade_summary")
  Trade(0, "prefs_account_uplcacltype_trade"),
  @Summary("uplcacltype_bidoffer_summary")
  BidOffer(1, "prefs_account_uplcacltype_bidoffer");

  private static Map<Integer, UPLCalcType> map = new HashMap<Integer, UPLCalcType>();
  private final int value;
  private final String descr_loc;

  static {
      for (UPLCalcType type : UPLCalcType.values()) {
          map.put(type.getValue(), type);
      }
  }

  UPLCalcType(int value, String descr_loc) {
      this.value = value;
      this.descr_loc = descr_loc;
  }

  @Override
  public int getValue() { return value; }

  @Override
  public String getDescription() {
      return com.mitetia.Resource.localizeString(descr_loc);
  }

  public static UPLCalcType get(int value) {
      // Any code other than 0 or 1 gives null.
      return map.get(value);
  }
}
