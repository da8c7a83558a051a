/*
 * Builds the client's request for a contract's chart data on one trade date. buildMessageBytes
 * writes the exchange ID, contract ID, trade date and request ID in that order, which is the order
 * MsgChartContractData reads its first four fields. Decoding is refused.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A message sent from the client to the server requesting chart data
 * for the markets of a contract on a given trade date.
 */
public class MsgChartContractDataRequest extends Message implements ChartDataRequestMessage{

	public String RequestID;
	public String ExchangeID;
	public String ContractID;
	public NDateTime TradeDate;
	
	public MsgChartContractDataRequest() {
		super(MessageType.ChartContractDataRequest);
		// Empty strings and a MinValue date let a partly filled request still encode without
		// nulls.
		RequestID = "";
		ExchangeID = "";
		ContractID = "";
		TradeDate = NDateTime.MinValue;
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
		writeString(out, ExchangeID);
		writeString(out, ContractID);
		writeDateTime(out, TradeDate);
		// The request ID goes last, after the trade date. MsgChartDataBatchRequest writes its
		// request ID first instead.
		writeString(out, RequestID);
		
		return out.toByteArray();
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("MsgChartContractDataRequest[");
		sb.append("ExchangeID: ").append(ExchangeID).append(", ");
		sb.append("ContractID: ").append(ContractID).append(", ");
		sb.append("tradeDate: ").append(TradeDate.toDateString()).append(", ");
		sb.append("RequestID: ").append(RequestID);
		sb.append("]");
		return sb.toString();
	}

}
