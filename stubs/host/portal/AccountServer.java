/*
 * Stand-in for the account server, which can't be had: a small JSON server on the JDK's HttpServer,
 * listening on 127.0.0.1 only, that does the real work from a data file of accounts
 * (stubs/accounts.json, or the system property jalledor.accounts). Each shared line is a port on
 * 127.0.0.1 where this server listens, so the tunnel's probes reach it; a line marked dead gets a
 * port where nothing listens. A login lasts the file's sessionMs. Run alone on port 8787:
 * mvn -q -B test-compile exec:java@account-server
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AccountServer {
    private static final long DAY = 86_400_000L;

    /** A failed request: the status and the error body the app reads. */
    private static final class Refusal extends Exception {
        final int status;
        final JSONObject body;

        Refusal(int status, String code, String message) throws Exception {
            super(message);
            this.status = status;
            body = new JSONObject().put("error", message).put("code", code);
        }
    }

    /** An online session: one device of an account holding a connection slot. */
    private static final class Online {
        final String id;
        final String email;
        final String model;
        final long connectedAt = System.nanoTime();
        volatile long deadline;
        volatile String state = "online";

        Online(String id, String email, String model, long deadline) {
            this.id = id;
            this.email = email;
            this.model = model;
            this.deadline = deadline;
        }

        boolean live() {
            return "online".equals(state) && deadline > System.currentTimeMillis();
        }
    }

    private final JSONObject data;
    private final long startedAt = System.currentTimeMillis();
    private final Map<String, JSONObject> accounts = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Long> sessionEnds = new ConcurrentHashMap<>();
    private final Map<String, Online> online = new ConcurrentHashMap<>();
    private final Map<String, String> replacements = new ConcurrentHashMap<>();
    private final Map<String, Integer> ports = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    private AccountServer(JSONObject data) throws Exception {
        this.data = data;
        JSONArray list = data.getJSONArray("accounts");
        for (int index = 0; index < list.length(); index += 1) {
            JSONObject account = list.getJSONObject(index);
            accounts.put(account.getString("email"), account);
            // Devices that the data file says are already online elsewhere.
            for (int device = 0; device < account.optInt("online"); device += 1) {
                Online other = new Online(token(8), account.getString("email"), "device-" + (device + 1), Long.MAX_VALUE);
                online.put(other.id, other);
            }
        }
        InetAddress loopback = InetAddress.getLoopbackAddress();
        JSONArray nodes = data.getJSONArray("nodes");
        for (int index = 0; index < nodes.length(); index += 1) {
            JSONArray lines = nodes.getJSONObject(index).getJSONArray("lines");
            for (int line = 0; line < lines.length(); line += 1) {
                JSONObject item = lines.getJSONObject(line);
                ServerSocket entry = new ServerSocket(0, 50, loopback);
                ports.put(item.getString("id"), entry.getLocalPort());
                if (item.optBoolean("dead")) {
                    entry.close();
                    continue;
                }
                Thread accept = new Thread(() -> {
                    while (true) try (Socket ignored = entry.accept()) {
                        // A probe only needs the connect to succeed.
                    } catch (Exception stopped) {
                        return;
                    }
                }, "line-" + item.getString("id"));
                accept.setDaemon(true);
                accept.start();
            }
        }
    }

    /** Starts the server on 127.0.0.1 (port 0 picks a free one) and returns it. */
    public static HttpServer start(int port) throws Exception {
        String file = System.getProperty("jalledor.accounts", "stubs/accounts.json");
        AccountServer portal = new AccountServer(new JSONObject(
                new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/api/", exchange -> {
            try { portal.handle(exchange); }
            catch (Exception error) { throw new java.io.IOException(error); }
        });
        http.start();
        return http;
    }

    public static void main(String[] args) throws Exception {
        HttpServer http = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787);
        System.out.println("Account server stand-in on http://127.0.0.1:" + http.getAddress().getPort());
    }

    private void handle(HttpExchange exchange) throws Exception {
        int status = 200;
        JSONObject answer;
        try {
            answer = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), exchange);
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = refusal.body;
        } catch (Exception error) {
            status = 400;
            answer = new JSONObject().put("error", "请求无效").put("code", "bad_request");
        }
        try (OutputStream out = exchange.getResponseBody()) {
            byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            out.write(bytes);
        } catch (Exception ignored) {
            // The app went away before the answer.
        }
    }

    private JSONObject route(String method, String path, HttpExchange exchange) throws Exception {
        JSONObject body = "POST".equals(method) ? body(exchange) : new JSONObject();
        if (path.equals("/api/login")) return login(body);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String token = authorization == null ? "" : authorization.replaceFirst("^Bearer ", "");
        String email = sessions.get(token);
        if (email == null || sessionEnds.get(token) < System.currentTimeMillis()) {
            throw new Refusal(401, "unauthorized", "登录已失效，请重新登录。");
        }
        JSONObject account = accounts.get(email);
        String[] parts = path.split("/");
        switch (method + " " + (parts.length == 5 ? "/api/connections/*/" + parts[4] : path)) {
            case "POST /api/logout":
                sessions.remove(token);
                sessionEnds.remove(token);
                return new JSONObject();
            case "GET /api/dashboard":
                return dashboard(account);
            case "GET /api/shared-node":
                return sharedNode();
            case "GET /api/replacement-offer":
                return new JSONObject().put("replacementToken",
                        devices(email).size() >= account.getInt("deviceLimit") ? offer(email) : "");
            case "GET /api/prices":
                return new JSONObject().put("prices", data.getJSONArray("prices"));
            case "POST /api/connect":
                return connect(account, body);
            case "POST /api/connections/*/renew":
                return new JSONObject().put("ttlMs", renew(email, parts[3]));
            case "POST /api/connections/*/release":
                Online session = online.get(parts[3]);
                if (session != null && session.email.equals(email)) session.state = "released";
                return new JSONObject();
            default:
                throw new Refusal(404, "not_found", "未找到该接口");
        }
    }

    private JSONObject login(JSONObject body) throws Exception {
        JSONObject account = accounts.get(body.optString("email").trim());
        if (account == null || !account.getString("password").equals(body.optString("password"))) {
            throw new Refusal(403, "invalid_credentials", "邮箱或密码不正确。");
        }
        String token = token(32);
        sessions.put(token, account.getString("email"));
        sessionEnds.put(token, System.currentTimeMillis() + data.getLong("sessionMs"));
        return new JSONObject().put("token", token);
    }

    private JSONObject dashboard(JSONObject account) throws Exception {
        long now = System.currentTimeMillis();
        long limit = data.getLong("monthlyLimit");
        long used = Math.min(limit, account.optLong("used"));
        JSONObject shared = new JSONObject().put("limit", limit).put("used", used)
                .put("remaining", limit - used).put("resetAt", startedAt + 30 * DAY);
        if (!account.has("sharedDays")) {
            shared.put("status", "unowned");
        } else {
            long expiresAt = startedAt + account.getLong("sharedDays") * DAY;
            shared.put("expiresAt", expiresAt)
                    .put("status", expiresAt <= now ? "expired" : used >= limit ? "exhausted" : "active");
        }
        JSONArray ips = new JSONArray();
        JSONArray owned = account.optJSONArray("ips");
        for (int index = 0; owned != null && index < owned.length(); index += 1) {
            JSONObject ip = owned.getJSONObject(index);
            long expires = startedAt + ip.getLong("days") * DAY;
            ips.put(new JSONObject().put("id", ip.getString("id")).put("address", ip.getString("address"))
                    .put("location", ip.getString("location")).put("expires", expires)
                    .put("status", expires > now ? "active" : "expired"));
        }
        List<Online> devices = devices(account.getString("email"));
        JSONArray models = new JSONArray();
        for (Online device : devices) models.put(device.model);
        return new JSONObject()
                .put("enabled", account.optBoolean("enabled", true))
                .put("shared", shared)
                .put("ips", ips)
                .put("provisioning", account.optInt("provisioning"))
                .put("wallet", new JSONObject().put("balance", account.optLong("balance"))
                        .put("code", account.getString("code")))
                .put("devices", models)
                .put("connectionSlots", new JSONObject().put("limit", account.getInt("deviceLimit"))
                        .put("used", devices.size()))
                .put("traffic", new JSONObject().put("enabled", account.optBoolean("metered", true))
                        .put("synced", account.optBoolean("synced", true)));
    }

    private JSONObject sharedNode() throws Exception {
        JSONArray nodes = new JSONArray();
        JSONArray given = data.getJSONArray("nodes");
        for (int index = 0; index < given.length(); index += 1) {
            JSONObject node = given.getJSONObject(index);
            JSONArray lines = new JSONArray();
            JSONArray entries = new JSONArray();
            for (JSONObject line : lines(node)) {
                boolean available = !"pending".equals(line.optString("state"));
                if (available && entries.length() < 4) entries.put(ports.get(line.getString("id")));
                lines.put(new JSONObject().put("id", line.getString("id")).put("name", line.getString("name"))
                        .put("available", available).put("state", line.optString("state", "ready"))
                        .put("server", "127.0.0.1").put("ports", new JSONArray().put(ports.get(line.getString("id")))));
            }
            nodes.put(new JSONObject().put("id", node.getString("id")).put("name", node.getString("name"))
                    .put("region", node.getString("region")).put("available", entries.length() > 0)
                    .put("server", "127.0.0.1").put("ports", entries).put("lines", lines));
        }
        JSONObject first = given.getJSONObject(0);
        return new JSONObject()
                .put("node", new JSONObject().put("id", first.getString("id")).put("name", first.getString("name")))
                .put("fleet", data.optBoolean("fleet"))
                .put("nodes", nodes)
                .put("refreshAfter", System.currentTimeMillis() + 30_000);
    }

    private JSONObject connect(JSONObject account, JSONObject body) throws Exception {
        String email = account.getString("email");
        String status = dashboard(account).getJSONObject("shared").getString("status");
        if (status.equals("unowned")) throw new Refusal(403, "shared_unowned", "尚未开通共享套餐。");
        if (status.equals("expired")) throw new Refusal(403, "shared_expired", "共享套餐已到期，续费后即可连接。");
        if (status.equals("exhausted")) throw new Refusal(403, "shared_exhausted", "本月共享流量已用完。");
        String model = body.optString("model", "device");
        List<Online> others = new ArrayList<>();
        for (Online device : devices(email)) if (!device.model.equals(model)) others.add(device);
        if (others.size() >= account.getInt("deviceLimit")) {
            String offered = body.optString("replacementToken");
            if (offered.isEmpty() || !email.equals(replacements.remove(offered))) {
                Refusal refusal = new Refusal(409, "device_limit",
                        "已达到 " + account.getInt("deviceLimit") + " 台设备的上限。");
                refusal.body.put("replacementToken", offer(email));
                throw refusal;
            }
            Online oldest = others.get(0);
            for (Online device : others) if (device.connectedAt < oldest.connectedAt) oldest = device;
            oldest.state = "replaced";
        }
        List<String> attempted = new ArrayList<>();
        JSONArray excluded = body.optJSONArray("attemptedRoutes");
        for (int index = 0; excluded != null && index < excluded.length(); index += 1) attempted.add(excluded.getString(index));
        JSONObject latencies = body.optJSONObject("latencies");
        String requested = body.optString("node", "auto");
        JSONObject chosenNode = null;
        JSONObject chosenLine = null;
        long best = Long.MAX_VALUE;
        JSONArray nodes = data.getJSONArray("nodes");
        for (int index = 0; index < nodes.length(); index += 1) {
            JSONObject node = nodes.getJSONObject(index);
            if (!requested.equals("auto") && !requested.equals(node.getString("id"))) continue;
            for (JSONObject line : lines(node)) {
                if ("pending".equals(line.optString("state")) || attempted.contains(line.getString("id"))) continue;
                // Automatic choice takes the line the app measured fastest, else the first one.
                long latency = latencies == null ? 0 : latencies.optLong(line.getString("id"), Long.MAX_VALUE - 1);
                if (latency < 0) latency = Long.MAX_VALUE - 1;
                if (latency < best) {
                    best = latency;
                    chosenNode = node;
                    chosenLine = line;
                }
            }
        }
        if (chosenLine == null) throw new Refusal(503, "fleet_unavailable", "暂无可用线路，请稍后重试。");
        JSONObject reality = data.getJSONObject("reality");
        JSONArray candidates = new JSONArray().put(candidate(chosenNode, chosenLine, reality));
        for (JSONObject line : lines(chosenNode)) {
            if (line != chosenLine && !"pending".equals(line.optString("state"))
                    && !attempted.contains(line.getString("id"))) candidates.put(candidate(chosenNode, line, reality));
        }
        long ttl = data.getLong("ttlMs");
        for (Online device : devices(email)) if (device.model.equals(model)) device.state = "replaced";
        Online session = new Online(token(16), email, model, System.currentTimeMillis() + ttl);
        online.put(session.id, session);
        return new JSONObject()
                .put("onlineSession", new JSONObject().put("id", session.id).put("ttlMs", ttl))
                .put("node", new JSONObject().put("name", chosenNode.getString("name"))
                        .put("routeId", chosenLine.getString("id")))
                .put("fleet", data.optBoolean("fleet"))
                .put("transportFailover", candidates.length() > 1)
                .put("candidates", candidates);
    }

    private long renew(String email, String id) throws Exception {
        Online session = online.get(id);
        if (session != null && session.email.equals(email) && "replaced".equals(session.state)) {
            throw new Refusal(409, "device_replaced", "此设备已被新设备替换，连接已断开。");
        }
        if (session == null || !session.email.equals(email) || !session.live()) {
            throw new Refusal(409, "session_released", "在线会话已结束。");
        }
        long ttl = data.getLong("ttlMs");
        session.deadline = System.currentTimeMillis() + ttl;
        return ttl;
    }

    private JSONObject candidate(JSONObject node, JSONObject line, JSONObject reality) throws Exception {
        return new JSONObject().put("server", "127.0.0.1")
                .put("ports", new JSONArray().put(ports.get(line.getString("id"))))
                .put("serverName", reality.getString("serverName"))
                .put("uuid", java.util.UUID.nameUUIDFromBytes(line.getString("id").getBytes(StandardCharsets.UTF_8)).toString())
                .put("publicKey", reality.getString("publicKey"))
                .put("shortId", reality.getString("shortId"))
                .put("node", new JSONObject().put("name", node.getString("name") + " " + line.getString("name")));
    }

    private static List<JSONObject> lines(JSONObject node) throws Exception {
        List<JSONObject> lines = new ArrayList<>();
        JSONArray given = node.getJSONArray("lines");
        for (int index = 0; index < given.length(); index += 1) lines.add(given.getJSONObject(index));
        return lines;
    }

    private List<Online> devices(String email) {
        List<Online> devices = new ArrayList<>();
        for (Online session : online.values()) if (session.email.equals(email) && session.live()) devices.add(session);
        return devices;
    }

    private String offer(String email) {
        String token = token(32);
        replacements.put(token, email);
        return token;
    }

    private String token(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder hex = new StringBuilder();
        for (byte item : value) hex.append(String.format("%02x", item));
        return hex.toString();
    }

    private static JSONObject body(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) text.write(buffer, 0, read);
        }
        String content = text.toString("UTF-8");
        return new JSONObject(content.isEmpty() ? "{}" : content);
    }
}
