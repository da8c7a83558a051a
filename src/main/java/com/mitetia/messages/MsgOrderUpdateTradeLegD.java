/*
 * Decodes a trade report for one leg, identified by LegIndex, from a binary stream and formats it
 * for logging. It follows the same sequence as the other order updates: a version check, the
 * shared header through baseParseMessageStream, then its own fields.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;

import java.io.IOException;
import java.io.InputStream;

public class MsgOrderUpdateTradeLegD extends MsgOrderUpdateBaseD
{
	protected MsgOrderUpdateTradeLegD()
	{
		super(MessageType.OrderUpdateTradeLegD);
	}
	
	public int LegIndex;
	public int Volume;
	public Price Price;
	public NDateTime TradeDate;
	public String ExchangeTradeID;
	public String ContraTrader;
	public String ContraBroker;
	public int ResidualVolume;
	public int SequenceOrder;
	
	@Override
	protected void parseMessageStream(short version, InputStream ins) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		if (version < this.getMessageType().getMinSupportedVersion())
			throw new MessageVersionNotSupportedException(this.getMessageType(), version, this.getMessageType().getMinSupportedVersion());
		
		baseParseMessageStream(version, ins);

		// LegIndex and Volume come first, then the three strings, and ResidualVolume follows them.
		// MsgOrderUpdateTradeD reads ResidualVolume before its strings, so the two layouts are not
		// interchangeable.
		LegIndex = read7BitInteger(ins);
		Volume =  read7BitInteger(ins);
	
		ExchangeTradeID = readShortString(ins);
		ContraTrader = readShortString(ins);
		ContraBroker = readShortString(ins);
		
		ResidualVolume = read7BitInteger(ins);
		TradeDate = read7BitDateTime(ins);
		SequenceOrder = read7BitInteger(ins);
		// As in the whole-order trade message, the price is the final field, read after the
		// sequence number.
		Price = read7BitPrice(ins);
	}	
	

	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("MsgOrderUpdateTradeLegD[");
		
		baseToString(sb);
		sb.append(", ");
		sb.append("LegIndex: ").append(LegIndex).append(", ");
		sb.append("Volume: ").append(Volume).append(", ");
		sb.append("Price: ").append(Price).append(", ");	
		sb.append("ExchangeTradeID: ").append(ExchangeTradeID).append(", ");
		sb.append("ContraTrader: ").append(ContraTrader).append(", ");
		sb.append("ContraBroker: ").append(ContraBroker).append(", ");
		sb.append("ResidualVolume: ").append(ResidualVolume).append(", ");
		sb.append("tradeDate: ").append(TradeDate).append(", ");
		sb.append("SequenceOrder: ").append(SequenceOrder);
		sb.append("]");
		return sb.toString();
	}
}
