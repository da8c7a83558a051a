/*
 * Checked exception thrown by buildMessageBytes of receive-only messages, naming the type that
 * cannot be encoded.
 */
package com.mitetia.messages;

public class MessageEncodingNotSupported extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageEncodingNotSupported(MessageType messageType) {
		super(String.format("Message %s does not support encoding in this API.", messageType.name()));
	}

}
