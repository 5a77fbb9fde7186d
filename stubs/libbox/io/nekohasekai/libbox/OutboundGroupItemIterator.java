/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  the outbounds of one group. */
package io.nekohasekai.libbox;

public interface OutboundGroupItemIterator {
    boolean hasNext();

    OutboundGroupItem next();
}
