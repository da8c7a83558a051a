/*
 * Builds a MsgMarketDetails by copying the builder's public identity fields and decoding the rest
 * from a byte array in a fixed field order: a date, 7-bit integers, strings, a double, prices,
 * then a count-prefixed list of legs. The minimum price increment is derived from the decoded
 * numerator and denominator. A failed read is logged, and the partly filled message is still
 * returned.
 */
package com.mitetia.api;

import com.mitetia.Log;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.OrderType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.messages.Message;
import com.mitetia.messages.MsgMarketDetails;
import com.mitetia.util.EncodingUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Builds a MarketDetails message from encoded market details data.
 */
public class ClientMarketBuilder {
    private static final String TAG = "ClientMarketBuilder";
    private static final int EncodingVersion = 1;

    /**
     * Identity fields that the caller sets before createMsgMarketDetails; they are copied into the
     * message, not read from the byte data.
     */
    public String ExchangeID;
    public String ContractID;
    public String MarketID;
    public String Description;
    public int ExpiryDate;
    public ContractType ContractType;
    public StrategyType StrategyType;

    public ClientMarketBuilder() {}

    public MsgMarketDetails createMsgMarketDetails(byte[] marketDetailsData)
    {
        MsgMarketDetails marketDetails = new MsgMarketDetails(true);
        marketDetails.ExchangeID = this.ExchangeID;
        marketDetails.ContractID = this.ContractID;
        marketDetails.MarketID = this.MarketID;
        marketDetails.Description = this.Description;
        marketDetails.ExchangeID = this.ExchangeID;
        marketDetails.ContractID = this.ContractID;
        marketDetails.ExpiryDate = this.ExpiryDate;
        marketDetails.ContractType_2 = this.ContractType;
        marketDetails.StrategyType_2 = this.StrategyType;

        // Every read advances the stream, so the reads must keep exactly this order; reordering or
        // skipping one shifts every later field.
        ByteArrayInputStream inputStream = new ByteArrayInputStream(marketDetailsData);
        try {
            marketDetails.LastTradingDate = Message.readDateTime(inputStream);
            marketDetails.Numerator = EncodingUtil.decode7BitInt(inputStream);
            marketDetails.Denominator = EncodingUtil.decode7BitInt(inputStream);
            marketDetails.PriceCode = Message.readString(inputStream);
            marketDetails.VTT = Message.readString(inputStream);
            marketDetails.TickValue = Message.readDouble(inputStream);
            // Order types arrive as one bit-flag integer that OrderType.fromFlags turns into the
            // set of allowed types.
            marketDetails.OrderTypes = OrderType.fromFlags(EncodingUtil.decode7BitInt(inputStream));
            marketDetails.VolumeIncrement = EncodingUtil.decode7BitInt(inputStream);
            marketDetails.Group = Message.readString(inputStream);
            marketDetails.Details = Message.readString(inputStream);
            marketDetails.RealDecimals = EncodingUtil.decode7BitInt(inputStream);
            marketDetails.ClearingDecimals = EncodingUtil.decode7BitInt(inputStream);
            marketDetails.MinCabPrice = EncodingUtil.decodePriceN(inputStream);
            marketDetails.StrikePrice = EncodingUtil.decodePriceN(inputStream);
            marketDetails.UnderlyingMarketID = Message.readString(inputStream);

            BigDecimal num = new BigDecimal(marketDetails.Numerator);
            BigDecimal denom = new BigDecimal(marketDetails.Denominator);
            // Divides to 18 decimal places, rounding half-even. Example: 1/4 gives 0.25 and 1/3
            // gives 0.333333333333333333. A zero denominator throws ArithmeticException, which
            // this catch does not handle.
            BigDecimal minPriceIncrement = num.divide(denom, 18, RoundingMode.HALF_EVEN);
            marketDetails.MinPriceIncrement = new Price(minPriceIncrement);

            // A count of 0 adds no legs; otherwise exactly that many leg records follow in the
            // stream.
            int legCount = EncodingUtil.decode7BitInt(inputStream);
            for (int legNdx = 0; legNdx < legCount; legNdx++) {
                MsgMarketDetails.LegItem leg = new MsgMarketDetails.LegItem();
                // The leg is added before its fields are read, so a read error partway through
                // leaves a partly filled leg in the list.
                marketDetails.Legs.add(leg);
                // Leg encoding version.
                EncodingUtil.decode7BitInt(inputStream);
                leg.MarketID = Message.readString(inputStream);
                leg.Volume = EncodingUtil.decode7BitInt(inputStream);
                leg.Delta = Message.readString(inputStream);
                leg.Price = Message.readString(inputStream);
                leg.Group = EncodingUtil.decode7BitInt(inputStream);
            }

            inputStream.available();
        } catch (IOException ex) {
            // Fields decoded before the error stay set and the rest keep their defaults; the
            // caller still receives the message.
            Log.e(TAG, "create(), Error.", ex);
        }

        return marketDetails;
    }
}
