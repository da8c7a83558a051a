/*
 * A transport to the host: connect, close, send messages, and map local time to the remote host's
 * clock.
 */
package com.mitetia.connection;

import com.mitetia.datetime.NDateTime;
import com.mitetia.messages.Message;

public interface Connection {
    void connect();

    void close();

    boolean shouldBeConnected();

    boolean sendMessage(Message message);

    NDateTime getRemoteTime();

    NDateTime getRemoteTime(NDateTime localTime);

    boolean isConnected();
}
