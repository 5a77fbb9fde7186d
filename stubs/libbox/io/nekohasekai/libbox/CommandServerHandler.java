/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  what the command server asks of the service that runs it. */
package io.nekohasekai.libbox;

public interface CommandServerHandler {
    void serviceStop() throws Exception;

    void serviceReload() throws Exception;

    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void setSystemProxyEnabled(boolean enabled) throws Exception;
}
