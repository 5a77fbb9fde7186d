package com.jalledor.mobile;

import org.junit.Test;

/** Connecting from HOME through JalleDorVpn and the tunnel core stand-in. */
public class TunnelTest extends AppTest {
    @Test
    public void connectsAndDisconnects() throws Exception {
        logIn("active@dog.lit");
        tap("连接");
        await("已连接");
        tap("断开");
        await("未连接");
    }

    @Test
    public void deadLineFailsOverToTheNext() throws Exception {
        logIn("active@dog.lit");
        tap("切换线路");
        await("东京");
        tap("东京");
        await("手动选择");
        tap("连接");
        await("已连接");
        await("二号线");
    }
}
