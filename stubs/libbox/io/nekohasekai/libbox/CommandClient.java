/*
 * Stand-in for the libbox tunnel core binding (the Go core is not rebuilt): a client of the
 * running command server that reports groups (command 2) and connections (command 4).
 */
package io.nekohasekai.libbox;

import java.util.ArrayList;

public final class CommandClient {
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private volatile CommandServer server;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options;
    }

    public void connect() throws Exception {
        CommandServer current = CommandServer.running;
        if (current == null) throw new Exception("command server is not running");
        server = current;
        handler.connected();
        if (options.commands.contains(2)) handler.writeGroups(current.groups());
        // The stand-in forwards no traffic, so it knows of no connections to report.
        if (options.commands.contains(4)) handler.writeConnectionEvents(new ConnectionEvents(true, new ArrayList<>()));
    }

    public void disconnect() {
        server = null;
    }

    /** Probes run off the caller's thread; the results come back through writeGroups. */
    public void urlTest(String group) throws Exception {
        CommandServer current = connected();
        new Thread(() -> {
            try {
                current.urlTest(group);
                if (server == current && options.commands.contains(2)) handler.writeGroups(current.groups());
            } catch (Exception failed) {
                handler.disconnected(failed.getMessage());
            }
        }, "url-test").start();
    }

    public void selectOutbound(String group, String tag) throws Exception {
        connected().selectOutbound(group, tag);
    }

    private CommandServer connected() throws Exception {
        CommandServer current = server;
        if (current == null) throw new Exception("client is not connected");
        return current;
    }
}
