/*
 * Feeds TikTokDiagnostics hand-built connection events from the core and checks the summary line
 * it reports for the recording period. Only flows that belong solely to one of TunnelConfig's two
 * watched packages are counted, split into TCP, QUIC and other, with each flow's traffic added to
 * a TCP or other download total.
 */
package com.jalledor.mobile;

import static org.junit.Assert.assertEquals;

import io.nekohasekai.libbox.Connection;
import io.nekohasekai.libbox.ConnectionEvent;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.ProcessInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/** How connection events from the core are counted in the report. */
@RunWith(RobolectricTestRunner.class)
public class TikTokDiagnosticsTest {
    static ConnectionEvent opened(String id, String network, String protocol, String... packages) {
        // Event type 0 opens a flow, with the packages that own it; as this test uses them, type 1
        // carries bytes and type 2 closes the flow.
        return new ConnectionEvent(id, 0, new Connection(network, protocol, new ProcessInfo(Arrays.asList(packages))), 0);
    }

    @Test
    public void recordCountsOnlyTikTokFlowsAndTheirTraffic() {
        TikTokDiagnostics.start("东京", "connected");
        TikTokDiagnostics.record(new ConnectionEvents(false, Arrays.asList(
                opened("1", "tcp", "tls", TunnelConfig.TIKTOK_GLOBAL),
                opened("2", "udp", "quic", TunnelConfig.TIKTOK_REGIONAL),
                opened("3", "udp", "dns", TunnelConfig.TIKTOK_GLOBAL),
                opened("4", "tcp", "tls", "com.example.browser"),
                opened("5", "tcp", "tls", TunnelConfig.TIKTOK_GLOBAL, "com.example.shared"),
                new ConnectionEvent("1", 1, null, 100),
                new ConnectionEvent("2", 1, null, 40),
                new ConnectionEvent("4", 1, null, 999),
                new ConnectionEvent("1", 2, null, 0),
                new ConnectionEvent("1", 2, null, 0))));
        // A reset forgets flow 2, so its later traffic is not counted.
        TikTokDiagnostics.record(new ConnectionEvents(true, Collections.singletonList(new ConnectionEvent("2", 1, null, 7))));
        // Events recorded after stop, such as flow 6, do not reach the report.
        TikTokDiagnostics.stop();
        TikTokDiagnostics.record(new ConnectionEvents(false, Collections.singletonList(
                opened("6", "tcp", "tls", TunnelConfig.TIKTOK_GLOBAL))));
        assertEquals("0s [东京/connected] TCP=1 QUIC=1 其他=1 关闭=1 TCP下载=100 其他下载=40",
                TikTokDiagnostics.report().split("\n")[2]);
    }
}
