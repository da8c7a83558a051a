/*
 * Carries a long timestamp followed by an integer last ping time, in the same order for reading
 * and writing.
 */
package com.mitetia.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MsgHeartbeat extends Message
{
	private long timeStamp = 0;
	/**
	 * Has no setter, so a locally built heartbeat sends 0 here unless the object was filled by
	 * parsing.
	 */
	private int lastPingTime = 0;
	
	public long getTimeStamp() { return timeStamp; }
	/**
	 * Returns this so the timestamp can be set while building the message in one expression.
	 */
	public MsgHeartbeat setTimeStamp(long ts) { timeStamp = ts; return this; }
	public int getLastPingTime() { return lastPingTime; }
	
	public MsgHeartbeat()
	{
		super(MessageType.Heartbeat);
	}
	
	@Override protected void parseMessageStream(short messageVersion, InputStream stream) throws IOException
	{
		timeStamp = readLong(stream);
		lastPingTime = readInteger(stream);
	}
	
	@Override protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		writeLong(buffer, timeStamp);
		writeInteger(buffer, lastPingTime);
		return buffer.toByteArray();
	}
	
	public String toString()
	{
		StringBuilder ret = new StringBuilder();
		ret.append("MsgHeartbeat[");
		ret.append("TimeStamp: ").append(timeStamp).append(", ");
		ret.append("LastPingTime: ").append(lastPingTime);
		ret.append("]");
		return ret.toString();
	}

	
}
