/*
 * Wraps an object that lives on the Go side, reached through an integer reference number, in a
 * Java proxy whose only operation is a native close. Each constructor registers the proxy with
 * Seq. The public constructor first asks Go to create the object. Equality and hashing look at no
 * state.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class TailscaleStatusSubscription implements Seq.Proxy {
    static {
        // Calling a static Libbox method forces that class to initialise before any native method
        // here runs.
        Libbox.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public final int refnum;

    TailscaleStatusSubscription(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public TailscaleStatusSubscription() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    public native void close() throws Exception;

    @Override
    public boolean equals(Object o) {
        // No fields are compared and refnum is ignored, so any two instances of this class are
        // equal.
        if (o == null || !(o instanceof TailscaleStatusSubscription)) {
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
        b.append("TailscaleStatusSubscription").append("{");
        return b.append("}").toString();
    }
}
