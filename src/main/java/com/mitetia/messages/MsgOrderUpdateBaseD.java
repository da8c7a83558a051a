/*
 * Shared base for decoded order update messages. It holds the fields common to these updates,
 * reads them from a stream in a fixed order for a subclass to call from its own parsing, and
 * formats them for a subclass's toString. Encoding is not supported and always throws, so these
 * messages are only received.
 */
package com.mitetia.messages;

import com.mitetia.UnValidated;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BandwidthType;
import com.mitetia.definitions.OrderChange;
import com.mitetia.definitions.OrderStatus;
import com.mitetia.definitions.ResponsePending;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

@UnValidated
public abstract class MsgOrderUpdateBaseD extends Message
{
    public BandwidthType Bandwidth;
    public String UniqueID;
    public String AccountID;
    public String MarketID;
    public NDateTime Time;
    public NDateTime ExchangeTime;
    public OrderChange Change;
    public OrderStatus Status;
    public String StatusDetail;
    public ResponsePending PendingResponse;
    public String FirstExchangeTag;
    public String LastExchangeTag;
    public String ExchangeSvr;
    public String AccountSvr;
    public String UserSvr;

    /**
     * Every field read by the parser gets a non-null default except FirstExchangeTag and
     * LastExchangeTag, which stay null until parsed. Bandwidth is not read by
     * baseParseMessageStream and keeps Normal unless a subclass changes it.
     */
    protected MsgOrderUpdateBaseD(MessageType messageType)
    {
        super(messageType);
        Bandwidth = BandwidthType.Normal;
        UniqueID = "";
        AccountID = "";
        MarketID = "";
        Time = NDateTime.MinValue;
        ExchangeTime = NDateTime.MinValue;
        Change = OrderChange.None;
        Status = OrderStatus.None;
        StatusDetail = "";
        PendingResponse = ResponsePending.Submission;
        ExchangeSvr = "";
        AccountSvr = "";
        UserSvr = "";
    }

    /**
     * Reads the common fields in wire order, so a subclass must call it where these fields begin
     * in its stream and read its own fields after. UniqueID and AccountID are upper-cased with
     * Locale.US so later comparisons do not depend on case or on the default locale.
     */
    protected void baseParseMessageStream(short version, InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
        UniqueID = readShortString(stream).toUpperCase(Locale.US);
        AccountID = readShortString(stream).toUpperCase(Locale.US);
        MarketID = readShortString(stream);
        Time = read7BitDateTime(stream);
        ExchangeTime = read7BitDateTime(stream);
        // Each status code is one byte mapped to its enum through get.
        Change = OrderChange.get(readIntBytes(stream, 1));
        Status = OrderStatus.get(readIntBytes(stream, 1));
        StatusDetail = readShortString(stream);
        PendingResponse = ResponsePending.get(readIntBytes(stream, 1));
        FirstExchangeTag = readShortString(stream);
        LastExchangeTag = readShortString(stream);
        ExchangeSvr = readShortString(stream);
        AccountSvr = readShortString(stream);
        UserSvr = readShortString(stream);
    }

    @Override
    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
        throw new MessageEncodingNotSupported(getMessageType());
    }

    /**
     * Appends the shared fields without surrounding brackets or a trailing separator, leaving the
     * subclass to add its own name, delimiters and fields.
     */
    public void baseToString(StringBuilder builder) {
        builder.append("Bandwidth: ").append(Bandwidth).append(", ");
        builder.append("UniqueID: ").append(UniqueID).append(", ");
        builder.append("AccountID: ").append(AccountID).append(", ");
        builder.append("MarketID: ").append(MarketID).append(", ");
        builder.append("Time: ").append(Time).append(", ");
        builder.append("ExchangeTime: ").append(ExchangeTime).append(", ");
        builder.append("Change: ").append(Change).append(", ");
        builder.append("Status: ").append(Status).append(", ");
        builder.append("StatusDetail: ").append(StatusDetail).append(", ");
        builder.append("PendingResponse: ").append(PendingResponse).append(", ");
        builder.append("FirstExchangeTag: ").append(FirstExchangeTag).append(", ");
        builder.append("LastExchangeTag: ").append(LastExchangeTag).append(", ");
        builder.append("ExchangeSvr: ").append(ExchangeSvr).append(", ");
        builder.append("AccountSvr: ").append(AccountSvr).append(", ");
        builder.append("UserSvr: ").append(UserSvr);
    }
}
