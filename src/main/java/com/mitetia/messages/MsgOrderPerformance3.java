/*
 * Carries per-order duration figures for one account and market, and both decodes and encodes them
 * with the same layout: AccountID, MarketID, a Historical flag, a record count, then for each
 * order its UniqueID and four integers. parseMessageStream and buildMessageBytes mirror each
 * other's field order, so a change to one needs the same change to the other. toString renders the
 * orders as a bracketed list.
 */
package com.mitetia.messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MsgOrderPerformance3 extends Message
{
	public MsgOrderPerformance3()
	{
		super(MessageType.OrderPerformance3);
	}
	
	public String AccountID;
	public String MarketID;
	public boolean Historical;
	/**
	 * Parsing appends to this list rather than replacing it, so a freshly constructed instance
	 * ends up with exactly the decoded record count.
	 */
	public List<Order> Orders = new ArrayList<Order>();
	
	@Override
	protected void parseMessageStream(short msgVersion, InputStream messageData)
			throws IOException, MessageVersionNotSupportedException,
			MessageDecodingNotSupported
	{
		if( msgVersion < this.getMessageType().getMinSupportedVersion() )
		{
			throw new MessageVersionNotSupportedException(getMessageType(), msgVersion, getMessageType().getMinSupportedVersion());
		}
		
		// Only the decoded AccountID is upper-cased; buildMessageBytes writes whatever value is
		// set.
		AccountID = readShortString(messageData).toUpperCase(Locale.US);
		MarketID = readShortString(messageData);
		Historical = readBooleanAlt(messageData);
		// A count of zero or less runs the loop no times and leaves Orders as it was.
		int recCount = readInteger(messageData);
		
		for(int i = 0; i < recCount; i++)
		{
			Order order = new Order();
			order.UniqueID = readShortString(messageData);
			order.APIDuration = readInteger(messageData);
			order.UHDuration = readInteger(messageData);
			order.AHDuration = readInteger(messageData);
			order.EHDuration = readInteger(messageData);
			Orders.add(order);
		}
	}
	
	@Override
	protected byte[] buildMessageBytes() throws IOException,
			MessageEncodingNotSupported
	{
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		writeShortString(output, AccountID);
		writeShortString(output, MarketID);
		writeBooleanAlt(output, Historical);
		// The count written is the list size, so the receiver reads exactly the records that
		// follow it.
		writeInteger(output, Orders.size());
		for(Order order : Orders)
		{
			writeShortString(output, order.UniqueID);
			writeInteger(output, order.APIDuration);
			writeInteger(output, order.UHDuration);
			writeInteger(output, order.AHDuration);
			writeInteger(output, order.EHDuration);
		}
		return output.toByteArray();
	}
	
	@Override
	public String toString()
	{
		StringBuilder build = new StringBuilder();
		build.append("MsgOrderPerformance3[");
		build.append("AccountID: ").append(AccountID).append(", ");
		build.append("MarketID: ").append(MarketID).append(", ");
		build.append("Historical: ").append(Historical).append(", ");
		build.append("Orders: ");
		int ordCount = Orders.size();
		for(int i = 0; i < ordCount; i++)
		{
			Order order = Orders.get(i);
			build.append("[");
			build.append("UniqueID: ").append(order.UniqueID).append(", ");
			build.append("APIDuration: ").append(order.APIDuration).append(", ");
			build.append("UHDuration: ").append(order.UHDuration).append(", ");
			build.append("AHDuration: ").append(order.AHDuration).append(", ");
			build.append("EHDuration: ").append(order.EHDuration);
			build.append("]");
			// The separator goes only between orders: two orders print as [...], [...], and an
			// empty list prints Orders: ].
			if(i < ordCount-1)
				build.append(", ");
		}
		build.append("]");
		return build.toString();
	}
	
	/**
	 * One record per order, holding its UniqueID and four integer durations in wire order.
	 */
	public static class Order
	{
		public String UniqueID;
		public int APIDuration;
		public int UHDuration;
		public int AHDuration;
		public int EHDuration;
	}
}
