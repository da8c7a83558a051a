/*
 * Same layout as the heartbeat, a long timestamp then an integer, with the integer held as CPU
 * usage; neither field has a setter, so only parsing assigns them.
 */
package com.mitetia.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MsgHeartbeatResponse extends Message
{
	private long timeStamp = 0;
	/**
	 * Stays 0 on any locally built instance, because only parseMessageStream assigns it.
	 */
	private int CPUUsage = 0;
	
	public long getTimeStamp() { return timeStamp; }
	public int getCPUUsage() { return CPUUsage; }

	public MsgHeartbeatResponse()
	{
		super(MessageType.HeartbeatResponse);
	}
	
	@Override protected void parseMessageStream(short messageVersion, InputStream stream) throws IOException
	{
		timeStamp = readLong(stream);
		CPUUsage = readInteger(stream);
	}
	
	@Override protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		writeLong(buffer, timeStamp);
		writeInteger(buffer, CPUUsage);
		return buffer.toByteArray();
	}
	
	public String toString()
	{
		StringBuilder ret = new StringBuilder();
		ret.append("MsgHeartbeatResponse[");
		ret.append("TimeStamp: ").append(timeStamp).append(", ");
		ret.append("CPUUsage: ").append(CPUUsage);
		ret.append("]");
		return ret.toString();
	}

	
}
