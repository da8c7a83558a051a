package com.mitetia.connection;

/**
 * Lifecycle of a socket connection.
 */
public enum ConnectionState {
    Created,
    Connected,
    Disconnecting,
    Closed
}
