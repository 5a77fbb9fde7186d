/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  a batch of connection events; reset drops every flow known before it. */
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class ConnectionEvents {
    private final boolean reset;
    private final List<ConnectionEvent> events;

    public ConnectionEvents(boolean reset, List<ConnectionEvent> events) {
        this.reset = reset;
        this.events = events;
    }

    public boolean getReset() { return reset; }

    public ConnectionEventIterator iterator() {
        Iterator<ConnectionEvent> items = events.iterator();
        return new ConnectionEventIterator() {
            @Override public boolean hasNext() { return items.hasNext(); }
            @Override public ConnectionEvent next() { return items.next(); }
        };
    }
}
