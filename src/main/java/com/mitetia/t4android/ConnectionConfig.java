/*
 * Immutable description of one connection endpoint: the constructor sets every field once, the
 * getters return them unchanged, and toString renders all seven on one line.
 */
package com.mitetia.t4android;

import com.mitetia.connection.ConnectionClass;

public class ConnectionConfig
{
    /**
     * Which of the two ConnectionClass categories this endpoint belongs to.
     */
    private final ConnectionClass connectionClass;
    private final String name;
    private final String hostAddress;
    private final int port;
    private final String connectionType;
    /**
     * Timeout in milliseconds; neither it nor maxPendingHeartbeats is range-checked, so zero or
     * negative values are stored as given.
     */
    private final int timeOutMS;
    private final int maxPendingHeartbeats;

    public ConnectionConfig(ConnectionClass connectionClass, String name, String hostAddress, int port, String connectionType, int timeOutMS, int maxPendingHeartbeats)
    {
        this.connectionClass = connectionClass;
        this.name = name;
        this.hostAddress = hostAddress;
        this.port = port;
        this.connectionType = connectionType;
        this.timeOutMS = timeOutMS;
        this.maxPendingHeartbeats = maxPendingHeartbeats;
    }

    public ConnectionClass getConnectionClass() { return this.connectionClass; }
    public String getName() { return this.name; }
    public String getHostAddress() { return this.hostAddress; }
    public int getPort() { return this.port; }
    public String getConnectionType() { return this.connectionType; }
    public int getTimeOutMS() { return this.timeOutMS; }
    public int getMaxPendingHeartbeats() { return this.maxPendingHeartbeats; }

    @Override
    public String toString()
    {
        // Ports and counts print through %d; a null name, address or type prints as "null".
        return String.format("class: %s, name: %s, addr: %s:%d, type: %s, timeout(ms): %d, maxpendingheartbeats: %d", this.connectionClass, this.name, this.hostAddress, this.port, this.connectionType, this.timeOutMS, this.maxPendingHeartbeats);
    }
}
