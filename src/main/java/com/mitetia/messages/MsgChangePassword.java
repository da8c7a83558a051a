/*
 * Builds the outgoing password-change request; decoding throws. buildMessageBytes writes four
 * strings in a fixed order: user ID, current password, new password and new PIN. toString masks
 * every secret value.
 */
package com.mitetia.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MsgChangePassword extends Message
{
// region Public members
	public String UserID = "";
	/**
	 * Each field defaults to an empty string, so a request built without setting a field sends an
	 * empty value rather than reaching writeString with null.
	 */
	public String Password = "";
	public String NewPassword = "";
	public String NewPIN = "";
// endregion

// region Public properties
	// none
// endregion

// region Public methods
	public MsgChangePassword()
	{
		super(MessageType.ChangePassword);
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

		// The receiver tells the fields apart by position only, so this order must match its
		// reader.
		writeString(out, this.UserID);
		writeString(out, this.Password);
		writeString(out, this.NewPassword);
		writeString(out, this.NewPIN);

		return out.toByteArray();
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("MsgChangePassword[");
		builder.append("UserID: ").append(this.UserID).append(", ");
		// A fixed mask is printed in place of the value, so logged messages never contain the
		// passwords or PIN, and the mask does not reveal their length.
		builder.append("Password: ").append("*****").append(", ");
		builder.append("NewPassword: ").append("*****").append(", ");
		builder.append("NewPIN: ").append("*****");
		builder.append("]");
		return builder.toString();
	}
// endregion
}
