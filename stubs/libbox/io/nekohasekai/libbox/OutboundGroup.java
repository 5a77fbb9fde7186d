/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  a selector or URL-test group and the outbound it has selected. */
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public final class OutboundGroup {
    private final String tag, selected;
    private final List<OutboundGroupItem> items;

    OutboundGroup(String tag, String selected, List<OutboundGroupItem> items) {
        this.tag = tag;
        this.selected = selected;
        this.items = items;
    }

    public String getTag() { return tag; }

    public String getSelected() { return selected; }

    public OutboundGroupItemIterator getItems() {
        Iterator<OutboundGroupItem> each = items.iterator();
        return new OutboundGroupItemIterator() {
            @Override public boolean hasNext() { return each.hasNext(); }
            @Override public OutboundGroupItem next() { return each.next(); }
        };
    }
}
