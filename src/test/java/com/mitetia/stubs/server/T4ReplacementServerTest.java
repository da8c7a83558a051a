/*
 * Drives T4ReplacementServer over TLS using the app's own message classes. One server is started
 * for the whole class, and the client's SSLContext trusts only the truststore that the server
 * writes into its directory. Because the server outlives each test, state kept per user, such as
 * failed-login counts, carries over between tests. Client frames each outgoing message, decodes
 * incoming frames, and flattens arrays and compressed wrappers into a queue that next() searches
 * by type.
 */
package com.mitetia.stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.mitetia.datetime.NDateTime;
import com.mitetia.definitions.AccountBuffer;
import com.mitetia.definitions.AccountCode;
import com.mitetia.definitions.ActivationType;
import com.mitetia.definitions.BillingFee;
import com.mitetia.definitions.CTI;
import com.mitetia.definitions.OpenClose;
import com.mitetia.definitions.Origin;
import com.mitetia.definitions.PrimaryUserType;
import com.mitetia.definitions.TimeType;
import com.mitetia.definitions.TwoFactorTokenRequestType;
import com.mitetia.definitions.BuySell;
import com.mitetia.definitions.ChartDataRequestApplication;
import com.mitetia.definitions.DepthBuffer;
import com.mitetia.definitions.LoginResult;
import com.mitetia.definitions.OrderChange;
import com.mitetia.definitions.OrderStatus;
import com.mitetia.definitions.PriceType;
import com.mitetia.definitions.chartdata.ChartDataChange;
import com.mitetia.definitions.chartdata.ChartDataStreamReader;
import com.mitetia.definitions.chartdata.ChartDataType;
import com.mitetia.definitions.priceconversion.Price;
import com.mitetia.messages.Message;
import com.mitetia.messages.MessageArray;
import com.mitetia.messages.Msg2FactorAuthentication;
import com.mitetia.messages.MsgAccountPosition2;
import com.mitetia.messages.MsgAccountSnapshot;
import com.mitetia.messages.MsgAccountSubscribe;
import com.mitetia.messages.MsgAccountUpdate2;
import com.mitetia.messages.MsgChartDataBatch;
import com.mitetia.messages.MsgChartDataBatchRequest;
import com.mitetia.messages.MsgCompressed;
import com.mitetia.messages.MsgLogin;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.messages.MsgMarketDepthSubscribe;
import com.mitetia.messages.MsgMarketDepthTradeD;
import com.mitetia.messages.MsgMarketDetails;
import com.mitetia.messages.MsgMarketSnapshotD;
import com.mitetia.messages.MsgOrderSubmission2;
import com.mitetia.messages.MsgOrderUpdateBaseD;
import com.mitetia.messages.MsgOrderUpdateMultiD;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The replacement server spoken to with the app's own message classes over its TLS sockets
 * (T4HostService does not compile yet; T4HostServiceServerTest is the path through the app).
 */
public class T4ReplacementServerTest {
    /**
     * Shared by every test and closed once in stop().
     */
    static T4ReplacementServer server;
    static SSLContext tls;

    @BeforeClass public static void start() throws Exception {
        // start() returns the server itself, so construction and startup chain into the field.
        server = new T4ReplacementServer(0, 0, 0).start();
        KeyStore ts = KeyStore.getInstance("PKCS12");
        // The store is opened with the server's own store password, and try-with-resources closes
        // the file after loading.
        try (InputStream in = Files.newInputStream(server.dir.resolve("truststore.p12"))) { ts.load(in, T4ReplacementServer.STORE_PASSWORD.toCharArray()); }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ts);
        tls = SSLContext.getInstance("TLS");
        // Null key managers mean the client presents no certificate, and the trust managers accept
        // only the server's store.
        tls.init(null, tmf.getTrustManagers(), null);
    }

    @AfterClass public static void stop() { server.close(); }

    /** A bare client: the app's framing (seq, type, version, length, body, checksum) around the app's messages. */
    static final class Client implements AutoCloseable {
        /**
         * seq numbers outgoing frames from 0; queued holds decoded messages that next() has not
         * yet handed out.
         */
        final Socket socket; final DataOutputStream out; final InputStream in; int seq; final Deque<Message> queued = new ArrayDeque<>();
        Client(int port) throws Exception {
            socket = tls.getSocketFactory().createSocket("127.0.0.1", port);
            // A 15-second read timeout makes a missing reply fail the test instead of hanging it.
            socket.setSoTimeout(15000);
            out = new DataOutputStream(socket.getOutputStream()); in = socket.getInputStream();
        }
        /**
         * Frame layout: sequence int, type, version, body length, body, and a checksum int always
         * written as 0; flush pushes it through the buffered stream at once.
         */
        void send(Message m) throws Exception {
            byte[] body = m.getBytes();
            Message.writeInteger(out, seq++); Message.writeShort(out, (short) m.getMessageType().getValue());
            Message.writeShort(out, m.getMessageType().getVersion()); Message.writeInteger(out, body.length); out.write(body);
            Message.writeInteger(out, 0); out.flush();
        }
        /**
         * Recurses through arrays and compressed wrappers, and drops the null that getMessage
         * returns for a skipped frame.
         */
        private void unwrap(Message m) {
            if (m instanceof MessageArray) for (Message x : ((MessageArray) m).getMessages()) unwrap(x);
            else if (m instanceof MsgCompressed) unwrap(((MsgCompressed) m).PackedMessage);
            else if (m != null) queued.add(m);
        }
        /**
         * Messages of other types polled before the match are discarded, so a test that needs two
         * types must ask for them in the order they arrive.
         */
        @SuppressWarnings("unchecked") <T extends Message> T next(Class<T> type) throws Exception {
            while (true) {
                while (!queued.isEmpty()) { Message m = queued.poll(); if (type.isInstance(m)) return (T) m; }
                // The leading sequence int and the trailing checksum int of each incoming frame
                // are read and ignored.
                Message.readInteger(in); Message m = Message.getMessage(in); Message.readInteger(in);
                unwrap(m);
            }
        }
        /**
         * Uses SIMFIRM and the Android API system; anything received before the login response is
         * dropped by next().
         */
        MsgLoginResponse2 login(String user, String password) throws Exception {
            MsgLogin l = new MsgLogin();
            l.Firm = "SIMFIRM"; l.UserName = user; l.Password = password; l.AppName = "T4Android"; l.APISystem = MsgLogin.APISYSTEM_ANDROID; l.MACAddress = "dev1";
            send(l);
            return next(MsgLoginResponse2.class);
        }
        @Override public void close() throws Exception { socket.close(); }
    }

    /** A market buy, filled in as api/OrderSubmit fills it. */
    static MsgOrderSubmission2 marketOrder(String account, String exchange, String market, int volume) {
        MsgOrderSubmission2 sub = new MsgOrderSubmission2();
        sub.AccountID = account; sub.ExchangeID = exchange; sub.MarketID = market; sub.Time = NDateTime.now(); sub.TradeDate = NDateTime.today();
        sub.CTI = CTI.None; sub.Origin = Origin.Undefined; sub.AccountCode = AccountCode.Undefined; sub.BillingFee = BillingFee.Undefined;
        sub.PrimaryUser = PrimaryUserType.Primary;
        MsgOrderSubmission2.Order o = new MsgOrderSubmission2.Order();
        // A fresh upper-case UUID gives each order a distinct id.
        o.UniqueID = UUID.randomUUID().toString().toUpperCase(); o.BuySell = BuySell.Buy; o.PriceType = PriceType.Market; o.Volume = volume;
        o.TimeType = TimeType.Normal; o.OpenClose = OpenClose.Undefined; o.ActivationType = ActivationType.Immediate;
        sub.Orders.add(o);
        return sub;
    }

    @Test public void loginSubscribeAndAMarketOrderFills() throws Exception {
        try (Client c = new Client(server.eqPort)) {
            MsgLoginResponse2 r = c.login("trader1", "pass1");
            assertEquals(LoginResult.Success, r.Result);
            // The response lists one exchange for each exchange in the simulator's data.
            assertEquals(server.sim.data.exchanges.size(), r.Exchanges.size());
            assertEquals(2, r.Accounts.size());

            MsgAccountSubscribe as = new MsgAccountSubscribe();
            as.Subscribe = AccountBuffer.Buffered; as.Accounts.add(new MsgAccountSubscribe.Account("A1", 0));
            c.send(as);
            // The snapshot carries the account details first, then an account update.
            MsgAccountSnapshot snap = c.next(MsgAccountSnapshot.class);
            assertEquals("A1", snap.AccountID);
            assertTrue(snap.Messages.get(0) instanceof com.mitetia.messages.MsgAccountDetails2);
            assertTrue(snap.Messages.get(1) instanceof MsgAccountUpdate2);

            MsgMarketDepthSubscribe ms = new MsgMarketDepthSubscribe();
            // Uses the first market the simulator lists for the ZC contract.
            ms.ExchangeID = "CME_C"; ms.ContractID = "ZC"; ms.MarketID = server.sim.marketsByContract.get("CME_C/ZC").get(0).marketId;
            ms.SubscriptionDepthBuffer = DepthBuffer.Smart;
            c.send(ms);
            MsgMarketDetails details = c.next(MsgMarketDetails.class);
            assertEquals(ms.MarketID, details.MarketID);
            // compareTo compares the decimal values, so a difference in scale does not matter.
            assertEquals(new Price(new java.math.BigDecimal("0.25")).getDecimalValue().compareTo(details.MinPriceIncrement.getDecimalValue()), 0);
            MsgMarketSnapshotD md = c.next(MsgMarketSnapshotD.class);
            assertEquals(4, md.Messages.size());
            c.next(MsgMarketDepthTradeD.class);            // the price walk trades within seconds

            c.send(marketOrder("A1", "CME_C", ms.MarketID, 3));
            List<MsgOrderUpdateBaseD> updates = new ArrayList<>();
            // Updates can arrive spread over several multi messages, so collecting goes on until
            // the last one seen is Finished.
            while (updates.isEmpty() || updates.get(updates.size() - 1).Status != OrderStatus.Finished)
                updates.addAll(c.next(MsgOrderUpdateMultiD.class).Messages);
            assertEquals(OrderChange.SubmissionRiskSuccess, updates.get(0).Change);
            assertEquals(OrderChange.SubmissionSuccess, updates.get(1).Change);
            assertEquals(OrderChange.TradeCompleted, updates.get(updates.size() - 1).Change);
            // Since next() drops other types, this works only if the position comes before the
            // account update awaited next.
            MsgAccountPosition2 pos = c.next(MsgAccountPosition2.class);
            assertEquals(ms.MarketID, pos.MarketID);
            assertNotNull(pos.AverageOpenPrice);
            c.next(MsgAccountUpdate2.class);
        }
    }

    @Test public void overTheClipSizeIsRejected() throws Exception {
        try (Client c = new Client(server.eqPort)) {
            assertEquals(LoginResult.Success, c.login("trader1", "pass1").Result);
            // 11 contracts are over the clip size for this account, so the very first update is a
            // rejection.
            c.send(marketOrder("A2", "CME_E", server.sim.marketsByContract.get("CME_E/YM").get(0).marketId, 11));
            MsgOrderUpdateBaseD u = c.next(MsgOrderUpdateMultiD.class).Messages.get(0);
            assertEquals(OrderStatus.Rejected, u.Status);
            assertTrue(u.StatusDetail.contains("clip"));
        }
    }

    @Test public void wrongPasswordsLockTheUserOutAndAnExpiredPasswordNeedsANewOne() throws Exception {
        // The first two wrong passwords answer Failed; the third attempt below returns LockedOut.
        for (int k = 0; k < 2; k++) try (Client c = new Client(server.eqPort)) { assertEquals(LoginResult.Failed, c.login("pinuser", "bad").Result); }
        try (Client c = new Client(server.eqPort)) { assertEquals(LoginResult.LockedOut, c.login("pinuser", "bad").Result); }
        // Once locked out, even the correct password is refused.
        try (Client c = new Client(server.eqPort)) { assertEquals(LoginResult.LockedOut, c.login("pinuser", "pass3").Result); }
        // The old password alone is answered with PasswordExpired.
        try (Client c = new Client(server.eqPort)) { assertEquals(LoginResult.PasswordExpired, c.login("expired", "old1").Result); }
        try (Client c = new Client(server.eqPort)) {
            MsgLogin l = new MsgLogin();
            // Sending NewPassword together with the old password completes the login.
            l.Firm = "SIMFIRM"; l.UserName = "expired"; l.Password = "old1"; l.NewPassword = "new1";
            c.send(l);
            assertEquals(LoginResult.Success, c.next(MsgLoginResponse2.class).Result);
        }
    }

    @Test public void aTwoFactorUserNeedsTheRightCode() throws Exception {
        try (Client c = new Client(server.eqPort)) {
            MsgLogin l = new MsgLogin();
            l.Firm = "SIMFIRM"; l.UserName = "trader2fa"; l.Password = "pass2"; l.MACAddress = "dev2";
            c.send(l);
            // After the password is accepted, the server asks for a code instead of sending a
            // login response.
            Msg2FactorAuthentication f = c.next(Msg2FactorAuthentication.class);
            f.AuthorizationToken = "000000";
            c.send(f);
            // A wrong code brings another Msg2FactorAuthentication marked InvalidToken, and the
            // same message object is then re-sent with the code the server accepts.
            assertEquals(TwoFactorTokenRequestType.InvalidToken, c.next(Msg2FactorAuthentication.class).RequestType);
            f.AuthorizationToken = "123456";
            c.send(f);
            assertEquals(LoginResult.Success, c.next(MsgLoginResponse2.class).Result);
        }
    }

    @Test public void chartBarsAndTicksComeFromTheTradeHistory() throws Exception {
        // Chart requests go to the separate chart port.
        try (Client c = new Client(server.chartPort)) {
            assertEquals(LoginResult.Success, c.login("trader1", "pass1").Result);
            Sim.Market m = server.sim.marketsByContract.get("CME_NY/CL").get(0);
            // Sim.tradeDate maps the current tick count to today's trade date in ticks.
            long today = Sim.tradeDate(NDateTime.now().getTicks());
            for (ChartDataType type : new ChartDataType[]{ChartDataType.Minute, ChartDataType.Tick}) {
                MsgChartDataBatchRequest q = new MsgChartDataBatchRequest();
                q.RequestID = UUID.randomUUID().toString(); q.ExchangeID = "CME_NY"; q.ContractID = "CL"; q.MarketID = m.marketId;
                // Requests the seven trade days before today, plus today.
                q.TradeDateStart = new NDateTime(today).AddDays(-7); q.TradeDateEnd = new NDateTime(today);
                q.SessionStartTime = NDateTime.MinValue; q.SessionEndTime = NDateTime.MinValue;
                q.DataType = type; q.RequestingApplication = ChartDataRequestApplication.Chart;
                c.send(q);
                MsgChartDataBatch b = c.next(MsgChartDataBatch.class);
                assertEquals(q.RequestID, b.RequestID);
                assertEquals(q.TradeDateStart, b.TradeDateStart);
                assertTrue(b.NoCache);
                assertFalse(b.BatchData.isEmpty());
                // The last entry is the latest trade date in the batch.
                MsgChartDataBatch.MarketData last = b.BatchData.get(b.BatchData.size() - 1);
                ChartDataStreamReader reader = new ChartDataStreamReader(new ByteArrayInputStream(last.BinData), last.TradeDate, m.marketId, type);
                int records = 0, volume = 0;
                while (reader.read()) {
                    // Tick data produces trade records and Minute data produces bar records, so
                    // both kinds are counted.
                    if (reader.getState().Change == ChartDataChange.Trade) { records++; volume += reader.getState().TradeVolume; }
                    if (reader.getState().Change == ChartDataChange.TradeBar) { records++; volume += reader.getState().BarVolume; }
                }
                assertTrue(records > 0);
                // The volumes decoded from the day's stream must add up to the TTV reported for
                // that day.
                assertEquals(last.TTV, volume);
            }
        }
    }
}
