/*
 * Keeps a message body as raw bytes. Parsing drains the rest of the stream into one array, and
 * building returns that same array, so the body round-trips unchanged whatever its type.
 */
package com.mitetia.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A message of any type kept as its undecoded body bytes; encoding writes them back unchanged.
 */
public class MsgRawData extends Message {
	private byte[] data;

	public MsgRawData(MessageType type, byte[] data) {
		super(type);
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}

	@Override
	protected void parseMessageStream(short version, InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		// Copies 4096-byte chunks until read reports end of stream with -1. A 10,000-byte body
		// takes three reads of 4096, 4096 and 1808 bytes.
		for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
		data = buffer.toByteArray();
	}

	@Override
	protected byte[] buildMessageBytes() {
		return data;
	}

	@Override
	public String toString() {
		return "MsgRawData[Type: " + getMessageType() + ", Length: " + data.length + "]";
	}
}
