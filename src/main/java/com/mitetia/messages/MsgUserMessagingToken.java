/*
 * Carries a user's MessaginToken, device, MessagingPKey bytes and two ThreeState delivery
 * settings, and can be both decoded and encoded. The constructor gives every field a non-null
 * default. parseMessageStream and buildMessageBytes use the same field order, including
 * DeliverUserAlerts before ConfigJSON although ConfigJSON is declared first. In both directions
 * the byte array is framed by an integer length prefix.
 */
package com.mitetia.messages;

import com.mitetia.definitions.ThreeState;
import com.mitetia.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MsgUserMessagingToken extends Message
{

	/**
	 * The defaults matter because buildMessageBytes reads MessagingPKey.length and calls getValue
	 * on both ThreeState fields; a null in any of them would throw there.
	 */
	public MsgUserMessagingToken()
	{
		super(MessageType.UserMessagingToken);
		Success = false;
		UserID = "";
		DeviceID = "";
		MessaginToken = "";
		MessagingPKey = new byte[0];
		DeliverPositionUpdates = ThreeState.NotSpecified;
		ConfigJSON = "";
		DeliverUserAlerts = ThreeState.NotSpecified;
	}

	public boolean Success;
	public String UserID;
	public String DeviceID;
	public String MessaginToken;
	public byte[] MessagingPKey;
	public ThreeState DeliverPositionUpdates;
	public String ConfigJSON;
	public ThreeState DeliverUserAlerts;

	@Override
	protected void parseMessageStream(short version, InputStream ins)
			throws IOException, MessageVersionNotSupportedException,
			MessageDecodingNotSupported
	{
		if (version < this.getMessageType().getMinSupportedVersion())
			throw new MessageVersionNotSupportedException(this.getMessageType(),
					version, this.getMessageType().getMinSupportedVersion());
		Success = readBooleanAlt(ins);
		UserID = readString(ins);
		DeviceID = readString(ins);
		MessaginToken = readString(ins);
		// A negative length is rejected by readLengthBytes before any buffer is allocated.
		int len = readInteger(ins);
		MessagingPKey = readLengthBytes(ins, len);
		DeliverPositionUpdates = ThreeState.get(readIntBytes(ins, 1));
		DeliverUserAlerts = ThreeState.get(readIntBytes(ins, 1));
		ConfigJSON = readString(ins);
	}

	/**
	 * Uses the same bounded chunked read as MsgSSIChallenge: at most 8192 bytes per read, looping
	 * until len bytes arrive or the stream ends.
	 */
	private static byte[] readLengthBytes(InputStream ins, int len) throws IOException
	{
		if (len < 0)
			throw new IOException("Invalid data length: " + len);
		ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, 8192));
		byte[] buf = new byte[8192];
		int remaining = len;
		while (remaining > 0)
		{
			int n = ins.read(buf, 0, Math.min(buf.length, remaining));
			if (n < 0)
				throw new EOFException();
			out.write(buf, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	@Override
	protected byte[] buildMessageBytes() throws IOException,
			MessageEncodingNotSupported
	{
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		writeBooleanAlt(s, Success);
		writeString(s, UserID);
		writeString(s, DeviceID);
		writeString(s, MessaginToken);
		// The length is written just before the raw bytes so the reader knows how many to take; an
		// empty array writes 0 and no bytes.
		writeInteger(s, MessagingPKey.length);
		s.write(MessagingPKey);
		// Each ThreeState is written as one byte from getValue, matching the one-byte read through
		// ThreeState.get.
		writeIntBytes(s, DeliverPositionUpdates.getValue(), 1);
		writeIntBytes(s, DeliverUserAlerts.getValue(), 1);
		writeString(s, ConfigJSON);
		return s.toByteArray();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("MsgUserMessagingToken[");
		sb.append("Success: ").append(Success).append(", ");
		sb.append("UserID: ").append(UserID).append(", ");
		sb.append("DeviceID: ").append(DeviceID).append(", ");
		sb.append("MessaginToken: ").append(MessaginToken).append(", ");
		// Base64 turns the raw bytes into printable text for the log line.
		sb.append("MessagingPKey: ").append(
				Base64.encodeBytes(MessagingPKey)).append(", ");
		sb.append("DeliverPositionUpdates: ").append(
				DeliverPositionUpdates).append(", ");
		sb.append("DeliverUserAlerts: ").append(
				DeliverUserAlerts).append(", ");
		sb.append("ConfigJSON: ").append(ConfigJSON);
		sb.append("]");
		return sb.toString();
	}

}
