/*
 * Builds the outgoing request that registers or removes a simple sign-in method for a user on a
 * device; decoding throws. The layout is two strings, two integer method values, and then a key
 * given as a length followed by that many raw bytes. toString shows the key Base64-encoded.
 */
package com.mitetia.messages;

import com.mitetia.definitions.SimpleSignInMethod;
import com.mitetia.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MsgChangeSSI extends Message
{
// region Public members
	public String UserID = "";
	public String DeviceID = "";
	/**
	 * Both methods default to None, so a request can register without removing, or remove without
	 * registering.
	 */
	public SimpleSignInMethod RegisterSSIMethod = SimpleSignInMethod.None;
	public SimpleSignInMethod RemoveSSIMethod = SimpleSignInMethod.None;
	/**
	 * The default empty array produces a length of 0 and no key bytes, so the key is optional on
	 * the wire.
	 */
	public byte[] BioMetricPKey = new byte[0];
// endregion

// region Public properties
	// none
// endregion

// region Public methods
	public MsgChangeSSI()
	{
		super(MessageType.ChangeSSI);
	}

	protected void parseMessageStream(short version, InputStream in)
			throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		throw new MessageDecodingNotSupported(this.getMessageType());
	}

	protected byte[] buildMessageBytes()
			throws IOException, MessageEncodingNotSupported
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		writeString(out, this.UserID);
		writeString(out, this.DeviceID);
		writeInteger(out, this.RegisterSSIMethod.getValue());
		writeInteger(out, this.RemoveSSIMethod.getValue());
		// The length prefix tells the reader where the key ends. A 32-byte key writes 32 followed
		// by the 32 bytes, and an empty key writes only 0.
		writeInteger(out, this.BioMetricPKey.length);
		// The raw bytes are copied unchanged, with no per-byte encoding.
		out.write(this.BioMetricPKey);

		return out.toByteArray();
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("MsgChangeSSI[");
		builder.append("UserID: ").append(this.UserID).append(", ");
		builder.append("DeviceID: ").append(this.DeviceID).append(", ");
		builder.append("RegisterSSIMethod: ").append(this.RegisterSSIMethod).append(", ");
		builder.append("RemoveSSIMethod: ").append(this.RemoveSSIMethod).append(", ");
		// Base64 keeps the binary key printable in logs.
		builder.append("BioMetricPKey: ").append(Base64.encodeBytes(this.BioMetricPKey));
		builder.append("]");
		return builder.toString();
	}
// endregion
}
