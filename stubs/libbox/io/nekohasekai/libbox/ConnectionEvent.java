/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  a connection opened (0), updated (1) or closed (2). */
package io.nekohasekai.libbox;

public final class ConnectionEvent {
    private final String id;
    private final long type, downlinkDelta;
    private final Connection connection;

    public ConnectionEvent(String id, long type, Connection connection, long downlinkDelta) {
        this.id = id;
        this.type = type;
        this.connection = connection;
        this.downlinkDelta = downlinkDelta;
    }

    public String getID() { return id; }

    public long getType() { return type; }

    public Connection getConnection() { return connection; }

    public long getDownlinkDelta() { return downlinkDelta; }
}
