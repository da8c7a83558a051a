/*
 * Decodes the chart cache generation message; encoding throws. After the version check it reads a
 * counted list of exchange ID and generation date-time pairs. From version 2 on, it also reads a
 * counted list of exchange ID, chart data type and earliest-date entries. toString reports only
 * the generation list.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.chartdata.ChartDataType;
import com.mitetia.util.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MsgChartCacheGeneration extends Message
{
// region ExchangeGeneration class definition
	public static final class ExchangeGeneration
	{
		/**
		 * Read with the short-string reader, followed directly by the generation date-time.
		 */
		public String ExchangeID;
		public NDateTime Generation;
	}
// endregion

// region ExchangeEarliestDate class definition
	public static final class ExchangeEarliestDate
	{
		public String ExchangeID;
		public ChartDataType DataType;
		/**
		 * Kept as the raw string read from the wire, not parsed into a date.
		 */
		public String EarliestDate;
	}
// endregion

// region Public members
	public List<ExchangeGeneration> ExchangeGenerations =
			new ArrayList<ExchangeGeneration>();

	public List<ExchangeEarliestDate> ExchangeEarliestDates =
			new ArrayList<ExchangeEarliestDate>();
// endregion

// region Public properties
	/* none */
// endregion

// region Public methods
	public MsgChartCacheGeneration()
	{
		super(MessageType.ChartCacheGeneration);
	}

	protected void parseMessageStream(short version, InputStream in)
			throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		if (version < this.getMessageType().getMinSupportedVersion()) {
			throw new MessageVersionNotSupportedException(this.getMessageType(), version,
					this.getMessageType().getMinSupportedVersion());
		}

		// The count comes first. A count of 0 gives an empty list, and the earliest-date section,
		// if present, follows straight after.
		int n = this.readInteger(in);
		for (int i=0; i<n; i++) {
			ExchangeGeneration g = new ExchangeGeneration();
			g.ExchangeID = this.readShortString(in);
			g.Generation = this.readDateTime(in);
			this.ExchangeGenerations.add(g);
		}

		// Earliest dates are only present from version 2 on.
		if (version > 1) {
			n = this.readInteger(in);
			for (int i=0; i<n; i++) {
				ExchangeEarliestDate ed = new ExchangeEarliestDate();
				ed.ExchangeID = this.readShortString(in);
				// The data type is read as four bytes and mapped through ChartDataType.get,
				// between two short strings.
				ed.DataType = ChartDataType.get(this.readIntBytes(in, 4));
				ed.EarliestDate = this.readShortString(in);
				this.ExchangeEarliestDates.add(ed);
			}
		}
	}

	protected byte[] buildMessageBytes()
			throws IOException, MessageEncodingNotSupported
	{
		throw new MessageEncodingNotSupported(this.getMessageType());
	}

	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("MsgChartCacheGeneration[");
		// Each generation is formatted as "ID: date" and joined with commas. Earliest dates are
		// not included, so the log output looks the same for version 1 and version 2 messages.
		List<String> items = new ArrayList<String>();
		for (ExchangeGeneration g : this.ExchangeGenerations) {
			items.add(g.ExchangeID + ": " + g.Generation);
		}
		builder.append(TextUtils.join(", ", items));
		builder.append("]");
		return builder.toString();
	}
// endregion
}
