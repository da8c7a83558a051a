/*
 * Decodes the reply to a sign-in method change; encoding throws. After the version check it reads
 * the user ID, the device ID, an integer result code and an integer of method flags. The flags are
 * expanded into a set of SimpleSignInMethod values.
 */
package com.mitetia.messages;

import com.mitetia.definitions.LoginResult;
import com.mitetia.definitions.SimpleSignInMethod;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

public class MsgChangeSSIResponse extends Message
{
// region Public members
	public String UserID = "";
	public String DeviceID = "";
	public LoginResult Result = LoginResult.Unknown;
	/**
	 * Starts empty and is replaced by the parsed set, not added to.
	 */
	public Set<SimpleSignInMethod> SSIMethods = new HashSet<SimpleSignInMethod>();
// endregion

// region Public properties
	// none
// endregion

// region Public methods
	public MsgChangeSSIResponse()
	{
		super(MessageType.ChangeSSIResponse);
	}

	protected void parseMessageStream(short version, InputStream in)
			throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		// Versions below the type's minimum throw before any field is consumed.
		if (version < this.getMessageType().getMinSupportedVersion()) {
			throw new MessageVersionNotSupportedException(this.getMessageType(), version,
					this.getMessageType().getMinSupportedVersion());
		}

		// The strings and integers carry no tags, so they must be read in exactly this order.
		this.UserID = this.readString(in);
		this.DeviceID = this.readString(in);
		this.Result = LoginResult.get(this.readInteger(in));
		// One integer carries every active method as a bit flag. fromFlags turns it into a set, so
		// a zero value gives no methods.
		this.SSIMethods = SimpleSignInMethod.fromFlags(this.readInteger(in));
	}

	protected byte[] buildMessageBytes()
			throws IOException, MessageEncodingNotSupported
	{
		throw new MessageEncodingNotSupported(this.getMessageType());
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("MsgChangeSSIResponse[");
		builder.append("UserID: ").append(this.UserID).append(", ");
		builder.append("DeviceID: ").append(this.DeviceID).append(", ");
		builder.append("Result: ").append(this.Result);
		builder.append(", ");
		builder.append("SSIMethods: ").append(this.SSIMethods);
		builder.append("]");
		return builder.toString();
	}
// endregion
}
