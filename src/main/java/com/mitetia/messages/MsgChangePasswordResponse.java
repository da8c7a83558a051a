/*
 * Decodes the reply to a password change; encoding throws. After the version check it reads the
 * user ID as a string and a result code as an integer. LoginResult.get maps that code to Result.
 */
package com.mitetia.messages;

import com.mitetia.definitions.LoginResult;

import java.io.IOException;
import java.io.InputStream;

public class MsgChangePasswordResponse extends Message
{
// region Public members
	public String UserID = "";
	/**
	 * Stays Unknown until a reply has been parsed, which separates "not yet decoded" from any
	 * decoded result.
	 */
	public LoginResult Result = LoginResult.Unknown;
// endregion

// region Public properties
	// none
// endregion

// region Public methods
	public MsgChangePasswordResponse()
	{
		super(MessageType.ChangePasswordResponse);
	}

	protected void parseMessageStream(short version, InputStream in)
			throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		// Versions below the type's minimum are rejected before any field is read.
		if (version < this.getMessageType().getMinSupportedVersion()) {
			throw new MessageVersionNotSupportedException(this.getMessageType(), version,
					this.getMessageType().getMinSupportedVersion());
		}

		this.UserID = this.readString(in);
		// The code is read as a full integer, not as a single byte, and the user ID must be read
		// first because the fields sit back to back.
		this.Result = LoginResult.get(this.readInteger(in));
	}

	protected byte[] buildMessageBytes()
			throws IOException, MessageEncodingNotSupported
	{
		throw new MessageEncodingNotSupported(this.getMessageType());
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("MsgChangePasswordResponse[");
		builder.append("UserID: ").append(this.UserID).append(", ");
		builder.append("Result: ").append(this.Result);
		builder.append("]");
		return builder.toString();
	}
// endregion
}
