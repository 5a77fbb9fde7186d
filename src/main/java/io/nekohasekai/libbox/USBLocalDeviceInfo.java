/*
 * Mirrors a Go-side USB device record, reached by reference number, in a Java proxy. Every field
 * is read and written through native getter and setter pairs, so no value is stored in Java.
 * equals, hashCode and toString each read the same sixteen fields through those getters, so two
 * proxies for different Go objects count as equal when all sixteen match.
 */
package io.nekohasekai.libbox;

import go.Seq;

import java.util.Arrays;

public final class USBLocalDeviceInfo implements Seq.Proxy {
    static {
        Libbox.touch();
    }

    @Override
    public final int incRefnum() {
        Seq.incGoRef(refnum, this);
        return refnum;
    }

    /**
     * The number that names the Go object; every native accessor below acts on the object it
     * names, and it never changes once the constructor sets it.
     */
    public final int refnum;

    /**
     * This package-private constructor wraps a Go object that already exists, for example one
     * returned from native code; it only registers the proxy.
     */
    USBLocalDeviceInfo(int refnum) {
        this.refnum = refnum;
        Seq.trackGoRef(refnum, this);
    }

    public USBLocalDeviceInfo() {
        // The Go object is created natively first, and the proxy is registered under the number
        // that comes back.
        this.refnum = __New();
        Seq.trackGoRef(refnum, this);
    }

    private static native int __New();

    /**
     * The string fields are StableID, BusID, Serial and Product; the rest are plain ints, each
     * read from or written to the Go object on every call.
     */
    public final native String getStableID();

    public final native void setStableID(String v);

    public final native String getBusID();

    public final native void setBusID(String v);

    public final native int getBackend();

    public final native void setBackend(int v);

    public final native int getBusNum();

    public final native void setBusNum(int v);

    public final native int getDevNum();

    public final native void setDevNum(int v);

    public final native int getSpeed();

    public final native void setSpeed(int v);

    public final native int getVendorID();

    public final native void setVendorID(int v);

    public final native int getProductID();

    public final native void setProductID(int v);

    public final native int getBCDDevice();

    public final native void setBCDDevice(int v);

    public final native int getDeviceClass();

    public final native void setDeviceClass(int v);

    public final native int getDeviceSubClass();

    public final native void setDeviceSubClass(int v);

    public final native int getDeviceProtocol();

    public final native void setDeviceProtocol(int v);

    public final native int getConfigurationValue();

    public final native void setConfigurationValue(int v);

    public final native int getNumConfigurations();

    public final native void setNumConfigurations(int v);

    public final native String getSerial();

    public final native void setSerial(String v);

    public final native String getProduct();

    public final native void setProduct(String v);

    /**
     * The iterator over interfaces is not part of equals, hashCode or toString, so two records
     * that differ only in their interfaces still compare equal.
     */
    public native USBSharedDeviceInterfaceIterator interfaces();

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof USBLocalDeviceInfo)) {
            return false;
        }
        // The cast is safe because the instanceof test above has already rejected anything else.
        USBLocalDeviceInfo that = (USBLocalDeviceInfo) o;

        // Every getter is called once on each side before any comparison, so all thirty-two native
        // reads happen even when the first field already differs.
        java.lang.String __this__StableID = getStableID();
        java.lang.String __that__StableID = that.getStableID();
        java.lang.String __this__BusID = getBusID();
        java.lang.String __that__BusID = that.getBusID();
        int __this__Backend = getBackend();
        int __that__Backend = that.getBackend();
        int __this__BusNum = getBusNum();
        int __that__BusNum = that.getBusNum();
        int __this__DevNum = getDevNum();
        int __that__DevNum = that.getDevNum();
        int __this__Speed = getSpeed();
        int __that__Speed = that.getSpeed();
        int __this__VendorID = getVendorID();
        int __that__VendorID = that.getVendorID();
        int __this__ProductID = getProductID();
        int __that__ProductID = that.getProductID();
        int __this__BCDDevice = getBCDDevice();
        int __that__BCDDevice = that.getBCDDevice();
        int __this__DeviceClass = getDeviceClass();
        int __that__DeviceClass = that.getDeviceClass();
        int __this__DeviceSubClass = getDeviceSubClass();
        int __that__DeviceSubClass = that.getDeviceSubClass();
        int __this__DeviceProtocol = getDeviceProtocol();
        int __that__DeviceProtocol = that.getDeviceProtocol();
        int __this__ConfigurationValue = getConfigurationValue();
        int __that__ConfigurationValue = that.getConfigurationValue();
        int __this__NumConfigurations = getNumConfigurations();
        int __that__NumConfigurations = that.getNumConfigurations();
        java.lang.String __this__Serial = getSerial();
        java.lang.String __that__Serial = that.getSerial();
        java.lang.String __this__Product = getProduct();
        java.lang.String __that__Product = that.getProduct();
        // Strings match when both are null or when equals holds, so a null StableID equals only
        // another null. Ints use ==; for example, a VendorID of 4660 against 4661 makes the result
        // false.
        return true
                && (__this__StableID == __that__StableID || (__this__StableID != null && __this__StableID.equals(__that__StableID)))
                && (__this__BusID == __that__BusID || (__this__BusID != null && __this__BusID.equals(__that__BusID)))
                && (__this__Backend == __that__Backend)
                && (__this__BusNum == __that__BusNum)
                && (__this__DevNum == __that__DevNum)
                && (__this__Speed == __that__Speed)
                && (__this__VendorID == __that__VendorID)
                && (__this__ProductID == __that__ProductID)
                && (__this__BCDDevice == __that__BCDDevice)
                && (__this__DeviceClass == __that__DeviceClass)
                && (__this__DeviceSubClass == __that__DeviceSubClass)
                && (__this__DeviceProtocol == __that__DeviceProtocol)
                && (__this__ConfigurationValue == __that__ConfigurationValue)
                && (__this__NumConfigurations == __that__NumConfigurations)
                && (__this__Serial == __that__Serial || (__this__Serial != null && __this__Serial.equals(__that__Serial)))
                && (__this__Product == __that__Product || (__this__Product != null && __this__Product.equals(__that__Product)));
    }

    @Override
    public int hashCode() {
        // The array lists the same sixteen getters in the same order as equals, so equal records
        // always give equal hashes; Arrays.hashCode boxes each int and treats a null string as 0.
        return Arrays.hashCode(new Object[] {getStableID(), getBusID(), getBackend(), getBusNum(), getDevNum(), getSpeed(), getVendorID(), getProductID(), getBCDDevice(), getDeviceClass(), getDeviceSubClass(), getDeviceProtocol(), getConfigurationValue(), getNumConfigurations(), getSerial(), getProduct()});
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("USBLocalDeviceInfo").append("{");
        // StringBuilder writes a null string as the text null, so a missing field still appears,
        // as in StableID:null.
        b.append("StableID:").append(getStableID()).append(",");
        b.append("BusID:").append(getBusID()).append(",");
        b.append("Backend:").append(getBackend()).append(",");
        b.append("BusNum:").append(getBusNum()).append(",");
        b.append("DevNum:").append(getDevNum()).append(",");
        b.append("Speed:").append(getSpeed()).append(",");
        b.append("VendorID:").append(getVendorID()).append(",");
        b.append("ProductID:").append(getProductID()).append(",");
        b.append("BCDDevice:").append(getBCDDevice()).append(",");
        b.append("DeviceClass:").append(getDeviceClass()).append(",");
        b.append("DeviceSubClass:").append(getDeviceSubClass()).append(",");
        b.append("DeviceProtocol:").append(getDeviceProtocol()).append(",");
        b.append("ConfigurationValue:").append(getConfigurationValue()).append(",");
        b.append("NumConfigurations:").append(getNumConfigurations()).append(",");
        b.append("Serial:").append(getSerial()).append(",");
        // The comma after the last field is kept, so the output ends with ",}" as in Product:x,}.
        b.append("Product:").append(getProduct()).append(",");
        return b.append("}").toString();
    }
}
