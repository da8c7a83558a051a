/*
 * Decodes an incoming trade update for one market into totals, the last trade price and volume,
 * the trade side, per-order volumes and the market mode; encoding it throws. parseMessageStream
 * checks the version, reads the fields in wire order, then normalizes two of them: a null price
 * becomes Price.Zero, and order volumes are made non-negative.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BidOffer;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.priceconversion.Price;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class MsgMarketDepthTradeD extends Message 
{
	public String MarketID;
	public NDateTime Time;
	public int TotalTradedVolume;
	public int LastTradeVolume;
	public int TotalTradeCount;
	public Price LastTradePrice;
	public boolean DueToSpread;
	public BidOffer AtBidOrOffer;
	public boolean Delayed = false;
	/**
	 * Starts as an empty array, so it is non-null before any parse.
	 */
	public int[] OrderVolumes = new int[0];
	public MarketMode MarketMode_2;


	public MsgMarketDepthTradeD() 
	{
		super(MessageType.MarketDepthTradeD);
	}

	@Override
	protected void parseMessageStream(short pMessageVersion, InputStream pStream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
		if (pMessageVersion < getMessageType().getMinSupportedVersion()) {
			throw new MessageVersionNotSupportedException(getMessageType(), pMessageVersion, getMessageType().getMinSupportedVersion());
		}

		this.MarketID = readShortString(pStream);
		this.Time = readDateTime(pStream);
		this.TotalTradedVolume = readInteger(pStream);
		this.LastTradeVolume = readInteger(pStream);
		this.DueToSpread = readBooleanAlt(pStream);
		this.AtBidOrOffer = BidOffer.get(readIntBytes(pStream,1));
		// The wire order differs from the field order: Delayed and OrderVolumes come before
		// TotalTradeCount and LastTradePrice, so the reads must keep this sequence.
		this.Delayed = readBooleanAlt(pStream);
		this.OrderVolumes = readIntegerArray(pStream);
		this.TotalTradeCount = readInteger(pStream);
		this.LastTradePrice = readPrice(pStream);
		this.MarketMode_2 = MarketMode.get(readIntBytes(pStream,1));
		// The null check runs after every field has been read, so substituting Price.Zero does not
		// affect the stream position.
		if (this.LastTradePrice == null) {
			this.LastTradePrice = Price.Zero;
		}

		// Each order volume is made non-negative in place; for example, [-5, 3] becomes [5, 3].
		// Math.abs leaves Integer.MIN_VALUE negative.
		for (int i = 0; i < this.OrderVolumes.length; i++) {
			this.OrderVolumes[i] = Math.abs(this.OrderVolumes[i]);	
		}
	}

	@Override
	protected byte[] buildMessageBytes() throws IOException,
	MessageEncodingNotSupported {
		// This is a receive-only message, so encoding always throws.
		throw new MessageEncodingNotSupported(getMessageType());
	}

	@Override
	public String toString() {
		StringBuilder buffer = new StringBuilder();
		buffer.append("MsgMarketDepthTradeD[");
		buffer.append("MarketID: ").append(MarketID).append(", ");
		buffer.append("Time: ").append(Time).append(", ");
		buffer.append("TotalTradedVolume: ").append(TotalTradedVolume).append(", ");
		buffer.append("TotalTradeCount: ").append(TotalTradeCount).append(", ");
		buffer.append("LastTradePrice: ").append(LastTradePrice).append(", ");
		buffer.append("LastTradeVolume: ").append(LastTradeVolume).append(", ");
		buffer.append("DueToSpread: ").append(DueToSpread).append(", ");
		buffer.append("AtBidOrOffer: ").append(AtBidOrOffer).append(", ");
		buffer.append("OrderVolumes: ").append(Arrays.toString(OrderVolumes)).append(", ");
		buffer.append("Delayed: ").append(Delayed).append(", ");
		buffer.append("MarketMode: ").append(MarketMode_2);
		buffer.append("]");
		return buffer.toString();
	}

}
