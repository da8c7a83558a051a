/*
 * Receives a batch of market detail messages answering a filter: the filter's ID, exchange,
 * contract and expired flag, plus nested messages decoded by Message.getMessage from two separate
 * blocks. Both blocks feed the one Messages list in stream order, first block before second. The
 * type is decode-only, and encoding throws.
 */
package com.mitetia.messages;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MsgMarketDetailsMulti extends Message {

    public MsgMarketDetailsMulti() {
        super(MessageType.MarketDetailsMulti);
    }

    public String FilterID;
    public String ExchangeID;
    public String ContractID;
    public boolean Expired;
    public List<Message> Messages = new ArrayList<>();

    @Override
    protected void parseMessageStream(short version, InputStream stream) throws IOException, MessageVersionNotSupportedException, MessageDecodingNotSupported {
        if (version < getMessageType().getMinSupportedVersion()) {
            throw new MessageVersionNotSupportedException(getMessageType(), version, getMessageType().getMinSupportedVersion());
        }

        // Upper-cased with Locale.US so the result does not depend on the JVM's default locale;
        // under a Turkish default, for example, a lowercase i would not become I.
        FilterID = readString(stream).toUpperCase(Locale.US);                     //   1
        // The first block's count is a short, while the second block's count at field 7 is a full
        // integer. A count of zero or less reads no messages.
        int nDetails = readShort(stream);                               //   2

        for (int i = 0; i < nDetails; i++) {
            Message message = Message.getMessage(stream);        //   3 [0..n]
            // Null results are dropped, so Messages.size() can be smaller than the sum of both
            // counts. The count shown by toString reflects only the kept messages.
            if (message != null) {
                Messages.add(message);
            }
        }

        ExchangeID = readShortString(stream);                            //   4
        ContractID = readShortString(stream);                            //   5

        Expired = readBooleanAlt(stream);                                //  6

        nDetails = readInteger(stream);                                  //  7

        for (int i = 0; i < nDetails; i++) {
            Message message = Message.getMessage(stream);        //   8 [0..n]
            if (message != null) {
                Messages.add(message);
            }
        }


    }

    @Override
    protected byte[] buildMessageBytes() throws IOException, MessageEncodingNotSupported {
        throw new MessageEncodingNotSupported(this.getMessageType());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("MsgMarketDetailsMulti[");
        sb.append("FilterID: ").append(FilterID).append(", ");
        sb.append("ExchangeID: ").append(ExchangeID).append(", ");
        sb.append("ContractID: ").append(ContractID).append(", ");
        sb.append("Expired: ").append(Expired).append(", ");
        sb.append("# markets: ").append(Messages.size());
        sb.append("]");

        return sb.toString();
    }

}
