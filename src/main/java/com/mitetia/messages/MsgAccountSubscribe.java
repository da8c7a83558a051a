/*
 * Builds the outgoing account subscription message; decoding is not supported and throws.
 * buildMessageBytes writes the Subscribe value, then the number of accounts, then each account's
 * ID and last-update time, then the two flags. The receiver can only split the repeated entries
 * correctly because the count comes first.
 */
package com.mitetia.messages;

import com.mitetia.definitions.AccountBuffer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MsgAccountSubscribe extends Message
{
// region Account class definition
	public static class Account
	{
		public Account(String accountID, long lastUpdate) {
			this.AccountID = accountID;
			this.LastUpdate = lastUpdate;
		}

		public String AccountID;

		public long LastUpdate;
	}
// endregion

// region Public members
	public AccountBuffer Subscribe;
	/**
	 * Entries are written in list order; an empty list writes a count of 0 and no entries.
	 */
	public List<Account> Accounts = new ArrayList<Account>();
	public boolean DueToConnection;
	public boolean CacheAccount;
// endregion

// region Public properties
	// none
// endregion

// region Public methods
	public MsgAccountSubscribe()
	{
		super(MessageType.AccountSubscribe);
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

		// Subscribe must be assigned before building, because its value is read here without a
		// null check.
		writeInteger(out, Subscribe.getValue());
		writeInteger(out, this.Accounts.size());
		for (Account a : this.Accounts) {
			writeString(out, a.AccountID);
			writeLong(out, a.LastUpdate);
		}
		// Both flags are written after the account entries, so their position depends on how many
		// accounts were written.
		writeBooleanAlt(out, DueToConnection);
		writeBooleanAlt(out, CacheAccount);

		return out.toByteArray();
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();

		builder.append("MsgAccountSubscribe[");
		builder.append("Subscribe: ").append(this.Subscribe).append(", ");
		builder.append("DueToConnection: ").append(this.DueToConnection).append(", ");
		builder.append("CacheAccount: ").append(this.CacheAccount).append(", ");
		// Only the number of accounts is logged, not their IDs or times.
		builder.append("n accounts: ").append(this.Accounts.size());
		builder.append("]");

		return builder.toString();
	}
// endregion
}
