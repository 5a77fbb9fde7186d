/*
 * Checks how TunnelConfig.build turns a connect answer into the core's JSON config and fills the
 * names list with one node name per route. Candidates become numbered routes with a health check
 * and a selector when failover is on. Domestic bypass adds a direct outbound for listed domains. A
 * single bad entry fails the whole build.
 */
package com.jalledor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules by which the server's connect answer becomes the core's config. */
@RunWith(RobolectricTestRunner.class)
public class TunnelConfigTest {
    static JSONObject candidate(String name, String server, Integer... ports) throws JSONException {
        // A candidate with a node name, a host, a list of ports and fixed handshake fields; only
        // name, host and ports differ between calls.
        return new JSONObject().put("node", new JSONObject().put("name", name)).put("server", server)
                .put("ports", new JSONArray(Arrays.asList(ports))).put("serverName", "line.dog.lit")
                .put("uuid", "u").put("publicKey", "k").put("shortId", "s");
    }

    @Test
    public void candidatesBecomeNumberedRoutesWithASelectorForFailover() throws Exception {
        List<String> names = new ArrayList<>();
        // The first candidate lists 443 twice and a 0, which yield one route between them; with
        // 8443 and the second candidate's 443 that makes three routes.
        JSONObject config = new JSONObject(TunnelConfig.build(new JSONObject().put("transportFailover", true)
                .put("candidates", new JSONArray().put(candidate("一号线", "127.0.0.1", 443, 443, 0, 8443))
                        .put(candidate("二号线", "127.0.0.2", 443))), names, false));
        assertEquals(Arrays.asList("一号线", "一号线", "二号线"), names);
        JSONArray outbounds = config.getJSONArray("outbounds");
        // Outbound 1 is the first candidate's second route, so routes keep the order of candidates
        // and then ports.
        assertEquals(8443, outbounds.getJSONObject(1).getInt("server_port"));
        assertEquals("route-2", outbounds.getJSONObject(2).getString("tag"));
        // After the three routes come the health check at index 3 and the selector at index 4,
        // which starts on route-0.
        assertEquals("route-health", outbounds.getJSONObject(3).getString("tag"));
        assertEquals("route-0", outbounds.getJSONObject(4).getString("default"));
        // Traffic that no rule catches goes to the outbound tagged proxy.
        assertEquals("proxy", config.getJSONObject("route").getString("final"));
    }

    @Test
    public void domesticBypassSendsListedDomainsDirect() throws Exception {
        JSONObject reality = candidate("东京", "127.0.0.1", 443);
        String plain = TunnelConfig.build(new JSONObject().put("reality", reality), new ArrayList<>(), false);
        String bypass = TunnelConfig.build(new JSONObject().put("reality", reality), new ArrayList<>(), true);
        // With a single reality answer and no failover, outbound 1 is the proxy itself.
        assertEquals("proxy", new JSONObject(plain).getJSONArray("outbounds").getJSONObject(1).getString("tag"));
        // The domestic outbound and its rule appear only when bypass is asked for.
        assertTrue(!plain.contains("domestic") && bypass.contains("\"outbound\":\"domestic\""));
    }

    @Test
    public void badEntriesRejectTheWholeConfig() throws Exception {
        // A host that is not a valid name or address rejects the config.
        assertThrows(JSONException.class, () -> TunnelConfig.build(new JSONObject().put("candidates",
                new JSONArray().put(candidate("a", "bad host!", 443))), new ArrayList<>(), false));
        // Port 70000 is outside 1 to 65535 and rejects the config.
        assertThrows(JSONException.class, () -> TunnelConfig.build(new JSONObject().put("candidates",
                new JSONArray().put(candidate("a", "127.0.0.1", 0, 70000))), new ArrayList<>(), false));
        // A websocket transport with a path is not accepted and also throws.
        assertThrows(JSONException.class, () -> TunnelConfig.build(new JSONObject().put("candidates",
                new JSONArray().put(candidate("a", "line.dog.lit", 8443).put("transport", "websocket")
                        .put("path", "/link"))), new ArrayList<>(), false));
    }
}
