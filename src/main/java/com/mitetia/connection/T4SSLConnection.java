/*
 * Runs a client connection over an SSL socket using three threads. connect() opens the socket,
 * optionally checks the host name, and starts a receiver thread and a sender thread. It then
 * blocks the caller in processRecvMessages, which hands decoded messages to the registered
 * ConnectionHandlers. The receiver reads framed messages, enforces the server's sequence numbers
 * and pushes them onto recvQueue. The sender writes framed messages from a one-slot queue and
 * emits a heartbeat after 30 seconds without a send. close() marks both workers as stopping, posts
 * SocketClosing signals to wake the blocked queues, closes the socket and notifies handlers.
 * mConnectionState is the shared flag that ends both the receiver loop and the dispatch loop.
 */
package com.mitetia.connection;

import com.mitetia.Log;
import com.mitetia.datetime.NDateTime;
import com.mitetia.datetime.NTimeSpan;
import com.mitetia.messages.Message;
import com.mitetia.messages.MessageArray;
import com.mitetia.messages.MessageType;
import com.mitetia.messages.MsgApplicationSignal;
import com.mitetia.messages.MsgCompressed;
import com.mitetia.messages.MsgHeartbeat;
import com.mitetia.messages.Util;
import com.mitetia.messages.application.SignalType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * T4 server connection class.
 */
public class T4SSLConnection implements Connection {
    private final static String TAG = "T4SSLConnection";
    /**
     * Only messages whose type is in this set are logged by logRecvMessage and logSendMessage, and
     * only in debug mode.
     */
    private static EnumSet<MessageType> sLogMessages = EnumSet.noneOf(MessageType.class);

    static {
        sLogMessages.add(MessageType.Login);
        sLogMessages.add(MessageType.TwoFactorAuthentication);
        sLogMessages.add(MessageType.LoginResponse2);

        sLogMessages.add(MessageType.ChangePassword);
        sLogMessages.add(MessageType.ChangePasswordResponse);
        sLogMessages.add(MessageType.ChangeSSI);
        sLogMessages.add(MessageType.ChangeSSIResponse);

        sLogMessages.add(MessageType.UserMessagingToken);

        sLogMessages.add(MessageType.OrderSubmission2);
        sLogMessages.add(MessageType.OrderRevision2);

        sLogMessages.add(MessageType.CreateUDS);
        sLogMessages.add(MessageType.CreateUDSResponse);

        sLogMessages.add(MessageType.MarketDepthSubscribe);
        sLogMessages.add(MessageType.MarketDetails);

        sLogMessages.add(MessageType.AccountDetails);
        sLogMessages.add(MessageType.AccountDetails2);
        sLogMessages.add(MessageType.AccountUpdate2);
        sLogMessages.add(MessageType.AccountPosition2);
        sLogMessages.add(MessageType.AccountDayChange);
        sLogMessages.add(MessageType.AccountNotify);
        sLogMessages.add(MessageType.AccountSnapshot);
        sLogMessages.add(MessageType.AccountSubscribe);

        sLogMessages.add(MessageType.ChartContractDataRequest);
        sLogMessages.add(MessageType.ChartContractData);
        sLogMessages.add(MessageType.ChartDataBatchRequest);
        sLogMessages.add(MessageType.ChartDataBatch);
        sLogMessages.add(MessageType.ChartAggregatedDataRequest);
        sLogMessages.add(MessageType.ChartAggregatedData);

        sLogMessages.add(MessageType.Heartbeat);
        sLogMessages.add(MessageType.HeartbeatResponse);
    }

    /**
     * Moves from Created to Connected in connect(), then to Disconnecting and Closed in close().
     * The receiver loop and processRecvMessages keep running only while it is Connected.
     */
    private ConnectionState mConnectionState = ConnectionState.Created;
    private ConnectionConfig mConnectionConfig = null;
    /**
     * Read only inside connect(), so it must be set before connecting to take effect.
     */
    private boolean mHostNameVerification = true;

    private SSLSocket mSocket = null;
    private MessageReceiver mRecv = null;
    private MessageSender mSend = null;
    /**
     * A copy-on-write list lets handlers be added or removed while the on* loops iterate on other
     * threads. Each loop walks a snapshot of the list.
     */
    private List<ConnectionHandler> mConnectionHandlers = new CopyOnWriteArrayList<ConnectionHandler>();

    // set by connect(), cleared by close().
    private boolean mShouldBeConnected = false;
    // offset in ticks from local clock to server clock.
    private long mServerTimeDiffTicks = 0;

    // queue for inbound decoded messages.
    private BlockingQueue<Message> recvQueue = new LinkedBlockingQueue<Message>();

    public T4SSLConnection(ConnectionConfig cfg) {
        mConnectionConfig = cfg;
    }

    /**
     * The contains check keeps a handler from being registered twice, which would make it receive
     * every event twice.
     */
    public void registerConnectionHandler(ConnectionHandler ch) {
        if (!mConnectionHandlers.contains(ch))
            mConnectionHandlers.add(ch);
    }

    public void unregisterConnectionHandler(ConnectionHandler ch) {
        if (mConnectionHandlers.contains(ch))
            mConnectionHandlers.remove(ch);
    }

    public void setEnableHostNameVerification(boolean enable) {
        mHostNameVerification = enable;
    }

    /**
     * Each handler's exception is caught and logged, so one failing handler neither skips the rest
     * nor escapes into the receive loop.
     */
    private void onConnected() {
        for (ConnectionHandler cb : mConnectionHandlers) {
            try {
                cb.connected(this);
            } catch (Exception ex) {
                Log.e(TAG, "onConnected(), Callback handler raised an unhandled exception.", ex);
            }
        }
    }

    private void onDisconnected(String reason) {
        for (ConnectionHandler cb : mConnectionHandlers) {
            try {
                cb.disconnected(this, reason);
            } catch (Exception ex) {
                Log.e(TAG, "onDisconnected(), Callback handler raised an unhandled exception.", ex);
            }
        }
    }

    private void onConnectFailed(String reason) {
        for (ConnectionHandler cb : mConnectionHandlers) {
            try {
                cb.connectFailed(this, reason);
            } catch (Exception ex) {
                Log.e(TAG, "onConnectFailed(), Callback handler raised an unhandled exception.", ex);
            }
        }
    }

    private void onMessage(Message msg) {
        for (ConnectionHandler cb : mConnectionHandlers) {
            try {
                cb.message(this, msg);
            } catch (Exception ex) {
                Log.e(TAG, "onMessage(), Callback handler raised an unhandled exception.", ex);
            }
        }
    }

    /**
     * Connect and drive the receive loop (blocking).
     */
    @Override
    public synchronized void connect() {
        // Set before the attempt and not reset on failure, so shouldBeConnected() stays true after
        // a failed connect until close() runs.
        mShouldBeConnected = true;
        Log.d(TAG, String.format("Establishing ssl connection to: %s", mConnectionConfig));

        try {
            javax.net.ssl.SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            mSocket = (SSLSocket) factory.createSocket(mConnectionConfig.getHostAddress(), mConnectionConfig.getPort());

            // SSLSocket.getSession() performs the handshake if it has not happened yet. A failed
            // handshake or a failed name check is an exception handled by the catch below.
            if (mHostNameVerification) {
                HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
                SSLSession session = mSocket.getSession();
                if (!hostnameVerifier.verify("mitetia.com", session)) {
                    throw new SSLHandshakeException("Expected t4login.com, found " + session.getPeerPrincipal());
                }
            }

            // Must be Connected before the receiver thread starts, because its loop exits at once
            // in any other state.
            mConnectionState = ConnectionState.Connected;
            Log.d(TAG, "SSL socket connection established.");

            mRecv = new MessageReceiver(mSocket.getInputStream());
            new Thread(mRecv).start();

            mSend = new MessageSender(this, mSocket.getOutputStream());
            new Thread(mSend).start();

            // mSend is already set here, so handlers may send from connected().
            // processRecvMessages then blocks this thread until the connection closes or a signal
            // arrives.
            onConnected();
            processRecvMessages();
        } catch (Exception ex) {
            // Because the dispatch loop runs inside this try, an exception thrown out of
            // processMessage after a successful connect is also reported through connectFailed.
            Log.e(TAG, "connect(), [" + mConnectionConfig.getName() + "/" + mConnectionConfig.getHostAddress() + "], Connect failed: " + ex);
            onConnectFailed("Unable to connect.");
        }
    }

    @Override
    public void close() {
        close("Connection closed by request.");
    }

    public void close(String reason) {
        // A null socket means connect never created one or a previous close finished. Repeated
        // calls return here without notifying handlers again.
        if (mSocket == null) return;
        mShouldBeConnected = false;
        Log.d(TAG, "close(), Closing SSL socket connection. Reason: " + reason);
        // Leaving Connected ends the receiver's loop and the dispatch loop's condition.
        mConnectionState = ConnectionState.Disconnecting;
        try {
            if (mSend != null) {
                mSend.setStopping();
                // The queued signal wakes the sender if it is waiting on its queue. A full one-slot
                // queue means it is not waiting (or has already ended), so the signal is dropped.
                mSend.queue.offer(new MsgApplicationSignal(SignalType.SocketClosing));
            }
            // Marks the receiver so the IOException caused by closing the socket is neither logged
            // nor turned into a second close.
            if (mRecv != null) mRecv.setStopping();
            // recvQueue is unbounded, so put does not block here. It wakes processRecvMessages if
            // it is waiting in take(), and that loop exits on any SignalMessage.
            recvQueue.put(new MsgApplicationSignal(SignalType.SocketClosing));
            // Closing the socket makes the receiver's blocking read fail, which ends that thread.
            mSocket.close();
            mSocket = null;
            mRecv = null;
            mSend = null;
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        } finally {
            mSocket = null;
            mConnectionState = ConnectionState.Closed;
            Log.d(TAG, "Socket closed.");
            onDisconnected("Connection closed by request.");
        }
    }

    /**
     * Return true while the socket exists and is connected.
     */
    @Override
    public boolean isConnected() {
        // Socket.isConnected stays true after a socket is closed, so the null check is what
        // reflects close(); close() nulls mSocket.
        return (mSocket != null && mSocket.isConnected());
    }

    /**
     * Return true after connect() has been called and until close() is called.
     */
    @Override
    public boolean shouldBeConnected() {
        return mShouldBeConnected;
    }

    /**
     * Send a hosted message to the server.
     *
     * @return false if there is a problem sending the message.
     */
    @Override
    public boolean sendMessage(Message msg) {
        // mSend is null before connect and after close, so both checks are needed.
        if (isConnected() && mSend != null) {
            // The sender queue holds one message, so this call blocks the caller until the sender
            // thread has taken the previous message.
            mSend.queueMessage(msg);
            return true;
        } else {
            Log.e(TAG, "Attempted to send a message but the socket is not connected.");
            return false;
        }
    }

    /**
     * Get currently known server time based on last HeartbeatMessage.
     *
     * @return Remote, server date time
     */
    @Override
    public NDateTime getRemoteTime() {
        // The offset is 0 until the first Heartbeat arrives, so until then this returns local
        // time.
        return NDateTime.now().AddTicks(mServerTimeDiffTicks);
    }

    /**
     * Return specified local time adjusted for remote/server offset.
     */
    @Override
    public NDateTime getRemoteTime(NDateTime localTime) {
        return localTime.AddTicks(mServerTimeDiffTicks);
    }

    /**
     * Queue a received message for processing.
     */
    protected void receiveMessage(Message message) {
        // Called on the receiver thread. add never blocks because recvQueue has no capacity limit.
        recvQueue.add(message);
    }

    /**
     * Process all receive queue entities.
     */
    private void processRecvMessages() {
        // process queue entries to be processed.
        while (isConnected() && mConnectionState == ConnectionState.Connected) {
            Message message = null;
            try {
                // Blocks until a message arrives. If the wait is interrupted, message stays null
                // and the loop below closes the connection.
                message = recvQueue.take();
            } catch (InterruptedException ex) {
                Log.e(TAG, "Receive queue interruption.");
            }
            // A signal ends the loop without being dispatched. This is how the SocketClosing
            // signal posted by close() stops this thread.
            if (message != null && message.getMessageType().equals(MessageType.SignalMessage)) {
                Log.d(TAG, "processRecvMessages(), Receive queue thread exiting.");
                break;
            }
            if (message == null) {
                this.close();
                break;
            }
            processMessage(message);
        }
    }

    private void processMessage(Message message) {
        // Heartbeat and HeartbeatResponse are processed and then forwarded. MessageArray and
        // Compressed are unpacked recursively, so handlers only see the inner messages. A
        // Compressed message with no PackedMessage is dropped. SignalMessage is only logged.
        switch (message.getMessageType()) {
            case SignalMessage:
                processSignalMessage(message);
                break;
            case Heartbeat:
                processHeartbeatMessage((MsgHeartbeat) message);
                onMessage(message);
                break;
            case HeartbeatResponse:
                processHeartbeatResponseMessage(message);
                onMessage(message);
                break;
            case MessageArray:
                // Recursion handles arrays nested inside arrays or inside compressed messages.
                for (Message msg : ((MessageArray) message).getMessages()) {
                    processMessage(msg);
                }
                break;
            case Compressed:
                if (((MsgCompressed) message).PackedMessage != null)
                    processMessage(((MsgCompressed) message).PackedMessage);
                break;
            default:
                logRecvMessage(message);
                onMessage(message);
                break;
        }
    }

    private void logRecvMessage(Message message) {
        if (Log.debugMode() && sLogMessages.contains(message.getMessageType()))
            Log.d(TAG, "RCV(" + mConnectionConfig.getHostAddress() + "): " + message);
    }

    private void logSendMessage(Message message) {
        if (Log.debugMode() && sLogMessages.contains(message.getMessageType()))
            Log.d(TAG, "SENT(" + mConnectionConfig.getHostAddress() + "): " + message);
    }

    private void processSignalMessage(Message message) {
        Log.w(TAG, "processSignalMessage(), Signal: " + message);
    }

    private void processHeartbeatMessage(MsgHeartbeat msg) {
        try {
            long lastTimeDiff = mServerTimeDiffTicks;
            // local time + offset = corresponding time on server.
            mServerTimeDiffTicks = msg.getTimeStamp() - NDateTime.now().getTicks();

            // The change span compares the new offset with the previous one. On the first
            // heartbeat the change equals the whole offset, because the previous offset was 0. For
            // example, a heartbeat stamped 1,000,000 ticks received at local 400,000 gives an
            // offset of 600,000.
            NTimeSpan currentTimeDiffSpan = new NTimeSpan(mServerTimeDiffTicks);
            NTimeSpan timeDiffChangeSpan = new NTimeSpan(mServerTimeDiffTicks - lastTimeDiff);
            Log.d(TAG, "processHeartbeatMessage(), Time Diff: " + currentTimeDiffSpan + ", Change : " + timeDiffChangeSpan);
        } catch (Exception ex) {
            Log.e(TAG, "processHeartbeatMessage(), Error while computing server time difference.", ex);
        }
    }

    private void processHeartbeatResponseMessage(Message message) {
    }

    /**
     * Threaded worker to process message sends.
     */
    class MessageSender implements Runnable {
        T4SSLConnection connection;
        /**
         * Capacity 1 makes queueMessage's put wait for the sender. close() uses offer so it never
         * waits.
         */
        private BlockingQueue<Message> queue = new LinkedBlockingQueue<Message>(1);
        /**
         * Each connection builds a new sender, so the client sequence number restarts at 0 for
         * every connection.
         */
        private int seq = 0;
        private boolean running = true;
        private OutputStream out;
        /**
         * Initialised at construction, so an idle sender first sends a heartbeat once 30 seconds
         * have passed since it was created.
         */
        private long lastMessageSendTime = System.currentTimeMillis();

        public MessageSender(T4SSLConnection owner, OutputStream out) {
            this.connection = owner;
            this.out = new BufferedOutputStream(out);
        }

        private void setStopping() {
            running = false;
        }

        public void queueMessage(Message msg) {
            try {
                queue.put(msg);
            } catch (InterruptedException ex) {
                Log.e(TAG, "MessageSender.queueMessage(), Error.", ex);
            }
        }

        @Override
        public void run() {
            try {
                while (running) {
                    Message msg = null;
                    try {
                        // use poll with timeout so we can send heartbeats (if needed).
                        msg = queue.poll(30L, TimeUnit.SECONDS);
                        // A heartbeat is built only when the wait timed out and at least 30,000 ms
                        // have passed since the last write. For example, with a write at 10 s the
                        // next poll starts then and times out at 40 s, 30 s later, so a heartbeat
                        // goes out.
                        if (msg == null) {
                            if (System.currentTimeMillis() - lastMessageSendTime >= 30000) {
                                // stamp the heartbeat with the current time in ticks.
                                msg = new MsgHeartbeat().setTimeStamp(Util.epochMSToTicks(System.currentTimeMillis()));
                            }
                        }
                    } catch (InterruptedException ex) {
                        Log.e(TAG, "Message sender queue interruption.");
                    }
                    // Checked after waking, so a stop requested during the wait exits without
                    // writing the message that was taken.
                    if (!running) break;
                    if (msg != null && msg.getMessageType().equals(MessageType.SignalMessage)) {
                        Log.d(TAG, "MessageSender.run(), Socket send thread exiting.");
                        running = false;
                        break;
                    }
                    if (msg != null) {
                        // Frame layout: sequence int, type short, version short, data length int,
                        // data bytes, then sum int. MessageReceiver reads the sequence int,
                        // Message.getMessage, then the sum int.
                        Message.writeInteger(out, seq);  // client sequence number
                        seq++;
                        Message.writeShort(out, (short) msg.getMessageType().getValue());  // Mesage number
                        Message.writeShort(out, msg.getMessageType().getVersion());  // Version number
                        byte[] data = msg.getBytes();  // serialize message data
                        Message.writeInteger(out, data.length);  // Length of serialized message data
                        out.write(data);
                        // checksum over all but the last data byte
                        Integer sum = 0;
                        // Bytes are masked to 0 to 255, so byte -1 counts as 255. For data {1, 2,
                        // 3} the sum is 3. Empty data gives 0.
                        for (int i = 0; i < data.length - 1; i++) {
                            sum += (data[i] & 0xff);
                        }
                        Message.writeInteger(out, sum);
                        out.flush();
                        logSendMessage(msg);
                        // Any written message, not only a heartbeat, restarts the idle timer.
                        resetHeartbeat();
                    }
                }
                out.close();
            } catch (IOException ex) {
                // IOExceptions after setStopping are expected from socket closure and stay silent.
                // Any other IOException closes the connection, which notifies handlers.
                if (running) {
                    Log.e(TAG, "MessageSender.run(), IOException", ex);
                    connection.close();
                }
            } finally {
                try {
                    // Runs on every exit path, so the stream is closed even after an exception.
                    out.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Reset the heartbeat timer
         */
        private void resetHeartbeat() {
            this.lastMessageSendTime = System.currentTimeMillis();
        }
    }

    /**
     * Threaded worker to process received messages.
     */
    class MessageReceiver implements Runnable {
        private boolean stopping = false;
        private InputStream in;
        /**
         * The next sequence number expected from the server.
         */
        private int seq = 0;

        public MessageReceiver(InputStream in) {
            this.in = new BufferedInputStream(in);
        }

        private void setStopping() {
            stopping = true;
        }

        @Override
        public void run() {
            // Reset on each run so that numbering starts at 0 for a new socket.
            seq = 0;
            try {
                // The state is tested before each frame. close() setting Disconnecting ends the
                // loop after the current read, and a closed socket ends it through an IOException.
                while (mConnectionState == ConnectionState.Connected) {
                    int serverSeq = Message.readInteger(in);  // Server's sequence number
                    Message msg = Message.getMessage(in);
                    Message.readInteger(in);  // checksum is read but not verified.
                    // Sequence gap is a transport error: disconnect. Older numbers are duplicates and ignored.
                    if (serverSeq != seq) {
                        // For example, with 5 expected, 7 closes the connection and 3 is logged
                        // and dropped while seq stays 5. In both cases the decoded message is not
                        // queued.
                        if (serverSeq > seq) {
                            Log.e(TAG, "MessageReceiver.run(), Received seq: " + serverSeq + ", expected: " + seq + ", Disconnecting.");
                            close("Sequence error, received: " + serverSeq + ", expected: " + seq);
                        } else {
                            Log.e(TAG, "MessageReceiver.run(), Duplicate sequence number received (ignoring): " + serverSeq + ", next expected seq: " + seq + ", msg: " + msg);
                        }
                    } else {
                        seq++;
                        if (msg != null) {
                            // close() runs first, so this message is placed in recvQueue after the
                            // SocketClosing signal that close() posts.
                            if (msg.getMessageType() == MessageType.Disconnecting) {
                                close();
                            }
                            receiveMessage(msg);
                        }
                    }
                }
            } catch (IOException ex) {
                // stopping is set by close(), so the exception raised by closing the socket ends
                // the thread quietly.
                if (!stopping) {
                    Log.e(TAG, "MessageReceiver.run()", ex);
                    close("Socket exception: " + ex.getMessage());
                }
            }
            // Reached after the loop ends either way, so the input stream is always closed before
            // the thread exits.
            try {
                in.close();
            } catch (IOException ex) {
                Log.e(TAG, "MessageReceiver", ex);
            }
            Log.d(TAG, "MessageReceiver.run(), Socket receive thread exiting.");
        }
    }
}
