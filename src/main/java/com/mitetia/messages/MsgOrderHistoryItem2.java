/*
 * Decodes one order-history record from a binary message stream into public fields; the class only
 * reads, and building bytes for it always throws. parseMessageStream first rejects versions below
 * the type's minimum, then reads a fixed sequence of short strings, date-times, one-byte enum
 * codes and integers, so the statement order in that method is the wire layout. Versions above 5,
 * 6 and 7 each add a trailing block (prices, an extra-instruction dictionary, activation details),
 * and older messages leave those fields at their initial values. toString renders the decoded
 * fields as one bracketed, comma-separated line for logging.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.AccountCode;
import com.mitetia.definitions.ActivationType;
import com.mitetia.definitions.ApplicationType;
import com.mitetia.definitions.BillingFee;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.CTI;
import com.mitetia.definitions.MasterType;
import com.mitetia.definitions.OpenClose;
import com.mitetia.definitions.OrderChange;
import com.mitetia.definitions.OrderLink;
import com.mitetia.definitions.OrderSource;
import com.mitetia.definitions.OrderSourceMethod;
import com.mitetia.definitions.OrderStatus;
import com.mitetia.definitions.Origin;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.PrimaryUserType;
import com.mitetia.definitions.ResponsePending;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.priceconversion.Price;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Locale;

public class MsgOrderHistoryItem2 extends Message
{
	/**
	 * Binds the instance to MessageType.OrderHistoryItem2, whose minimum supported version
	 * parseMessageStream checks before reading anything.
	 */
	public MsgOrderHistoryItem2()
	{
		super(MessageType.OrderHistoryItem2);
	}
	
	/**
	 * Stays null unless the message version is above 5; the same holds for CurrentStopPrice,
	 * NewLimitPrice, NewStopPrice and TrailPrice, and toString then prints null for them.
	 */
	public Price CurrentLimitPrice;
	/**
	 * The private tick counts are filled from the stream in their wire position, and reading them
	 * is what keeps every later field aligned.
	 */
	private int CurrentLimitTicks;
	public int CurrentMaxShow;
	public Price CurrentStopPrice;
	private int CurrentStopTicks;
	public int CurrentVolume;
	public Price NewLimitPrice;
	private int NewLimitTicks;
	public int NewMaxShow;
	public Price NewStopPrice;
	private int NewStopTicks;
	public int NewVolume;
	public int SequenceOrder;
	/**
	 * Null until parsed, unlike the enum fields further down, which start at a named value.
	 */
	public TimeType TimeType_2;
	public int TotalFillVolume;
	public Price TrailPrice;
	public int TrailRevisionChange;
	public int TrailRevisionInterval;
	/**
	 * Private like the other tick counts, but toString prints it alongside TrailPrice.
	 */
	private int TrailTicks;	
	public int WorkingVolume;
	
	/**
	 * These initial values show only on an unparsed instance: a successful parse assigns every
	 * field from here through AuthorizedTraderID regardless of version.
	 */
	public String UniqueID = "";
	public String AccountID = "";
	public String MarketID = "";
	public NDateTime Time = NDateTime.MinValue;
	public NDateTime ExchangeTime = NDateTime.MinValue;  // as provided by the exchange 
	public OrderChange Change = OrderChange.None;  // the order change 
	public OrderStatus Status = OrderStatus.None;  // the order status 
	public String StatusDetail = "";
	public ResponsePending PendingResponse = ResponsePending.Submission;
	public String ExchangeOrderID = "";
	public NDateTime TradeDate = NDateTime.MinValue;
	public String ExchangeID = "";
	public String ExchangeLoginID = "";
	public String UserID = "";
	public String UserName = "";
	public String UserAddress = "";
	public BuySell BuySell_2 = BuySell.Undefined;
	public PriceType PriceType_2 = PriceType.Undefined;
	public OpenClose OpenClose_2 = OpenClose.Undefined;
	public String AccountNumber = "";
	public CTI CTI_2 = CTI.Undefined;
	public Origin Origin_2 = Origin.Undefined;
	public AccountCode AccountCode_2 = AccountCode.Undefined;
	public String MemberAllocation = "";
	public String TraderAllocation = "";
	public String CustomerReference = "";
	public String Tag = "";
	public String ExecutingLoginID = "";
	public OrderLink OrderLink_2 = OrderLink.None;
	public String OrdersLinked = "";
	public NDateTime SubmitTime = NDateTime.MinValue;
	public BillingFee BillingFee_2 = BillingFee.Undefined;
	public String OmnibusAccount = "";
	public String FirstExchangeTag = "";
	public String LastExchangeTag = "";
	public String ExecutingGroupID = "";
	public String SessionID = "";
	public String AppID = "";
	public String AppName = "";
	public String AccountSvr = "";
	public String UserSvr = "";
	public ActivationType ActivationType_2 = ActivationType.Undefined;
	public String ActivationValue = "";
	public PrimaryUserType PrimaryUser = PrimaryUserType.Primary;
	public String ExchangeSvr = "";
	public String RoutingUserID = "";
	public String RoutingUserName = "";
	public String ExchangeLocation = "";
	public OrderSource OrderSource_2 = OrderSource.Unknown;
	public OrderSourceMethod OrderSourceMethod_2 = OrderSourceMethod.Unknown;
	public ApplicationType AppType = ApplicationType.Manual;
	public MasterType MasterType_2 = MasterType.Master;
	public String TagClOrdID = "";
	public String TagOrigClOrdID = "";
	public String TagRelationID = "";
	public String SMPID = "";// self match prevention id
	public String ATSRegulatoryID = "";
	public int MaxVolume = 0;
	public String AuthorizedTraderID = "";
	
	/**
	 * Replaced by the decoded dictionary only when the version is above 6; for older messages it
	 * stays this empty map, so iterating it needs no null check.
	 */
	public LinkedHashMap<String, String> InstructionExtra = new LinkedHashMap<>();
	
	/**
	 * Set only for versions above 7; otherwise it keeps the empty string.
	 */
	public String ActivationDetails = "";
	
	/**
	 * Each read advances the stream, so adding, removing or swapping a read shifts every later
	 * field and corrupts the decode. If a read throws, the fields already assigned keep their new
	 * values and the rest keep whatever they held before.
	 */
	@Override
	protected void parseMessageStream(short msgVersion, InputStream messageData)
			throws IOException, MessageVersionNotSupportedException,
			MessageDecodingNotSupported
	{
		// For example, if the type's minimum were 4, a version-3 message would be rejected here
		// before any byte is consumed.
		if( msgVersion < this.getMessageType().getMinSupportedVersion() )
		{
			throw new MessageVersionNotSupportedException(getMessageType(), msgVersion, getMessageType().getMinSupportedVersion());
		}
		
		// Upper-casing uses Locale.US so the result does not depend on the JVM default locale;
		// AccountID, UserID, ExecutingGroupID, SessionID and AppID get the same treatment, while
		// MarketID and the other text fields keep their case.
		UniqueID = readShortString(messageData).toUpperCase(Locale.US);
		AccountID = readShortString(messageData).toUpperCase(Locale.US);
		MarketID = readShortString(messageData);
		Time = readDateTime(messageData);
		ExchangeTime = readDateTime(messageData);
		// Enum fields take one byte on the wire, read by readIntBytes with length 1 and mapped to
		// a constant by each enum's get.
		Change = OrderChange.get(readIntBytes(messageData, 1));
		Status = OrderStatus.get(readIntBytes(messageData, 1));
		StatusDetail = readShortString(messageData);
		PendingResponse = ResponsePending.get(readIntBytes(messageData, 1));
		ExchangeOrderID = readShortString(messageData);
		TradeDate = readDateTime(messageData);
		ExchangeID = readShortString(messageData);
		ExchangeLoginID = readShortString(messageData);
		UserID = readShortString(messageData).toUpperCase(Locale.US);
		UserName = readShortString(messageData);
		UserAddress = readShortString(messageData);
		BuySell_2 = BuySell.get(readIntBytes(messageData, 1));
		PriceType_2 = PriceType.get(readIntBytes(messageData, 1));
		TimeType_2 = TimeType.get(readIntBytes(messageData, 1));
		// The current volume, limit ticks and stop ticks are followed by the same three values for
		// the new order state.
		CurrentVolume = readInteger(messageData);
		CurrentLimitTicks = readInteger(messageData);
		CurrentStopTicks = readInteger(messageData);
		
		NewVolume = readInteger(messageData);
		NewLimitTicks = readInteger(messageData);
		NewStopTicks = readInteger(messageData);
		OpenClose_2 = OpenClose.get(readIntBytes(messageData, 1));
		AccountNumber = readShortString(messageData);
		CTI_2 = CTI.get(readIntBytes(messageData, 1));
		Origin_2 = Origin.get(readIntBytes(messageData, 1));
		AccountCode_2 = AccountCode.get(readIntBytes(messageData, 1));
		MemberAllocation = readShortString(messageData);
		TraderAllocation = readShortString(messageData);
		CustomerReference = readShortString(messageData);
		Tag = readShortString(messageData);
		TotalFillVolume = readInteger(messageData);
		WorkingVolume = readInteger(messageData);
		ExecutingLoginID = readShortString(messageData);
		TrailTicks = readInteger(messageData);
		TrailRevisionInterval = readInteger(messageData);
		TrailRevisionChange = readInteger(messageData);
		OrderLink_2 = OrderLink.get(readIntBytes(messageData, 1));
		OrdersLinked = readShortString(messageData);
		SubmitTime = readDateTime(messageData);
		BillingFee_2 = BillingFee.get(readIntBytes(messageData, 1));
		OmnibusAccount = readShortString(messageData);
		FirstExchangeTag = Long.toString(readLong(messageData));
		LastExchangeTag = Long.toString(readLong(messageData));
		ExecutingGroupID = readShortString(messageData).toUpperCase(Locale.US);
		SequenceOrder = readInteger(messageData);
		SessionID = readShortString(messageData).toUpperCase(Locale.US);
		AppID = readShortString(messageData).toUpperCase(Locale.US);
		AppName = readShortString(messageData);
		AccountSvr = readShortString(messageData);
		UserSvr = readShortString(messageData);
		ActivationType_2 = ActivationType.get(readIntBytes(messageData, 1));
		ActivationValue = readShortString(messageData);
		PrimaryUser = PrimaryUserType.get(readIntBytes(messageData, 1));
		ExchangeSvr = readShortString(messageData);
		// The max-show pair sits here, far from the volume fields, because the wire order differs
		// from the order toString prints in.
		CurrentMaxShow = readInteger(messageData);
		NewMaxShow = readInteger(messageData);
		RoutingUserID = readShortString(messageData);
		RoutingUserName = readShortString(messageData);
		ExchangeLocation = readShortString(messageData);
		OrderSource_2 = OrderSource.get(readIntBytes(messageData, 1));
		OrderSourceMethod_2 = OrderSourceMethod.get(readIntBytes(messageData, 1));
		AppType = ApplicationType.get(readIntBytes(messageData, 1));
		MasterType_2 = MasterType.get(readIntBytes(messageData, 1));
		TagClOrdID = readShortString(messageData);
		TagOrigClOrdID = readShortString(messageData);
		TagRelationID = readShortString(messageData);
		SMPID = readShortString(messageData);
		ATSRegulatoryID = readShortString(messageData);
		MaxVolume = readInteger(messageData);
		FirstExchangeTag = readShortString(messageData);
		LastExchangeTag = readShortString(messageData);
		AuthorizedTraderID = readShortString(messageData);
		
		// Prices arrive only in version 6 and up, after every unconditional field; for version 5
		// and below the five Price fields stay null.
		if(msgVersion > 5)
		{
			CurrentLimitPrice = readPrice(messageData);
			CurrentStopPrice = readPrice(messageData);
			NewLimitPrice = readPrice(messageData);
			NewStopPrice = readPrice(messageData);
			TrailPrice = readPrice(messageData);
		}
		
		// Version 7 and up append a string-to-string dictionary after the prices, so these version
		// checks have to stay in ascending order.
		if(msgVersion > 6)
		{
			InstructionExtra = readStringDictionary(messageData);
		}
		
		// Version 8 and up append ActivationDetails, read with readString instead of the
		// readShortString used for the other text fields.
		if(msgVersion > 7)
		{
			ActivationDetails = readString(messageData);
		}
	}
	
	/**
	 * Always throws, since this message type is only decoded.
	 */
	@Override
	protected byte[] buildMessageBytes() throws IOException,
			MessageEncodingNotSupported
	{
		throw new MessageEncodingNotSupported(this.getMessageType());
	}
	
	/**
	 * Produces one line such as MsgOrderHistoryItem2[UniqueID: A1, AccountID: ...,
	 * InstructionExtra: {k=v}\n], where the map prints through LinkedHashMap's own toString and a
	 * newline sits just before the closing bracket.
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("MsgOrderHistoryItem2[");
		builder.append("UniqueID: ").append(UniqueID).append(", "); 
	    builder.append("AccountID: ").append(AccountID).append(", ");
	    builder.append("MarketID: ").append(MarketID).append(", "); 
	    builder.append("Time: ").append(Time).append(", "); 
	    builder.append("ExchangeTime: ").append(ExchangeTime).append(", ");
	    builder.append("Change: ").append(Change).append(", "); 
	    builder.append("Status: ").append(Status).append(", "); 
	    builder.append("StatusDetail: ").append(StatusDetail).append(", ");
	    builder.append("PendingResponse: ").append(PendingResponse).append(", "); 
	    builder.append("ExchangeOrderID: ").append(ExchangeOrderID).append(", "); 
		builder.append("tradeDate: ").append(TradeDate).append(", ");
	    builder.append("ExchangeID: ").append(ExchangeID).append(", ");
	    builder.append("ExchangeLoginID: ").append(ExchangeLoginID).append(", "); 
	    builder.append("UserID: ").append(UserID).append(", ");
	    builder.append("UserName: ").append(UserName).append(", ");
	    builder.append("UserAddress: ").append(UserAddress).append(", ");
	    builder.append("BuySell: ").append(BuySell_2).append(", ");
	    builder.append("PriceType: ").append(PriceType_2).append(", ");
	    builder.append("TimeType: ").append(TimeType_2).append(", ");
	    builder.append("CurrentVolume: ").append(CurrentVolume).append(", "); 
	    builder.append("CurrentLimitPrice: ").append(CurrentLimitPrice).append(", ");
	    builder.append("CurrentStopPrice: ").append(CurrentStopPrice).append(", ");
	    builder.append("NewVolume: ").append(NewVolume).append(", ");
	    builder.append("NewLimitPrice: ").append(NewLimitPrice).append(", ");
	    builder.append("NewStopPrice: ").append(NewStopPrice).append(", ");
	    builder.append("OpenClose: ").append(OpenClose_2).append(", "); 
	    builder.append("AccountNumber: ").append(AccountNumber).append(", ");
	    builder.append("CTI: ").append(CTI_2).append(", ");
	    builder.append("Origin: ").append(Origin_2).append(", "); 
	    builder.append("AccountCode: ").append(AccountCode_2).append(", ");
	    builder.append("MemberAllocation: ").append(MemberAllocation).append(", ");
	    builder.append("TraderAllocation: ").append(TraderAllocation).append(", ");
	    builder.append("CustomerReference: ").append(CustomerReference).append(", "); 
	    builder.append("Tag: ").append(Tag).append(", ");
	    builder.append("TotalFillVolume: ").append(TotalFillVolume).append(", ");
	    builder.append("WorkingVolume: ").append(WorkingVolume).append(", ");
	    builder.append("ExecutingLoginID: ").append(ExecutingLoginID).append(", "); 
	    builder.append("TrailTicks: ").append(TrailTicks).append(", ");
	    builder.append("TrailPrice: ").append(TrailPrice).append(", ");
	    builder.append("TrailRevisionInterval: ").append(TrailRevisionInterval).append(", ");
	    builder.append("TrailRevisionChange: ").append(TrailRevisionChange).append(", ");
	    builder.append("OrderLink: ").append(OrderLink_2).append(", ");
	    builder.append("OrdersLinked: ").append(OrdersLinked).append(", ");
	    builder.append("SubmitTime: ").append(SubmitTime).append(", ");
	    builder.append("BillingFee: ").append(BillingFee_2).append(", ");
	    builder.append("OmnibusAccount: ").append(OmnibusAccount).append(", ");
	    builder.append("FirstExchangeTag: ").append(FirstExchangeTag).append(", "); 
	    builder.append("LastExchangeTag: ").append(LastExchangeTag).append(", ");
	    builder.append("ExecutingGroupID: ").append(ExecutingGroupID).append(", "); 
	    builder.append("SequenceOrder: ").append(SequenceOrder).append(", ");
	    builder.append("SessionID: ").append(SessionID).append(", "); 
	    builder.append("AppID: ").append(AppID).append(", ");
	    builder.append("AppName: ").append(AppName).append(", ");
	    builder.append("AccountSvr: ").append(AccountSvr).append(", ");
	    builder.append("UserSvr: ").append(UserSvr).append(", ");
	    builder.append("ActivationType: ").append(ActivationType_2).append(", ");
	    builder.append("ActivationValue: ").append(ActivationValue).append(", "); 
	    builder.append("PrimaryUser: ").append(PrimaryUser).append(", ");
	    builder.append("ExchangeSvr: ").append(ExchangeSvr).append(", ");
	    builder.append("CurrentMaxShow: ").append(CurrentMaxShow).append(", ");
	    builder.append("NewMaxShow: ").append(NewMaxShow).append(", ");
	    builder.append("RoutingUserID: ").append(RoutingUserID).append(", ");
	    builder.append("RoutingUserName: ").append(RoutingUserName).append(", "); 
	    builder.append("ExchangeLocation: ").append(ExchangeLocation).append(", ");
	    builder.append("OrderSource: ").append(OrderSource_2).append(", ");
	    builder.append("OrderSourceMethod: ").append(OrderSourceMethod_2).append(", ");
	    builder.append("AppType: ").append(AppType).append(", ");
	    builder.append("MasterType: ").append(MasterType_2).append(", ");
	    builder.append("TagClOrdID: ").append(TagClOrdID).append(", ");
	    builder.append("TagOrigClOrdID: ").append(TagOrigClOrdID).append(", ");
	    builder.append("TagRelationID: ").append(TagRelationID).append(", ");
	    builder.append("SMPID: ").append(SMPID).append(", ");
	    builder.append("ATSRegulatoryID: ").append(ATSRegulatoryID).append(", ");
	    builder.append("MaxVolume: ").append(MaxVolume).append(", ");
	    builder.append("AuthorizedTraderID: ").append(AuthorizedTraderID).append(", ");
	    builder.append("InstructionExtra: ").append(InstructionExtra).append("\n");
		builder.append("]");
		return builder.toString();
	}
}
