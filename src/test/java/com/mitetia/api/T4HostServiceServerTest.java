/*
 * Drives a real T4HostService against the replacement server, which is started once for the whole
 * class, through login, market depth, order, trade and chart requests. Every message the service
 * publishes goes into the received queue. next() drains that queue until a message of the wanted
 * type passes a predicate, and await() polls a getter until it returns non-null. Both idle
 * Robolectric's main looper so that work posted there runs during the wait. login() runs before
 * each test and returns only after the login response and the account snapshot have arrived.
 */
package com.mitetia.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.mitetia.application.chart.SessionTimeRange;
import com.mitetia.connection.ServerType;
import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.ChartDataRequestApplication;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.DepthLevels;
import com.mitetia.definitions.LoginResult;
import com.mitetia.definitions.OrderChange;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.SimpleSignInMethod;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.chartdata.ChartDataType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.messages.Message;
import com.mitetia.messages.MsgAccountSnapshot;
import com.mitetia.messages.MsgChartDataBatch;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.messages.MsgMarketDepthD;
import com.mitetia.messages.MsgMarketDepthTradeD;
import com.mitetia.messages.MsgOrderUpdateBaseD;
import com.mitetia.messages.MsgOrderUpdateMultiD;
import com.mitetia.stubs.server.T4ReplacementServer;
import com.mitetia.util.Range;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * The app's T4HostService against the replacement trading server (stubs/server). The client JVM
 * needs -Djdk.net.hosts.file=stubs/server/hosts (the server's "t4test" host name), otherwise these
 * tests are skipped; the trust store is the one the server writes.
 */
@RunWith(RobolectricTestRunner.class)
public class T4HostServiceServerTest {
    /**
     * Shared by all tests; it stays null when the hosts file property is absent, and then login()
     * skips every test.
     */
    static T4ReplacementServer server;
    T4HostService service;
    final LinkedBlockingQueue<Message> received = new LinkedBlockingQueue<>();

    @BeforeClass public static void startServer() throws Exception {
        // Without the hosts file the server's host name cannot resolve, so no server is started.
        if (System.getProperty("jdk.net.hosts.file") == null) return;
        server = T4ReplacementServer.startWhenFree();
        // A trust store given on the command line wins; otherwise the one the server wrote is
        // used, so its certificate is accepted.
        if (System.getProperty("javax.net.ssl.trustStore") == null) {
            System.setProperty("javax.net.ssl.trustStore", server.dir.resolve("truststore.p12").toString());
            System.setProperty("javax.net.ssl.trustStorePassword", T4ReplacementServer.STORE_PASSWORD);
        }
    }

    @AfterClass public static void stopServer() { if (server != null) server.close(); }

    @Before public void login() throws Exception {
        // A failed assumption reports the test as skipped, not failed.
        assumeTrue("needs -Djdk.net.hosts.file=stubs/server/hosts", server != null);
        service = new T4HostService();
        service.initialize();
        // Registered before start, so the login response cannot be published before anything
        // listens.
        service.registerMessageHandler(received::add);
        service.start(new UserLogin(ServerType.Simulator, "SIMFIRM", "trader1", SimpleSignInMethod.None, "pass1", ""));
        service.beginConnect();
        // The always-true predicate takes the first response of this type; other messages polled
        // before it are dropped.
        assertEquals(LoginResult.Success, next(MsgLoginResponse2.class, m -> true).Result);
        // Waiting for the snapshot means every test begins with the accounts already loaded.
        next(MsgAccountSnapshot.class, m -> true);
    }

    /**
     * service is still null when login() was skipped by the assumption.
     */
    @After public void logout() { if (service != null) service.destroy(); }

    /** Waits up to 30 s for a published message of the type that passes the test, running the main looper meanwhile. */
    @SuppressWarnings("unchecked")
    <T extends Message> T next(Class<T> type, Predicate<T> test) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            // poll returns null after 50 ms with nothing queued; isInstance(null) is false, so the
            // loop just continues.
            Message m = received.poll(50, TimeUnit.MILLISECONDS);
            // A message that fails the type or the predicate is consumed and lost, so a later
            // next() cannot see it.
            if (type.isInstance(m) && test.test((T) m)) return (T) m;
            // Runs the tasks the service posted to the main looper; without this, work scheduled
            // there would not run during the wait.
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("no " + type.getSimpleName() + " within 30 s");
    }

    <T> T await(Supplier<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            T v = value.get();
            if (v != null) return v;
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("timed out");
    }

    Market market(String exchangeID, String contractID) throws InterruptedException {
        MarketData md = service.getMarketData();
        // The contract must be known before its first market is looked up, so the two are awaited
        // in turn.
        await(() -> md.getContract(exchangeID, contractID));
        return await(() -> md.getFirstMarket(exchangeID, contractID));
    }

    @Test public void loginLoadsTheUsersAccounts() throws Exception {
        assertEquals(2, service.getAccountData().getAccountCount());
        assertTrue(service.getAccountData().areAccountsLoaded());
    }

    @Test public void aSubscribedMarketGetsDepth() throws Exception {
        Market m = market("CME_C", "ZC");
        service.getMarketData().subscribeForMarketDepth(m, DepthBuffer.Smart, DepthLevels.Normal);
        // Matching on MarketID ignores depth messages for other markets.
        next(MsgMarketDepthD.class, d -> d.MarketID.equals(m.getMarketID()));
        assertNotNull(await(() -> {
            PriceVolume bid = service.getMarketData().getMarketDataSnapshot(m.getMarketID()).BestBid();
            // An empty best bid maps to null, which keeps await polling until a bid has been
            // applied.
            return bid.isEmpty() ? null : bid.Price;
        }));
    }

    @Test public void aMarketOrderFillsAndOpensAPosition() throws Exception {
        Market m = market("CME_NY", "CL");
        service.getMarketData().subscribeForMarketDepth(m, DepthBuffer.Smart, DepthLevels.Normal);
        next(MsgMarketDepthD.class, d -> d.MarketID.equals(m.getMarketID()));
        String account = service.getAccountData().getActiveAccountID();
        service.getAccountData().submitNewOrder(new OrderSubmitAction(account, m, BuySell.Buy, PriceType.Market, TimeType.Normal, 2, 0, null, null, null));
        // The multi-update message bundles several order updates; any one of them reporting
        // TradeCompleted counts as the fill.
        next(MsgOrderUpdateMultiD.class, u -> u.Messages.stream().anyMatch((MsgOrderUpdateBaseD o) -> o.Change == OrderChange.TradeCompleted));
        assertEquals(2, (int) await(() -> {
            com.mitetia.api.accounts.Position p = service.getAccountData().getPosition(account, m.getMarketID());
            // The position may lag behind the fill update, so null keeps polling until buys minus
            // sells reaches 2.
            return p != null && p.getPositionUpdate().Buys - p.getPositionUpdate().Sells == 2 ? 2 : null;
        }));
    }

    /** Two trades at one price, each read from the wire into its own Price, add up in the last trade's total volume. */
    @Test public void tradesAtOnePriceAddUpTheirVolume() throws Exception {
        Market m = market("CME_C", "ZC");
        service.getMarketData().subscribeForMarketDepth(m, DepthBuffer.Smart, DepthLevels.Normal);
        next(MsgMarketDepthD.class, d -> d.MarketID.equals(m.getMarketID()));
        // Volumes 1 and then 2, so the expected total is 1 + 2 = 3.
        for (int volume = 1; volume <= 2; volume++) {
            MsgMarketDepthTradeD trade = new MsgMarketDepthTradeD();
            trade.MarketID = m.getMarketID();
            trade.Time = NDateTime.now();
            // Each trade gets a new BigDecimal and a new Price, so the two prices are equal only
            // by value, not by reference.
            trade.LastTradePrice = new Price(new BigDecimal("450.25"));
            trade.LastTradeVolume = volume;
            trade.TotalTradedVolume = 1000000 + volume;   // past the server's own trades, which are then left out
            // Fed straight into onMessage instead of arriving over the connection.
            service.onMessage(trade);
        }
        assertEquals(3, (int) service.getMarketData().getMarketDataSnapshot(m.getMarketID()).LastTradeTotalVolume());
    }

    @Test public void aChartRequestReturnsMinuteBars() throws Exception {
        Market m = market("CME_E", "YM");
        NDateTime today = NDateTime.today();
        // Minute bars from five days back up to today, with an empty session time range.
        service.getMarketData().requestChartDataBatch("CME_E", "YM", m.getMarketID(), ChartDataType.Minute,
                Range.of(today.AddDays(-5), today), SessionTimeRange.Empty, ChartDataRequestApplication.Chart);
        // The first batch is taken whatever its market, so the MarketID check below confirms it
        // answers this request.
        MsgChartDataBatch batch = next(MsgChartDataBatch.class, b -> true);
        assertEquals(m.getMarketID(), batch.MarketID);
        assertFalse(batch.BatchData.isEmpty());
    }
}
