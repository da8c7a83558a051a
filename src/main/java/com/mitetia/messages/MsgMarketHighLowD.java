/*
 * Decodes a day's open, high and low prices for one market, with a trade date, time and delayed
 * flag. The market is given by an integer ident or, when that ident is 0, by a MarketID string
 * that follows it. Numeric, date and price fields use the 7-bit readers, and encoding throws.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;

import java.io.IOException;
import java.io.InputStream;

public class MsgMarketHighLowD extends Message {

    public MsgMarketHighLowD() {
        super(MessageType.MarketHighLowD);
    }

    public String MarketID = "";
    public int MarketIdent;
    /**
     * The dates and the three prices have no defaults and stay null until parsed.
     */
    public NDateTime TradeDate;
    public NDateTime Time;
    public boolean Delayed;
    public Price OpenPrice;
    public Price HighPrice;
    public Price LowPrice;

    @Override
    protected void parseMessageStream(short version, InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
        if (version < getMessageType().getMinSupportedVersion()) {
            throw new MessageVersionNotSupportedException(getMessageType(), version, getMessageType().getMinSupportedVersion());
        }

        MarketIdent = read7BitInteger(stream);              //   1
        // With a nonzero ident such as 42 no string is read, and MarketID stays "".
        if (MarketIdent == 0) {
            MarketID = readShortString(stream);                //   2
        }
        TradeDate = read7BitDateTime(stream);               //   3
        Time = read7BitDateTime(stream);                    //   4
        Delayed = readBooleanAlt(stream);                  //   5
        OpenPrice = read7BitPriceN(stream);                 //   6
        HighPrice = read7BitPriceN(stream);                 //   7
        LowPrice = read7BitPriceN(stream);                  //   8
    }

    @Override
    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
        throw new MessageEncodingNotSupported(this.getMessageType());
    }

    /**
     * MarketID is not printed, so a market sent by string shows only as MarketIdent 0.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("MsgMarketHighLowD[");
        sb.append("MarketIdent: ").append(MarketIdent).append(", ");
        sb.append("OpenPrice: ").append(OpenPrice).append(", ");
        sb.append("HighPrice: ").append(HighPrice).append(", ");
        sb.append("LowPrice: ").append(LowPrice).append(", ");
        sb.append("TradeDate: ").append(TradeDate).append(", ");
        sb.append("Time: ").append(Time).append(", ");
        sb.append("Delayed: ").append(Delayed).append("]");

        return sb.toString();
    }

}
