/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  the groups that a command client reports. */
package io.nekohasekai.libbox;

public interface OutboundGroupIterator {
    boolean hasNext();

    OutboundGroup next();
}
