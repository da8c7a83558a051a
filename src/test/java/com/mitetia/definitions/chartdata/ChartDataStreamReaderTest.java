/*
 * Round-trips hand-built T4Bin byte streams through ChartDataStreamReader and
 * ChartDataStreamReaderAggr. The nested Writer emits each record as a type byte followed by varint
 * and packed-decimal fields, and it remembers the previous record time so that times go out as
 * deltas. The streaming reader is pulled one record at a time with read() and getState(), while
 * the aggregating reader pushes decoded records to a handler. Malformed streams must end in
 * IOException from the streaming reader.
 */
package com.mitetia.definitions.chartdata;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BidOffer;
import com.mitetia.definitions.MarketMode;
import com.mitetia.definitions.priceconversion.Price;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ChartDataStreamReaderTest {

    /** Minimal T4Bin writer following the format described in ChartDataStreamReader. */
    private static final class Writer {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Ticks of the previous timed record. It starts at 0, so the first time() writes an
         * absolute tick count; definition() writes its trade date with v() and leaves this
         * unchanged.
         */
        long lastTime;

        Writer b(int v) { out.write(v); return this; }
        /**
         * Varint with 7 low bits per byte and the high bit marking that more bytes follow: 300
         * becomes 0xAC, 0x02. A negative value keeps high bits set under the unsigned shift until
         * all 64 bits are consumed, so it takes ten bytes.
         */
        Writer v(long v) { while ((v & ~0x7FL) != 0) { out.write((int) (v & 0x7F) | 0x80); v >>>= 7; } out.write((int) v); return this; }
        /**
         * Flag byte with the sign in bit 7 and the scale in the low bits, then the unscaled
         * magnitude as a varint: "5100.25" is 0x02 then 510025, and "-0.5" is 0x81 then 5.
         */
        Writer dec(String s) { BigDecimal d = new BigDecimal(s); b((d.signum() < 0 ? 0x80 : 0) | d.scale()); return v(d.unscaledValue().abs().longValue()); }
        Writer time(NDateTime t) { v(t.getTicks() - lastTime); lastTime = t.getTicks(); return this; }
        /**
         * Type 1: a length byte, the UTF-8 id, the absolute trade date, the tick size and the tick
         * value. The length fits in one byte only, so the id must stay under 256 UTF-8 bytes.
         */
        Writer definition(String id, NDateTime tradeDate, String tick, String tickValue) {
            byte[] s = id.getBytes(StandardCharsets.UTF_8);
            b(1).b(s.length); out.write(s, 0, s.length);
            return v(tradeDate.getTicks()).dec(tick).dec(tickValue);
        }
        /**
         * Type 3: a start-time delta, the duration, open/high/low/close, then the counts in the
         * order volume, bid volume, offer volume, trades, trades at bid and trades at offer,
         * matching the text built below.
         */
        Writer bar(NDateTime start, long durationTicks, String o, String h, String l, String c, int... counts) {
            b(3).time(start).v(durationTicks).dec(o).dec(h).dec(l).dec(c);
            for (int n : counts) v(n);
            return this;
        }
        byte[] bytes() { return out.toByteArray(); }
    }

    private static final NDateTime DATE = new NDateTime(2024, 3, 4);
    /**
     * One minute is 60 seconds at 10,000,000 ticks per second.
     */
    private static final long MINUTE = 600_000_000L;

    @Test
    public void barSeriesWrittenAndReadBack() throws IOException {
        NDateTime t0 = new NDateTime(2024, 3, 4, 8, 30, 0);
        Writer w = new Writer().definition("XCME_ES H24", DATE, "0.25", "12.5");
        w.bar(t0, MINUTE, "5100.25", "5101", "5099.75", "5100.5", 120, 50, 70, 30, 12, 18);
        w.bar(t0.AddMinutes(1), MINUTE, "5100.5", "5100.75", "-0.5", "5100", 80, 40, 40, 20, 10, 10);
        // Type 4 is a settlement: a time delta, the price and a live-ticks flag byte, here 1.
        w.b(4).time(t0.AddMinutes(2)).dec("5100.25").b(1);
        w.b(5).time(t0.AddMinutes(1)).v(MarketMode.Open.getValue());
        // Type 2 is a trade: price, volume 5, TTV 1005, side, a due-to-spread byte of 0, then a
        // count of 2 followed by order volumes 2 and 3.
        w.b(2).time(t0.AddMinutes(3)).dec("5100").v(5).v(1005).b(BidOffer.Offer.getValue()).b(0).v(2).v(2).v(3);

        // The reader is given no trade date or market, so both must come from the stream's
        // definition record.
        ChartDataStreamReader reader = new ChartDataStreamReader(new ByteArrayInputStream(w.bytes()), NDateTime.MinValue, "", ChartDataType.Minute);
        List<String> bars = new ArrayList<>();
        List<ChartDataChange> changes = new ArrayList<>();
        // Each read() applies one record to a single state object; Change names the record just
        // read, and fields from earlier records stay set.
        while (reader.read()) {
            ChartDataState s = reader.getState();
            changes.add(s.Change);
            if (s.Change == ChartDataChange.TradeBar)
                bars.add(new NDateTime(s.BarStartTime) + "-" + new NDateTime(s.BarCloseTime).toShortTimeString() + " " + s.BarOpenPrice + "/" + s.BarHighPrice
                        + "/" + s.BarLowPrice + "/" + s.BarClosePrice + " " + s.BarVolume + "," + s.BarBidVolume + "," + s.BarOfferVolume
                        + "," + s.BarTrades + "," + s.BarTradesAtBid + "," + s.BarTradesAtOffer);
        }
        reader.close();

        assertEquals(List.of(ChartDataChange.MarketDefinition, ChartDataChange.TradeBar, ChartDataChange.TradeBar,
                ChartDataChange.Settlement, ChartDataChange.MarketMode, ChartDataChange.Trade), changes);
        assertEquals(List.of(
                t0 + "-" + t0.AddMinutes(1).toShortTimeString() + " 5100.25/5101/5099.75/5100.5 120,50,70,30,12,18",
                t0.AddMinutes(1) + "-" + t0.AddMinutes(2).toShortTimeString() + " 5100.5/5100.75/-0.5/5100 80,40,40,20,10,10"), bars);

        // After the last read the state still holds what every earlier record set, not just the
        // trade.
        ChartDataState s = reader.getState();
        assertEquals("XCME_ES H24", s.getMarketID());
        assertEquals(DATE, s.TradeDate);
        assertEquals(Price.of(5100.25), s.SettlementPrice);
        assertTrue(s.SettlementInLiveTicks);
        assertEquals(MarketMode.Open, s.Mode);
        // The mode record's time lies before the settlement's: a negative delta.
        assertEquals(t0.AddMinutes(3).getTicks(), s.LastTimeTicks);
        assertEquals(Price.of(5100), s.LastTradePrice);
        assertEquals(5, s.TradeVolume);
        assertEquals(1005, s.LastTTV);
        assertEquals(BidOffer.Offer, s.AtBidOrOffer);
        assertFalse(s.DueToSpread);
        assertArrayEquals(new int[] {2, 3}, s.OrderVolumes);
        // Tick 0.25 worth 12.5 is 50 per point, so the state converts prices to cash.
        assertEquals(0, new BigDecimal("255000").compareTo(s.LastTradePrice.toCash(s)));
    }

    @Test
    public void malformedStreamsFail() throws IOException {
        // A definition, then a mode type byte with its time and value missing.
        byte[] truncated = new Writer().definition("M", DATE, "1", "1").b(5).bytes();
        // A settlement arrives before any market definition.
        byte[] priceFirst = new Writer().b(4).v(1).dec("1").b(0).bytes();
        // Type 9 has no meaning to the streaming reader.
        byte[] unknown = new Writer().b(9).bytes();
        for (byte[] data : new byte[][] {truncated, priceFirst, unknown}) {
            // The constructor supplies a trade date and market, yet each stream must still fail.
            ChartDataStreamReader reader = new ChartDataStreamReader(new ByteArrayInputStream(data), DATE, "M", ChartDataType.Tick);
            try {
                while (reader.read()) { }
                // Reached only if read() returns false without throwing.
                fail("no error for " + data.length + " bytes");
            } catch (IOException expected) {
            }
        }
    }

    @Test
    public void aggregatedDataIsPushedPerMarket() {
        NDateTime t0 = new NDateTime(2024, 3, 4, 9, 0, 0);
        Writer w = new Writer().definition("A", DATE, "1", "10");
        w.bar(t0, MINUTE, "1", "2", "1", "2", 1, 0, 1, 1, 0, 1);
        w.definition("B", DATE.AddDays(1), "0.5", "5");
        // Type 6 is open interest: a time delta and the value 777, which is reported with market
        // B's trade date.
        w.b(6).time(t0.AddMinutes(1)).v(777);
        w.b(5).time(t0.AddMinutes(2)).v(MarketMode.PreOpen.getValue());
        w.b(2).time(t0.AddMinutes(3)).dec("3").v(1).v(1).b(1).b(0).v(0);
        // A flag byte of 0 is reported as a settlement that is not in live ticks.
        w.b(4).time(t0.AddMinutes(4)).dec("2.5").b(0);
        w.b(9);

        List<String> events = new ArrayList<>();
        // read() runs the callbacks before it returns, so the events list is complete and in
        // stream order on the next line.
        ChartDataStreamReaderAggr.read(w.bytes(), new ChartDataStreamReaderAggr.ChartDataHandler() {
            public void onMarketDefinition(ChartFormatAggr.MarketDefinition d) { events.add("def " + d.MarketID + " " + d.TradeDate.toDateString() + " " + d.MinPriceIncrement + " " + d.TickValue); }
            public void onBar(ChartFormatAggr.Bar b) { events.add("bar " + b.TradeDate.toDateString() + " " + b.Time.toShortTimeString() + " " + b.ClosePrice + " " + b.Volume); }
            public void onModeChange(String id, NDateTime td, NDateTime t, MarketMode m) { events.add("mode " + id + " " + m); }
            public void onSettlement(String id, NDateTime td, NDateTime t, Price p, boolean live) { events.add("settle " + id + " " + p + " " + live); }
            public void onOpenInterest(String id, NDateTime td, NDateTime t, int oi) { events.add("oi " + id + " " + td.toDateString() + " " + t.toShortTimeString() + " " + oi); }
        });

        // The trade has no callback; the unknown record type ends the reading after the settlement.
        assertEquals(List.of(
                "def A " + DATE.toDateString() + " 1 10",
                "bar " + DATE.toDateString() + " " + t0.toShortTimeString() + " 2 1",
                "def B " + DATE.AddDays(1).toDateString() + " 0.5 5",
                "oi B " + DATE.AddDays(1).toDateString() + " " + t0.AddMinutes(1).toShortTimeString() + " 777",
                "mode B PreOpen",
                "settle B 2.5 false"), events);
    }
}
