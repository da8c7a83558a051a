/*
 * Decodes a position message keyed by an account ID and a market ID into public counters,
 * profit-and-loss and margin figures, and private tick totals, all read in a fixed wire order.
 * parseMessageStream checks the minimum version, reads the base fields, and then reads three
 * version-gated tails: the day fill ticks, six Price values, and an overnight price.
 * buildMessageBytes always throws. toString is the only way the private tick totals can be seen
 * from outside the class.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MsgAccountPosition2 extends Message
{

	public String AccountID;
	public String MarketID;

	public int Buys;
	public int Sells;
	public int WorkingBuys;
	public int WorkingSells;

	public double RPL;
	public double OvernightUPL;

	/**
	 * Although declared here, CurrencyRate is read after OvernightPosition, so the field order in
	 * the class is not the wire order.
	 */
	public double CurrencyRate;
	public double Margin;

	public int OvernightPosition;

	/// <summary>
	/// Average open ticks
	/// </summary>
	private double AverageOpenTicks;

	/// <summary>
	/// Total buy fill ticks
	/// </summary>
	private double TotalBuyFillTicks;

	/// <summary>
	/// Total sell fill ticks
	/// </summary>
	private double TotalSellFillTicks;

	/**
	 * Decoded by readDateTime into an NDateTime.
	 */
	public NDateTime TradeDate;

	/// <summary>
	/// Market position
	/// </summary>
	public double MP;

	/// <summary>
	/// Market premium
	/// </summary>
	public double Premium;

	/// <summary>
	/// Total open ticks
	/// </summary>
	private double TotalOpenTicks;

	/// <summary>
	/// Total open position
	/// </summary>
	public int TotalOpenVolume;

	public double FeesAndCommissions;

	public double LongMP;
	public double ShortMP;

	public int PrevPosition;
	public double PrevMargin;
	public double PrevRPL;
	public double PrevUPL;

	/// <summary>
	/// The number of buys for only the day
	/// </summary>
	public int DayBuys;

	/// <summary>
	/// The number of sells for only the day
	/// </summary>
	public int DaySells;

	/// <summary>
	/// Total bought today
	/// </summary>
	private double DayTotalBuyFillTicks;

	/// <summary>
	/// Total sold today
	/// </summary>
	private double DayTotalSellFillTicks;

	/**
	 * These six Price fields are read only for version 10 and later. For older messages they stay
	 * null on a fresh instance, and toString prints "null" for them.
	 */
	public Price AverageOpenPrice;
	public Price TotalOpenPrice;
	public Price TotalBuyFillPrice;
	public Price TotalSellFillPrice;
	public Price DayTotalBuyFillPrice;
	public Price DayTotalSellFillPrice;

	/**
	 * Read only for version 11 and later, and toString does not include it.
	 */
	public Price TotalOvernightPrice;

    public MsgAccountPosition2()
    {
        super(MessageType.AccountPosition2);
    }

    /**
     * Each read consumes bytes from the stream, so the statement order is the wire layout, and
     * moving, adding or removing a read shifts every field after it.
     */
    @Override
    protected void parseMessageStream(final short version, final InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
    {
        if(version < getMessageType().getMinSupportedVersion())
            throw new MessageVersionNotSupportedException(getMessageType(), version, getMessageType().getMinSupportedVersion());

        // AccountID is upper-cased with Locale.US to match the other account messages, while
        // MarketID is kept exactly as sent.
        AccountID = readShortString(stream).toUpperCase(Locale.US);
        MarketID = readShortString(stream);

        Buys = readInteger(stream);
        Sells = readInteger(stream);
        WorkingBuys = readInteger(stream);
        WorkingSells = readInteger(stream);

        RPL = readDouble(stream);
        OvernightUPL = readDouble(stream);

        Margin = readDouble(stream);

        // AverageOpenTicks sits between Margin and OvernightPosition in the layout, separate from
        // the other tick totals.
        AverageOpenTicks = readDouble(stream);

        OvernightPosition = readInteger(stream);
        CurrencyRate = readDouble(stream);

        TotalBuyFillTicks = readDouble(stream);
        TotalSellFillTicks = readDouble(stream);

        TradeDate = readDateTime(stream);
        MP = readDouble(stream);

        Premium = readDouble(stream);
        TotalOpenTicks = readDouble(stream);
        TotalOpenVolume = readInteger(stream);

        FeesAndCommissions = readDouble(stream);

        LongMP = readDouble(stream);
        ShortMP = readDouble(stream);

        PrevPosition = readInteger(stream);
        PrevMargin = readDouble(stream);
        PrevRPL = readDouble(stream);
        PrevUPL = readDouble(stream);

        DayBuys = readInteger(stream);
        DaySells = readInteger(stream);

        // The gates are strict comparisons. Version 9 adds the day fill ticks, version 10 adds the
        // six prices, and version 11 adds the skipped integer and the overnight price. A version
        // 10 message therefore leaves TotalOvernightPrice unassigned, and a version 8 message
        // leaves the day fill ticks at 0.0 on a fresh instance.
        if(version > 8)
        {
            DayTotalBuyFillTicks = readDouble(stream);
            DayTotalSellFillTicks = readDouble(stream);
        }

        if(version > 9)
        {
            AverageOpenPrice = this.readPrice(stream);
            TotalOpenPrice = this.readPrice(stream);
            TotalBuyFillPrice = this.readPrice(stream);
            TotalSellFillPrice = this.readPrice(stream);
            DayTotalBuyFillPrice = this.readPrice(stream);
            DayTotalSellFillPrice = this.readPrice(stream);
        }

        if(version > 10)
        {
            // The integer still has to be consumed so that readPrice starts at the first byte of
            // TotalOvernightPrice.
            this.read7BitInteger(stream); // unused value
            TotalOvernightPrice = this.readPrice(stream);
        }
    }

    /**
     * Throws on every call; this message can only be decoded.
     */
    @Override
    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported
    {
        throw new MessageEncodingNotSupported(getMessageType());
    }

    /**
     * Lists the fields as name: value pairs, including the private tick totals. Values the message
     * version did not carry print as 0.0 or null on a fresh instance.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("MsgAccountPosition2");
        builder.append("[");
        builder.append("AccountID").append(": ").append(AccountID).append(", ");
        builder.append("MarketID").append(": ").append(MarketID).append(", ");
        builder.append("Buys").append(": ").append(Buys).append(", ");
        builder.append("Sells").append(": ").append(Sells).append(", ");
        builder.append("WorkingBuys").append(": ").append(WorkingBuys).append(", ");
        builder.append("WorkingSells").append(": ").append(WorkingSells).append(", ");
        builder.append("RPL").append(": ").append(RPL).append(", ");
        builder.append("OvernightUPL").append(": ").append(OvernightUPL).append(", ");
        builder.append("Margin").append(": ").append(Margin).append(", ");
        builder.append("AverageOpenTicks").append(": ").append(AverageOpenTicks).append(", ");
        builder.append("OvernightPosition").append(": ").append(OvernightPosition).append(", ");
        builder.append("CurrencyRate").append(": ").append(CurrencyRate).append(", ");
        builder.append("TotalBuyFillTicks").append(": ").append(TotalBuyFillTicks).append(", ");
        builder.append("TotalSellFillTicks").append(": ").append(TotalSellFillTicks).append(", ");
        builder.append("tradeDate").append(": ").append(TradeDate).append(", ");
        builder.append("MP").append(": ").append(MP).append(", ");
        builder.append("Premium").append(": ").append(Premium).append(", ");
        builder.append("TotalOpenTicks").append(": ").append(TotalOpenTicks).append(", ");
        builder.append("TotalOpenVolume").append(": ").append(TotalOpenVolume).append(", ");
        builder.append("FeesAndCommissions").append(": ").append(FeesAndCommissions).append(", ");
        builder.append("LongMP").append(": ").append(LongMP).append(", ");
        builder.append("ShortMP").append(": ").append(ShortMP).append(", ");
        builder.append("PrevPosition").append(": ").append(PrevPosition).append(", ");
        builder.append("PrevMargin").append(": ").append(PrevMargin).append(", ");
        builder.append("PrevRPL").append(": ").append(PrevRPL).append(", ");
        builder.append("PrevUPL").append(": ").append(PrevUPL).append(", ");
        builder.append("DayBuys").append(": ").append(DayBuys).append(", ");
        builder.append("DaySells").append(": ").append(DaySells).append(", ");
        builder.append("DayTotalBuyFillTicks").append(": ").append(DayTotalBuyFillTicks).append(", ");
        builder.append("DayTotalSellFillTicks").append(": ").append(DayTotalSellFillTicks).append(", ");
        builder.append("AverageOpenPrice").append(": ").append(AverageOpenPrice).append(", ");
        builder.append("TotalOpenPrice").append(": ").append(TotalOpenPrice).append(", ");
        builder.append("TotalBuyFillPrice").append(": ").append(TotalBuyFillPrice).append(", ");
        builder.append("TotalSellFillPrice").append(": ").append(TotalSellFillPrice).append(", ");
        builder.append("DayTotalBuyFillPrice").append(": ").append(DayTotalBuyFillPrice).append(", ");
        builder.append("DayTotalSellFillPrice").append(": ").append(DayTotalSellFillPrice);

        builder.append("]");

        return builder.toString();
    }

}
