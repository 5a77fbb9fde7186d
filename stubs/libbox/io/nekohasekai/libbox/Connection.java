/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  one connection that passes the tunnel. */
package io.nekohasekai.libbox;

public final class Connection {
    private final String network, protocol;
    private final ProcessInfo processInfo;

    public Connection(String network, String protocol, ProcessInfo processInfo) {
        this.network = network;
        this.protocol = protocol;
        this.processInfo = processInfo;
    }

    public String getNetwork() { return network; }

    public String getProtocol() { return protocol; }

    public ProcessInfo getProcessInfo() { return processInfo; }
}
