/*
 * Drives MainActivity through login and the account screens against the account server that the
 * AppTest base runs, checking the results through on-screen text. The email used to log in picks
 * the plan state the server answers with, from an active plan to a paused account. logIn leaves
 * the app on HOME with the plan loaded, so each test starts from there.
 */
package com.jalledor.mobile;

import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

/** Logging in and out, and each state of the shared plan that HOME shows. */
public class AccountTest extends AppTest {
    @Test
    public void activePlanShowsTheConnectScreen() throws Exception {
        logIn("active@dog.lit");
        await("切换线路");
    }

    @Test
    public void storedSessionOpensHomeAndTheDedicatedTab() throws Exception {
        logIn("active@dog.lit");
        // A second activity, started without typing, reaches HOME only if the session stored by
        // logIn is read back on launch.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await("切换线路");
        tap("独享 IP");
        await("独享连接暂未开放");
    }

    @Test
    public void dashboardIsPolledWhileOpen() throws Exception {
        logIn("active@dog.lit");
        tap("我的");
        await("0 / 3 台");
        JalleDorApi api = new JalleDorApi(activity);
        // Another client takes a slot on the server; the open account screen shows it only if the
        // dashboard is fetched again while open.
        api.connect(api.session(), "Other phone", null, null, false, null, null);
        await("1 / 3 台");
    }

    @Test
    public void queuedLoginSendsTheSubmittedAddress() throws Exception {
        launch();
        CountDownLatch held = new CountDownLatch(1);
        Field worker = MainActivity.class.getDeclaredField("worker");
        worker.setAccessible(true);
        ((ExecutorService) worker.get(activity)).execute(() -> {
            try { held.await(); } catch (InterruptedException ignored) { }
        });
        type("name@example.com", "active@dog.lit");
        type("输入登录密码", "dog-lit-1");
        tap("登录");
        type("name@example.com", "new@dog.lit");
        tap("忘记密码？");
        held.countDown();
        // HOME appearing shows the login used the address typed when 登录 was tapped, not the one
        // typed afterwards.
        await("切换线路");
    }

    @Test
    public void wrongPasswordShowsTheServerMessage() throws Exception {
        launch();
        type("name@example.com", "active@dog.lit");
        type("输入登录密码", "wrong");
        tap("登录");
        await("邮箱或密码不正确。");
    }

    @Test
    public void expiredSessionReturnsToLogin() throws Exception {
        // commit writes the preferences at once, so a session the server refuses is in place
        // before launch; the app must then fall back to login and show the expiry message.
        RuntimeEnvironment.getApplication().getSharedPreferences("jalledor-session", Context.MODE_PRIVATE)
                .edit().putString("session", "gone").putString("email", "active@dog.lit").commit();
        launch();
        await("登录 Dog Lit");
        await("登录已失效，请重新登录。");
    }

    @Test
    public void exhaustedPlanShowsTheReset() throws Exception {
        logIn("full@dog.lit");
        await("本月流量已用完");
        tap("独享 IP");
        await("独享 IP 开通中");
    }

    @Test
    public void expiredPlanOffersRenewal() throws Exception {
        logIn("late@dog.lit");
        await("共享套餐已到期");
    }

    @Test
    public void pausedAccountOffersSupport() throws Exception {
        logIn("paused@dog.lit");
        await("账号已暂停");
    }

    @Test
    public void unownedPlanOffersPlans() throws Exception {
        logIn("new@dog.lit");
        await("尚未开通共享套餐");
    }
}
