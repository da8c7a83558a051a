/*
 * Holds one system log record: its time, event type and message, set at construction.
 */
package com.mitetia.t4android.systemlog;

import com.mitetia.datetime.NDateTime;

public class LogEntry
{
	public final NDateTime Time;
	public final EventType Event;
	public final String Message;

	public LogEntry( NDateTime time, EventType evt, String msg )
	{
		this.Time = time;
		this.Event = evt;
		this.Message = msg;
	}
}
