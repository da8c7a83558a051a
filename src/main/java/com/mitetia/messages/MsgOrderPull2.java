/*
 * Builds the outgoing byte form of an order-pull request: callers fill the public header fields
 * and add Order entries, then buildMessageBytes writes them through the Message write helpers in a
 * fixed sequence. Only orders whose Send flag is true reach the bytes, and the second per-order
 * section repeats them in the same list order. Decoding is refused, so this type is only ever
 * encoded, and toString gives a readable dump of every field and every order, sent or not.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ApplicationType;
import com.mitetia.definitions.PrimaryUserType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MsgOrderPull2 extends Message
{
	public String             AccountID;
	public String             ExchangeID;
	public String             MarketID;
	public String             ExchangeLoginID;
	public String             UserID;
	public String             UserName;
	public String             UserAddress;
	public NDateTime          Time;
	public String             ExecutingLoginID;
	public String             SessionID;
	public String             AppID;
	public String             AppName;
	public String             UserSvr;
	/**
	 * Defaults to Primary so buildMessageBytes can call getValue() without the caller setting it;
	 * if it is set to null, that call throws NullPointerException.
	 */
	public PrimaryUserType    PrimaryUser = PrimaryUserType.Primary;
	public String             RoutingUserID;
	public String             RoutingUserName;
	public String             ExchangeLocation;
	public String             UserRoles;
	public ApplicationType    AppType = ApplicationType.Manual;
	public List<Order>        Orders = new ArrayList<Order>();
	public String             ATSRegulatoryID;
	/**
	 * LinkedHashMap keeps insertion order, so the extra instruction pairs are iterated in the
	 * order they were put.
	 */
	public LinkedHashMap<String,String> InstructionExtra = new LinkedHashMap<String,String>();
	
	public MsgOrderPull2()
	{
		super(MessageType.OrderPull2);
	}
	
	@Override
	protected void parseMessageStream(short version, InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		// Every call throws, whatever the version: this message has no decoder.
		throw new MessageDecodingNotSupported(getMessageType());
	}

	@Override
	protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		
		writeShortString(stream, AccountID);
		writeShortString(stream, ExchangeID);
		writeShortString(stream, MarketID);
		writeShortString(stream, ExchangeLoginID);
		writeShortString(stream, UserID);
		writeShortString(stream, UserName);
		writeShortString(stream, UserAddress);
		writeDateTime   (stream, Time);
		writeShortString(stream, ExecutingLoginID);
		writeShortString(stream, SessionID);
		writeShortString(stream, AppID);
		writeShortString(stream, AppName);
		writeShortString(stream, UserSvr);
		// Enums go out as their getValue() number rather than their name, so renaming a constant
		// leaves the bytes unchanged but changing its value does not.
		writeIntBytes   (stream, PrimaryUser.getValue(), 1);
		writeShortString(stream, RoutingUserID);
		writeShortString(stream, RoutingUserName);
		writeShortString(stream, ExchangeLocation);
		writeShortString(stream, UserRoles);
		writeIntBytes   (stream, AppType.getValue(), 1);
		
		// The count of Send orders must precede any order, so it needs its own pass. For three
		// orders with the second marked Send false, 2 is written and each later loop also emits 2
		// entries. A null element in Orders throws NullPointerException here.
		int orderCount=0;
		for (Order order:Orders) {if (order.Send) orderCount++;}
		writeInteger(stream, orderCount);
		for (Order order:Orders) if (order.Send)
		{
			writeShortString(stream, order.UniqueID);
			writeShortString(stream, order.ExchangeOrderID);
			writeShortString(stream, order.Tag);
			// Tags are sent here as numbers and again as text after ATSRegulatoryID. For example,
			// "4711" becomes 4711 here and "4711" there, while "A1" becomes 0 here but keeps its
			// text there.
			writeLong       (stream, parseExchangeTag(order.FirstExchangeTag));
			writeLong       (stream, parseExchangeTag(order.LastExchangeTag));
			writeShortString(stream, order.TagClOrdId);
		}
		writeShortString(stream, ATSRegulatoryID);
		// This pass writes no count of its own, so it relies on the count above and must keep the
		// same Send filter and list order as the first block.
		for (Order order:Orders) if (order.Send)
		{
			writeShortString(stream, order.FirstExchangeTag);
			writeShortString(stream, order.LastExchangeTag);
		}
		writeStringDictionary(stream, InstructionExtra);
		
		return stream.toByteArray();
	}
	
	// Numeric value of an exchange tag, or 0 when it is missing or not a number.
	private static long parseExchangeTag(String tag)
	{
		// Long.parseLong throws NumberFormatException for null, for an empty string and for values
		// outside the long range (such as twenty nines), so each of those also yields 0.
		try { return Long.parseLong(tag); }
		catch (NumberFormatException e) { return 0; }
	}
	
	@Override
	public String toString()
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("MsgOrderPull2[");
		stringBuilder.append("AccountID: ").append(AccountID).append(", "); 
		stringBuilder.append("ExchangeID: ").append(ExchangeID).append(", "); 
		stringBuilder.append("MarketID: ").append(MarketID).append(", "); 
		stringBuilder.append("ExchangeLoginID: ").append(ExchangeLoginID).append(", "); 
		stringBuilder.append("UserID: ").append(UserID).append(", "); 
		stringBuilder.append("UserName: ").append(UserName).append(", "); 
		stringBuilder.append("UserAddress: ").append(UserAddress).append(", "); 
		stringBuilder.append("Time: ").append(Time).append(", "); 
		stringBuilder.append("ExecutingLoginID: ").append(ExecutingLoginID).append(", "); 
		stringBuilder.append("SessionID: ").append(SessionID).append(", "); 
		stringBuilder.append("AppID: ").append(AppID).append(", "); 
		stringBuilder.append("AppName: ").append(AppName).append(", "); 
		stringBuilder.append("UserSvr: ").append(UserSvr).append(", "); 
		stringBuilder.append("PrimaryUser: ").append(PrimaryUser).append(", "); 
		stringBuilder.append("RoutingUserID: ").append(RoutingUserID).append(", "); 
		stringBuilder.append("RoutingUserName: ").append(RoutingUserName).append(", "); 
		stringBuilder.append("ExchangeLocation: ").append(ExchangeLocation).append(", "); 
		stringBuilder.append("UserRoles: ").append(UserRoles).append(", "); 
		stringBuilder.append("AppType: ").append(AppType).append(", "); 
		stringBuilder.append("ATSRegulatoryID: ").append(ATSRegulatoryID).append(","); 
		stringBuilder.append("InstructionExtra: ").append(InstructionExtra).append(","); 

		// Every order is listed, including those with Send false, so the dump can show orders that
		// buildMessageBytes leaves out.
		stringBuilder.append("Orders: ").append(",\n");
		for (Order order:Orders)
		{
			stringBuilder.append("  Order["); 
			stringBuilder.append("UniqueID: ").append(order.UniqueID).append(", "); 
			stringBuilder.append("ExchangeOrderID: ").append(order.ExchangeOrderID).append(", "); 
			stringBuilder.append("Tag: ").append(order.Tag).append(", "); 
			stringBuilder.append("FirstExchangeTag: ").append(order.FirstExchangeTag).append(", "); 
			stringBuilder.append("LastExchangeTag: ").append(order.LastExchangeTag).append(", "); 
			stringBuilder.append("TagClOrdId").append(order.TagClOrdId).append(", "); 
			stringBuilder.append("Send: ").append(order.Send); 
			stringBuilder.append("]\n");
		}

		return stringBuilder.toString();
	}

	/**
	 * One order to pull. Its text fields start as empty strings rather than null, and Send starts
	 * true, so a new Order is written unless the caller clears Send.
	 */
	public static class Order
	{ 
		public String UniqueID = "";
		public String ExchangeOrderID = "";
		public String Tag = "";
		public String FirstExchangeTag = "";
		public String LastExchangeTag = "";
		public String TagClOrdId = "";
		public boolean Send = true;
	}
}
