/*
 * Stand-in for the libbox tunnel core binding (the Go core is not rebuilt): it reads the config,
 * opens the tun through the platform, probes outbounds by a TCP connect to their server and keeps
 * each group's selection. It forwards no traffic.
 */
package io.nekohasekai.libbox;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Unlike libbox, start only marks this object as the server that CommandClient.connect finds,
 * without listening for clients, and the constructor drops its handler, so client requests to stop
 * or reload the service reach nothing.
 */
public final class CommandServer {
    static volatile CommandServer running;

    private final PlatformInterface platform;
    private final Map<String, InetSocketAddress> servers = new ConcurrentHashMap<>();
    private final Map<String, List<String>> groups = new ConcurrentHashMap<>();
    private final Map<String, String> selections = new ConcurrentHashMap<>();
    private final Map<String, long[]> probes = new ConcurrentHashMap<>();
    private final InterfaceUpdateListener monitor = (name, index, expensive, constrained) -> { };
    private boolean serving;

    public CommandServer(CommandServerHandler handler, PlatformInterface platform) {
        this.platform = platform;
    }

    public void start() {
        running = this;
    }

    public synchronized void startOrReloadService(String config, OverrideOptions options) throws Exception {
        Libbox.checkConfig(config);
        JSONObject root = new JSONObject(config);
        JSONObject tun = null;
        JSONArray inbounds = root.optJSONArray("inbounds");
        for (int index = 0; inbounds != null && index < inbounds.length(); ++index) {
            if ("tun".equals(inbounds.getJSONObject(index).optString("type"))) tun = inbounds.getJSONObject(index);
        }
        if (tun == null) throw new Exception("config has no tun inbound");
        closeService();
        servers.clear();
        groups.clear();
        selections.clear();
        probes.clear();
        JSONArray outbounds = root.getJSONArray("outbounds");
        for (int index = 0; index < outbounds.length(); ++index) {
            JSONObject outbound = outbounds.getJSONObject(index);
            String tag = outbound.getString("tag");
            JSONArray members = outbound.optJSONArray("outbounds");
            if (outbound.has("server")) {
                servers.put(tag, InetSocketAddress.createUnresolved(
                        outbound.getString("server"), outbound.getInt("server_port")));
            } else if (members != null) {
                List<String> tags = new ArrayList<>();
                for (int member = 0; member < members.length(); ++member) tags.add(members.getString(member));
                groups.put(tag, tags);
                if ("selector".equals(outbound.optString("type"))) {
                    selections.put(tag, outbound.optString("default", tags.get(0)));
                }
            }
        }
        // The tun's DNS server is the host after the tun's own address, as in 172.19.0.1/30 -> 172.19.0.2.
        List<String> dns = new ArrayList<>();
        JSONArray addresses = tun.optJSONArray("address");
        for (int index = 0; addresses != null && index < addresses.length(); ++index) {
            String[] parts = addresses.getString(index).split("/")[0].split("\\.");
            if (parts.length != 4) continue;
            parts[3] = String.valueOf(Integer.parseInt(parts[3]) + 1);
            dns.add(String.join(".", parts));
        }
        platform.startDefaultInterfaceMonitor(monitor);
        serving = true;
        // The descriptor that openTun returns is dropped, whereas the real core reads and writes
        // packets through it; here the tun stays open with nothing serving it.
        platform.openTun(new TunOptions(dns));
    }

    public synchronized void closeService() throws Exception {
        if (!serving) return;
        serving = false;
        platform.closeDefaultInterfaceMonitor(monitor);
    }

    public void close() {
        if (running == this) running = null;
    }

    /** Tests every outbound of the group; a failed connect leaves delay 0. */
    void urlTest(String group) throws Exception {
        List<String> members = groups.get(group);
        if (members == null) throw new Exception("unknown group " + group);
        for (String tag : members) {
            InetSocketAddress server = servers.get(tag);
            if (server == null) continue;
            long started = System.nanoTime();
            long delay;
            try (Socket socket = new Socket()) {
                // The delay is the time to open a TCP connection to the server directly, not a
                // request to a test URL sent through the outbound, as the libbox URL test makes.
                socket.connect(new InetSocketAddress(server.getHostString(), server.getPort()), 3000);
                delay = Math.max(1, (System.nanoTime() - started) / 1000000);
            } catch (Exception unreachable) {
                delay = 0;
            }
            probes.put(tag, new long[] { delay, System.currentTimeMillis() });
        }
    }

    void selectOutbound(String group, String tag) throws Exception {
        if (!selections.containsKey(group) || !groups.get(group).contains(tag)) {
            throw new Exception("cannot select " + tag + " in " + group);
        }
        selections.put(group, tag);
    }

    /** A selector reports its choice; a URL-test group the member with the lowest delay. */
    OutboundGroupIterator groups() {
        List<OutboundGroup> result = new ArrayList<>();
        for (Map.Entry<String, List<String>> group : groups.entrySet()) {
            List<OutboundGroupItem> items = new ArrayList<>();
            String best = group.getValue().get(0);
            long bestDelay = Long.MAX_VALUE;
            for (String tag : group.getValue()) {
                long[] probe = probes.getOrDefault(tag, new long[2]);
                items.add(new OutboundGroupItem(tag, (int) probe[0], probe[1]));
                if (probe[0] > 0 && probe[0] < bestDelay) {
                    best = tag;
                    bestDelay = probe[0];
                }
            }
            result.add(new OutboundGroup(group.getKey(),
                    selections.getOrDefault(group.getKey(), best), items));
        }
        Iterator<OutboundGroup> each = result.iterator();
        return new OutboundGroupIterator() {
            @Override public boolean hasNext() { return each.hasNext(); }
            @Override public OutboundGroup next() { return each.next(); }
        };
    }
}
