/*
 * Builds the outgoing request that subscribes to depth data for one market; decoding it throws.
 * Callers set the public fields, and buildMessageBytes writes them in a fixed order that differs
 * from the field order, with MarketID ahead of ExchangeID.
 */
package com.mitetia.messages;

import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MsgMarketDepthSubscribe extends Message
{
	public String ExchangeID = "";
	public String MarketID = "";
	/**
	 * The defaults request NoSubscription buffering at Normal depth levels, with history and trade
	 * volume enabled.
	 */
	public DepthBuffer SubscriptionDepthBuffer = DepthBuffer.NoSubscription;
	public DepthLevels SubscriptionDepthLevels = DepthLevels.Normal;
	public boolean CreateMarket = false;
	public boolean EnableHistory = true;
	public boolean EnableTradeVolume = true;
	public String ContractID = "";
	public boolean MCQuotes = false;
	public boolean DueToConnection = false; // Indicates there was a connection failure that led to a recovery
	public String Group = "";
	public boolean Delayed = false; // Delayed quote request

	public MsgMarketDepthSubscribe()
	{
		super(MessageType.MarketDepthSubscribe);
	}

	@Override
	protected void parseMessageStream(short pMessageVersion, InputStream pStream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
		throw new MessageDecodingNotSupported(getMessageType());
	}

	@Override
	protected byte[] buildMessageBytes() throws IOException,
	MessageEncodingNotSupported {
		ByteArrayOutputStream ms = new ByteArrayOutputStream();
		// MarketID goes on the wire before ExchangeID even though ExchangeID is declared first.
		// The order of these calls is the byte layout.
		writeString(ms,this.MarketID);
		writeString(ms,this.ExchangeID);
		// Enums are sent as their getValue() integers through writeInteger, unlike the
		// readIntBytes(..., 1) form used by the depth messages here.
		writeInteger(ms,this.SubscriptionDepthBuffer.getValue());
		writeInteger(ms,this.SubscriptionDepthLevels.getValue());	
		writeBoolean(ms,this.CreateMarket);
		writeBoolean(ms,this.EnableHistory);
		writeBoolean(ms,this.EnableTradeVolume);
		writeString(ms,this.ContractID);
		writeBoolean(ms,this.MCQuotes);
		// The earlier fields use writeString and writeBoolean, while the last three use
		// writeShortString and writeBooleanAlt. Each field's writer fixes its encoding, so
		// changing a writer changes the bytes sent.
		writeBooleanAlt(ms,this.DueToConnection);
		writeShortString(ms,this.Group);
		writeBooleanAlt(ms,this.Delayed);
		return ms.toByteArray();
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("MsgMarketDepthSubscribe[");
		buffer.append("ExchangeID: ").append(this.ExchangeID).append(", ");
		buffer.append("MarketID: ").append(this.MarketID).append(", ");
		buffer.append("DepthBuffer: ").append(this.SubscriptionDepthBuffer).append(", ");
		buffer.append("DepthLevels: ").append(this.SubscriptionDepthLevels).append(", ");
		buffer.append("CreateMarket: ").append(this.CreateMarket).append(", ");
		buffer.append("EnableHistory: ").append(this.EnableHistory).append(", ");
		buffer.append("EnableTradeVolume: ").append(this.EnableTradeVolume).append(", ");
		buffer.append("ContractID: ").append(this.ContractID).append(", ");
		buffer.append("MCQuotes: ").append(this.MCQuotes).append(", ");
		buffer.append("DueToConnection: ").append(this.DueToConnection).append(", ");
		buffer.append("Group: ").append(this.Group).append(", ");
		buffer.append("Delayed: ").append(this.Delayed);
		buffer.append("]");
		return buffer.toString();
	}
}
