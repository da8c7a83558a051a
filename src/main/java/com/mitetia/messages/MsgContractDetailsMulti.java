/*
 * Decodes a batch of nested messages that share one exchange ID; encoding always throws, so this
 * type is receive-only.
 */
package com.mitetia.messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MsgContractDetailsMulti extends Message
{
	public String exchangeID = "";
	public List<Message> messages = new ArrayList<Message>();
	
	public String getExchangeID() { return exchangeID; }
	public List<Message> getMessages() { return messages; }
	
	public MsgContractDetailsMulti() { super(MessageType.ContractDetailsMulti); }
	
	protected void parseMessageStream(short messageVersion, InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		exchangeID = readString(stream);
		// Clearing first keeps a repeated parse from adding to earlier entries.
		messages.clear();
		// Each entry is decoded by Message.getMessage from the same stream. Null results are
		// dropped, so the list can be shorter than the count, and a count of zero or below reads
		// nothing more.
		short nMessages = readShort(stream);
		for(int i=0; i<nMessages; i++)
		{
			Message message = Message.getMessage(stream);
			if(message != null)
				messages.add(message);
		}
	}
	
	protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported
	{
		throw new MessageEncodingNotSupported(getMessageType());
	}
	
	public String toString()
	{
		StringBuilder ret = new StringBuilder();
		ret.append("MsgContractDetailsMulti[");
		ret.append("ExchangeID: " + exchangeID + ",\n");
		for(Message message:messages)
			ret.append("   Message." + message.toString() + "\n");
		ret.append("]");
		
		return ret.toString();
	}
}
