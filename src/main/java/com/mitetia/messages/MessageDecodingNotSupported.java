/*
 * Checked exception whose text names, by enum constant, a message type that this API cannot
 * decode.
 */
package com.mitetia.messages;

public class MessageDecodingNotSupported extends Exception {

	private static final long serialVersionUID = 1L;

	public MessageDecodingNotSupported(MessageType messageType) {
		super(String.format("Message %s does not support decoding in this API.", messageType.name()));
	}

}
