/*
 * Decodes a second wire layout of the account-details message into the fields inherited from
 * MsgAccountDetails, under the AccountDetails2 message type. Optional blocks are preceded by a
 * presence flag, and the later fields are gated on the version, with fixed defaults filled in when
 * the data is absent. Encoding and toString come unchanged from the parent.
 */
package com.mitetia.messages;

import com.mitetia.definitions.AccountEnabled;
import com.mitetia.definitions.AccountMarginType;
import com.mitetia.definitions.AccountMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MsgAccountDetails2 extends MsgAccountDetails
{

    /**
     * Uses the parent's protected constructor, so the version check in this parser uses the
     * minimum version of AccountDetails2.
     */
    public MsgAccountDetails2()
    {
        super(MessageType.AccountDetails2);
    }

    /**
     * Parent fields that this layout does not carry, such as MaxPosition, ParentFirmID, Fees and
     * the delta fields, are never assigned here and keep their prior values.
     */
    @Override
    protected void parseMessageStream(final short version, final InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
    {
        if(version < getMessageType().getMinSupportedVersion())
            throw new MessageVersionNotSupportedException(getMessageType(), version, getMessageType().getMinSupportedVersion());

        AccountID = readShortString(stream).toUpperCase(Locale.US);
        AccountName = readShortString(stream);
        Account = readShortString(stream);
        Enabled = readBooleanAlt(stream) ? AccountEnabled.Enabled : AccountEnabled.Disabled;
        Deleted = readBooleanAlt(stream);
        MaxClipSize = readInteger(stream);
        PreTradeDisabled = readBooleanAlt(stream);
        PositionRollover = readBooleanAlt(stream);
        PLRollover = readBooleanAlt(stream);
        FirmID = readShortString(stream).toUpperCase(Locale.US);
        MinBalance = readDouble(stream);
        MarginPC = readIntBytes(stream, 2);
        LossLimit = readDouble(stream);
        LossLimitPC = readIntBytes(stream, 2);
        OvernightMarginPC = readIntBytes(stream, 2);
        OrderRouting = readBooleanAlt(stream);
        // A presence flag guards the two time strings. When the flag is false, both fields are set
        // to empty strings rather than left null.
        if(readBooleanAlt(stream))
        {
            ActiveTimeStart = readShortString(stream);
            ActiveTimeStop = readShortString(stream);
        }
        else
        {
            ActiveTimeStart = "";
            ActiveTimeStop = "";
        }
        // When the flag is false, all three thresholds become -1 instead of being read.
        if(readBooleanAlt(stream))
        {
            WarningThresholdPL = readIntBytes(stream, 2);
            WarningThresholdLossLimit = readIntBytes(stream, 2);
            WarningThresholdMargin = readIntBytes(stream, 2);
        }
        else
        {
            WarningThresholdPL = -1;
            WarningThresholdLossLimit = -1;
            WarningThresholdMargin = -1;
        }
        Firm = readShortString(stream);
        Mode = AccountMode.get(readIntBytes(stream, 1));
        Enabled = AccountEnabled.get(readIntBytes(stream, 1)); // overwrites the value read above
        MaxAccountPosition = readInteger(stream);
        DayLossLimit = readDouble(stream);
        DisplayName = readShortString(stream);

        WideMarket = readInteger(stream);

        // Older versions get defaults instead of reads. A version 8 message reads UsePLForMargin
        // but takes MarginType Spec, RiskDetails "" and PriceBanding -1. A version 11 message
        // reads all four values.
        if(version > 7)
            UsePLForMargin = readBooleanAlt(stream);
        else
            UsePLForMargin = true;

        if(version > 8)
            MarginType = AccountMarginType.get(readIntBytes(stream, 1));
        else
            MarginType = AccountMarginType.Spec;

        if(version > 9)
            RiskDetails = readString(stream);
        else
            RiskDetails = "";

        if(version > 10)
            PriceBanding = readInteger(stream);
        else
            PriceBanding = -1;
    }
}
