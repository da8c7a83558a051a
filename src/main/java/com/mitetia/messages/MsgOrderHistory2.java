/*
 * Decodes an order history for one market and account, holding nested messages decoded one by one
 * through Message.getMessage. Encoding always throws. toString appends the text of every nested
 * message.
 */
package com.mitetia.messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MsgOrderHistory2 extends Message {
    public String UniqueID;
    public String MarketID;
    public String AccountID;

    public List<Message> Messages = new ArrayList<>();

    public MsgOrderHistory2() {
        super(MessageType.OrderHistory2);
    }

    protected void parseMessageStream(short version, InputStream in) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
        if (version < getMessageType().getMinSupportedVersion())
            throw new MessageVersionNotSupportedException(getMessageType(), version, getMessageType().getMinSupportedVersion());

        // UniqueID and AccountID are upper-cased with Locale.US so the result does not depend on
        // the default locale, such as a Turkish one; MarketID keeps its case.
        UniqueID = readShortString(in).toUpperCase(Locale.US);
        MarketID = readShortString(in);

        AccountID = readShortString(in).toUpperCase(Locale.US);

        Messages.clear();
        // The count is a signed short, not a 7-bit integer, and a negative value makes the loop
        // run zero times.
        short n = readShort(in);
        for (int i = 0; i < n; ++i) {
            Message m = Message.getMessage(in);
            // Null results are skipped, so the list may hold fewer than n messages.
            if (m != null) Messages.add(m);
        }
    }

    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
        throw new MessageEncodingNotSupported(getMessageType());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("MsgOrderHistory2[");
        sb.append("MarketID: ").append(MarketID).append(", ");
        sb.append("AccountID: ").append(AccountID).append(", ");
        sb.append("UniqueID: ").append(UniqueID).append(",\n");
        for (Message m : Messages) {
            sb.append("   Message.").append(m.toString());
        }
        sb.append("]");
        return sb.toString();
    }
}
