/*
 * Encodes the client's current chart cache generation as a single date-time to send to the server.
 * Decoding is refused with MessageDecodingNotSupported, so this message only goes out from the
 * client.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A message sent from the client to the server carrying the client's
 * current chart cache generation date.
 */
public class MsgChartCacheGenerationRequest extends Message {

	public NDateTime CurrentGeneration;
	
	public MsgChartCacheGenerationRequest() {
		super(MessageType.ChartCacheGenerationRequest);
		// Defaults to NDateTime.MinValue, so a request that is encoded without being set still
		// carries a date-time and not a null.
		CurrentGeneration = NDateTime.MinValue;
	}

	@Override
	protected void parseMessageStream(short messageVersion, InputStream in) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
		throw new MessageDecodingNotSupported(getMessageType());
	}

	@Override
	protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The payload is just this one date-time, written with the base class's date-time
		// encoding.
		writeDateTime(out, CurrentGeneration);
		return out.toByteArray();
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MsgChartCacheGenerationRequest[");
		sb.append("CurrentGeneration: ").append(CurrentGeneration).append(", ");
		sb.append("]");
		return sb.toString();
	}

}
