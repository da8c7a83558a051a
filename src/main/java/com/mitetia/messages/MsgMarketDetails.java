/*
 * Holds one market's static definition (identifiers, dates, price conversion, alternate RTS
 * conversion, margins and strategy legs) and converts it to and from the binary message body.
 * parseMessageStream reads fields in a fixed sequence. It gates later fields on the sender's
 * version and leaves defaults when they are absent. buildMessageBytes writes the same sequence
 * with every versioned field included. Leg data is spread over three separate blocks in the
 * stream, so parsing buffers each block in parallel lists and builds LegItem objects only at the
 * end.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.OrderType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.priceconversion.Price;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class MsgMarketDetails extends Message {

    /**
     * Leaves IsCachedDetails false; because that field is final, the flag can only be chosen
     * through one of the two constructors.
     */
    public MsgMarketDetails() {
        super(MessageType.MarketDetails);

        IsCachedDetails = false;
    }

    public MsgMarketDetails(boolean isCachedDetails) {
        super(MessageType.MarketDetails);

        IsCachedDetails = isCachedDetails;
    }

    public String MarketID = "";
    public String Description = "";
    public String ExchangeID = "";
    public String ContractID = "";
    public int ExpiryDate;
    public NDateTime LastTradingDate = NDateTime.MinValue;
    public NDateTime DelistDate = NDateTime.MinValue;               // Added v10
    public NDateTime ExchangeDelistDate = NDateTime.MinValue;       // Added v10

    /**
     * The defaults of 1 matter only for messages built locally, since parseMessageStream always
     * overwrites Numerator, Denominator and TickValue from fields 7, 8 and 10.
     */
    public int Numerator = 1;
    public int Denominator = 1;
    public String PriceCode = "";
    public double TickValue = 1;
    /**
     * Carried on the wire as one integer of bit flags, converted through OrderType.fromFlags when
     * reading and OrderType.toFlags when writing.
     */
    public Set<OrderType> OrderTypes = new HashSet<>();
    public ContractType ContractType_2 = ContractType.Unknown;
    public StrategyType StrategyType_2 = StrategyType.None;

    public int RTSDenominator;
    public String RTSPriceCode = "";
    public int RTSNumerator;
    public double RTSTickValue;
    public String MarketRef = "";
    public int RealDecimals;
    public int VolumeIncrement;
    public double StrategyRatio;
    public boolean Disabled;
    public String Group = "";
    public String MarketRef2 = "";
    public String Details = "";
    public String VTT = "";
    public int MarketIdent;
    public int DisplayDecimals;
    public NDateTime LastUpdateTime = NDateTime.MinValue;
    public String UnderlyingMarketID = "";
    /**
     * Defaults to the construction time rather than MinValue, so a message parsed below version 6
     * keeps the moment the object was created.
     */
    public NDateTime LastClientUpdateTime = NDateTime.now(); // Added from version 6
    public NDateTime ActivationDate = NDateTime.MinValue; // Added from version 8
    public double MaintIntraMargin; // Added from version 7
    public double MaintMargin; // Added from version 7
    public int ClearingDecimals; // Added from version 9
    /**
     * MinCabPrice and StrikePrice stay null unless parsed from version 12 and 13 respectively, or
     * set by the caller before encoding.
     */
    public Price MinCabPrice = null;  // Added v12
    public Price StrikePrice = null;  // Added v13
    public int Decimals = 0;  // Added v14
    /**
     * A message parsed below version 14 keeps this price of 1.
     */
    public Price MinPriceIncrement = Price.of(1); // Added v14

    /**
     * parseMessageStream appends to this list rather than replacing it, and only after every leg
     * block has been read.
     */
    public List<LegItem> Legs = new ArrayList<>();
    /**
     * Only the boolean constructor can set this to true.
     */
    public final boolean IsCachedDetails;

    /**
     * One strategy leg, whose fields come from three different blocks of the stream. Group is 0
     * for legs parsed below version 11.
     */
    public static class LegItem {
        public String MarketID;
        public String MarketRef;
        public int Volume;
        public String Delta;
        public String Price;
        public int Group; // Added from version 11.

        public LegItem() {
        }

        public LegItem(String marketID, String marketRef, int volume, String delta, String price, int group) {
            MarketID = marketID;
            MarketRef = marketRef;
            Volume = volume;
            Delta = delta;
            Price = price;
            Group = group;
        }
    }

    /**
     * The order of reads is the wire layout, so adding or moving a read shifts every later field.
     * Fields behind version checks are read only when the sender's version is high enough, and
     * keep their defaults otherwise.
     */
    @Override
    protected void parseMessageStream(short version, InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
        // Rejects versions below the type's minimum before consuming any bytes.
        if (version < getMessageType().getMinSupportedVersion()) {
            throw new MessageVersionNotSupportedException(getMessageType(), version, getMessageType().getMinSupportedVersion());
        }

        MarketID = readShortString(stream);              //   1
        Description = readShortString(stream);           //   2
        ExchangeID = readShortString(stream);            //   3
        ContractID = readShortString(stream);            //   4
        ExpiryDate = readInteger(stream);                //   5
        LastTradingDate = readDateTime(stream);          //   6
        Numerator = readInteger(stream);                 //   7
        Denominator = readInteger(stream);               //   8
        PriceCode = readShortString(stream);             //   9
        TickValue = readDouble(stream);                  //  10
        OrderTypes = OrderType.fromFlags(readInteger(stream)); //  11
        // Contract and strategy types each take one byte, mapped to enum constants through get.
        ContractType_2 = ContractType.get(readIntBytes(stream, 1)); //  12
        StrategyType_2 = StrategyType.get(readIntBytes(stream, 1)); //  13

        RTSDenominator = readInteger(stream);            //  14
        // A positive RTSDenominator signals that the three RTS fields follow. Otherwise nothing
        // more is read for them and the main conversion is copied: Numerator 1, Denominator 4 and
        // TickValue 12.5 become RTSNumerator 1, RTSDenominator 4 and RTSTickValue 12.5, with an
        // empty RTSPriceCode.
        if (RTSDenominator > 0) {
            RTSPriceCode = readShortString(stream);      //  15
            RTSNumerator = readInteger(stream);          //  16
            RTSTickValue = readDouble(stream);           //  17
        } else {
            RTSDenominator = Denominator;
            RTSPriceCode = "";
            RTSNumerator = Numerator;
            RTSTickValue = TickValue;
        }

        MarketRef = readShortString(stream);             //  18
        RealDecimals = readInteger(stream);              //  19

        // This count governs all later leg blocks (fields 21 to 23, 34 to 35, and 44), and each
        // must repeat exactly nLegs entries in the same leg order.
        final int nLegs = readInteger(stream);           //  20
        // A negative count is rejected with IOException. Zero is valid and skips every leg block.
        if (nLegs < 0) {
            throw new IOException("Invalid leg count: " + nLegs);
        }
        // Each leg attribute is held in a parallel list because a leg's delta, price and group
        // arrive after unrelated fields.
        final List<String> legMarkets = new ArrayList<>();
        final List<Integer> legVolumes = new ArrayList<>();
        final List<String> legRefs = new ArrayList<>();
        final List<String> deltas = new ArrayList<>();
        final List<String> prices = new ArrayList<>();
        final List<Integer> groups = new ArrayList<>();

        for (int i = 0; i < nLegs; i++) {
            legMarkets.add(readShortString(stream));      //  21 [i]
            legVolumes.add(readInteger(stream));         //  22 [i]
            legRefs.add(readShortString(stream));         //  23 [i]
        }

        VolumeIncrement = readInteger(stream);           //  24
        StrategyRatio = readDouble(stream);                 //  25
        Disabled = readBooleanAlt(stream);               //  26
        Group = readShortString(stream);                 //  27
        MarketRef2 = readShortString(stream);            //  28
        Details = readShortString(stream);               //  29
        VTT = readShortString(stream);                   //  30
        DisplayDecimals = readInteger(stream);           //  31
        LastUpdateTime = readDateTime(stream);           //  32

        // The second leg block carries delta then price for each leg, indexed like the first
        // block.
        for (int i = 0; i < nLegs; i++) {
            deltas.add(readShortString(stream));          //  34 [i]
            prices.add(readShortString(stream));          //  35 [i]
        }

        UnderlyingMarketID = readShortString(stream);    //  36

        // Each later block uses a strict greater-than test, so a version 9 message reads fields 37
        // to 41 only. It then takes the delist-date defaults below and has no groups, MinCabPrice,
        // StrikePrice, Decimals or MinPriceIncrement.
        if (version > 5) {
            LastClientUpdateTime = readDateTime(stream); //  37 added from version 6
        }

        if (version > 6) {
            MaintIntraMargin = readDouble(stream);          //  38 added from version 7
            MaintMargin = readDouble(stream);               //  39 added from version 7
        }

        if (version > 7) {
            ActivationDate = readDateTime(stream);       //  40 added from version 8
        }

        if (version > 8) {
            ClearingDecimals = readInteger(stream);       //  41 added from version 9
        }

        // Below version 10 both delist fields end up referencing the same NDateTime instance as
        // LastTradingDate.
        if (version > 9) {
            DelistDate = readDateTime(stream);                  //  42 added from version 10
            ExchangeDelistDate = readDateTime(stream);          //  43 added from version 10
        } else {
            // Older versions: both delist dates default to the last trading date
            ExchangeDelistDate = DelistDate = LastTradingDate;
        }


        // Below version 11 no group bytes are present, and groups stays empty.
        if (version > 10) {
            for (int i = 0; i < nLegs; i++) {
                groups.add(readIntBytes(stream, 1));      // 44 added from version 11
            }
        }

        if (version > 11) {
            MinCabPrice = readPrice(stream); // 45 added from version 12.
        }

        if (version > 12) {
            StrikePrice =  readPrice(stream);           //  46 added from version 13
        }

        // Both fields use the 7-bit readers rather than readInteger and readPrice.
        if (version > 13) {
            Decimals = read7BitInteger(stream);         //  47
            MinPriceIncrement = read7BitPrice(stream);  //  48
        }

        // Legs are joined from the parallel lists by index. For example, a version 10 message with
        // 2 legs has an empty groups list, so both LegItems get Group 0.
        for (int i = 0; i < nLegs; i++) {
            Legs.add(new LegItem(legMarkets.get(i), legRefs.get(i), legVolumes.get(i), deltas.get(i), prices.get(i), i < groups.size() ? groups.get(i) : 0));
        }
    }

    /**
     * Writes the parser's field sequence with no version gating, so fields 37 to 48 are always
     * emitted. That matches the layout the parser reads when the version is above 13. Fields 15 to
     * 17 are written only for a positive RTSDenominator, the same test the parser applies.
     */
    @Override
    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();

        writeShortString(bs, MarketID);                 //  1
        writeShortString(bs, Description);              //  2
        writeShortString(bs, ExchangeID);               //  3
        writeShortString(bs, ContractID);               //  4
        writeInteger(bs, ExpiryDate);                   //  5
        writeDateTime(bs, LastTradingDate);             //  6
        writeInteger(bs, Numerator);                    //  7
        writeInteger(bs, Denominator);                  //  8
        writeShortString(bs, PriceCode);                //  9
        writeDouble(bs, TickValue);                     // 10
        writeInteger(bs, OrderType.toFlags(OrderTypes)); // 11
        writeIntBytes(bs, ContractType_2.getValue(), 1);  // 12
        writeIntBytes(bs, StrategyType_2.getValue(), 1);  // 13

        writeInteger(bs, RTSDenominator);               // 14
        if (RTSDenominator > 0) {
            writeShortString(bs, RTSPriceCode);         // 15
            writeInteger(bs, RTSNumerator);             // 16
            writeDouble(bs, RTSTickValue);              // 17
        }

        writeShortString(bs, MarketRef);                // 18
        writeInteger(bs, RealDecimals);                 // 19

        // The count comes from Legs.size(). All three leg loops walk Legs in the same order so a
        // reader can pair entries by index.
        writeInteger(bs, Legs.size());                  // 20
        for (LegItem legItem : Legs) {
            writeShortString(bs, legItem.MarketID);     // 21
            writeInteger(bs, legItem.Volume);           // 22
            writeShortString(bs, legItem.MarketRef);    // 23
        }

        writeInteger(bs, VolumeIncrement);              // 24
        writeDouble(bs, StrategyRatio);                 // 25
        writeBooleanAlt(bs, Disabled);                  // 26
        writeShortString(bs, Group);                    // 27
        writeShortString(bs, MarketRef2);               // 28
        writeShortString(bs, Details);                  // 29
        writeShortString(bs, VTT);                      // 30
        writeInteger(bs, DisplayDecimals);              // 31
        writeDateTime(bs, LastUpdateTime);              // 32
        for (LegItem legItem : Legs) {
            writeShortString(bs, legItem.Delta);        // 34
            writeShortString(bs, legItem.Price);        // 35
        }
        writeShortString(bs, UnderlyingMarketID);       // 36
        writeDateTime(bs, LastClientUpdateTime);        // 37
        writeDouble(bs, MaintIntraMargin);              // 38
        writeDouble(bs, MaintMargin);                   // 39
        writeDateTime(bs, ActivationDate);              // 40
        writeInteger(bs, ClearingDecimals);             // 41
        writeDateTime(bs, DelistDate);                  // 42
        writeDateTime(bs, ExchangeDelistDate);          // 43
        for (LegItem legItem : Legs) {
            writeIntBytes(bs, legItem.Group, 1);        // 44
        }
        // Both prices are passed as they stand, including null when never set or when parsed from
        // a version that lacked them.
        writePrice(bs, MinCabPrice);                    // 45
        writePrice(bs, StrikePrice);                    // 46
        write7BitInteger(Decimals, bs);                 // 47
        write7BitPrice(MinPriceIncrement, bs);          // 48

        return bs.toByteArray();
    }

    /**
     * Produces a bracketed, comma-separated field list for logging, in which legs appear only as
     * their count.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("MsgMarketDetails[");
        sb.append("MarketID: ").append(MarketID).append(", ");
        sb.append("Description: ").append(Description).append(", ");
        sb.append("ExchangeID: ").append(ExchangeID).append(", ");
        sb.append("ContractID: ").append(ContractID).append(", ");
        sb.append("ExpiryDate: ").append(ExpiryDate).append(", ");
        sb.append("LastTradingDate: ").append(LastTradingDate).append(", ");
        sb.append("DelistDate: ").append(DelistDate).append(", ");
        sb.append("ExchangeDelistDate: ").append(ExchangeDelistDate).append(", ");
        sb.append("Numerator: ").append(Numerator).append(", ");
        sb.append("Denominator: ").append(Denominator).append(", ");
        sb.append("PriceCode: ").append(PriceCode).append(", ");
        sb.append("TickValue: ").append(TickValue).append(", ");
        sb.append("OrderTypes: ").append(OrderTypes).append(", ");
        sb.append("ContractType: ").append(ContractType_2).append(", ");
        sb.append("StrategyType: ").append(StrategyType_2).append(", ");
        sb.append("RTSPriceCode: ").append(RTSPriceCode).append(", ");
        sb.append("RTSNumerator: ").append(RTSNumerator).append(", ");
        sb.append("RTSDenominator: ").append(RTSDenominator).append(", ");
        sb.append("RTSTickValue: ").append(RTSTickValue).append(", ");
        sb.append("MarketRef: ").append(MarketRef).append(", ");
        sb.append("RealDecimals: ").append(RealDecimals).append(", ");
        sb.append("DisplayDecimals: ").append(DisplayDecimals).append(", ");
        sb.append("VolumeIncrement: ").append(VolumeIncrement).append(", ");
        sb.append("StrategyRatio: ").append(StrategyRatio).append(", ");
        sb.append("Disabled: ").append(Disabled).append(", ");
        sb.append("Group: ").append(Group).append(", ");
        sb.append("MarketRef2: ").append(MarketRef2).append(", ");
        sb.append("Details: ").append(Details).append(", ");
        sb.append("VTT: ").append(VTT).append(", ");
        sb.append("LastUpdateTime: ").append(LastUpdateTime).append(", ");
        sb.append("UnderlyingMarketID: ").append(UnderlyingMarketID).append(", ");
        sb.append("n Legs: ").append(Legs.size()).append(", ");
        sb.append("LastClientUpdateTime: ").append(LastClientUpdateTime).append(", ");
        sb.append("MaintIntraMargin: ").append(MaintIntraMargin).append(", ");
        sb.append("MaintMargin: ").append(MaintMargin).append(", ");
        sb.append("ActivationDate: ").append(ActivationDate).append(", ");
        sb.append("ClearingDecimals: ").append(ClearingDecimals).append(", ");
        sb.append("MinCabPrice: ").append(MinCabPrice).append(", ");
        sb.append("StrikePrice: ").append(StrikePrice).append(", ");
        sb.append("Decimals: ").append(Decimals).append(", ");
        sb.append("MinPriceIncrement: ").append(MinPriceIncrement);
        sb.append("]");

        return sb.toString();
    }

}
