/*
 * Caches chart batch data for each server type in a local SQLite file, keyed by exchange, market,
 * data type, session and trade date. cacheChartBatchData writes one raw or deflated blob per trade
 * day and records in chart_batch_dates which date span is cached. getBatchDataRanges checks those
 * spans, and retrieveBatchData reads the blobs back and inflates them. Each write also stores a
 * generation for the exchange, and purgeExpiredCacheGenerations deletes an exchange's data when a
 * new generation is listed. Every public method opens its own connection through the synchronized
 * openCacheFile and closes it before returning.
 */
package com.mitetia.api.chartdata.request;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.mitetia.application.chart.SessionTimeRange;
import com.mitetia.connection.ServerType;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ChartDataFormat;
import com.mitetia.definitions.chartdata.ChartDataType;
import com.mitetia.messages.MsgChartCacheGeneration;
import com.mitetia.messages.MsgChartCacheGeneration.ExchangeEarliestDate;
import com.mitetia.messages.MsgChartCacheGeneration.ExchangeGeneration;
import com.mitetia.messages.MsgChartDataBatch.MarketData;
import com.mitetia.t4android.T4Application;
import com.mitetia.util.Range;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

public class ChartDataCacheManager
{
	/**
	 * ReadOnly is handled like Disabled by every public method here: both make reads as well as
	 * writes return early, with an empty or minimum result.
	 */
	public static enum CacheMode
	{
		Enabled,
		ReadOnly,
		Disabled;
	}

	/**
	 * Size bookkeeping for the cache; the available space is the smaller of the size cap and the
	 * free disk space, minus what is already used.
	 */
	private class CacheMetrics
	{
		public long CurrentSize;
		public long MaxSize;
		public long DiskFreeBytes;
		public long ExpectedGrowth;
		public long getCacheSpaceAvailable()
		{
			// With MaxSize 100, DiskFreeBytes 80 and CurrentSize 30 this gives 50; it goes
			// negative once CurrentSize exceeds the smaller limit.
			return Math.min(MaxSize, DiskFreeBytes) - CurrentSize;
		}
		
		public CacheMetrics()
		{
			CurrentSize = 0;
			MaxSize = 0;
			DiskFreeBytes = 0;
			ExpectedGrowth = 0;
		}
	}

	/**
	 * Checked at the top of each public method; starts as Enabled.
	 */
	private CacheMode mCacheMode = CacheMode.Enabled;
	/**
	 * Picks the private directory that holds the cache file, so each server type gets a separate
	 * database.
	 */
	private final ServerType mServerType;
	
	public ChartDataCacheManager(ServerType serverType)
	{
		mServerType = serverType;
	}

	/**
	 * Shared by all instances. It stays false until createCacheFile succeeds in this process, and
	 * while it is false openCacheFile rebuilds the file even when one exists, so data left by an
	 * earlier run is dropped on first use.
	 */
	private static boolean sCacheFlushed = false;
	private static final String TAG = "ChartDataCacheManager";

	private static final int DATABASE_VERSION = 14;
	/**
	 * Blobs longer than this many bytes are deflated before storing: a 512-byte blob is stored as
	 * is, and a 513-byte one is compressed.
	 */
	private static final int CompressionThreshold = 512;

	/**
	 * Stores each day's batch in chart_batch_data, then merges the requested date span into
	 * chart_batch_dates and records the exchange generation. All of this runs in one transaction,
	 * so a failure leaves neither data rows nor span rows behind. Every item must be in T4Bin
	 * format; a single item in another format abandons the whole batch.
	 */
	public void cacheChartBatchData(String exchangeID, String marketCode, String marketID, ChartDataType dataType, 
			SessionTimeRange sessionRange, Range<NDateTime> requestedDates, 
			List<MarketData> data, NDateTime generation)
	{
		if (mCacheMode == CacheMode.Disabled || mCacheMode == CacheMode.ReadOnly)
		{
			Log.w(TAG, "cacheChartBatchData(), Cache not enabled. Mode: " + mCacheMode);
			return;
		}

		// Cache key: exchange, market code and market ID joined by hyphens, or only the first two
		// when the market ID is empty; X, C, M gives X-C-M and X, C with an empty ID gives X-C.
		// The read methods repeat this rule, and it must stay identical for lookups to hit.
		String cacheID = (!marketID.isEmpty()) ? 
				String.format("%s-%s-%s", exchangeID, marketCode, marketID) : 
					String.format("%s-%s", exchangeID, marketCode);
		// An empty session range is stored as the empty string, so all such requests share one
		// session key.
		String session = !sessionRange.isEmpty() ? sessionRange.encoded() : "";
		Log.d(TAG, String.format("cacheChartBatchData(), cacheID: %s, data type: %s, session: %s, dates: %s", 
				cacheID, dataType, session, requestedDates));
		
		// Each call opens its own connection, which the outer finally closes; null means the file
		// could not be opened or rebuilt.
		SQLiteDatabase database = openCacheFile(mServerType);
		if (database == null || !database.isOpen())
			return;

		try
		{
			// REPLACE together with the table's primary key means caching the same exchange, key,
			// type, session and trade day again overwrites the earlier row.
			SQLiteStatement statement = database.compileStatement("REPLACE INTO chart_batch_data VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

			database.beginTransaction();
			try
			{
				for (MarketData marketData : data)
				{
					statement.bindString(1, exchangeID);
					statement.bindString(2, cacheID);
					statement.bindLong(3, dataType.getValue());
					statement.bindString(4, session);
					statement.bindString(5, marketData.TradeDate.toDateString());
					statement.bindString(6, marketID);
					statement.bindLong(7, marketData.TTV);
					// The stored format is always T4Bin; the check just below rejects any other
					// format.
					statement.bindLong(8, ChartDataFormat.T4Bin.getValue());

					if (marketData.DataFormat != ChartDataFormat.T4Bin)
					{
						// Abandons the whole batch; the transaction is rolled back.
						Log.e(TAG, "cacheChartBatchData(), Invalid chart data format received: " + marketData.DataFormat +
								". Only T4Bin is supported.");
						return;
					}

					boolean compressed = false;
					byte[] storedData = marketData.BinData;
					if (marketData.BinData.length > CompressionThreshold)
					{
						compressed = true;
						// Deflate output is only complete after close, so the bytes are taken from
						// bos afterwards.
						ByteArrayOutputStream bos = new ByteArrayOutputStream();
						DeflaterOutputStream dos = new DeflaterOutputStream(bos);
						dos.write(marketData.BinData, 0, marketData.BinData.length);
						dos.flush();
						dos.close();
						bos.close();
						storedData = bos.toByteArray();
					}

					statement.bindLong(9, storedData.length); // Size of the stored (possibly compressed) data
					statement.bindLong(10, compressed ? 1 : 0);
					statement.bindBlob(11, storedData);

					statement.execute();
				}
				statement.close();
				
				// Both ends shift one day earlier. For a request of day 10 to day 20, the search
				// is day 9 to day 19, and a stored range such as day 5 to day 25 that covers it is
				// kept instead of the requested one; one such as day 5 to day 19 is stretched to
				// day 20. With no covering row, day 10 to day 20 is stored.
				Range<NDateTime> searchRange = Range.of(
						requestedDates.start().AddDays(-1.0), 
						requestedDates.end().AddDays(-1.0));
				Range<NDateTime> actualRanges = requestedDates;
				String sql = "SELECT start_date, end_date FROM chart_batch_dates " +
						"WHERE exchange_id = ? AND id = ?" + 
						" AND data_type = " + dataType.getValue() + " AND session = ?" +
						" AND start_date <= ?" +
						" AND end_date >= ?";
				// Only the first matching row is read, even if several stored spans cover the
				// search range.
				Cursor cursor = database.rawQuery(sql, new String[] {
						exchangeID, cacheID, session,
						searchRange.start().toDateString(),
						searchRange.end().toDateString() });
				if (cursor.moveToNext())
				{
					actualRanges = Range.of(
							NDateTime.fromDateString(cursor.getString(0)),
							NDateTime.fromDateString(cursor.getString(1))).expanded(requestedDates);
				}
				cursor.close();
				
				// Removes every span that covers the shifted search range, including the one just
				// read, so the merged span replaces it instead of sitting beside it.
				sql = "DELETE FROM chart_batch_dates " +
						"WHERE exchange_id = ? AND id = ? AND data_type = ? AND session = ? " +
						"  AND start_date <= ? AND end_date >= ?";
				statement = database.compileStatement(sql);
				statement.bindString(1, exchangeID);
				statement.bindString(2, cacheID);
				statement.bindLong(3, dataType.getValue());
				statement.bindString(4, session);
				statement.bindString(5, searchRange.start().toDateString());
				statement.bindString(6, searchRange.end().toDateString());
	            statement.execute();
				statement.close();

				// The primary key includes start_date with ON CONFLICT REPLACE, so a span with the
				// same start as an existing one overwrites it.
				sql = "INSERT INTO chart_batch_dates VALUES (?, ?, ?, ?, ?, ?)";
				statement = database.compileStatement(sql);
				statement.bindString(1, exchangeID);
				statement.bindString(2, cacheID);
				statement.bindLong(3, dataType.getValue());
				statement.bindString(4, session);
				statement.bindString(5, actualRanges.start().toDateString());
				statement.bindString(6, actualRanges.end().toDateString());
	            statement.execute();
				statement.close();
				
				// Records the given generation for this exchange and replaces any earlier value;
				// getMaxCacheGeneration later takes the maximum across exchanges.
				statement = database.compileStatement("REPLACE INTO cache_generation VALUES (?, ?)");
				statement.bindString(1, exchangeID);
				statement.bindString(2, generation.toDateTimeString());
				statement.execute();
				statement.close();

				// Reached only when every step succeeded; an early return or an exception skips
				// it, so endTransaction rolls everything back.
				database.setTransactionSuccessful();
			}
			finally
			{
				database.endTransaction();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "cacheChartBatchData(), Error caching data.", e);
		}
		finally
		{
			database.close();
		}
	}

	/**
	 * Returns the largest stored generation across all exchanges, or MinValue when the cache is
	 * off, the file cannot be opened, or the query fails.
	 */
	public NDateTime getMaxCacheGeneration()
	{
		if (mCacheMode == CacheMode.Disabled || mCacheMode == CacheMode.ReadOnly)
		{
			Log.w(TAG, "getMaxCacheGeneration(), Cache not enabled. Mode: " + mCacheMode);
			return NDateTime.MinValue;
		}

		NDateTime generation = NDateTime.MinValue;

		SQLiteDatabase database = openCacheFile(mServerType);
		if (database == null || !database.isOpen())
			return NDateTime.MinValue;

		try
		{
			// max() compares the stored generation strings as text.
			String sql = "SELECT max(generation) FROM cache_generation";
			SQLiteStatement statement = database.compileStatement(sql);
			try
			{
				generation = NDateTime.fromDateTimeString(statement.simpleQueryForString());
			}
			catch (SQLiteDoneException ex)
			{
				generation = NDateTime.MinValue;
			}
			statement.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "getMaxCacheGeneration(), Error retrieving max generation value.", e);
			return NDateTime.MinValue;
		}
		finally
		{
			database.close();
		}
		return generation;
	}

	/**
	 * Fills retrievedRanges with stored spans that fully contain the requested range. The list is
	 * cleared first, so the caller sees it empty when the cache is off or the lookup fails.
	 */
	public void getBatchDataRanges(String exchangeID, String marketCode, String marketID, ChartDataType dataType, 
			SessionTimeRange sessionRange, Range<NDateTime> requestedDates, List<Range<NDateTime>> retrievedRanges)
	{
		retrievedRanges.clear();
		if (mCacheMode == CacheMode.Disabled || mCacheMode == CacheMode.ReadOnly)
		{
			Log.w(TAG, "cacheChartBatchData(), Cache not enabled. Mode: " + mCacheMode);
			return;
		}

		String cacheID = (!marketID.isEmpty()) ? 
				String.format("%s-%s-%s", exchangeID, marketCode, marketID) : 
					String.format("%s-%s", exchangeID, marketCode);
		String session = !sessionRange.isEmpty() ? sessionRange.encoded() : "";
		Log.d(TAG, String.format("getBatchDataRanges(), cacheID: %s, data type: %s, session: %s, requestedDates: %s", 
				cacheID, dataType, session, requestedDates));

		SQLiteDatabase database = openCacheFile(mServerType);
		if (database == null || !database.isOpen())
			return;
		
		try
		{
			// Matches spans that start on or before the requested start and end on or after the
			// requested end: for a request of day 10 to day 20, a stored span of day 5 to day 25
			// matches, but day 12 to day 25 does not. exchange_id is not filtered because the
			// cache key already begins with it.
			String sql = "SELECT start_date, end_date FROM chart_batch_dates " +
					"WHERE id = ? AND data_type = " + dataType.getValue() +
					" AND session = ? AND start_date <= ?" +
					" AND end_date >= ?";
			Cursor cursor = database.rawQuery(sql, new String[] {
					cacheID, session,
					requestedDates.start().toDateString(),
					requestedDates.end().toDateString() });
			while (cursor.moveToNext())
			{
				Range<NDateTime> range = Range.of(
						NDateTime.fromDateString(cursor.getString(0)), 
						NDateTime.fromDateString(cursor.getString(1)));
				retrievedRanges.add(range);
			}
			cursor.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "getBatchDataRanges(), Error retrieving data.", e);
		}
		finally
		{
			database.close();
		}
	}

	/**
	 * Reads every cached day in the inclusive requested range for the key and inflates compressed
	 * blobs. On an error, the days read so far are returned, so the result may be partial or
	 * empty.
	 */
	public List<MarketData> retrieveBatchData(String exchangeID, String marketCode, String marketID, ChartDataType dataType, 
			Range<NDateTime> requestedDates, SessionTimeRange sessionRange)
	{
		List<MarketData> marketData = new ArrayList<MarketData>();

		if (mCacheMode == CacheMode.Disabled || mCacheMode == CacheMode.ReadOnly)
		{
			Log.w(TAG, "cacheChartBatchData(), Cache not enabled. Mode: " + mCacheMode);
			return marketData;
		}
		
		String cacheID = (!marketID.isEmpty()) ? 
				String.format("%s-%s-%s", exchangeID, marketCode, marketID) : 
					String.format("%s-%s", exchangeID, marketCode);
		String session = !sessionRange.isEmpty() ? sessionRange.encoded() : "";
		Log.d(TAG, String.format("retrieveBatchData(), cacheID: %s, data type: %s, session: %s, requestedDates: %s", 
				cacheID, dataType, session, requestedDates));

		SQLiteDatabase database = openCacheFile(mServerType);
		if (database == null || !database.isOpen())
			return marketData;

		try
		{
			String sql = "SELECT market_id, trade_date, ttv, data_format, data_len, data_compressed, data FROM chart_batch_data " +
					"WHERE id = ? AND data_type = " + dataType.getValue() + " AND session = ? " +
					"AND trade_date >= ? AND trade_date <= ?";
			Cursor cursor = database.rawQuery(sql, new String[] {
					cacheID, session,
					requestedDates.start().toDateString(),
					requestedDates.end().toDateString() });
			while (cursor.moveToNext())
			{
				MarketData singleMarketData = new MarketData();

				singleMarketData.MarketID = cursor.getString(0);
				singleMarketData.TradeDate = NDateTime.fromDateString(cursor.getString(1));
				singleMarketData.TTV = cursor.getInt(2);
				// The format comes from the stored column, which cacheChartBatchData always sets
				// to T4Bin.
				singleMarketData.DataFormat = ChartDataFormat.get(cursor.getInt(3));
				int dataLen = cursor.getInt(4);
				boolean compressed = cursor.getInt(5) != 0;
				byte[] data = cursor.getBlob(6);
				// The data_compressed flag written by cacheChartBatchData decides whether the blob
				// is inflated back to its original bytes.
				if (compressed)
				{
					ByteArrayInputStream bis = new ByteArrayInputStream(data);

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Writing the deflated blob through an InflaterOutputStream leaves the
					// inflated bytes in bos once the stream is closed.
					InflaterOutputStream dos = new InflaterOutputStream(bos);

				    dos.write(data, 0, data.length);            	    	
				    dos.flush();
				    dos.close();

					bos.close();
					data = bos.toByteArray();
				}
				
				singleMarketData.BinData = data;
				marketData.add(singleMarketData);
			}
			cursor.close();
		}
		catch (Exception e)
		{
			Log.e(TAG, "retrieveBatchData(), Error retrieving cached data.", e);
		}
		finally
		{
			database.close();
		}

		return marketData;
	}

	/**
	 * Purges the cached data of every exchange listed in the message and
	 * stores the new generation for it.
	 * Also, updates earliest dates
	 * @param msg the cache generation message
	 */
	public void purgeExpiredCacheGenerations(MsgChartCacheGeneration msg)
	{
		if (mCacheMode == CacheMode.Disabled || mCacheMode == CacheMode.ReadOnly)
		{
			Log.w(TAG, "purgeExpiredCacheGenerations(), Cache not enabled. Mode: " + mCacheMode);
			return;
		}

		Log.d(TAG, String.format("purgeExpiredCacheGenerations(), msg: %s", msg));
		
		SQLiteDatabase database = openCacheFile(mServerType);
		if (database == null || !database.isOpen())
			return;

		// Uses two separate transactions: a failure in the purge does not stop the earliest dates
		// from being saved. Only the second block's finally closes the connection.
		try
		{
			database.beginTransaction();
			try
			{
				SQLiteStatement dataStatement = database.compileStatement("DELETE FROM chart_batch_data WHERE exchange_id = ?");
				SQLiteStatement datesStatement = database.compileStatement("DELETE FROM chart_batch_dates WHERE exchange_id = ?");
				SQLiteStatement genStatement = database.compileStatement("REPLACE INTO cache_generation VALUES (?, ?)");
				// Each listed exchange loses all its data rows and span rows whatever the
				// generation value is, and then its new generation is stored. The three statements
				// are rebound and reused for each exchange.
				for (ExchangeGeneration exGen : msg.ExchangeGenerations)
				{
					// Purge all data for exchangeID
					dataStatement.bindString(1, exGen.ExchangeID);
					dataStatement.execute();
					datesStatement.bindString(1, exGen.ExchangeID);
					datesStatement.execute();
					
					// Set new generation for exchangeID
					genStatement.bindString(1, exGen.ExchangeID);
					genStatement.bindString(2, exGen.Generation.toDateTimeString());
					genStatement.execute();
				}
				dataStatement.close();
				datesStatement.close();
				genStatement.close();

				database.setTransactionSuccessful();
			}
			finally
			{
				database.endTransaction();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "cacheChartBatchData(), Error purging exchange generation data.", e);
		}

		// Save earliest dates
		try
		{
			database.beginTransaction();
			try
			{
				SQLiteStatement statement = database.compileStatement("REPLACE INTO earliest_dates VALUES (?, ?, ?)");
				// The primary key on exchange and data type, with REPLACE, keeps one earliest date
				// per pair: the last one written.
				for (ExchangeEarliestDate exEarliest : msg.ExchangeEarliestDates)
				{
					statement.bindString(1, exEarliest.ExchangeID);
					statement.bindLong(2, exEarliest.DataType.getValue());
					statement.bindString(3, exEarliest.EarliestDate);
					statement.execute();
				}
				statement.close();
				database.setTransactionSuccessful();
			}
			finally
			{
				database.endTransaction();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "cacheChartBatchData(), Error saving earliest dates.", e);
		}
		finally
		{
			database.close();
		}
	}

	public void checkCacheFile()
	{
		// Only checks the mode; the file itself is not opened or examined here.
		if (mCacheMode == CacheMode.Disabled || mCacheMode == CacheMode.ReadOnly)
		{
			Log.w(TAG, "checkCacheFile(), Cache not enabled. Mode: " + mCacheMode);
			return;
		}
	}

	/**
	 * Opens the database and creates tables if they are not present.
	 */
	private synchronized static SQLiteDatabase openCacheFile(ServerType serverType)
	{
		// Static and synchronized, so only one thread at a time, across all instances, can open,
		// check or rebuild the file.
		Context context = T4Application.getContext();
		// The file lives in a private directory named after the server type, which getDir creates
		// when needed.
		File serverDir = context.getDir(serverType.name(), Context.MODE_PRIVATE);
		File dbFile = new File(serverDir, "chart_data.dat");
		
		// An existing file is reused only after this process has created one; otherwise the else
		// branch rebuilds it.
		if (dbFile.exists() && sCacheFlushed)
		{
			SQLiteDatabase database = SQLiteDatabase.openDatabase(
					dbFile.getAbsolutePath(), 
					null,
					SQLiteDatabase.OPEN_READWRITE);
		
			// user_version holds the schema version that createCacheFile wrote.
			SQLiteStatement statement = database.compileStatement("PRAGMA user_version;");
			int databaseVersion;
			try
			{
				databaseVersion = (int)statement.simpleQueryForLong();
				statement.close();
			}
			catch (SQLiteDoneException e)
			{
				databaseVersion = 0;
			}
			

			// On a version mismatch the connection is closed before the file is deleted, and a new
			// file is then built. If deletion fails, null is returned and callers skip their work.
			if (databaseVersion != DATABASE_VERSION)
			{
				Log.d(TAG, "openCacheFile(), Cache file version: " + databaseVersion + 
						", should be: " + DATABASE_VERSION + ". " +
						"Deleting outdated cache file.");
				database.close();
				if (dbFile.delete())
				{
					Log.d(TAG, "openCacheFile(), Outdated cache file '" + dbFile.getAbsolutePath() + "' deleted." );
					return createCacheFile(dbFile);
				}
				else
				{
					// Failed to delete outdated file
					Log.e(TAG, "openCacheFile(), Error: Unable to delete file '" + dbFile.getAbsolutePath() + "'");
					return null;
				}
			}
			else
			{
				// Good cached file
				return database;
			}
		}
		else
		{
			// No cached file, or first use since start: build a fresh one
			Log.d(TAG, "openCacheFile(), Cache file '" + dbFile.getAbsolutePath() + "' does not exist. Creating it." );
			return createCacheFile(dbFile);
		}
	}

	/**
	 * Deletes any existing file, then creates a new database and writes the version and schema,
	 * and finally marks the cache as flushed. On any failure it closes and deletes the partial
	 * file and returns null.
	 */
	private static SQLiteDatabase createCacheFile(File dbFile)
	{
		if (dbFile.exists() && !dbFile.delete())
		{
			Log.e(TAG, "createCacheFile(), Failed to delete existing cache file '" + 
					dbFile.getAbsolutePath() + "'");
			return null;
		}

		SQLiteDatabase database = SQLiteDatabase.openDatabase(
				dbFile.getAbsolutePath(),
				null,
				SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
		try
		{
			SQLiteStatement statement;

			statement = database.compileStatement("PRAGMA auto_vacuum=full;");
			statement.execute();
			statement.close();
			
			statement = database.compileStatement("PRAGMA user_version=" + DATABASE_VERSION + ";");
			statement.execute();
			statement.close();

			// The primary key covers exchange, cache key, type, session and trade day, giving one
			// blob per day for each key.
			statement = database.compileStatement("CREATE TABLE chart_batch_data (" +
					"exchange_id STRING, " +
					"id STRING, " +
					"data_type INTEGER, " +
					"session STRING, " +
					"trade_date STRING, " +
					"market_id STRING, " +
					"ttv INTEGER, " +
					"data_format INTEGER, " +
					"data_len INTEGER, " +
					"data_compressed INTEGER, " +
					"data BLOB, " +
					"PRIMARY KEY(exchange_id, id, data_type, session, trade_date) ON CONFLICT REPLACE" +
					");");
			statement.execute();
			statement.close();

			// Holds one span row per start date for each key; cacheChartBatchData deletes covering
			// spans before inserting the merged one.
			statement = database.compileStatement("CREATE TABLE chart_batch_dates (" +
					"exchange_id STRING, " +
					"id STRING, " +
					"data_type INTEGER, " +
					"session STRING, " +
					"start_date STRING, " +
					"end_date STRING, " +
					"PRIMARY KEY(exchange_id, id, data_type, session, start_date) ON CONFLICT REPLACE" +
					");");
			statement.execute();
			statement.close();

			statement = database.compileStatement("CREATE TABLE cache_generation (" +
					"exchange_id STRING, " +
					"generation STRING, " +
					"PRIMARY KEY(exchange_id) ON CONFLICT REPLACE" +
					");");
			statement.execute();
			statement.close();

			statement = database.compileStatement("CREATE TABLE earliest_dates (" +
					"exchange_id STRING, " +
					"data_type INTEGER, " +
					"earliest_date STRING, " +
					"PRIMARY KEY(exchange_id, data_type) ON CONFLICT REPLACE" +
					");");
			statement.execute();
			statement.close();

			statement = database.compileStatement("CREATE TABLE batch_history (" +
					"exchange_id STRING, " +
					"id STRING, " +
					"data_type INTEGER, " +
					"session STRING, " +
					"access_date STRING, " +
					"trade_date STRING, " +
					"PRIMARY KEY(exchange_id, id, data_type, session, access_date) ON CONFLICT REPLACE" +
					");");
			statement.execute();
			statement.close();

		}
		catch (Exception e)
		{
			Log.e(TAG, "createCacheFile(), Error.", e);
			if (database != null && database.isOpen())
			{
				try
				{
					database.close();
				}
				catch (Exception ex)
				{
				}
			}
			// Removes a partly built file so that the next open starts fresh.
			if (dbFile.exists())
				dbFile.delete();
			return null;
		}

		// Set only after the whole schema is created, so later opens in this process reuse the
		// file.
		sCacheFlushed = true;

		return database;
	}
}
