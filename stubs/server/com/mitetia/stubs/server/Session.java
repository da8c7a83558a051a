/*
 * Imitates one client connection of a trading server, for either order and quote traffic or chart
 * data. A reader thread reads each frame and passes it to handle, and a writer thread sends the
 * queued replies in order; send compresses any body over 16000 bytes into zlib chunks of 30000
 * bytes, and drops the reply once the session is closed or silent. Before login succeeds, only
 * login, two-factor, logout and heartbeat messages are acted on. Login checks a password, a PIN or
 * a signature over a one-time challenge, and may then require a two-factor code. Every other
 * handler reads or changes the shared Sim while holding its lock. As a Sim listener, the session
 * pushes order, position and market changes for the accounts and markets it has subscribed to.
 */
package com.mitetia.stubs.server;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.ContractType;
import com.mitetia.definitions.OrderType;
import com.mitetia.definitions.StrategyType;
import com.mitetia.definitions.ThreeState;
import com.mitetia.definitions.TwoFactorTokenRequestType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.messages.Message;
import com.mitetia.messages.MessageType;
import com.mitetia.messages.Msg2FactorAuthentication;
import com.mitetia.messages.MsgContractDetails2;
import com.mitetia.messages.MsgHeartbeat;
import com.mitetia.messages.MsgMarketDetails;
import com.mitetia.messages.MsgUserMessagingToken;
import com.mitetia.messages.MsgUserSettings;
import com.mitetia.stubs.server.Sim.Account;
import com.mitetia.stubs.server.Sim.Fill;
import com.mitetia.stubs.server.Sim.Market;
import com.mitetia.stubs.server.Sim.Order;
import com.mitetia.stubs.server.Sim.Position;
import com.mitetia.stubs.server.Sim.Trade;
import com.mitetia.stubs.server.Sim.User;
import com.mitetia.stubs.server.Wire.R;
import com.mitetia.stubs.server.Wire.W;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.Socket;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.Deflater;

/**
 * Stand-in for the trading servers: one TLS connection of {@link T4ReplacementServer} (an
 * execute-and-quote or a chart-data connection). Frames are Int sequence (from 0), Sh type,
 * Sh version, Int length, body, Int checksum in both directions; the reader thread handles the
 * client's messages, a writer thread sends the queued replies in order.
 */
final class Session implements Sim.Listener {
    static final int COMPRESS_OVER = 16000, CHUNK = 30000;
    private static final int LR_SUCCESS = 0, LR_FAILED = 1, LR_LOGGED_IN_ELSEWHERE = 6, LR_LOGOUT = 7, LR_PASSWORD_EXPIRED = 14,
            LR_PASSWORD_CHANGE_FAILED = 16, LR_PASSWORD_ALREADY_USED = 17, LR_LOCKED_OUT = 18;
    private static final int SSI_PIN = 1, SSI_BIO = 2;

    final T4ReplacementServer server; final Sim sim; final Socket socket; final boolean chart;
    private final LinkedBlockingQueue<Object[]> out = new LinkedBlockingQueue<>();
    private volatile boolean closed;
    /** Set by T4ReplacementServer.silence: the connection stays open but nothing more is sent on it. */
    volatile boolean silent;
    volatile User user; private String device = "";
    private Login pendingLogin; private byte[] challenge;
    final Set<String> accountSubs = ConcurrentHashMap.newKeySet();
    final Map<String, int[]> marketSubs = new ConcurrentHashMap<>();   // MarketID -> {buffer, levels}
    private final Set<String> detailsSent = ConcurrentHashMap.newKeySet(), detailsPending = ConcurrentHashMap.newKeySet();

    /** The fields of MsgLogin the server uses, read in the order MsgLogin.buildMessageBytes writes them. */
    static final class Login { String firm, user, password, newPassword, mac; int ssi; }

    Session(T4ReplacementServer server, Socket socket, boolean chart) {
        this.server = server; this.sim = server.sim; this.socket = socket; this.chart = chart;
    }

    void start() {
        Thread r = new Thread(this::readLoop, "t4sim-read-" + socket.getPort());
        Thread w = new Thread(this::writeLoop, "t4sim-write-" + socket.getPort());
        r.setDaemon(true); w.setDaemon(true); r.start(); w.start();
    }

    void close() {
        if (closed) return;
        closed = true;
        sim.listeners.remove(this);
        server.sessions.remove(this);
        out.add(new Object[0]);
        try { socket.close(); } catch (IOException ignored) { }
    }

    boolean isLoggedIn() { return user != null && !closed; }

    // ------------------------------------------------------------------ framing
    void send(MessageType t, byte[] body) {
        if (closed || silent) return;
        if (body.length > COMPRESS_OVER) { body = compress(t, body); t = MessageType.Compressed; }
        out.add(new Object[]{t, body});
    }

    void send(Message m) {
        try { send(m.getMessageType(), m.getBytes()); } catch (IOException e) { throw new java.io.UncheckedIOException(e); }
    }

    /** MsgCompressed body: Sh type, Sh version, Int raw length, Sh chunk count, per chunk Int length + zlib bytes (ceil(len/30000) chunks). */
    static byte[] compress(MessageType t, byte[] raw) {
        int chunks = (raw.length + CHUNK - 1) / CHUNK;
        W w = new W().sh(t.getValue()).sh(t.getVersion()).i(raw.length).sh(chunks);
        for (int c = 0; c < chunks; c++) {
            Deflater d = new Deflater();
            d.setInput(raw, c * CHUNK, Math.min(CHUNK, raw.length - c * CHUNK)); d.finish();
            ByteArrayOutputStream z = new ByteArrayOutputStream(); byte[] buf = new byte[8192];
            while (!d.finished()) z.write(buf, 0, d.deflate(buf));
            d.end();
            w.i(z.size()).raw(z.toByteArray());
        }
        return w.bytes();
    }

    private void writeLoop() {
        int seq = 0;
        try (OutputStream os = new BufferedOutputStream(socket.getOutputStream())) {
            while (!closed) {
                Object[] f = out.take();
                if (f.length == 0) break;
                MessageType t = (MessageType) f[0]; byte[] body = (byte[]) f[1];
                int sum = 0;
                for (int i = 0; i < body.length - 1; i++) sum += body[i] & 0xff;
                Message.writeInteger(os, seq++);
                Message.writeShort(os, (short) t.getValue());
                Message.writeShort(os, t.getVersion());
                Message.writeInteger(os, body.length);
                os.write(body);
                Message.writeInteger(os, sum);
                if (out.isEmpty()) os.flush();
            }
        } catch (IOException | InterruptedException e) {
            // the socket closed
        } finally { close(); }
    }

    private void readLoop() {
        try (InputStream in = new BufferedInputStream(socket.getInputStream())) {
            while (!closed) {
                Message.readInteger(in);                       // client sequence number
                short type = Message.readShort(in), ver = Message.readShort(in);
                int len = Message.readInteger(in);
                byte[] body = in.readNBytes(len);
                if (body.length != len) break;
                Message.readInteger(in);                       // checksum
                MessageType mt = MessageType.get(type);
                if (mt != null) handle(mt, ver, body);
            }
        } catch (IOException e) {
            // the client went away
        } catch (RuntimeException e) {
            System.err.println("t4sim: session error: " + e);
            e.printStackTrace();
        } finally { close(); }
    }

    // ------------------------------------------------------------------ dispatch
    private void handle(MessageType t, short ver, byte[] body) throws IOException {
        R r = new R(body);
        if (t == MessageType.Login) { login(readLogin(r)); return; }
        if (t == MessageType.TwoFactorAuthentication) { twoFactor((Msg2FactorAuthentication) Message.getMessage(t, ver, body)); return; }
        if (t == MessageType.LoginResponse2) { close(); return; }      // the client's logout
        if (t == MessageType.Heartbeat) return;
        if (user == null) return;                                         // nothing else before a successful login
        switch (t) {
            case UserSettings: userSettings((MsgUserSettings) Message.getMessage(t, ver, body)); break;
            case UserMessagingToken: messagingToken((MsgUserMessagingToken) Message.getMessage(t, ver, body)); break;
            case ChangePassword: changePassword(r.s(), r.s(), r.s(), r.s()); break;
            case ChangeSSI: { String uid = r.s(), dev = r.s(); int reg = r.i(), rem = r.i(); changeSSI(uid, dev, reg, rem, r.bytes(r.i())); break; }
            case ContractRequest: contracts(r.s()); break;
            case AccountSubscribe: accountSubscribe(r); break;
            case MarketDepthSubscribe: marketSubscribe(r); break;
            case CreateUDS: createUDS(r); break;
            case OrderSubmission2: submission(r); break;
            case OrderRevision2: revision(r); break;
            case OrderPull2: pull(r); break;
            case OrderHistoryRequest: orderHistory(r.s().toUpperCase(java.util.Locale.US)); break;
            case ChartDataBatchRequest: Charts.batch(this, r); break;
            case ChartContractDataRequest: Charts.contractData(this, r); break;
            default: break;
        }
    }

    // ------------------------------------------------------------------ login
    static Login readLogin(R r) throws IOException {
        Login l = new Login();
        l.firm = r.s(); l.user = r.s(); l.password = r.s();
        r.s(); r.s(); r.s();                    // Version, AppName, AppLicense
        r.b(); r.b();                           // FirstLogin, AdditionalUser
        l.newPassword = r.s(); r.i();           // NewPassword, APISystem
        l.mac = r.ss(); r.ss(); r.ss(); r.ss(); r.ss();   // MACAddress (installation ID), ClientIP, Culture, OSPlatform, OSVersion
        r.ba(); r.ba(); r.ss();                 // VirtualMachine, AutoAccountSubscribe, UserSettingsFile
        r.l(); r.l(); r.l(); r.l();             // provider pings
        l.ssi = r.ib(1);
        return l;
    }

    private void login(Login l) {
        synchronized (sim) {
            device = l.mac;
            User u = sim.findUser(l.firm, l.user);
            if (u == null) { loginResponse(null, LR_FAILED, l); return; }
            if (u.lockedOut) { loginResponse(u, LR_LOCKED_OUT, l); return; }
            boolean ok;
            if (l.ssi == SSI_PIN) ok = u.pin != null && u.pin.equals(l.password);
            else if (l.ssi == SSI_BIO) {
                if (l.password.isEmpty()) {
                    challenge = new byte[32]; new SecureRandom().nextBytes(challenge);
                    send(MessageType.SSIChallenge, new W().i(challenge.length).raw(challenge).bytes());
                    return;
                }
                ok = verifyBio(u, l.password);
            } else ok = u.password.equals(l.password);
            if (!ok) {
                u.failures++;
                if (u.failures >= Math.max(1, sim.data.maxFailedLogins)) u.lockedOut = true;
                loginResponse(u, u.lockedOut ? LR_LOCKED_OUT : LR_FAILED, l);
                return;
            }
            u.failures = 0;
            if (l.ssi == 0 && (u.passwordExpired || !l.newPassword.isEmpty())) {
                if (l.newPassword.isEmpty()) { loginResponse(u, LR_PASSWORD_EXPIRED, l); return; }
                if (u.usedPasswords.contains(l.newPassword)) { loginResponse(u, LR_PASSWORD_ALREADY_USED, l); return; }
                u.password = l.newPassword; u.usedPasswords.add(l.newPassword); u.passwordExpired = false;
            }
            if (u.twoFactorCode != null && !u.trustedDevices.contains(l.mac)) {
                pendingLogin = l;
                send(new Msg2FactorAuthentication());       // SMS, InitialRequest
                return;
            }
            complete(u, l);
        }
    }

    private boolean verifyBio(User u, String password) {
        byte[] key = u.bioKeys.get(device);
        if (key == null || challenge == null) return false;
        try {
            PublicKey pk;
            if (key.length == 65 || key.length == 64) {
                byte[] point = key.length == 64 ? concat(new byte[]{4}, key) : key;
                byte[] prefix = Base64.getDecoder().decode("MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgA=");   // SubjectPublicKeyInfo header of a P-256 key
                pk = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(concat(prefix, point)));
            } else pk = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(key));
            byte[] sig = Base64.getDecoder().decode(password);
            Signature s = Signature.getInstance(sig.length == 64 ? "SHA256withECDSAinP1363Format" : "SHA256withECDSA");
            s.initVerify(pk); s.update(challenge);
            return s.verify(sig);
        } catch (Exception e) {
            return false;
        } finally { challenge = null; }
    }

    static byte[] concat(byte[] a, byte[] b) { byte[] c = Arrays.copyOf(a, a.length + b.length); System.arraycopy(b, 0, c, a.length, b.length); return c; }

    private void twoFactor(Msg2FactorAuthentication m) {
        synchronized (sim) {
            Login l = pendingLogin;
            if (l == null) return;
            User u = sim.findUser(l.firm, l.user);
            if (m.AuthorizationToken == null || m.AuthorizationToken.isEmpty()) {
                Msg2FactorAuthentication again = new Msg2FactorAuthentication();
                again.DeliveryMethod = m.DeliveryMethod;
                send(again);
            } else if (m.AuthorizationToken.trim().equals(u.twoFactorCode)) {
                pendingLogin = null;
                if (m.AuthorizationType.getValue() == 0) u.trustedDevices.add(l.mac);   // Forever: this device is remembered
                complete(u, l);
            } else {
                Msg2FactorAuthentication again = new Msg2FactorAuthentication();
                again.DeliveryMethod = m.DeliveryMethod;
                again.RequestType = TwoFactorTokenRequestType.InvalidToken;
                send(again);
            }
        }
    }

    private void complete(User u, Login l) {
        if (!chart) {
            for (Session s : server.sessions)
                if (s != this && !s.chart && s.user == u) { s.loginResponse(u, LR_LOGGED_IN_ELSEWHERE, l); s.closeAfterSend(); }
        }
        user = u;
        loginResponse(u, LR_SUCCESS, l);
        sim.listeners.add(this);
    }

    void closeAfterSend() { new Thread(() -> { try { Thread.sleep(300); } catch (InterruptedException ignored) { } close(); }).start(); }

    /** MsgLoginResponse2 v8, the mirror of its parse. */
    private void loginResponse(User u, int result, Login l) {
        List<Sim.ExchangeDef> exs = result == LR_SUCCESS ? sim.data.exchanges : List.of();
        List<Account> accs = new ArrayList<>();
        if (result == LR_SUCCESS) for (String id : u.accounts) accs.add(sim.accounts.get(id));
        long now = NDateTime.now().getTicks();
        W w = new W().ss(u == null ? "" : u.userId()).ib(result, 1).ms(result == LR_SUCCESS ? sim.data.roles : "")
                .ss(sim.firmName(l.firm)).ss(u == null ? l.user : u.user).ss("T4 Replacement Server").ba(false)
                .i(365).i(0).dt(new NDateTime(now).AddDays(365).getTicks()).ib(0, 1).ss("1.0");
        w.i(exs.size());
        for (Sim.ExchangeDef ex : exs) w.ss(ex.id).ss(ex.description).ba(false).ib(ContractType.Future.getValue(), 1).ba(true).ba(!ex.noChartPermission);
        w.i(accs.size());
        for (Account a : accs) w.ss(a.def.id).ss(a.def.number);
        for (Sim.ExchangeDef ex : exs) w.ba(ex.uds);                // UDS
        w.i(0);                                                      // messages
        for (Sim.ExchangeDef ex : exs) w.ib(3, 1);                  // MarketDataType TOB | Depth
        for (Sim.ExchangeDef ex : exs) w.ss(ex.id);                 // clearing exchange
        for (Account a : accs) w.ss(a.def.name).ss(a.def.name);
        w.ss(u == null ? "" : u.firm).ss(sim.firmName(l.firm)).ss("").ss("").ba(u != null && (u.twoFactorCode == null || u.trustedDevices.contains(device)));   // DeviceAuthorized: trusted for 2FA
        send(MessageType.LoginResponse2, w.bytes());
        if (result != LR_SUCCESS) closeAfterSend();
    }

    // ------------------------------------------------------------------ user data
    private void userSettings(MsgUserSettings m) {
        if (m.Settings != null && !m.Settings.isEmpty()) { user.settings = m.Settings; return; }   // a save: stored, not answered
        MsgUserSettings reply = new MsgUserSettings();
        reply.Settings = user.settings; reply.UserID = user.userId(); reply.Filename = m.Filename; reply.Username = user.user;
        reply.FileData = new byte[0];
        send(reply);
    }

    /** A token with DeliverPositionUpdates NotSpecified asks for this device's registration; any other registers it. */
    private void messagingToken(MsgUserMessagingToken m) {
        synchronized (sim) {
            MsgUserMessagingToken stored = user.messagingTokens.get(m.DeviceID);
            if (m.DeliverPositionUpdates == ThreeState.NotSpecified && stored != null) m = stored;
            else {
                if (stored != null && m.DeliverUserAlerts == ThreeState.NotSpecified) m.DeliverUserAlerts = stored.DeliverUserAlerts;
                if (m.DeliverPositionUpdates != ThreeState.NotSpecified) user.messagingTokens.put(m.DeviceID, m);
            }
            m.Success = true;
            send(m);
        }
    }

    private void changePassword(String userId, String password, String newPassword, String newPin) {
        int result;
        synchronized (sim) {
            if (!user.password.equals(password)) result = LR_PASSWORD_CHANGE_FAILED;
            else if (newPin != null && !newPin.isEmpty()) { user.pin = newPin; result = LR_SUCCESS; }
            else if (newPassword == null || newPassword.isEmpty()) result = LR_PASSWORD_CHANGE_FAILED;
            else if (user.usedPasswords.contains(newPassword)) result = LR_PASSWORD_ALREADY_USED;
            else { user.password = newPassword; user.usedPasswords.add(newPassword); result = LR_SUCCESS; }
        }
        send(MessageType.ChangePasswordResponse, new W().s(user.userId()).i(result).bytes());
    }

    int ssiFlags(User u, String dev) { return (u.pin != null ? SSI_PIN : 0) | (u.bioKeys.containsKey(dev) ? SSI_BIO : 0); }

    private void changeSSI(String userId, String dev, int register, int remove, byte[] pkey) {
        int result = LR_SUCCESS;
        synchronized (sim) {
            if ((remove & SSI_PIN) != 0) user.pin = null;
            if ((remove & SSI_BIO) != 0) user.bioKeys.remove(dev);
            if ((register & SSI_PIN) != 0 && user.pin == null) result = LR_PASSWORD_EXPIRED;    // the app then has the user choose a PIN (ChangePassword.NewPIN) and registers again
            if ((register & SSI_BIO) != 0) { if (pkey.length > 0) user.bioKeys.put(dev, pkey); else result = LR_FAILED; }
        }
        send(MessageType.ChangeSSIResponse, new W().s(user.userId()).s(dev).i(result).i(ssiFlags(user, dev)).bytes());
    }

    // ------------------------------------------------------------------ contracts
    private void contracts(String exchangeId) throws IOException {
        W w = new W().s(exchangeId);
        List<MsgContractDetails2> list = new ArrayList<>();
        for (Sim.ExchangeDef ex : sim.data.exchanges) if (ex.id.equals(exchangeId)) for (Sim.ContractDef c : ex.contracts) {
            MsgContractDetails2 d = new MsgContractDetails2();
            d.ExchangeID = ex.id; d.ContractID = c.id; d.ContractType_2 = ContractType.Future; d.Description = c.description;
            d.DayChangeTime = new NDateTime(2000, 1, 1, Sim.DAY_CHANGE_HOUR, 0, 0); d.DayChangeTimeExceptions = "Sat=N;Sun=N";
            d.Currency = "USD"; d.MaxDecimals = c.decimals; d.ProductDescription = c.description;
            list.add(d);
        }
        w.sh(list.size());
        for (MsgContractDetails2 d : list) w.msg(d);
        send(MessageType.ContractDetailsMulti, w.bytes());
        user.contractsSent.add(device + "/" + exchangeId);
        for (String marketId : detailsPending) detailsFor(marketId);
    }

    // ------------------------------------------------------------------ accounts
    private void accountSubscribe(R r) throws IOException {
        int buffer = r.i(), n = r.i();
        boolean dueToConnection;
        List<String> ids = new ArrayList<>();
        for (int k = 0; k < n; k++) { ids.add(r.s().toUpperCase(java.util.Locale.US)); r.l(); }
        dueToConnection = r.ba();
        synchronized (sim) {
            for (String id : ids) {
                Account a = sim.accounts.get(id);
                if (a == null || !user.accounts.contains(a.def.id)) continue;
                if (buffer == 0) { accountSubs.remove(id); continue; }
                accountSubs.add(id);
                W w = new W().ss(id).l(0).l(NDateTime.now().getTicks()).ib(2, 1).ba(dueToConnection);
                List<byte[]> msgs = new ArrayList<>();
                msgs.add(frame(MessageType.AccountDetails2, accountDetails(a)));
                msgs.add(frame(MessageType.AccountUpdate2, accountUpdate(a)));
                for (Position p : a.positions.values()) msgs.add(frame(MessageType.AccountPosition2, position(a, p)));
                Map<String, List<Order>> byMarket = new LinkedHashMap<>();
                for (Order o : a.orders.values()) byMarket.computeIfAbsent(o.marketId, k -> new ArrayList<>()).add(o);
                for (Map.Entry<String, List<Order>> e : byMarket.entrySet()) {
                    W multi = new W().ss(e.getKey()).ss(a.def.id).ba(true).i7(e.getValue().size());
                    for (Order o : e.getValue()) multi.msg(MessageType.OrderUpdateD, orderFull(o));
                    msgs.add(frame(MessageType.OrderUpdateMultiD, multi.bytes()));
                }
                w.sh(msgs.size());
                for (byte[] m : msgs) w.raw(m);
                for (String marketId : a.positions.keySet()) detailsFor(marketId);
                for (String marketId : byMarket.keySet()) detailsFor(marketId);
                send(MessageType.AccountSnapshot, w.bytes());
            }
        }
    }

    static byte[] frame(MessageType t, byte[] body) { return new W().msg(t, body).bytes(); }

    byte[] accountDetails(Account a) {
        Sim.AccountDef d = a.def;
        return new W().ss(d.id).ss(d.name).ss(d.number).ba(true).ba(false).i(d.maxClip).ba(false).ba(false).ba(false)
                .ss(sim.data.firms.get(0).id).d(0).ib(100, 2).d(0).ib(0, 2).ib(100, 2).ba(true).ba(false).ba(false)
                .ss(sim.data.firms.get(0).name).ib(d.mode, 1).ib(1, 1).i(d.maxPosition).d(0).ss(d.name).i(0)
                .ba(true).ib(0, 1).s("").i(-1).bytes();
    }

    byte[] accountUpdate(Account a) {
        double rpl = a.rpl();
        return new W().ss(a.def.id).ib(2, 1).d(a.def.balance + rpl).d(rpl).d(0).d(0).d(0).d(0).d(0).d(0).d(0).d(0).bytes();
    }

    byte[] position(Account a, Position p) {
        Market m = sim.markets.get(p.marketId);
        double avgTicks = p.avg == null ? 0 : p.avg.divide(m.tick, MathContext.DECIMAL64).doubleValue();
        double buyTicks = p.totalBuy.divide(m.tick, MathContext.DECIMAL64).doubleValue(), sellTicks = p.totalSell.divide(m.tick, MathContext.DECIMAL64).doubleValue();
        BigDecimal open = p.avg == null ? BigDecimal.ZERO : p.avg.multiply(BigDecimal.valueOf(Math.abs(p.net())));
        return new W().ss(a.def.id).ss(p.marketId).i(p.buys).i(p.sells).i(sim.working(a, p.marketId, 1)).i(sim.working(a, p.marketId, -1))
                .d(p.rpl).d(0).d(0).d(avgTicks).i(0).d(1).d(buyTicks).d(sellTicks).dt(m.tradeDate).d(0).d(0)
                .d(avgTicks * Math.abs(p.net())).i(Math.abs(p.net())).d(0).d(0).d(0).i(0).d(0).d(0).d(0)
                .i(p.buys).i(p.sells).d(buyTicks).d(sellTicks)
                .p(p.avg).p(open).p(p.totalBuy).p(p.totalSell).p(p.totalBuy).p(p.totalSell).i7(0).p(null).bytes();
    }

    // ------------------------------------------------------------------ orders
    /** The header fields common to every MsgOrderUpdate*D (mirror of MsgOrderUpdateBaseD.baseParseMessageStream). */
    private static W orderBase(Order o) {
        return new W().ss(o.uid).ss(o.accountId).ss(o.marketId).dt7(o.time).dt7(o.time).ib(o.change, 1).ib(o.status, 1).ss(o.statusDetail)
                .ib(0, 1).ss(o.exchangeOrderId.substring(3)).ss(o.exchangeOrderId.substring(3)).ss("SIM").ss("SIM").ss("SIM");
    }

    /** OrdersLinked: the UniqueIDs of the other orders of the group, ';'-separated. */
    private static String linked(Order o) {
        return o.group == null ? "" : o.group.stream().filter(x -> !x.uid.equals(o.uid)).map(x -> x.uid).collect(java.util.stream.Collectors.joining(";"));
    }

    private BigDecimal limitOf(Order o) { return o.priceType == 1 || o.priceType == 3 || o.priceType == Sim.MIT ? o.limit : null; }
    private BigDecimal stopOf(Order o) { return o.priceType >= 2 && !o.triggered ? o.stop : null; }
    private int currentPriceType(Order o) { return o.triggered && o.priceType != Sim.MIT ? o.priceType - 2 : o.priceType; }

    /** MsgOrderUpdateD: a full image of the order. */
    byte[] orderFull(Order o) {
        Account a = sim.accounts.get(o.accountId);
        W w = orderBase(o).ss(o.exchangeOrderId).dt7(o.tradeDate).ss(o.exchangeId).ss("").ss(o.userId).ss(o.userName).ss("")
                .ib(o.side, 1).ib(currentPriceType(o), 1).ib(o.timeType, 1).i7(o.volume).i7(o.volume).ib(0, 1)
                .ss(a.def.number).ib(0, 1).ib(0, 1).ib(0, 1).ss("").ss("").ss("").ss(o.tag).i7(o.filled).i7(o.working())
                .ss("").i7(0).i7(0).ib(o.link, 1).ss(linked(o)).dt7(o.submitTime).ib(0, 1).ss("").ss("").ss("").ss("").ss("").ib(o.activation, 1);
        w.i7(o.fills.size());
        for (Fill f : o.fills) w.i7(f.volume).p7(f.price).i7(f.residual).dt7(f.time).ss(f.tradeId).dt7(f.time).ss("").ss("").dt7(f.tradeDate);
        w.i7(0).ib(0, 1).i7(o.maxShow).i7(o.maxShow).ss("").ss("").ss("").ib(0, 1).ib(0, 1).ib(0, 1).ib(0, 1)
                .ss(o.tagClOrdId).ss("").ss("").ss("").i7(o.seq).ss("").i7(o.volume).ss("").dt7(o.submitTime)
                .pn7(limitOf(o)).pn7(stopOf(o)).pn7(limitOf(o)).pn7(stopOf(o)).pn7(o.trail).sd(new LinkedHashMap<>()).s("");
        return w.bytes();
    }

    /** MsgOrderUpdateStatusD: status, volumes and prices. */
    private byte[] orderStatus(Order o) {
        return orderBase(o).ss(o.exchangeOrderId).i7(o.volume).ib(currentPriceType(o), 1).ib(o.timeType, 1).i7(o.working()).ss("")
                .ss(o.userId).ss(o.userName).ss("").ss("").ss("").ss("").ib(o.activation, 1).i7(o.maxShow).ss("").ss("").i7(o.volume).i7(o.maxShow)
                .ss(o.tag).ss(o.tagClOrdId).ss("").ss("").i7(o.seq).ss("").ss("").ss("").i7(o.volume).ss("").ib(0, 1)
                .pn7(limitOf(o)).pn7(stopOf(o)).pn7(limitOf(o)).pn7(stopOf(o)).pn7(o.trail).sd(new LinkedHashMap<>()).s("").bytes();
    }

    private byte[] orderTrade(Order o, Fill f) {
        return orderBase(o).i7(o.filled).i7(o.working()).i7(f.volume).i7(f.residual).ss(f.tradeId).ss("").ss("").dt7(f.tradeDate).i7(o.seq).p7(f.price).bytes();
    }

    /** MsgOrderHistoryRequest -> MsgOrderHistory2: every state the order went through, oldest first. */
    private void orderHistory(String uid) {
        synchronized (sim) {
            for (String id : user.accounts) {
                Account a = sim.accounts.get(id); Order o = a.orders.get(uid);
                if (o == null) continue;
                W w = new W().ss(o.uid).ss(o.marketId).ss(a.def.id).sh(o.history.size());
                for (Order h : o.history) w.msg(MessageType.OrderHistoryItem2, historyItem(a, h));
                send(MessageType.OrderHistory2, w.bytes());
            }
        }
    }

    /** MsgOrderHistoryItem2 v8, the mirror of its parse. */
    private byte[] historyItem(Account a, Order h) {
        String tag = h.exchangeOrderId.substring(3);
        return new W().ss(h.uid).ss(h.accountId).ss(h.marketId).dt(h.time).dt(h.time).ib(h.change, 1).ib(h.status, 1).ss(h.statusDetail).ib(0, 1)
                .ss(h.exchangeOrderId).dt(h.tradeDate).ss(h.exchangeId).ss("").ss(h.userId).ss(h.userName).ss("")
                .ib(h.side, 1).ib(currentPriceType(h), 1).ib(h.timeType, 1).i(h.volume).i(0).i(0).i(h.volume).i(0).i(0)
                .ib(0, 1).ss(a.def.number).ib(0, 1).ib(0, 1).ib(0, 1).ss("").ss("").ss("").ss(h.tag).i(h.filled).i(h.working()).ss("")
                .i(0).i(0).i(0).ib(h.link, 1).ss(linked(h)).dt(h.submitTime).ib(0, 1).ss("").l(0).l(0).ss("").i(h.seq).ss("").ss("").ss("").ss("SIM").ss("SIM")
                .ib(h.activation, 1).ss("").ib(0, 1).ss("SIM").i(h.maxShow).i(h.maxShow).ss("").ss("").ss("").ib(0, 1).ib(0, 1).ib(0, 1).ib(0, 1)
                .ss(h.tagClOrdId).ss("").ss("").ss("").ss("").i(h.volume).ss(tag).ss(tag).ss("")
                .p(limitOf(h)).p(stopOf(h)).p(limitOf(h)).p(stopOf(h)).p(h.trail).sd(new LinkedHashMap<>()).s("").bytes();
    }

    private byte[] orderFailed(Order o) { return orderBase(o).ss(o.tagClOrdId).i7(o.seq).bytes(); }

    private void submission(R r) throws IOException {
        String accountId = r.ss().toUpperCase(java.util.Locale.US), exchangeId = r.ss(), marketId = r.ss();
        r.skipSS(4); r.dt(); r.dt(); r.ss();                    // ExchangeLoginID, UserID, UserName, UserAddress, Time, TradeDate, AccountNumber
        r.ib(1); r.ib(1); r.ib(1); r.skipSS(3); r.ib(1); r.skipSS(2); int link = r.ib(1); r.skipSS(5); r.ib(1); r.skipSS(5);
        r.ib(1); r.ib(1); r.ib(1); r.ib(1); r.ib(1);
        int n = r.i();
        List<Order> orders = new ArrayList<>();
        for (int k = 0; k < n; k++) {
            Order o = new Order();
            o.uid = r.ss().toUpperCase(java.util.Locale.US); r.ss();
            o.side = (byte) r.ib(1); o.priceType = r.ib(1); o.timeType = r.ib(1); o.volume = r.i(); r.i(); r.i(); r.ib(1);
            o.tag = r.ss(); r.i(); r.i(); r.i(); o.activation = r.ib(1); r.ss(); o.maxShow = r.i(); o.tagClOrdId = r.ss(); r.ss();
            o.accountId = accountId; o.marketId = marketId; o.exchangeId = exchangeId; o.userId = user.userId(); o.userName = user.user;
            orders.add(o);
        }
        r.ss(); r.ss();
        for (int k = 0; k < n; k++) r.i();                      // MaxVolume
        r.ss(); r.ba();
        for (Order o : orders) { o.limit = r.p(); o.stop = r.p(); o.trail = r.p(); }
        Account a = sim.accounts.get(accountId);
        if (a == null || !user.accounts.contains(accountId)) return;
        subscribeForOrders(accountId);
        sim.submit(a, orders, link);
    }

    /** The submitting session hears about its orders even before it subscribes to the account. */
    private void subscribeForOrders(String accountId) { if (!accountSubs.contains(accountId)) accountSubs.add(accountId); }

    private void revision(R r) throws IOException {
        String accountId = r.ss().toUpperCase(java.util.Locale.US);
        r.skipSS(6); r.dt(); r.skipSS(5); r.ib(1); r.skipSS(4); r.ib(1); r.ib(1);
        int n = r.i();
        String[] uids = new String[n]; int[] volumes = new int[n];
        for (int k = 0; k < n; k++) {
            uids[k] = r.ss().toUpperCase(java.util.Locale.US); r.ss(); volumes[k] = r.i(); r.i(); r.i(); r.i(); r.ss(); r.i(); r.i(); r.i(); r.ss();
            r.l(); r.l(); r.i(); r.i(); r.ss();
        }
        r.ss(); r.ss();
        for (int k = 0; k < n; k++) r.i();
        for (int k = 0; k < n; k++) { r.ss(); r.ss(); }
        r.ss(); r.ba();
        Account a = sim.accounts.get(accountId);
        if (a == null || !user.accounts.contains(accountId)) return;
        for (int k = 0; k < n; k++) { BigDecimal limit = r.p(), stop = r.p(), trail = r.p(); sim.revise(a, uids[k], volumes[k], limit, stop, trail); }
    }

    private void pull(R r) throws IOException {
        String accountId = r.ss().toUpperCase(java.util.Locale.US);
        r.skipSS(6); r.dt(); r.skipSS(5); r.ib(1); r.skipSS(4); r.ib(1);
        int n = r.i();
        List<String> uids = new ArrayList<>();
        for (int k = 0; k < n; k++) { uids.add(r.ss().toUpperCase(java.util.Locale.US)); r.ss(); r.ss(); r.l(); r.l(); r.ss(); }
        Account a = sim.accounts.get(accountId);
        if (a == null || !user.accounts.contains(accountId)) return;
        for (String uid : uids) sim.pull(a, uid);
    }

    /**
     * MsgMarketDetails, once per connection, for a market the account trades in: the app finds orders' and positions'
     * markets only among the markets it was sent, and keeps those only once it has the contracts of the exchange (held
     * back until this device was sent the exchange's contract list).
     */
    private void detailsFor(String marketId) {
        Market m = sim.markets.get(marketId);
        if (m == null || detailsSent.contains(marketId)) return;
        if (!user.contractsSent.contains(device + "/" + m.exchangeId())) { detailsPending.add(marketId); return; }
        detailsPending.remove(marketId); detailsSent.add(marketId);
        send(marketDetails(m));
    }

    @Override public void orderChanged(Account a, Order o, int kind, Fill fill) {
        if (chart || !accountSubs.contains(a.def.id)) return;
        detailsFor(o.marketId);
        byte[] inner; MessageType t;
        switch (kind) {
            case Sim.ORDER_TRADE: t = MessageType.OrderUpdateTradeD; inner = orderTrade(o, fill); break;
            case Sim.ORDER_STATUS: t = MessageType.OrderUpdateStatusD; inner = orderStatus(o); break;
            case Sim.ORDER_FAILED: t = MessageType.OrderUpdateFailedD; inner = orderFailed(o); break;
            default: t = MessageType.OrderUpdateD; inner = orderFull(o); break;
        }
        send(MessageType.OrderUpdateMultiD, new W().ss(o.marketId).ss(a.def.id).ba(false).i7(1).msg(t, inner).bytes());
    }

    @Override public void positionChanged(Account a, Position p) {
        if (chart || !accountSubs.contains(a.def.id)) return;
        // a MessageArray: the position and the account's new balance together
        send(MessageType.MessageArray, new W().sh(2).msg(MessageType.AccountPosition2, position(a, p)).msg(MessageType.AccountUpdate2, accountUpdate(a)).bytes());
    }

    // ------------------------------------------------------------------ market data
    private void marketSubscribe(R r) throws IOException {
        String marketId = r.s(); r.s(); int buffer = r.i(), levels = r.i();
        synchronized (sim) {
            Market m = sim.markets.get(marketId);
            if (m == null) {
                // a listed user-defined spread not made yet is Undefined; its book follows once it is made (MsgCreateUDS)
                boolean listed = sim.marketsByContract.values().stream().anyMatch(l -> l.stream().anyMatch(x -> x.marketId.equals(marketId)));
                if (listed) { if (buffer == 0) marketSubs.remove(marketId); else marketSubs.put(marketId, new int[]{buffer, levels}); }
                send(MessageType.MarketDepthSubscribeReject, new W().i(0).s(marketId).dt(NDateTime.now().getTicks()).i(listed ? MODE_UNDEFINED : MODE_UNAVAILABLE).bytes());
                return;
            }
            if (buffer == 0) { marketSubs.remove(marketId); return; }
            boolean isNew = marketSubs.put(marketId, new int[]{buffer, levels}) == null;
            if (isNew) snapshot(m, buffer, levels);
        }
    }

    /** The market's details and first snapshot to a new subscription. */
    private void snapshot(Market m, int buffer, int levels) {
        synchronized (sim) {
            W snap = new W().ss(m.marketId).ib(MODE_OPEN, 1).ba(false).ba(false).i7(4)
                    .msg(MessageType.MarketDepthD, depth(m, buffer, levels)).msg(MessageType.MarketSettlementD, settlement(m))
                    .msg(MessageType.MarketHighLowD, highLow(m)).msg(MessageType.MarketTradeVolumeD, tradeVolume(m));
            // a MessageArray: the details and the first snapshot together
            detailsSent.add(m.marketId);
            send(MessageType.MessageArray, new W().sh(2).msg(marketDetails(m)).msg(MessageType.MarketSnapshotD, snap.bytes()).bytes());
        }
    }

    static final int UDS_SUCCESS = 1, UDS_FAILED = 2, UDS_ALREADY_EXISTS = 3;

    /**
     * MsgCreateUDS -> MsgCreateUDSResponse: the spread is made from the legs sent (buy the first, sell the second);
     * the connections subscribed to its market then get its book.
     */
    private void createUDS(R r) throws IOException {
        String requestId = r.ss(); r.skipSS(4);                 // AccountID, UserID, ExecutingGroupID, ExecutingLoginID
        MsgMarketDetails d = (MsgMarketDetails) Message.getMessage(r.in);
        synchronized (sim) {
            int before = sim.markets.size();
            Market m = d.Legs.size() == 2 && d.Legs.get(0).Volume > 0 && d.Legs.get(1).Volume < 0
                    ? sim.makeSpread(d.Legs.get(0).MarketID, d.Legs.get(1).MarketID) : null;
            int status = m == null ? UDS_FAILED : sim.markets.size() > before ? UDS_SUCCESS : UDS_ALREADY_EXISTS;
            String detail = m == null ? "Exchange " + d.ExchangeID + " makes no spread of these legs." : "";
            send(MessageType.CreateUDSResponse, new W().ss(requestId).ss(detail).ss(m == null ? "" : m.marketId).ib(status, 1).bytes());
            if (status == UDS_SUCCESS) for (Session s : server.sessions) { int[] sub = s.marketSubs.get(m.marketId); if (sub != null) s.snapshot(m, sub[0], sub[1]); }
        }
    }

    static final int MODE_OPEN = com.mitetia.definitions.MarketMode.Open.getValue(), MODE_UNAVAILABLE = com.mitetia.definitions.MarketMode.Unavailable.getValue(),
            MODE_UNDEFINED = com.mitetia.definitions.MarketMode.Undefined.getValue();

    MsgMarketDetails marketDetails(Market m) {
        MsgMarketDetails d = new MsgMarketDetails();
        d.MarketID = m.marketId; d.Description = m.description; d.ExchangeID = m.exchangeId(); d.ContractID = m.c.id;
        d.ExpiryDate = m.expiry; d.LastTradingDate = m.lastTradingDate; d.Numerator = m.c.num; d.Denominator = m.c.den;
        d.TickValue = m.c.tickValue; d.OrderTypes = OrderType.fromFlags(T4ReplacementServer.orderTypes(m));
        d.ContractType_2 = ContractType.Future; d.StrategyType_2 = StrategyType.get(T4ReplacementServer.strategyType(m));
        d.RTSDenominator = m.c.den; d.RTSNumerator = m.c.num; d.RTSTickValue = m.c.tickValue;
        d.RealDecimals = m.c.decimals; d.DisplayDecimals = m.c.decimals; d.ClearingDecimals = m.c.decimals; d.Decimals = m.c.decimals;
        d.VolumeIncrement = 1; d.StrategyRatio = 1; d.LastUpdateTime = sim.createTime; d.LastClientUpdateTime = sim.createTime;
        d.MinPriceIncrement = new Price(m.tick);
        if (m.isSpread()) {
            d.Legs.add(new MsgMarketDetails.LegItem(m.leg1.marketId, "", 1, "", "", 0));
            d.Legs.add(new MsgMarketDetails.LegItem(m.leg2.marketId, "", -1, "", "", 0));
        }
        return d;
    }

    /** MsgMarketDepthD: a full image of the book (5 levels a side, or 1 for BestOnly). */
    byte[] depth(Market m, int buffer, int levels) {
        int n = levels == 1 ? 1 : 5;
        W w = new W().i7(0).ss(m.marketId).ba(false).dt7(m.time).ib(buffer, 1).ib(levels, 1).i7(MODE_OPEN).i7(0)
                .i7(m.ttv).i7(m.tradeCount).ba(false).ib(m.atBidOffer, 1).pn7(m.history.isEmpty() && m.isSpread() ? null : m.price(m.last))
                .i7(m.ttv).i7(m.lastVolume).ba(true);
        w.ib(n, 1);
        for (int k = 0; k < n; k++) w.p7(m.price(m.level(1, k))).i7(m.volume(1, k)).i7(1 + m.volume(1, k) / 5);
        w.ib(n, 1);
        for (int k = 0; k < n; k++) w.p7(m.price(m.level(-1, k))).i7(m.volume(-1, k)).i7(1 + m.volume(-1, k) / 5);
        return w.ib(0, 1).ib(0, 1).bytes();
    }

    byte[] settlement(Market m) {
        W w = new W().i7(0).ss(m.marketId).ss(m.exchangeId()).ba(false);
        // A settlement goes out with its held settlement too (the app's MarketDataSnapshot compares both prices).
        for (int section = 0; section < 2; section++)
            if (m.settlement != Long.MIN_VALUE) w.dt7(m.settlementDate + Sim.DAY_CHANGE_HOUR * 60 * Sim.TICKS_PER_MINUTE).dt7(m.settlementDate).pn7(m.price(m.settlement));
            else w.dt7(0);
        return w.dt7(0).dt7(0).dt7(0).dt7(0).dt7(0).bytes();
    }

    byte[] highLow(Market m) {
        return new W().i7(0).ss(m.marketId).dt7(m.tradeDate).dt7(Math.max(m.time, 1)).ba(false)
                .pn7(m.open == null ? null : m.price(m.open)).pn7(m.high == null ? null : m.price(m.high)).pn7(m.low == null ? null : m.price(m.low)).bytes();
    }

    /** MsgMarketTradeVolumeD: volume traded at each price in the current trade date. */
    byte[] tradeVolume(Market m) {
        Map<Long, long[]> byPrice = new java.util.TreeMap<>();
        for (int k = m.history.size() - 1; k >= 0 && m.history.get(k).tradeDate == m.tradeDate; k--) {
            Trade t = m.history.get(k);
            long[] v = byPrice.computeIfAbsent(t.price, p -> new long[]{0, t.time});
            v[0] += t.volume;
        }
        W w = new W().i7(0).ss(m.marketId).dt7(m.tradeDate).ba(false).ba(true).i7(byPrice.size());
        for (Map.Entry<Long, long[]> e : byPrice.entrySet()) w.p7(m.price(e.getKey())).i7((int) e.getValue()[0]).dt7(e.getValue()[1]);
        return w.bytes();
    }

    @Override public void marketChanged(Market m, Trade trade, boolean highLowChanged, boolean settlementChanged) {
        int[] sub = marketSubs.get(m.marketId);
        if (sub == null || chart) return;
        if (trade != null) {
            send(MessageType.MarketDepthTradeD, new W().ss(m.marketId).dt(trade.time).i(trade.ttv).i(trade.volume).ba(false)
                    .ib(trade.atBidOffer, 1).ba(false).i(1).i(trade.volume).i(m.tradeCount).p(m.price(trade.price)).ib(MODE_OPEN, 1).bytes());
        }
        send(MessageType.MarketDepthD, depth(m, sub[0], sub[1]));
        if (highLowChanged) send(MessageType.MarketHighLowD, highLow(m));
        if (settlementChanged) send(MessageType.MarketSettlementD, settlement(m));
    }

    void heartbeat() { send(new MsgHeartbeat().setTimeStamp(NDateTime.now().getTicks())); }
}
