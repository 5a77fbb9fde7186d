/*
 * Wraps a Go-side update object, reached by reference number, in a Java proxy. Its one operation
 * natively returns an iterator over server status entries. Both constructors register the proxy
 * with Seq, and the public constructor first creates the Go object. Equality and hashing see no
 * fields.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class USBIPServerStatusUpdate implements Seq.Proxy {
    static {
        Libbox.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public final int refnum;

    USBIPServerStatusUpdate(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public USBIPServerStatusUpdate() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    /**
     * Each call crosses into native code and returns an iterator object from the Go side; no
     * result is cached in Java.
     */
    public native USBIPServerStatusIterator servers();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof USBIPServerStatusUpdate)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("USBIPServerStatusUpdate").append("{");
        return b.append("}").toString();
    }
}
