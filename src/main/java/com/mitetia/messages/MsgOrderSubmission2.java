/*
 * Encodes an order submission, which carries one or more orders under a shared set of account,
 * user, routing and application fields, into a byte array for sending. Callers fill the public
 * fields and the Orders list, and the base class Message obtains the bytes from buildMessageBytes.
 * Decoding is not supported and always throws. Each order's fields are spread over several blocks
 * in the output: a main block, then MaxVolume values, then prices, then ActivationDetails. Every
 * block is written in list order and skips orders whose Send flag is false. toString gives a
 * readable dump of every field and every order.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.AccountCode;
import com.mitetia.definitions.ActivationType;
import com.mitetia.definitions.ApplicationType;
import com.mitetia.definitions.AutoPullType;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class MsgOrderSubmission2 extends Message {
    public String AccountID;
    public String ExchangeID;
    public String MarketID;
    public String ExchangeLoginID;
    public String UserID;
    public String UserName;
    public String UserAddress;
    public NDateTime Time;
    /**
     * TradeDate starts at NDateTime.MinValue, so it has a value to write even if never set, while
     * Time gets no default anywhere in this class.
     */
    public NDateTime TradeDate = NDateTime.MinValue;
    public String AccountNumber;
    public CTI CTI;
    public Origin Origin;
    public AccountCode AccountCode;
    public String MemberAllocation;
    public String TraderAllocation;
    public String CustomerReference;
    public BillingFee BillingFee;
    public String OmnibusAccount;
    public String ExecutingGroupID;
    public OrderLink OrderLink;
    public String ExecutingLoginID;
    public String SessionID;
    public String AppID;
    public String AppName;
    public String UserSvr;
    public PrimaryUserType PrimaryUser;
    public String RoutingUserID;
    public String RoutingUserName;
    public String ExchangeLocation;
    public String OrdersLinked;
    public String UserRoles;
    public OrderSource OrderSource;
    public ApplicationType AppType;
    public MasterType MasterType;
    public OrderSourceMethod OrderSourceMethod;
    public AutoPullType AutoPull;
    public String SMPID;
    public String ATSRegulatoryID;
    public String AuthorizedTraderID;
    /**
     * Defaults to true in the constructor and is written as one flag right after
     * AuthorizedTraderID.
     */
    public boolean HasDecimalPrices;
    /**
     * A LinkedHashMap keeps insertion order, so the extra instruction entries are written in the
     * order they were added.
     */
    public LinkedHashMap<String, String> InstructionExtra;

    /**
     * One order within the submission; only orders with Send set to true are encoded, but every
     * order appears in toString.
     */
    public static class Order {
        public String UniqueID;
        public String ExchangeOrderID;
        public BuySell BuySell;
        public PriceType PriceType;
        public TimeType TimeType;
        public int Volume;
        public int MaxVolume;
        public Price LimitPrice;
        public int LimitTicks;
        public Price StopPrice;
        public int StopTicks;
        public OpenClose OpenClose;
        public String Tag;
        public Price TrailPrice;
        public int TrailTicks;
        public int TrailRevisionInterval;
        public int TrailRevisionChange;
        public ActivationType ActivationType;
        public String ActivationDetails;
        public String ActivationValue;
        public int MaxShow;
        public String TagClOrdId;
        public String TagRelationID;
        public boolean Send;

        /**
         * The encoded string fields get empty defaults, and Send defaults to true, so a new order
         * is encoded unless the caller clears it. BuySell, PriceType, TimeType, OpenClose and
         * ActivationType stay null and must be set before building, because getValue is called on
         * each of them for every sent order. LimitPrice and StopPrice also start null, as
         * TrailPrice does explicitly.
         */
        public Order() {
            UniqueID = "";
            ExchangeOrderID = "";
            MaxVolume = 0;
            Tag = "";
            TrailTicks = 0;
            TrailPrice = null;
            ActivationValue = "";
            TagClOrdId = "";
            TagRelationID = "";
            Send = true;
            ActivationDetails = "";
        }
    }

    /**
     * The order of this list is the order of entries in every per-order block of the encoded
     * message.
     */
    public List<Order> Orders;

    /**
     * Sets defaults only for OrderLink, OrderSource, OrderSourceMethod, AppType, AutoPull and
     * MasterType. CTI, Origin, AccountCode, BillingFee and PrimaryUser get none and must be set
     * before buildMessageBytes, which calls getValue on each.
     */
    public MsgOrderSubmission2()
    {
        super(MessageType.OrderSubmission2);

        OrderLink = com.mitetia.definitions.OrderLink.None;
        OrderSource = com.mitetia.definitions.OrderSource.JavaAPI;
        OrderSourceMethod = com.mitetia.definitions.OrderSourceMethod.Unknown;
        AppType = ApplicationType.Manual;
        AutoPull = AutoPullType.None;
        MasterType = com.mitetia.definitions.MasterType.Master;
        Orders = new ArrayList<>();
        AuthorizedTraderID = "";
        HasDecimalPrices = true;
        InstructionExtra = new LinkedHashMap<>();
    }

    /**
     * This message is only sent, so reading one from a stream is rejected for every version.
     */
    @Override
    protected void parseMessageStream(short version, InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
        throw new MessageDecodingNotSupported(getMessageType());
    }

    /**
     * Fields are written in a fixed positional order with no tags, so a reader relies on each
     * position; adding, removing or reordering any write changes the format.
     */
    @Override
    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        writeShortString(stream, AccountID);
        writeShortString(stream, ExchangeID);
        writeShortString(stream, MarketID);
        writeShortString(stream, ExchangeLoginID);
        writeShortString(stream, UserID);
        writeShortString(stream, UserName);
        writeShortString(stream, UserAddress);
        writeDateTime(stream, Time);
        writeDateTime(stream, TradeDate);
        writeShortString(stream, AccountNumber);
        // Each enum is written as its getValue in a single byte.
        writeIntBytes(stream, CTI.getValue(), 1);
        writeIntBytes(stream, Origin.getValue(), 1);
        writeIntBytes(stream, AccountCode.getValue(), 1);
        writeShortString(stream, MemberAllocation);
        writeShortString(stream, TraderAllocation);
        writeShortString(stream, CustomerReference);
        writeIntBytes(stream, BillingFee.getValue(), 1);
        writeShortString(stream, OmnibusAccount);
        writeShortString(stream, ExecutingGroupID);
        writeIntBytes(stream, OrderLink.getValue(), 1);
        writeShortString(stream, ExecutingLoginID);
        writeShortString(stream, SessionID);
        writeShortString(stream, AppID);
        writeShortString(stream, AppName);
        writeShortString(stream, UserSvr);
        writeIntBytes(stream, PrimaryUser.getValue(), 1);
        writeShortString(stream, RoutingUserID);
        writeShortString(stream, RoutingUserName);
        writeShortString(stream, ExchangeLocation);
        writeShortString(stream, OrdersLinked);
        writeShortString(stream, UserRoles);
        writeIntBytes(stream, OrderSource.getValue(), 1);
        writeIntBytes(stream, AppType.getValue(), 1);
        writeIntBytes(stream, MasterType.getValue(), 1);
        writeIntBytes(stream, OrderSourceMethod.getValue(), 1);
        writeIntBytes(stream, AutoPull.getValue(), 1);

        // The count written first must equal the number of entries in each later per-order block,
        // so it counts only orders with Send set. Example: with three orders where the second has
        // Send false, the count is 2, and each block below writes entries for the first and third
        // orders only.
        int iCount = 0;
        for (Order order : Orders)
            if (order.Send)
                ++iCount;
        writeInteger(stream, iCount);
        // Main per-order block; all of these writes finish for one sent order before the next
        // order starts.
        for (Order order : Orders)
        {
            if (!order.Send)
                continue;
            writeShortString(stream, order.UniqueID);
            writeShortString(stream, order.ExchangeOrderID);
            writeIntBytes(stream, order.BuySell.getValue(), 1);
            writeIntBytes(stream, order.PriceType.getValue(), 1);
            writeIntBytes(stream, order.TimeType.getValue(), 1);
            writeInteger(stream, order.Volume);
            writeInteger(stream, order.LimitTicks);
            writeInteger(stream, order.StopTicks);
            writeIntBytes(stream, order.OpenClose.getValue(), 1);
            writeShortString(stream, order.Tag);
            writeInteger(stream, order.TrailTicks);
            writeInteger(stream, order.TrailRevisionInterval);
            writeInteger(stream, order.TrailRevisionChange);
            writeIntBytes(stream, order.ActivationType.getValue(), 1);
            writeShortString(stream, order.ActivationValue);
            writeInteger(stream, order.MaxShow);
            writeShortString(stream, order.TagClOrdId);
            writeShortString(stream, order.TagRelationID);
        }

        // These two header strings come after the main order block, not with the other header
        // fields.
        writeShortString(stream, SMPID);
        writeShortString(stream, ATSRegulatoryID);
        
        // MaxVolume has its own block, one integer per sent order in list order, so it must stay
        // aligned with the count written earlier.
        for (Order order : Orders)
            if (order.Send)
                writeInteger(stream, order.MaxVolume);

        writeShortString(stream, AuthorizedTraderID);
        // Written with writeBooleanAlt, not as a one-byte value like the enums.
        writeBooleanAlt(stream, HasDecimalPrices);
        
        // Prices follow in a separate block, with limit, stop and trail for each sent order in
        // that order. The tick counts in the main block are written whatever these hold.
        for (Order order : Orders)
        {
            if (!order.Send)
                continue;
            writePrice(stream, order.LimitPrice);
            writePrice(stream, order.StopPrice);
            writePrice(stream, order.TrailPrice);
        }

        // The extra instruction entries sit between the price block and the ActivationDetails
        // block.
        writeStringDictionary(stream, InstructionExtra);

        // ActivationDetails is written with writeString rather than writeShortString and forms the
        // last per-order block, which ends the message.
        for (Order order : Orders)
            if (order.Send)
                writeString(stream, order.ActivationDetails);

        return stream.toByteArray();
    }

    /**
     * Lists every order, including those with Send false, so its output can show orders that
     * buildMessageBytes leaves out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();

        builder.append("MsgOrderSubmission2[");
        builder.append("AccountID: ").append(AccountID).append(", ");
        builder.append("ExchangeID: ").append(ExchangeID).append(", ");
        builder.append("MarketID: ").append(MarketID).append(", ");
        builder.append("ExchangeLoginID: ").append(ExchangeLoginID).append(", ");
        builder.append("UserID: ").append(UserID).append(", ");
        builder.append("UserName: ").append(UserName).append(", ");
        builder.append("UserAddress: ").append(UserAddress).append(", ");
        builder.append("Time: ").append(Time).append(", ");
        builder.append("tradeDate: ").append(TradeDate).append(", ");
        builder.append("AccountNumber: ").append(AccountNumber).append(", ");
        builder.append("CTI: ").append(CTI).append(", ");
        builder.append("Origin: ").append(Origin).append(", ");
        builder.append("MemberAllocation: ").append(MemberAllocation).append(", ");
        builder.append("TraderAllocation: ").append(TraderAllocation).append(", ");
        builder.append("CustomerReference: ").append(CustomerReference).append(", ");
        builder.append("BillingFee: ").append(BillingFee).append(", ");
        builder.append("OmnibusAccount: ").append(OmnibusAccount).append(", ");
        builder.append("ExecutingGroupID: ").append(ExecutingGroupID).append(", ");
        builder.append("OrderLink: ").append(OrderLink).append(", ");
        builder.append("ExecutingLoginID: ").append(ExecutingLoginID).append(", ");
        builder.append("SessionID: ").append(SessionID).append(", ");
        builder.append("AppID: ").append(AppID).append(", ");
        builder.append("AppName: ").append(AppName).append(", ");
        builder.append("UserSvr: ").append(UserSvr).append(", ");
        builder.append("PrimaryUser: ").append(PrimaryUser).append(", ");
        builder.append("RoutingUserID: ").append(RoutingUserID).append(", ");
        builder.append("RoutingUserName: ").append(RoutingUserName).append(", ");
        builder.append("ExchangeLocation: ").append(ExchangeLocation).append(", ");
        builder.append("OrdersLinked: ").append(OrdersLinked).append(", ");
        builder.append("UserRoles: ").append(UserRoles).append(", ");
        builder.append("OrderSource: ").append(OrderSource).append(", ");
        builder.append("AppType: ").append(AppType).append(", ");
        builder.append("MasterType: ").append(MasterType).append(", ");
        builder.append("OrderSourceMethod: ").append(OrderSourceMethod).append(", ");
        builder.append("AutoPull: ").append(AutoPull).append(", ");
        builder.append("SMPID: ").append(SMPID).append(", ");
        builder.append("ATSRegulatoryID: ").append(ATSRegulatoryID).append(",");
        builder.append("AuthorizedTraderID: ").append(AuthorizedTraderID).append(",");
        builder.append("HasDecimalPrices: ").append(HasDecimalPrices).append(",");
        builder.append("InstructionExtra: ").append(InstructionExtra).append(",");
        builder.append("Orders: ").append(",\n");
        for (Order order : Orders)
        {
            builder.append("  Order[");
            builder.append("UniqueID: ").append(order.UniqueID).append(", ");
            builder.append("ExchangeOrderID: ").append(order.ExchangeOrderID).append(", ");
            builder.append("BuySell: ").append(order.BuySell).append(", ");
            builder.append("PriceType: ").append(order.PriceType).append(", ");
            builder.append("TimeType: ").append(order.TimeType).append(", ");
            builder.append("Volume: ").append(order.Volume).append(", ");
            builder.append("MaxVolume: ").append(order.MaxVolume).append(", ");
            builder.append("LimitPrice: ").append(order.LimitPrice).append(", ");
            builder.append("StopTicks: ").append(order.StopTicks).append(", ");
            builder.append("StopPrice: ").append(order.StopPrice).append(", ");
            builder.append("OpenClose: ").append(order.OpenClose).append(", ");
            builder.append("Tag: ").append(order.Tag).append(", ");
            builder.append("TrailPrice: ").append(order.TrailPrice).append(", ");
            builder.append("TrailRevisionInterval: ").append(order.TrailRevisionInterval).append(", ");
            builder.append("TrailRevisionChange: ").append(order.TrailRevisionChange).append(", ");
            builder.append("ActivationType: ").append(order.ActivationType).append(", ");
            builder.append("ActivationValue: ").append(order.ActivationValue).append(", ");
            builder.append("MaxShow: ").append(order.MaxShow).append(", ");
            builder.append("TagClOrdId").append(order.TagClOrdId).append(", ");
            builder.append("TagRelationID: ").append(order.TagRelationID).append(", ");
            builder.append("Send: ").append(order.Send);
            builder.append("]\n");
        }

        return builder.toString();
    }
}
