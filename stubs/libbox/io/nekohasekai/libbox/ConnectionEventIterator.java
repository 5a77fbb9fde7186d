/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  connection events, in the order they happened. */
package io.nekohasekai.libbox;

public interface ConnectionEventIterator {
    boolean hasNext();

    ConnectionEvent next();
}
