/*
 * Receive-only day-change notice for an account: parsing fills the account id, market id and trade
 * date from the stream in that order, and encoding always throws MessageEncodingNotSupported.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MsgAccountDayChange extends Message {
	
	public String AccountID;
	public String MarketID;
	public NDateTime TradeDate;
	
	/**
	 * Nothing is initialised here, so all three fields stay null, and toString prints null for
	 * them, until parseMessageStream runs.
	 */
	public MsgAccountDayChange() {
		super(MessageType.AccountDayChange);
		
	}

	@Override
	protected void parseMessageStream(short version, InputStream message_stream) throws IOException,
			MessageVersionNotSupportedException, MessageDecodingNotSupported {

		// The AccountDayChange minimum is 2, so version 1 throws before anything is read.
		if (version < getMessageType().getMinSupportedVersion()) {
			throw new MessageVersionNotSupportedException(getMessageType(), version, getMessageType().getMinSupportedVersion());
		}
	
		// Only the account id is upper-cased; the market id is kept exactly as sent.
		this.AccountID = this.readString(message_stream).toUpperCase(Locale.US);
		this.MarketID = this.readString(message_stream);
		this.TradeDate = this.readDateTime(message_stream);
	}

	@Override
	protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
		
		throw new MessageEncodingNotSupported(getMessageType());
	}

	public String toString() {
		
		StringBuilder message = new StringBuilder();
	
		message.append("MsgAccountDayChange[");
		
		message.append("AccountID: ").append(this.AccountID).append(", ");
		message.append("MarketID: ").append(this.MarketID).append(", ");
		message.append("tradeDate: ").append(this.TradeDate);
	
		message.append("]");
		
		return message.toString();
	}
	
}
