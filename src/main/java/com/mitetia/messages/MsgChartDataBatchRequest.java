/*
 * Builds the client's request for a chart data batch, naming an exchange, contract and market, a
 * trade date range, session times, a data type and the requesting application. buildMessageBytes
 * writes these fields in a fixed order: strings, then date-times, then a 4-byte data type and a
 * 1-byte application code. Decoding is refused, and getRequestID exposes RequestID through the
 * ChartDataRequestMessage interface.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ChartDataRequestApplication;
import com.mitetia.definitions.chartdata.ChartDataType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A message sent from the client to the server requesting
 * a MsgChartDataBatch object.
 */
public class MsgChartDataBatchRequest extends Message implements ChartDataRequestMessage {

	public String RequestID;
	public String ExchangeID;
	public String ContractID;
	public String MarketID;
	public NDateTime TradeDateStart;
	public NDateTime TradeDateEnd;
	public NDateTime SessionStartTime;
	public NDateTime SessionEndTime;
	public ChartDataType DataType;
	public ChartDataRequestApplication RequestingApplication;
	
	public MsgChartDataBatchRequest() {
		super(MessageType.ChartDataBatchRequest);
		RequestID = "";
		ExchangeID = "";
		ContractID = "";
		MarketID = "";
		TradeDateStart = NDateTime.MinValue;
		TradeDateEnd = NDateTime.MinValue;
		SessionStartTime = NDateTime.MinValue;
		// The constructor leaves DataType and RequestingApplication null. Both must be set before
		// encoding, because buildMessageBytes calls getValue on them.
		SessionEndTime = NDateTime.MinValue;
	}

	@Override
	public String getRequestID(){ return RequestID; }

	@Override
	protected void parseMessageStream(short messageVersion, InputStream in) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
		throw new MessageDecodingNotSupported(getMessageType());
	}

	@Override
	protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeString(out, RequestID);
		writeString(out, ExchangeID);
		writeString(out, ContractID);
		writeString(out, MarketID);
		writeDateTime(out, TradeDateStart);
		writeDateTime(out, TradeDateEnd);
		writeDateTime(out, SessionStartTime);
		writeDateTime(out, SessionEndTime);
		// The data type is written as 4 bytes and the application as 1 byte, the same widths
		// MsgChartDataBatch reads for its DataType and RequestingApplication.
		writeIntBytes(out, DataType.getValue(), 4);
		writeIntBytes(out, RequestingApplication.getValue(), 1);
		// The request ID is written again here as the final field, while its first copy leads the
		// body.
		writeString(out, RequestID);
		
		return out.toByteArray();
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MsgChartDataBatchRequest[");
		sb.append("RequestID: ").append(RequestID).append(", ");
		sb.append("ExchangeID: ").append(ExchangeID).append(", ");
		sb.append("ContractID: ").append(ContractID).append(", ");
		sb.append("MarketID: ").append(MarketID).append(", ");
		sb.append("TradeDateStart: ").append(TradeDateStart.toDateString()).append(", ");
		sb.append("TradeDateEnd: ").append(TradeDateEnd.toDateString()).append(", ");
		// Session times are shown only as short times, and trade dates only as their date part.
		sb.append("SessionStartTime: ").append(SessionStartTime.toShortTimeString()).append(", ");
		sb.append("SessionEndTime: ").append(SessionEndTime.toShortTimeString()).append(", ");
		sb.append("DataType: ").append(DataType).append(", ");
		sb.append("RequestingApplication: ").append(RequestingApplication);
		sb.append("]");
		return sb.toString();
	}

}
