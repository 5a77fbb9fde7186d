package com.jalledor.mobile;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs MainActivity in the host stand-in against the account server stand-in, as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest extends DogLitHost {
    MainActivity logIn(String email) throws Exception {
        launch();
        type("name@example.com", email);
        type("输入登录密码", "dog-lit-1");
        tap("登录");
        await(() -> find("独享 IP") != null && find("正在读取套餐") == null, "HOME with the plan");
        return activity;
    }

    /** Static state outlives a test in Robolectric: each test starts from a freshly started app's. */
    @Before
    public void freshApp() throws Exception {
        JalleDorVpn.state = "idle";
        JalleDorVpn.message = "";
        JalleDorVpn.node = "";
        TikTokDiagnostics.stop();
        Field samples = TikTokDiagnostics.class.getDeclaredField("samples");
        Field started = TikTokDiagnostics.class.getDeclaredField("started");
        samples.setAccessible(true);
        started.setAccessible(true);
        ((Map<?, ?>) samples.get(null)).clear();
        started.setLong(null, 0);
    }

    /** A test that leaves the tunnel running stops it, so the next starts from idle. */
    @After
    public void stopTunnel() throws Exception {
        if (service == null) return;
        service.get().onStartCommand(null, 0, 2);
        await(() -> service == null, "the tunnel stopped");
    }

    void await(String text) {
        await(() -> find(text) != null, text);
    }

    void await(BooleanSupplier condition, String what) {
        // Long enough for the service's first renewal, 20 s after it starts.
        long end = System.currentTimeMillis() + 30_000;
        try {
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > end) fail("never saw " + what + " in " + texts());
                run(20);
            }
        } catch (InterruptedException stop) {
            fail("interrupted");
        }
    }

    @Override
    boolean tap(String text) {
        assertTrue("no " + text + " in " + texts(), super.tap(text));
        step();
        return true;
    }

    @Override
    boolean type(String hint, String value) {
        assertTrue("no field " + hint + " in " + texts(), super.type(hint, value));
        return true;
    }
}
