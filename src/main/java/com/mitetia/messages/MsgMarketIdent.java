/*
 * Decodes a market ID string paired with an integer ident; the type is decode-only.
 */
package com.mitetia.messages;

import java.io.IOException;
import java.io.InputStream;

public class MsgMarketIdent extends Message {

    public MsgMarketIdent() {
        super(MessageType.MarketIdent);
    }

    public String MarketID;
    public int MarketIdent;

    /**
     * This parser has no minimum-version check, so every version is read as the same two fields.
     * The ident is a fixed-width readInteger, not read7BitInteger.
     */
    @Override
    protected void parseMessageStream(short version, InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
        MarketID = readString(stream);       //   1
        MarketIdent = readInteger(stream);               //   2
    }

    @Override
    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
        throw new MessageEncodingNotSupported(this.getMessageType());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("MsgMarketIdent[");
        sb.append("MarketID: ").append(MarketID).append(", ");
        sb.append("MarketIdent: ").append(MarketIdent);
        sb.append("]");

        return sb.toString();
    }

}
