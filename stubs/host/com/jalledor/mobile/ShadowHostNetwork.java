/*
 * Host stand-in for Network.openConnection, which needs the phone's per-network DNS that
 * Robolectric does not give: the one network here is the machine's, so the connection is opened
 * on it directly. Everything else stays Robolectric's ShadowNetwork.
 */
package com.jalledor.mobile;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

@Implements(Network.class)
public class ShadowHostNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }
}
