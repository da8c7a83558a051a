/*
 * Callbacks a Connection raises for incoming messages, disconnection, a successful connect and a
 * failed attempt.
 */
package com.mitetia.connection;

import com.mitetia.messages.Message;

public interface ConnectionHandler {
    void message(Connection connection, Message message);

    void disconnected(Connection connection, String reason);

    void connected(Connection connection);

    void connectFailed(Connection connection, String reason);
}
