package com.mitetia.stubs.server;

import com.mitetia.datetime.NDateTime;
import com.mitetia.stubs.server.Sim.Market;
import com.mitetia.stubs.server.Wire.W;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the trading servers (the app's login, execute-and-quote, market-data and chart
 * servers), for running the app and its tests on this machine.
 * <ul>
 * <li>HTTP on 127.0.0.1:18080 (the app's *_urls): GET /Servers/GetServers.aspx (connection list or
 * the apimsg page for an unknown firm), GET /marketdata/active/{ex}/{contract}v2.zip and
 * /marketdata/active/updatetimes.zip (SQLite market cache), POST /Servers/Acra.aspx.</li>
 * <li>TLS execute-and-quote connection on 18443 and chart-data connection on 18444, handed out as
 * host {@value #HOST}; the certificate is self-signed, made at first start into
 * {@code $TMPDIR/t4sim} with a trust store. The client JVM needs
 * {@code -Djdk.net.hosts.file=stubs/server/hosts -Djavax.net.ssl.trustStore=$TMPDIR/t4sim/truststore.p12
 * -Djavax.net.ssl.trustStorePassword=changeit}.</li>
 * </ul>
 * Data: server-data.json next to this file. Run: {@code sh stubs/server/run-server.sh}; in a test:
 * {@code new T4ReplacementServer(0, 0, 0).start()} / {@code close()}, or {@code startWhenFree()} for
 * the default ports the app's settings name.
 * System properties t4sim.http.port, t4sim.eq.port, t4sim.chart.port, t4sim.dir and t4sim.data
 * override the defaults.
 */
public final class T4ReplacementServer implements AutoCloseable {
    public static final String HOST = "t4test.localhost", STORE_PASSWORD = "changeit";
    static final String DEFAULT_DATA = "stubs/server/com/mitetia/stubs/server/server-data.json";

    /** The ports; 0 (any free port) is replaced by the bound port at start. */
    public int httpPort, eqPort, chartPort;
    /** Where the key and trust stores are kept; one place for every build tree on the machine, so every run trusts the same certificate. */
    public final Path dir = Path.of(System.getProperty("t4sim.dir", System.getProperty("java.io.tmpdir") + "/t4sim")).toAbsolutePath();
    final Sim sim;
    final List<Session> sessions = new CopyOnWriteArrayList<>();
    private HttpServer http;
    private final List<SSLServerSocket> listeners = new CopyOnWriteArrayList<>();
    private ScheduledExecutorService timer;
    private final Map<String, byte[]> cacheZips = new HashMap<>();

    public T4ReplacementServer() throws IOException {
        this(Integer.getInteger("t4sim.http.port", 18080), Integer.getInteger("t4sim.eq.port", 18443), Integer.getInteger("t4sim.chart.port", 18444));
    }

    public T4ReplacementServer(int httpPort, int eqPort, int chartPort) throws IOException {
        this.httpPort = httpPort; this.eqPort = eqPort; this.chartPort = chartPort;
        sim = new Sim(Path.of(System.getProperty("t4sim.data", DEFAULT_DATA)));
    }

    /** Starts HTTP, both TLS listeners, the price timer (1 s) and the heartbeat timer (10 s). */
    public T4ReplacementServer start() throws Exception {
        Files.createDirectories(dir);
        SSLContext ctx = tlsContext();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
        httpPort = http.getAddress().getPort();
        http.createContext("/Servers/GetServers.aspx", this::getServers);
        http.createContext("/Servers/Acra.aspx", ex -> { ex.getRequestBody().readAllBytes(); reply(ex, 200, "text/plain", new byte[0]); });
        http.createContext("/marketdata/active/", this::marketData);
        http.setExecutor(Executors.newCachedThreadPool(daemon("t4sim-http")));
        http.start();
        for (boolean chart : new boolean[]{false, true}) {
            SSLServerSocket ss = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), chart ? chartPort : eqPort), 50);
            if (chart) chartPort = ss.getLocalPort(); else eqPort = ss.getLocalPort();
            int port = ss.getLocalPort();
            listeners.add(ss);
            Thread t = new Thread(() -> accept(ss, chart), "t4sim-accept-" + port);
            t.setDaemon(true); t.start();
        }
        timer = Executors.newScheduledThreadPool(1, daemon("t4sim-timer"));
        timer.scheduleAtFixedRate(() -> { try { sim.tick(); } catch (RuntimeException e) { e.printStackTrace(); } }, 1, 1, TimeUnit.SECONDS);
        timer.scheduleAtFixedRate(() -> { for (Session s : sessions) s.heartbeat(); }, 10, 10, TimeUnit.SECONDS);
        return this;
    }

    /**
     * For tests: a server on the default ports the app's settings name, started once they are free
     * (another run on this machine may hold them; waits up to 2 minutes). Close it after the test.
     */
    public static T4ReplacementServer startWhenFree() throws Exception {
        for (int attempt = 1; ; attempt++) {
            T4ReplacementServer s = new T4ReplacementServer();
            try { return s.start(); } catch (java.net.BindException e) {
                s.close();
                if (attempt == 60) throw e;
                Thread.sleep(2000);
            }
        }
    }

    // ------------------------------------------------------------------ scenario hooks (for tests of the app)
    private volatile String outage;

    /** While set, GetServers answers every firm with this apimsg page (null ends the outage). */
    public void setOutage(String message) { outage = message; }

    /** MsgNotification (the mirror of its parse) to every logged-in execute-and-quote connection. */
    public void broadcast(String text, boolean important) {
        byte[] body = new W().s("").s("").s(text).b(important).s("").s("").s(java.util.UUID.randomUUID().toString()).bytes();
        for (Session s : sessions) if (!s.chart && s.isLoggedIn()) s.send(com.mitetia.messages.MessageType.Notification, body);
    }

    /** MsgAccountNotify to the connections subscribed to the account. */
    public void notifyAccount(String accountId, String text, boolean important) {
        byte[] body = new W().s(accountId).s(text).b(false).b(important).bytes();
        for (Session s : sessions) if (s.accountSubs.contains(accountId)) s.send(com.mitetia.messages.MessageType.AccountNotify, body);
    }

    /** MsgDisconnecting to every connection, which then closes (the app reconnects and logs in again). */
    public void disconnectAll() {
        for (Session s : sessions) { s.send(new com.mitetia.messages.MsgDisconnecting()); s.closeAfterSend(); }
    }

    /** The connections open now stop sending (no heartbeats either) but stay open, so the app finds them idle and reconnects; new connections are served as usual. */
    public void silence() { for (Session s : sessions) s.silent = true; }

    /** The user settings the app last saved for the user ("" before the first save). */
    public String savedSettings(String firm, String user) {
        synchronized (sim) { return sim.findUser(firm, user).settings; }
    }

    @Override public void close() {
        if (timer != null) timer.shutdownNow();
        if (http != null) http.stop(0);
        for (SSLServerSocket ss : listeners) try { ss.close(); } catch (IOException ignored) { }
        for (Session s : sessions) s.close();
    }

    static java.util.concurrent.ThreadFactory daemon(String name) {
        return r -> { Thread t = new Thread(r, name); t.setDaemon(true); return t; };
    }

    private void accept(SSLServerSocket ss, boolean chart) {
        while (!ss.isClosed()) {
            try {
                Socket s = ss.accept();
                Session session = new Session(this, s, chart);
                sessions.add(session);
                session.start();
            } catch (IOException e) {
                if (!ss.isClosed()) System.err.println("t4sim: accept failed: " + e);
            }
        }
    }

    // ------------------------------------------------------------------ TLS
    /** The server's key (made once by the JDK's keytool, with a trust store holding its certificate). */
    private SSLContext tlsContext() throws Exception {
        Path ks = dir.resolve("server.p12"), ts = dir.resolve("truststore.p12"), crt = dir.resolve("server.crt");
        try (java.nio.channels.FileChannel lock = java.nio.channels.FileChannel.open(dir.resolve("lock"),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.WRITE); java.nio.channels.FileLock l = lock.lock()) {
        if (!Files.exists(ks) || !Files.exists(ts)) {
            Files.deleteIfExists(ks); Files.deleteIfExists(ts);
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            run(keytool, "-genkeypair", "-alias", "t4sim", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + HOST, "-ext", "SAN=dns:" + HOST + ",dns:localhost,ip:127.0.0.1",
                    "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            run(keytool, "-exportcert", "-rfc", "-alias", "t4sim", "-keystore", ks.toString(), "-storepass", STORE_PASSWORD, "-file", crt.toString());
            run(keytool, "-importcert", "-noprompt", "-alias", "t4sim", "-file", crt.toString(), "-storetype", "PKCS12",
                    "-keystore", ts.toString(), "-storepass", STORE_PASSWORD);
        }
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(ks)) { store.load(in, STORE_PASSWORD.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void run(String... cmd) throws IOException, InterruptedException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
    }

    // ------------------------------------------------------------------ HTTP
    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(kv.substring(0, i).toLowerCase(), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    static String xml(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;"); }

    /** The connection list: one execute-and-quote and one chart-data connection, and the user's sign-in methods on this device. */
    private void getServers(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String firm = q.getOrDefault("firm", "");
        String body;
        synchronized (sim) {
            if (outage != null) {
                body = "<html><body><p id=\"apimsg\">" + xml(outage) + "</p></body></html>";
            } else if (!sim.firmExists(firm)) {
                body = "<html><body><p id=\"apimsg\">Firm '" + xml(firm) + "' is not known to this server.</p></body></html>";
            } else {
                Sim.User u = sim.findUser(firm, q.getOrDefault("user", ""));
                int ssi = 0;
                String dev = q.getOrDefault("dev", "");
                if (dev.equals("null")) dev = "";    // a device with no ID yet: the app formats it as "null" here and writes it as "" in its messages
                if (u != null) ssi = (u.pin != null ? 1 : 0) | (u.bioKeys.containsKey(dev) ? 2 : 0);
                body = "<T4API URL=\"http://localhost:" + httpPort + "\" SSI=\"" + ssi + "\">"
                        + "<Connections><Primary HostAddress=\"" + HOST + ":" + eqPort + "\" Type=\"SSL\" Timer=\"30000\" MaxPendingHeartbeats=\"3\"/></Connections>"
                        + "<ChartDataConnections><Chart1 HostAddress=\"" + HOST + ":" + chartPort + "\" Type=\"SSL\"/></ChartDataConnections>"
                        + "<Support><en-US>" + xml(sim.firmName(firm)) + " support: simulation only</en-US></Support></T4API>";
            }
        }
        reply(ex, 200, "text/xml; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private void marketData(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/marketdata/active/".length());
        try {
            if (path.equals("updatetimes.zip")) {
                StringBuilder sb = new StringBuilder("<UpdateTimes>");
                String u = sim.createTime.toString("yyyy-MM-dd HH:mm:ss");
                for (Sim.ExchangeDef e : sim.data.exchanges) for (Sim.ContractDef c : e.contracts)
                    sb.append("<c e=\"").append(xml(e.id)).append("\" c=\"").append(xml(c.id)).append("\" u=\"").append(u).append("\"/>");
                reply(ex, 200, "application/zip", zip("updatetimes.xml", sb.append("</UpdateTimes>").toString().getBytes(StandardCharsets.UTF_8)));
                return;
            }
            String[] parts = path.split("/");
            if (parts.length == 2 && parts[1].endsWith("v2.zip")) {
                String exchangeId = parts[0], contractId = fromSafe(parts[1].substring(0, parts[1].length() - 6));
                byte[] z = cacheZip(exchangeId, contractId);
                if (z != null) { reply(ex, 200, "application/zip", z); return; }
            }
            reply(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The file-name form of a contract ID, as api/Contract.contractIDToSafe makes it. */
    static final String[][] SAFE = {{" ", "_SPACE_"}, {":", "_COLON_"}, {"-", "_HYPHEN_"}, {"=", "_EQUALS_"}, {"/", "_FSLASH_"}, {"\\", "_BSLASH_"}};
    static String toSafe(String id) { for (String[] r : SAFE) id = id.replace(r[0], r[1]); return id; }
    static String fromSafe(String s) { for (String[] r : SAFE) s = s.replace(r[1], r[0]); return s; }

    static byte[] zip(String name, byte[] content) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(b)) { z.putNextEntry(new ZipEntry(name)); z.write(content); z.closeEntry(); }
        return b.toByteArray();
    }

    /** The contract's market cache: a SQLite file with the Market, LegMarket and Properties tables api/MarketCacheFile reads. */
    synchronized byte[] cacheZip(String exchangeId, String contractId) throws Exception {
        String key = exchangeId + "/" + contractId;
        if (cacheZips.containsKey(key)) return cacheZips.get(key);
        List<Market> list = sim.marketsByContract.get(key);
        if (list == null) return null;
        Path db = dir.resolve(exchangeId + "-" + toSafe(contractId) + "v2.db");
        Files.deleteIfExists(db);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            try (Statement s = c.createStatement()) {
                s.execute("CREATE TABLE Market(ExchangeID TEXT, ContractID TEXT, MarketID TEXT, Description TEXT, ExpiryDate INT, ContractType INT,"
                        + " StrategyType INT, MsgVer INT, MsgBytes BLOB, SortIDX INT, LastTradingDate TEXT)");
                s.execute("CREATE TABLE LegMarket(MarketID TEXT, MsgVer INT, MsgBytes BLOB)");
                s.execute("CREATE TABLE Properties(Name TEXT PRIMARY KEY, Value TEXT)");
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO Market VALUES(?,?,?,?,?,?,?,?,?,?,?)")) {
                for (Market m : list) {
                    p.setString(1, exchangeId); p.setString(2, contractId); p.setString(3, m.marketId); p.setString(4, m.description);
                    p.setInt(5, m.expiry); p.setInt(6, FUTURE); p.setInt(7, strategyType(m)); p.setInt(8, 1);
                    p.setBytes(9, marketBytes(m)); p.setInt(10, m.sortIdx); p.setString(11, m.lastTradingDate.toString("yyyy-MM-dd"));
                    p.executeUpdate();
                }
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO LegMarket VALUES(?,?,?)")) {
                for (Market m : list) if (!m.isSpread()) { p.setString(1, m.marketId); p.setInt(2, 1); p.setBytes(3, legBytes(m)); p.executeUpdate(); }
            }
            try (PreparedStatement p = c.prepareStatement("INSERT INTO Properties VALUES(?,?)")) {
                String[][] props = {{"CreateDateTime", NDateTime.now().toString("yyyy-MM-dd HH:mm:ss.SSS")}, {"ExchangeID", exchangeId}, {"ContractID", contractId}};
                for (String[] kv : props) { p.setString(1, kv[0]); p.setString(2, kv[1]); p.executeUpdate(); }
            }
        }
        byte[] z = zip(db.getFileName().toString(), Files.readAllBytes(db));
        cacheZips.put(key, z);
        return z;
    }

    static final int FUTURE = 5, RT_CALENDAR_SPREAD = 2, ORDER_TYPES = 1 | 2 | 4 | 8 | 32 | 256 | 512 | 8192;
    // ContractType.Future, StrategyType.RTCalendarSpread, Market|Limit|StopMarket|StopLimit|ImmediateAndCancel|StopSameLimit|GoodTillCancelled|MaxShow
    static final int CALENDAR_SPREAD = 1, RFQ = 131072;   // StrategyType.CalendarSpread (user-defined), OrderType.RFQ

    static int strategyType(Market m) { return !m.isSpread() ? 0 : m.userDefined ? CALENDAR_SPREAD : RT_CALENDAR_SPREAD; }

    /** An exchange that allows user-defined spreads takes requests for quotes (RFQ) too. */
    static int orderTypes(Market m) { return ORDER_TYPES | (m.c.exchange.uds ? RFQ : 0); }

    /** Market.MsgBytes, in the order api/ClientMarketBuilder reads it. */
    static byte[] marketBytes(Market m) {
        W w = new W().dt(m.lastTradingDate.getTicks()).i7(m.c.num).i7(m.c.den).s("").s("").d(m.c.tickValue).i7(orderTypes(m)).i7(1)
                .s("").s("").i7(m.c.decimals).i7(m.c.decimals).pn7(null).pn7(null).s("");
        if (!m.isSpread()) return w.i7(0).bytes();
        return w.i7(2).i7(1).s(m.leg1.marketId).i7(1).s("1").s("").i7(0).i7(1).s(m.leg2.marketId).i7(-1).s("-1").s("").i7(0).bytes();
    }

    /** LegMarket.MsgBytes, in the order api/LegMarket.create reads it. */
    static byte[] legBytes(Market m) {
        return new W().s(m.exchangeId()).s(m.c.id).b(false).s(m.c.exchange.description).s(m.c.description).i7(m.expiry).s("")
                .i7(FUTURE).i7(0).i7(m.c.num).i7(m.c.den).s("").s("").d(m.c.tickValue).i7(m.c.decimals).i7(m.c.decimals).s("")
                .pn7(null).pn7(null).s("").bytes();
    }

    // ------------------------------------------------------------------ stand-alone
    public static void main(String[] args) throws Exception {
        if (args.length > 0) System.setProperty("t4sim.data", args[0]);
        T4ReplacementServer s = new T4ReplacementServer().start();
        System.out.println("T4 replacement server: http://localhost:" + s.httpPort + ", TLS " + HOST + ":" + s.eqPort + " (execute and quote), "
                + HOST + ":" + s.chartPort + " (chart data)");
        System.out.println("Client JVM flags: -Djdk.net.hosts.file=" + Path.of("stubs/server/hosts").toAbsolutePath() + " -Djavax.net.ssl.trustStore="
                + s.dir.resolve("truststore.p12") + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
        Runtime.getRuntime().addShutdownHook(new Thread(s::close));
        Thread.currentThread().join();
    }
}
