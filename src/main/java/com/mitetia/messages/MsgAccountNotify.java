/*
 * Decodes an account notification made of an account ID, a text body and two flags, after
 * rejecting versions below the message type's minimum. The message cannot be encoded, and toString
 * lists the four values.
 */
package com.mitetia.messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class MsgAccountNotify extends Message
{

    public String AccountID;
    public String Text;
    public boolean AckRequired;
    public boolean Important;

    public MsgAccountNotify()
    {
        super(MessageType.AccountNotify);
    }

    @Override
    protected void parseMessageStream(final short version, final InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
    {
        if(version < getMessageType().getMinSupportedVersion())
            throw new MessageVersionNotSupportedException(getMessageType(), version, getMessageType().getMinSupportedVersion());

        // The ID is upper-cased with Locale.US, in the same form the account-details parsers
        // store, so values from different message types line up.
        AccountID = readString(stream).toUpperCase(Locale.US);
        Text = readString(stream);
        AckRequired = readBoolean(stream);
        Important = readBoolean(stream);
    }

    /**
     * Throws on every call; this message can only be decoded.
     */
    @Override
    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported
    {
        throw new MessageEncodingNotSupported(getMessageType());
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("MsgAccountNotify");
        builder.append("[");
        builder.append("AccountID").append(": ").append(AccountID).append(", ");
        builder.append("Text").append(": ").append(Text).append(", ");
        builder.append("AckRequired").append(": ").append(AckRequired).append(", ");
        builder.append("Important").append(": ").append(Important);

        builder.append("]");

        return builder.toString();
    }
}
