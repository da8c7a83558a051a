/*
 * Creates and versions the SQLite cache file that holds properties, exchanges and contracts, and
 * reads and writes single name/value properties. SQLiteOpenHelper calls onCreate for a new file,
 * and onUpgrade or onDowngrade when the stored version differs from DATABASE_VERSION. Both of
 * those paths drop all three tables and recreate them, so any version change discards the cached
 * data. Every primary key uses ON CONFLICT REPLACE, so inserting an existing key overwrites that
 * row.
 */
package com.mitetia.t4android.data;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

public class T4DbHelper extends SQLiteOpenHelper
{
    public static final String TAG = "T4DbHelper";

    // Increment this w/ each version.
    public static final int DATABASE_VERSION = 11;

    /**
     * Each type string starts with a space because it is appended directly after a column name.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String REAL_TYPE = " REAL";
    private static final String INT_TYPE = " INTEGER";
    private static final String BOOL_TYPE = " BOOLEAN";
    private static final String BLOB_TYPE = " BLOB";
    private static final String COMMA_SEP = ",";

    public static final String SQL_NO_AUTOVACUUM = "PRAGMA auto_vacuum=0";

    /**
     * Inserting a name that already exists replaces its value instead of failing.
     */
    public static final String SQL_CREATE_PROPERTIES =
            "CREATE TABLE " + T4DD.TABLE_PROPERTIES + " (" +
                T4DD.COL_PROPERTIES_NAME + TEXT_TYPE + COMMA_SEP +
                T4DD.COL_PROPERTIES_VALUE + TEXT_TYPE +
            ", PRIMARY KEY (" + T4DD.COL_PROPERTIES_NAME +
            ") ON CONFLICT REPLACE )";

    public static final String SQL_CREATE_EXCHANGE =
            "CREATE TABLE " + T4DD.TABLE_EXCHANGE + " (" +
                T4DD.COL_EXCHANGE_EXCHANGEID + TEXT_TYPE + COMMA_SEP +
                T4DD.COL_EXCHANGE_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                T4DD.COL_EXCHANGE_DISABLED + BOOL_TYPE + COMMA_SEP +
                T4DD.COL_EXCHANGE_CONTRACTTYPE + INT_TYPE + COMMA_SEP +
                T4DD.COL_EXCHANGE_HASPERMISSION + BOOL_TYPE + COMMA_SEP +
                T4DD.COL_EXCHANGE_HASCHARTPERMISSION + BOOL_TYPE + COMMA_SEP +
                T4DD.COL_EXCHANGE_UDS + TEXT_TYPE + COMMA_SEP +
                T4DD.COL_EXCHANGE_MARKETTYPES + INT_TYPE + COMMA_SEP +
                T4DD.COL_EXCHANGE_CLEARINGEXCHANGE + TEXT_TYPE +
            ", PRIMARY KEY (" + T4DD.COL_EXCHANGE_EXCHANGEID +
            ") ON CONFLICT REPLACE )";

    /**
     * Inserting the same exchange and contract ID pair twice keeps only the newer row.
     */
    public static final String SQL_CREATE_CONTRACT =
            "CREATE TABLE " + T4DD.TABLE_CONTRACT + " (" +
                T4DD.COL_CONTRACT_EXCHANGEID + TEXT_TYPE + COMMA_SEP +
                T4DD.COL_CONTRACT_CONTRACTID + TEXT_TYPE + COMMA_SEP +
                T4DD.COL_CONTRACT_CONTRACTTYPE + INT_TYPE + COMMA_SEP +
                T4DD.COL_CONTRACT_DESCRIPTION + TEXT_TYPE + COMMA_SEP +
                T4DD.COL_CONTRACT_DISABLED + BOOL_TYPE + COMMA_SEP +
                T4DD.COL_CONTRACT_MSGVERSION + INT_TYPE + COMMA_SEP +
                T4DD.COL_CONTRACT_MSGBYTES + BLOB_TYPE +
            ", PRIMARY KEY (" + T4DD.COL_CONTRACT_EXCHANGEID + COMMA_SEP + 
                                T4DD.COL_CONTRACT_CONTRACTID +
            ") ON CONFLICT REPLACE )";



    /**
     * The filename selects which cache file is opened; the version lets the helper detect when an
     * upgrade or downgrade is needed.
     */
    public T4DbHelper(Context context, String filename)
    {
        // int version:
        // Pass the version here to determine which table gets created and/or deleted when/if user upgrades or downgrades
        // the application.
        super(context, filename, null, DATABASE_VERSION);
    }


    @Override
    public void onConfigure(SQLiteDatabase db)
    {
        super.onConfigure(db);
    }


    @Override
    public void onCreate(SQLiteDatabase db)
    {
        Log.d(TAG, "onCreate(), Creating market data cache tables.");

        // Turn off auto-vacuum.
        db.execSQL(SQL_NO_AUTOVACUUM);

        db.execSQL(SQL_CREATE_PROPERTIES);
        db.execSQL(SQL_CREATE_EXCHANGE);
        db.execSQL(SQL_CREATE_CONTRACT);
    }


    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        Log.d(TAG, "onUpgrade(), Upgrading market data cache from version " + oldVersion + " to " + newVersion);

        // Just drop the tables and re-create them.
        database.execSQL("DROP TABLE IF EXISTS " + T4DD.TABLE_PROPERTIES);
        database.execSQL("DROP TABLE IF EXISTS " + T4DD.TABLE_EXCHANGE);
        database.execSQL("DROP TABLE IF EXISTS " + T4DD.TABLE_CONTRACT);

        onCreate(database);
        return;
    }


    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Just do the same thing as an upgrade.
        onUpgrade(database, oldVersion, newVersion);
    }

    @Override
    public synchronized void close()
    {
        super.close();
    }


    /**
     * Takes an already open database so a caller holding one can reuse it. The statement is closed
     * in the finally block even if execution fails. Android's bindString rejects a null value.
     */
    public void saveProperty(SQLiteDatabase db, String name, String value)
    {
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO " + T4DD.TABLE_PROPERTIES + " (name, value ) values (?,?)");
        try {
            stmt.bindString(1, name);
            stmt.bindString(2, value);
            stmt.execute();
        }
        finally {
            stmt.close();
        }
    }

    /**
     * Opens the writable database itself, and any error is logged instead of thrown, so callers
     * cannot tell whether the save succeeded.
     */
    public void saveProperty(String name, String value)
    {
        SQLiteDatabase db = getWritableDatabase();
        try {
            saveProperty(db, name, value);
        }
        catch (Exception err) {
            Log.e(TAG, "getProperty(), Error: " + err, err);
        }
    }


    /**
     * Returns the stored value, or null when the name has no row or the query fails. The name is
     * the primary key, so at most one row can match.
     */
    public String getProperty(String name)
    {
        String result = null;
        SQLiteDatabase db = getReadableDatabase();
        Cursor c;
        try {
            c = db.query(T4DD.TABLE_PROPERTIES,
                         new String[] { T4DD.COL_PROPERTIES_VALUE },
                         T4DD.COL_PROPERTIES_NAME + " = ?",   // selection
                         new String[] { name },   // selection args
                         null,
                         null,
                         null);

            if (c.moveToNext() == true) {
                result = c.getString(0);
            }
            c.close();
        }
        catch (Exception err) {
            Log.e(TAG, "getProperty(), Error: " + err, err);
        }

        return result;
    }
}
