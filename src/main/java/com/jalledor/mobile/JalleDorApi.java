/*
 * JSON client of the account server. The session token and email live in the app's preferences;
 * with a network supplier (the VPN service) requests go through that network so they bypass the
 * tunnel. The base URL is the system property jalledor.api, the portal by default. Each call goes
 * through request, which sends the bearer token and JSON body and turns an error answer into a
 * Failure that carries the status, the code and any replacement token.
 */
package com.jalledor.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Network;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.Supplier;

/**
 * Each endpoint method is a thin wrapper over request. Only login writes the preferences and only
 * clearSession removes from them. Only logout and releaseConnection swallow errors; every other
 * call passes a Failure, a JSONException or an I/O error on to its caller.
 */
final class JalleDorApi {
    /** A refusal from the server; its message is shown to the user as is. */
    static final class Failure extends Exception {
        /**
         * The HTTP status of the refusal, always 400 or above since request only throws it there;
         * code and replacementToken are empty strings when the error body lacks them.
         */
        public final int status;
        public final String code;
        public final String replacementToken;

        Failure(int status, String code, String message, String replacementToken) {
            super(message);
            this.status = status;
            this.code = code;
            this.replacementToken = replacementToken;
        }
    }

    private final SharedPreferences preferences;
    /**
     * Asked once per request, so a network that appears or goes away later is picked up by the
     * next call; a null answer means the default route.
     */
    private final Supplier<Network> network;

    JalleDorApi(Context context) {
        // A supplier that always answers null, so every request opens on the process's default
        // network.
        this(context, () -> null);
    }

    JalleDorApi(Context context, Supplier<Network> network) {
        preferences = context.getSharedPreferences("jalledor-session", Context.MODE_PRIVATE);
        this.network = network;
    }

    String session() {
        // Null when no login is stored, which callers can take as logged out.
        return preferences.getString("session", null);
    }

    String email() {
        // Empty by default; clearSession leaves this key alone, so the last address outlives a
        // logout.
        return preferences.getString("email", "");
    }

    void clearSession() {
        preferences.edit().remove("session").apply();
    }

    String login(String email, String password) throws Exception {
        // No bearer token is sent here; getString throws if the answer has no token, before the
        // preferences are touched, so a partial answer stores nothing.
        String token = request("POST", "/api/login", null,
                new JSONObject().put("email", email).put("password", password)).getString("token");
        preferences.edit().putString("session", token).putString("email", email).apply();
        return token;
    }

    void logout(String token) {
        // Only tells the server; the stored session is removed separately through clearSession.
        try { request("POST", "/api/logout", token, new JSONObject()); }
        catch (Exception ignored) {
            // The local session is already gone; the server lets it expire.
        }
    }

    JSONObject dashboard(String token) throws Exception {
        return request("GET", "/api/dashboard", token, null);
    }

    JSONObject sharedNode(String token) throws Exception {
        return request("GET", "/api/shared-node", token, null);
    }

    String replacementOffer(String token) throws Exception {
        // Empty string when the server offers no replacement.
        return request("GET", "/api/replacement-offer", token, null).optString("replacementToken");
    }

    JSONArray prices(String token) throws Exception {
        return request("GET", "/api/prices", token, null).getJSONArray("prices");
    }

    JSONObject connect(String token, String model, String requestedNode, String replacementToken,
            boolean fleet, JSONArray attemptedRoutes, JSONObject latencies) throws Exception {
        // putOpt drops null arguments, so absent node, replacement, routes or latencies are left
        // out of the body, while model and fleet are always sent.
        return request("POST", "/api/connect", token, new JSONObject()
                .put("model", model)
                .putOpt("node", requestedNode)
                .putOpt("replacementToken", replacementToken)
                .put("fleet", fleet)
                .putOpt("attemptedRoutes", attemptedRoutes)
                .putOpt("latencies", latencies));
    }

    long renewConnection(String token, String onlineId) throws Exception {
        // The id is URL-encoded so characters such as '/' cannot split the path; getLong throws if
        // the answer has no ttlMs.
        return request("POST", "/api/connections/" + URLEncoder.encode(onlineId, "UTF-8") + "/renew",
                token, new JSONObject()).getLong("ttlMs");
    }

    void releaseConnection(String token, String onlineId) {
        // A missing or empty id means nothing was held, so no request is made.
        if (onlineId == null || onlineId.isEmpty()) return;
        try {
            request("POST", "/api/connections/" + URLEncoder.encode(onlineId, "UTF-8") + "/release",
                    token, new JSONObject());
        } catch (Exception ignored) {
            // An unreleased session runs out at the end of its ttl.
        }
    }

    private JSONObject request(String method, String path, String token, JSONObject body)
            throws Exception {
        // The base URL is read on each call, so changing the property redirects the next request.
        URL url = new URL(System.getProperty("jalledor.api", "https://vpn-portal.example") + path);
        Network through = network.get();
        HttpURLConnection connection = (HttpURLConnection) (through == null
                ? url.openConnection() : through.openConnection(url));
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(method);
            connection.setRequestProperty("Accept", "application/json");
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                // Closing the stream finishes the body before getResponseCode sends the request
                // and waits for the answer.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // Error answers are read from the error stream, which can be null when there is no
            // body; the null check below then leaves the text empty.
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            if (in != null) try (InputStream stream = in) {
                byte[] buffer = new byte[8192];
                for (int read; (read = stream.read(buffer)) > 0; ) text.write(buffer, 0, read);
            }
            String content = text.toString("UTF-8");
            // An empty success body, such as a 204, becomes an empty object so callers never parse
            // an empty string.
            if (status < 400) return new JSONObject(content.isEmpty() ? "{}" : content);
            // A body that does not start with '{' (an HTML error page, say) is ignored, so every
            // field falls back to its default.
            JSONObject error = content.startsWith("{") ? new JSONObject(content) : new JSONObject();
            // The message is error, else message, else a default with the status; a 502 with an
            // empty body reads 请求失败（502）.
            throw new Failure(status, error.optString("code"),
                    error.optString("error", error.optString("message", "请求失败（" + status + "）")),
                    error.optString("replacementToken"));
        } finally {
            // Runs on both the return and the throw, so no connection is left open.
            connection.disconnect();
        }
    }
}
