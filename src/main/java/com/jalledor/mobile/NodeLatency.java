/*
 * Measures TCP connect times from a given Android Network to proxy servers. measure probes every
 * port of each listed server on a shared four-thread pool and keeps the fastest time per server
 * id, while routingHints probes only the first port of each available line under one short
 * deadline and returns a JSON map of id to milliseconds. Both paths end in connect, which opens a
 * socket from the Network's own factory and returns -1 on any IOException. Each call owns its pool
 * and shuts it down in finally.
 */
package com.jalledor.mobile;

import android.net.Network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class NodeLatency {
    /**
     * Per-port timeout for measure; fastest tries ports one after another, so a server with three
     * unreachable ports can take about 5.4 s.
     */
    private static final int TCP_TIMEOUT_MS = 1800;
    /**
     * Kept below the 550 ms batch deadline in routingHints, so a slow or refused connect usually
     * returns -1 before its task is cancelled.
     */
    private static final int AUTO_CONNECT_TIMEOUT_MS = 450;

    private NodeLatency() {
    }

    static Map<String, Integer> measure(JSONArray servers, Network network) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(4);
        try {
            // Insertion-ordered so results are collected in submission order; a repeated id
            // replaces the earlier future, and only the last server with that id is reported.
            Map<String, Future<Integer>> futures = new LinkedHashMap<>();
            for (int index = 0; index < servers.length(); index += 1) {
                JSONObject server = servers.getJSONObject(index);
                if (!server.has("server") || !server.has("ports")) {
                    continue;
                }
                futures.put(
                        server.getString("id"),
                        pool.submit(() -> fastest(server, network))
                );
            }
            Map<String, Integer> latencies = new HashMap<>();
            for (Map.Entry<String, Future<Integer>> entry : futures.entrySet()) {
                // get() waits with no limit; an exception thrown inside fastest surfaces here as
                // an ExecutionException and aborts the whole measurement.
                latencies.put(entry.getKey(), entry.getValue().get());
            }
            return latencies;
        } finally {
            pool.shutdownNow();
        }
    }

    static JSONObject routingHints(JSONArray lineGroups, Network network) throws Exception {
        List<String> ids = new ArrayList<>();
        List<Callable<Integer>> tasks = new ArrayList<>();
        for (int group = 0; group < lineGroups.length(); group += 1) {
            JSONObject item = lineGroups.optJSONObject(group);
            JSONArray lines = item == null ? null : item.optJSONArray("lines");
            if (lines == null) {
                continue;
            }
            for (int index = 0; index < lines.length(); index += 1) {
                JSONObject line = lines.optJSONObject(index);
                if (line == null || !line.optBoolean("available")) {
                    continue;
                }
                String id = line.optString("id");
                String server = line.optString("server");
                JSONArray ports = line.optJSONArray("ports");
                int port = ports == null ? 0 : ports.optInt(0);
                if (id.isEmpty() || server.isEmpty() || port < 1 || port > 65535) {
                    continue;
                }
                ids.add(id);
                // ids and tasks grow together, so index i of the futures returned by invokeAll
                // matches ids.get(i).
                tasks.add(() -> connect(server, port, network, AUTO_CONNECT_TIMEOUT_MS));
            }
        }
        if (tasks.size() < 2) {
            return null;
        }
        ExecutorService pool = Executors.newFixedThreadPool(Math.min(tasks.size(), 8));
        try {
            // Tasks still running after 550 ms are cancelled; for example, results of 120 ms, a
            // refused port and a task still running at the deadline become {a:120, b:3000,
            // c:3000}.
            List<Future<Integer>> futures = pool.invokeAll(tasks, 550, TimeUnit.MILLISECONDS);
            JSONObject latencies = new JSONObject();
            boolean any = false;
            for (int i = 0; i < futures.size(); i += 1) {
                Future<Integer> future = futures.get(i);
                int value = future.isCancelled() ? -1 : future.get();
                any |= value >= 0;
                latencies.put(ids.get(i), value >= 0 ? value : 3000);
            }
            // Returns null when no line connected, the same answer as having fewer than two lines.
            return any ? latencies : null;
        } finally {
            pool.shutdownNow();
        }
    }

    private static int fastest(JSONObject server, Network network) throws Exception {
        String host = server.getString("server");
        JSONArray ports = server.getJSONArray("ports");
        int best = Integer.MAX_VALUE;
        for (int index = 0; index < ports.length(); index += 1) {
            int latency = connect(host, ports.getInt(index), network, TCP_TIMEOUT_MS);
            if (latency >= 0) {
                best = Math.min(best, latency);
            }
        }
        // Returns -1 when every port failed, otherwise the minimum; for example, ports timing 80
        // and 45 give 45.
        return best == Integer.MAX_VALUE ? -1 : best;
    }

    private static int connect(String host, int port, Network network, int timeoutMs) {
        try (Socket socket = network.getSocketFactory().createSocket()) {
            InetSocketAddress address = new InetSocketAddress(host, port);
            // The clock starts after InetSocketAddress has resolved the host, so only the connect
            // itself is timed.
            long started = System.nanoTime();
            socket.connect(address, timeoutMs);
            // Clamped to 1 so a sub-millisecond connect still reads as a positive success rather
            // than 0.
            return Math.max(1, (int) TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - started));
        } catch (IOException exception) {
            return -1;
        }
    }
}
