/*
 * Stand-in for the libbox tunnel core binding (the Go core is not rebuilt): it sets up the core's
 * folders and checks a config before a command server runs it.
 */
package io.nekohasekai.libbox;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Libbox {
    private Libbox() {
    }

    public static void touch() {
    }

    public static void setup(SetupOptions options) throws Exception {
        for (String path : new String[] { options.basePath, options.workingPath, options.tempPath }) {
            if (path == null || !(new File(path).isDirectory() || new File(path).mkdirs())) {
                throw new Exception("cannot use folder " + path);
            }
        }
    }

    public static String version() {
        return "stand-in";
    }

    /** Rejects a config that isn't JSON, has no outbounds, or whose groups name unknown tags. */
    public static void checkConfig(String config) throws Exception {
        JSONArray outbounds = new JSONObject(config).optJSONArray("outbounds");
        if (outbounds == null || outbounds.length() == 0) throw new Exception("config has no outbounds");
        Set<String> tags = new HashSet<>();
        for (int index = 0; index < outbounds.length(); ++index) {
            tags.add(outbounds.getJSONObject(index).getString("tag"));
        }
        for (int index = 0; index < outbounds.length(); ++index) {
            JSONArray members = outbounds.getJSONObject(index).optJSONArray("outbounds");
            for (int member = 0; members != null && member < members.length(); ++member) {
                if (!tags.contains(members.getString(member))) {
                    throw new Exception("unknown outbound " + members.getString(member));
                }
            }
        }
    }

    /** Owners are only known to the platform here; the stand-in core has no socket table. */
    public static ConnectionOwner findConnectionOwner(int protocol, String sourceAddress,
            int sourcePort, String destinationAddress, int destinationPort) throws Exception {
        throw new Exception("connection owner lookup is not available");
    }
}
