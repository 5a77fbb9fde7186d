/*
 * Connects from HOME through JalleDorVpn and checks what the user and the server see: the online
 * slot taken and then released, failover from a dead line to the next, and the device limit with
 * its offer to replace the oldest device. The last tests use a second client against the same
 * server, and the diagnostics screen while connected.
 */
package com.jalledor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Connecting from HOME through JalleDorVpn and the tunnel core stand-in. */
public class TunnelTest extends AppTest {
    @Test
    public void connectsAndDisconnects() throws Exception {
        logIn("active@dog.lit");
        tap("连接");
        await("已连接");
        JalleDorApi api = new JalleDorApi(activity);
        // The server counts the connection as one used slot.
        assertEquals(1, api.dashboard(api.session()).getJSONObject("connectionSlots").getInt("used"));
        tap("断开");
        await("未连接");
        // The release after 断开 reaches the server some time later, so the count is polled until it
        // drops to 0.
        await(() -> {
            try {
                return api.dashboard(api.session()).getJSONObject("connectionSlots").getInt("used") == 0;
            } catch (Exception error) {
                return false;
            }
        }, "the online session released");
    }

    @Test
    public void deadLineFailsOverToTheNext() throws Exception {
        logIn("active@dog.lit");
        tap("切换线路");
        tap("测速");
        // Wait until the speed test shows its TCP timing before picking a line.
        await("TCP ");
        tap("东京");
        await("手动选择");
        tap("连接");
        // The manually chosen first line does not answer, and ending on 二号线 shows the connection
        // moved on to the next line.
        await("已连接");
        await("二号线");
    }

    @Test
    public void deviceLimitOffersToReplaceTheOldestDevice() throws Exception {
        logIn("one@dog.lit");
        // This account is shown a prompt after login; it is dismissed first so the connect below
        // meets the device limit.
        tap("暂不连接");
        await("流量计量尚未启用");
        tap("连接");
        // The server refuses the connect for the device limit and the app offers to disconnect the
        // old device.
        await("断开并连接");
        tap("断开并连接");
        await("已连接");
    }

    @Test
    public void tikTokDiagnosticsRecordsWhileConnected() throws Exception {
        logIn("active@dog.lit");
        tap("切换线路");
        tap("东京");
        await("手动选择");
        tap("连接");
        await("已连接");
        tap("我的");
        tap("TikTok 诊断");
        tap("开始记录");
        // The service notes the recording on its own thread.
        await(() -> TikTokDiagnostics.report().contains("正在记录"), "the recording state");
        tap("TikTok 诊断");
        tap("标记转圈");
        tap("TikTok 诊断");
        tap("结束并复制");
        String report = clipboard();
        // The report keeps the state before and after recording began.
        assertTrue(report, report.contains("[东京 二号线/connected > 东京 二号线/正在记录]"));
        assertTrue(report, report.contains("s [刚才转圈]"));
    }

    @Test
    public void replacedDeviceIsDisconnectedAtItsRenewal() throws Exception {
        logIn("one@dog.lit");
        tap("断开并连接");
        await("已连接");
        JalleDorApi api = new JalleDorApi(activity);
        String replacement = "";
        try {
            // The account's only slot is taken, so this connect is refused with a Failure that
            // carries the replacement token.
            api.connect(api.session(), "Other phone", null, null, false, null, null);
        } catch (JalleDorApi.Failure limit) {
            replacement = limit.replacementToken;
        }
        // Connecting with the token takes over the slot; the phone learns of it at its next
        // renewal, within the wait in await.
        api.connect(api.session(), "Other phone", null, replacement, false, null, null);
        await("此设备已被新设备替换，连接已断开。");
        await("重试");
    }
}
