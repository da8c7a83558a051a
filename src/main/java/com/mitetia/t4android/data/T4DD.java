/*
 * Defines the table and column names for the local SQLite cache that T4DbHelper creates, together
 * with shared date formats. Extending BaseColumns also brings in the standard _ID and _COUNT
 * column names.
 */
package com.mitetia.t4android.data;

import android.provider.BaseColumns;

import com.mitetia.datetime.NDateTime;

import java.text.SimpleDateFormat;

public interface T4DD extends BaseColumns
{
    /**
     * Shared formats built with the year-month-day pattern, one for dates only and one that adds
     * hours, minutes and seconds.
     */
    SimpleDateFormat DefaultDateFormat = NDateTime.createDateFormat("yyyy-MM-dd");
    SimpleDateFormat DefaultDateTimeFormat = NDateTime.createDateFormat("yyyy-MM-dd HH:mm:ss");

    // Properties table.
    String TABLE_PROPERTIES = "properties";
    /**
     * The name column is the table's primary key, so each name holds one value.
     */
    String COL_PROPERTIES_NAME = "name";
    String COL_PROPERTIES_VALUE = "value";

    // Account table.
    String TABLE_ACCOUNT = "account";

    // Exchange table.
    String TABLE_EXCHANGE = "exchange";
    /**
     * Primary key of the exchange table, and also the first half of the contract table's key.
     */
    String COL_EXCHANGE_EXCHANGEID = "exchangeID";
    String COL_EXCHANGE_DESCRIPTION = "description";
    String COL_EXCHANGE_DISABLED = "disabled";
    String COL_EXCHANGE_CONTRACTTYPE = "contractType";
    String COL_EXCHANGE_HASPERMISSION = "hasPermission";
    String COL_EXCHANGE_HASCHARTPERMISSION = "hasChartPermission";
    String COL_EXCHANGE_UDS = "uds";
    String COL_EXCHANGE_MARKETTYPES = "marketTypes";
    String COL_EXCHANGE_CLEARINGEXCHANGE = "clearingExchange";


    // Contract table.
    String TABLE_CONTRACT = "contract";
    /**
     * Contracts are keyed on the pair of exchangeID and contractID, so the same contract ID can
     * appear under different exchanges.
     */
    String COL_CONTRACT_EXCHANGEID = "exchangeID";
    String COL_CONTRACT_CONTRACTID = "contractID";
    String COL_CONTRACT_CONTRACTTYPE = "contractType";
    String COL_CONTRACT_DESCRIPTION = "description";
    String COL_CONTRACT_DISABLED = "disabled";
    String COL_CONTRACT_MSGVERSION = "msgVersion";
    /**
     * Holds the contract's raw bytes; msgVersion is stored beside them.
     */
    String COL_CONTRACT_MSGBYTES = "msgBytes";
}
