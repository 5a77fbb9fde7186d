/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  the tun device that the core asks the platform to open. */
package io.nekohasekai.libbox;

import java.util.List;

public final class TunOptions {
    private final List<String> dnsServers;

    TunOptions(List<String> dnsServers) {
        this.dnsServers = dnsServers;
    }

    public StringIterator getDNSServerAddress() {
        return StringIterator.of(dnsServers);
    }
}
