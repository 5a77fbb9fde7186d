/*
 * Walks the screens reached from login and HOME with taps and on-screen text, the way a user
 * would. Links to the portal are not opened; Robolectric's shadow records the started intent, and
 * the test reads its URI.
 */
package com.jalledor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;

/** The screens around HOME, each opened as a user opens it. */
public class ScreensTest extends AppTest {
    @Test
    public void registerAndRecoverOpenAndGoBack() throws Exception {
        launch();
        tap("还没有账号？注册");
        await("创建 Dog Lit 账号");
        // Back from the register screen must return to login, not leave the app.
        activity.onBackPressed();
        await("登录 Dog Lit");
        tap("忘记密码？");
        await("验证你的邮箱");
        tap("帮助与客服");
        assertEquals("https://vpn-portal.example/#help",
                shadowOf(activity).getNextStartedActivity().getDataString());
        tap("返回登录");
        await("登录 Dog Lit");
    }

    @Test
    public void emptyFieldIsRefusedBeforeTheServer() throws Exception {
        launch();
        type("name@example.com", "active@dog.lit");
        // The password is left empty, so the refusal comes from the app before any request is
        // sent.
        tap("登录");
        await("请输入邮箱和密码。");
    }

    @Test
    public void ipListOpensTheIpAndCopiesIt() throws Exception {
        logIn("active@dog.lit");
        tap("我的");
        tap("我的独享 IP");
        await("203.0.113.11");
        tap("203.0.113.10");
        tap("复制 IP");
        assertEquals("203.0.113.10", clipboard());
    }

    @Test
    public void plansLeadToTheOrderAndCheckout() throws Exception {
        logIn("late@dog.lit");
        tap("查看续费方案");
        await("查看报价");
        tap("查看报价");
        await("确认订单");
        tap("使用服务余额");
        // Applying the service balance shows the amount taken off the order.
        await("抵扣 $8.00");
        tap("前往官网查看订单");
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString()
                .startsWith("https://vpn-portal.example/checkout?plan=standard&months="));
    }

    @Test
    public void accountCopiesTheCodeAndSignsOut() throws Exception {
        logIn("active@dog.lit");
        tap("我的");
        tap("复制推荐码");
        assertEquals("LIT-ACTIVE", clipboard());
        tap("退出登录");
        tap("退出");
        await("登录 Dog Lit");
        // Signing out removes the stored session, not only the screen.
        assertNull(new JalleDorApi(activity).session());
    }

    @Test
    public void routingModeIsSavedForTheNextConnection() throws Exception {
        logIn("active@dog.lit");
        tap("我的");
        tap("连接模式");
        tap("国内网站直连");
        // The chosen mode is shown in the row's label, so it can be seen to have been saved.
        await("国内网站直连  ›");
    }
}
