/*
 * Decodes an incoming market depth snapshot into a message object and renders it as text; it
 * cannot be encoded. parseMessageStream fills three nested holders in one pass: ModeData gets the
 * market mode and flags, TradeData gets the trade totals and the last outright and spread trades,
 * and DepthData gets four lists of DepthLine. Each parse replaces all three holders. Fields are
 * read strictly in wire order, so changing the sequence of reads shifts every later field.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BidOffer;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.MarketFlags2;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.priceconversion.Price;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Set;

public class MsgMarketDepthD extends Message
{
	/**
	 * One level of a depth side: a price, the volume at that price and the number of orders, read
	 * as three consecutive values.
	 */
	public static class DepthLine
	{
		public DepthLine(Price pPrice, int pVolume, int pNumOfOrders)
		{
			this.Price = pPrice;
			this.Volume = pVolume;
			this.NumOfOrders = pNumOfOrders;
		}

		public Price Price;
		public int Volume;
		public int NumOfOrders;
	}

	/**
	 * Trade statistics carried with a depth snapshot. The Spd fields hold the last spread trade,
	 * which parseMessageStream copies from the outright trade when the wire marks it as skipped.
	 */
	public static class TradeData
	{
		public TradeData()
		{
			// AtBidOrOffer starts as Undefined rather than null until parsing sets it.
			AtBidOrOffer = BidOffer.Undefined;
		}

		public int TotalTradedVolume;
		public int TotalTradeCount;
		public Price LastTradePrice;
		public int LastTradeVolume;
		public int LastTradeTotalVolume;
		public Price LastTradeSpdPrice;
		public int LastTradeSpdVolume;
		public int LastTradeSpdTotalVolume;
		public boolean DueToSpread;
		public BidOffer AtBidOrOffer;
	}

	public static class ModeData
	{
		public ModeData()
		{
			Mode = MarketMode.Undefined;
		}

		public MarketMode Mode;
		/**
		 * Flags stays null until parseMessageStream assigns it from the flag integer.
		 */
		public Set<MarketFlags2> Flags;
	}

	public static class DepthData
	{
		public DepthData()
		{
			// The four lists are created empty, so the holder can be used before any lines are
			// added.
			Bids = new ArrayList<DepthLine>();
			Offers = new ArrayList<DepthLine>();
			ImpliedBids = new ArrayList<DepthLine>();
			ImpliedOffers = new ArrayList<DepthLine>();
		}

		public ArrayList<DepthLine> Bids;
		public ArrayList<DepthLine> Offers;
		public ArrayList<DepthLine> ImpliedBids;
		public ArrayList<DepthLine> ImpliedOffers;
	}

	public int MarketIdent;
	public String MarketID = "";
	public int Numerator;
	public DepthLevels IncludedDepthLevels = DepthLevels.Undefined;
	public DepthLevels ChangeLevel = DepthLevels.Undefined;
	public DepthBuffer ChangeBuffer = DepthBuffer.NoSubscription;
	public NDateTime Time;
	public boolean Delayed;
	public TradeData DepthTrade = new TradeData();
	public DepthData Depth = new DepthData();
	public ModeData DepthMode = new ModeData();

	public MsgMarketDepthD()
	{
		super(MessageType.MarketDepthD);
	}

	@Override
	protected void parseMessageStream(short pMessageVersion, InputStream pStream)
			throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
		if (pMessageVersion < getMessageType().getMinSupportedVersion()) {
			throw new MessageVersionNotSupportedException(getMessageType(), pMessageVersion, getMessageType().getMinSupportedVersion());
		}
		// New holders are created before reading, so lines are not appended to lists from an
		// earlier parse of this object. Code that kept the old holders still sees the old data.
		Depth = new DepthData();
		DepthTrade = new TradeData();
		DepthMode = new ModeData();

		this.MarketIdent = read7BitInteger(pStream);
		// MarketID is on the wire only when MarketIdent is 0. For any other ident it is not read
		// and the field keeps its prior value; for example, ident 42 leaves MarketID as "" on a
		// new object.
		if (this.MarketIdent == 0)
			this.MarketID = readShortString(pStream);
		this.Delayed = readBooleanAlt(pStream);
		this.Time = read7BitDateTime(pStream);
		this.ChangeBuffer = DepthBuffer.get(readIntBytes(pStream,1));
		this.ChangeLevel = DepthLevels.get(readIntBytes(pStream,1));
		this.DepthMode.Mode = MarketMode.get(read7BitInteger(pStream));
		this.DepthMode.Flags = MarketFlags2.fromFlags(read7BitInteger(pStream));
		this.DepthTrade.TotalTradedVolume = read7BitInteger(pStream);
		this.DepthTrade.TotalTradeCount = read7BitInteger(pStream);
		this.DepthTrade.DueToSpread = readBooleanAlt(pStream);
		this.DepthTrade.AtBidOrOffer = BidOffer.get(readIntBytes(pStream,1));
		this.DepthTrade.LastTradePrice = read7BitPriceN(pStream);
		this.DepthTrade.LastTradeTotalVolume = read7BitInteger(pStream);
		this.DepthTrade.LastTradeVolume = read7BitInteger(pStream);
		// A true flag means no separate spread trade follows on the wire.
		boolean skipped = readBooleanAlt(pStream);

		if (!skipped) {
			this.DepthTrade.LastTradeSpdPrice = read7BitPriceN(pStream);
			this.DepthTrade.LastTradeSpdTotalVolume = read7BitInteger(pStream);
			this.DepthTrade.LastTradeSpdVolume = read7BitInteger(pStream);
		} else {
			// The spread fields copy the outright trade, so LastTradeSpdPrice refers to the same
			// Price object as LastTradePrice.
			this.DepthTrade.LastTradeSpdPrice = this.DepthTrade.LastTradePrice;
			this.DepthTrade.LastTradeSpdTotalVolume = this.DepthTrade.LastTradeTotalVolume;
			this.DepthTrade.LastTradeSpdVolume = this.DepthTrade.LastTradeVolume;
		}
		// Each of the four sections is a count read with readIntBytes(pStream, 1), followed by
		// that many lines. A count of 0 leaves that list empty and reads nothing more for that
		// side.
		int bidCount = readIntBytes(pStream,1);
		DepthLine dl;
		// ensureCapacity only pre-sizes the backing array for the count; the list size is still 0
		// here.
		this.Depth.Bids.ensureCapacity(bidCount);

		for (int i = 0; i < bidCount; i++) {
			// Java evaluates arguments left to right, so price, volume and order count are read in
			// that wire order. Reordering the constructor parameters would misassign them.
			dl = new DepthLine(read7BitPrice(pStream), read7BitInteger(pStream), read7BitInteger(pStream));
			this.Depth.Bids.add(dl);
		}
		int offerCount = readIntBytes(pStream, 1);
		this.Depth.Offers.ensureCapacity(offerCount);

		for (int i = 0; i < offerCount; i++) {
			dl = new DepthLine(read7BitPrice(pStream), read7BitInteger(pStream), read7BitInteger(pStream));
			this.Depth.Offers.add(dl);
		}
		// Implied bids and offers follow the outright sides and use the same three-value line
		// layout.
		int impBidCount = readIntBytes(pStream, 1);
		this.Depth.ImpliedBids.ensureCapacity(impBidCount);

		for (int i = 0; i < impBidCount; i++) {
			dl = new DepthLine(read7BitPrice(pStream), read7BitInteger(pStream), read7BitInteger(pStream));
			this.Depth.ImpliedBids.add(dl);
		}
		int impOfferCount = readIntBytes(pStream, 1);
		this.Depth.ImpliedOffers.ensureCapacity(impOfferCount);

		for (int i = 0; i < impOfferCount; i++) {
			dl = new DepthLine(read7BitPrice(pStream), read7BitInteger(pStream), read7BitInteger(pStream));
			this.Depth.ImpliedOffers.add(dl);
		}
	}

	@Override
	protected byte[] buildMessageBytes() throws IOException,
	MessageEncodingNotSupported {
		// The depth snapshot is receive-only; encoding it throws.
		throw new MessageEncodingNotSupported(getMessageType());
	}

	@Override
	public String toString() {
		// Only the sizes of the depth lists are printed, not the individual lines.
		StringBuilder buffer = new StringBuilder();
		buffer.append("MsgMarketDepthD[");
		buffer.append("MarketIdent: ").append(MarketIdent).append(", ");
		buffer.append("MarketID: ").append(MarketID).append(", ");
		buffer.append("Numerator: ").append(Numerator).append(", ");
		buffer.append("IncludedDepthLevels: ").append(IncludedDepthLevels).append(", ");
		buffer.append("ChangeLevel: ").append(ChangeLevel).append(", ");
		buffer.append("ChangeBuffer: ").append(ChangeBuffer).append(", ");
		buffer.append("Time: ").append(Time).append(", ");
		buffer.append("Delayed: ").append(Delayed).append(", ");
		buffer.append("Mode: ").append(this.DepthMode.Mode).append(", ");
		buffer.append("ModeFlags: ").append(this.DepthMode.Flags).append(", ");
		buffer.append("TotalTradedVolume: ").append(this.DepthTrade.TotalTradedVolume).append(", ");
		buffer.append("LastTradePrice: ").append(this.DepthTrade.LastTradePrice).append(", ");
		buffer.append("LastTradeVolume: ").append(this.DepthTrade.LastTradeVolume).append(", "); 
		buffer.append("LastTradeTotalVolume: ").append(this.DepthTrade.LastTradeTotalVolume).append(", ");
		buffer.append("LastTradeSpdPrice: ").append(this.DepthTrade.LastTradeSpdPrice).append(", ");
		buffer.append("LastTradeSpdVolume: ").append(this.DepthTrade.LastTradeSpdVolume).append(", ");
		buffer.append("LastTradeSpdTotalVolume: ").append(this.DepthTrade.LastTradeSpdTotalVolume).append(", ");
		buffer.append("DueToSpread: ").append(this.DepthTrade.DueToSpread).append(", ");
		buffer.append("AtBidOrOffer: ").append(this.DepthTrade.AtBidOrOffer).append(", ");
		buffer.append("Bid Count: ").append(this.Depth.Bids.size()).append(", ");
		buffer.append("Offer Count: ").append(this.Depth.Offers.size()).append(", ");
		buffer.append("ImpliedBid Count: ").append(this.Depth.ImpliedBids.size()).append(", ");
		buffer.append("ImpliedOffer Count: ").append(this.Depth.ImpliedOffers.size()).append("]");
		return buffer.toString();
	}
}
