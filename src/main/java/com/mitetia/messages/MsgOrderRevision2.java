/*
 * Builds the outgoing byte form of an order-revision request carrying new volumes, prices and
 * trailing settings for one or more orders. Callers fill the header fields and Order entries, then
 * buildMessageBytes writes the header, a count of the orders whose Send flag is true, and a main
 * per-order block. Several further sections follow, each walking the same Send orders in the same
 * list order, interleaved with message-level fields. Prices go out twice: as integer tick fields
 * in the main block, and as Price values in a later block preceded by the HasDecimalPrices flag.
 * Decoding is refused, and toString dumps the fields and every order.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ApplicationType;
import com.mitetia.definitions.AutoPullType;
import com.mitetia.definitions.PrimaryUserType;
import com.mitetia.definitions.priceconversion.Price;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MsgOrderRevision2 extends Message 
{ 
    public String            AccountID;
    public String            ExchangeID;
    public String            MarketID;
    public String            ExchangeLoginID;
    public String            UserID;
    public String            UserName;
    public String            UserAddress;
    public NDateTime         Time;
    public String            ExecutingLoginID;
    public String            SessionID;
    public String            AppID;
    public String            AppName;
    public String            UserSvr;
    /**
     * Unlike the other enums here it has no default, so it must be set before buildMessageBytes;
     * otherwise the getValue() call throws NullPointerException.
     */
    public PrimaryUserType   PrimaryUser;
    public String            RoutingUserID;
    public String            RoutingUserName;
    public String            ExchangeLocation;
    public String            UserRoles;
    public ApplicationType   AppType = ApplicationType.Manual;
    public AutoPullType      AutoPull = AutoPullType.None;
    public List<Order>       Orders = new ArrayList<Order>();
    public String            SMPID; 
    public String            ATSRegulatoryID;
    /**
     * Starts empty rather than null, unlike SMPID and ATSRegulatoryID, which stay null unless the
     * caller sets them.
     */
    public String            AuthorizedTraderID = "";
    public LinkedHashMap<String,String> InstructionExtra = new LinkedHashMap<String,String>();
    /**
     * Sent once, ahead of the per-order Price values rather than with each order, so one flag
     * covers every order in the message.
     */
    public boolean           HasDecimalPrices = true;
    
    public MsgOrderRevision2()
    {
            super(MessageType.OrderRevision2);
    }
    
    @Override
	protected void parseMessageStream(short version, InputStream stream ) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
    {   
    	// Throws for every version: this message can only be built, never parsed.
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
        writeIntBytes   (stream, PrimaryUser.getValue(), 1);
        writeShortString(stream, RoutingUserID);
        writeShortString(stream, RoutingUserName);
        writeShortString(stream, ExchangeLocation);
        writeShortString(stream, UserRoles);
        writeIntBytes   (stream, AppType.getValue(), 1);
        // AutoPull follows AppType directly; moving either one shifts every byte after it.
        writeIntBytes   (stream, AutoPull.getValue(), 1);
        
        // The Send count is computed before any order is written so that it can precede the main
        // block. It also sizes the four later per-order loops, none of which writes its own count.
        // For example, with four orders and one of them marked Send false, 3 is written and each
        // loop emits 3 entries.
        int orderCount=0;
        for (Order order:Orders) {if (order.Send) orderCount++;}
        writeInteger(stream, orderCount);

        for (Order order:Orders) if (order.Send)
        {
            writeShortString(stream, order.UniqueID);
            writeShortString(stream, order.ExchangeOrderID);
            writeInteger    (stream, order.Volume);
            // Tick counts are sent here as integers; the matching Price objects go out much later,
            // after HasDecimalPrices, so the bytes carry both forms of each price.
            writeInteger    (stream, order.LimitTicks);
            writeInteger    (stream, order.StopTicks);
            writeInteger    (stream, order.RevisionType);
            writeShortString(stream, order.Tag);
            writeInteger    (stream, order.TrailTicks);
            writeInteger    (stream, order.TrailRevisionInterval);
            writeInteger    (stream, order.TrailRevisionChange);
            writeShortString(stream, order.ActivationValue);
            // These are the same tags as the text pair written after the MaxVolume loop; a
            // non-numeric or out-of-range tag is sent as 0 here but keeps its text there.
            writeLong       (stream, parseExchangeTag(order.FirstExchangeTag));
            writeLong       (stream, parseExchangeTag(order.LastExchangeTag));
            writeInteger    (stream, order.WorkingVolume);
            writeInteger    (stream, order.MaxShow);
            writeShortString(stream, order.TagClOrdId);
        }
        
        // SMPID and ATSRegulatoryID sit between the main block and the MaxVolume loop, so they are
        // written before the remaining per-order sections.
        writeShortString(stream, SMPID); 
        writeShortString(stream, ATSRegulatoryID);
         
        // MaxVolume is kept out of the main block and sent in its own pass, one integer per Send
        // order in list order.
        for (Order order:Orders) if (order.Send)
            writeInteger(stream, order.MaxVolume);
        
        for (Order order:Orders) if (order.Send)
        {
            writeShortString(stream, order.FirstExchangeTag);
            writeShortString(stream, order.LastExchangeTag);
        }
        // AuthorizedTraderID and the HasDecimalPrices flag separate the tag texts from the Price
        // block.
        writeShortString(stream, AuthorizedTraderID);
        writeBooleanAlt(stream, HasDecimalPrices);
        
        for (Order order:Orders) if (order.Send)
        {
            // Three Price values per Send order, always in limit, stop, trail sequence. TrailPrice
            // starts null, so a caller who leaves it unset passes null to writePrice.
            writePrice(stream, order.LimitPrice);
            writePrice(stream, order.StopPrice);
            writePrice(stream, order.TrailPrice);
        }
        // The dictionary comes between the Price block and the ActivationDetails pass, so the last
        // per-order section follows it.
        writeStringDictionary(stream, InstructionExtra);
        // ActivationDetails is the last thing written, and it uses writeString rather than the
        // writeShortString used for every other text field here.
        for (Order order:Orders) if (order.Send)
            writeString    (stream, order.ActivationDetails);
        
        return stream.toByteArray();
    }

    // Numeric value of an exchange tag, or 0 when it is missing or not a number.
    private static long parseExchangeTag(String tag)
    {
        // Null, empty, non-numeric and out-of-range text all make Long.parseLong throw
        // NumberFormatException, so each becomes 0, while "12345" becomes 12345.
        try { return Long.parseLong(tag); }
        catch (NumberFormatException e) { return 0; }
    }

    @Override
	public String toString() 
	{ 
	    StringBuilder stringBuilder = new StringBuilder();
	    stringBuilder.append("MsgOrderRevision2["); 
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
	    stringBuilder.append("AutoPull: ").append(AutoPull).append(", "); 
	    stringBuilder.append("SMPID: ").append(SMPID).append(", "); 
	    stringBuilder.append("ATSRegulatoryID: ").append(ATSRegulatoryID).append(",");
	    stringBuilder.append("AuthorizedTraderID: ").append(AuthorizedTraderID).append(",");
	    stringBuilder.append("HasDecimalPrices: ").append(HasDecimalPrices).append(",");
	    stringBuilder.append("InstructionExtra: ").append(InstructionExtra).append(",");
	    stringBuilder.append("Orders: ").append(",\n");

	    // Lists every order, Send or not, but omits LimitTicks, StopTicks, TrailTicks and
	    // ActivationDetails, so the dump does not show every value that buildMessageBytes writes.
	    for (Order order:Orders)
	    {
	        stringBuilder.append("  Order["); 
	        stringBuilder.append("UniqueID: ").append(order.UniqueID).append(", "); 
	        stringBuilder.append("ExchangeOrderID: ").append(order.ExchangeOrderID).append(", "); 
	        stringBuilder.append("Volume: ").append(order.Volume).append(", "); 
	        stringBuilder.append("MaxVolume: ").append(order.MaxVolume).append(", "); 
	        stringBuilder.append("LimitPrice: ").append(order.LimitPrice).append(", "); 
	        stringBuilder.append("StopPrice: ").append(order.StopPrice).append(", "); 
	        stringBuilder.append("RevisionType: ").append(order.RevisionType).append(", "); 
	        stringBuilder.append("Tag: ").append(order.Tag).append(", "); 
	        stringBuilder.append("TrailPrice: ").append(order.TrailPrice).append(", "); 
	        stringBuilder.append("TrailRevisionInterval: ").append(order.TrailRevisionInterval).append(", "); 
	        stringBuilder.append("TrailRevisionChange: ").append(order.TrailRevisionChange).append(", "); 
	        stringBuilder.append("ActivationValue: ").append(order.ActivationValue).append(", "); 
	        stringBuilder.append("FirstExchangeTag: ").append(order.FirstExchangeTag).append(", "); 
	        stringBuilder.append("LastExchangeTag: ").append(order.LastExchangeTag).append(", "); 
	        stringBuilder.append("WorkingVolume: ").append(order.WorkingVolume).append(", "); 
	        stringBuilder.append("MaxShow: ").append(order.MaxShow).append(", "); 
	        stringBuilder.append("TagClOrdId").append(order.TagClOrdId).append(", "); 
	        stringBuilder.append("Send: ").append(order.Send); 
	        stringBuilder.append("]\n");
	    }
	    

	    return stringBuilder.toString();
	}

	/**
	 * One order revision. Its text fields start empty and Send starts true, while the int fields
	 * default to 0 and the three Price fields to null unless set.
	 */
	public static class Order
	{
	    public String     UniqueID = "";
	    public String     ExchangeOrderID = "";
	    public int        Volume;
	    public Price      LimitPrice;
	    public Price      StopPrice;
	    public int        LimitTicks;
	    public int        StopTicks;
	    public int        RevisionType;
	    public int        MaxVolume = 0;
	    public String     Tag = "";
	    public int        TrailTicks = 0;
	    public Price      TrailPrice = null;
	    public int        TrailRevisionInterval;
	    public int        TrailRevisionChange;
	    public String     ActivationValue = "";
	    public String     FirstExchangeTag = "";
	    public String     LastExchangeTag = "";
	    public int        WorkingVolume;
	    public int        MaxShow;
	    public String     TagClOrdId = "";
	    /**
	     * Clearing Send removes the order from the count and from every per-order section, but
	     * toString still lists it.
	     */
	    public boolean    Send = true;
	    public String     ActivationDetails = "";
	}
}
