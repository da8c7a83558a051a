/*
 * Holds a SignalType inside a message object. Both the encoding and the decoding methods throw, so
 * this message is never serialized by these methods. Its only content is the signal, exposed
 * through getSignal.
 */
package com.mitetia.messages;

import com.mitetia.UnValidated;
import com.mitetia.messages.application.SignalType;

import java.io.IOException;
import java.io.InputStream;

@UnValidated
public class MsgApplicationSignal extends Message
{
// region Private members
	private final SignalType signal;
// endregion

// region Public properties
	public SignalType getSignal() { return this.signal; }
// endregion

// region Public methods
	public MsgApplicationSignal(SignalType signal)
	{
		super(MessageType.SignalMessage);

		this.signal = signal;
	}

	protected void parseMessageStream(short version, InputStream in)
			throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		// This type has no wire form in either direction, so parsing always throws.
		throw new MessageDecodingNotSupported(this.getMessageType());
	}

	protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported
	{
		throw new MessageEncodingNotSupported(this.getMessageType());
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();

		builder.append("MsgApplicationSignal[");
		builder.append("signal: ").append(this.signal);
		builder.append("]");

		return builder.toString();
	}
// endregion
}
