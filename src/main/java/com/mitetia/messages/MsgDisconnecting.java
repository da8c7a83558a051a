/*
 * Body-less disconnect notice: it encodes to zero bytes and parses nothing, so only the message
 * type carries meaning.
 */
package com.mitetia.messages;

import java.io.IOException;
import java.io.InputStream;

public class MsgDisconnecting extends Message
{
    public MsgDisconnecting() { super(MessageType.Disconnecting); }
	@Override protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported { return new byte[0]; }
	@Override protected void parseMessageStream(short messageVersion, InputStream stream) throws IOException { }
	public String toString() { return "MsgDisconnecting[]"; }
}
