/*
 * Decodes an account snapshot: a header holding the account ID, two long update values, a status
 * and a connection flag, followed by a count and that many nested messages decoded from the same
 * stream. The nested messages are collected in order into Messages. Encoding throws, and toString
 * reports the ID, the update values, the flag and the number of collected messages.
 */
package com.mitetia.messages;

import com.mitetia.definitions.AccountStatus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class MsgAccountSnapshot extends Message
{
    final static String TAG = "MsgAccountSnapshot";

    public String AccountID;

    public long LastUpdateRequested;

    public long LastUpdateSupplied;

    /// <summary>
    /// Status of snapshot
    /// </summary>
    public AccountStatus Status;

    public boolean DueToConnection;


    /// <summary>
    /// Container with the child messages of this snapshot.
    /// </summary>
    public List<Message> Messages = new ArrayList<>();

    public MsgAccountSnapshot()
    {
        super(MessageType.AccountSnapshot);
    }

    @Override
    protected void parseMessageStream(final short version, final InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported
    {
        AccountID = readShortString(stream);
        LastUpdateRequested = readLong(stream);
        LastUpdateSupplied = readLong(stream);
        // Status is decoded by passing an integer code to AccountStatus.get.
        Status = AccountStatus.get(readIntBytes(stream, 1));
        DueToConnection = readBooleanAlt(stream);
        // Clearing first means that parsing into a reused instance replaces the earlier children
        // rather than appending to them.
        Messages.clear();
        // A count of zero or less reads no children. Each child is decoded by Message.getMessage
        // from the same stream, so after the loop the stream is positioned just past the last
        // child.
        short messageCount = readShort(stream);
        for(int loop = 0; loop < messageCount; loop++)
        {
            Message message = Message.getMessage(stream);
            // Null results are dropped, so Messages.size() can be smaller than messageCount.
            if(message != null)
                Messages.add(message);
        }
    }

    /**
     * Throws on every call; a snapshot can only be decoded.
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

        builder.append("MsgAccountSnapshot");
        builder.append("[");
        builder.append("AccountID").append(": ").append(AccountID).append(", ");
        builder.append("LastUpdateRequested").append(": ").append(LastUpdateRequested).append(", ");
        builder.append("LastUpdateSupplied").append(": ").append(LastUpdateSupplied).append(", ");
        builder.append("DueToConnection").append(": ").append(DueToConnection).append(", ");
        builder.append("n messages: ").append(Messages.size());

        builder.append("]");

        return(builder.toString());
    }
}
