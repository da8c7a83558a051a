package com.mitetia.stubs.server;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ChartDataFormat;
import com.mitetia.definitions.ChartRequestStatus;
import com.mitetia.definitions.chartdata.ChartDataType;
import com.mitetia.messages.MessageType;
import com.mitetia.stubs.server.Sim.Market;
import com.mitetia.stubs.server.Sim.Trade;
import com.mitetia.stubs.server.Wire.R;
import com.mitetia.stubs.server.Wire.W;
import com.mitetia.util.EncodingUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the trading servers: the chart-data replies of {@link T4ReplacementServer},
 * computed from the Sim's trade history. Batch data is written in the T4Bin format that
 * definitions.chartdata.ChartDataStreamReader documents and reads.
 */
final class Charts {
    private Charts() {}

    static final long TICKS_PER_SECOND = 10_000_000L, TICKS_PER_DAY = 86_400L * TICKS_PER_SECOND;
    static final int NO_CACHE = 1;

    /**
     * MsgChartDataBatchRequest -> MsgChartDataBatch: one T4Bin stream per trade date of the requested range that has
     * trades (a date without is left out, so the app stops asking after 20 days without data). MarketID "" asks for the
     * contract's volume continuation: each trade date comes from the market that traded most that day.
     */
    static void batch(Session s, R r) throws IOException {
        String requestId = r.s(), exchangeId = r.s(), contractId = r.s(), marketId = r.s();
        long tdStart = r.dt().getTicks(), tdEnd = r.dt().getTicks(), sessionStart = r.dt().getTicks(), sessionEnd = r.dt().getTicks();
        int dataType = r.ib(4), app = r.ib(1);
        List<String> ids = new ArrayList<>(); List<Long> dates = new ArrayList<>(); List<Integer> ttvs = new ArrayList<>(); List<byte[]> bins = new ArrayList<>();
        long lastTradeTime = 0;
        int status = ChartRequestStatus.Success.getValue();
        synchronized (s.sim) {
            Market one = s.sim.markets.get(marketId);
            List<Market> list = marketId.isEmpty() ? s.sim.marketsByContract.get(exchangeId + "/" + contractId) : one == null ? null : List.of(one);
            ChartDataType type = ChartDataType.get(dataType);
            if (list == null || type == null || !list.get(0).exchangeId().equals(exchangeId)) status = ChartRequestStatus.Failed.getValue();
            else if (list.get(0).c.exchange.noChartPermission) status = ChartRequestStatus.NoPermission.getValue();
            else if (tdEnd < tdStart || (tdEnd - tdStart) / TICKS_PER_DAY > 400) status = ChartRequestStatus.ExceedsLimits.getValue();
            else {
                for (long d = tdStart; d <= tdEnd; d += TICKS_PER_DAY) {
                    int dow = new NDateTime(d).getDayOfWeek().getValue();
                    if (dow == 0 || dow == 6) continue;
                    Market m = null; List<Trade> trades = null;
                    for (Market x : list) {
                        List<Trade> t = trades(x, d);
                        if (m == null || ttv(t) > ttv(trades)) { m = x; trades = t; }
                    }
                    if (trades.isEmpty()) continue;
                    ids.add(m.marketId); dates.add(d); ttvs.add(ttv(trades));
                    bins.add(t4bin(m, d, trades, type));
                    lastTradeTime = Math.max(lastTradeTime, trades.get(trades.size() - 1).time);
                }
            }
        }
        W w = new W().ss(requestId).ib(status, 4).ss(exchangeId).ss(contractId).ss(marketId).dt(tdStart).dt(tdEnd).dt(sessionStart).dt(sessionEnd)
                .ib(dataType, 4).dt(lastTradeTime).i(ids.size());
        for (int k = 0; k < ids.size(); k++) w.ss(ids.get(k)).dt(dates.get(k)).ib(ChartDataFormat.T4Bin.getValue(), 4).s("");
        w.ib(NO_CACHE, 4);
        for (int t : ttvs) w.ib(t, 4);
        for (byte[] b : bins) w.ib(b.length, 4).raw(b);
        w.ib(app, 1).dt(s.sim.createTime.getTicks());
        s.send(MessageType.ChartDataBatch, w.bytes());
    }

    /**
     * The market's trades on a trade date. A spread's are made from its legs' trades: where both legs traded at the same
     * moment, at the difference of their prices, for the smaller volume (at the offer when the first leg was bought at
     * its offer and the second sold at its bid, at the bid the other way round).
     */
    static List<Trade> trades(Market m, long tradeDate) {
        List<Trade> t = new ArrayList<>();
        if (!m.isSpread()) {
            for (Trade tr : m.history) if (tr.tradeDate == tradeDate) t.add(tr);
            return t;
        }
        List<Trade> a = trades(m.leg1, tradeDate), b = trades(m.leg2, tradeDate);
        int ttv = 0;
        for (int i = 0, j = 0; i < a.size() && j < b.size(); ) {
            Trade x = a.get(i), y = b.get(j);
            if (x.time < y.time) i++;
            else if (y.time < x.time) j++;
            else {
                int v = Math.min(x.volume, y.volume);
                t.add(new Trade(x.time, tradeDate, x.price - y.price, v, x.atBidOffer == 3 - y.atBidOffer ? x.atBidOffer : 0, ttv += v));
                i++; j++;
            }
        }
        return t;
    }

    static int ttv(List<Trade> trades) { return trades.isEmpty() ? 0 : trades.get(trades.size() - 1).ttv; }

    /** MsgChartContractDataRequest -> MsgChartContractData: the volume each market of the contract traded on the trade date. */
    static void contractData(Session s, R r) throws IOException {
        String exchangeId = r.s(), contractId = r.s(); long tradeDate = r.dt().getTicks(); String requestId = r.s();
        W w = new W().s(exchangeId).s(contractId).dt(tradeDate).s(requestId);
        synchronized (s.sim) {
            List<Market> list = s.sim.marketsByContract.get(exchangeId + "/" + contractId);
            if (list == null) list = List.of();
            w.i(list.size());
            for (Market m : list) {
                int ttv = 0;
                for (Trade t : m.history) if (t.tradeDate == tradeDate) ttv = t.ttv;
                w.s(m.marketId).i(ttv);
            }
            w.i(list.isEmpty() ? ChartRequestStatus.Failed.getValue() : ChartRequestStatus.Success.getValue()).i(NO_CACHE).dt(s.sim.createTime.getTicks());
        }
        s.send(MessageType.ChartContractData, w.bytes());
    }

    // ------------------------------------------------------------------ T4Bin writer
    static final class T4Bin {
        final ByteArrayOutputStream o = new ByteArrayOutputStream(); long lastTime;
        T4Bin b(int v) { o.write(v); return this; }
        T4Bin i7(int v) throws IOException { EncodingUtil.encode7BitInt(v, o); return this; }
        T4Bin l7(long v) throws IOException { EncodingUtil.encode7BitLong(v, o); return this; }
        T4Bin dec(BigDecimal v) { EncodingUtil.encodeDecimal(v, o); return this; }
        T4Bin time(long ticks) throws IOException { l7(ticks - lastTime); lastTime = ticks; return this; }
        T4Bin ss(String v) throws IOException { com.mitetia.messages.Message.writeShortString(o, v); return this; }
    }

    static byte[] t4bin(Market m, long tradeDate, List<Trade> trades, ChartDataType type) throws IOException {
        T4Bin w = new T4Bin();
        w.b(1).ss(m.marketId).l7(tradeDate).dec(m.tick).dec(BigDecimal.valueOf(m.c.tickValue));
        if (type == ChartDataType.Tick) {
            for (Trade t : trades) w.b(2).time(t.time).dec(m.price(t.price)).i7(t.volume).l7(t.ttv).b(t.atBidOffer).b(0).i7(0);
        } else {
            long len = type == ChartDataType.Second ? TICKS_PER_SECOND : type == ChartDataType.Minute ? 60 * TICKS_PER_SECOND
                    : type == ChartDataType.Hour ? 3600 * TICKS_PER_SECOND : TICKS_PER_DAY;
            long dayStart = tradeDate - (24 - Sim.DAY_CHANGE_HOUR) * 3600 * TICKS_PER_SECOND;   // the previous day's day change
            int k = 0;
            while (k < trades.size()) {
                long start = type == ChartDataType.Day ? dayStart : trades.get(k).time / len * len;
                long open = trades.get(k).price, high = open, low = open, close = open; int vol = 0, vb = 0, vo = 0, n = 0, nb = 0, no = 0;
                for (; k < trades.size() && trades.get(k).time < start + len; k++) {
                    Trade t = trades.get(k);
                    high = Math.max(high, t.price); low = Math.min(low, t.price); close = t.price; vol += t.volume; n++;
                    if (t.atBidOffer == 1) { vb += t.volume; nb++; } else if (t.atBidOffer == 2) { vo += t.volume; no++; }
                }
                w.b(3).time(start).l7(len).dec(m.price(open)).dec(m.price(high)).dec(m.price(low)).dec(m.price(close))
                        .i7(vol).i7(vb).i7(vo).i7(n).i7(nb).i7(no);
            }
        }
        // a finished trade date ends with its settlement: the last price of the day
        if (!trades.isEmpty() && m.tradeDate > tradeDate) w.b(4).time(tradeDate + Sim.DAY_CHANGE_HOUR * 3600 * TICKS_PER_SECOND).dec(m.price(trades.get(trades.size() - 1).price)).b(0);
        return w.o.toByteArray();
    }
}
