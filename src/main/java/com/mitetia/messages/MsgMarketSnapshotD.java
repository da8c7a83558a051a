/*
 * Decodes a market snapshot that wraps a list of other messages. Header fields come first, then a
 * 7-bit count and that many nested messages, each decoded through Message.getMessage2. Encoding
 * always throws.
 */
package com.mitetia.messages;

import com.mitetia.definitions.MarketMode;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MsgMarketSnapshotD extends Message {
    static final String TAG = "MsgMarketSnapshotD";

    public String MarketID;
    public MarketMode Mode;
    public boolean Delayed;
    public boolean DueToConnection;

    public List<Message> Messages = new ArrayList<>();

    public MsgMarketSnapshotD() {
        super(MessageType.MarketSnapshotD);
    }

    protected void parseMessageStream(short version, InputStream in) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {

        MarketID = readShortString(in);
        Mode = MarketMode.get(readIntBytes(in, 1));
        // DueToConnection precedes Delayed on the wire, the reverse of their field order, so
        // swapping these reads would swap the flags.
        DueToConnection = readBooleanAlt(in);
        Delayed = readBooleanAlt(in);

        // Clearing first keeps a reused instance from mixing in earlier contents.
        Messages.clear();
        int len = read7BitInteger(in);

        for (int n = 0; n < len; ++n) {
            Message message = Message.getMessage2(in);
            // Entries decoded as null are dropped, so Messages.size() can be below len; for
            // example, len 3 with one null result yields 2.
            if (message != null) Messages.add(message);
        }
    }

    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
        throw new MessageEncodingNotSupported(getMessageType());
    }

    /**
     * Only the nested message count is shown, not their contents.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("MsgMarketSnapshotD[");
        sb.append("MarketID: ").append(MarketID).append(", ");
        sb.append("Mode: ").append(Mode).append(", ");
        sb.append("Delayed: ").append(Delayed).append(", ");
        sb.append("DueToConnection: ").append(DueToConnection).append(", ");
        sb.append("n messages: ").append(Messages.size()).append("]");
        return sb.toString();
    }
}
