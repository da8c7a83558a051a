/*
 * Decodes a rejected depth subscription into the market ID, a time and a market mode, and logs the
 * raw mode value; it cannot be encoded.
 */
package com.mitetia.messages;

import com.mitetia.Log;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.MarketMode;

import java.io.IOException;
import java.io.InputStream;

public class MsgMarketDepthSubscribeReject extends Message
{
	public int MarketIdent;
	public String MarketID;
	public NDateTime Time;
	public MarketMode Mode;

	public MsgMarketDepthSubscribeReject()
	{
		super(MessageType.MarketDepthSubscribeReject);
	}

	@Override
	protected void parseMessageStream(short pMessageVersion, InputStream pStream)
			throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
		// The leading integer is read only to move past it in the stream; MarketIdent is not
		// assigned from it.
		readInteger(pStream);
		this.MarketID = readString(pStream);
		this.Time = readDateTime(pStream);
		// The mode is read here as a full integer, not in the readIntBytes(..., 1) form used by
		// MsgMarketDepthTradeD.
		int mode = readInteger(pStream);
		Log.d("MsgMarketDepthSubRej", Integer.toString(mode));
		this.Mode = MarketMode.get(mode);
	}

	@Override
	protected byte[] buildMessageBytes() throws IOException,
			MessageEncodingNotSupported {
		throw new MessageEncodingNotSupported(getMessageType());
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("MsgMarketDepthSubscribeReject[");
		buffer.append("MarketID: ").append(MarketID).append(", ");
		buffer.append("Time: ").append(Time).append(", ");
		buffer.append("Mode: ").append(Mode).append("]");
		return buffer.toString();
	}
}
