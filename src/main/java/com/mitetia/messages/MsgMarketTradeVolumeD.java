/*
 * Decodes per-price traded volume for one market and trade date, and encoding always throws. The
 * layout matches the trade history message plus a Complete flag read after Delayed. A 7-bit count
 * of price, volume and time triples follows, and each triple becomes a TradeVolume appended to
 * Volume. toString lists the header and every entry, including its Ticks.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MsgMarketTradeVolumeD extends Message {
    public String MarketID = "";
    public int MarketIdent;
    public NDateTime TradeDate;
    public boolean Delayed;
    public boolean Complete;

    public List<TradeVolume> Volume = new ArrayList<>();

    public MsgMarketTradeVolumeD() {
        super(MessageType.MarketTradeVolumeD);
    }

    protected void parseMessageStream(short version, InputStream in) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
        if (version < getMessageType().getMinSupportedVersion())
            throw new MessageVersionNotSupportedException(getMessageType(), version, getMessageType().getMinSupportedVersion());

        MarketIdent = read7BitInteger(in);
        if (MarketIdent == 0) MarketID = readShortString(in);

        TradeDate = read7BitDateTime(in);
        Delayed = readBooleanAlt(in);
        // Complete is read right after Delayed; reading them in the other order would swap the two
        // flags.
        Complete = readBooleanAlt(in);

        int len = read7BitInteger(in);
        for (int n = 0; n < len; ++n) {
            Price Price = read7BitPrice(in);
            int Volume = read7BitInteger(in);
            NDateTime Time = read7BitDateTime(in);

            // The loop local Volume shadows the list field, so the field must be reached through
            // this.
            this.Volume.add(new TradeVolume(Price, Volume, Time));
        }
    }

    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
        throw new MessageEncodingNotSupported(getMessageType());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("MsgMarketTradeVolumeD[");
        sb.append("MarketID: ").append(MarketID).append(", ");
        sb.append("tradeDate: ").append(TradeDate).append(", ");
        sb.append("Delayed: ").append(Delayed).append(", ");
        sb.append("Complete: ").append(Complete).append(", ");
        sb.append("n: ").append(Volume.size()).append(",\n");

        for (TradeVolume tv : Volume) {
            sb.append("   TradeVolume[").append(", ");
            sb.append("Ticks: ").append(tv.Ticks).append(", ");
            sb.append("Price: ").append(tv.Price).append(", ");
            sb.append("Volume: ").append(tv.Volume).append(", ");
            sb.append("Time: ").append(tv.Time).append("],\n");
        }

        sb.append("]");
        return sb.toString();
    }

    /**
     * Parsing never sets Ticks or Increment: entries built by parseMessageStream use the
     * three-argument constructor, so Ticks is 0 and Increment is false. Price and Increment are
     * mutable, unlike the other fields.
     */
    public static class TradeVolume {
        public final int Ticks;
        public Price Price;
        public final int Volume;
        public boolean Increment;
        public final NDateTime Time;

        /**
         * Sets Ticks explicitly; Increment is left false by both constructors.
         */
        public TradeVolume(int ticks, Price price, int Volume, NDateTime Time) {
            this.Ticks = ticks;
            this.Price = price;
            this.Volume = Volume;
            this.Time = Time;
        }

        /**
         * The constructor parseMessageStream uses, with Ticks fixed at 0.
         */
        public TradeVolume(Price Price, int Volume, NDateTime Time) {
            this.Ticks = 0;
            this.Price = Price;
            this.Volume = Volume;
            this.Time = Time;
        }
    }
}
