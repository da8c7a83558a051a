/*
 * Decodes a server reply carrying chart data for one or more markets of a contract.
 * parseMessageStream reads a fixed header and then the per-market records in three passes. The
 * first pass reads the ID, trade date, format and string data. After the response flags, the
 * second reads one TTV per market, and the third reads one length-prefixed binary block per
 * market. All three passes share one market count and find entries in BatchData by position.
 * readBinData copies each binary block in bounded pieces. Encoding is refused.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ChartDataFormat;
import com.mitetia.definitions.ChartDataRequestApplication;
import com.mitetia.definitions.ChartRequestStatus;
import com.mitetia.definitions.chartdata.ChartDataType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A message sent from the server to the client containing 
 * chart data for a contract. BatchData is
 * a list of MsgChartDataBatch.MarketData values.
 */
public class MsgChartDataBatch extends Message implements ChartDataResponseMessage {
	/**
	 * Holds one market's part of the batch. Its fields are filled across the three passes of
	 * parseMessageStream, so an entry is complete only once parsing ends.
	 */
	public static final class MarketData {
		public String MarketID;
		public NDateTime TradeDate;
		public ChartDataFormat DataFormat;
		public String StringData;
	    public byte[] BinData;
	    public int TTV;
	}

	public String RequestID;
	public ChartRequestStatus Status;	
	public String ExchangeID;
	public String ContractID;
	public String MarketID;
	public NDateTime TradeDateStart;
	public NDateTime TradeDateEnd;
	public NDateTime SessoinStartTime;
	public NDateTime SessionEndTime;
	public ChartDataType DataType;
	public NDateTime LastTradeTime;
	public ChartDataRequestApplication RequestingApplication;
	/**
	 * Entries stay in stream order, and the TTV and binary passes depend on that index order.
	 */
	public List<MarketData> BatchData;
	
	public boolean NoCache = false;
	public int ChartDataResponseFlags;
	public NDateTime CacheGenerationDate = NDateTime.MinValue;
	
	/**
	 * Constructor
	 */
	public MsgChartDataBatch() {
		super(MessageType.ChartDataBatch);
		BatchData = new ArrayList<MarketData>();
	}
	
	@Override
	public String getRequestID(){ return RequestID; }
	
	@Override
	protected void parseMessageStream(short messageVersion, InputStream in) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
		if (messageVersion < getMessageType().getMinSupportedVersion()) throw new MessageVersionNotSupportedException(getMessageType(), messageVersion, getMessageType().getMinSupportedVersion());
		// Each field must be read with the same string reader the server wrote it with. The
		// identifiers use readShortString, while the per-market string data uses readString.
		RequestID = readShortString(in);
		// Enum values arrive as 4-byte integers through readIntBytes and are mapped with each
		// type's get.
		Status = ChartRequestStatus.get(readIntBytes(in, 4));
		ExchangeID = readShortString(in);
		ContractID = readShortString(in);
		MarketID = readShortString(in);
		TradeDateStart = readDateTime(in);
		TradeDateEnd = readDateTime(in);
		SessoinStartTime = readDateTime(in);
		SessionEndTime = readDateTime(in);
		DataType = ChartDataType.get(readIntBytes(in, 4));
		LastTradeTime = readDateTime(in);
		
		// Must be read in by order, once each.
		int marketCount = readInteger(in);
		// marketCount also bounds the TTV and binary passes below. Zero or a negative count skips
		// all three passes.
		for(int marketIndex = 0; marketIndex < marketCount; marketIndex++) {
			MarketData md = new MarketData();
			md.MarketID = readShortString(in);
			md.TradeDate = readDateTime(in);
			md.DataFormat = ChartDataFormat.get(readIntBytes(in, 4));
			md.StringData = readString(in);
			BatchData.add(md);
		}
		// The flags sit between the per-market string data and the TTVs, not at the end of the
		// message.
		ChartDataResponseFlags = readIntBytes(in, 4);
		        
		// bit 0 of the response flags marks the data as not to be cached
		if((ChartDataResponseFlags & 1) != 0) NoCache = true;
		
		// Must be read in by order, once each.
		for(int marketIndex = 0; marketIndex < marketCount; marketIndex++) {
			// Indexed access relies on the first pass having added exactly marketCount entries, in
			// order.
			MarketData md = BatchData.get(marketIndex);
			md.TTV = readIntBytes(in, 4);
		}
		
		// Each binary block has its own 4-byte length. A length of zero or less gives an empty
		// array, so every entry's BinData is non-null once this pass completes.
		for(int marketIndex = 0; marketIndex < marketCount; marketIndex++) {			
			int size = readIntBytes(in, 4);
			if(size > 0) {
				MarketData md = BatchData.get(marketIndex);
				md.BinData = readBinData(in, size);
			}
			else {
				BatchData.get(marketIndex).BinData = new byte[0];
			}
		}
		
		// The requesting application is a single byte, unlike the 4-byte enum values read above.
		RequestingApplication = ChartDataRequestApplication.get(readIntBytes(in, 1));
		CacheGenerationDate = readDateTime(in);
	}
	
	/**
	 * Reads exactly size bytes, looping because InputStream.read may return fewer than asked.
	 * Reaching the end of the stream first throws IOException instead of returning a short array.
	 */
	private static byte[] readBinData(InputStream in, int size) throws IOException {
		// The scratch buffer is capped at 8192 bytes. A size of 20000 is read in pieces of at most
		// 8192, 8192 and 3616 bytes, while a smaller block gets a buffer of its own size.
		byte[] buf = new byte[Math.min(size, 8192)];
		ByteArrayOutputStream out = new ByteArrayOutputStream(buf.length);
		int remaining = size;
		while(remaining > 0) {
			int bytesRead = in.read(buf, 0, Math.min(buf.length, remaining));
			if(bytesRead == -1) throw new IOException("MsgChartDataBatch.parseMessageStream(), Unexpected end of stream.");
			out.write(buf, 0, bytesRead);
			remaining -= bytesRead;
		}
		return out.toByteArray();
	}

	@Override
	protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
		throw new MessageEncodingNotSupported(getMessageType());
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MsgChartContractData[");
		sb.append("RequestID: ").append(RequestID).append(", ");
		sb.append("Status: ").append(Status).append(", ");
		sb.append("ChartDataResponseFlags: ").append(ChartDataResponseFlags).append(", ");
		sb.append("ExchangeID: ").append(ExchangeID).append(", ");
		sb.append("ContractID: ").append(ContractID).append(", ");
		sb.append("MarketID: ").append(MarketID).append(", ");
		sb.append("TradeDateStart: ").append(TradeDateStart.toDateString()).append(", ");
		sb.append("TradeDateEnd: ").append(TradeDateEnd.toDateString()).append(", ");
		sb.append("SessionStartTime: ").append(SessoinStartTime.toShortTimeString()).append(", ");
		sb.append("SessionEndTime: ").append(SessionEndTime.toShortTimeString()).append(", ");
		sb.append("DataType: ").append(DataType).append(", ");
		sb.append("LastTradeTime: ").append(LastTradeTime.toString()).append(", ");
		// Only the number of BatchData entries is printed, not their contents.
		sb.append("Batch Count: ").append(BatchData.size());
		sb.append("CacheGenerationDate: ").append(CacheGenerationDate);
		sb.append("]");
		return sb.toString();
	}
}
