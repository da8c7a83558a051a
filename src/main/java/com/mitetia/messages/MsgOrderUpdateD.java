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
import com.mitetia.definitions.OrderLink;
import com.mitetia.definitions.OrderSource;
import com.mitetia.definitions.OrderSourceMethod;
import com.mitetia.definitions.Origin;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.PrimaryUserType;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.priceconversion.Price;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Reports the state of an order, including its fills and leg fills.
 */
public class MsgOrderUpdateD extends MsgOrderUpdateBaseD
{
	
	/**
	 * The exchange assigned identifier for the order. If this is not yet known this string will be empty.
	 */
	public String  ExchangeOrderID = "";
	
	
	/**
	 * The current trade date.
	 */
	public NDateTime             TradeDate = NDateTime.MinValue;
	
	
	/**
	 * The exchange identifier for the logged in user.
	 */
	public String  ExchangeID = "";
	
	
	/**
	 * The exchange logged in account ID.
	 */
	public String  ExchangeLoginID = "";
	
	
	/**
	 * The T4 login ID for the user who submitted this order.
	 */
	public String  UserID = "";
	
	
	/**
	 * The T4 name of the user who submitted this order.
	 */
	public String  UserName = "";
	
	
	/**
	 * The originator address of the user who submitted this order.
	 */
	public String  UserAddress = "";
	
	
	/**
	 * The side/direction of the order.
	 */
	public BuySell  BuySell_2 = BuySell.Undefined;
	
	
	/**
	 * The price type of the order.
	 */
	public PriceType  PriceType_2 = PriceType.Undefined;
	
	
	/**
	 * The time type of the order.
	 */
	public TimeType   TimeType_2;
	
	
	/**
	 * The current order volume on the market.
	 */
	public int        CurrentVolume;
	
	
	/**
	 * The new (revised or submitted) order volume.
	 */
	public int        NewVolume;
	
	
	/**
	 * Open/close flag used for some exchanges.
	 */
	public OpenClose  OpenClose_2 = OpenClose.Undefined;
	
	
	/**
	 * The account number.
	 */
	public String  AccountNumber = "";
	
	
	/**
	 * The CTI code which indicates the type of the account.
	 */
	public CTI  CTI_2 = CTI.Undefined;
	
	
	/**
	 * The origin code of the order.
	 */
	public Origin  Origin_2 = Origin.Undefined;
	
	
	/**
	 * The account code for the order.
	 */
	public AccountCode  AccountCode_2 = AccountCode.Undefined;
	
	
	/**
	 * The member post and group.
	 */
	public String  MemberAllocation = "";
	
	
	/**
	 * The trader post and group.
	 */
	public String  TraderAllocation = "";
	
	
	/**
	 * Customer Reference.
	 */
	public String  CustomerReference = "";
	
	
	/**
	 * The tag for the order.
	 */
	public String  Tag = "";
	
	
	/**
	 * The total filled volume of the order.
	 */
	public int        TotalFillVolume;
	
	
	/**
	 * The working volume for the order on the market.
	 */
	public int        WorkingVolume;
	
	
	/**
	 * The exchange logged in account ID for the user who placed the order.
	 */
	public String  ExecutingLoginID = "";
	
	
	/**
	 * The trailing distance in ticks.
	 */
	public int        TrailTicks;
	
	
	/**
	 * The trailing price.
	 */
	public Price TrailPrice;
	
	
	/**
	 * The trailing revision interval.
	 */
	public int        TrailRevisionInterval;
	
	
	/**
	 * The trailing revision change.
	 */
	public int        TrailRevisionChange;
	
	
	/**
	 * Link to an OCO, OSO, OTO, or Straddle for this order.
	 */
	public OrderLink  OrderLink_2 = OrderLink.None;
	
	
	/**
	 * List of the orders which this order is linked to.
	 */
	public String  OrdersLinked = "";
	
	
	/**
	 * The time the order was submitted.
	 */
	public NDateTime             SubmitTime = NDateTime.MinValue;
	
	
	/**
	 * The order billing fee code.
	 */
	public BillingFee  BillingFee_2 = BillingFee.Undefined;
	
	
	/**
	 * The omnibus account code.
	 */
	public String  OmnibusAccount = "";
	
	
	/**
	 * The executing group ID.
	 */
	public String  ExecutingGroupID = "";
	
	
	/**
	 * The session ID of the user who submitted this order.
	 */
	public String  SessionID = "";
	
	
	/**
	 * Application ID of the source that sent the order.
	 */
	public String  AppID = "";
	
	
	/**
	 * Application name of the source that sent the order.
	 */
	public String  AppName = "";
	
	
	/**
	 * How the order is activated.
	 */
	public ActivationType  ActivationType_2 = ActivationType.Undefined;
	
	
	/**
	 * Additional information for the activation type.
	 */
	public String  ActivationDetails = "";
	
	
	/**
	 * Flag indicating whether this is a primary owning user or a secondary routing user.
	 */
	public PrimaryUserType  PrimaryUser = PrimaryUserType.Primary;
	
	
	/**
	 * The current maximum volume shown on the market.
	 */
	public int        CurrentMaxShow;
	
	
	/**
	 * The new maximum volume shown on the market.
	 */
	public int        NewMaxShow;
	
	
	/**
	 * The T4 login ID for the user who has this order routed to them.
	 */
	public String  RoutingUserID = "";
	
	
	/**
	 * The T4 name of the user who has this order routed to them
	 */
	public String  RoutingUserName = "";
	
	
	/**
	 * The exchange location.
	 */
	public String  ExchangeLocation = "";
	
	
	/**
	 * The source of the order.
	 */
	public OrderSource  OrderSource_2 = OrderSource.Unknown;
	
	
	/**
	 * The method by which the order was sourced.
	 */
	public OrderSourceMethod  OrderSourceMethod_2 = OrderSourceMethod.Unknown;
	
	
	/**
	 * The order application type code.
	 */
	public ApplicationType  AppType = ApplicationType.Manual;
	
	
	/**
	 * The master type of the order.
	 */
	public MasterType  MasterType_2 = MasterType.Master;
	
	
	/**
	 * The client order identifier.
	 */
	public String  TagClOrdID = "";
	
	
	/**
	 * The original client order identifier.
	 */
	public String  TagOrigClOrdID = "";
	
	
	/**
	 * Relation identifier.
	 */
	public String  TagRelationID = "";
	
	
	/**
	 * The SMP identifier.
	 */
	public String  SMPID = "";
	
	
	/**
	 * The sequence order of this update.
	 */
	public int         SequenceOrder;
	
	
	/**
	 * The regulatory ID given to this order.
	 */
	public String  ATSRegulatoryID = "";
	
	
	/**
	 * The maximum volume of the order.
	 */
	public int         MaxVolume;
	
	
	/**
	 * The authorised trader ID.
	 */
	public String  AuthorizedTraderID = "";
	
	
	/**
	 * The time the order was received.
	 */
	public NDateTime             ReceiveTime;
	
	
	/**
	 * The current limit price.
	 */
	public Price CurrentLimitPrice;
	
	
	/**
	 * The current stop price.
	 */
	public Price CurrentStopPrice;
	
	
	/**
	 * The (revised or submitted) order limit price.
	 */
	public Price NewLimitPrice;
	
	
	/**
	 * The (revised or submitted) order stop price.
	 */
	public Price NewStopPrice;
	
	/**
	 * Additional instruction fields.
	 */
	public LinkedHashMap<String, String>     InstructionExtra = new LinkedHashMap<>();
	
	/**
	 * List of fills/executions for this order.
	 */
	public List<Trade>              Trades = new ArrayList<>();
	
	
	/**
	 * List of leg fills/executions for this order.
	 */
	public List<TradeLeg>              TradeLegs = new ArrayList<>();
	
	/**
	 * This renders the object as a string representation
	 */
	@Override
	public String toString()
	{
		// The output order is not the stream order. The fills and leg fills are reported only as
		// counts, not as contents.
		StringBuilder sb = new StringBuilder();
		sb.append( "MsgOrderUpdateD[");
		// The base-class fields are printed first, followed by "; " and this class's fields.
		baseToString( sb );
		sb.append( "; ");
		sb.append( "ExchangeOrderID: " ).append( ExchangeOrderID ).append( ", ");
		sb.append( "tradeDate: " ).append( TradeDate ).append( ", ");
		sb.append( "ExchangeID: " ).append( ExchangeID ).append( ", ");
		sb.append( "ExchangeLoginID: " ).append( ExchangeLoginID ).append( ", ");
		sb.append( "UserID: " ).append( UserID ).append( ", ");
		sb.append( "UserName: " ).append( UserName ).append( ", ");
		sb.append( "UserAddress: " ).append( UserAddress ).append( ", ");
		sb.append( "BuySell: " ).append( BuySell_2 ).append( ", ");
		sb.append( "PriceType: " ).append( PriceType_2 ).append( ", ");
		sb.append( "TimeType: " ).append( TimeType_2 ).append( ", ");
		sb.append( "CurrentVolume: " ).append( CurrentVolume ).append( ", ");
		sb.append( "CurrentLimitPrice: " ).append( CurrentLimitPrice ).append( ", ");
		sb.append( "CurrentStopPrice: " ).append( CurrentStopPrice ).append( ", ");
		sb.append( "NewVolume: " ).append( NewVolume ).append( ", ");
		sb.append( "NewLimitPrice: " ).append( NewLimitPrice ).append( ", ");
		sb.append( "NewStopPrice: " ).append( NewStopPrice ).append( ", ");
		sb.append( "OpenClose: " ).append( OpenClose_2 ).append( ", ");
		sb.append( "AccountNumber: " ).append( AccountNumber ).append( ", ");
		sb.append( "CTI: " ).append( CTI_2 ).append( ", ");
		sb.append( "Origin: " ).append( Origin_2 ).append( ", ");
		sb.append( "AccountCode: " ).append( AccountCode_2 ).append( ", ");
		sb.append( "MemberAllocation: " ).append( MemberAllocation ).append( ", ");
		sb.append( "TraderAllocation: " ).append( TraderAllocation ).append( ", ");
		sb.append( "CustomerReference: " ).append( CustomerReference ).append( ", ");
		sb.append( "Tag: " ).append( Tag ).append( ", ");
		sb.append( "TotalFillVolume: " ).append( TotalFillVolume ).append( ", ");
		sb.append( "WorkingVolume: " ).append( WorkingVolume ).append( ", ");
		sb.append( "ExecutingLoginID: " ).append( ExecutingLoginID ).append( ", ");
		sb.append( "TrailTicks: " ).append( TrailTicks ).append( ", ");
		sb.append( "TrailPrice: " ).append( TrailPrice ).append( ", ");
		sb.append( "TrailRevisionInterval: " ).append( TrailRevisionInterval ).append( ", ");
		sb.append( "TrailRevisionChange: " ).append( TrailRevisionChange ).append( ", ");
		sb.append( "OrderLink: " ).append( OrderLink_2 ).append( ", ");
		sb.append( "OrdersLinked: " ).append( OrdersLinked ).append( ", ");
		sb.append( "SubmitTime: " ).append( SubmitTime ).append( ", ");
		sb.append( "BillingFee: " ).append( BillingFee_2 ).append( ", ");
		sb.append( "OmnibusAccount: " ).append( OmnibusAccount ).append( ", ");
		sb.append( "ExecutingGroupID: " ).append( ExecutingGroupID ).append( ", ");
		sb.append( "SessionID: " ).append( SessionID ).append( ", ");
		sb.append( "AppID: " ).append( AppID ).append( ", ");
		sb.append( "AppName: " ).append( AppName ).append( ", ");
		sb.append( "ActivationType: " ).append( ActivationType_2 ).append( ", ");
		sb.append( "ActivationDetails: " ).append( ActivationDetails ).append( ", ");
		sb.append( "PrimaryUser: " ).append( PrimaryUser ).append( ", ");
		sb.append( "CurrentMaxShow: " ).append( CurrentMaxShow ).append( ", ");
		sb.append( "NewMaxShow: " ).append( NewMaxShow ).append( ", ");
		sb.append( "RoutingUserID: " ).append( RoutingUserID ).append( ", ");
		sb.append( "RoutingUserName: " ).append( RoutingUserName ).append( ", ");
		sb.append( "ExchangeLocation: " ).append( ExchangeLocation ).append( ", ");
		sb.append( "OrderSource: " ).append( OrderSource_2 ).append( ", ");
		sb.append( "AppType: " ).append( AppType ).append( ", ");
		sb.append( "MasterType: " ).append( MasterType_2 ).append( ", ");
		sb.append( "OrderSourceMethod: " ).append( OrderSourceMethod_2 ).append( ", ");
		sb.append( "TagClOrdID: " ).append( TagClOrdID ).append( ", ");
		sb.append( "TagOrigClOrdID: " ).append( TagOrigClOrdID ).append( ", ");
		sb.append( "TagRelationID: " ).append( TagRelationID ).append( ", ");
		sb.append( "SMPID: " ).append( SMPID ).append( ", ");
		sb.append( "SequenceOrder: " ).append( SequenceOrder ).append( ", ");
		sb.append( "ATSRegulatoryID: " ).append( ATSRegulatoryID ).append( ", ");
		sb.append( "MaxVolume: " ).append( MaxVolume ).append( ", ");
		sb.append( "AuthorizedTraderID: " ).append( AuthorizedTraderID ).append( ", ");
		// ReceiveTime, the time type and the price fields have no initialiser. Before a parse they
		// print as "null".
		sb.append( "ReceiveTime: " ).append( ReceiveTime ).append( ", ");
		sb.append( "InstructionExtra: " ).append( InstructionExtra ).append( ",");
		sb.append( "nTrades: " ).append( Trades.size() ).append( ", ");
		sb.append( "nTradeLegs: " ).append( TradeLegs.size() );
		sb.append( "]" );
		return sb.toString();
	}

	
	/**
	 * The OrderUpdateD message constructor
	 */
	public MsgOrderUpdateD()
	{
		// The message type passed here also supplies the minimum version checked in
		// parseMessageStream.
		super( MessageType.OrderUpdateD );
	}
	
	/**
	 * Parse the message content from the stream of data 
	 */
	@Override
	protected void parseMessageStream( short version, java.io.InputStream stream ) throws java.io.IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		// Reject versions below the type's minimum before anything is read, so a too-old message
		// throws without overwriting any field.
		if (version < getMessageType().getMinSupportedVersion())
			throw new MessageVersionNotSupportedException( getMessageType(), version, getMessageType().getMinSupportedVersion() );

		// The base-class fields come first in the stream. Every read below depends on the stream
		// position this call leaves behind.
		baseParseMessageStream( version, stream );
		
		// Order Information
		ExchangeOrderID = readShortString( stream );
		// Dates are read with the 7-bit date reader, the same one used for SubmitTime and the
		// trade times.
		TradeDate = read7BitDateTime( stream );
		ExchangeID = readShortString( stream );
		ExchangeLoginID = readShortString( stream );
		// Upper-cased with Locale.US so the result does not depend on the default locale. Under a
		// Turkish locale, for example, "i" would become a dotted capital I.
		UserID = readShortString( stream ).toUpperCase(Locale.US);
		UserName = readShortString( stream );
		UserAddress = readShortString( stream );
		// Each enum value takes exactly one byte and is mapped through the enum's get method.
		BuySell_2 = BuySell.get( readIntBytes( stream, 1 ) );
		PriceType_2 = PriceType.get( readIntBytes( stream, 1 ) );
		TimeType_2 = TimeType.get( readIntBytes( stream, 1 ) );
		// Volumes are 7-bit variable-length integers, not fixed-width, so their byte length varies
		// with the value.
		CurrentVolume = read7BitInteger( stream );
		NewVolume = read7BitInteger( stream );
		OpenClose_2 = OpenClose.get( readIntBytes( stream, 1 ) );
		
		// Order Fields
		AccountNumber = readShortString( stream );
		CTI_2 = CTI.get( readIntBytes( stream, 1 ) );
		Origin_2 = Origin.get( readIntBytes( stream, 1 ) );
		AccountCode_2 = AccountCode.get( readIntBytes( stream, 1 ) );
		MemberAllocation = readShortString( stream );
		TraderAllocation = readShortString( stream );
		CustomerReference = readShortString( stream );
		Tag = readShortString( stream );
		TotalFillVolume = read7BitInteger( stream );
		WorkingVolume = read7BitInteger( stream );
		ExecutingLoginID = readShortString( stream );
		TrailRevisionInterval = read7BitInteger( stream );
		TrailRevisionChange = read7BitInteger( stream );
		OrderLink_2 = OrderLink.get( readIntBytes( stream, 1 ) );
		OrdersLinked = readShortString( stream );
		SubmitTime = read7BitDateTime( stream );
		BillingFee_2 = BillingFee.get( readIntBytes( stream, 1 ) );
		OmnibusAccount = readShortString( stream );
		// These three IDs are upper-cased with Locale.US, like UserID. AppName and the other
		// strings keep their case.
		ExecutingGroupID = readShortString( stream ).toUpperCase(Locale.US);
		SessionID = readShortString( stream ).toUpperCase(Locale.US);
		AppID = readShortString( stream ).toUpperCase(Locale.US);
		AppName = readShortString( stream );
		ActivationType_2 = ActivationType.get( readIntBytes( stream, 1 ) );
		
		// Trade Information
		Trades.clear();
		// The fill count precedes the records. Every record must be read in full, or the next
		// record and all later fields are misaligned.
		int ntrades = read7BitInteger( stream );
		for (int i = 0; i < ntrades; i++)
		{
			Trade trade = new Trade();
			// Fill record layout: Volume, Price, ResidualVolume, Time, ExchangeTradeID,
			// ExchangeTime, ContraTrader, ContraBroker, TradeDate.
			trade.Volume = read7BitInteger( stream );
			trade.Price = read7BitPrice( stream );
			trade.ResidualVolume = read7BitInteger( stream );
			trade.Time = read7BitDateTime( stream );
			trade.ExchangeTradeID = readShortString( stream );
			trade.ExchangeTime = read7BitDateTime( stream );
			trade.ContraTrader = readShortString( stream );
			trade.ContraBroker = readShortString( stream );
			trade.TradeDate = read7BitDateTime( stream );
			Trades.add( trade );
		}
		// Clear for the same reason as Trades, so a reused instance does not accumulate leg fills.
		TradeLegs.clear();
		int ntradeLegs = read7BitInteger( stream );
		for (int i = 0; i < ntradeLegs; i++)
		{
			TradeLeg trade = new TradeLeg();
			// A leg record starts with LegIndex, and its ResidualVolume comes after ContraBroker
			// rather than after Price. Do not copy the fill loop's read order here.
			trade.LegIndex = read7BitInteger( stream );
			trade.Volume = read7BitInteger( stream );
			trade.Price = read7BitPrice( stream );
			trade.Time = read7BitDateTime( stream );
			trade.ExchangeTradeID = readShortString( stream );
			trade.ExchangeTime = read7BitDateTime( stream );
			trade.ContraTrader = readShortString( stream );
			trade.ContraBroker = readShortString( stream );
			trade.ResidualVolume = read7BitInteger( stream );
			trade.TradeDate = read7BitDateTime( stream );
			TradeLegs.add( trade );
		}
		
		// These fields follow the two variable-length lists. They can only be located after every
		// fill and leg fill has been consumed.
		PrimaryUser = PrimaryUserType.get( readIntBytes( stream, 1 ) );
		CurrentMaxShow = read7BitInteger( stream );
		NewMaxShow = read7BitInteger( stream );
		RoutingUserID = readShortString( stream );
		RoutingUserName = readShortString( stream );
		ExchangeLocation = readShortString( stream );
		OrderSource_2 = OrderSource.get( readIntBytes( stream, 1 ) );
		AppType = ApplicationType.get( readIntBytes( stream, 1 ) );
		MasterType_2 = MasterType.get( readIntBytes( stream, 1 ) );
		OrderSourceMethod_2 = OrderSourceMethod.get( readIntBytes( stream, 1 ) );
		TagClOrdID = readShortString( stream );
		TagOrigClOrdID = readShortString( stream );
		TagRelationID = readShortString( stream );
		SMPID = readShortString( stream );
		SequenceOrder = read7BitInteger( stream );
		ATSRegulatoryID = readShortString( stream );
		MaxVolume = read7BitInteger( stream );
		AuthorizedTraderID = readShortString( stream );
		ReceiveTime = read7BitDateTime( stream );
		// The order's current and new prices and TrailPrice use read7BitPriceN, while fill and leg
		// prices use read7BitPrice. Keep each field with the reader it has now.
		CurrentLimitPrice = read7BitPriceN( stream );
		CurrentStopPrice = read7BitPriceN( stream );
		NewLimitPrice = read7BitPriceN( stream );
		NewStopPrice = read7BitPriceN( stream );
		TrailPrice = read7BitPriceN( stream );
		// The map is replaced, not cleared and refilled. Because the field is a LinkedHashMap, its
		// iteration and toString order follow insertion order.
		InstructionExtra = readStringDictionary( stream );
		// This is the only field read with readString rather than readShortString, and it is the
		// last field in the message.
		ActivationDetails = readString( stream );
	}

	//-------------------------------------------------------------------------
	// Message Data
	
	/**
	 * A trade execution as part of the order information
	 */
	public static class Trade
	{
		/**
		 * Filled from one fill record in parseMessageStream. Fields the stream does not carry keep
		 * Java defaults.
		 */
		public int Volume;
		public Price Price;
		public int ResidualVolume;
		public NDateTime Time;
		public String ExchangeTradeID;
		public NDateTime ExchangeTime;
		public String ContraTrader;
		public String ContraBroker;
		public NDateTime TradeDate;
		public int SequenceOrder;
	}
	
	/**
	 * A trade leg execution as part of the order information
	 */
	public static class TradeLeg
	{
		/**
		 * Filled from one leg-fill record in parseMessageStream. The field order here differs from
		 * the stream order.
		 */
		public int LegIndex;
		public int Volume;
		public Price Price;
		public NDateTime Time;
		public String ExchangeTradeID;
		public NDateTime ExchangeTime;
		public String ContraTrader;
		public String ContraBroker;
		public int ResidualVolume;
		public NDateTime TradeDate;
		public int SequenceOrder;
	}
}
