/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  whether the platform's system proxy is available and on. */
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
}
