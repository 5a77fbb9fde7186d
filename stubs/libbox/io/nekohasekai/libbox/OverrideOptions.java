/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  options that override parts of a config; this app overrides none. */
package io.nekohasekai.libbox;

public final class OverrideOptions {
}
