/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  told by the platform which interface carries the default route. */
package io.nekohasekai.libbox;

public interface InterfaceUpdateListener {
    void updateDefaultInterface(String name, int index, boolean expensive, boolean constrained);
}
