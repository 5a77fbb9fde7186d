/*
 * Wraps a Go-side manager, reached by reference number, in a Java proxy. It natively lists
 * devices, attaches one by stable ID and client ID, detaches one by stable ID, and closes. Every
 * operation is declared with throws Exception, so callers must handle a failure from any of them.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class USBLocalProviderManager implements Seq.Proxy {
    static {
        Libbox.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    public final int refnum;

    USBLocalProviderManager(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public USBLocalProviderManager() {
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    /**
     * The listing comes back as a native iterator of device records; no list is built in Java.
     */
    public native USBLocalDeviceInfoIterator listDevices() throws Exception;

    /**
     * Attaching takes both identifiers, while detach below takes only the stable ID.
     */
    public native USBLocalProvidedDevice attach(java.lang.String stableID, java.lang.String clientID) throws Exception;

    public native void detach(java.lang.String stableID) throws Exception;

    public native void close() throws Exception;

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof USBLocalProviderManager)) {
            return false;
        }
        // Any non-null instance of this class is equal to any other; refnum plays no part.
        return true;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("USBLocalProviderManager").append("{");
        return b.append("}").toString();
    }
}
