package com.mitetia.connection;

import com.mitetia.datetime.NDateTime;
import com.mitetia.messages.Message;

/**
 * T4 host connection interface.
 * Aims to abstract connection behaviour whether is is a hosted connection
 * or one based on local files/simulation.
 */
public interface IHostConnection {
    /**
     * Connected/disconnected states
     */
    enum ConnState {
        /**
         * Only two states exist, so there is no separate connecting or closing state at this
         * level.
         */
        Disconnected,
        Connected
    }

    /**
     * Host connection event hook class.
     */
    interface HostConnectionHandler {
        /**
         * Called with a text reason when the connection ends.
         */
        void disconnected(IHostConnection conn, String reason);
        /**
         * Called when a login succeeds; firstLogin is true for the first login of the session.
         */
        void loggedIn(IHostConnection conn, boolean firstLogin);
        void message(IHostConnection conn, Message msg);
    }

    /**
     * Set the HostConnectionHandler to receive events.
     */
    void setConnectionHandler(HostConnectionHandler ch);

    /**
     * Return whether or not the upstream connection is connected.
     */
    boolean isConnected();

    /**
     * Start-up the secondary threads.
     */
    void start();

    void beginStart();

    /**
     * Stop this object must call start() again before using it.
     */
    void stop();

    /**
     * Send a message to the remote/upstream/master.
     * @return true if the message was accepted
     */
    boolean sendMessage(Message msg);

    /**
     * Get time (possibly synthetic) from configured source.
     */
    public NDateTime getRemoteTime();

    /**
     * Convert local time into remote time, as best as possible from configured source.
     */
    public NDateTime getRemoteTime(NDateTime localTime);
}
