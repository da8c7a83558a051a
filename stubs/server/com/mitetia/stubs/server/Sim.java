package com.mitetia.stubs.server;

import com.google.gson.Gson;
import com.mitetia.datetime.NDateTime;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the trading servers: the simulated world of {@link T4ReplacementServer}. Firms,
 * users, accounts and contracts come from server-data.json; markets (three outright months and one
 * calendar spread per contract, and on an exchange that allows user-defined spreads one more, made
 * when a user asks for it) are derived from today's date; prices move by a random walk of
 * whole ticks once a second (and once a minute over the past two weeks, which gives the trade
 * history that charts, settlements and high/low are computed from); orders fill against the
 * simulated book. Every mutation happens under the Sim's lock.
 */
final class Sim {

    // ---------------------------------------------------------------- data file (gson)
    static final class Data { List<Firm> firms; List<User> users; String roles; int maxFailedLogins; List<AccountDef> accounts; List<ExchangeDef> exchanges; }
    static final class Firm { String id, name; }
    static final class User {
        String firm, user, password, pin, twoFactorCode; boolean passwordExpired; List<String> accounts;
        // runtime state
        transient int failures; transient boolean lockedOut; transient String settings;
        transient Map<String, com.mitetia.messages.MsgUserMessagingToken> messagingTokens /* by device */; transient Map<String, byte[]> bioKeys; transient List<String> usedPasswords;
        transient List<String> trustedDevices; transient Set<String> contractsSent;   // device/exchange
        String userId() { return user.toUpperCase(java.util.Locale.US); }
    }
    static final class AccountDef { String id, number, name; int mode; double balance; int maxClip, maxPosition; List<Seed> seed; }
    /** An order placed at start on the front month of a contract: a limit limitTicks from the bid, or at market when limitTicks is absent. */
    static final class Seed { String contract; int side, volume; Integer limitTicks; }
    static final class ExchangeDef { String id, description; boolean noChartPermission, uds; List<ContractDef> contracts; }
    static final class ContractDef { String id, description, start; int num, den, decimals; double tickValue; int[] months; transient ExchangeDef exchange; }

    // ---------------------------------------------------------------- markets
    static final String[] MONTH_CODES = {"F", "G", "H", "J", "K", "M", "N", "Q", "U", "V", "X", "Z"};
    static final long TICKS_PER_MINUTE = 600_000_000L;

    static final class Trade {
        final long time, tradeDate, price; final int volume, atBidOffer, ttv;
        Trade(long time, long tradeDate, long price, int volume, int atBidOffer, int ttv) {
            this.time = time; this.tradeDate = tradeDate; this.price = price; this.volume = volume; this.atBidOffer = atBidOffer; this.ttv = ttv;
        }
    }

    static final class Market {
        final ContractDef c; final String marketId, description; final int expiry; final NDateTime lastTradingDate;
        final Market leg1, leg2; final BigDecimal tick; final int sortIdx;
        /** A user-defined spread (StrategyType CalendarSpread): trades only once a user has asked for it (MsgCreateUDS). */
        boolean userDefined;
        // book and trading state, in ticks (outrights: the best bid; the offer is one tick above)
        long bid; final int[] bidVol = new int[5], offerVol = new int[5];
        long last; int lastVolume, atBidOffer, ttv, tradeCount; long time;
        Long open, high, low; long tradeDate; long settlement = Long.MIN_VALUE, settlementDate;
        final List<Trade> history = new ArrayList<>();

        Market(ContractDef c, String marketId, String description, int expiry, NDateTime lastTradingDate, Market leg1, Market leg2, int sortIdx) {
            this.c = c; this.marketId = marketId; this.description = description; this.expiry = expiry;
            this.lastTradingDate = lastTradingDate; this.leg1 = leg1; this.leg2 = leg2; this.sortIdx = sortIdx;
            this.tick = BigDecimal.valueOf(c.num).divide(BigDecimal.valueOf(c.den), MathContext.DECIMAL64).stripTrailingZeros();
        }
        boolean isSpread() { return leg1 != null; }
        String exchangeId() { return c.exchange.id; }
        /** Price of level k (0 = best) on the bid (side 1) or offer (side -1), in ticks. */
        long level(int side, int k) {
            if (isSpread()) return side > 0 ? leg1.level(1, k) - leg2.level(-1, k) : leg1.level(-1, k) - leg2.level(1, k);
            return side > 0 ? bid - k : bid + 1 + k;
        }
        int volume(int side, int k) {
            if (isSpread()) return Math.min(side > 0 ? leg1.bidVol[k] : leg1.offerVol[k], side > 0 ? leg2.offerVol[k] : leg2.bidVol[k]);
            return side > 0 ? bidVol[k] : offerVol[k];
        }
        BigDecimal price(long ticks) { return tick.multiply(BigDecimal.valueOf(ticks)); }
        long ticks(BigDecimal price) { return price.divide(tick, MathContext.DECIMAL64).setScale(0, java.math.RoundingMode.HALF_EVEN).longValueExact(); }
    }

    // ---------------------------------------------------------------- accounts and orders
    static final class Fill {
        final long time, tradeDate; final BigDecimal price; final int volume, residual; final String tradeId;
        Fill(long time, long tradeDate, BigDecimal price, int volume, int residual, String tradeId) {
            this.time = time; this.tradeDate = tradeDate; this.price = price; this.volume = volume; this.residual = residual; this.tradeId = tradeId;
        }
    }

    static final class Order implements Cloneable {
        String uid, exchangeOrderId, accountId, marketId, exchangeId, userId, userName, tag = "", tagClOrdId = "", statusDetail = "";
        int side, priceType, timeType, volume, filled, status, change, seq, maxShow, link, activation;
        /** The orders of one OCO or AutoOCO submission (AutoOCO: the first is the parent), else null. */
        List<Order> group;
        BigDecimal limit, stop, trail; long submitTime, tradeDate, time; boolean triggered;
        final List<Fill> fills = new ArrayList<>(); final List<Order> history = new ArrayList<>();
        Order copy() { try { return (Order) clone(); } catch (CloneNotSupportedException e) { throw new AssertionError(e); } }
        int working() { return status == 1 ? volume - filled : 0; }
    }

    static final class Position {
        final String marketId; int buys, sells; BigDecimal avg; double rpl; BigDecimal totalBuy = BigDecimal.ZERO, totalSell = BigDecimal.ZERO;
        Position(String marketId) { this.marketId = marketId; }
        int net() { return buys - sells; }
    }

    static final class Account {
        final AccountDef def; final Map<String, Position> positions = new LinkedHashMap<>(); final Map<String, Order> orders = new LinkedHashMap<>();
        Account(AccountDef def) { this.def = def; }
        double rpl() { double r = 0; for (Position p : positions.values()) r += p.rpl; return r; }
    }

    /** Receives what the Sim changed; sessions decide what their subscriptions let through. */
    interface Listener {
        void marketChanged(Market m, Trade trade, boolean highLowChanged, boolean settlementChanged);
        void orderChanged(Account a, Order o, int kind, Fill fill);
        void positionChanged(Account a, Position p);
    }
    static final int FLATTEN = com.mitetia.definitions.PriceType.Flatten.getValue(), OCO = com.mitetia.definitions.OrderLink.OCO.getValue(),
            AUTO_OCO = com.mitetia.definitions.OrderLink.AutoOCO.getValue(), HOLD = com.mitetia.definitions.ActivationType.Hold.getValue(),
            IOC = com.mitetia.definitions.TimeType.ImmediateAndCancel.getValue(), MIT = com.mitetia.definitions.PriceType.MarketIfTouched.getValue();
    static final int ORDER_FULL = 0, ORDER_STATUS = 1, ORDER_TRADE = 2, ORDER_FAILED = 3;
    static final int RFQ = com.mitetia.definitions.PriceType.RFQ.getValue();

    final Data data;
    final Map<String, Market> markets = new LinkedHashMap<>();
    final Map<String, List<Market>> marketsByContract = new LinkedHashMap<>();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<Listener> listeners = new CopyOnWriteArrayList<>();
    final Random rnd = new Random(20260101L);
    final NDateTime createTime;
    private long nextOrderId = 1, nextTradeId = 1;

    Sim(Path dataFile) throws IOException {
        try (Reader r = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) { data = new Gson().fromJson(r, Data.class); }
        for (User u : data.users) {
            u.settings = ""; u.messagingTokens = new HashMap<>(); u.bioKeys = new HashMap<>(); u.usedPasswords = new ArrayList<>(); u.trustedDevices = new ArrayList<>();
            u.contractsSent = java.util.concurrent.ConcurrentHashMap.newKeySet();
            u.usedPasswords.add(u.password);
        }
        for (AccountDef a : data.accounts) accounts.put(a.id, new Account(a));
        createTime = NDateTime.now();
        NDateTime today = createTime.getDate();
        for (ExchangeDef ex : data.exchanges) for (ContractDef c : ex.contracts) {
            c.exchange = ex;
            List<Market> list = new ArrayList<>();
            // the first three cycle months whose last trading day (the 14th) is still ahead
            int y = today.getYear(), mo = today.getMonth();
            while (list.size() < 3) {
                for (int cm : c.months) {
                    if (list.size() < 3 && cm >= mo) {
                        NDateTime ltd = new NDateTime(y, cm, 14);
                        if (ltd.compareTo(today) > 0) {
                            String code = MONTH_CODES[cm - 1] + String.format("%02d", y % 100);
                            Market m = new Market(c, "F_" + c.id + "_" + code, c.description + " " + monthName(cm) + " " + y, y * 10000 + cm * 100, ltd, null, null, list.size());
                            list.add(m);
                        }
                    }
                }
                y++; mo = 1;
            }
            list.add(spread(list.get(0), list.get(1), 3));
            marketsByContract.put(ex.id + "/" + c.id, list);
            for (Market m : list) markets.put(m.marketId, m);
            // an exchange that allows user-defined spreads lists one more (front and third month), not yet made
            if (ex.uds) { Market uds = spread(list.get(0), list.get(2), 4); uds.userDefined = true; list.add(uds); }
            // outright months start a few ticks apart, then walk
            long start = list.get(0).ticks(new BigDecimal(c.start));
            for (int i = 0; i < 3; i++) { Market m = list.get(i); m.bid = start + i * 4L; m.last = m.bid; refreshVolumes(m); }
        }
        generateHistory(14);
        for (Account a : accounts.values()) if (a.def.seed != null) for (Seed sd : a.def.seed) seed(a, sd);
    }

    private void seed(Account a, Seed sd) {
        Market m = null;
        for (List<Market> list : marketsByContract.values()) if (list.get(0).c.id.equals(sd.contract)) m = list.get(0);
        Order o = new Order();
        o.uid = java.util.UUID.randomUUID().toString().toUpperCase(java.util.Locale.US); o.marketId = m.marketId; o.exchangeId = m.exchangeId();
        for (User u : data.users) if (o.userId == null && u.accounts.contains(a.def.id)) { o.userId = u.userId(); o.userName = u.user; }
        o.side = sd.side; o.volume = sd.volume; o.priceType = sd.limitTicks == null ? 0 : 1;
        if (sd.limitTicks != null) o.limit = m.price(m.bid + sd.limitTicks);
        submit(a, List.of(o), 0);
    }

    /** The calendar spread of two months of a contract (buy the first, sell the second). */
    static Market spread(Market f, Market b, int sortIdx) {
        ContractDef c = f.c;
        String fc = f.marketId.substring(c.id.length() + 3), bc = b.marketId.substring(c.id.length() + 3);
        return new Market(c, "S_" + c.id + "_" + fc + "-" + bc, c.description + " " + fc + "/" + bc + " Calendar", f.expiry, f.lastTradingDate, f, b, sortIdx);
    }

    /**
     * MsgCreateUDS: the user-defined spread made from two months of a contract whose exchange allows it; it takes the
     * place of its listing and trades from now on. The one made before if it exists; null if the legs are no such pair.
     */
    synchronized Market makeSpread(String buyId, String sellId) {
        Market f = markets.get(buyId), b = markets.get(sellId);
        if (f == null || b == null || f == b || f.isSpread() || b.isSpread() || f.c != b.c || !f.c.exchange.uds) return null;
        List<Market> list = marketsByContract.get(f.exchangeId() + "/" + f.c.id);
        Market s = spread(f, b, list.size());
        if (markets.containsKey(s.marketId)) return markets.get(s.marketId);
        s.userDefined = true; s.time = NDateTime.now().getTicks(); s.tradeDate = tradeDate(s.time);
        list.removeIf(m -> m.marketId.equals(s.marketId));
        list.add(s);
        markets.put(s.marketId, s);
        return s;
    }

    static String monthName(int m) { return new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"}[m - 1]; }

    ContractDef contract(String exchangeId, String contractId) {
        for (ExchangeDef ex : data.exchanges) if (ex.id.equals(exchangeId)) for (ContractDef c : ex.contracts) if (c.id.equals(contractId)) return c;
        return null;
    }

    User findUser(String firm, String name) {
        for (User u : data.users) if (u.firm.equalsIgnoreCase(firm) && u.user.equalsIgnoreCase(name)) return u;
        return null;
    }

    boolean firmExists(String firm) {
        for (Firm f : data.firms) if (f.id.equalsIgnoreCase(firm)) return true;
        return false;
    }

    String firmName(String firm) {
        for (Firm f : data.firms) if (f.id.equalsIgnoreCase(firm)) return f.name;
        return "";
    }

    // ---------------------------------------------------------------- trade dates (DayChangeTime 17:00, no Sat/Sun trade dates)
    static final int DAY_CHANGE_HOUR = 17;

    static long tradeDate(long ticks) {
        NDateTime t = new NDateTime(ticks), d = t.getDate();
        if (t.compareTo(d.AddHours(DAY_CHANGE_HOUR)) >= 0) d = d.AddDays(1);
        while (d.getDayOfWeek().getValue() == 6 || d.getDayOfWeek().getValue() == 0) d = d.AddDays(1);
        return d.getTicks();
    }

    /** Trading pauses from Friday's day change until Sunday's. */
    static boolean isOpen(long ticks) {
        NDateTime t = new NDateTime(ticks); int dow = t.getDayOfWeek().getValue(), h = t.getHour();
        return !(dow == 6 || (dow == 5 && h >= DAY_CHANGE_HOUR) || (dow == 0 && h < DAY_CHANGE_HOUR));
    }

    // ---------------------------------------------------------------- the price rule
    private void refreshVolumes(Market m) {
        for (int k = 0; k < 5; k++) { m.bidVol[k] = 1 + rnd.nextInt(20) + 10 * k; m.offerVol[k] = 1 + rnd.nextInt(20) + 10 * k; }
    }

    /**
     * One step of the rule for an outright market: with probability 0.35 the book moves one tick
     * (drawn back towards the contract's start price when it strays more than 200 ticks), the
     * volumes are redrawn, and with probability 0.6 a trade of 1..10 lots happens at the bid or
     * the offer. Rolls the trade date (settlement = last price of the old trade date). Returns the
     * trade or null.
     */
    private Trade step(Market m, long now, boolean[] flags) {
        long td = tradeDate(now);
        if (td != m.tradeDate) {
            if (m.tradeDate != 0) { m.settlement = m.last; m.settlementDate = m.tradeDate; flags[1] = true; }
            m.tradeDate = td; m.open = m.high = m.low = null; m.ttv = 0; m.tradeCount = 0; flags[0] = true;
        }
        m.time = now;
        if (rnd.nextDouble() < 0.35) {
            long anchor = m.ticks(new BigDecimal(m.c.start)) + m.sortIdx * 4L;
            double up = m.bid > anchor + 200 ? 0.3 : m.bid < anchor - 200 ? 0.7 : 0.5;
            m.bid += rnd.nextDouble() < up ? 1 : -1;
        }
        refreshVolumes(m);
        if (rnd.nextDouble() >= 0.6) return null;
        int side = rnd.nextBoolean() ? 1 : 2;   // BidOffer: 1 = at the bid, 2 = at the offer
        return record(m, now, side == 1 ? m.bid : m.bid + 1, 1 + rnd.nextInt(10), side, flags);
    }

    private Trade record(Market m, long now, long price, int volume, int atBidOffer, boolean[] flags) {
        m.last = price; m.lastVolume = volume; m.atBidOffer = atBidOffer; m.ttv += volume; m.tradeCount++;
        if (m.open == null) { m.open = price; flags[0] = true; }
        if (m.high == null || price > m.high) { m.high = price; flags[0] = true; }
        if (m.low == null || price < m.low) { m.low = price; flags[0] = true; }
        Trade t = new Trade(now, m.tradeDate, price, volume, atBidOffer, m.ttv);
        m.history.add(t);
        return t;
    }

    private void generateHistory(int days) {
        long now = createTime.getTicks();
        long t = (now - days * 1440L * TICKS_PER_MINUTE) / TICKS_PER_MINUTE * TICKS_PER_MINUTE;
        boolean[] flags = new boolean[2];
        for (; t < now; t += TICKS_PER_MINUTE) {
            if (!isOpen(t)) continue;
            for (Market m : markets.values()) if (!m.isSpread()) step(m, t, flags);
        }
        for (Market m : markets.values()) if (m.isSpread()) m.tradeDate = tradeDate(now);
    }

    /** The live step, once a second: every outright market moves, then working orders are matched. */
    synchronized void tick() {
        long now = NDateTime.now().getTicks();
        for (Market m : markets.values()) {
            boolean[] flags = new boolean[2];
            Trade tr = m.isSpread() ? null : step(m, now, flags);
            if (m.isSpread()) { m.time = now; long td = tradeDate(now); if (td != m.tradeDate) { m.tradeDate = td; m.ttv = 0; m.open = m.high = m.low = null; } }
            for (Listener l : listeners) l.marketChanged(m, tr, flags[0], flags[1]);
        }
        for (Account a : accounts.values()) for (Order o : new ArrayList<>(a.orders.values())) if (o.status == 1) match(a, o, now);
    }

    // ---------------------------------------------------------------- orders
    /** One submission: OCO and AutoOCO orders are linked to each other; AutoOCO children are held until the parent fills. */
    synchronized void submit(Account a, List<Order> orders, int link) {
        for (Order o : orders) { o.link = link; if (link == OCO || link == AUTO_OCO) o.group = orders; }
        for (Order o : orders) accept(a, o);
        for (Order o : orders) {                                  // all are accepted before the first can fill
            match(a, o, o.time);
            if (o.timeType == IOC && o.status == 1) finish(a, o, o.time, "Immediate or cancel: the rest was cancelled.");
        }
    }

    /** Accepts the order (working, or held) or rejects it with the reason in StatusDetail. */
    private void accept(Account a, Order o) {
        long now = NDateTime.now().getTicks();
        Market m = markets.get(o.marketId);
        o.exchangeOrderId = "SIM" + (nextOrderId++); o.submitTime = o.time = now; o.tradeDate = tradeDate(now); o.accountId = a.def.id;
        if (o.priceType == FLATTEN) {                           // the opposite side for the whole position, at market
            Position p = a.positions.get(o.marketId);
            int net = p == null ? 0 : p.net();
            o.priceType = 0; o.side = -Integer.signum(net); o.volume = Math.abs(net);
        }
        if (o.priceType == RFQ && m != null && m.c.exchange.uds) {   // a request for quotes goes out to the market; nothing works
            a.orders.put(o.uid, o);
            o.status = 2; o.change = 6; o.statusDetail = "";
            changed(a, o, ORDER_FULL, null);
            return;
        }
        boolean held = o.link == AUTO_OCO && o.activation == HOLD;   // volume and prices (offsets) come from the parent's fills
        String reason = null;
        if (m == null) reason = "Unknown market " + o.marketId + ".";
        else if (o.volume <= 0 && !held) reason = "Invalid volume " + o.volume + ".";
        else if (o.volume > a.def.maxClip) reason = "Order volume " + o.volume + " exceeds the account's maximum clip size of " + a.def.maxClip + ".";
        else if ((o.priceType == 1 || o.priceType == 3 || o.priceType == MIT) && o.limit == null || (o.priceType >= 2 && o.priceType != MIT && o.stop == null)) reason = "Missing price.";
        else {
            Position p = a.positions.get(o.marketId);
            int exposure = (p == null ? 0 : p.net() * o.side) + o.volume;
            for (Order w : a.orders.values()) if (w.marketId.equals(o.marketId) && w.side == o.side) exposure += w.working();
            if (exposure > a.def.maxPosition) reason = "Order would take the position past the account's maximum of " + a.def.maxPosition + ".";
        }
        a.orders.put(o.uid, o);
        if (reason != null) {
            o.status = 3; o.change = 7; o.statusDetail = reason;
            changed(a, o, ORDER_FULL, null);
            return;
        }
        o.change = 2; o.statusDetail = "";                      // SubmissionRiskSuccess (not working yet), then SubmissionSuccess
        changed(a, o, ORDER_FULL, null);
        o.status = held ? 4 : 1; o.change = 6;
        changed(a, o, ORDER_FULL, null);
    }

    synchronized void revise(Account a, String uid, int volume, BigDecimal limit, BigDecimal stop, BigDecimal trail) {
        Order o = a.orders.get(uid);
        long now = NDateTime.now().getTicks();
        if (o == null || o.status != 1 || volume <= o.filled || volume - o.filled > a.def.maxClip) {
            if (o == null) return;
            o.change = 11; o.statusDetail = o.status != 1 ? "Order is not working." : "Invalid volume " + volume + "."; o.time = now;
            changed(a, o, ORDER_FAILED, null);
            return;
        }
        o.volume = volume;
        if (limit != null) o.limit = limit;
        if (stop != null) o.stop = stop;
        if (trail != null) o.trail = trail;
        o.change = 12; o.statusDetail = ""; o.time = now;
        changed(a, o, ORDER_STATUS, null);
        match(a, o, now);
    }

    synchronized void pull(Account a, String uid) {
        Order o = a.orders.get(uid);
        if (o == null) return;
        o.time = NDateTime.now().getTicks();
        if (o.status != 1) {
            o.change = 17; o.statusDetail = "Order is not working.";
            changed(a, o, ORDER_FAILED, null);
            return;
        }
        o.status = 2; o.change = 18; o.statusDetail = "";
        changed(a, o, ORDER_STATUS, null);
        if (o.link == AUTO_OCO && o.group.get(0) == o) for (Order x : o.group) if (x.status == 4) finish(a, x, o.time, "Parent order pulled.");
    }

    private void finish(Account a, Order x, long now, String detail) {
        x.status = 2; x.change = 18; x.statusDetail = detail; x.time = now;
        changed(a, x, ORDER_STATUS, null);
    }

    /**
     * OCO: a fill pulls the other orders of the group. AutoOCO: each fill of the parent adds its volume to the
     * children, which start working on the first one at the fill price plus their price offsets, and are an OCO pair.
     */
    private void linkedFill(Account a, Order o, BigDecimal price, int vol, long now) {
        if (o.group == null) return;
        boolean parent = o.link == AUTO_OCO && o.group.get(0) == o;
        for (Order x : o.group) {
            if (x == o || (o.link == AUTO_OCO && !parent && x == o.group.get(0))) continue;
            if (!parent) { if (x.status == 1 || x.status == 4) finish(a, x, now, "Linked order filled."); continue; }
            boolean released = x.status == 4;                   // a held order put to work is submitted: SubmissionRiskSuccess, then SubmissionSuccess
            if (released) { x.status = 1; if (x.limit != null) x.limit = price.add(x.limit); if (x.stop != null) x.stop = price.add(x.stop); }
            else if (x.status != 1) continue;
            x.volume += vol; x.change = released ? 2 : 12; x.time = now;
            changed(a, x, ORDER_STATUS, null);
            if (released) { x.change = 6; changed(a, x, ORDER_STATUS, null); }
        }
        if (parent) for (Order x : o.group) if (x != o) match(a, x, now);
    }

    /**
     * Trailing orders first follow the market; stops trigger when the last trade reaches them and
     * become market or limit orders; market-if-touched orders trigger when the last trade reaches
     * their price from the other side and become market orders; market orders take the book level
     * by level at once; limit orders take every level at or better than the limit, the rest keeps
     * working.
     */
    private void match(Account a, Order o, long now) {
        Market m = markets.get(o.marketId);
        if (m == null || o.status != 1) return;
        if (o.priceType >= 1 && !o.triggered && o.trail != null && o.trail.signum() > 0) trail(a, o, m, now);
        if (o.priceType >= 2 && !o.triggered) {
            long stop = m.ticks(o.priceType == MIT ? o.limit : o.stop), last = m.isSpread() ? m.level(1, 0) : m.last;
            int way = o.priceType == MIT ? -o.side : o.side;
            if (way > 0 ? last < stop : last > stop) return;
            o.triggered = true;
        }
        boolean market = o.priceType == 0 || o.priceType == 2 || o.priceType == MIT;
        int opposite = -o.side;
        for (int k = 0; k < 5 && o.filled < o.volume; k++) {
            long px = m.level(opposite, k);
            if (!market && (o.side > 0 ? px > m.ticks(o.limit) : px < m.ticks(o.limit))) break;
            int vol = Math.min(o.volume - o.filled, k == 4 && market ? Integer.MAX_VALUE : m.volume(opposite, k));
            fill(a, o, m, px, vol, now);
        }
    }

    /**
     * A sell stop rises with the best bid, a buy stop falls with the best offer (a stop limit's limit moves with it); a buy
     * limit or MIT rises with the best bid, a sell one falls with the best offer; each stays the trail away, never back.
     */
    private void trail(Account a, Order o, Market m, long now) {
        boolean stop = o.priceType != 1 && o.priceType != MIT;
        int way = stop ? o.side : -o.side;
        long at = m.ticks(stop ? o.stop : o.limit), to = m.level(-way, 0) + way * m.ticks(o.trail);
        if (way > 0 ? to >= at : to <= at) return;
        if (!stop) o.limit = m.price(to);
        else { if (o.limit != null) o.limit = o.limit.add(m.price(to - at)); o.stop = m.price(to); }
        o.change = 12; o.time = now;
        changed(a, o, ORDER_STATUS, null);
    }

    private void fill(Account a, Order o, Market m, long px, int vol, long now) {
        BigDecimal price = m.price(px);
        o.filled += vol; o.time = now;
        if (o.filled >= o.volume) o.status = 2;
        o.change = o.status == 2 ? 21 : 20;
        Fill f = new Fill(now, tradeDate(now), price, vol, o.volume - o.filled, "T" + (nextTradeId++));
        o.fills.add(f);
        boolean[] flags = new boolean[2];
        Trade tr = m.isSpread() ? null : record(m, now, px, vol, o.side > 0 ? 2 : 1, flags);
        Position p = a.positions.computeIfAbsent(m.marketId, Position::new);
        int net = p.net(), q = vol;
        if (net != 0 && Integer.signum(net) != o.side) {
            int close = Math.min(q, Math.abs(net));
            double ticks = price.subtract(p.avg).divide(m.tick, MathContext.DECIMAL64).doubleValue();
            p.rpl += ticks * close * Integer.signum(net) * m.c.tickValue;
            q -= close; net += o.side * close;
            if (net == 0) p.avg = null;
        }
        if (q > 0) {
            int open = Math.abs(net);
            p.avg = open == 0 ? price : p.avg.multiply(BigDecimal.valueOf(open)).add(price.multiply(BigDecimal.valueOf(q)))
                    .divide(BigDecimal.valueOf(open + q), MathContext.DECIMAL64);
        }
        if (o.side > 0) { p.buys += vol; p.totalBuy = p.totalBuy.add(price.multiply(BigDecimal.valueOf(vol))); }
        else { p.sells += vol; p.totalSell = p.totalSell.add(price.multiply(BigDecimal.valueOf(vol))); }
        changed(a, o, ORDER_TRADE, f);
        for (Listener l : listeners) {
            l.positionChanged(a, p);
            if (tr != null) l.marketChanged(m, tr, flags[0], false);
        }
        linkedFill(a, o, price, vol, now);
    }

    /** Keeps the order's new state in its history (MsgOrderHistory2) and tells the listeners. */
    private void changed(Account a, Order o, int kind, Fill f) {
        o.history.add(o.copy());
        for (Listener l : listeners) l.orderChanged(a, o, kind, f);
        if (kind == ORDER_TRADE || !markets.containsKey(o.marketId)) return;     // a fill sends the position itself
        Position p = a.positions.computeIfAbsent(o.marketId, Position::new);    // the working volumes changed
        for (Listener l : listeners) l.positionChanged(a, p);
    }

    int working(Account a, String marketId, int side) {
        int w = 0;
        for (Order o : a.orders.values()) if (o.marketId.equals(marketId) && o.side == side) w += o.working();
        return w;
    }
}
