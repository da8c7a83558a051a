/*
 * Encodes a request for the order history of one UniqueID on a given trade date; it is send-only,
 * so decoding always throws. buildMessageBytes writes UniqueID and then TradeDate, and that order
 * is the wire layout.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MsgOrderHistoryRequest extends Message
{
	public MsgOrderHistoryRequest()
	{
		super(MessageType.OrderHistoryRequest);
	}
	
	public String UniqueID = "";
	/**
	 * Has no initializer, so TradeDate is null until a caller assigns it before the message is
	 * built.
	 */
	public NDateTime TradeDate;
	
	@Override
	protected void parseMessageStream(short msgVersion, InputStream messageData)
			throws IOException, MessageVersionNotSupportedException,
			MessageDecodingNotSupported
	{
		throw new MessageDecodingNotSupported(getMessageType());
	}
	
	@Override
	protected byte[] buildMessageBytes() throws IOException,
			MessageEncodingNotSupported
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		writeString(output, UniqueID);
		writeDateTime(output, TradeDate);
		return output.toByteArray();
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("MsgOrderHistoryRequest[");
		builder.append("UniqueID: ").append(UniqueID).append(", ");
		builder.append("tradeDate: ").append(TradeDate);
		builder.append("]");
		return builder.toString();
	}
}
