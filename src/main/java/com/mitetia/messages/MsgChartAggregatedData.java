/*
 * Decodes one chunk of aggregated chart data for a request ID; encoding throws. After the version
 * check it reads the request ID, status, status text, flags, three date-times and the active
 * market. It then reads a length-prefixed data block through readDataBytes. getRequestID lets
 * chart-response handling match this reply to its request.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ChartRequestStatus;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MsgChartAggregatedData extends Message
		implements ChartDataResponseMessage
{
// region Public members
	public String RequestID;
	public ChartRequestStatus Status;
	public String StatusMessage;
	public int ChartDataResponseFlags;
	public NDateTime TradeDateStart;
	public NDateTime TradeDateEnd;
	public NDateTime LastTradeTime;
	public String ActiveMarket;
	/**
	 * Never null after parsing: a zero or negative length gives an empty array.
	 */
	public byte[] Data;
// endregion

// region Public properties
	public String getRequestID() { return this.RequestID; }
// endregion

// region Public methods
	public MsgChartAggregatedData()
	{
		super(MessageType.ChartAggregatedData);
	}

	protected void parseMessageStream(short version, InputStream in)
			throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		if (version < this.getMessageType().getMinSupportedVersion()) {
			throw new MessageVersionNotSupportedException(this.getMessageType(), version,
					this.getMessageType().getMinSupportedVersion());
		}

		this.RequestID = readShortString(in);
		// Status and flags are each read as four bytes, unlike the one-byte status in other
		// messages.
		this.Status = ChartRequestStatus.get(readIntBytes(in, 4));
		this.StatusMessage = readString(in);
		this.ChartDataResponseFlags = readIntBytes(in, 4);
		this.TradeDateStart = readDateTime(in);
		this.TradeDateEnd = readDateTime(in);
		this.LastTradeTime = readDateTime(in);
		this.ActiveMarket = this.readShortString(in);
		// The block length is a four-byte prefix. Only a positive length causes any bytes to be
		// read.
		int len = readIntBytes(in, 4);
		if (len > 0) {
			this.Data = readDataBytes(in, len);
		}
		else
			this.Data = new byte[0];
	}

	/**
	 * Reads exactly len bytes, copying through a buffer of at most 8192 bytes. Each read may
	 * return fewer bytes than asked, so the loop continues until remaining reaches 0. For len
	 * 20000 there are at least three reads, such as 8192, 8192 and 3616. If the stream ends early
	 * the method throws instead of returning a short block.
	 */
	private static byte[] readDataBytes(InputStream in, int len) throws IOException
	{
		// The buffer is sized to len when that is smaller, so a 100-byte block allocates 100
		// bytes, not 8192.
		byte[] buf = new byte[Math.min(len, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int remaining = len;
		while (remaining > 0) {
			// The request is capped at remaining so the read never consumes bytes beyond this
			// block.
			int n = in.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0) {
				throw new EOFException("Unexpected end of chart data stream");
			}
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	protected byte[] buildMessageBytes()
			throws IOException, MessageEncodingNotSupported
	{
		throw new MessageEncodingNotSupported(this.getMessageType());
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();

		builder.append("MsgChartAggregatedData[");
		builder.append("RequestID: ").append(this.RequestID).append(", ");
		builder.append("Status: ").append(this.Status).append(", ");
		builder.append("StatusMessage: ").append(this.StatusMessage).append(", ");
		builder.append("ChartDataResponseFlags: ").append(this.ChartDataResponseFlags).append(", ");
		// The three date-times are dereferenced here, so toString depends on parsing having set
		// them.
		builder.append("TradeDateStart: ").append(TradeDateStart.toDateString()).append(", ");
		builder.append("TradeDateEnd: ").append(TradeDateEnd.toDateString()).append(", ");
		builder.append("LastTradeTime: ").append(LastTradeTime.toShortTimeString()).append(", ");
		builder.append("ActiveMarket: ").append(ActiveMarket).append(", ");
		// Only the size of the block is printed, not its contents.
		builder.append("Data: ").append(this.Data.length).append(" bytes");
		builder.append("]");

		return builder.toString();
	}
// endregion
}
