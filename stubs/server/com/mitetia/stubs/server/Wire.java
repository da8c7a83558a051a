package com.mitetia.stubs.server;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.messages.Message;
import com.mitetia.messages.MessageType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.Map;

/**
 * Stand-in for the trading servers: the byte-level helpers of {@link T4ReplacementServer}. W
 * writes and R reads message bodies through the project's own Message codecs (the server's mirror
 * encoders of the server-to-client messages, whose buildMessageBytes throws, and its mirror
 * decoders of the client-to-server messages, whose parse throws).
 */
final class Wire {
    private Wire() {}

    /** Body writer; every method delegates to Message's static writers. */
    static final class W {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        interface Io { void run() throws IOException; }
        private W io(Io r) { try { r.run(); } catch (IOException e) { throw new UncheckedIOException(e); } return this; }
        W s(String v) { return io(() -> Message.writeString(o, v == null ? "" : v)); }
        W ss(String v) { return io(() -> Message.writeShortString(o, v == null ? "" : v)); }
        W ms(String v) { return io(() -> Message.writeMediumString(o, v == null ? "" : v)); }
        W i(int v) { return io(() -> Message.writeInteger(o, v)); }
        W sh(int v) { return io(() -> Message.writeShort(o, (short) v)); }
        W l(long v) { return io(() -> Message.writeLong(o, v)); }
        W d(double v) { return io(() -> Message.writeDouble(o, v)); }
        W b(boolean v) { return io(() -> Message.writeBoolean(o, v)); }
        W ba(boolean v) { return io(() -> Message.writeBooleanAlt(o, v)); }
        W ib(int v, int n) { return io(() -> Message.writeIntBytes(o, v, n)); }
        W dt(long ticks) { return io(() -> Message.writeDateTime(o, new NDateTime(ticks))); }
        W i7(int v) { return io(() -> Message.write7BitInteger(v, o)); }
        W dt7(long ticks) { return io(() -> Message.write7BitDateTime(new NDateTime(ticks), o)); }
        W p(BigDecimal v) { return io(() -> Message.writePrice(o, v == null ? null : new Price(v))); }
        W p7(BigDecimal v) { return io(() -> Message.write7BitPrice(new Price(v), o)); }
        W pn7(BigDecimal v) { return io(() -> Message.write7BitPriceN(v == null ? null : new Price(v), o)); }
        W sd(Map<String, String> v) { return io(() -> Message.writeStringDictionary(o, v)); }
        W raw(byte[] v) { o.write(v, 0, v.length); return this; }
        /** A nested message in the framing Message.getMessage / getMessage2 read: Sh type, Sh version, Int length, bytes. */
        W msg(MessageType t, byte[] body) { return sh(t.getValue()).sh(t.getVersion()).i(body.length).raw(body); }
        W msg(Message m) { return io(() -> Message.writeMessage(o, m)); }
        byte[] bytes() { return o.toByteArray(); }
    }

    /** Body reader over Message's static readers. */
    static final class R {
        final ByteArrayInputStream in;
        R(byte[] body) { in = new ByteArrayInputStream(body); }
        String s() throws IOException { return Message.readString(in); }
        String ss() throws IOException { return Message.readShortString(in); }
        int i() throws IOException { return Message.readInteger(in); }
        long l() throws IOException { return Message.readLong(in); }
        boolean b() throws IOException { return Message.readBoolean(in); }
        boolean ba() throws IOException { return Message.readBooleanAlt(in); }
        int ib(int n) throws IOException { return Message.readIntBytes(in, n); }
        NDateTime dt() throws IOException { return Message.readDateTime(in); }
        BigDecimal p() throws IOException { Price p = Message.readPrice(in); return p == null ? null : p.getDecimalValue(); }
        Map<String, String> sd() throws IOException { return Message.readStringDictionary(in); }
        byte[] bytes(int n) throws IOException { byte[] b = new byte[n]; if (in.read(b, 0, n) != n && n > 0) throw new IOException("short read"); return b; }
        /** Skips n ShortStrings. */
        R skipSS(int n) throws IOException { for (int k = 0; k < n; k++) ss(); return this; }
    }
}
