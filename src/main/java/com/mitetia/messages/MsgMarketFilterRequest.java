/*
 * Builds an outgoing market filter request, written in a fixed order by buildMessageBytes. It
 * carries the filter ID, market, exchange and contract identifiers, expiry, strike, contract and
 * strategy type, and an include-expired flag. Decoding throws, so the type is only sent.
 */
package com.mitetia.messages;

import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.StrategyType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MsgMarketFilterRequest extends Message {

    public MsgMarketFilterRequest() {
        super(MessageType.MarketFilterRequest);
    }

    public String FilterID;
    public String ExchangeID;
    public String ContractID;
    public String MarketID;
    public int ExpiryDate;
    /**
     * No code in this class assigns it, so it is encoded as its default 0.0.
     */
    private double StrikePrice; // not used at present

    /**
     * These have no defaults. Both must be set before buildMessageBytes, or getValue() throws a
     * NullPointerException.
     */
    public ContractType ContractType;
    public StrategyType StrategyType;
    public boolean IncludeExpired;

    @Override
    protected void parseMessageStream(short version, InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
        throw new MessageDecodingNotSupported(this.getMessageType());
    }

    /**
     * The write order is the wire layout and differs from declaration order, with MarketID second.
     * Contract and strategy types go out as full integers here, not as the single bytes used in
     * MsgMarketDetails.
     */
    @Override
    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();

        writeString(bs, FilterID);       //   1
        writeString(bs, MarketID);       //   2
        writeString(bs, ExchangeID);     //   3
        writeString(bs, ContractID);     //   4
        writeInteger(bs, ExpiryDate);   //   5
        writeDouble(bs, StrikePrice);    //   6
        writeInteger(bs, ContractType.getValue()); //   7
        writeInteger(bs, StrategyType.getValue());    //   8
        writeBoolean(bs, IncludeExpired);//   9

        return bs.toByteArray();
    }

    /**
     * StrikePrice is left out of the text.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("MsgMarketFilterRequest[");
        sb.append("FilterID: ").append(FilterID).append(", ");
        sb.append("ExchangeID: ").append(ExchangeID).append(", ");
        sb.append("ContractID: ").append(ContractID).append(", ");
        sb.append("MarketID: ").append(MarketID).append(", ");
        sb.append("ExpiryDate: ").append(ExpiryDate).append(", ");
        sb.append("ContractType: ").append(ContractType).append(", ");
        sb.append("StrategyType: ").append(StrategyType).append(", ");
        sb.append("IncludeExpired: ").append(IncludeExpired);
        sb.append("]");
        return sb.toString();
    }

}
