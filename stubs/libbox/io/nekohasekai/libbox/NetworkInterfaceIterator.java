/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  the platform's network interfaces. */
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
