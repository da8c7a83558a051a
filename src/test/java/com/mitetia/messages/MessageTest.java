/*
 * Round-trips messages through Message's stream codec: arrays and compressed wrappers nested in
 * one frame, frames the reader skips, the low-level field writers with their exact byte layout,
 * and the 255-byte limit on short strings. Each test writes into a ByteArrayOutputStream and reads
 * back through in(), which wraps the written bytes in a new input stream.
 */
package com.mitetia.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.SimpleSignInMethod;
import com.mitetia.definitions.priceconversion.Price;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

public class MessageTest {

    private static InputStream in(ByteArrayOutputStream out) {
        return new ByteArrayInputStream(out.toByteArray());
    }

    @Test
    public void messagesRoundTripInsideArrayAndCompressedFrames() throws IOException {
        MsgHeartbeat heartbeat = new MsgHeartbeat().setTimeStamp(638_700_000_000_000_000L);
        MsgMarketDetails details = new MsgMarketDetails();
        details.MarketID = "XCME_Ec EZ25";
        // The accented character checks that multi-byte UTF-8 text survives the compressed path.
        details.Description = "Euro FX Dec25 \u00e9";
        details.TickValue = 12.5;
        details.LastTradingDate = new NDateTime(2025, 12, 15);
        details.MinCabPrice = Price.of("0.00005");
        details.MinPriceIncrement = Price.of("0.00010");
        // The second constructor argument is not checked after decoding.
        details.Legs.add(new MsgMarketDetails.LegItem("LEG1", "R1", -2, "0.5", "1.2345", 1));

        MsgLogin login = new MsgLogin();
        login.MACAddress = "device-1";
        login.SSIMethod = SimpleSignInMethod.PIN;

        MessageArray array = new MessageArray();
        array.getMessages().addAll(Arrays.asList(heartbeat, new MsgCompressed(details),
                new MsgCompressed(new MsgDisconnecting()), login));   // Disconnecting: empty body, zero chunks
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The array is written as one frame whose body holds each child message, with the
        // compressed ones packed inside.
        Message.writeMessage(out, array);

        MessageArray back = (MessageArray) Message.getMessage(in(out));
        assertEquals(4, back.getMessages().size());
        assertEquals(heartbeat.getTimeStamp(), ((MsgHeartbeat) back.getMessages().get(0)).getTimeStamp());
        MsgMarketDetails details2 = (MsgMarketDetails) ((MsgCompressed) back.getMessages().get(1)).PackedMessage;
        assertEquals(details.Description, details2.Description);
        assertEquals(details.LastTradingDate.getTicks(), details2.LastTradingDate.getTicks());
        // LastClientUpdateTime is never set, so this checks that its default value survives the
        // trip.
        assertEquals(details.LastClientUpdateTime.getTicks(), details2.LastClientUpdateTime.getTicks());
        assertEquals(12.5, details2.TickValue, 0);
        assertEquals(Price.of("0.00005"), details2.MinCabPrice);
        // StrikePrice is never set and must stay null after decoding.
        assertNull(details2.StrikePrice);
        assertEquals(Price.of("0.0001"), details2.MinPriceIncrement);
        MsgMarketDetails.LegItem leg = details2.Legs.get(0);
        assertEquals(Arrays.asList("LEG1", -2, "0.5", "1.2345", 1), Arrays.asList(leg.MarketID, leg.Volume, leg.Delta, leg.Price, leg.Group));
        assertEquals(MessageType.Disconnecting, ((MsgCompressed) back.getMessages().get(2)).PackedMessage.getMessageType());
        MsgLogin login2 = (MsgLogin) back.getMessages().get(3);
        assertEquals("device-1", login2.MACAddress);
        assertEquals(SimpleSignInMethod.PIN, login2.SSIMethod);
    }

    @Test
    public void unknownTypeAndTooOldVersionAreSkippedWithTheirBodies() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A frame header is a type short, a version short and a body length int, followed by that
        // many body bytes.
        Message.writeShort(out, (short) 9999);
        Message.writeShort(out, (short) 1);
        Message.writeInteger(out, 3);
        out.write(new byte[] {1, 2, 3});
        Message.writeShort(out, (short) MessageType.Login.getValue());
        Message.writeShort(out, (short) 7);                    // minimum supported is 8
        Message.writeInteger(out, 2);
        out.write(new byte[] {9, 9});
        Message.writeMessage(out, new MsgHeartbeat().setTimeStamp(42));

        InputStream in = in(out);
        // Each skipped frame yields null but still consumes its body, so the next header lines up;
        // the heartbeat after the two skips decodes normally.
        assertNull(Message.getMessage(in));
        assertNull(Message.getMessage(in));
        assertEquals(42, ((MsgHeartbeat) Message.getMessage(in)).getTimeStamp());
    }

    @Test
    public void codecsWriteTheDocumentedLayout() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Integers are little-endian: 0x01020304 comes out as 4, 3, 2, 1.
        Message.writeInteger(out, 0x01020304);
        // A short string is a length byte, here 2, then the UTF-8 bytes C3 A9.
        Message.writeShortString(out, "\u00e9");
        // A null price is a single 0 byte.
        Message.writePrice(out, null);
        // 300 has low 7 bits 0x2C, sent with the continuation bit as 0xAC, then the remaining 2.
        Message.write7BitInteger(300, out);
        // Only the low two bytes are written, and reading them back gives the unsigned value
        // 65535.
        Message.writeIntBytes(out, 0xFFFF, 2);
        assertArrayEquals(new byte[] {4, 3, 2, 1, 2, (byte) 0xC3, (byte) 0xA9, 0, (byte) 0xAC, 2, -1, -1}, out.toByteArray());

        InputStream in = in(out);
        assertEquals(0x01020304, Message.readInteger(in));
        assertEquals("\u00e9", Message.readShortString(in));
        assertNull(Message.readPrice(in));
        assertEquals(300, Message.read7BitInteger(in));
        assertEquals(65535, Message.readIntBytes(in, 2));
    }

    @Test(expected = IOException.class)
    public void shortStringLongerThan255BytesIsRejected() throws IOException {
        char[] text = new char[128];
        Arrays.fill(text, '\u00e9');                           // 256 UTF-8 bytes
        // 256 bytes exceed what the one-byte length can hold, so the write throws IOException.
        Message.writeShortString(new ByteArrayOutputStream(), new String(text));
    }
}
