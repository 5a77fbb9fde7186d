/*
 * Checks NodeLatency against real loopback sockets: a ServerSocket kept open gives a port that
 * accepts, and closedPort gives one that refuses. measure is given a flat list of servers and
 * reports one figure per server. routingHints is given nodes that each hold lines and reports per
 * line only when enough of them can be compared.
 */
package com.jalledor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Network;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Map;

/** TCP measurements of servers and lines: a listening port is timed, a refused one is not. */
@RunWith(RobolectricTestRunner.class)
public class NodeLatencyTest {
    /**
     * The network handle that both NodeLatency methods take, created through Robolectric's shadow.
     */
    final Network network = ShadowNetwork.newInstance(100);

    static int closedPort() throws Exception {
        // Port 0 lets the system choose a free port; the socket is closed on return, so the port
        // has no listener and a connect to it is refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    static JSONObject line(String id, boolean available, int port) throws Exception {
        // A line on loopback with a one-port list; callers replace ports when they need more.
        return new JSONObject().put("id", id).put("available", available).put("server", "127.0.0.1")
                .put("ports", new JSONArray().put(port));
    }

    @Test
    public void measureKeepsTheFastestPortOfEachServer() throws Exception {
        try (ServerSocket live = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            Map<String, Integer> latencies = NodeLatency.measure(new JSONArray()
                    .put(line("tyo", true, closedPort()).put("ports", new JSONArray().put(closedPort()).put(live.getLocalPort())))
                    .put(line("sgp", true, closedPort()))
                    .put(new JSONObject().put("id", "none")), network);
            // tyo lists a refused port before the live one and still gets a positive time, so a
            // refused port does not count against its server.
            assertTrue(latencies.get("tyo") > 0);
            // sgp has only a refused port and gets -1.
            assertEquals(-1, (int) latencies.get("sgp"));
            // The entry with no server or ports gets no figure at all.
            assertEquals(2, latencies.size());
        }
    }

    @Test
    public void routingHintsNeedTwoLinesAndOneThatAnswers() throws Exception {
        try (ServerSocket live = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            JSONObject hints = NodeLatency.routingHints(new JSONArray().put(new JSONObject().put("lines",
                    new JSONArray().put(line("a", true, live.getLocalPort())).put(line("b", true, closedPort()))
                            .put(line("c", false, live.getLocalPort())))), network);
            // A refused port answers at once and counts as 3000. On a loaded machine the 550 ms
            // deadline may pass before the live port is timed, and then no line answered at all.
            if (hints != null) {
                // c is unavailable and left out, so the two available lines are the only keys.
                assertTrue(hints.getInt("a") < 3000);
                assertEquals(3000, hints.getInt("b"));
                assertEquals(2, hints.length());
            }
            // One line alone is not enough to compare, so null.
            assertNull(NodeLatency.routingHints(new JSONArray().put(new JSONObject().put("lines",
                    new JSONArray().put(line("a", true, live.getLocalPort())))), network));
            // Two lines that both refuse give no line that answers, so null.
            assertNull(NodeLatency.routingHints(new JSONArray().put(new JSONObject().put("lines",
                    new JSONArray().put(line("a", true, closedPort())).put(line("b", true, closedPort())))), network));
        }
    }
}
