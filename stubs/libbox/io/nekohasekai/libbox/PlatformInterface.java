/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  what the core asks of the platform that hosts it. */
package io.nekohasekai.libbox;

public interface PlatformInterface {
    int openTun(TunOptions options) throws Exception;

    void autoDetectInterfaceControl(int fd) throws Exception;

    boolean usePlatformAutoDetectInterfaceControl();

    boolean includeAllNetworks();

    boolean underNetworkExtension();

    boolean usePlatformBridge();

    boolean usePlatformShell();

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    void writeDebugMessage(String message);

    void sendNotification(Notification notification) throws Exception;

    void cancelNotification(String identifier, int typeID) throws Exception;

    void clearDNSCache();

    void registerMyInterface(String name);

    WIFIState readWIFIState();

    LocalDNSTransport localDNSTransport();

    PlatformUser lookupUser(String username) throws Exception;

    int connectSSHAgent() throws Exception;

    String lookupSFTPServer() throws Exception;

    String readSystemSSHHostKey() throws Exception;

    ShellSession openShellSession(PlatformUser user, String command, StringIterator environments,
            String workingDirectory, int columns, int rows) throws Exception;

    void checkPlatformShell() throws Exception;

    String tailscaleHostname();

    BridgeSession createBridge(BridgeOptions options) throws Exception;

    void triggerNativeCrash();

    ConnectionOwner findConnectionOwner(int protocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) throws Exception;
}
