/*
 * Decodes the server's reply to a contract chart data request: the contract identity and trade
 * date, a request ID exposed through getRequestID, the contract's markets with their TTV values, a
 * status, response flags and a cache generation date. parseMessageStream reads every field from
 * the stream in one fixed order, and encoding is refused. toString treats the market with the
 * highest TTV as the active one.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ChartRequestStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A message sent from the server to the client indicating
 * the status of a request to retrieve contract chart data.
 */
public final class MsgChartContractData extends Message implements ChartDataResponseMessage {
	
	public String RequestID;
	public ChartRequestStatus Status;
	
	public boolean NoCache = false;
	public int ChartDataResponseFlags;
	
	public String ExchangeID;
	public String ContractID;
	public NDateTime TradeDate;

	public List<MarketData> Markets = new ArrayList<MarketData>();
	public NDateTime CacheGenerationDate = NDateTime.MinValue;
	
	/**
	 * Constructor
	 */
	public MsgChartContractData() {
		super(MessageType.ChartContractData);
	}

	@Override
	public String getRequestID(){ return RequestID; }
	
	@Override
	protected void parseMessageStream(short messageVersion, InputStream in) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
		// Versions below the type's minimum are rejected before any byte is consumed from the
		// stream.
		if (messageVersion < getMessageType().getMinSupportedVersion()) throw new MessageVersionNotSupportedException(getMessageType(), messageVersion, getMessageType().getMinSupportedVersion());
		ExchangeID = readString(in);
		ContractID = readString(in);
		TradeDate = readDateTime(in);
		RequestID = readString(in);
		
		// A count prefix gives the number of market entries. With zero or a negative count the
		// loop is skipped and Markets stays empty. Entries are appended, so parsing twice into one
		// instance would hold both sets.
		int count = readInteger(in);
		for(int i = 0; i < count; i++) {
			MarketData marketData = new MarketData();
			marketData.MarketID = readString(in);
			marketData.TTV = readInteger(in);
			Markets.add(marketData);
		}
		// Status and flags follow the market list, so every market entry must be read first to
		// keep the stream aligned.
		Status = ChartRequestStatus.get(readInteger(in));
		ChartDataResponseFlags = readInteger(in);
		        
		// bit 0 of the response flags marks the data as not to be cached
		if((ChartDataResponseFlags & 1) != 0) NoCache = true;
		// The cache generation date is the last field and is read whether or not NoCache was set.
		CacheGenerationDate = readDateTime(in);
	}

	@Override
	protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
		throw new MessageEncodingNotSupported(getMessageType());
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		// Keeps the strictly larger TTV, so on a tie the earlier entry wins: TTVs 5, 9, 9 select
		// the second entry. With no markets it stays null and "-" is printed.
		MarketData activeMarketData = null;
		for(MarketData md : Markets) {
			if(activeMarketData == null || activeMarketData.TTV < md.TTV) activeMarketData = md;
		}
		
		sb.append("MsgChartContractData[");
		sb.append("RequestID: ").append(RequestID).append(", ");
		sb.append("Status: ").append(Status).append(", ");
		sb.append("ChartDataResponseFlags: ").append(ChartDataResponseFlags).append(", ");
		sb.append("ExchangeID: ").append(ExchangeID).append(", ");
		sb.append("ContractID: ").append(ContractID).append(", ");
		sb.append("tradeDate: ").append(TradeDate.toDateString()).append(", ");
		sb.append("Market Count: ").append(Markets.size()).append(", ");
		sb.append("Active Market: ").append(activeMarketData != null ? activeMarketData.MarketID : "-");
		sb.append("CacheGenerationDate: ").append(CacheGenerationDate);
		sb.append("]");
		return sb.toString();
	}
	
	/**
	 * A market of the contract with its TTV; the market with the
	 * largest TTV is treated as the active market.
	 */
	public static final class MarketData{
		public String MarketID;
		public int TTV;
	}

}
