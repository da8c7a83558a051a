/*
 * Outbound request that carries only an exchange ID, written with the long-string helper; parsing
 * one always throws.
 */
package com.mitetia.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MsgContractRequest extends Message
{
	public String ExchangeID = "";

	public MsgContractRequest()
	{
		super(MessageType.ContractRequest);
	}
	
	@Override protected void parseMessageStream(short messageVersion, InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		// This type supports only encoding, so any attempt to decode it fails immediately.
		throw new MessageDecodingNotSupported(getMessageType());
	}
	
	@Override protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported
	{
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		writeString(buffer, ExchangeID);
		return buffer.toByteArray();
	}
	
	public String toString()
	{
		StringBuilder ret = new StringBuilder();
		ret.append("MsgContractRequest[");
		ret.append("ExchangeID: " + ExchangeID);
		ret.append("]");
		return ret.toString();
	}
}
