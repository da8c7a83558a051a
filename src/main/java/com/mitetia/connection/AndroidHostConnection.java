/*
 * Keeps one logged-in session to a host over a list of connection configs, rotating to the next
 * config on every connect attempt. Start calls open a T4SSLConnection. The private
 * ConnectionHandler reacts to connected, failed, message and disconnected events: it logs in,
 * answers SSI challenges, and forwards other messages to the client's HostConnectionHandler.
 * mConnState says whether the owner wants a session, and every reconnect path checks it. A
 * java.util.Timer checks for host silence, and beginConnect reconnects on a fresh thread, waiting
 * first after repeated failures. mLoggedIn, not the socket state, decides whether sendMessage and
 * isConnected treat the session as usable.
 */
package com.mitetia.connection;

import com.mitetia.Host;
import com.mitetia.Log;
import com.mitetia.api.UserData;
import com.mitetia.datetime.NDateTime;
import com.mitetia.datetime.NTimeSpan;
import com.mitetia.definitions.LoginResult;
import com.mitetia.messages.Message;
import com.mitetia.messages.MessageType;
import com.mitetia.messages.MsgLogin;
import com.mitetia.messages.MsgLoginResponse2;
import com.mitetia.messages.MsgSSIChallenge;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class AndroidHostConnection implements IHostConnection {

    private static final String TAG = "HostConnection";

    /**
     * onHeartBeatTimer restarts the connection when no message of any kind, heartbeats included,
     * has arrived for more than this many seconds.
     */
    private static final double MAX_IDLE_SECONDS = 180;

    private final String mDescription;

    private final UserData mUserData;

    private final List<ConnectionConfig> mConnections;

    /**
     * Volatile because caller threads read it while connect and timer threads replace it; readers
     * copy it into a local first, so a swap between the null check and the use cannot cause a null
     * dereference.
     */
    private volatile T4SSLConnection mConnection = null;

    /**
     * Index into mConnections of the config used last; doConnect advances it before each attempt,
     * so with three configs the attempts use index 1, then 2, then 0.
     */
    private int mLastConnection = 0;

    /// Current state. Used to control re-connect attempts.
    private ConnState mConnState = ConnState.Disconnected;

    /// True when logged in, false otherwise.
    private boolean mLoggedIn = false;

    /// True if this is the first login of the session, false otherwise.
    private boolean mFirstLogin = true;

    /**
     * Counts failed connects since the last success; connected() resets it and connectFailed uses
     * it to choose the retry delay.
     */
    private int mConectFailCount = 0;

    /**
     * Created in connected(); beginConnect and doDisconnect cancel it and set it to null.
     */
    private Timer mHeartBeatTimer = null;

    /**
     * Set on connect and on every received message; onHeartBeatTimer measures idle time from it.
     */
    private volatile NDateTime mLastRecieveTime = NDateTime.now();

    /**
     * May be null; each on* helper checks it before calling.
     */
    private IHostConnection.HostConnectionHandler mCallbackHandler = null;


    public AndroidHostConnection(String description, UserData userData, List<ConnectionConfig> connections, HostConnectionHandler callbackHandler)
    {
        mDescription = description;
        mUserData = userData;
        mConnections = connections;
        mCallbackHandler = callbackHandler;
    }


    @Override
    public void setConnectionHandler(HostConnectionHandler callbackHandler)
    {
        mCallbackHandler = callbackHandler;
    }


    @Override
    public void start()
    {
        // The state must be Connected before doConnect, because doConnect only opens a connection
        // in that state; this variant connects on the caller's thread.
        mConnState = ConnState.Connected;
        doConnect();
    }


    @Override
    public void beginStart()
    {
        // Same as start(), but the connect runs on a new thread through beginConnect.
        mConnState = ConnState.Connected;
        beginConnect();
    }


    @Override
    public void stop()
    {
        // The state is set first, so failure or disconnect callbacks raised while closing see
        // Disconnected and do not reconnect; passing true sends a logout before closing.
        mConnState = ConnState.Disconnected;
        doDisconnect(true);
    }


    @Override
    public boolean sendMessage(Message message)
    {
        // Local copy, so the checks and the send use the same connection object.
        T4SSLConnection connection = mConnection;
        if (connection != null && connection.isConnected()) {
            // Don't send any messages other than two factor authentication
            // if we are not logged in.
            if (!mLoggedIn && message.getMessageType() != MessageType.TwoFactorAuthentication) {
                Log.e(TAG, "sendMessage(), [" + mDescription + "], Send failed. Not logged in. Message: " + message.toString());
                return false;
            }
            return connection.sendMessage(message);
        }
        Log.e(TAG, "sendMessage(), [" + mDescription + "], Send failed. Not connected. Message: " + message.toString());
        return false;
    }


    @Override
    public NDateTime getRemoteTime()
    {
        T4SSLConnection connection = mConnection;
        if (connection != null) {
            return connection.getRemoteTime();
        }
        // With no connection, local time is returned unchanged as the best estimate.
        return NDateTime.now();
    }


    @Override
    public NDateTime getRemoteTime(NDateTime localTime)
    {
        T4SSLConnection connection = mConnection;
        if (connection != null) {
            return connection.getRemoteTime(localTime);
        }
        return localTime;
    }



    @Override
    public boolean isConnected()
    {
        // Reports login, not the socket: a connection still waiting for its login response returns
        // false.
        return mLoggedIn;
    }


    private void beginConnect()
    {
        beginConnect(0);
    }


    private void beginConnect(final int delayMs)
    {
        // Cancelling the timer first stops an idle check from starting a second restart while this
        // reconnect is pending.
        if (mHeartBeatTimer != null) {
            mHeartBeatTimer.cancel();
            mHeartBeatTimer = null;
        }

        new Thread(new Runnable() {
            @Override
            public void run()
            {
                // An interrupted wait is only logged; the connect still runs, just sooner.
                try {
                    // Wait to try again if requested.
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {
                    Log.e(TAG, "beginConnect(), Error.", e);
                }
                doConnect();
            }
        }).start();
    }



    private ConnectionHandler mConnectionHandler = new ConnectionHandler()
    {
        @Override
        public void message(Connection conn, Message message)
        {
            // Every received message, heartbeats included, counts as proof the host is alive.
            mLastRecieveTime = NDateTime.now();

            // Just discard the heartbeat messages.
            if (message.getMessageType() != MessageType.Heartbeat &&
                    message.getMessageType() != MessageType.HeartbeatResponse) {
                onMessage(message);

                // If login response, let's do some connection house keeping.
                if (message.getMessageType() == MessageType.LoginResponse2) {
                    MsgLoginResponse2 li = (MsgLoginResponse2)message;

                    // If logged in elsewhere, just close the connection. Nothing
                    // to do about this. API clients should not connect multiple
                    // times.
                    if (li.Result == LoginResult.LoggedInElsewhere) {
                        // Don't attempt to re-connect
                        doDisconnect(false);
                        // Set after the disconnect, so later connectFailed or disconnected
                        // callbacks take no reconnect path; only start or beginStart resumes.
                        mConnState = ConnState.Disconnected;
                    }
                    else {
                        // Only the first Success while not logged in counts; a repeated success
                        // response does not fire onLoggedIn again.
                        if (!mLoggedIn && li.Result == LoginResult.Success) {
                            mLoggedIn = true;

                            // Let the client know login was successful.
                            onLoggedIn(mFirstLogin);

                            // Cleared after the callback, so only the first successful login of
                            // this object reports true; stop() does not reset it.
                            mFirstLogin = false;
                        }
                    }
                }
            }
        }

        @Override
        public void disconnected(Connection conn, String reason)
        {
            Log.d(TAG, "disconnected(), [" + mDescription + "], " +
                       "Disconnected: " + mConnections.get(mLastConnection) +
                       ", Reason: " + reason);

            // Save state to handle callback and to know if we were logged
            // in before disconnection.
            boolean bOldState = mLoggedIn;

            // Cleared before onDisconnected, so a handler that calls isConnected during the
            // callback already sees false.
            mLoggedIn = false;

            // Let the client know we've disconnected.
            onDisconnected(reason);

            // As long as connection state is still connected, begin the session
            // over again.
            if (mConnState == ConnState.Connected && bOldState) {
                // Reconnects only if the session had logged in; a connection that drops before
                // login completes is not restarted from here.
                beginConnect();
            }
        }

        @Override
        public void connected(Connection conn)
        {
            Log.d(TAG, "connected(), [" + mDescription + "], " +
                       "Connected: " + mConnections.get(mLastConnection));

            // A success resets the back-off, so a later failure retries immediately again.
            mConectFailCount = 0;

            // Initialize the last recieve time
            mLastRecieveTime = NDateTime.now();

            // Start the heartbeat timer
            mHeartBeatTimer = new Timer(mDescription);
            // java.util.Timer takes milliseconds, so the check first runs after 5 ms and then
            // every 5 ms on the timer's own thread.
            mHeartBeatTimer.schedule(new TimerTask() {
                @Override
                public void run()
                {
                    onHeartBeatTimer();
                }
            }, 5, 5);

            // The first login carries no challenge; if the host answers with an SSIChallenge,
            // onMessage logs in again with it.
            doLogin();
        }

        @Override
        public void connectFailed(Connection conn, String reason)
        {
            // Counted even after stop, but no retry is scheduled unless the state is still
            // Connected.
            mConectFailCount++;
            if (mConnState != ConnState.Connected) {
                return;
            }

            // Back-off: failures 1 to 5 retry at once, 6 to 60 wait 1000 ms, and 61 or more wait
            // 5000 ms; for example, the 7th failure waits 1 second.
            int nDelay = 0;
            if (mConectFailCount > 60) {
                Log.e(TAG, "connectFailed(), [" + mDescription + "], " +
                           "FailCount: " + mConectFailCount + ", Next attempt in 5 seconds.");
                nDelay = 5000;
            }
            else if (mConectFailCount > 5) {
                Log.e(TAG, "connectFailed(), [" + mDescription + "], " +
                           "FailCount: " + mConectFailCount + ", Next attempt in 1 second.");
                nDelay = 1000;
            }
            else {
                Log.e(TAG, "connectFailed(), [" + mDescription + "], " +
                           "FailCount: " + mConectFailCount + ", Re-attempting.");
            }
            beginConnect(nDelay);
        }

    };


    private void doConnect()
    {
        // Always ensure currently connection is closed before attempting
        // to connect.
        doDisconnect(true);

        // Don't create a new connection if we've stopped.
        if (mConnState == ConnState.Connected) {
            // mConnections must not be empty, because the modulo by a size of 0 throws
            // ArithmeticException.
            mLastConnection = (mLastConnection + 1) % mConnections.size();
            ConnectionConfig connConfig = mConnections.get(mLastConnection);
            mConnection = new T4SSLConnection(connConfig);
            mConnection.registerConnectionHandler(mConnectionHandler);
            // Host name verification is turned off for any host address containing "test".
            if (connConfig.getHostAddress().contains("test")) {
                mConnection.setEnableHostNameVerification(false);
            }
            Log.d(TAG, "doConnect(), [" + mDescription + "], Connecting: " + connConfig);
            // The outcome arrives later through mConnectionHandler as connected() or
            // connectFailed().
            mConnection.connect();
        }
    }


    private void doLogin()
    {
        doLogin(null);
    }


    private void doLogin(byte[] ssiChallenge)
    {
        boolean messageSent = false;

        MsgLogin login = new MsgLogin();
        // mUserData fills in the credentials and uses the challenge when one is given (null on the
        // first login).
        mUserData.getLoginDetail(login, ssiChallenge);

        login.Version = Host.getApplicationVersion();
        login.OSPlatform = Host.getPlatformName();
        login.OSVersion = Host.getOSVersion();
        login.MACAddress = Host.getUniqueDeviceID();

        // Use the host class to get the IP Address used to recieve data from.
        login.ClientIP = Host.getIPAddress(true);

        // Calculate the culture string from the current locale. Replace the
        // '_' with '-'.
        // Locale.getDefault().toString() -> "en_US"
        login.Culture = Locale.getDefault().toString().replace('_', '-');

        // Always false.
        login.VirtualMachine = false;

        // Set the flag indicating if this is the first login of this session.
        login.FirstLogin = mFirstLogin;

        T4SSLConnection connection = mConnection;
        if (connection != null && connection.isConnected()) {
            // Send the logon request message.
            connection.sendMessage(login);
            messageSent = true;
        }

        // No retry here: the connection is dropped without a logout message, and recovery depends
        // on the reconnect paths.
        if (!messageSent) {
            Log.e(TAG, "Failed to send login message.");
            // Force it to disconnect.
            doDisconnect(false);
        }
    }


    private void doDisconnect(boolean resetState)
    {
        if (mHeartBeatTimer != null) {
            mHeartBeatTimer.cancel();
            mHeartBeatTimer = null;
        }

        if (mConnection != null) {
            try {
                Log.d(TAG, "doDisconnect(), [" + mDescription + "], Disconnecting host connection.");
                // With resetState true, a connected socket first gets a MsgLoginResponse2 whose
                // Result is Logout and whose UserID is empty, then is closed; with false it is
                // closed without any message.
                if (resetState) {
                    // If connected, first tell the remote to logout.
                    if (mConnection.isConnected()) {
                        MsgLoginResponse2 logoutResponse = new MsgLoginResponse2();
                        logoutResponse.UserID = "";
                        logoutResponse.Result = LoginResult.Logout;
                        mConnection.sendMessage(logoutResponse);
                        mConnection.close();
                    }
                }
                else {
                    // Pulling the plug.
                    if (mConnection.isConnected()) {
                        mConnection.close();
                    }
                }
                // Detaches this object's handler from the old connection before the reference is
                // dropped.
                mConnection.unregisterConnectionHandler(mConnectionHandler);
            }
            catch (Exception e) {
                Log.d(TAG, "doDisconnect(), Error cleaning up host connection.", e);
            }
            finally {
                // Cleared even when closing throws, so the next doConnect always builds a fresh
                // connection.
                mConnection = null;
            }
        }

        // Whatever happened above, the session counts as logged out.
        mLoggedIn = false;
    }


    private void onHeartBeatTimer()
    {
        // Only checks a logged-in session; the null check bails out if the timer was cancelled
        // while this run was already queued.
        if (!isConnected() || mHeartBeatTimer == null) {
            return;
        }

        // Perform heartbeat check. If it has been too long since the
        // last time we've heard from the host we don't know if we can
        // trust the data we have.
        NDateTime now = NDateTime.now();
        NTimeSpan sinceLast = now.Subtract(mLastRecieveTime);
        // Example: a last message 181 seconds ago exceeds 180, so the connection is dropped and
        // restarted.
        if (sinceLast.getTotalSeconds() > MAX_IDLE_SECONDS) {
            Log.e(TAG, "onHeartBeatTimer(), [" + mDescription + "], " +
                       sinceLast.getTotalSeconds() + " since last message from host " +
                       "(max is " + MAX_IDLE_SECONDS + "). Restarting connection.," +
                       " now: " + now.toDateTimeString() +
                       ", last msg: " + mLastRecieveTime.toDateTimeString());
            // Always attempt to reconnect
            doDisconnect(false);
            // The client is told here directly, because doDisconnect(false) does not itself call
            // onDisconnected.
            onDisconnected("Idle for " + (int) sinceLast.getTotalSeconds() + " seconds.");
            beginConnect();
        }
    }


    private void onMessage(Message message)
    {
        // SSI challenges are handled here and never forwarded: the challenge value is sent back in
        // a new login.
        if (message.getMessageType() == MessageType.SSIChallenge)
        {
            Log.d(TAG, "onMessage(), [" + mDescription + "], Logging in using SSI challenge.");

            MsgSSIChallenge challenge = (MsgSSIChallenge) message;
            doLogin(challenge.ChallengeValue);
        }
        else {
            try {
                // Exceptions from the client callback are logged and swallowed, so they do not
                // escape into the connection's message handling.
                if (mCallbackHandler != null) {
                    mCallbackHandler.message(this, message);
                }
            } catch (Exception e) {
                Log.e(TAG, "onMessage(), [" + mDescription + "], Callback handler raised an unhandled exception.", e);
            }
        }
    }


    private void onLoggedIn(boolean firstLogin)
    {
        // Same guard as onMessage: a throwing loggedIn handler is logged and ignored.
        try {
            if (mCallbackHandler != null) {
                mCallbackHandler.loggedIn(this, firstLogin);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "onLoggedIn(), [" + mDescription + "], Callback handler raised an unhandled exception.", e);
        }
    }


    private void onDisconnected(String reason)
    {
        // Same guard: a throwing disconnected handler cannot stop the reconnect that follows in
        // the callers.
        try {
            if (mCallbackHandler != null) {
                mCallbackHandler.disconnected(this, reason);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "onDisconnected(), [" + mDescription + "], Callback handler raised an unhandled exception.", e);
        }
    }
}
