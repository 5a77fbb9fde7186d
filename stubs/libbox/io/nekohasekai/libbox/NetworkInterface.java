/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  a type that this app only names. */
package io.nekohasekai.libbox;

public final class NetworkInterface {
}
