/*
 * Builds the outgoing request for aggregated chart data; decoding throws. The constructor sets
 * defaults: a one-minute bar chart with volume continuation, weekly reset, all contract months, no
 * extra config and MinValue dates. buildMessageBytes writes the fields in fixed order. Most small
 * enums and counts take one byte each, BarIntervalSize takes four bytes, and a string dictionary
 * and four date-times follow. getRequestID lets the matching MsgChartAggregatedData reply be
 * paired with this request.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BarIntervalBreak;
import com.mitetia.definitions.ChartDataRequestApplication;
import com.mitetia.definitions.ChartResetInterval;
import com.mitetia.definitions.ChartType;
import com.mitetia.definitions.ContinuationType;
import com.mitetia.definitions.ContractMonths;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Set;

public class MsgChartAggregatedDataRequest extends Message
		implements ChartDataRequestMessage
{
// region Public members
	public String RequestID;
	public String ExchangeID;
	public String ContractID;
	public String MarketID;
	public ContinuationType Continuation;
	/**
	 * Written as one byte. The toString output shows this field, ForwardMonths and
	 * ExpiryContractMonths only for Expiry continuation.
	 */
	public int RolloverThreshold;
	public int ForwardMonths;
	/**
	 * The set is sent as bit flags packed into a single byte, not as a list.
	 */
	public Set<ContractMonths> ExpiryContractMonths;
	public ChartType ChartStyle;
	public BarIntervalBreak BarInterval;
	public int BarIntervalSize;
	public ChartResetInterval BarResetInterval;
	/**
	 * Insertion order is kept, so entries go on the wire in the order they were added.
	 */
	public LinkedHashMap<String, String> ExConfig;
	public NDateTime TradeDateStart;
	public NDateTime TradeDateEnd;
	public NDateTime SessionStartTime;
	public NDateTime SessionEndTime;
	/**
	 * The constructor leaves this null. It must be assigned before buildMessageBytes, which calls
	 * getValue on it, and toString prints it as is.
	 */
	public ChartDataRequestApplication RequestingApplication;
// endregion

// region Public properties
	public String getRequestID() { return this.RequestID; }
// endregion

// region Public methods
	public MsgChartAggregatedDataRequest()
	{
		super(MessageType.ChartAggregatedDataRequest);

		this.RequestID = "";
		this.ExchangeID = "";
		this.ContractID = "";
		this.MarketID = "";
		this.Continuation = ContinuationType.Volume;
		this.RolloverThreshold = 0;
		this.ForwardMonths = 0;
		// Defaults to every contract month, so an Expiry request with no explicit months covers
		// all of them.
		this.ExpiryContractMonths = ContractMonths.All;
		this.ChartStyle = ChartType.Bar;
		this.BarInterval = BarIntervalBreak.Minute;
		this.BarIntervalSize = 1;
		this.BarResetInterval = ChartResetInterval.TradingWeek;
		this.ExConfig = new LinkedHashMap<String, String>();
		// MinValue marks a date or session time as not set. The same fields are formatted in
		// toString, so they must never be null.
		this.TradeDateStart = NDateTime.MinValue;
		this.TradeDateEnd = NDateTime.MinValue;
		this.SessionStartTime = NDateTime.MinValue;
		this.SessionEndTime = NDateTime.MinValue;
	}

	protected void parseMessageStream(short version, InputStream in)
			throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		throw new MessageDecodingNotSupported(this.getMessageType());
	}

	protected byte[] buildMessageBytes()
			throws IOException, MessageEncodingNotSupported
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		// The four identifier strings come first and carry no tags, so the receiver depends on
		// this order.
		writeString(out, this.RequestID);
		writeString(out, this.ExchangeID);
		writeString(out, this.ContractID);
		writeString(out, this.MarketID);
		// Continuation, RolloverThreshold, ForwardMonths, the month flags, ChartStyle and
		// BarInterval each take exactly one byte. Their values need to fit in one byte.
		writeIntBytes(out, Continuation.getValue(), 1);
		writeIntBytes(out, this.RolloverThreshold, 1);
		writeIntBytes(out, this.ForwardMonths, 1);
		// ContractMonths.toFlags combines the set into one integer, which is then written in a
		// single byte.
		writeIntBytes(out, ContractMonths.toFlags(this.ExpiryContractMonths), 1);
		writeIntBytes(out, this.ChartStyle.getValue(), 1);
		writeIntBytes(out, this.BarInterval.getValue(), 1);
		// The only four-byte integer in the body, so interval sizes can exceed one-byte values,
		// such as a 500-tick bar.
		writeIntBytes(out, this.BarIntervalSize, 4);
		writeIntBytes(out, this.BarResetInterval.getValue(), 1);
		// The dictionary is written after the reset interval and before the dates, using the
		// shared dictionary encoding.
		writeStringDictionary(out, this.ExConfig);
		writeDateTime(out, this.TradeDateStart);
		writeDateTime(out, this.TradeDateEnd);
		writeDateTime(out, this.SessionStartTime);
		writeDateTime(out, this.SessionEndTime);
		// The requesting application is the last byte of the body.
		writeIntBytes(out, RequestingApplication.getValue(), 1);

		return out.toByteArray();
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("MsgChartAggregatedDataRequest[");
		builder.append("RequestID: ").append(this.RequestID).append(", ");
		builder.append("ExchangeID: ").append(this.ExchangeID).append(", ");
		builder.append("ContractID: ").append(this.ContractID).append(", ");
		builder.append("MarketID: ").append(this.MarketID).append(", ");
		builder.append("ContinuationType: ").append(this.Continuation).append(", ");
		// The expiry fields are logged only when continuation is Expiry; for Volume the log omits
		// them, although they are always sent.
		if (Continuation.equals(ContinuationType.Expiry)) {
			builder.append("RolloverThreshold: ").append(this.RolloverThreshold).append(", ");
			builder.append("ForwardMonths: ").append(this.ForwardMonths).append(", ");
			builder.append("ExpiryContractMonths: ").append(this.ExpiryContractMonths).append(", ");
		}
		builder.append("ChartTypeEn: ").append(this.ChartStyle).append(", ");
		builder.append("BarIntervalBreak: ").append(this.BarInterval).append(", ");
		builder.append("BarIntervalSize: ").append(this.BarIntervalSize).append(", ");
		builder.append("BarResetInterval: ").append(this.BarResetInterval).append(", ");
		builder.append("ExConfig: ").append(this.ExConfig).append(", ");
		builder.append("TradeDateStart: ").append(TradeDateStart.toDateString()).append(", ");
		builder.append("TradeDateEnd: ").append(TradeDateEnd.toDateString()).append(", ");
		builder.append("SessionStartTime: ").append(SessionStartTime.toShortTimeString()).append(", ");
		builder.append("SessionEndTime: ").append(SessionEndTime.toShortTimeString()).append(", ");
		builder.append("RequestingApplication: ").append(this.RequestingApplication);
		builder.append("]");
		return builder.toString();
	}
// endregion
}
