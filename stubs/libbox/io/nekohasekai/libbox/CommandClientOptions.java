/* Stand-in for the libbox tunnel core binding (the Go core is not rebuilt):  which streams a command client subscribes to (2 groups, 4 connections). */
package io.nekohasekai.libbox;

import java.util.HashSet;
import java.util.Set;

public final class CommandClientOptions {
    final Set<Integer> commands = new HashSet<>();
    long statusInterval;

    public void addCommand(int command) { commands.add(command); }

    public void setStatusInterval(long nanoseconds) { statusInterval = nanoseconds; }
}
