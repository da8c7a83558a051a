/*
 * Receive-only reply to a create request. After a minimum-version check it reads a request ID,
 * status detail, market reference and status code; encoding always throws.
 */
package com.mitetia.messages;

import com.mitetia.definitions.UDSStatus;

import java.io.IOException;
import java.io.InputStream;

public class MsgCreateUDSResponse extends Message
{
	public String RequestID;
	public String StatusDetail;
	public String MarketRef;
	public UDSStatus Status;
	
	public MsgCreateUDSResponse()
	{
		super(MessageType.CreateUDSResponse);
	}
	
	@Override protected void parseMessageStream(short messageVersion, InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		// The check comes first, so an unsupported version fails before any field is read.
		if(messageVersion < getMessageType().getMinSupportedVersion())
			throw new MessageVersionNotSupportedException(getMessageType(), messageVersion, getMessageType().getMinSupportedVersion());
		
		RequestID = readShortString(stream);
		StatusDetail = readShortString(stream);
		MarketRef = readShortString(stream);
		// The status code is read at width 1 and mapped through UDSStatus.get; what an unknown
		// code becomes depends on that method.
		Status = UDSStatus.get(readIntBytes(stream, 1));
	}
	
	@Override protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported
	{
		throw new MessageEncodingNotSupported(getMessageType());
	}
	
	public String toString()
	{
		StringBuilder ret = new StringBuilder();
		ret.append("MsgCreateUDSResponse[");
		ret.append("RequestID: ").append(RequestID).append(", ");
		ret.append("StatusDetail: ").append(StatusDetail).append(", ");
		ret.append("MarketRef: ").append(MarketRef).append(", ");
		ret.append("Status: ").append(Status).append("]");
		
		return ret.toString();
	}
}
