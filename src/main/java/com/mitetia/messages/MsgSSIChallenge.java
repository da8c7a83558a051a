/*
 * Receives a challenge as a length-prefixed byte array and refuses to encode itself, so this type
 * is only ever decoded; its text form hides the bytes.
 */
package com.mitetia.messages;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MsgSSIChallenge extends Message
{

	public MsgSSIChallenge()
	{
		super(MessageType.SSIChallenge);
	}
	
	public byte[] ChallengeValue = new byte[0];
	
	@Override
	protected void parseMessageStream(short version, InputStream ins) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		if (version < this.getMessageType().getMinSupportedVersion())
			throw new MessageVersionNotSupportedException(this.getMessageType(), version, this.getMessageType().getMinSupportedVersion());
		int len = readInteger(ins);
		ChallengeValue = readLengthBytes(ins, len);
	}

	/**
	 * Reads exactly len bytes, looping because read may return fewer than asked; with full reads,
	 * a length of 20000 arrives as 8192, 8192 and 3616. A length of zero gives an empty array, a
	 * negative length throws IOException and an early end of stream throws EOFException.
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
	protected byte [] buildMessageBytes() throws IOException, MessageEncodingNotSupported
	{
		throw new MessageEncodingNotSupported(getMessageType());
	}
	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("MsgSSIChallenge[");
		// Prints *** when a value is present and nothing when it is empty, so the challenge bytes
		// never reach the log.
		sb.append("ChallengeValue: ").append(ChallengeValue.length > 0 ? "***" : "");
		sb.append("]");
		return sb.toString();
	}

}
