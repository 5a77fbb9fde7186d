/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  what a command client reports back to its owner. */
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void clearLogs();

    void initializeClashMode(StringIterator modes, String current);

    void setDefaultLogLevel(int level);

    void updateClashMode(String current);

    void writeConnectionEvents(ConnectionEvents events);

    void writeGroups(OutboundGroupIterator groups);

    void writeLogs(LogIterator messages);

    void writeOutbounds(OutboundGroupItemIterator outbounds);

    void writeStatus(StatusMessage status);
}
