/*
 * Decodes a trade report for an order from a binary stream and formats it for logging. After the
 * version check, baseParseMessageStream reads the shared header, and then the trade fields are
 * read in wire order with the price read last.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;

import java.io.IOException;
import java.io.InputStream;

public class MsgOrderUpdateTradeD extends MsgOrderUpdateBaseD
{
	protected MsgOrderUpdateTradeD()
	{
		super(MessageType.OrderUpdateTradeD);
	}
	
	public int TotalFillVolume;
	public int WorkingVolume;
	public int Volume;
	public Price Price;
	public int ResidualVolume;
	public String ExchangeTradeID;
	public String ContraTrader;
	public String ContraBroker;
	public NDateTime TradeDate;
	public int SequenceOrder;
	
	@Override
	protected void parseMessageStream(short version, InputStream ins) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		// A version below the type's minimum fails before anything is consumed from the stream.
		if (version < this.getMessageType().getMinSupportedVersion())
			throw new MessageVersionNotSupportedException(this.getMessageType(), version, this.getMessageType().getMinSupportedVersion());
		
		baseParseMessageStream(version, ins);
		
		// Each read takes the next bytes, so these lines must keep the wire order even where it
		// differs from the field declarations. Price, for example, is declared fourth but read
		// last.
		TotalFillVolume = read7BitInteger(ins);
		WorkingVolume = read7BitInteger(ins);
		Volume = read7BitInteger(ins);
		ResidualVolume = read7BitInteger(ins);
		ExchangeTradeID = readShortString(ins);
		ContraTrader = readShortString(ins);
		ContraBroker = readShortString(ins);
		TradeDate = read7BitDateTime(ins);
		SequenceOrder = read7BitInteger(ins);
		Price = read7BitPrice(ins);
		
	}
	

	
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("MsgOrderUpateTrade[");
		
		// The base fields appear first in the text, followed by the trade fields.
		baseToString(sb);
		sb.append(", ");
		sb.append("TotalFillVolume: ").append(TotalFillVolume).append(", ");
		sb.append("WorkingVolume: ").append(WorkingVolume).append(", ");
		sb.append("Volume: ").append(Volume).append(", ");
		sb.append("Price: ").append(Price).append(", ");
		sb.append("ResidualVolume: ").append(ResidualVolume).append(", ");
		sb.append("ExchangeTradeID: ").append(ExchangeTradeID).append(", ");
		sb.append("ContraTrader: ").append(ContraTrader).append(", ");
		sb.append("ContraBroker: ").append(ContraBroker).append(", ");
		sb.append("tradeDate: ").append(TradeDate).append(", ");
		sb.append("SequenceOrder: ").append(SequenceOrder);
		sb.append("]");
		return sb.toString();
	}
}
