/*
 * Single-bit constants for LadderRowData.Flags, so several markers can be combined with OR on one
 * row; compareRows masks History out when checking for price changes.
 */
package com.mitetia.application.contract.ladder;

public class PriceFlags
{
    public static final int None = 0;
    public static final int LastTradePrice = 1;
    public static final int SettlementPrice = LastTradePrice << 1;
    public static final int HighPrice = LastTradePrice << 2;
    public static final int LowPrice = LastTradePrice << 3;
    public static final int AvgOpenPriceLong = LastTradePrice << 4;
    public static final int AvgOpenPriceShort = LastTradePrice << 5;
    public static final int History = LastTradePrice << 6;

    private PriceFlags() { }
}
