/*
 * Decodes a market settlement record from a binary stream into public fields, and encoding always
 * throws. parseMessageStream first rejects versions below the type's minimum. It then reads the
 * market key and flags, followed by seven sections in fixed order. Each section is led by a
 * date-time, and a positive tick count there signals that the section's other values follow.
 * toString renders every field for logging, so absent sections show through their null or zero
 * values.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;

import java.io.IOException;
import java.io.InputStream;

public class MsgMarketSettlementD extends Message {
    /**
     * Stays empty when a nonzero MarketIdent identifies the market, because the string is then
     * never read.
     */
    public String MarketID = "";
    public int MarketIdent;
    public String ExchangeID;
    public boolean Delayed;

    public NDateTime SettlementTime;
    public NDateTime SettlementTradeDate;
    public Price SettlementPrice;
    public NDateTime SettlementHeldTradeDate;
    public Price SettlementHeldPrice;
    public NDateTime SettlementHeldTime;

    /**
     * Stays null unless ImpliedTime has positive ticks; unlike the other sections, the implied one
     * carries two prices and no trade date.
     */
    public Price ImpliedPrice = null;
    public Price ImpliedHeldPrice = null;
    public NDateTime ImpliedTime;

    public NDateTime OpenInterestTradeDate;
    /**
     * Remains 0 when the open interest section is absent, which can only be told apart from a sent
     * zero by checking OpenInterestTime.
     */
    public int OpenInterest;
    public NDateTime OpenInterestTime;

    public NDateTime PrevOpenInterestTradeDate;
    public int PrevOpenInterest;
    public NDateTime PrevOpenInterestTime;

    public NDateTime ClearedVolumeTradeDate;
    public int ClearedVolume;
    public NDateTime ClearedVolumeTime;

    public NDateTime VWAPTradeDate;
    public Price VWAPrice;
    public NDateTime VWAPTime;

    public MsgMarketSettlementD() {
        super(MessageType.MarketSettlementD);
    }

    /**
     * Reads strictly in wire order, and each section's time comes before its trade date, so
     * reordering any read would misalign every later field. An unsupported version throws before
     * any field is read.
     */
    protected void parseMessageStream(short version, InputStream in) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
        if (version < getMessageType().getMinSupportedVersion())
            throw new MessageVersionNotSupportedException(getMessageType(), version, getMessageType().getMinSupportedVersion());

        // The market ID string is only sent when no ident is given.
        MarketIdent = read7BitInteger(in);
        if (MarketIdent == 0) MarketID = readShortString(in);
        ExchangeID = readShortString(in);
        Delayed = readBooleanAlt(in);

        // Each section's remaining fields follow only when its time is set.
        SettlementTime = read7BitDateTime(in);
        // A time of zero or fewer ticks ends the section at once: with ticks 0, trade date and
        // price are skipped and the next bytes are read as SettlementHeldTime, leaving both fields
        // null on a new instance.
        if (SettlementTime.getTicks() > 0) {
            SettlementTradeDate = read7BitDateTime(in);
            SettlementPrice = read7BitPriceN(in);
        }
        // Held settlement fields use the same time-first layout, with the trade date before the
        // price.
        SettlementHeldTime = read7BitDateTime(in);
        if (SettlementHeldTime.getTicks() > 0) {
            SettlementHeldTradeDate = read7BitDateTime(in);
            SettlementHeldPrice = read7BitPriceN(in);
        }

        ImpliedTime = read7BitDateTime(in);
        if (ImpliedTime.getTicks() > 0) {
            ImpliedPrice = read7BitPriceN(in);
            ImpliedHeldPrice = read7BitPriceN(in);
        }

        OpenInterestTime = read7BitDateTime(in);
        if (OpenInterestTime.getTicks() > 0) {
            OpenInterestTradeDate = read7BitDateTime(in);
            OpenInterest = read7BitInteger(in);
        }

        PrevOpenInterestTime = read7BitDateTime(in);
        if (PrevOpenInterestTime.getTicks() > 0) {
            PrevOpenInterestTradeDate = read7BitDateTime(in);
            PrevOpenInterest = read7BitInteger(in);
        }

        ClearedVolumeTime = read7BitDateTime(in);
        if (ClearedVolumeTime.getTicks() > 0) {
            ClearedVolumeTradeDate = read7BitDateTime(in);
            ClearedVolume = read7BitInteger(in);
        }

        VWAPTime = read7BitDateTime(in);
        if (VWAPTime.getTicks() > 0) {
            VWAPTradeDate = read7BitDateTime(in);
            VWAPrice = read7BitPriceN(in);
        }
    }

    /**
     * Decode-only: every call throws, so this message cannot be built for sending.
     */
    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
        throw new MessageEncodingNotSupported(getMessageType());
    }

    /**
     * Fields of absent sections print as null or 0, and MarketID prints empty when the numeric
     * ident was used instead.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("MsgMarketSettlementD[");
        sb.append("MarketID: ").append(MarketID).append(", ");
        sb.append("MarketIdent: ").append(MarketIdent).append(", ");
        sb.append("ExchangeID: ").append(ExchangeID).append(", ");
        sb.append("Delayed: ").append(Delayed).append(", ");
        sb.append("SettlementTime: ").append(SettlementTime).append(", ");
        sb.append("SettlementTradeDate: ").append(SettlementTradeDate).append(", ");
        sb.append("SettlementPrice: ").append(SettlementPrice).append(", ");
        sb.append("SettlementHeldPrice: ").append(SettlementHeldPrice).append(", ");
        sb.append("SettlementHeldTradeDate: ").append(SettlementHeldTradeDate).append(", ");
        sb.append("SettlementHeldTime: ").append(SettlementHeldTime).append(", ");
        sb.append("ImpliedPrice: ").append(ImpliedPrice).append(", ");
        sb.append("ImpliedHeldPrice: ").append(ImpliedHeldPrice).append(", ");
        sb.append("ImpliedTime: ").append(ImpliedTime).append(", ");
        sb.append("OpenInterest: ").append(OpenInterest).append(", ");
        sb.append("OpenInterestTradeDate: ").append(OpenInterestTradeDate).append(", ");
        sb.append("OpenInterestTime: ").append(OpenInterestTime).append(", ");
        sb.append("PrevOpenInterest: ").append(PrevOpenInterest).append(", ");
        sb.append("PrevOpenInterestTradeDate: ").append(PrevOpenInterestTradeDate).append(", ");
        sb.append("PrevOpenInterestTime: ").append(PrevOpenInterestTime).append(", ");
        sb.append("ClearedVolume: ").append(ClearedVolume).append(", ");
        sb.append("ClearedVolumeTradeDate: ").append(ClearedVolumeTradeDate).append(", ");
        sb.append("ClearedVolumeTime: ").append(ClearedVolumeTime).append(", ");
        sb.append("VWAPrice: ").append(VWAPrice).append(", ");
        sb.append("VWAPTradeDate: ").append(VWAPTradeDate).append(", ");
        sb.append("VWAPTime: ").append(VWAPTime);
        sb.append("]");
        return sb.toString();
    }
}
