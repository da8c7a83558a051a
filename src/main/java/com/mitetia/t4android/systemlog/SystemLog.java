/*
 * Keeps one process-wide, in-memory list of log entries and tells registered handlers about each
 * added entry and each clear. Handler exceptions are logged and do not stop the remaining
 * handlers.
 */
package com.mitetia.t4android.systemlog;

import com.mitetia.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SystemLog
{
    private static String TAG = "SystemLog";
    
	public interface SystemLogHandler
	{
		void onNewEntry( LogEntry e );
		void onClear();
	}
	
	private static List<LogEntry> mEntries = new ArrayList<LogEntry>();
	
	/**
	 * Copy-on-write lets the unsynchronized register and unregister run while handlers are being
	 * iterated.
	 */
	private static List<SystemLogHandler> mHandlers = new CopyOnWriteArrayList<SystemLogHandler>();
	
	public static synchronized void addEntry( LogEntry entry )
	{
		mEntries.add( entry );
		
		// Handlers run on the caller's thread while the class lock is held.
		for( SystemLogHandler h:mHandlers )
		{
			try
			{
				h.onNewEntry( entry );
			}
			catch( Exception ex )
			{
				Log.e( TAG, "addEntry(), Handler threw an exception.", ex );
			}
				
		}
	}
	
	public static synchronized Iterable<LogEntry> getEntries()
	{
		return( new ArrayList<LogEntry>( mEntries ) );
	}
	
	/**
	 * Registering and copying under one lock means no entry is added between the snapshot and
	 * registration, so none is missed or delivered twice.
	 */
	public static synchronized List<LogEntry> getEntriesAndRegisterHandler( SystemLogHandler handler )
	{
		registerHandler( handler );

		return( new ArrayList<LogEntry>( mEntries ) );
	}

	public static synchronized void clear()
	{
		mEntries.clear();

		for( SystemLogHandler h:mHandlers )
		{
			try
			{
				h.onClear();
			}
			catch( Exception ex )
			{
				Log.e( TAG, "clear(), Handler threw an exception.", ex );
			}
				
		}
	}

	public static void registerHandler( SystemLogHandler handler )
	{
		if( !mHandlers.contains( handler ) )
			mHandlers.add( handler );
	}
	
	public static void unregisterHandler( SystemLogHandler handler )
	{
		if( mHandlers.contains( handler ) )
			mHandlers.remove( handler );
	}
}
