/*
 * Carries a user's settings text plus an optional file, and can be both decoded and encoded.
 * Parsing reads the four string fields, then the length-prefixed file bytes only when the version
 * is above 4. buildMessageBytes always writes the length and the bytes, writing a zero length for
 * the default empty array.
 */
package com.mitetia.messages;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class MsgUserSettings extends Message
{

	/**
	 * Empty defaults keep every field non-null. A message parsed at version 4 or lower leaves
	 * FileData as it was, which on a new instance is this empty array.
	 */
	public MsgUserSettings()
	{
		super(MessageType.UserSettings);
		Settings = "";
		FileData = new byte[0];
		UserID = "";
		Filename = "";
		Username = "";
	}

	public String Settings;
	public byte[] FileData;
	public String UserID;
	public String Filename;
	public String Username;


	@Override
	protected void parseMessageStream(short version, InputStream ins)
			throws IOException, MessageVersionNotSupportedException
	{
		if (version < this.getMessageType().getMinSupportedVersion())
			throw new MessageVersionNotSupportedException(this.getMessageType(),
					version, this.getMessageType().getMinSupportedVersion());
		Settings = readString(ins);
		UserID = readString(ins);
		// Filename and Username use the short string form, while Settings and UserID use
		// readString; buildMessageBytes mirrors that choice field by field.
		Filename = readShortString(ins);
		Username = readShortString(ins);
		// File data is only present from version 5 on
		if (version > 4)
		{
			int fileLen = readInteger(ins);
			FileData = readLengthBytes(ins, fileLen);
		}
	}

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
		writeString(s, Settings);
		writeString(s, UserID);
		writeShortString(s, Filename);
		writeShortString(s, Username);
		writeInteger(s, FileData.length);
		s.write(FileData);
	
		return s.toByteArray();
	}

	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("MsgUserSettings[");
		sb.append("UserID: ").append(UserID).append(", ");
		sb.append("Filename: ").append(Filename).append(", ");
		sb.append("Username: ").append(Username).append(", ");
		// Settings is shown only when there is no file data; with a 1500-byte file the output
		// shows File Len: 1500 instead.
		if (FileData.length > 0)
		{
			sb.append("File Len: ").append(FileData.length);
		}
		else
		{
			sb.append("Settings: ").append(Settings);
		}

		sb.append("]");
		return sb.toString();
	}



}
