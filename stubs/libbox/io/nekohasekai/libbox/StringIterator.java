/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  a list of strings handed across the binding. */
package io.nekohasekai.libbox;

import java.util.Iterator;
import java.util.List;

public interface StringIterator {
    int len();

    boolean hasNext();

    String next();

    static StringIterator of(List<String> values) {
        Iterator<String> items = values.iterator();
        int[] left = { values.size() };
        return new StringIterator() {
            @Override public int len() { return left[0]; }
            @Override public boolean hasNext() { return items.hasNext(); }
            @Override public String next() { left[0] -= 1; return items.next(); }
        };
    }
}
