/*
 * Wraps a Go-side object, reached through an integer reference number, in a Java proxy that offers
 * only a native close. Both constructors register the proxy with Seq; the public constructor first
 * creates the Go object natively. Equality, hashing and the text form carry no fields, so
 * instances cannot be told apart by them.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class USBIPServerStatusSubscription implements Seq.Proxy {
    static {
        Libbox.touch();
    }

    @Override
    public final int incRefnum() {
        // Seq is told of one more Go-side reference before the number is handed back, so the Go
        // object outlives this call while Go holds it.
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public final int refnum;

    USBIPServerStatusSubscription(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public USBIPServerStatusSubscription() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof USBIPServerStatusSubscription)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashing an empty array always gives 1, which matches equals treating every instance as
        // equal.
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("USBIPServerStatusSubscription").append("{");
        return b.append("}").toString();
    }
}
