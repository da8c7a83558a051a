/*
 * Reads and refreshes a per-contract SQLite cache of market definitions kept in the app's private
 * storage. downloadMarketCacheFile fetches a zipped database from the server type's URLs into a
 * temp file and renames it over the cache file. Each read method then opens that file read-only,
 * queries the Market, LegMarket and Properties tables, and closes it before returning. Stored
 * message blobs are decoded through ClientMarketBuilder into MsgMarketDetails, and the private
 * getMarket and getDetailMarket resolve spread legs and underlying markets over the same open
 * connection before a Market is built. Readers open the file outside their try blocks, so the
 * cache file should exist before any reader is called.
 */
package com.mitetia.api;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;
import android.util.Pair;

import com.mitetia.connection.ServerType;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.messages.MsgMarketDetails;
import com.mitetia.t4android.T4Application;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Holds only the server type and contract and keeps no database handle, so every public call opens
 * and closes its own connection.
 */
public class MarketCacheFile {

    /**
     * Public yyyy-MM-dd format. SimpleDateFormat is not thread-safe, so concurrent users of this
     * shared static instance must coordinate.
     */
    public static final SimpleDateFormat DefaultDateFormat
            = NDateTime.createDateFormat("yyyy-MM-dd");

    /**
     * Parses the CreateDateTime property in getFileDateTime. As a shared SimpleDateFormat it has
     * the same thread-safety limit as DefaultDateFormat.
     */
    public static final SimpleDateFormat DefaultDateTimeFormat
            = NDateTime.createDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    private static final String TAG = "MarketCacheFile";

    /**
     * Names the private directory the cache lives in and supplies the list of download base URLs.
     */
    private final ServerType mServerType;
    /**
     * Supplies the IDs that make up the file names and download URLs. Legs and underlyings read
     * from the Market table also take their exchange and contract details from it.
     */
    private final Contract mContract;

    /**
     * Names of rows in the Properties table, written by saveProperty and read by getProperty.
     */
    private final static String PROPERTY_CONTRACTID = "ContractID";
    private final static String PROPERTY_CREATEDATETIME = "CreateDateTime";
    private final static String PROPERTY_EXCHANGEID = "ExchangeID";
    private final static String PROPERTY_MAXLASTCLIENTUPDATETIME = "MaxLastClientUpdateTime";

    // METHODS

    public MarketCacheFile(ServerType serverType, Contract contract) {
        mServerType = serverType;
        mContract = contract;
    }

    public Contract getContract() {
        return mContract;
    }

    /**
     * True only when the cache file is on disk. It says nothing about whether the tables are
     * complete or current; getFileDateTime reads the stored creation time.
     */
    public boolean getExists() {
        return getLocalCacheFile().exists();
    }

    /**
     * Builds <exchangeID>-<safe contractID>v2.db inside a private directory named after the server
     * type, so each server type keeps separate caches. getDir creates that directory when it is
     * missing.
     */
    private File getLocalCacheFile() {
        Context context = T4Application.getContext();
        File cacheFile
                = new File(context.getDir(mServerType.name(), Context.MODE_PRIVATE),
                mContract.getExchangeID() + "-"
                        + Contract.contractIDToSafe(mContract.getContractID())
                        + "v2.db");
        return cacheFile;
    }

    /**
     * Uses the same directory and name as the cache file plus .tmp. The download can then be
     * written to the side and renamed into place within one directory.
     */
    private File getLocalCacheFileTemp() {
        Context context = T4Application.getContext();
        File cacheFileTemp
                = new File(context.getDir(mServerType.name(), Context.MODE_PRIVATE),
                mContract.getExchangeID() + "-"
                        + Contract.contractIDToSafe(mContract.getContractID())
                        + "v2.db.tmp");
        return cacheFileTemp;
    }

    /**
     * Reads CreateDateTime from Properties and parses it with DefaultDateTimeFormat. This opens
     * the database, so the file must already exist.
     */
    public NDateTime getFileDateTime() {
        return NDateTime.from(getProperty(PROPERTY_CREATEDATETIME), DefaultDateTimeFormat);
    }

    /**
     * Builds every market in the cache in StrategyType then SortIDX order, resolving legs and
     * underlyings as it goes. If an exception occurs part way, the loop stops and the markets
     * built so far are returned.
     */
    public List<Market> getMarketList() {
        List<Market> list = new ArrayList<Market>();
        String dbPath = getLocalCacheFile().getAbsolutePath();
        // openDatabase is called before the try, so a missing or unreadable file throws to the
        // caller instead of being logged. The same holds in every reader below.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = null;
        try {

            // Outright markets built so far in this loop, keyed by MarketID, so later spreads can
            // copy leg data from them without another query.
            HashMap hmMarket = new HashMap<String, Market>();
            // Resolved legs keyed by (MarketID, is calendar spread). The flag keeps a leg copied
            // from an outright apart from the same ID read from LegMarket for a calendar spread.
            HashMap hmLeg = new HashMap<Pair<String, Boolean>, LegMarket>();
            cursor = db.rawQuery("SELECT"
                    + "   ExchangeID,"
                    + "   ContractID,"
                    + "   MarketID,"
                    + "   Description,"
                    + "   ExpiryDate,"
                    + "   ContractType,"
                    + "   StrategyType,"
                    + "   MsgVer,"
                    + "   MsgBytes"
                    + " FROM Market"
                    + " ORDER BY StrategyType, SortIDX;", null);

            // One builder serves every row. Each of its fields is overwritten before
            // createMsgMarketDetails, so no value from a previous row carries into the next.
            ClientMarketBuilder cmb = new ClientMarketBuilder();

            while (cursor.moveToNext()) {
                cmb.ExchangeID = cursor.getString(0);
                cmb.ContractID = cursor.getString(1);
                cmb.MarketID = cursor.getString(2);
                cmb.Description = cursor.getString(3);
                cmb.ExpiryDate = cursor.getInt(4);
                cmb.ContractType = ContractType.get(cursor.getInt(5));
                cmb.StrategyType = StrategyType.get(cursor.getInt(6));
                MsgMarketDetails msgMarketDetails
                        = cmb.createMsgMarketDetails(cursor.getBlob(8));

                List<LegMarket> listLegMarkets = null;
                // Create leg markets
                if (msgMarketDetails.Legs.size() > 0) {
                    listLegMarkets = new ArrayList<LegMarket>();
                    for (MsgMarketDetails.LegItem legItem : msgMarketDetails.Legs) {
                        Cursor cursorLeg = null;
                        // Example: a non-calendar spread with leg X gives key (X, false), while a
                        // calendar spread with the same leg gives (X, true). Each key is resolved
                        // once and then shared by later spreads with that key.
                        Pair pLeg = Pair.create(legItem.MarketID,
                                msgMarketDetails.StrategyType_2.equals(StrategyType.RTCalendarSpread));
                        if (!hmLeg.containsKey(pLeg)) {
                            // An outright is reused only for non-calendar spreads, and only if it
                            // was read earlier in this loop. Rows arrive by StrategyType, so this
                            // depends on the outright's StrategyType sorting before the spread's.
                            if (!msgMarketDetails.StrategyType_2.equals(StrategyType.RTCalendarSpread)
                                    && hmMarket.containsKey(legItem.MarketID)) {

                                // Leg fields are copied from the already-built Market, so its
                                // contract's exchange and descriptions are used rather than
                                // mContract's.
                                Market market = (Market) hmMarket.get(legItem.MarketID);
                                LegMarket legMarket = new LegMarket();
                                legMarket.ExchangeID = market.getExchangeID();
                                legMarket.ContractID = market.getContractID();
                                legMarket.MarketID = legItem.MarketID;
                                legMarket.IsRTS = false;
                                legMarket.ExchangeDescription = market.contract.Exchange_2.getDescription();
                                legMarket.ContractDescription = market.contract.getDescription();
                                legMarket.ExpiryDate = market.getExpiryDate();
                                legMarket.Details = market.getDetails();
                                legMarket.ContractType_2 = market.getContractType();
                                legMarket.StrategyType_2 = market.getStrategyType();
                                legMarket.Numerator = market.getNumerator();
                                legMarket.Denominator = market.getDenominator();
                                legMarket.PriceCode = market.getPriceCode();
                                legMarket.VTT = market.getVTTSpec();
                                legMarket.TickValue = market.getTickValue();
                                legMarket.RealDecimals = market.Msg.RealDecimals;
                                legMarket.ClearingDecimals = market.Msg.ClearingDecimals;
                                legMarket.MinCabPrice = market.Msg.MinCabPrice;
                                listLegMarkets.add(legMarket);
                                hmLeg.put(pLeg, legMarket);
                                // Skips the add at the end of the loop body, which serves only
                                // legs already in hmLeg.
                                continue;
                            } else {
                                // Calendar spread legs, and other legs not yet seen as outrights,
                                // are read from the LegMarket table only. Unlike the private
                                // getMarket, this path never looks in the Market table.
                                cursorLeg = db.rawQuery("SELECT"
                                        + " MsgVer,"
                                        + " MsgBytes"
                                        + " FROM LegMarket"
                                        + " WHERE MarketID = ?;", new String[]{legItem.MarketID});
                                try {
                                    if (cursorLeg.moveToNext()) {
                                        byte[] msg = cursorLeg.getBlob(1);
                                        LegMarket legMarket = LegMarket.create(legItem.MarketID, msg);
                                        listLegMarkets.add(legMarket);
                                        hmLeg.put(pLeg, legMarket);

                                    } else {
                                        Log.e(TAG, "getMarketList(), Error leg market '"
                                                + legItem.MarketID
                                                + "' not found in db for market '"
                                                + msgMarketDetails.MarketID + "'");
                                        // A missing leg is kept as a null entry, so the list still
                                        // has one element per leg item. Nothing is cached for it,
                                        // so the next spread with that leg queries again.
                                        listLegMarkets.add((LegMarket) null);
                                    }
                                } catch (Exception ex) {
                                    Log.e(TAG, "getMarketList(), Error.", ex);
                                    // A failure while creating the leg is handled the same way:
                                    // the null placeholder is kept and the outer loop carries on.
                                    listLegMarkets.add((LegMarket) null);
                                } finally {
                                    if (cursorLeg != null) cursorLeg.close();
                                }
                                continue;
                            }
                        }

                        // Reached only on a cache hit. The same LegMarket object is shared by
                        // every spread with that key.
                        listLegMarkets.add((LegMarket) hmLeg.get(pLeg));
                    }
                }

                Market market;
                LegMarket underlyingMarket = null;

                // A null or empty UnderlyingMarketID means no underlying. Otherwise the ID is
                // resolved through getDetailMarket, which also follows that market's own
                // underlying.
                if (msgMarketDetails.UnderlyingMarketID != null) {
                    if (msgMarketDetails.UnderlyingMarketID.length() > 0) {
                        underlyingMarket = getDetailMarket(msgMarketDetails.UnderlyingMarketID, db);
                    }
                }

                // toArray keeps any null placeholders in leg order.
                if (listLegMarkets != null) {
                    market = new Market(msgMarketDetails, mContract,
                            listLegMarkets.toArray(new LegMarket[listLegMarkets.size()])
                            , underlyingMarket);
                } else {
                    market = new Market(msgMarketDetails, mContract
                            , new LegMarket[0]
                            , underlyingMarket);
                }

                list.add(market);

                // Only markets with StrategyType None enter hmMarket, so spreads are never reused
                // as legs.
                if (market.getStrategyType().equals(StrategyType.None)) {
                    hmMarket.put(market.getMarketID(), market);
                }
            }
        } catch (Exception ex) {
            Log.e(TAG, "getMarketList(), Error.", ex);
        } finally {
            if (cursor != null) cursor.close();
            // Runs on every path, including after an exception, so the call leaves no connection
            // open.
            db.close();
        }

        return list;
    }

    /**
     * Lists live markets for a picker. With no group, every market is listed. A group with
     * ExpiryDate above zero filters by strategy and expiry, and a group with ExpiryDate zero
     * filters by strategy only, matching the groups made by getMarketPickerGroups.
     */
    public List<MarketPickerMarket> getMarketPickerList(MarketPickerGroup group, NDateTime serverTime) {

        long startTime = System.nanoTime();
        List<MarketPickerMarket> list = new ArrayList<MarketPickerMarket>();
        String dbPath = getLocalCacheFile().getAbsolutePath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = null;
        // With no contract the base description is empty, and replacing the empty string with
        // itself leaves each description unchanged.
        String contractBaseDesc = mContract != null ? mContract.getBaseDescription() : "";
        try {
            if (group == null) {
                // LastTradingDate >= the server date, passed as yyyy-MM-dd text, hides expired
                // markets. The comparison relies on the column being stored in that same sortable
                // form.
                cursor = db.rawQuery("SELECT"
                        + "    MarketID,"
                        + "    Description,"
                        + "    ExpiryDate,"
                        + "    ContractType,"
                        + "    StrategyType"
                        + " FROM Market"
                        + " WHERE LastTradingDate >= ?"
                        + " ORDER BY StrategyType, SortIDX;"
                        , new String[]{serverTime.toString("yyyy-MM-dd")});
            } else {
                // Among groups from getMarketPickerGroups, only the StrategyType 0 option groups
                // take ExpiryDate from the data. All others carry zero and use the branch below.
                if (group.ExpiryDate > 0) {
                    cursor = db.rawQuery("SELECT"
                            + "    MarketID,"
                            + "    Description,"
                            + "    ExpiryDate,"
                            + "    ContractType,"
                            + "    StrategyType"
                            + " FROM Market"
                            + " WHERE StrategyType = ?"
                            + "   AND ExpiryDate = ?"
                            + "   AND LastTradingDate >= ?"
                            + " ORDER BY StrategyType, SortIDX;"
                            , new String[]{Integer.toString(group.strategyType.getValue())
                            , Integer.toString(group.ExpiryDate)
                            , serverTime.toString("yyyy-MM-dd")});
                } else {
                    cursor = db.rawQuery("SELECT"
                                    + "    MarketID,"
                                    + "    Description,"
                                    + "    ExpiryDate,"
                                    + "    ContractType,"
                                    + "    StrategyType"
                                    + " FROM Market"
                                    + " WHERE StrategyType = ?"
                                    + "   AND LastTradingDate >= ?"
                                    + " ORDER BY StrategyType, SortIDX;"
                            , new String[]{Integer.toString(group.strategyType.getValue())
                            , serverTime.toString("yyyy-MM-dd")});
                }
            }

            while (cursor.moveToNext()) {
                // The contract's base description is removed wherever it occurs in the
                // description. For example, with base description 'Corn ' the text 'Corn Mar'
                // becomes 'Mar'.
                list.add(
                        new MarketPickerMarket(
                                cursor.getString(0)
                                , cursor.getString(1).replace(contractBaseDesc, "")
                                , cursor.getInt(2)
                                , ContractType.get(cursor.getInt(3))
                                , StrategyType.get(cursor.getInt(4)))
                );

            }
        } catch (Exception ex) {
            Log.e(TAG, "getMarketPickerList(), Error.", ex);
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        // Elapsed nanoseconds divided by 1,000,000 gives whole milliseconds, so 12,700,000 ns is
        // logged as 12 ms.
        long processTime = System.nanoTime() - startTime;

        Log.d(TAG, String.format("MarketPickerMarket(), [%s, %s], Market picker list created in %d ms."
                , mContract.getExchangeID()
                , mContract.getContractID()
                , processTime / 1000000));

        return list;
    }

    /**
     * Counts live markets for picker grouping. For options, StrategyType 0 is split by expiry and
     * every other strategy is grouped with ExpiryDate 0. Other contract types are grouped by
     * strategy only.
     */
    public List<MarketPickerGroup> getMarketPickerGroups(ContractType contractType, NDateTime serverDateTime) {
        long startTime = System.nanoTime();
        List<MarketPickerGroup> list = new ArrayList<MarketPickerGroup>();
        String dbPath = getLocalCacheFile().getAbsolutePath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = null;
        try {
            // Example for an option: StrategyType 0 markets on two expiries plus four markets of
            // strategy s give rows (0, first expiry, n), (0, second expiry, m) and (s, 0, 4),
            // ordered by strategy then expiry. The server date is bound twice, once for each UNION
            // branch.
            cursor = contractType.equals(ContractType.Option)
                    ? db.rawQuery(
                    "SELECT StrategyType, ExpiryDate, MarketCount FROM ("
                            + "     SELECT 0 as StrategyType, ExpiryDate, Count(*) as MarketCount FROM Market"
                            + "     WHERE StrategyType = 0"
                            + "       AND LastTradingDate >= ?"
                            + "     GROUP BY ExpiryDate"
                            + "   UNION ALL"
                            + "     SELECT StrategyType, 0 AS ExpiryDate, Count(*) as MarketCount FROM Market"
                            + "     WHERE StrategyType <> 0"
                            + "       AND LastTradingDate >= ?"
                            + "     GROUP BY StrategyType"
                            + " ) ORDER BY StrategyType ASC, ExpiryDate ASC"
                    , new String[]{serverDateTime.toString("yyyy-MM-dd")
                    , serverDateTime.toString("yyyy-MM-dd")})
                    : db.rawQuery("SELECT StrategyType, 0 AS ExpiryDate, Count(*) as MarketCount FROM Market"
                    + " WHERE LastTradingDate >= ?"
                    + " GROUP BY StrategyType"
                    + " ORDER BY StrategyType ASC"
                    , new String[]{serverDateTime.toString("yyyy-MM-dd")});
            while (cursor.moveToNext()) {
                // Each row becomes one group holding its strategy, its expiry (zero when not split
                // by expiry) and its market count.
                list.add(new MarketPickerGroup(
                        StrategyType.get(cursor.getInt(0))
                        , cursor.getInt(1)
                        , cursor.getInt(2)
                ));

            }
        } catch (Exception ex) {
            Log.e(TAG, "getMarketPickerGroups(), Error.", ex);
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        long processTime = System.nanoTime() - startTime;

        Log.d(TAG, String.format("getMarketPickerGroups(), [%s, %s], Market group list created in %d ms."
                , mContract.getExchangeID()
                , mContract.getContractID()
                , processTime / 1000000));

        return list;
    }

    /**
     * Looks up one market by ID and builds it, with legs and underlying, over the same connection.
     * Returns null when the ID is absent or any step throws.
     */
    public Market getMarket(String marketID) {
        String dbPath = getLocalCacheFile().getAbsolutePath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = null;
        Market market = null;
        try {
            cursor = db.rawQuery("SELECT"
                    + "   ExchangeID,"
                    + "   ContractID,"
                    + "   MarketID,"
                    + "   Description,"
                    + "   ExpiryDate,"
                    + "   ContractType,"
                    + "   StrategyType,"
                    + "   MsgVer,"
                    + "   MsgBytes"
                    + " FROM Market"
                    + " WHERE MarketID = ?;", new String[]{marketID});

            // Here the builder takes exchange and contract IDs from the row, whereas the other
            // lookups take them from mContract.
            ClientMarketBuilder cmb = new ClientMarketBuilder();
            if (cursor.moveToNext()) {
                cmb.ExchangeID = cursor.getString(0);
                cmb.ContractID = cursor.getString(1);
                cmb.MarketID = cursor.getString(2);
                cmb.Description = cursor.getString(3);
                cmb.ExpiryDate = cursor.getInt(4);
                cmb.ContractType = ContractType.get(cursor.getInt(5));
                cmb.StrategyType = StrategyType.get(cursor.getInt(6));
                MsgMarketDetails msgMarketDetails
                        = cmb.createMsgMarketDetails(cursor.getBlob(8));
                // The private overload uses the open db, so it must run before the finally closes
                // it.
                market = getMarket(msgMarketDetails, db);
            }

        } catch (Exception ex) {
            Log.e(TAG, "getMarket(), Error.", ex);
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return market;
    }

    /**
     * Builds a Market from details the caller already holds, resolving legs and underlying from
     * this cache. Returns null on any exception; the finally closes the db even when the try
     * returns.
     */
    public Market getMarket(MsgMarketDetails msgMarketDetails) {
        String dbPath = getLocalCacheFile().getAbsolutePath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        try {
            return getMarket(msgMarketDetails, db);
        } catch (Exception ex) {
            Log.e(TAG, "getMarket(), Error.", ex);
        } finally {
            db.close();
        }
        return null;
    }

    /**
     * Requires an open db owned by the caller. Each leg item adds exactly one entry, null when it
     * cannot be resolved, so the leg array keeps the message's leg order.
     */
    private Market getMarket(MsgMarketDetails msgMarketDetails, SQLiteDatabase db) {
        List<LegMarket> listLegMarkets = null;
        Market market = null;

        if (msgMarketDetails.Legs.size() > 0) {

            listLegMarkets = new ArrayList<LegMarket>();
            for (MsgMarketDetails.LegItem legItem : msgMarketDetails.Legs) {
                LegMarket legMarket = null;

                if (msgMarketDetails.StrategyType_2.equals(StrategyType.RTCalendarSpread)) {
                    // Calendar spread legs are read only from the LegMarket table below.
                } else {
                    // Other spreads first look the leg up in the Market table, where column 6 is
                    // MsgBytes. Exchange and contract descriptions come from mContract rather than
                    // from the row.
                    Cursor cursorLeg = db.rawQuery("SELECT"
                            + "   MarketID,"
                            + "   Description,"
                            + "   ExpiryDate,"
                            + "   ContractType,"
                            + "   StrategyType,"
                            + "   MsgVer,"
                            + "   MsgBytes"
                            + " FROM Market"
                            + " WHERE MarketID = ?;", new String[]{legItem.MarketID});

                    try {
                        if (cursorLeg.moveToNext()) {
                            ClientMarketBuilder cmb = new ClientMarketBuilder();
                            MsgMarketDetails msgMarketDetailsLeg = null;

                            cmb.ExchangeID = mContract.getExchangeID();
                            cmb.ContractID = mContract.getContractID();
                            cmb.MarketID = cursorLeg.getString(0);
                            cmb.Description = cursorLeg.getString(1);
                            cmb.ExpiryDate = cursorLeg.getInt(2);
                            cmb.ContractType = ContractType.get(cursorLeg.getInt(3));
                            cmb.StrategyType = StrategyType.get(cursorLeg.getInt(4));
                            msgMarketDetailsLeg = cmb.createMsgMarketDetails(cursorLeg.getBlob(6));

                            legMarket = new LegMarket();
                            legMarket.ExchangeID = msgMarketDetailsLeg.ExchangeID;
                            legMarket.ContractID = msgMarketDetailsLeg.ContractID;
                            legMarket.MarketID = legItem.MarketID;
                            legMarket.IsRTS = false;
                            legMarket.ExchangeDescription = mContract.Exchange_2.getDescription();
                            legMarket.ContractDescription = mContract.getDescription();
                            legMarket.ExpiryDate = msgMarketDetailsLeg.ExpiryDate;
                            legMarket.Details = msgMarketDetailsLeg.Details;
                            legMarket.ContractType_2 = msgMarketDetailsLeg.ContractType_2;
                            legMarket.StrategyType_2 = msgMarketDetailsLeg.StrategyType_2;
                            legMarket.Numerator = msgMarketDetailsLeg.Numerator;
                            legMarket.Denominator = msgMarketDetailsLeg.Denominator;
                            legMarket.PriceCode = msgMarketDetailsLeg.PriceCode;
                            legMarket.VTT = msgMarketDetailsLeg.VTT;
                            legMarket.TickValue = msgMarketDetailsLeg.TickValue;
                            legMarket.RealDecimals = msgMarketDetailsLeg.RealDecimals;
                            legMarket.ClearingDecimals = msgMarketDetailsLeg.ClearingDecimals;
                            legMarket.MinCabPrice = msgMarketDetailsLeg.MinCabPrice;
                        }
                    } catch (Exception ex) {
                        // A failure here leaves legMarket null, so the LegMarket table is tried
                        // next.
                        Log.e(TAG, "getMarket(), Error.", ex);
                    } finally {
                        if (cursorLeg != null) cursorLeg.close();
                    }
                }

                // Fallback for calendar spreads and for legs not found in, or not decodable from,
                // the Market table. A miss is logged and the leg stays null.
                if (legMarket == null) {
                    Cursor cursorLeg = db.rawQuery("SELECT"
                            + " MsgVer,"
                            + " MsgBytes"
                            + " FROM LegMarket"
                            + " WHERE MarketID = ?;", new String[]{legItem.MarketID});
                    try {
                        if (cursorLeg.moveToNext()) {
                            byte[] msg = cursorLeg.getBlob(1);
                            legMarket = LegMarket.create(legItem.MarketID, msg);

                        } else {
                            Log.e(TAG, "getMarket(), Error leg market '" + legItem.MarketID
                                    + "' not found in db for market '" + msgMarketDetails.MarketID + "'");
                        }
                    } catch (Exception ex) {
                        Log.e(TAG, "getMarket(), Error.", ex);
                    } finally {
                        if (cursorLeg != null) cursorLeg.close();
                    }
                }
                listLegMarkets.add(legMarket);
            }
        }

        // Resolved the same way as in getMarketList, including any nested underlying.
        LegMarket underlyingMarket = null;
        if (msgMarketDetails.UnderlyingMarketID != null) {
            if (msgMarketDetails.UnderlyingMarketID.length() > 0) {
                underlyingMarket = getDetailMarket(msgMarketDetails.UnderlyingMarketID, db);
            }
        }

        if (listLegMarkets != null) {
            market = new Market(msgMarketDetails, mContract,
                    listLegMarkets.toArray(new LegMarket[listLegMarkets.size()]), underlyingMarket);
        } else {
            market = new Market(msgMarketDetails, mContract,
                    new LegMarket[0], underlyingMarket);
        }
        return market;
    }

    /**
     * Resolves one market ID to a LegMarket, first from the Market table and then from LegMarket,
     * and returns null if neither yields one. It then resolves that market's own underlying by
     * calling itself, following the chain until an entry has no underlying ID or cannot be found.
     */
    private LegMarket getDetailMarket(String marketID, SQLiteDatabase db) {
        Cursor cursorLeg = db.rawQuery("SELECT"
                + "   MarketID,"
                + "   Description,"
                + "   ExpiryDate,"
                + "   ContractType,"
                + "   StrategyType,"
                + "   MsgVer,"
                + "   MsgBytes"
                + " FROM Market"
                + " WHERE MarketID = ?;", new String[]{marketID});

        LegMarket legMarket = null;
        try {

            if (cursorLeg.moveToNext()) {
                ClientMarketBuilder cmb = new ClientMarketBuilder();
                MsgMarketDetails msgMarketDetailsLeg = null;

                cmb.ExchangeID = mContract.getExchangeID();
                cmb.ContractID = mContract.getContractID();
                cmb.MarketID = cursorLeg.getString(0);
                cmb.Description = cursorLeg.getString(1);
                cmb.ExpiryDate = cursorLeg.getInt(2);
                cmb.ContractType = ContractType.get(cursorLeg.getInt(3));
                cmb.StrategyType = StrategyType.get(cursorLeg.getInt(4));
                msgMarketDetailsLeg = cmb.createMsgMarketDetails(cursorLeg.getBlob(6));

                legMarket = new LegMarket();
                legMarket.ExchangeID = msgMarketDetailsLeg.ExchangeID;
                legMarket.ContractID = msgMarketDetailsLeg.ContractID;
                legMarket.MarketID = marketID;
                legMarket.IsRTS = false;
                legMarket.ExchangeDescription = mContract.Exchange_2.getDescription();
                legMarket.ContractDescription = mContract.getDescription();
                legMarket.ExpiryDate = msgMarketDetailsLeg.ExpiryDate;
                legMarket.Details = msgMarketDetailsLeg.Details;
                legMarket.ContractType_2 = msgMarketDetailsLeg.ContractType_2;
                legMarket.StrategyType_2 = msgMarketDetailsLeg.StrategyType_2;
                legMarket.Numerator = msgMarketDetailsLeg.Numerator;
                legMarket.Denominator = msgMarketDetailsLeg.Denominator;
                legMarket.PriceCode = msgMarketDetailsLeg.PriceCode;
                legMarket.VTT = msgMarketDetailsLeg.VTT;
                legMarket.TickValue = msgMarketDetailsLeg.TickValue;
                legMarket.RealDecimals = msgMarketDetailsLeg.RealDecimals;
                legMarket.ClearingDecimals = msgMarketDetailsLeg.ClearingDecimals;
                legMarket.MinCabPrice = msgMarketDetailsLeg.MinCabPrice;
            }
        } catch (Exception ex) {
            Log.e(TAG, "getMarket(), Error.", ex);
        } finally {
            if (cursorLeg != null) cursorLeg.close();
        }

        if (legMarket == null) {
            Cursor cursorLegMarket = db.rawQuery("SELECT"
                    + " MsgVer,"
                    + " MsgBytes"
                    + " FROM LegMarket"
                    + " WHERE MarketID = ?;", new String[]{marketID});
            try {
                if (cursorLegMarket.moveToNext()) {
                    byte[] msg = cursorLegMarket.getBlob(1);
                    legMarket = LegMarket.create(marketID, msg);

                } else {
                    // No parent market is known here, so both IDs in this message are the same
                    // marketID.
                    Log.e(TAG, "getMarket(), Error leg market '" + marketID
                            + "' not found in db for market '" + marketID + "'");

                }
            } catch (Exception ex) {
                Log.e(TAG, "getMarket(), Error.", ex);
            } finally {
                if (cursorLegMarket != null) cursorLegMarket.close();
            }
        }

        // Recursion stops at a market whose UnderlyingMarketID is null or empty, or that cannot be
        // resolved. Each level runs up to two queries on the same db.
        if (legMarket != null) {
            if (legMarket.UnderlyingMarketID != null) {
                if (legMarket.UnderlyingMarketID.length() > 0) {
                    legMarket.UnderlyingMarket = getDetailMarket(legMarket.UnderlyingMarketID, db);
                }
            }
        }

        return legMarket;
    }

    /**
     * Returns the lowest-SortIDX market for the given contract and strategy types, or null when
     * none matches or an error occurs.
     */
    public Market getFirstMarket(ContractType contractType, StrategyType strategyType) {
        String dbPath = getLocalCacheFile().getAbsolutePath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = null;
        Market market = null;
        try {
            String sql;
            String[] parms;
            // Both types must be given for the filter to apply. If either is null, the other is
            // ignored and the first market across the whole table, by StrategyType then SortIDX,
            // is taken.
            if (contractType != null && strategyType != null) {
                sql = "SELECT"
                        + "   MarketID,"
                        + "   Description,"
                        + "   ExpiryDate,"
                        + "   ContractType,"
                        + "   StrategyType,"
                        + "   MsgVer,"
                        + "   MsgBytes"
                        + " FROM Market"
                        + " WHERE ContractType = ?"
                        + "   AND StrategyType = ?"
                        + " ORDER BY SortIDX ASC LIMIT 1;";
                parms = new String[]{Integer.toString(contractType.getValue()), Integer.toString(strategyType.getValue())};
            } else {
                sql = "SELECT"
                        + "   MarketID,"
                        + "   Description,"
                        + "   ExpiryDate,"
                        + "   ContractType,"
                        + "   StrategyType,"
                        + "   MsgVer,"
                        + "   MsgBytes"
                        + " FROM Market"
                        + " ORDER BY StrategyType ASC, SortIDX ASC LIMIT 1;";
                // rawQuery takes an empty argument array when the SQL has no placeholders.
                parms = new String[]{};
            }

            cursor = db.rawQuery(sql, parms);

            if (cursor.moveToNext()) {
                ClientMarketBuilder cmb = new ClientMarketBuilder();
                // Exchange and contract IDs come from mContract because this query does not select
                // them.
                cmb.ExchangeID = mContract.getExchangeID();
                cmb.ContractID = mContract.getContractID();
                cmb.MarketID = cursor.getString(0);
                cmb.Description = cursor.getString(1);
                cmb.ExpiryDate = cursor.getInt(2);
                cmb.ContractType = ContractType.get(cursor.getInt(3));
                cmb.StrategyType = StrategyType.get(cursor.getInt(4));
                MsgMarketDetails msgMarketDetails
                        = cmb.createMsgMarketDetails(cursor.getBlob(6));

                market = getMarket(msgMarketDetails, db);
            }

        } catch (Exception ex) {
            Log.e(TAG, "getFirstMarket(), C: " + mContract
                    + ", ContractType: " + contractType
                    + ", StrategyType: " + strategyType + ", Error.", ex);
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }
        return market;
    }

    /**
     * Steps to the next market by SortIDX within the same contract and strategy types, wrapping to
     * the first when none follows.
     */
    public Market getNextMarket(Market market)
    {
        String dbPath = getLocalCacheFile().getAbsolutePath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = null;
        Market marketNext = null;
        try {
            // The subquery reads the current market's SortIDX. If the market is not in this file,
            // the subquery yields NULL, the comparison matches no row, and the wrap-around below
            // returns the first market.
            cursor = db.rawQuery("SELECT"
                    + "   MarketID,"
                    + "   Description,"
                    + "   ExpiryDate,"
                    + "   ContractType,"
                    + "   StrategyType,"
                    + "   MsgVer,"
                    + "   MsgBytes"
                    + " FROM Market"
                    + " WHERE ContractType = ?"
                    + "   AND StrategyType = ?"
                    + "   AND SortIDX >" +
                    "                 (SELECT SortIDX FROM Market WHERE MarketID = ?)"
                    + " ORDER BY SortIDX ASC LIMIT 1;"
                    , new String[]{Integer.toString(market.getContractType().getValue())
                    , Integer.toString(market.getStrategyType().getValue())
                    , market.getMarketID()});

            if (cursor.moveToNext()) {
                ClientMarketBuilder cmb = new ClientMarketBuilder();
                cmb.ExchangeID = mContract.getExchangeID();
                cmb.ContractID = mContract.getContractID();
                cmb.MarketID = cursor.getString(0);
                cmb.Description = cursor.getString(1);
                cmb.ExpiryDate = cursor.getInt(2);
                cmb.ContractType = ContractType.get(cursor.getInt(3));
                cmb.StrategyType = StrategyType.get(cursor.getInt(4));
                MsgMarketDetails msgMarketDetails
                        = cmb.createMsgMarketDetails(cursor.getBlob(6));

                marketNext = getMarket(msgMarketDetails, db);
            }

        } catch (Exception ex) {
            Log.e(TAG, "getNextMarket(), C: " + mContract
                    + ", Market: " + market
                    + ", Error.", ex);
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        // Also reached after a query error. getFirstMarket opens its own connection after this one
        // is closed. Example: with markets at SortIDX 1, 2 and 3, passing the one at 3 finds
        // nothing and returns the one at 1; if there is no market of that type at all, null is
        // returned.
        if(marketNext == null){
            marketNext = getFirstMarket(market.getContractType(), market.getStrategyType());
        }
        return marketNext;
    }

    /**
     * Returns the lowest-SortIDX market of the same contract and strategy types whose ExpiryDate
     * is strictly later than the given market's. Other markets on the same expiry are skipped, and
     * markets on the last expiry wrap to the first.
     */
    public Market getNextMarketExpiry(Market market)
    {
        String dbPath = getLocalCacheFile().getAbsolutePath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = null;
        Market marketNext = null;
        try {
            cursor = db.rawQuery("SELECT"
                    + "   MarketID,"
                    + "   Description,"
                    + "   ExpiryDate,"
                    + "   ContractType,"
                    + "   StrategyType,"
                    + "   MsgVer,"
                    + "   MsgBytes"
                    + " FROM Market"
                    + " WHERE ContractType = ?"
                   + "   AND StrategyType = ?"
                    + "   AND ExpiryDate > ?"
                    + "ORDER BY SortIDX ASC LIMIT 1;"
                    , new String[]{Integer.toString(market.getContractType().getValue())
                    , Integer.toString(market.getStrategyType().getValue())
                    , Integer.toString(market.getExpiryDate())});

            if (cursor.moveToNext()) {
                ClientMarketBuilder cmb = new ClientMarketBuilder();
                cmb.ExchangeID = mContract.getExchangeID();
                cmb.ContractID = mContract.getContractID();
                cmb.MarketID = cursor.getString(0);
                cmb.Description = cursor.getString(1);
                cmb.ExpiryDate = cursor.getInt(2);
                cmb.ContractType = ContractType.get(cursor.getInt(3));
                cmb.StrategyType = StrategyType.get(cursor.getInt(4));
                MsgMarketDetails msgMarketDetails
                        = cmb.createMsgMarketDetails(cursor.getBlob(6));

                marketNext = getMarket(msgMarketDetails, db);
            }

        } catch (Exception ex) {
            Log.e(TAG, "getNextMarketExpiry(), C: " + mContract
                    + ", Market: " + market
                    + ", Error.", ex);
        } finally {
            if (cursor != null) cursor.close();
            db.close();
        }

        if(marketNext == null){
            marketNext = getFirstMarket(market.getContractType(), market.getStrategyType());
        }
        return marketNext;
    }

    /**
     * Writes one name/value row into Properties. CREATE_IF_NECESSARY creates the file if it is
     * missing, but the Properties table must already exist or the insert fails and is only logged.
     * INSERT OR REPLACE overwrites an earlier value only where the table's key on Name makes the
     * rows conflict.
     */
    public void saveProperty(String name, String value) {
        File file = getLocalCacheFile();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getAbsolutePath(), null
                , SQLiteDatabase.CREATE_IF_NECESSARY);
        try {
            //region Insert Properties
            SQLiteStatement sqlStmt = db.compileStatement(
                    "INSERT OR REPLACE INTO Properties (Name, Value) values (?,?)");
            // SQLiteStatement.bindString rejects null with an exception, which is caught and
            // logged, so a null value is never stored.
            sqlStmt.bindString(1, name);
            sqlStmt.bindString(2, value);
            sqlStmt.execute();
            sqlStmt.close();
            Log.d(TAG, "saveProperty(), [" + file.getAbsolutePath() + "], name: '" + name + "', value: '" + value + "'");
            //endregion
        }catch(Exception ex){
            Log.e(TAG, "getProperty(), Error saving property [" + name + "]: '" + value + "'.", ex);
        }finally{
            db.close();
        }
    }

    /**
     * Returns the Value for the name, or null when the row is absent or the read fails. If several
     * rows match, the first one returned is used.
     */
    public String getProperty(String name){
        String dbPath = getLocalCacheFile().getAbsolutePath();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
        Cursor cursor = null;
        String propertyValue = null;
        try{
            //region Read Properties
            cursor = db.rawQuery("SELECT Value FROM Properties WHERE Name = ?", new String[]{name});
            if(cursor.moveToNext()){
                propertyValue = cursor.getString(0);
            }

            //endregion
        }catch(Exception ex){
            Log.e("T4DbHelper", "getProperty(), Error reading property [" + name + "].", ex);
        }finally{
            if(cursor != null) cursor.close();
            db.close();
        }

        return propertyValue;
    }

    /**
     * Downloads the zipped cache and replaces the local file. Returns true once an archive with at
     * least one file entry has been written to the temp file, even if the final rename does not
     * take place.
     */
    public boolean downloadMarketCacheFile() {

        String dataURL;

        String[] dataURLs = mServerType.getMarketDataURLs();
        boolean succeed = false;
        File fileTemp = getLocalCacheFileTemp();
        File file = getLocalCacheFile();
        long startTime = System.nanoTime();
        int i = 0;
        // URLs are tried in order and the loop stops at the first success, so later URLs serve
        // only as fallbacks. An empty array leaves succeed false.
        while(!succeed && i < dataURLs.length){
            dataURL = dataURLs[i];
            // The base URL is joined directly and must carry its own trailing separator, giving
            // <base><exchangeID>/<safe contractID>v2.zip.
            String sourceFileUrl = dataURL
                    + mContract.getExchangeID() + "/"
                    + Contract.contractIDToSafe(mContract.getContractID()) + "v2.zip";

            InputStream inputStream = null;
            ZipInputStream zis = null;
            FileOutputStream fileOutputStream = null;
            try {
                URL url = new URL(sourceFileUrl);

                // Removes a temp file left by an earlier attempt before writing.
                if(fileTemp.exists()) fileTemp.delete();

                inputStream = url.openConnection().getInputStream();
                zis = new ZipInputStream(new BufferedInputStream(inputStream));
                ZipEntry zipEntry;
                byte[] buffer = new byte[2048];
                boolean entryRead = false;
                // Each file entry opens a new FileOutputStream on the same temp file, which
                // truncates it, so with several entries only the last remains. Directory entries
                // are skipped.
                while ((zipEntry = zis.getNextEntry()) != null) {
                    if (!zipEntry.isDirectory()) {
                        fileOutputStream = new FileOutputStream(fileTemp);
                        int count;
                        // Copies in 2048-byte chunks until read returns -1 at the end of the
                        // entry.
                        while ((count = zis.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                        fileOutputStream.flush();
                        fileOutputStream.close();
                        fileOutputStream = null;
                        zis.closeEntry();
                        entryRead = true;
                    }
                }
                zis.close();
                inputStream.close();
                // An archive with no file entries counts as a failure, and the next URL is tried.
                succeed = entryRead;
            }
            catch (IOException ex) {

                // Only IOExceptions are caught here, including a malformed URL, so the loop moves
                // on to the next URL. Any other exception leaves the method.
                Log.d(TAG, "Error downloading file '"
                        + mContract.getExchangeID() + "-"
                        + Contract.contractIDToSafe(mContract.getContractID()) + "v2.zip"
                        + "' from URL: [" + sourceFileUrl + "]"
                        , ex);
            }
            finally {
                // Runs on every path. Streams already closed on success are closed again, and the
                // Closeable contract makes a second close have no effect.
                closeQuietly(fileOutputStream);
                closeQuietly(zis);
                closeQuietly(inputStream);
            }
            i++;
        }

        // The old cache is removed only after a successful download, so a failed download leaves
        // it in place.
        if(succeed){
            if(file.exists()) {
                int retryCount = 0;
                // Makes at most six delete attempts with five 250 ms pauses between them, 1.25 s
                // in all. If the delete still fails, the loop simply ends.
                while(!file.delete() && retryCount < 5) {
                    try {
                        // An interrupt is swallowed and the retry count still advances.
                        Thread.sleep(250);
                    } catch (InterruptedException ignored) {
                    }
                    retryCount++;
                }
            }
        }

        long endTime = System.nanoTime();

        // && short-circuits, so the rename is attempted only after a successful download. The log
        // reports failure when the rename fails, but the return value stays as succeed.
        if(succeed && fileTemp.renameTo(getLocalCacheFile()))
        {
            Log.d(TAG, String.format("downloadMarketCacheFile(), Success. File '%s' downloaded in %d ms."
                    , fileTemp.getAbsolutePath(), (endTime - startTime) / 1000000));
        }else{
            Log.d(TAG, String.format("downloadMarketCacheFile(), Failed. File '%s' download failed. Process time: %d ms."
                    , fileTemp.getAbsolutePath(), (endTime - startTime) / 1000000));
        }
        return succeed;
    }

    /**
     * Null is ignored and an IOException from close is dropped, so cleanup in finally blocks never
     * throws an IOException.
     */
    static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }

}
