/*
 * Decodes an account-details message from a byte stream into public fields, reading one field at a
 * time in a fixed wire order and reading the last few only when the message version is high
 * enough. parseMessageStream first rejects versions below the message type's minimum and then
 * fills the fields in sequence. buildMessageBytes always throws, so the message can be decoded but
 * never encoded. toString renders the decoded values as name: value pairs for logging. The
 * protected constructor lets a subclass such as MsgAccountDetails2 reuse every field under another
 * message type while supplying its own parser.
 */
package com.mitetia.messages;

import com.mitetia.definitions.AccountEnabled;
import com.mitetia.definitions.AccountMarginType;
import com.mitetia.definitions.AccountMode;
import com.mitetia.definitions.CommissionAndFees;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Locale;

public class MsgAccountDetails extends Message
{

	/**
	 * Set by passing an integer code from readIntBytes to AccountMode.get, so what an unknown code
	 * yields depends on that enum.
	 */
	public AccountMode Mode;

	/**
	 * Both parsers upper-case this with Locale.US, so an ID sent as "acc1" is stored as "ACC1"
	 * whatever the default locale is.
	 */
	public String AccountID;
	public String AccountName;
	public String Account;

	/**
	 * Upper-cased with Locale.US, the same way as AccountID.
	 */
	public String FirmID;

	/// <summary>
	/// Parent Firm's AccountID
	/// </summary>
	public String ParentFirmID;

	/// <summary>
	/// Firm Name
	/// </summary>
	public String Firm;

	public String DisplayName;
	public String EMail;

	public boolean OrderRouting;

	public boolean RiskAlerts;

	/// <summary>
	/// Minimum balance
	/// </summary>
	public double MinBalance;

	/**
	 * Each parser assigns this twice: first from a boolean mapped to Enabled or Disabled, then
	 * from AccountEnabled.get on an integer code. Only the second value is kept.
	 */
	public AccountEnabled Enabled;

	public double LossLimit;

	public int LossLimitPC;

	public double DayLossLimit;

	/// <summary>
	/// Max position
	/// </summary>
	public int MaxPosition;

	public int MaxAccountPosition;

	public int OvernightMarginPC;

	/// <summary>
	/// Strategy Max position
	/// </summary>
	public int StrategyMaxPosition;

	/// <summary>
	/// Strategy Max clip size
	/// </summary>
	public int StrategyMaxClipSize;


	public int MaxClipSize;

	/// <summary>
	/// Account is deleted
	/// </summary>
	public boolean Deleted;

	/// <summary>
	/// Pre trade risk management is disabled
	/// </summary>
	public boolean PreTradeDisabled;

	public boolean PositionRollover;

	public boolean PLRollover;

	public int MarginPC;
	public String ActiveTimeStart;
	public String ActiveTimeStop;
	public int WarningThresholdPL;
	public int WarningThresholdLossLimit;
	public int WarningThresholdMargin;


	/**
	 * Read as integers in MsgAccountDetails, but MsgAccountDetails2 never assigns them, so there
	 * they keep their prior values.
	 */
	public int TotalPitTrades;
	public int StrategyTotalPitTrades;


	public boolean RiskDebug;

	public boolean UsePLForMargin;

	public double MaxContractMargin;

	public boolean EditMargin;
	public double Commission;

	public int BlockExpiring;
	public int BlockExpiringOptions;
	public double MaxContractDayMargin;
	/**
	 * Decoded by passing an integer code to CommissionAndFees.get.
	 */
	public CommissionAndFees Fees;

	public int WideMarket;

	public boolean TradeImport;

	/// <summary>
	/// Type of margin calculation
	/// </summary>
	public AccountMarginType MarginType;


	public String RiskDetails;

	/// <summary>
	/// Price banding limit
	/// </summary>
	public int PriceBanding;

	/// <summary>
	/// Maximum total delta
	/// </summary>
	public BigDecimal MaxDelta;

	/// <summary>
	/// Maximum working long delta
	/// </summary>
	public BigDecimal MaxWorkingLongDelta;

	/// <summary>
	/// Maximum working short delta
	/// </summary>
	public BigDecimal MaxWorkingShortDelta;

    /**
     * Binds the instance to MessageType.AccountDetails, and parseMessageStream checks its minimum
     * supported version.
     */
    public MsgAccountDetails()
    {
        super(MessageType.AccountDetails);
    }

    /**
     * Lets a subclass pass its own message type, so getMessageType and the version check in its
     * parser refer to that type instead of AccountDetails.
     */
    protected MsgAccountDetails(MessageType msgType)
    {
        super(msgType);
    }

    /**
     * Every read consumes bytes from the stream, so the order of statements is the wire layout.
     * Inserting, removing or reordering a read shifts every later field and corrupts the rest of
     * the decode. The trailing blocks are gated on version so that older messages, which end
     * sooner, are not read past their end.
     */
    @Override
    protected void parseMessageStream(final short version, final InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
    {
        // The check runs before any byte is read, so a rejected message leaves both the stream and
        // the fields untouched.
        if(version < getMessageType().getMinSupportedVersion())
            throw new MessageVersionNotSupportedException(getMessageType(), version, getMessageType().getMinSupportedVersion());

        // Locale.US makes the upper-casing independent of the default locale; under a Turkish
        // default, plain toUpperCase would map "i" to a dotted capital and produce an ID that does
        // not match.
        AccountID = readString(stream).toUpperCase(Locale.US);
        AccountName = readString(stream);
        Account = readString(stream);
        Enabled = readBoolean(stream) ? AccountEnabled.Enabled : AccountEnabled.Disabled;
        Deleted = readBoolean(stream);
        MaxClipSize = readInteger(stream);
        PreTradeDisabled = readBoolean(stream);
        PositionRollover = readBoolean(stream);
        PLRollover = readBoolean(stream);
        FirmID = readString(stream).toUpperCase(Locale.US);
        MinBalance = readDouble(stream);
        MarginPC = readInteger(stream);
        LossLimit = readDouble(stream);
        LossLimitPC = readInteger(stream);
        MaxPosition = readInteger(stream);
        OvernightMarginPC = readInteger(stream);
        OrderRouting = readBoolean(stream);
        ActiveTimeStart = readString(stream);
        ActiveTimeStop = readString(stream);

        StrategyMaxClipSize = readInteger(stream);
        StrategyMaxPosition = readInteger(stream);

        WarningThresholdPL = readInteger(stream);
        WarningThresholdLossLimit = readInteger(stream);
        WarningThresholdMargin = readInteger(stream);

        Firm = readString(stream);
        ParentFirmID = readString(stream);

        TotalPitTrades = readInteger(stream);
        StrategyTotalPitTrades = readInteger(stream);

        // Mode, Enabled, Fees and MarginType are each read as an integer code and mapped through
        // their enum's get method. The width of 1 passed to readIntBytes must match the sender's
        // layout.
        Mode = AccountMode.get(this.readIntBytes(stream, 1));

        RiskDebug = readBooleanAlt(stream);
        readBooleanAlt(stream); // unused flag
        MaxContractMargin = readDouble(stream);

        Enabled = AccountEnabled.get(readIntBytes(stream, 1)); // overwrites the value read above
        // BlockExpiring is read with readShort and widened into the int field.
        // BlockExpiringOptions, further down, is read with readIntBytes at width 2 instead.
        BlockExpiring = readShort(stream);

        MaxAccountPosition = readInteger(stream);
        EditMargin = readBooleanAlt(stream);
        UsePLForMargin = this.readBooleanAlt(stream);
        RiskAlerts = this.readBooleanAlt(stream);
        DayLossLimit = readDouble(stream);
        Fees = CommissionAndFees.get(this.readIntBytes(stream, 1));
        Commission = readDouble(stream);
        DisplayName = readString(stream);
        // EMail is read with readShortString while the strings around it use readString, so each
        // string's reader has to match how the sender wrote that string.
        EMail = readShortString(stream);

        WideMarket = readInteger(stream);
        MaxContractDayMargin = readDouble(stream);

        TradeImport = readBooleanAlt(stream);
        MarginType = AccountMarginType.get(readIntBytes(stream, 1));

        BlockExpiringOptions = readIntBytes(stream, 2);

        RiskDetails = readString(stream);

        PriceBanding = readInteger(stream);

        // The gates are strict comparisons. Version 23 reads only the extra byte, version 24 also
        // reads MaxDelta, and version 25 and later read both working deltas as well. For a version
        // 24 message, MaxWorkingLongDelta and MaxWorkingShortDelta are never assigned and stay
        // null on a fresh instance.
        if(version > 22)
        {
            readIntBytes(stream, 1); // unused byte
        }

        if(version > 23)
        {
            MaxDelta = this.read7BitDecimal(stream);
        }

        if(version > 24)
        {
            MaxWorkingLongDelta = this.read7BitDecimal(stream);
            MaxWorkingShortDelta = this.read7BitDecimal(stream);
        }
    }

    /**
     * Throws on every call, and MsgAccountDetails2 inherits this behaviour because it does not
     * override the method.
     */
    @Override
    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported
    {
        throw new MessageEncodingNotSupported(getMessageType());
    }

    /**
     * Builds a bracketed, comma-separated list of name: value pairs. Enabled is listed twice, and
     * both entries show its final value. The three BigDecimal delta fields are not included.
     */
    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("MsgMarketDetails");
        builder.append("[");
        builder.append("AccountID").append(": ").append(AccountID).append(", ");
        builder.append("AccountName").append(": ").append(AccountName).append(", ");
        builder.append("Account").append(": ").append(Account).append(", ");
        builder.append("Enabled").append(": ").append(Enabled).append(", ");
        builder.append("Deleted").append(": ").append(Deleted).append(", ");
        builder.append("MaxClipSize").append(": ").append(MaxClipSize).append(", ");
        builder.append("PreTradeDisabled").append(": ").append(PreTradeDisabled).append(", ");
        builder.append("PositionRollover").append(": ").append(PositionRollover).append(", ");
        builder.append("PLRollover").append(": ").append(PLRollover).append(", ");
        builder.append("FirmID").append(": ").append(FirmID).append(", ");
        builder.append("MinBalance").append(": ").append(MinBalance).append(", ");
        builder.append("MarginPC").append(": ").append(MarginPC).append(", ");
        builder.append("LossLimit").append(": ").append(LossLimit).append(", ");
        builder.append("LossLimitPC").append(": ").append(LossLimitPC).append(", ");
        builder.append("MaxPosition").append(": ").append(MaxPosition).append(", ");
        builder.append("OvernightMarginPC").append(": ").append(OvernightMarginPC).append(", ");
        builder.append("OrderRouting").append(": ").append(OrderRouting).append(", ");
        builder.append("ActiveTimeStart").append(": ").append(ActiveTimeStart).append(", ");
        builder.append("ActiveTimeStop").append(": ").append(ActiveTimeStop).append(", ");
        builder.append("StrategyMaxClipSize").append(": ").append(StrategyMaxClipSize).append(", ");
        builder.append("StrategyMaxPosition").append(": ").append(StrategyMaxPosition).append(", ");
        builder.append("WarningThresholdPL").append(": ").append(WarningThresholdPL).append(", ");
        builder.append("WarningThresholdLossLimit").append(": ").append(WarningThresholdLossLimit).append(", ");
        builder.append("WarningThresholdMargin").append(": ").append(WarningThresholdMargin).append(", ");
        builder.append("Firm").append(": ").append(Firm).append(", ");
        builder.append("ParentFirmID").append(": ").append(ParentFirmID).append(", ");
        builder.append("TotalPitTrades").append(": ").append(TotalPitTrades).append(", ");
        builder.append("StrategyTotalPitTrades").append(": ").append(StrategyTotalPitTrades).append(", ");
        builder.append("Mode").append(": ").append(Mode).append(", ");
        builder.append("RiskDebug").append(": ").append(RiskDebug).append(", ");
        builder.append("MaxContractMargin").append(": ").append(MaxContractMargin).append(", ");
        builder.append("Enabled").append(": ").append(Enabled).append(", ");
        builder.append("BlockExpiring").append(": ").append(BlockExpiring).append(", ");
        builder.append("BlockExpiringOptions").append(": ").append(BlockExpiringOptions).append(", ");
        builder.append("MaxAccountPosition").append(": ").append(MaxAccountPosition).append(", ");
        builder.append("EditMargin").append(": ").append(EditMargin).append(", ");
        builder.append("UsePLForMargin").append(": ").append(UsePLForMargin).append(", ");
        builder.append("RiskAlerts").append(": ").append(RiskAlerts).append(", ");
        builder.append("DayLossLimit").append(": ").append(DayLossLimit).append(", ");
        builder.append("Fees").append(": ").append(Fees).append(", ");
        builder.append("Commission").append(": ").append(Commission).append(", ");
        builder.append("DisplayName").append(": ").append(DisplayName).append(", ");
        builder.append("EMail").append(": ").append(EMail).append(", ");
        builder.append("WideMarket").append(": ").append(WideMarket).append(", ");
        builder.append("PriceBanding").append(": ").append(PriceBanding).append(", ");
        builder.append("MaxContractDayMargin").append(": ").append(MaxContractDayMargin).append(", ");
        builder.append("TradeImport").append(": ").append(TradeImport).append(", ");
        builder.append("MarginType").append(": ").append(MarginType).append(", ");
        builder.append("RiskDetails").append(": ").append(RiskDetails);

        builder.append("]");

        return builder.toString();
    }
}
