/*
 * Decodes an order status update from a binary stream into public fields and renders them as text
 * for logging. parseMessageStream first refuses versions below the message type's minimum. It then
 * lets baseParseMessageStream consume the shared order-update header and reads this message's own
 * fields in a fixed order: scalars and strings, then five prices together, then the instruction
 * dictionary and the activation details. Every read consumes bytes from the same stream, so the
 * statement order is the wire layout, and moving or dropping one line shifts every later field.
 */
package com.mitetia.messages;

import com.mitetia.definitions.ActivationType;
import com.mitetia.definitions.ApplicationType;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.priceconversion.Price;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;

public class MsgOrderUpdateStatusD extends MsgOrderUpdateBaseD
{	
	
	/**
	 * Protected, so instances come only from this package or from subclasses, not from outside
	 * callers.
	 */
	protected MsgOrderUpdateStatusD()
	{
		super(MessageType.OrderUpdateStatusD);
	}
	
	public String ExchangeOrderID;
	public int CurrentVolume;
	public Price CurrentLimitPrice;
	public Price CurrentStopPrice;
	public PriceType PriceType;
	public TimeType TimeType;
	public int WorkingVolume;
	public String ExecutingLoginID;
	public String UserID;
	public String UserName;
	public String UserAddress;
	public String SessionID;
	public String AppID;
	public String AppName;
	public ActivationType ActivationType; 
	public String ActivationDetails;
	public Price TrailPrice;
	public int CurrentMaxShow;
	public String RoutingUserID;
	public String RoutingUserName;
	public int NewVolume;
	public Price NewLimitPrice;
	public Price NewStopPrice;
	public int NewMaxShow;
	public String Tag;
	public String TagClOrdId;
	public String TagOrigClOrdId;
	public String SMPID;
	public int SequenceOrder;
	public String ExchangeLoginID;
	public String ExchangeLocation;
	public String ATSRegulatoryID;
	public int MaxVolume;
	/**
	 * Starts as an empty string so the field is non-null on an instance that was never parsed;
	 * parsing overwrites it.
	 */
	public String AuthorizedTraderID = "";
	public ApplicationType AppType;
	/**
	 * Starts as an empty map for the same reason; parsing replaces the whole map with the one read
	 * from the stream rather than adding entries to it.
	 */
	public LinkedHashMap<String, String> InstructionExtra = new LinkedHashMap<String, String>();
	
	@Override
	protected void parseMessageStream(short version, InputStream ins) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		// An older version is refused before any byte is read, so the stream is left untouched
		// when this is thrown.
		if (version < this.getMessageType().getMinSupportedVersion())
			throw new MessageVersionNotSupportedException(this.getMessageType(), version, this.getMessageType().getMinSupportedVersion());
		
		// The base header comes first on the wire and must be consumed before any field below.
		baseParseMessageStream(version, ins);
		
		ExchangeOrderID = readShortString(ins);
		CurrentVolume = read7BitInteger(ins);
		// Enumerated fields take one byte each and are mapped to their constant through get.
		PriceType = PriceType.get(readIntBytes(ins, 1));
		TimeType = TimeType.get(readIntBytes(ins, 1));
		WorkingVolume = read7BitInteger(ins);
		ExecutingLoginID = readShortString(ins);
		// User, session and application IDs are upper-cased with Locale.US, so the result does not
		// depend on the default locale; Turkish rules, for example, would turn i into a dotted
		// capital I.
		UserID = readShortString(ins).toUpperCase(Locale.US);
		UserName = readShortString(ins);
		UserAddress = readShortString(ins);
		SessionID = readShortString(ins).toUpperCase(Locale.US);
		AppID = readShortString(ins).toUpperCase(Locale.US);
		AppName = readShortString(ins);
		ActivationType = ActivationType.get(readIntBytes(ins, 1));
		CurrentMaxShow = read7BitInteger(ins);
		RoutingUserID = readShortString(ins);
		RoutingUserName = readShortString(ins);
		NewVolume = read7BitInteger(ins);
		NewMaxShow = read7BitInteger(ins);
		Tag = readShortString(ins);
		TagClOrdId = readShortString(ins);
		TagOrigClOrdId = readShortString(ins);
		SMPID = readShortString(ins);
		SequenceOrder = read7BitInteger(ins);
		ExchangeLoginID = readShortString(ins);
		ExchangeLocation = readShortString(ins);
		ATSRegulatoryID = readShortString(ins);
		MaxVolume = read7BitInteger(ins);
		AuthorizedTraderID = readShortString(ins);
		AppType = ApplicationType.get(readIntBytes(ins, 1));
		
		// The prices are not read next to their volumes. All five sit together after AppType, in
		// the order current limit, current stop, new limit, new stop and then trail.
		CurrentLimitPrice = read7BitPriceN(ins);
		CurrentStopPrice = read7BitPriceN(ins);
		NewLimitPrice = read7BitPriceN(ins);
		NewStopPrice = read7BitPriceN(ins);
		
		TrailPrice = read7BitPriceN(ins);
		
		// The dictionary and ActivationDetails are the last two fields. ActivationDetails is read
		// with readString, unlike the other text fields here, which use readShortString.
		InstructionExtra = readStringDictionary(ins);
		ActivationDetails = readString(ins);
	}

	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		// The output is the class name, then the base fields, then this message's fields separated
		// by commas, ending with InstructionExtra and a closing bracket.
		sb.append("MsgOrderUpdateStatusD[");
		
		baseToString(sb);
		sb.append(", ");
		sb.append("ExchangeOrderID: ").append(ExchangeOrderID).append(", ");
		sb.append("CurrentVolume: ").append(CurrentVolume).append(", ");
		sb.append("CurrentLimitPrice: ").append(CurrentLimitPrice).append(", ");
		sb.append("CurrentStopPrice: ").append(CurrentStopPrice).append(", ");
		sb.append("PriceType: ").append(PriceType).append(", ");
		sb.append("TimeType: ").append(TimeType).append(", ");
		sb.append("WorkingVolume: ").append(WorkingVolume).append(", ");
		sb.append("ExecutingLoginID: ").append(ExecutingLoginID).append(", ");
		sb.append("UserID: ").append(UserID).append(", ");
		sb.append("UserName: ").append(UserName).append(", ");
		sb.append("UserAddress: ").append(UserAddress).append(", ");
		sb.append("SessionID: ").append(SessionID).append(", ");
		sb.append("AppID: ").append(AppID).append(", ");
		sb.append("AppName: ").append(AppName).append(", ");
		sb.append("ActivationType: ").append(ActivationType).append(", ");
		sb.append("ActivationDetails: ").append(ActivationDetails).append(", ");
		sb.append("TrailPrice: ").append(TrailPrice).append(", ");
		sb.append("CurrentMaxShow: ").append(CurrentMaxShow).append(", ");
		sb.append("RoutingUserID: ").append(RoutingUserID).append(", ");
		sb.append("RoutingUserName: ").append(RoutingUserName).append(", ");
		sb.append("NewVolume: ").append(NewVolume).append(", ");
		sb.append("NewLimitPrice: ").append(NewLimitPrice).append(", ");
		sb.append("NewStopPrice: ").append(NewStopPrice).append(", ");
		sb.append("NewMaxShow: ").append(NewMaxShow).append(", ");
		sb.append("Tag: ").append(Tag).append(", ");
		sb.append("TagClOrdId: ").append(TagClOrdId).append(", ");
		sb.append("TagOrigClOrdId: ").append(TagOrigClOrdId).append(", ");
		sb.append("SMPID: ").append(SMPID).append(", ");
		sb.append("SequenceOrder: ").append(SequenceOrder).append(", ");
		sb.append("ExchangeLoginID: ").append(ExchangeLoginID).append(", ");
		sb.append("ExchangeLocation: ").append(ExchangeLocation).append(", ");
		sb.append("ATSRegulatoryID: ").append(ATSRegulatoryID).append(", ");
		sb.append("MaxVolume: ").append(MaxVolume).append(", ");
		sb.append("AuthorizedTraderID: ").append(AuthorizedTraderID).append(", ");
		sb.append("InstructionExtra: ").append(InstructionExtra);
		sb.append("]");
		return sb.toString();
	}
}
