/*
 * Decodes an incoming account update; encoding is rejected. parseMessageStream first checks the
 * version against the type's minimum. It then reads the account ID, a one-byte status code and ten
 * doubles in a fixed order. toString reports the same fields that the parser fills.
 */
package com.mitetia.messages;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.AccountStatus;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;

public class MsgAccountUpdate2 extends Message
{
// region Public members
	public String AccountID;
	/**
	 * Set from a single byte on the wire, mapped through AccountStatus.get.
	 */
	public AccountStatus Status;
	public double Balance;
	public double RPL;
	public double OvernightUPL;
	public double Margin;
	public double MP;
	public double Premium;
	public double FeesAndCommissions;
	public double LongMP;
	public double ShortMP;
	public double PrevMargin;
	public BigDecimal ImportedNetLiq;
	public NDateTime ImportedNetLiqDate;
	public BigDecimal PrevImportedNetLiq;
	public NDateTime PrevImportedNetLiqDate;
    public NDateTime ByPortfolioTime;
    public BigDecimal FilledDelta;
    public BigDecimal WorkingDelta;
    public BigDecimal WorkingLongDelta;
    public BigDecimal WorkingShortDelta;
    public BigDecimal FilledMargin;
    public BigDecimal WorkingMargin;

    public Double MMargin33CashDownVolDown;
    public Double MMargin33CashDownVolUp;
    public Double MMargin33CashUpVolDown;
    public Double MMargin33CashUpVolUp = null;
    public Double MMargin3xCashDownVolUnchg;
    public Double MMargin3xCashUpVolUnchg;
    public Double MMargin66CashDownVolDown;
    public Double MMargin66CashDownVolUp;
    public Double MMargin66CashUpVolDown;
    public Double MMargin66CashUpVolUp;
    public Double MMarginCashDownVolDown;
    public Double MMarginCashDownVolUp;
    public Double MMarginCashUnchgVolDown;
    public Double MMarginCashUnchgVolUp;
    public Double MMarginCashUpVolDown;
    public Double MMarginCashUpVolUp;
    public Double MMarginShortOptionMinimum;
// endregion

// region Public properties
	// none
// endregion

// region Public methods
	public MsgAccountUpdate2()
	{
		super(MessageType.AccountUpdate2);
	}

	protected void parseMessageStream(short version, InputStream in)
			throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
	{
		// The check comes before any bytes are consumed, so a rejected version leaves the stream
		// where it was. For example, if the minimum is 2, version 1 throws and reads nothing.
		if (version < this.getMessageType().getMinSupportedVersion()) {
			throw new MessageVersionNotSupportedException(this.getMessageType(), version,
					this.getMessageType().getMinSupportedVersion());
		}

		// The ID uses the short-string reader, not readString, and must match the sender's
		// encoding of this field.
		this.AccountID = readShortString(in);
		// Reads exactly one byte for the status, so the following doubles start one byte after the
		// ID.
		this.Status = AccountStatus.get(readIntBytes(in, 1));
		// The ten doubles carry no tags, so the read order alone assigns values. Swapping any two
		// lines here silently exchanges their values, for example Balance with RPL.
		this.Balance = readDouble(in);
		this.RPL = readDouble(in);
		this.OvernightUPL = readDouble(in);
		this.Margin = readDouble(in);
		this.MP = readDouble(in);
		this.Premium = readDouble(in);
		this.FeesAndCommissions = readDouble(in);
		this.LongMP = readDouble(in);
		this.ShortMP = readDouble(in);
		this.PrevMargin = readDouble(in);
	}

	protected byte[] buildMessageBytes()
			throws IOException, MessageEncodingNotSupported
	{
		throw new MessageEncodingNotSupported(this.getMessageType());
	}

	/**
	 * Lists only the fields that parseMessageStream assigns, in the same order.
	 */
	public String toString()
	{
		StringBuilder builder = new StringBuilder();

		builder.append("MsgAccountUpdate2[");
		builder.append("AccountID: ").append(this.AccountID).append(", ");
		builder.append("Status: ").append(this.Status).append(", ");
		builder.append("Balance: ").append(this.Balance).append(", ");
		builder.append("RPL: ").append(this.RPL).append(", ");
		builder.append("OvernightUPL: ").append(this.OvernightUPL).append(", ");
		builder.append("Margin: ").append(this.Margin).append(", ");
		builder.append("MP: ").append(this.MP).append(", ");
		builder.append("Premium: ").append(this.Premium).append(", ");
		builder.append("FeesAndCommissions: ").append(this.FeesAndCommissions).append(", ");
		builder.append("LongMP: ").append(this.LongMP).append(", ");
		builder.append("ShortMP: ").append(this.ShortMP).append(", ");
		builder.append("PrevMargin: ").append(this.PrevMargin);
		builder.append("]");

		return builder.toString();
	}
// endregion
}
