/*
 * An immutable value describing one host endpoint. ConnectionConfigXmlParser builds these from the
 * config XML, and AndroidHostConnection opens a T4SSLConnection from one per attempt.
 */
package com.mitetia.connection;

public class ConnectionConfig {

    final private ConnectionClass connectionClass;
    final private String name;
    final private String hostAddress;
    final private int port;
    final private String connectionType;
    final private int timeOutMS;
    /**
     * Read from the MaxPendingHeartbeats attribute, 3 if absent; the parser does not check its
     * range.
     */
    final private int maxPendingHeartbeats;

    public ConnectionConfig(ConnectionClass connectionClass, String name, String hostAddress, int port,
                            String connectionType, int timeOutMS, int maxPendingHeartbeats) {
        this.connectionClass = connectionClass;
        this.name = name;
        this.hostAddress = hostAddress;
        this.port = port;
        this.connectionType = connectionType;
        this.timeOutMS = timeOutMS;
        this.maxPendingHeartbeats = maxPendingHeartbeats;
    }

    public ConnectionClass getConnectionClass() {
        return connectionClass;
    }

    public String getName() {
        return name;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public int getPort() {
        return port;
    }

    public String getConnectionType() {
        return connectionType;
    }

    public int getTimeOutMS() {
        return timeOutMS;
    }

    public int getMaxPendingHeartbeats() {
        return maxPendingHeartbeats;
    }

    /**
     * Used in connect and disconnect log lines to name the endpoint.
     */
    @Override
    public String toString() {
        return String.format("class: %s, name: %s, addr: %s:%d, type: %s, timeout(ms): %d, maxpendingheartbeats: %d",
                connectionClass, name, hostAddress, port, connectionType, timeOutMS, maxPendingHeartbeats);
    }
}
