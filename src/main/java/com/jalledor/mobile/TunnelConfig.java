/*
 * Turns a generated node description into the JSON configuration string for the tunnel core. Up to
 * eight candidates, each with up to four distinct ports, become one outbound per port, tagged
 * route-0, route-1 and so on, and the matching node name is appended to the caller's nodes list in
 * the same order. These outbounds are grouped under a URL test, optionally placed behind a
 * selector, and combined with DNS servers, a tun inbound and route rules, plus a direct path for
 * the listed domains when domesticBypass is set. A missing required key, an invalid address or a
 * bad websocket entry throws JSONException instead of producing a partial config.
 */
package com.jalledor.mobile;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class TunnelConfig {
    /**
     * The URL-test group uses this address to check each route every 30 seconds.
     */
    private static final String EXIT_PROBE = "https://www.gstatic.com/generate_204";
    static final String TIKTOK_GLOBAL = "com.zhiliaoapp.musically";
    static final String TIKTOK_REGIONAL = "com.ss.android.ugc.trill";
    /**
     * Matched as domain suffixes by both the DNS rule and the route rule when domesticBypass is
     * on.
     */
    private static final List<String> DOMESTIC_DOMAINS = Arrays.asList(
            "cn", "baidu.com", "bdstatic.com", "bdimg.com", "qq.com", "qpic.cn",
            "bilibili.com", "bilivideo.com", "hdslb.com", "taobao.com", "tmall.com",
            "alicdn.com", "jd.com", "360buyimg.com", "163.com", "126.net",
            "douyin.com", "douyinpic.com", "douyinvod.com", "zhihu.com", "zhimg.com",
            "xiaohongshu.com", "xhscdn.com", "weibo.com", "sinaimg.cn", "amap.com",
            "meituan.com"
    );

    private TunnelConfig() {
    }

    static String build(JSONObject generated, List<String> nodes, boolean domesticBypass) throws JSONException {
        JSONArray candidates = generated.optJSONArray("candidates");
        // Without a candidates array, the single reality object is used as the only candidate.
        if (candidates == null) {
            candidates = new JSONArray().put(generated.getJSONObject("reality"));
        }
        JSONArray routes = new JSONArray();
        JSONArray tags = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int candidateIndex = 0; candidateIndex < candidates.length() && candidateIndex < 8; candidateIndex += 1) {
            JSONObject source = candidates.getJSONObject(candidateIndex);
            JSONArray ports = source.getJSONArray("ports");
            String address = source.getString("server");
            // One bad address rejects the whole build instead of skipping that candidate.
            if (!address.matches("[A-Za-z0-9.:-]{1,253}")) {
                throw new JSONException("线路地址无效");
            }
            for (int portIndex = 0; portIndex < ports.length() && portIndex < 4; portIndex += 1) {
                int port = ports.getInt(portIndex);
                // Ports outside 1 to 65535 and repeated address/port pairs are skipped; ports
                // [443, 443, 0, 8443] give routes for 443 and 8443 only.
                if (port < 1 || port > 65535 || !seen.add(address + "/" + port)) {
                    continue;
                }
                // Numbering by the current tag count keeps tags contiguous even when ports are
                // skipped, and tag i pairs with the i-th name added to nodes.
                String tag = "route-" + tags.length();
                tags.put(tag);
                JSONObject node = source.optJSONObject("node");
                if (node == null) {
                    // A candidate without its own node falls back to the top-level node.
                    node = generated.getJSONObject("node");
                }
                nodes.add(node.getString("name"));
                JSONObject tls = new JSONObject()
                        .put("enabled", true)
                        .put("server_name", source.getString("serverName"));
                JSONObject route = new JSONObject()
                        .put("type", "vless")
                        .put("tag", tag)
                        .put("server", address)
                        .put("server_port", port)
                        .put("uuid", source.getString("uuid"))
                        .put("tls", tls);
                String transport = source.optString("transport");
                if ("websocket".equals(transport)) {
                    // A websocket entry must use port 443, a server equal to its serverName and
                    // the path /link; anything else aborts the build.
                    if (port != 443 || !address.equals(source.getString("serverName"))
                            || !"/link".equals(source.getString("path"))) {
                        throw new JSONException("HTTPS 测试入口参数无效");
                    }
                    route.put("transport", new JSONObject()
                            .put("type", "ws")
                            .put("path", "/link"));
                } else {
                    // Every other transport is treated as reality, with a default fingerprint and
                    // flow when the candidate omits them.
                    tls.put("utls", new JSONObject()
                            .put("enabled", true)
                            .put("fingerprint", source.optString("fingerprint", "chrome")));
                    tls.put("reality", new JSONObject()
                            .put("enabled", true)
                            .put("public_key", source.getString("publicKey"))
                            .put("short_id", source.getString("shortId")));
                    route.put("flow", source.optString("flow", "xtls-rprx-vision"));
                }
                routes.put(route);
            }
        }
        // Reached when every port was invalid or duplicated.
        if (tags.length() == 0) {
            throw new JSONException("没有可用的共享入口");
        }
        boolean failover = generated.optBoolean("transportFailover");
        // With failover, the test group is renamed so the selector below can take the proxy tag
        // that route.final and the remote DNS detour point at; without failover, the test group is
        // proxy itself.
        routes.put(new JSONObject()
                .put("type", "urltest")
                .put("tag", failover ? "route-health" : "proxy")
                .put("outbounds", tags)
                .put("url", EXIT_PROBE)
                .put("interval", "30s")
                .put("tolerance", 100)
                .put("idle_timeout", "3m"));
        if (failover) {
            // The selector starts on route-0 and is set to interrupt existing connections when its
            // choice changes.
            routes.put(new JSONObject()
                    .put("type", "selector")
                    .put("tag", "proxy")
                    .put("outbounds", tags)
                    .put("default", tags.getString(0))
                    .put("interrupt_exist_connections", true));
        }
        // local is plain UDP and serves as default_domain_resolver for outbound server names,
        // while remote runs over TLS through proxy and is the final DNS server.
        JSONArray dnsServers = new JSONArray()
                .put(new JSONObject().put("type", "udp").put("tag", "local").put("server", "1.1.1.1"))
                .put(new JSONObject()
                        .put("type", "tls")
                        .put("tag", "remote")
                        .put("server", "1.1.1.1")
                        .put("detour", "proxy"));
        JSONObject dns = new JSONObject()
                .put("servers", dnsServers)
                .put("final", "remote")
                .put("strategy", "ipv4_only");
        JSONObject tun = new JSONObject()
                .put("type", "tun")
                .put("tag", "tun-in")
                .put("address", new JSONArray().put("172.19.0.1/30"))
                .put("mtu", 1280)
                .put("auto_route", true)
                .put("strict_route", false)
                .put("stack", "gvisor");
        // The first rule rejects UDP to port 443 from the two listed packages, with no_drop set,
        // and it comes before traffic is sniffed and DNS is hijacked.
        JSONArray routeRules = new JSONArray()
                .put(new JSONObject()
                        .put("package_name", new JSONArray()
                                .put(TIKTOK_GLOBAL)
                                .put(TIKTOK_REGIONAL))
                        .put("network", "udp")
                        .put("port", 443)
                        .put("action", "reject")
                        .put("no_drop", true))
                .put(new JSONObject().put("action", "sniff"))
                .put(new JSONObject().put("protocol", "dns").put("action", "hijack-dns"));
        // The domestic rules are appended after the DNS hijack rule and use the same domain list
        // for DNS and routing, so matching domains are resolved by domestic-dns and also sent out
        // the direct outbound.
        if (domesticBypass) {
            routes.put(new JSONObject().put("type", "direct").put("tag", "domestic"));
            dnsServers.put(new JSONObject()
                    .put("type", "https")
                    .put("tag", "domestic-dns")
                    .put("server", "223.5.5.5")
                    .put("path", "/dns-query")
                    .put("tls", new JSONObject()
                            .put("enabled", true)
                            .put("server_name", "dns.alidns.com")));
            dns.put("rules", new JSONArray()
                    .put(new JSONObject()
                            .put("domain_suffix", new JSONArray(DOMESTIC_DOMAINS))
                            .put("action", "route")
                            .put("server", "domestic-dns")));
            routeRules.put(new JSONObject()
                    .put("domain_suffix", new JSONArray(DOMESTIC_DOMAINS))
                    .put("action", "route")
                    .put("outbound", "domestic"));
        }
        // Traffic that matches no rule goes to proxy, and automatic interface detection is turned
        // off.
        JSONObject route = new JSONObject()
                .put("rules", routeRules)
                .put("final", "proxy")
                .put("auto_detect_interface", false)
                .put("default_domain_resolver", "local");
        return new JSONObject()
                .put("log", new JSONObject().put("level", "warn"))
                .put("dns", dns)
                .put("inbounds", new JSONArray().put(tun))
                .put("outbounds", routes)
                .put("route", route)
                .toString();
    }
}
