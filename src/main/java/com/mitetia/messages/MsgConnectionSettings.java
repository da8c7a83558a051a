/*
 * Carries connection settings: a bandwidth type, a compression flag and the application source.
 * Decoding and encoding handle the same three fields in the same order, with the bandwidth type as
 * an integer and the source as a single byte.
 */
package com.mitetia.messages;

import com.mitetia.definitions.AppSource;
import com.mitetia.definitions.BandwidthType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MsgConnectionSettings extends Message {
	
	public BandwidthType BandwidthType;
    public boolean Compressed;
    public AppSource AppSource;

	public MsgConnectionSettings() {
		super(MessageType.ConnectionSettings);
	}
	
	@Override
	protected void parseMessageStream(short messageVersion, InputStream in) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
		// Versions below 2 are rejected before anything is read.
		if(messageVersion < 2) throw new MessageVersionNotSupportedException(getMessageType(), messageVersion, 2);
		
		// The fields share their enum types' names, so these calls go to each type's static get.
		BandwidthType = BandwidthType.get(readInteger(in));
		Compressed = readBoolean(in);
		AppSource = AppSource.get(readIntBytes(in, 1));
	}

	@Override
	protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		
		// The constructor leaves both enum fields null, so they must be set before encoding calls
		// getValue.
		writeInteger(out, BandwidthType.getValue());
		writeBoolean(out, Compressed);	
		writeIntBytes(out, AppSource.getValue(), 1);
		
		return out.toByteArray();
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MsgConnectionSettings[");
		sb.append("BandwidthType: ").append(BandwidthType).append(", ");
		sb.append("Compressed: ").append(Compressed).append(", ");
		sb.append("AppSource: ").append(AppSource);
		sb.append("]");
		return sb.toString();
	}

}
