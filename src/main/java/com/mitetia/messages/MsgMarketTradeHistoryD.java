/*
 * Decodes a list of trades for one market and trade date into TradeHistory entries, and encoding
 * always throws. After the version check it reads the market key, the date and the delayed flag. A
 * 7-bit count follows, then that many price, volume and time triples, appended to History in
 * stream order. toString prints the header and one line per entry.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MsgMarketTradeHistoryD extends Message {
    public String MarketID = "";
    public int MarketIdent;
    public NDateTime TradeDate;
    public boolean Delayed;

    public List<TradeHistory> History = new ArrayList<>();

    public MsgMarketTradeHistoryD() {
        super(MessageType.MarketTradeHistoryD);
    }

    protected void parseMessageStream(short version, InputStream in) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
        if (version < getMessageType().getMinSupportedVersion())
            throw new MessageVersionNotSupportedException(getMessageType(), version, getMessageType().getMinSupportedVersion());

        MarketIdent = read7BitInteger(in);
        // MarketID is read only for ident 0; otherwise it keeps its empty default.
        if (MarketIdent == 0) MarketID = readShortString(in);

        TradeDate = read7BitDateTime(in);
        Delayed = readBooleanAlt(in);

        int len = read7BitInteger(in);
        // A count of 0 leaves History as it was; entries are appended to what the list already
        // holds rather than replacing it.
        for (int n = 0; n < len; ++n) {
            // Each entry's values must be read in this order: price, volume, time.
            Price Price = read7BitPrice(in);
            int Volume = read7BitInteger(in);
            NDateTime Time = read7BitDateTime(in);
            History.add(new TradeHistory(Price, Volume, Time));
        }
    }

    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
        throw new MessageEncodingNotSupported(getMessageType());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("MsgMarketTradeHistoryD[");
        sb.append("MarketID: ").append(MarketID).append(", ");
        sb.append("tradeDate: ").append(TradeDate).append(", ");
        sb.append("Delayed: ").append(Delayed).append(", ");
        sb.append("n: ").append(History.size()).append(",\n");

        for (TradeHistory th : History) {
            sb.append("   TradeHistory[").append(", ");
            sb.append("Price: ").append(th.Price).append(", ");
            sb.append("Volume: ").append(th.Volume).append(", ");
            sb.append("Time: ").append(th.Time).append("],\n");
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Immutable holder for one decoded trade, whose final fields are set only by the constructor.
     */
    public static class TradeHistory {
        public final Price Price;
        public final int Volume;
        public final NDateTime Time;

        public TradeHistory(Price price, int volume, NDateTime time) {
            this.Price = price;
            this.Volume = volume;
            this.Time = time;
        }
    }
}
