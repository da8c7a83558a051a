/*
 * Decodes the high and low price limits for one market, with a timestamp and delayed flag. The
 * market is given by an integer ident or, when that ident is 0, by a MarketID string. The type is
 * decode-only.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;

import java.io.IOException;
import java.io.InputStream;

public class MsgMarketPriceLimitsD extends Message {

    public MsgMarketPriceLimitsD() {
        super(MessageType.MarketPriceLimitsD);
    }

    public String MarketID = "";
    public int MarketIdent;
    /**
     * Time and Delayed have defaults, unlike the two prices, which stay null until parsed.
     */
    public NDateTime Time = NDateTime.MinValue;
    public boolean Delayed = false;
    public Price HighPrice;
    public Price LowPrice;

    @Override
    protected void parseMessageStream(short version, InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
        if (version < getMessageType().getMinSupportedVersion()) {
            throw new MessageVersionNotSupportedException(getMessageType(), version, getMessageType().getMinSupportedVersion());
        }

        MarketIdent = read7BitInteger(stream);
        // A string follows only for ident 0. Otherwise MarketID keeps its empty default.
        if (MarketIdent == 0) {
            MarketID = readShortString(stream);
        }
        Time = read7BitDateTime(stream);
        Delayed = readBooleanAlt(stream);
            HighPrice = read7BitPriceN(stream);
            LowPrice = read7BitPriceN(stream);
    }

    @Override
    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
        throw new MessageEncodingNotSupported(this.getMessageType());
    }

    /**
     * MarketIdent is omitted, so a market sent by ident prints with an empty MarketID.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("MsgMarketPriceLimitsD[");
        sb.append("MarketID: ").append(MarketID).append(", ");
        sb.append("HighPrice: ").append(HighPrice).append(", ");
        sb.append("LowPrice: ").append(LowPrice).append(", ");
        sb.append("Time: ").append(Time).append(", ");
        sb.append("Delayed: ").append(Delayed).append("]");

        return sb.toString();
    }

}
