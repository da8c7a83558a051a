/*
 * Decodes a text notification that carries exchange, market, firm and user identifiers, and
 * encoding always throws. Its fields come from readString and readBoolean rather than the
 * short-string and alternate boolean readers used by the market messages.
 */
package com.mitetia.messages;

import java.io.IOException;
import java.io.InputStream;

public class MsgNotification extends Message {
    public String MessageID;
    public String ExchangeID;
    public String MarketID;
    public String Text;
    public String FirmID;
    public String UserID;
    public boolean Important;

    public MsgNotification() {
        super(MessageType.Notification);
    }

    protected void parseMessageStream(short version, InputStream in) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
        if (version < getMessageType().getMinSupportedVersion())
            throw new MessageVersionNotSupportedException(getMessageType(), version, getMessageType().getMinSupportedVersion());

        // Wire order is ExchangeID, MarketID, Text, Important, FirmID, UserID, then MessageID
        // last, which differs from both the field order and the toString order.
        ExchangeID = readString(in);
        MarketID = readString(in);
        Text = readString(in);
        // The only non-string value sits in the middle of the string sequence, so it cannot be
        // moved to the end of the reads.
        Important = readBoolean(in);
        FirmID = readString(in);
        UserID = readString(in);
        MessageID = readString(in);
    }

    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
        throw new MessageEncodingNotSupported(getMessageType());
    }

    /**
     * Prints MessageID first, whatever its position in the stream.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("MsgNotification[");
        sb.append("MessageID: ").append(MessageID).append(", ");
        sb.append("ExchangeID: ").append(ExchangeID).append(", ");
        sb.append("MarketID: ").append(MarketID).append(", ");
        sb.append("Text: ").append(Text).append(", ");
        sb.append("FirmID: ").append(FirmID).append(", ");
        sb.append("UserID: ").append(UserID).append(", ");
        sb.append("Important: ").append(Important);
        sb.append("]");

        return sb.toString();
    }
}
