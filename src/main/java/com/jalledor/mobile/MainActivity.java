/*
 * Runs the whole client UI from one activity. A Screen value picks which builder method fills a
 * freshly built scrolling page, and a back stack of Screens handles navigation. Network calls run
 * one at a time on a single worker thread, and each result is posted back to the main thread,
 * where it is dropped if the activity is destroyed or the session it started with has changed. A
 * dashboard JSON, polled every eight seconds while resumed, feeds the shared-plan, dedicated-IP
 * and account screens, and applyDashboard decides whether a change needs a full re-render or only
 * an in-place text update. The tunnel is started and stopped through intents to the JalleDorVpn
 * service, whose static state and node fields, together with a health broadcast, drive the
 * connection controls.
 */
package com.jalledor.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * Each value selects one builder method in render. LOGIN, REGISTER and RECOVER are normally
     * seen without a session, so they get no bottom bar; PLANS and ORDER never get one.
     */
    private enum Screen { LOGIN, REGISTER, RECOVER, HOME, NODES, ACCOUNT, PLANS, ORDER, IPS, IP }

    /**
     * Value held in selectedSharedNode, and stored in preferences, when no specific node is
     * chosen. startTunnel sends it as the requested node and asks for routing latencies only in
     * this case and only in fleet mode.
     */
    private static final String AUTO_NODE = "auto";
    /**
     * Milliseconds in one day, used by renewalDays to turn the distance to an expiry into whole
     * days.
     */
    private static final long DAY_MS = 86400000L;
    /**
     * Fallback location label, used when neither the live tunnel, the chosen node nor the server's
     * current node gives a name.
     */
    private static final String SHARED_LOCATION = "新加坡";
    /**
     * Request code that onActivityResult matches to recognise the result of the system VPN
     * permission screen.
     */
    private static final int VPN_PERMISSION = 101;
    /**
     * Input-type masks. input() compares the type it is given with EMAIL to add the email autofill
     * hint, so a field gets that hint only when it is built with exactly this value.
     */
    private static final int EMAIL = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
    private static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    /**
     * Every network call is queued here and runs one at a time, so a dashboard refresh, a price
     * load and a connect never overlap. onDestroy shuts it down, and queued tasks that have not
     * started are dropped.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler that drives the repeating refreshTraffic loop.
     */
    private final Handler foreground = new Handler(Looper.getMainLooper());
    /**
     * Back stack of screens. open pushes the current screen, root clears the stack and
     * onBackPressed pops it.
     */
    private final ArrayDeque<Screen> history = new ArrayDeque<>();
    private JalleDorViews ui;
    private JalleDorApi api;
    private Screen screen;
    /**
     * session is the token sent with every API call. Background results compare the copy they
     * captured with it and discard stale replies. message is the text shown by the notice view and
     * survives re-renders; accountEmail pre-fills the email fields.
     */
    private String session, accountEmail = "", ipId, message = "";
    private int months = 12;
    /**
     * dashboard is the latest server snapshot and stays null until the first successful load.
     * sharedNode is the server's current node for the shared plan and is used only as a naming
     * fallback.
     */
    private JSONObject dashboard, sharedNode;
    /**
     * List of selectable shared nodes. It is replaced on each successful shared-node lookup, reset
     * on sign-out, and its string form is compared to detect changes for the node screen.
     */
    private JSONArray sharedNodes = new JSONArray();
    /**
     * Whether the server reports fleet mode. Fleet mode changes the automatic-choice caption and
     * makes startTunnel collect routing latencies.
     */
    private boolean sharedFleet;
    private String selectedSharedNode;
    /**
     * Network on which nodeLatencies were measured. The node list shows those values only while
     * the active network is still this one.
     */
    private Network measuredNetwork;
    private boolean measuringNodes;
    /**
     * Replacement token accepted in the device-limit dialog. It is held from prepareTunnel until
     * startTunnel, across the VPN permission screen, and cleared once it is used or permission is
     * refused.
     */
    private String confirmedReplacement;
    /**
     * Plan list fetched once per session. price() reads it using the plan id picked by
     * priceDedicated.
     */
    private JSONArray prices;
    /**
     * priceLoading stops a second price request from being queued while one is in flight.
     */
    private boolean priceDedicated, priceLoading;
    private String priceError = "";
    /**
     * busy marks a login or tunnel start in flight and disables the power button. loading guards
     * loadDashboard against overlapping requests. destroyed makes post drop late results.
     * checkCapacityAfterLogin arms the device-limit check for the first dashboard load after a
     * login.
     */
    private boolean checkCapacityAfterLogin, dedicated, loading, busy, destroyed;
    /**
     * Wall-clock time before which loadDashboard skips the shared-node request. Zero forces a
     * lookup on the next load.
     */
    private long sharedNodeRefreshAt;
    /**
     * Latency per node id in milliseconds. A negative value marks an entry that could not be
     * reached.
     */
    private Map<String, Integer> nodeLatencies = Collections.emptyMap();
    private LinearLayout page;
    private ScrollView scroll;
    /**
     * These references point into the screen now shown. render sets every one of them to null
     * first, so the in-place updaters skip any view the current screen did not create.
     */
    private TextView notice, connectionTitle, connectionHint, remaining, accountRemaining, cycle;
    private TextView powerLabel, trafficNote, sharedLineTitle;
    private View sharedLineSelector;
    private View statusDot, powerAction, powerRing;
    private ProgressBar allowanceBar;
    /**
     * Renewal countdown computed at render time. applyDashboard compares it with a fresh value, so
     * passing a day boundary causes a full re-render even when the data is unchanged.
     */
    private int displayedRenewalDays;
    /**
     * Colour last applied to the power ring. updateConnection rebuilds backgrounds only when this
     * changes, and render resets it to 0 so the new views are always painted on the first update.
     */
    private int ringColor;
    /**
     * Polls the dashboard every eight seconds while the activity is resumed. The next run is
     * scheduled even when the load is skipped, so polling carries on after a later sign-in without
     * being restarted. Skipping while busy keeps a refresh from racing a login or tunnel start.
     */
    private final Runnable refreshTraffic = new Runnable() {
        @Override public void run() {
            if (session != null && !busy) loadDashboard();
            foreground.postDelayed(this, 8_000);
        }
    };
    /**
     * A health broadcast ends any pending start by clearing busy, then repaints the connection
     * controls from JalleDorVpn.state.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            busy = false;
            updateConnection();
        }
    };

    /**
     * Restores the stored session and node selection and registers the health receiver. It then
     * shows HOME and starts a dashboard load when a session exists, or shows LOGIN otherwise.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        ui = new JalleDorViews(this);
        api = new JalleDorApi(this);
        session = api.session();
        selectedSharedNode = getPreferences(MODE_PRIVATE)
                .getString("shared-node-selection", AUTO_NODE);
        IntentFilter filter = new IntentFilter(JalleDorVpn.HEALTH_CHANGED);
        // From API 33 a runtime receiver must state its export flag. Marking it not exported keeps
        // other apps from delivering this broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(receiver, filter);
        root(session == null ? Screen.LOGIN : Screen.HOME);
        if (session != null) loadDashboard();
    }

    /**
     * Refreshes the controls in case the tunnel changed while paused, then restarts polling with
     * the first run one second later. Removing pending callbacks first keeps two polling loops
     * from running at once.
     */
    @Override protected void onResume() {
        super.onResume();
        updateConnection();
        foreground.removeCallbacks(refreshTraffic);
        foreground.postDelayed(refreshTraffic, 1_000);
    }

    /**
     * Stops polling while the activity is not in the foreground.
     */
    @Override protected void onPause() {
        foreground.removeCallbacks(refreshTraffic);
        super.onPause();
    }

    /**
     * Sets destroyed before anything else, so results already queued on the main thread are
     * ignored by post.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        unregisterReceiver(receiver);
        // Interrupts running network work and discards queued tasks. Later execute calls on this
        // executor are rejected.
        worker.shutdownNow();
        super.onDestroy();
    }

    /**
     * Back does nothing while a login runs on the login screen. Otherwise it pops the history.
     * With an empty history a signed-in user is first sent to HOME, and only from HOME or a
     * signed-out screen does back leave the activity.
     */
    @Override public void onBackPressed() {
        if (busy && screen == Screen.LOGIN) return;
        if (!history.isEmpty()) {
            screen = history.pop();
            render(false);
        } else if (session != null && screen != Screen.HOME) root(Screen.HOME);
        else super.onBackPressed();
    }

    /**
     * Replaces the whole navigation stack. Used for bottom-bar destinations, sign-in, sign-out,
     * 401 handling and a node choice.
     */
    private void root(Screen target) {
        history.clear();
        screen = target;
        render(false);
    }

    /**
     * Pushes the current screen and shows target. Opening the screen already shown does nothing,
     * so repeated taps do not stack duplicates, and like back it is blocked while a login runs.
     */
    private void open(Screen target) {
        if (target == screen) return;
        if (busy && screen == Screen.LOGIN) return;
        history.push(screen);
        screen = target;
        render(false);
    }

    /**
     * Rebuilds the entire view tree for the current screen. With keepScrollPosition the old offset
     * is read before the old ScrollView is discarded, then restored through post after the new
     * content is laid out.
     */
    private void render(boolean keepScrollPosition) {
        final int scrollY = keepScrollPosition && scroll != null ? scroll.getScrollY() : 0;
        // Computed before any builder runs, because sharedHome, sharedHomeSummary and
        // sharedAccountCard all read it while building.
        displayedRenewalDays = renewalDays(
                shared().optLong("expiresAt"),
                System.currentTimeMillis());
        // Each of these is reassigned only by the builder of a screen that shows it, so after this
        // step the updaters see null for views absent from the new screen.
        sharedLineTitle = null;
        accountRemaining = remaining = trafficNote = cycle = connectionHint = null;
        connectionTitle = notice = null;
        sharedLineSelector = statusDot = powerAction = powerRing = powerLabel = null;
        allowanceBar = null;
        ringColor = 0;

        LinearLayout content = ui.column();
        content.setBackgroundColor(JalleDorViews.BACKGROUND);
        scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        page = ui.column();
        page.setPadding(ui.dp(24), 0, ui.dp(24), ui.dp(13));
        scroll.addView(page, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        content.addView(scroll, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Exactly one builder runs. Each appends its views to page, and several also set the view
        // references used by the updaters.
        if (screen == Screen.LOGIN) login();
        else if (screen == Screen.REGISTER) register();
        else if (screen == Screen.RECOVER) recover();
        else if (screen == Screen.HOME) home();
        else if (screen == Screen.NODES) nodes();
        else if (screen == Screen.ACCOUNT) account();
        else if (screen == Screen.PLANS) plans();
        else if (screen == Screen.ORDER) order();
        else if (screen == Screen.IPS) ips();
        else if (screen == Screen.IP) ipDetail();

        // The bottom bar is added below the scroll area, outside the scrolled content, so it stays
        // fixed while the page scrolls.
        if (session != null && screen != Screen.PLANS && screen != Screen.ORDER) navigation(content);
        setContentView(content);
        page.setFocusableInTouchMode(true);
        page.requestFocus();
        if (scrollY > 0) scroll.post(() -> scroll.scrollTo(0, scrollY));
    }

    /**
     * Adds the 64 dp top bar. A null title shows the brand mark. Otherwise the title is large and
     * left-aligned, or, when inset is true, small, centred and paired with a back control that
     * runs onBackPressed.
     */
    private void header(String title, boolean inset) {
        FrameLayout row = new FrameLayout(this);
        if (title == null) {
            LinearLayout brand = ui.row();
            brand.addView(ui.icon("brand", JalleDorViews.INK), new LinearLayout.LayoutParams(ui.dp(26), ui.dp(26)));
            TextView name = ui.bold("Dog Lit", 24, JalleDorViews.INK);
            name.setPadding(ui.dp(8), 0, 0, 0);
            brand.addView(name);
            row.addView(brand, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        } else {
            TextView pageTitle = inset
                    ? ui.bold(title, 17, JalleDorViews.INK)
                    : ui.bold(title, 30, JalleDorViews.INK);
            pageTitle.setGravity(inset ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
            row.addView(pageTitle, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            if (inset) {
                FrameLayout back = new FrameLayout(this);
                back.setContentDescription("返回");
                back.setBackground(ui.press(JalleDorViews.BACKGROUND, 4, 0));
                back.setOnClickListener(view -> onBackPressed());
                FrameLayout.LayoutParams glyph = new FrameLayout.LayoutParams(ui.dp(19), ui.dp(19),
                        Gravity.CENTER_VERTICAL | Gravity.LEFT);
                back.addView(ui.icon("back", JalleDorViews.ACCENT), glyph);
                row.addView(back, new FrameLayout.LayoutParams(ui.dp(48),
                        FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT));
            }
        }
        page.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(64)));
        ui.divider(page);
    }

    /**
     * Adds the three-item bottom bar with a divider above it. Each item takes an equal share of
     * the width.
     */
    private void navigation(LinearLayout root) {
        ui.divider(root);
        LinearLayout bar = ui.row();
        navItem(bar, "连接", "power", Screen.HOME, screen == Screen.HOME);
        navItem(bar, "线路", "nodes", Screen.NODES, screen == Screen.NODES || screen == Screen.IPS);
        // The account item is marked active for every screen other than HOME, NODES and IPS, which
        // includes both ACCOUNT and the single-IP detail screen.
        navItem(bar, "我的", "account", Screen.ACCOUNT, screen != Screen.HOME && screen != Screen.NODES && screen != Screen.IPS);
        bar.setBackgroundColor(JalleDorViews.BAR);
        root.addView(bar, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(58)));
    }

    private void navItem(LinearLayout bar, String label, String icon, Screen target, boolean active) {
        LinearLayout item = ui.column();
        item.setGravity(Gravity.CENTER);
        item.setBackground(ui.press(JalleDorViews.BAR, 0, 0));
        item.setContentDescription(label);
        item.setSelected(active);
        // In dedicated mode the lines item leads to the IP list instead of the node list. From
        // HOME it is pushed, so back returns home; from other screens it replaces the stack; on
        // IPS itself nothing happens.
        item.setOnClickListener(view -> {
            if (target == Screen.NODES && dedicated) {
                if (screen == Screen.HOME) open(Screen.IPS);
                else if (screen != Screen.IPS) root(Screen.IPS);
            } else if (screen != target) root(target);
        });
        int color = active ? JalleDorViews.ACCENT : JalleDorViews.GRAY;
        LinearLayout.LayoutParams glyph = new LinearLayout.LayoutParams(ui.dp(23), ui.dp(23));
        glyph.gravity = Gravity.CENTER_HORIZONTAL;
        item.addView(ui.icon(icon, color), glyph);
        TextView text = ui.center(label, 10, color);
        if (active) text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setPadding(0, ui.dp(4), 0, 0);
        text.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        item.addView(text, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        bar.addView(item, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
    }

    /**
     * Builds a two-segment switch and adds it to the page. Each segment's tag is true for the
     * right segment, so a shared listener reads the chosen side with view.getTag().
     */
    private void tabs(String left, String right, boolean active, View.OnClickListener listener) {
        LinearLayout wrap = ui.row();
        wrap.setBackground(ui.shape(JalleDorViews.FILL, 10, 0));
        ui.pad(wrap, 2, 2);
        for (int i = 0; i < 2; i++) {
            // Parsed as (i == 1) == active: when active is true the right segment is selected, and
            // when it is false the left one is.
            boolean selected = i == 1 == active;
            LinearLayout tab = ui.column();
            tab.setGravity(Gravity.CENTER);
            tab.setMinimumHeight(ui.dp(48));
            tab.setTag(i == 1);
            tab.setSelected(selected);
            tab.setBackground(ui.press(selected ? JalleDorViews.RAISED : JalleDorViews.FILL, 8, 0));
            if (selected) tab.setElevation(ui.dp(1.5f));
            tab.setOnClickListener(listener);
            TextView label = selected
                    ? ui.bold(i == 0 ? left : right, 14, JalleDorViews.INK)
                    : ui.text(i == 0 ? left : right, 14, JalleDorViews.GRAY);
            label.setGravity(Gravity.CENTER);
            tab.setContentDescription(label.getText());
            label.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            tab.addView(label, new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(36)));
            wrap.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        ui.gap(page, 10);
        ui.add(page, wrap);
    }

    /**
     * Rounded 18 dp container with fixed 14 dp vertical padding. Some callers replace its
     * background afterwards to get a pressable look.
     */
    private LinearLayout card(int horizontalPadding, int background, int border) {
        LinearLayout card = ui.column();
        ui.pad(card, horizontalPadding, 14);
        card.setBackground(ui.shape(background, 18, border));
        return card;
    }

    /**
     * Creates the red notice view for this screen and shows the stored message at once. A message
     * set before a re-render, such as the session-expired text, therefore appears on the new
     * screen.
     */
    private void notice(LinearLayout container) {
        notice = ui.text("", 13, JalleDorViews.RED);
        ui.add(container, notice);
        statusMessage(message);
    }

    /**
     * Stores the text even when no notice view exists, so the next screen that calls notice shows
     * it. An empty string hides the view.
     */
    private void statusMessage(String text) {
        message = text;
        if (notice == null) return;
        notice.setText(text);
        notice.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Login form. The email field is pre-filled from accountEmail, and both links copy the typed
     * email back into it, so the next screen starts with the same address.
     */
    private void login() {
        header(null, false);
        ui.gap(page, 54);
        ui.add(page, ui.text("登录 Dog Lit", 28, JalleDorViews.INK));
        ui.gap(page, 16);
        ui.add(page, ui.text("使用邮箱和密码登录。", 13, JalleDorViews.GRAY));
        ui.gap(page, 50);
        EditText email = formField("邮箱地址", "name@example.com", EMAIL);
        email.setText(accountEmail);
        ui.gap(page, 26);
        EditText password = passwordField("密码", "输入登录密码", true);
        LinearLayout forgot = ui.row();
        forgot.setGravity(Gravity.RIGHT);
        forgot.addView(ui.button("忘记密码？", false, false, view -> {
            accountEmail = email.getText().toString().trim();
            message = "";
            open(Screen.RECOVER);
        }));
        ui.add(page, forgot);
        ui.gap(page, 12);
        notice(page);
        Button submit = ui.button("登录", true, false, null);
        submit.setOnClickListener(view -> logIn(email, password, submit));
        ui.add(page, submit);
        ui.gap(page, 19);
        ui.add(page, ui.button("还没有账号？注册", false, false, view -> {
            accountEmail = email.getText().toString().trim();
            message = "";
            open(Screen.REGISTER);
        }));
    }

    /**
     * Rejects empty fields, then runs api.login on the worker. On success it stores the new
     * session, arms the capacity check for the first dashboard load and shows HOME. On failure it
     * restores the button and shows the error text. busy blocks a second submit meanwhile.
     */
    private void logIn(EditText email, EditText password, Button submit) {
        if (busy) return;
        accountEmail = email.getText().toString().trim();
        String address = accountEmail, pass = password.getText().toString();
        if (accountEmail.isEmpty() || pass.isEmpty()) {
            statusMessage("请输入邮箱和密码。");
            return;
        }
        busy = true;
        statusMessage("");
        submit.setEnabled(false);
        submit.setText("正在登录…");
        // The address and password are captured as local strings before the task is queued, so the
        // worker reads neither the view nor a field that the main thread may rewrite meanwhile.
        worker.execute(() -> {
            try {
                String newSession = api.login(address, pass);
                post(() -> {
                    session = newSession;
                    busy = false;
                    checkCapacityAfterLogin = true;
                    root(Screen.HOME);
                    loadDashboard();
                });
            } catch (Exception error) {
                post(() -> {
                    busy = false;
                    submit.setEnabled(true);
                    submit.setText("登录");
                    statusMessage(errorText(error));
                });
            }
        });
    }

    /**
     * Registration layout. The code field and both action buttons are disabled, a note states that
     * self-service sign-up is not open, and only the help button acts. The referral field accepts
     * at most four characters.
     */
    private void register() {
        header("注册", true);
        ui.gap(page, 32);
        ui.add(page, ui.text("创建 Dog Lit 账号", 26, JalleDorViews.INK));
        authAvailability("暂未开放自助注册，开通账号请联系管理员。");
        formField("邮箱地址", "name@example.com", EMAIL).setText(accountEmail);
        ui.gap(page, 20);
        verificationField();
        ui.gap(page, 20);
        passwordField("设置密码", "输入新密码", false);
        ui.gap(page, 20);
        passwordField("确认密码", "再次输入密码", false);
        ui.gap(page, 20);
        formField("推荐码（选填）", "4 位英文字母 · 不区分大小写", InputType.TYPE_CLASS_TEXT)
                .setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        ui.gap(page, 22);
        ui.add(page, unavailableButton("注册并登录", true, false));
        ui.gap(page, 8);
        ui.add(page, ui.button("帮助与客服", false, false, view -> support()));
    }

    /**
     * Password-recovery layout. Like registration, the verification controls and the continue
     * button are disabled, and the active buttons lead to help or back.
     */
    private void recover() {
        header("找回密码", true);
        ui.gap(page, 43);
        ui.add(page, ui.text("验证你的邮箱", 27, JalleDorViews.INK));
        authAvailability("邮件找回暂未开通，请联系客服重设密码。");
        ui.gap(page, 12);
        formField("注册邮箱", "name@example.com", EMAIL).setText(accountEmail);
        ui.gap(page, 25);
        verificationField();
        ui.gap(page, 31);
        ui.add(page, unavailableButton("验证并继续", true, false));
        ui.gap(page, 13);
        ui.add(page, ui.button("帮助与客服", false, false, view -> support()));
        ui.add(page, ui.button("返回登录", false, false, view -> onBackPressed()));
    }

    private void authAvailability(String text) {
        ui.gap(page, 12);
        ui.add(page, ui.text(text, 13, JalleDorViews.GRAY));
        ui.gap(page, 24);
    }

    /**
     * Builds a button that is disabled and drawn at 48% opacity, so it reads as inactive in the
     * layout.
     */
    private Button unavailableButton(String text, boolean primary, boolean wide) {
        Button button = ui.button(text, primary, wide, null);
        button.setEnabled(false);
        button.setAlpha(0.48f);
        return button;
    }

    /**
     * Row holding a six-digit numeric code field and a send button. Both are disabled, and the
     * field takes the remaining width beside the fixed-height button.
     */
    private void verificationField() {
        ui.add(page, ui.text("邮箱验证码", 12, JalleDorViews.INK));
        ui.gap(page, 8);
        EditText code = input("输入 6 位验证码", InputType.TYPE_CLASS_NUMBER);
        code.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
        code.setEnabled(false);
        Button send = unavailableButton("发送验证码", false, true);
        LinearLayout row = ui.row();
        LinearLayout.LayoutParams codeParams = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        codeParams.rightMargin = ui.dp(10);
        row.addView(code, codeParams);
        row.addView(send, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, ui.dp(50)));
        ui.add(page, row);
    }

    /**
     * Adds a caption, an 8 dp gap and an input to the page and returns the input. The caption is
     * also set as the field's accessibility description, because it is a separate view.
     */
    private EditText formField(String label, String hint, int inputType) {
        ui.add(page, ui.text(label, 12, JalleDorViews.INK));
        ui.gap(page, 8);
        EditText field = input(hint, inputType);
        field.setContentDescription(label);
        ui.add(page, field);
        return field;
    }

    /**
     * Password input with a show/hide toggle. The toggle checks the current transformation to
     * decide which way to switch, updates its own label, and puts the cursor back at the end of
     * the text. Only the login field asks for password autofill.
     */
    private EditText passwordField(String label, String hint, boolean enableAutofill) {
        ui.add(page, ui.text(label, 12, JalleDorViews.INK));
        ui.gap(page, 8);
        LinearLayout row = ui.row();
        row.setBackground(ui.shape(JalleDorViews.SOFT, 12, 0));
        EditText field = input(hint, PASSWORD);
        field.setContentDescription(label);
        if (enableAutofill) field.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
        row.addView(field, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button eye = ui.button("显示", false, false, null);
        eye.setTextSize(11);
        eye.setTextColor(JalleDorViews.GRAY);
        eye.setBackground(ui.press(JalleDorViews.SOFT, 12, 0));
        eye.setOnClickListener(view -> {
            boolean hidden = field.getTransformationMethod() instanceof PasswordTransformationMethod;
            field.setTransformationMethod(hidden ? null : PasswordTransformationMethod.getInstance());
            field.setSelection(field.length());
            eye.setText(hidden ? "隐藏" : "显示");
        });
        row.addView(eye, new LinearLayout.LayoutParams(ui.dp(56), LinearLayout.LayoutParams.WRAP_CONTENT));
        ui.add(page, row);
        return field;
    }

    /**
     * Single-line text field with the shared styling. Callers add it to the layout themselves.
     */
    private EditText input(String hint, int inputType) {
        EditText field = new EditText(this);
        field.setSingleLine(true);
        field.setInputType(inputType);
        field.setTextSize(16);
        field.setHint(hint);
        field.setTextColor(JalleDorViews.INK);
        field.setHintTextColor(JalleDorViews.GRAY);
        field.setBackground(ui.shape(JalleDorViews.SOFT, 12, 0));
        field.setMinimumHeight(ui.dp(52));
        ui.pad(field, 15, 10);
        if (inputType == EMAIL) field.setAutofillHints(View.AUTOFILL_HINT_EMAIL_ADDRESS);
        return field;
    }

    /**
     * Until the first dashboard arrives it shows a loading or error state. After that it shows the
     * dedicated view, or one shared-plan view chosen in this order: account paused, plan not
     * owned, expired, traffic used up, otherwise the connect screen. A missing enabled flag counts
     * as enabled.
     */
    private void home() {
        header(null, false);
        // Switching segments clears the message and re-renders from the top. The dedicated flag
        // also makes prepareTunnel refuse to connect.
        tabs("共享", "独享 IP", dedicated, view -> {
            dedicated = (boolean) view.getTag();
            message = "";
            render(false);
        });
        // While dashboard is null, an empty message means a load is still pending and no retry
        // button appears. A non-empty message is a first-load error and offers a retry.
        if (dashboard == null) {
            empty("正在读取套餐", message.isEmpty() ? "" : message, "",
                    message.isEmpty() ? null : "重试", view -> loadDashboard());
            return;
        }
        if (dedicated) {
            dedicatedHome();
            return;
        }
        JSONObject shared = shared();
        String sharedState = shared.optString("status");
        long expiresAt = shared.optLong("expiresAt");
        if (!dashboard.optBoolean("enabled", true)) {
            empty("账号已暂停", "请联系客服了解账号状态。", "", "帮助与客服", view -> support());
        } else if (sharedState.equals("unowned")) {
            empty("尚未开通共享套餐", "每月 100 GB · 同一账号最多 3 台设备", "",
                    "查看共享套餐", view -> openPlans(false));
        } else if (sharedState.equals("expired")) {
            empty("共享套餐已到期", "到期日期 " + date(expiresAt), "", "查看续费方案",
                    view -> openPlans(false));
        } else if (sharedState.equals("exhausted")) {
            exhaustedHome(shared, expiresAt);
        } else {
            sharedHome();
        }
    }

    /**
     * Uses tighter spacing on screens shorter than 740 dp. For example, the gap above the
     * connection status becomes 19 dp instead of 25.
     */
    private int homeSpace(int regular, int compact) {
        return getResources().getConfiguration().screenHeightDp < 740 ? compact : regular;
    }

    /**
     * Shows 0 GB left, with the next reset date or, when nextReset returns 0 because no reset
     * falls before expiry, a note that the plan ends with this cycle. The reconnect hint appears
     * only when a reset is due.
     */
    private void exhaustedHome(JSONObject shared, long expiresAt) {
        long reset = nextReset(shared);
        ui.gap(page, 35);
        ui.add(page, ui.bold("本月流量已用完", 28, JalleDorViews.AMBER));
        ui.gap(page, 14);
        LinearLayout usage = card(17, JalleDorViews.AMBER_SOFT, 0);
        ui.add(usage, ui.bold("0 GB", 35, JalleDorViews.INK));
        ui.gap(usage, 9);
        ui.add(usage, ui.text(reset > 0
                ? "下次流量重置 " + date(reset) : "本周期结束时套餐到期", 14, JalleDorViews.AMBER));
        ui.gap(usage, 6);
        ui.add(usage, ui.text("套餐到期 " + date(expiresAt), 12, JalleDorViews.GRAY));
        ui.add(page, usage);
        ui.gap(page, 18);
        if (reset > 0) {
            ui.add(page, ui.text("流量重置后可以重新连接。", 13, JalleDorViews.GRAY));
            ui.gap(page, 12);
        }
        ui.add(page, ui.button("查看续费方案", true, false, view -> openPlans(false)));
        ui.gap(page, 8);
        ui.add(page, ui.button("帮助与客服", false, true, view -> support()));
    }

    /**
     * Builds the connect screen and stores the views that updateConnection and updateTraffic later
     * change in place. Both are called at the end because the views are created empty.
     */
    private void sharedHome() {
        ui.gap(page, homeSpace(25, 19));
        LinearLayout status = ui.row();
        status.setGravity(Gravity.CENTER);
        statusDot = new View(this);
        LinearLayout.LayoutParams dot = new LinearLayout.LayoutParams(ui.dp(6), ui.dp(6));
        dot.rightMargin = ui.dp(8);
        status.addView(statusDot, dot);
        connectionTitle = ui.bold("", 27, JalleDorViews.INK);
        status.addView(connectionTitle);
        ui.add(page, status);
        ui.gap(page, 8);
        connectionHint = ui.center("", 12, JalleDorViews.GRAY);
        ui.add(page, connectionHint);
        ui.gap(page, 15);
        FrameLayout powerWrap = new FrameLayout(this);
        // The outer frame acts as the ring: updateConnection paints its background while the inner
        // circle holds the tap target.
        powerRing = powerWrap;
        LinearLayout action = ui.column();
        action.setGravity(Gravity.CENTER);
        action.setBackground(ui.press(JalleDorViews.ACCENT, 100, 0));
        action.setElevation(ui.dp(6));
        action.setOnClickListener(view -> toggleTunnel());
        action.setFocusable(true);
        action.addView(ui.icon("power", JalleDorViews.ON_ACCENT), new LinearLayout.LayoutParams(ui.dp(34), ui.dp(34)));
        ui.gap(action, 5);
        powerLabel = ui.center("连接", 13, JalleDorViews.ON_ACCENT);
        powerLabel.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        action.addView(powerLabel);
        int buttonSize = ui.dp(homeSpace(125, 106));
        powerWrap.addView(action, new FrameLayout.LayoutParams(buttonSize, buttonSize, Gravity.CENTER));
        int ringSize = ui.dp(homeSpace(175, 144));
        LinearLayout.LayoutParams powerParams = new LinearLayout.LayoutParams(ringSize, ringSize);
        powerParams.gravity = Gravity.CENTER_HORIZONTAL;
        page.addView(powerWrap, powerParams);
        powerAction = action;
        ui.gap(page, 10);
        notice(page);
        ui.gap(page, homeSpace(32, 21));
        // Shown only when renewalDays put the expiry within the next seven days.
        if (displayedRenewalDays > 0) {
            ui.add(page, renewalNotice(displayedRenewalDays));
            ui.gap(page, 14);
        }
        sharedLine();
        ui.gap(page, 10);
        sharedHomeSummary();
        updateTraffic();
        updateConnection();
    }

    /**
     * Tappable row showing the current line name and whether it was chosen automatically or by
     * hand. The title and row description are stored so updateConnection can rename them when the
     * tunnel reports a node.
     */
    private void sharedLine() {
        LinearLayout line = ui.row();
        ui.pad(line, 14, 12);
        line.setMinimumHeight(ui.dp(62));
        line.setBackground(ui.press(JalleDorViews.SOFT, 18, 0));
        sharedLineSelector = line;
        line.setOnClickListener(view -> open(Screen.NODES));
        line.addView(ui.icon("nodes", JalleDorViews.ACCENT),
                new LinearLayout.LayoutParams(ui.dp(22), ui.dp(22)));
        LinearLayout labels = ui.column();
        labels.setPadding(ui.dp(10), 0, ui.dp(9), 0);
        sharedLineTitle = ui.bold(sharedLineLocation(), 15, JalleDorViews.INK);
        ui.add(labels, sharedLineTitle);
        ui.gap(labels, 4);
        ui.add(labels, ui.text(AUTO_NODE.equals(selectedSharedNode) ? "自动选择" : "手动选择", 12, JalleDorViews.GRAY));
        line.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        line.addView(ui.text("切换线路  ›", 12, JalleDorViews.GRAY));
        ui.add(page, line);
    }

    /**
     * Traffic card for the connect screen. It creates empty remaining, bar, cycle and note views
     * that updateTraffic fills from the dashboard.
     */
    private void sharedHomeSummary() {
        JSONObject shared = shared();
        LinearLayout flow = card(14, JalleDorViews.SOFT, 0);
        remaining = ui.bold("", 28, JalleDorViews.INK);
        LinearLayout amount = ui.row();
        amount.addView(remaining);
        // The limit is in bytes and shown in decimal gigabytes with integer division. A missing
        // limit shows 100 GB, and 150_000_000_000 bytes shows as 150 GB.
        TextView total = ui.text(" / " + shared.optLong("limit",
                100_000_000_000L) / 1_000_000_000L + " GB", 12, JalleDorViews.GRAY);
        total.setPadding(ui.dp(4), 0, 0, 0);
        amount.addView(total);
        LinearLayout header = ui.row();
        header.addView(ui.text("本月剩余流量", 13, JalleDorViews.GRAY),
                new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        header.addView(amount);
        ui.add(flow, header);
        ui.gap(flow, 7);
        allowanceBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        allowanceBar.setMax(1000);
        allowanceBar.setProgressTintList(ColorStateList.valueOf(JalleDorViews.ACCENT));
        allowanceBar.setProgressBackgroundTintList(ColorStateList.valueOf(JalleDorViews.FILL));
        allowanceBar.setContentDescription("本月剩余流量比例");
        flow.addView(allowanceBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ui.dp(8)));
        cycle = ui.text("", 11, JalleDorViews.GRAY);
        long expiresAt = shared.optLong("expiresAt");
        ui.gap(flow, 10);
        split(flow, cycle, ui.text("到期 " + date(expiresAt), 11,
                displayedRenewalDays > 0 ? JalleDorViews.AMBER : JalleDorViews.GRAY));
        ui.add(page, flow);
        ui.gap(page, 7);
        trafficNote = ui.text("", 11, JalleDorViews.GRAY);
        ui.add(page, trafficNote);
    }

    /**
     * Amber renewal banner that opens the shared plans. The label and action are joined into one
     * accessibility description.
     */
    private LinearLayout renewalNotice(int days) {
        LinearLayout notice = ui.column();
        notice.setBackground(ui.press(JalleDorViews.AMBER_SOFT, 13, 0));
        ui.pad(notice, 14, 11);
        notice.setMinimumHeight(ui.dp(48));
        String label = renewalLabel(days);
        split(notice, ui.bold(label, 14, JalleDorViews.AMBER), ui.bold("查看续费  ›", 13, JalleDorViews.AMBER));
        notice.setContentDescription(label + "，查看续费");
        notice.setOnClickListener(view -> openPlans(false));
        return notice;
    }

    /**
     * Small captioned block: a grey title above any value view.
     */
    private LinearLayout info(String title, View value) {
        LinearLayout item = ui.column();
        ui.add(item, ui.text(title, 12, JalleDorViews.GRAY));
        ui.gap(item, 7);
        ui.add(item, value);
        return item;
    }

    /**
     * Places two views side by side with equal width when pairedColumns allows it, otherwise
     * stacks them with a 13 dp gap.
     */
    private void pair(LinearLayout parent, View left, View right) {
        if (!pairedColumns()) {
            ui.add(parent, left);
            ui.gap(parent, 13);
            ui.add(parent, right);
            return;
        }
        LinearLayout row = ui.row();
        row.setGravity(Gravity.TOP);
        LinearLayout.LayoutParams leftParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        leftParams.rightMargin = ui.dp(12);
        row.addView(left, leftParams);
        row.addView(right, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        ui.add(parent, row);
    }

    /**
     * Side-by-side layout needs at least 330 dp of width and a font scale of at most 1.24. For
     * example, a 320 dp phone, or any device at font scale 1.3, gets stacked blocks.
     */
    private boolean pairedColumns() {
        return getResources().getConfiguration().screenWidthDp >= 330
                && getResources().getConfiguration().fontScale <= 1.24f;
    }

    /**
     * Aligns a number and its GB unit along the bottom edge so the smaller unit text sits on the
     * number's baseline area.
     */
    private LinearLayout measure(TextView number) {
        LinearLayout row = ui.row();
        row.setGravity(Gravity.BOTTOM);
        row.addView(number);
        TextView unit = ui.text("GB", 12, JalleDorViews.GRAY);
        unit.setPadding(ui.dp(8), 0, 0, ui.dp(3));
        row.addView(unit);
        return row;
    }

    /**
     * Puts the left view in the remaining width and the right view at its natural size at the
     * row's end.
     */
    private void split(LinearLayout parent, View left, View right) {
        LinearLayout row = ui.row();
        row.addView(left, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(right, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ui.add(parent, row);
    }

    /**
     * Shows one of three states: nothing owned and nothing provisioning, IPs still being
     * provisioned, or a summary card for one IP. It never starts a tunnel and only notes when the
     * shared tunnel is still running.
     */
    private void dedicatedHome() {
        JSONArray ips = list("ips");
        // provisioning is read as a count, and zero means no order is pending, so an empty list
        // with a pending order falls through to the provisioning message.
        if (ips.length() == 0 && dashboard.optInt("provisioning") == 0) {
            empty("尚未开通独享 IP", "固定出口 IP，仅供你的账号使用。", "不限流量 · 不限设备数", "查看独享套餐", view -> openPlans(true));
            if (activeTunnel()) {
                ui.gap(page, 17);
                ui.add(page, ui.center("共享线路仍在连接", 12, JalleDorViews.GRAY));
            }
            return;
        }
        if (ips.length() == 0) {
            empty("独享 IP 开通中", "付款已确认，正在分配独享 IP。", "", null, null);
            return;
        }
        // Starts from the first entry so a card still appears when no IP is active. The loop then
        // replaces it with the first active IP and counts the active ones; for statuses [expired,
        // active, active] it picks the second entry with a count of 2.
        JSONObject ip = ips.optJSONObject(0);
        int usableCount = 0;
        for (int i = 0; i < ips.length(); i += 1) {
            JSONObject candidate = ips.optJSONObject(i);
            if (candidate != null && candidate.optString("status").equals("active")) {
                if (usableCount == 0) ip = candidate;
                usableCount += 1;
            }
        }
        ui.gap(page, homeSpace(58, 36));
        ui.add(page, ui.center(usableCount > 0 ? "独享连接暂未开放"
                : "暂无可用的独享 IP", 23, JalleDorViews.INK));
        ui.gap(page, 14);
        ui.add(page, ui.center(activeTunnel()
                ? "共享线路仍在连接" : "可以查看已分配的 IP 和到期时间", 12, JalleDorViews.GRAY));
        ui.gap(page, homeSpace(38, 28));
        // Reached only when the first array item is not an object and no item is active.
        if (ip == null) return;
        LinearLayout card = card(16, JalleDorViews.SOFT, 0);
        card.setBackground(ui.press(JalleDorViews.SOFT, 6, 0));
        card.setOnClickListener(view -> open(Screen.IPS));
        ui.add(card, ui.text(usableCount > 0
                ? "我的独享 IP · " + usableCount + " 个有效" : "我的独享 IP", 11, JalleDorViews.GRAY));
        ui.gap(card, 7);
        split(card, ui.text(ip.optString("location", "—"), 15, JalleDorViews.GRAY),
                ui.text("查看全部  ›", 12, JalleDorViews.GRAY));
        ui.gap(card, 7);
        ui.add(card, ui.bold(ip.optString("address", "—"), 23, JalleDorViews.INK));
        ui.gap(card, 15);
        split(card, ui.text("到期 " + date(ip.optLong("expires")), 13, expiryColor(ip)),
                ui.text("不限流量", 12, JalleDorViews.GRAY));
        ui.add(page, card);
    }

    /**
     * Centred empty-state block. Empty body and feature strings are omitted, and the button
     * appears only for a non-null action label.
     */
    private void empty(String title, String body, String feature, String action, View.OnClickListener listener) {
        ui.gap(page, homeSpace(135, 78));
        ui.add(page, ui.center(title, 25, JalleDorViews.INK));
        if (!body.isEmpty()) {
            ui.gap(page, 17);
            ui.add(page, ui.center(body, 13, JalleDorViews.GRAY));
        }
        if (!feature.isEmpty()) {
            ui.gap(page, 29);
            ui.add(page, ui.center(feature, 14, JalleDorViews.INK));
        }
        if (action != null) {
            ui.gap(page, 40);
            Button button = ui.button(action, true, false, listener);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = params.rightMargin = ui.dp(42);
            page.addView(button, params);
        }
    }

    /**
     * Node picker. The automatic card comes first, then one row per node with availability,
     * measured latency and per-line status. Tapping an available row or the automatic card saves
     * the choice and returns HOME.
     */
    private void nodes() {
        // The back control appears only when this screen was pushed from the home line row.
        // Reached from the bottom bar, the history is empty.
        header("选择线路", !history.isEmpty());
        ui.gap(page, 25);
        boolean automatic = AUTO_NODE.equals(selectedSharedNode);
        LinearLayout auto = card(16, JalleDorViews.SELECTED, JalleDorViews.ACCENT);
        auto.setBackground(ui.press(automatic ? JalleDorViews.BACKGROUND : JalleDorViews.SOFT, 18,
                automatic ? JalleDorViews.ACCENT : 0));
        auto.setSelected(automatic);
        auto.setOnClickListener(view -> selectShared(AUTO_NODE));
        split(auto, ui.bold("自动选择", 19, JalleDorViews.INK),
                ui.text(automatic ? "已选" : "›", 12, JalleDorViews.ACCENT));
        ui.gap(auto, 8);
        ui.add(auto, ui.text(sharedFleet ? "结合本机延迟与线路负载" : "优先选择可用入口", 11, JalleDorViews.GRAY));
        ui.add(page, auto);
        ui.gap(page, 34);
        Button measure = ui.button(measuringNodes ? "测速中…" : "测速", false, false, view -> measureNodes());
        // Measuring is offered only when nodes are loaded and no measurement is running.
        measure.setEnabled(!measuringNodes && sharedNodes.length() > 0);
        split(page, ui.text("手动选择", 12, JalleDorViews.GRAY), measure);
        ui.gap(page, 11);
        if (sharedNodes.length() == 0) ui.add(page, ui.text("正在读取线路，请稍候", 13, JalleDorViews.GRAY));
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        Network activeNetwork = connectivity.getActiveNetwork();
        // Items that are not JSON objects are skipped. Unavailable nodes get no click listener, so
        // they cannot be chosen.
        for (int index = 0; index < sharedNodes.length(); index += 1) {
            JSONObject node = sharedNodes.optJSONObject(index);
            if (node == null) continue;
            String id = node.optString("id");
            String name = node.optString("name");
            LinearLayout row = ui.column();
            ui.pad(row, 14, 12);
            boolean selected = selectedSharedNode.equals(id);
            row.setSelected(selected);
            row.setBackground(ui.press(selected ? JalleDorViews.BACKGROUND : JalleDorViews.SOFT, 18,
                    selected ? JalleDorViews.ACCENT : 0));
            boolean available = node.optBoolean("available", true);
            if (available) row.setOnClickListener(view -> selectShared(id));
            // Values measured on a different network are hidden as unmeasured. A negative value
            // shows as unreachable; for example 42 shows as "TCP 42 ms" in green and -1 in red.
            Integer tcpMs = Objects.equals(measuredNetwork, activeNetwork) ? nodeLatencies.get(id) : null;
            String latency = !available ? "暂不可用" : tcpMs == null ? "未测速"
                    : tcpMs >= 0 ? "TCP " + tcpMs + " ms" : "入口不可达";
            split(row, ui.bold(name, 17, available ? JalleDorViews.INK : JalleDorViews.GRAY),
                    ui.text(latency, 12, available && tcpMs != null
                            ? tcpMs < 0 ? JalleDorViews.RED : JalleDorViews.GREEN : JalleDorViews.GRAY));
            ui.gap(row, 9);
            // Default caption from the region. When the node lists lines, it is replaced by their
            // names and states joined with dots, each state reading as available, pending or
            // unavailable.
            String entry = "nrt".equals(node.optString("region")) ? "内测入口" : "共享入口";
            JSONArray lines = node.optJSONArray("lines");
            if (lines != null) {
                StringBuilder lineText = new StringBuilder();
                for (int lineIndex = 0; lineIndex < lines.length(); lineIndex += 1) {
                    JSONObject lineItem = lines.optJSONObject(lineIndex);
                    if (lineItem == null) continue;
                    if (lineText.length() > 0) lineText.append("  ·  ");
                    lineText.append(lineItem.optString("name")).append(" ");
                    lineText.append(lineItem.optBoolean("available") ? "可用"
                            : "pending".equals(lineItem.optString("state")) ? "待开通" : "暂不可用");
                }
                entry = lineText.toString();
            }
            ui.add(row, ui.text(selected ? entry + " · 已选" : entry, 11, JalleDorViews.GRAY));
            ui.add(page, row);
            ui.gap(page, 8);
        }
        ui.gap(page, 9);
        ui.add(page, ui.text("测速反映当前网络到线路入口的延迟。切换 Wi-Fi 或移动网络后可重新测量。", 12, JalleDorViews.GRAY));
    }

    /**
     * Saves the choice to preferences and returns HOME. A running tunnel keeps its current node,
     * and a toast says the choice applies on the next connect.
     */
    private void selectShared(String selection) {
        selectedSharedNode = selection;
        getPreferences(MODE_PRIVATE).edit().putString("shared-node-selection", selection).apply();
        if (activeTunnel()) Toast.makeText(this, "下次连接时使用这项选择", Toast.LENGTH_SHORT).show();
        root(Screen.HOME);
    }

    /**
     * Measures TCP latency to every node on the current active network in the background. It
     * refuses without a network or session and locks the button until the result is back.
     */
    private void measureNodes() {
        if (measuringNodes || session == null) return;
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        if (network == null) {
            Toast.makeText(this, "请先连接 Wi-Fi 或手机流量", Toast.LENGTH_SHORT).show();
            return;
        }
        measuringNodes = true;
        // Old values are cleared at once, so the list shows unmeasured entries instead of figures
        // from an earlier run.
        nodeLatencies = Collections.emptyMap();
        String capturedSession = session;
        JSONArray capturedNodes = sharedNodes;
        // Re-renders before queuing so the button shows the measuring label and is disabled while
        // the worker runs.
        render(true);
        worker.execute(() -> {
            Map<String, Integer> values;
            try { values = NodeLatency.measure(capturedNodes, network); }
            catch (Exception ignored) { values = Collections.emptyMap(); }
            Map<String, Integer> measured = values;
            post(() -> {
                measuringNodes = false;
                // measuringNodes is cleared before the session check, so the button is unlocked
                // even when the result belongs to a session that has since signed out.
                if (!capturedSession.equals(session)) return;
                measuredNetwork = network;
                nodeLatencies = measured;
                if (screen == Screen.NODES) render(true);
            });
        });
    }

    /**
     * Lists every IP object with location, status and expiry. Tapping a row stores its id in ipId
     * and pushes the detail screen.
     */
    private void ips() {
        header("我的独享 IP", !history.isEmpty());
        JSONArray ips = list("ips");
        // Three empty cases: no dashboard yet (loading text), a pending order (provisioning text,
        // no button), or nothing pending (button to the dedicated plans).
        if (ips.length() == 0) {
            empty(dashboard == null ? "正在读取独享 IP"
                            : dashboard.optInt("provisioning") > 0 ? "独享 IP 开通中" : "尚未开通独享 IP",
                    dashboard != null && dashboard.optInt("provisioning") > 0
                            ? "订单已确认，正在分配独享 IP。" : "", "",
                    dashboard != null && dashboard.optInt("provisioning") <= 0 ? "查看独享套餐" : null,
                    view -> openPlans(true));
            return;
        }
        ui.gap(page, 16);
        for (int index = 0; index < ips.length(); index += 1) {
            JSONObject ip = ips.optJSONObject(index);
            if (ip == null) continue;
            LinearLayout row = ui.column();
            ui.pad(row, 0, 18);
            row.setBackground(ui.press(JalleDorViews.BACKGROUND, 0, 0));
            row.setOnClickListener(view -> {
                ipId = ip.optString("id");
                open(Screen.IP);
            });
            split(row, ui.text(ip.optString("location", "—"), 14, JalleDorViews.GRAY),
                    ui.text(ipStatus(ip) + "  ›", 12, expiryColor(ip)));
            ui.gap(row, 8);
            ui.add(row, ui.bold(ip.optString("address", "—"), 20, JalleDorViews.INK));
            ui.gap(row, 8);
            ui.add(row, ui.text("到期 " + date(ip.optLong("expires")), 13, expiryColor(ip)));
            ui.add(page, row);
            ui.divider(page);
        }
    }

    /**
     * Detail of the IP whose id is in ipId, with a copy button and a link to manage the
     * subscription on the website.
     */
    private void ipDetail() {
        header("我的独享 IP", true);
        JSONArray ips = list("ips");
        JSONObject ip = null;
        // The lookup runs on every render, so a refresh that removes the IP turns this screen into
        // the unavailable message. With duplicate ids the last match wins.
        for (int index = 0; index < ips.length(); index += 1) {
            JSONObject candidate = ips.optJSONObject(index);
            if (candidate != null && candidate.optString("id").equals(ipId)) ip = candidate;
        }
        if (ip == null) {
            empty("暂时无法读取此 IP", "", "", null, null);
            return;
        }
        String address = ip.optString("address", "—");
        ui.gap(page, 26);
        ui.add(page, ui.text(ip.optString("location", "—"), 16, JalleDorViews.GRAY));
        ui.gap(page, 12);
        ui.add(page, ui.bold(address, 31, JalleDorViews.INK));
        ui.gap(page, 18);
        LinearLayout meta = card(16, JalleDorViews.SOFT, 0);
        ui.add(meta, info("到期日期", ui.bold(date(ip.optLong("expires")), 23, expiryColor(ip))));
        ui.gap(meta, 8);
        ui.add(meta, ui.text(ipStatus(ip), 13, expiryColor(ip)));
        ui.add(page, meta);
        ui.gap(page, 14);
        ui.add(page, ui.button("复制 IP", false, true, view -> copy("IP", address)));
        ui.gap(page, 14);
        linkRow("流量额度", "不限流量", null);
        linkRow("设备数量", "不限", null);
        ui.gap(page, 15);
        linkRow("官网管理订阅", "›", view -> openSite("/account"));
    }

    /**
     * An active IP within seven days of expiry shows the countdown label, otherwise plain "valid".
     * Expired has its own label, and any other status, including a missing one, reads as
     * unavailable.
     */
    private String ipStatus(JSONObject ip) {
        switch (ip.optString("status")) {
            case "active":
                int days = renewalDays(ip.optLong("expires"), System.currentTimeMillis());
                return days > 0 ? renewalLabel(days) : "有效";
            case "expired":
                return "已到期";
            default:
                return "暂不可用";
        }
    }

    /**
     * Red for an expired IP, amber for any other IP within seven days of expiry, ink otherwise.
     * The amber check does not look at status, so a non-active IP near expiry is also amber.
     */
    private int expiryColor(JSONObject ip) {
        if (ip.optString("status").equals("expired")) return JalleDorViews.RED;
        return renewalDays(ip.optLong("expires"), System.currentTimeMillis()) > 0
                ? JalleDorViews.AMBER : JalleDorViews.INK;
    }

    /**
     * Resets the period to 12 months and clears any old price error before showing the plans.
     * Prices are fetched only if none are cached for this session.
     */
    private void openPlans(boolean dedicatedPlans) {
        priceDedicated = dedicatedPlans;
        months = 12;
        priceError = "";
        open(Screen.PLANS);
        if (prices == null) loadPrices();
    }

    /**
     * Plan screen. It needs both the one-month row, used as the savings baseline, and the selected
     * period's row; without either it shows the loading text or the stored error with a retry.
     */
    private void plans() {
        header("价格方案", true);
        tabs("共享套餐", "独享 IP", priceDedicated, view -> {
            priceDedicated = (boolean) view.getTag();
            render(true);
        });
        ui.gap(page, 20);
        ui.add(page, ui.text(priceDedicated ? "不限流量 · 不限设备数" : "每月 100 GB · 同一账号 3 台设备", 13, JalleDorViews.INK));
        ui.gap(page, 7);
        ui.add(page, ui.text(priceDedicated ? "固定独享出口" : "自动 / 手动选线", 11, JalleDorViews.GRAY));
        ui.gap(page, 26);
        // Both rows come from the plan chosen by priceDedicated, so switching segments changes the
        // rows and the baseline together.
        JSONObject monthly = price(1);
        JSONObject selected = price(months);
        if (monthly == null || selected == null) {
            ui.add(page, ui.text(priceError.isEmpty() ? "正在读取价格…" : priceError, 13, JalleDorViews.GRAY));
            if (!priceError.isEmpty()) {
                ui.gap(page, 8);
                ui.add(page, ui.button("重试", false, true, view -> loadPrices()));
            }
            return;
        }
        int monthlyTotal = monthly.optInt("total");
        // Periods are listed longest first, and periods missing from the server's list are
        // skipped.
        int[] values = {12, 6, 3, 1};
        for (int i = 0; i < values.length; i += 1) {
            JSONObject plan = price(values[i]);
            if (plan == null) continue;
            option(values[i], plan.optInt("total"), monthlyTotal);
            ui.gap(page, 10);
        }
        ui.gap(page, 6);
        ui.add(page, ui.text("USD 标价 · 节省金额与连续月付相比", 10, JalleDorViews.GRAY));
        ui.gap(page, 12);
        ui.add(page, ui.text("已选" + periodName(months) + " · " + months + " 个月", 12, JalleDorViews.GRAY));
        ui.gap(page, 9);
        ui.add(page, ui.button("查看报价 · " + dollarsWhole(selected.optInt("total")),
                true, false, view -> open(Screen.ORDER)));
    }

    /**
     * One selectable period row. Amounts are integer cents; the row shows the monthly equivalent,
     * the one-off total and, for longer periods, the saving against paying monthly.
     */
    private void option(int period, int total, int monthlyTotal) {
        boolean selected = months == period;
        FrameLayout frame = new FrameLayout(this);
        LinearLayout option = ui.row();
        ui.pad(option, 13, 12);
        option.setBackground(ui.press(selected ? JalleDorViews.BACKGROUND : JalleDorViews.SOFT, 18,
                selected ? JalleDorViews.ACCENT : 0));
        option.setMinimumHeight(ui.dp(78));
        String savingAmount = "";
        String savingRate = "";
        // Savings are computed only against a positive monthly price and shown only when positive.
        // Example: monthly 500 cents over 12 months is 6000; a total of 4800 saves 1200, shown as
        // "$12" and a rate badge of 20.0%.
        if (period > 1 && monthlyTotal > 0) {
            int normalTotal = monthlyTotal * period;
            int savedAmount = normalTotal - total;
            if (savedAmount > 0) {
                savingAmount = "省 " + dollarsWhole(savedAmount);
                savingRate = String.format(Locale.US, period == 12 ? "最省 · %.1f%%" : "省 %.1f%%",
                        100.0 * savedAmount / normalTotal);
            }
        }
        option.setContentDescription(periodName(period) + " " + dollarsWhole(total) + " " + savingAmount);
        option.setSelected(selected);
        option.setOnClickListener(view -> {
            months = period;
            render(true);
        });
        option.addView(ui.text(selected ? "⦿" : "○", 17, selected ? JalleDorViews.ACCENT : JalleDorViews.GRAY),
                new LinearLayout.LayoutParams(ui.dp(25), LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout labels = ui.column();
        ui.add(labels, ui.text(periodName(period), 15, JalleDorViews.INK));
        ui.gap(labels, 6);
        LinearLayout monthlyLine = ui.row();
        // Monthly equivalent in dollars: 4800 cents over 12 months is 4800 / 1200 = $4.00.
        monthlyLine.addView(ui.bold(String.format(Locale.US, "$%.2f", total / (double) (period * 100)),
                21, JalleDorViews.INK));
        TextView unit = ui.text(" /月", 11, JalleDorViews.GRAY);
        unit.setPadding(ui.dp(4), 0, 0, 0);
        monthlyLine.addView(unit);
        ui.add(labels, monthlyLine);
        option.addView(labels, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout totals = ui.column();
        totals.setGravity(Gravity.END);
        totals.addView(ui.bold(dollarsWhole(total), 24, JalleDorViews.INK),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        ui.gap(totals, 3);
        totals.addView(ui.text(period == 1 ? "月付金额" : "一次付清", 10, JalleDorViews.GRAY),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        if (!savingAmount.isEmpty()) {
            ui.gap(totals, 3);
            totals.addView(ui.text(savingAmount, 11, selected ? JalleDorViews.INK : JalleDorViews.GRAY),
                    new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        option.addView(totals, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        FrameLayout.LayoutParams optionPlacement = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The option is moved down 8 dp when a badge exists, so the badge at the top-right corner
        // overlaps the option's edge instead of pushing the layout.
        optionPlacement.topMargin = savingRate.isEmpty() ? 0 : ui.dp(8);
        frame.addView(option, optionPlacement);
        if (!savingRate.isEmpty()) {
            TextView badge = ui.text(savingRate, 10,
                    selected ? JalleDorViews.ON_ACCENT : JalleDorViews.ACCENT);
            badge.setBackground(ui.shape(
                    selected ? JalleDorViews.ACCENT : JalleDorViews.SELECTED, 7, 0));
            ui.pad(badge, 6, 3);
            badge.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            FrameLayout.LayoutParams badgePlacement = new FrameLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.RIGHT);
            badgePlacement.rightMargin = ui.dp(10);
            frame.addView(badge, badgePlacement);
        }
        ui.add(page, frame);
    }

    /**
     * Order summary for the selected period. The balance switch lowers the shown amount locally,
     * and the final button opens the website checkout with the plan and months.
     */
    private void order() {
        header("确认订单", true);
        JSONObject chosen = price(months);
        // Without a price row for the chosen period only the header is shown.
        if (chosen == null) return;
        int total = chosen.optInt("total");
        // The wallet balance is in cents like the price, and a missing wallet reads as 0, which
        // disables the switch.
        long balance = object(dashboard, "wallet").optLong("balance");
        ui.gap(page, 33);
        ui.add(page, ui.text(priceDedicated ? "独享 IP" : "共享套餐", 24, JalleDorViews.INK));
        ui.gap(page, 10);
        ui.add(page, ui.text(months + " 个月 · " + (priceDedicated ? "不限流量 · 不限设备数"
                : "每月 100 GB · 最多 3 台设备"), 13, JalleDorViews.GRAY));
        ui.gap(page, 38);
        linkRow("套餐金额（含周期优惠）", dollars(total), null);
        Switch deduction = new Switch(this);
        deduction.setText("使用服务余额");
        deduction.setTextColor(JalleDorViews.INK);
        deduction.setMinHeight(ui.dp(50));
        deduction.setEnabled(balance > 0);
        ui.add(page, deduction);
        TextView wallet = ui.text("可用 " + dollars(balance), 12, JalleDorViews.GRAY);
        ui.add(page, wallet);
        ui.gap(page, 14);
        ui.divider(page);
        ui.gap(page, 25);
        ui.add(page, ui.text("支付方式", 12, JalleDorViews.GRAY));
        ui.gap(page, 10);
        split(page, ui.bold("USDT", 20, JalleDorViews.INK), ui.text("TRON / TRC20", 12, JalleDorViews.GRAY));
        ui.gap(page, 10);
        ui.add(page, ui.text("USDT 收款暂未开放，开通或续费请联系管理员。", 11, JalleDorViews.GRAY));
        ui.gap(page, 32);
        ui.divider(page);
        ui.gap(page, 18);
        ui.add(page, ui.text("应付合计", 13, JalleDorViews.INK));
        ui.gap(page, 7);
        TextView due = ui.bold(dollars(total), 39, JalleDorViews.INK);
        split(page, due, ui.text("USD", 12, JalleDorViews.GRAY));
        // Deducts at most the full price. With total 4800 and balance 1000 the wallet line shows
        // $10.00 and the amount due becomes $38.00; with balance 9000 the due amount is $0.00.
        deduction.setOnCheckedChangeListener((view, enabled) -> {
            long deduct = enabled ? Math.min(total, balance) : 0;
            wallet.setText(enabled ? "抵扣 " + dollars(deduct) : "可用 " + dollars(balance));
            due.setText(dollars(total - deduct));
        });
        ui.gap(page, 21);
        // The query carries the plan id used by price() and the selected number of months.
        ui.add(page, ui.button("前往官网查看订单", true, false, view -> openSite(
                "/checkout?plan=" + (priceDedicated ? "dedicated" : "standard") + "&months=" + months)));
    }

    /**
     * Fetches the price list for the current session on the worker. Replies for a different
     * session are discarded. A 401 signs the user out, and other errors are stored in priceError
     * for the plan screen.
     */
    private void loadPrices() {
        String capturedSession = session;
        // No session or a fetch already in flight means nothing is queued.
        if (capturedSession == null || priceLoading) return;
        priceLoading = true;
        worker.execute(() -> {
            try {
                JSONArray loaded = api.prices(capturedSession);
                post(() -> {
                    if (!capturedSession.equals(session)) return;
                    prices = loaded;
                    priceLoading = false;
                    if (screen == Screen.PLANS) render(true);
                });
            } catch (Exception error) {
                post(() -> {
                    if (!capturedSession.equals(session)) return;
                    priceLoading = false;
                    // An expired session is handled globally rather than shown as a price error.
                    if (error instanceof JalleDorApi.Failure
                            && ((JalleDorApi.Failure) error).status == 401) handle(error);
                    else {
                        priceError = errorText(error);
                        if (screen == Screen.PLANS) render(true);
                    }
                });
            }
        });
    }

    /**
     * Finds the row for the given number of months in the plan chosen by priceDedicated. It
     * returns null when prices are not loaded, the plan id is absent or no row matches.
     */
    private JSONObject price(int selectedMonths) {
        if (prices == null) return null;
        String id = priceDedicated ? "dedicated" : "standard";
        for (int index = 0; index < prices.length(); index += 1) {
            JSONObject plan = prices.optJSONObject(index);
            if (plan == null || !plan.optString("id").equals(id)) continue;
            JSONArray rows = plan.optJSONArray("prices");
            // A matching plan without a price array ends the search at once instead of checking
            // later entries with the same id.
            if (rows == null) return null;
            for (int priceIndex = 0; priceIndex < rows.length(); priceIndex += 1) {
                JSONObject row = rows.optJSONObject(priceIndex);
                if (row != null && row.optInt("months") == selectedMonths) return row;
            }
        }
        return null;
    }

    /**
     * Account screen: email, shared-plan card, links, referral card and settings rows. Like home,
     * it shows a loading or retry state until the first dashboard arrives.
     */
    private void account() {
        header("我的", false);
        if (dashboard == null) {
            empty("正在读取账号", message.isEmpty() ? "" : message, "", message.isEmpty() ? null : "重试",
                    view -> loadDashboard());
            return;
        }
        ui.gap(page, 20);
        if (!api.email().isEmpty()) {
            ui.add(page, ui.text(api.email(), 13, JalleDorViews.GRAY));
            ui.gap(page, 12);
        }
        sharedAccountCard();
        ui.gap(page, 12);
        int ipCount = list("ips").length();
        linkRow("我的独享 IP", ipCount == 0 ? "›" : ipCount + " 个  ›", view -> open(Screen.IPS));
        linkRow("订阅与设备管理", "›", view -> openSite("/account"));
        ui.gap(page, 24);
        LinearLayout referral = card(16, JalleDorViews.SELECTED, 0);
        ui.add(referral, ui.bold("邀请好友 · 20% 推荐奖励", 15, JalleDorViews.ACCENT));
        ui.gap(referral, 13);
        JSONObject wallet = object(dashboard, "wallet");
        String code = wallet.optString("code", "—");
        TextView codeText = ui.bold(code, 18, JalleDorViews.INK);
        // The dash is the fallback for a missing code, so the copy action and copy button are
        // attached only to a real code.
        if (!code.equals("—")) {
            codeText.setContentDescription("复制推荐码 " + code);
            codeText.setOnClickListener(view -> copy("推荐码", code));
        }
        pair(referral, info("服务余额", ui.bold(dollars(wallet.optLong("balance")), 20, JalleDorViews.INK)),
                info("我的推荐码", codeText));
        ui.gap(referral, 10);
        if (!code.equals("—")) {
            ui.add(referral, ui.button("复制推荐码", false, true, view -> copy("推荐码", code)));
        }
        ui.gap(referral, 8);
        ui.add(referral, ui.text("奖励计入服务余额，可抵扣续费。", 12, JalleDorViews.GRAY));
        ui.add(page, referral);
        ui.gap(page, 22);
        ui.divider(page);
        linkRow("其他平台下载", "›", view -> openSite("/#download"));
        linkRow("连接模式", domesticDirectEnabled() ? "国内网站直连  ›" : "全局代理  ›",
                view -> showRoutingMode());
        linkRow("TikTok 诊断", "›", view -> showTikTokDiagnostics());
        linkRow("帮助与客服", "›", view -> support());
        linkRow("退出登录", "›", view -> new AlertDialog.Builder(this)
                .setMessage("退出登录？").setNegativeButton("取消", null)
                .setPositiveButton("退出", (dialog, which) -> signOut()).show());
    }

    /**
     * Routing preference read fresh each time. startTunnel captures it when a connection begins,
     * so a change affects only later connections.
     */
    private boolean domesticDirectEnabled() {
        return getPreferences(MODE_PRIVATE).getBoolean("domestic-direct", false);
    }

    /**
     * Single-choice dialog whose index 1 means domestic-direct routing. Choosing an item saves it,
     * closes the dialog and re-renders so the account row shows the new mode.
     */
    private void showRoutingMode() {
        String[] options = {"全局代理", "国内网站直连"};
        new AlertDialog.Builder(this)
                .setTitle("连接模式")
                .setSingleChoiceItems(options, domesticDirectEnabled() ? 1 : 0, (dialog, which) -> {
                    getPreferences(MODE_PRIVATE)
                            .edit()
                            .putBoolean("domestic-direct", which == 1)
                            .apply();
                    dialog.dismiss();
                    render(true);
                    Toast.makeText(this,
                            "设置将在下次连接时生效", Toast.LENGTH_SHORT).show();
                })
                .setNegativeButton("关闭", null)
                .show();
    }

    /**
     * Dialog for TikTokDiagnostics. While recording it offers a marker and a stop that copies the
     * report; otherwise it offers to start, which needs an active tunnel, and to copy an earlier
     * report when one exists.
     */
    private void showTikTokDiagnostics() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("TikTok 诊断");
        if (TikTokDiagnostics.active()) {
            dialog.setMessage("正在记录连接和流量，最多 6 分钟。转圈后可回来标记，也可以切换线路继续记录。")
                    .setNeutralButton("标记转圈", (view, which) -> TikTokDiagnostics.marker())
                    .setPositiveButton("结束并复制", (view, which) -> {
                        TikTokDiagnostics.stop();
                        // After stopping, the running tunnel service gets the update action so it
                        // can react to the changed recording state.
                        if (activeTunnel()) startService(new Intent(this, JalleDorVpn.class)
                                .setAction(JalleDorVpn.UPDATE_TIKTOK_DIAGNOSTICS));
                        copy("TikTok 诊断报告", TikTokDiagnostics.report());
                    });
        } else {
            dialog.setMessage("连接线路后再开始。报告记录协议和流量统计，存于本机，供你手动复制。")
                    .setPositiveButton("开始记录", (view, which) -> {
                        if (!activeTunnel()) {
                            Toast.makeText(this, "请先连接线路", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // Recording starts with the node name and tunnel state that JalleDorVpn
                        // reports at this moment.
                        TikTokDiagnostics.start(JalleDorVpn.node, JalleDorVpn.state);
                        startService(new Intent(this, JalleDorVpn.class)
                                .setAction(JalleDorVpn.UPDATE_TIKTOK_DIAGNOSTICS));
                        Toast.makeText(this, "已开始记录，可以打开 TikTok", Toast.LENGTH_SHORT).show();
                    });
            if (TikTokDiagnostics.hasReport())
                dialog.setNeutralButton("复制上次报告", (view, which) ->
                        copy("TikTok 诊断报告", TikTokDiagnostics.report()));
        }
        dialog.setNegativeButton("返回", null).show();
    }

    /**
     * Shared-plan card for the account screen: status, expiry, countdown, and for an active or
     * exhausted plan the remaining traffic, device use and reset date, followed by one action
     * button.
     */
    private void sharedAccountCard() {
        JSONObject shared = shared();
        String sharedState = shared.optString("status");
        boolean enabled = dashboard.optBoolean("enabled", true);
        boolean expired = sharedState.equals("expired");
        boolean exhausted = sharedState.equals("exhausted");
        long expiresAt = shared.optLong("expiresAt");
        // "Soon" needs a real expiry, an enabled account and a countdown from renewalDays'
        // seven-day window; urgent also covers an expired plan and makes the button primary.
        boolean soon = enabled && expiresAt > 0 && displayedRenewalDays > 0;
        boolean urgent = enabled && (soon || expired);
        // Status precedence: paused, expired, exhausted, expiring soon, active, otherwise not
        // subscribed. An expired plan therefore never shows as expiring soon.
        String status = !enabled ? "已暂停" : expired ? "已到期" : exhausted ? "流量已用完"
                : soon ? "即将到期" : sharedState.equals("active") ? "有效" : "未开通";
        int color = expired || exhausted ? JalleDorViews.RED : soon ? JalleDorViews.AMBER
                : status.equals("有效") ? JalleDorViews.GREEN : JalleDorViews.GRAY;
        LinearLayout card = card(16, JalleDorViews.SOFT, 0);
        split(card, ui.bold("共享套餐", 18, JalleDorViews.INK),
                ui.bold(status, 12, enabled ? color : JalleDorViews.GRAY));
        if (expiresAt > 0) {
            ui.gap(card, 18);
            ui.add(card, info("到期日期", ui.bold(date(expiresAt), 27,
                    enabled && (soon || expired) ? color : JalleDorViews.INK)));
        }
        if (soon) {
            ui.gap(card, 7);
            ui.add(card, ui.text(renewalLabel(displayedRenewalDays), 12, JalleDorViews.AMBER));
        }
        if (enabled && (sharedState.equals("active") || exhausted)) {
            ui.gap(card, 17);
            ui.divider(card);
            ui.gap(card, 13);
            accountRemaining = ui.bold(formatGB(shared.optLong("remaining")), 19, JalleDorViews.INK);
            JSONObject slots = object(dashboard, "connectionSlots");
            // When the server sends a connection limit, the count shows online sessions against
            // that limit; otherwise it shows bound devices against 3.
            boolean hasOnlineLimit = slots.has("limit");
            String device = hasOnlineLimit
                    ? slots.optInt("used") + " / " + slots.optInt("limit")
                    : list("devices").length() + " / 3";
            pair(card, info("本月剩余流量", measure(accountRemaining)),
                    info(hasOnlineLimit ? "在线设备" : "绑定设备", ui.bold(device + " 台", 16, JalleDorViews.INK)));
            long reset = nextReset(shared);
            if (reset > 0) {
                ui.gap(card, 9);
                ui.add(card, ui.text("下次流量重置 " + date(reset), 11, JalleDorViews.GRAY));
            }
        }
        ui.gap(card, 16);
        // A plan that has ever had an expiry date offers renewal plans; one without offers the
        // shared plans. A paused account replaces both with a help button.
        String actionLabel = expiresAt > 0 ? "查看续费方案" : "查看共享套餐";
        ui.add(card, ui.button(!enabled ? "帮助与客服" : actionLabel,
                urgent || (enabled && expiresAt > 0), !enabled, view -> {
            if (enabled) openPlans(false);
            else support();
        }));
        ui.add(page, card);
    }

    /**
     * Settings row with a label and a grey right-hand value, followed by a divider. Only rows with
     * a listener are pressable and get an accessibility description.
     */
    private void linkRow(String left, String right, View.OnClickListener listener) {
        LinearLayout row = ui.row();
        row.setMinimumHeight(ui.dp(48));
        row.addView(ui.text(left, 13, JalleDorViews.INK), new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(ui.text(right, 13, JalleDorViews.GRAY));
        if (listener != null) {
            row.setOnClickListener(listener);
            row.setBackground(ui.press(JalleDorViews.BACKGROUND, 0, 0));
            row.setContentDescription(left);
        }
        ui.add(page, row);
        ui.divider(page);
    }

    /**
     * Stops any tunnel, keeps the email for the login form, clears every cached piece of session
     * state and returns to LOGIN. The server logout for the old token runs last, on the worker.
     */
    private void signOut() {
        if (activeTunnel()) stopTunnel();
        // The token is captured before session is cleared, because the worker task runs later and
        // needs the old value.
        String revoked = session;
        accountEmail = api.email();
        session = null;
        checkCapacityAfterLogin = false;
        confirmedReplacement = null;
        dashboard = sharedNode = null;
        sharedNodes = new JSONArray();
        sharedFleet = false;
        nodeLatencies = Collections.emptyMap();
        sharedNodeRefreshAt = 0;
        prices = null;
        priceLoading = false;
        busy = false;
        dedicated = false;
        message = "";
        api.clearSession();
        root(Screen.LOGIN);
        worker.execute(() -> api.logout(revoked));
    }

    /**
     * Loads the dashboard and, when due, the shared-node list on the worker, then hands both to
     * applyDashboard. Right after login it also checks the device limit and may fetch a
     * replacement offer. loading keeps overlapping requests out.
     */
    private void loadDashboard() {
        String capturedSession = session;
        if (capturedSession == null || loading) return;
        loading = true;
        // The node list has its own schedule in sharedNodeRefreshAt, so most eight-second polls
        // fetch only the dashboard.
        boolean shouldRefreshShared = System.currentTimeMillis() >= sharedNodeRefreshAt;
        // Captured now, so a flag set by a later login cannot change what this request checks.
        boolean shouldCheckCapacity = checkCapacityAfterLogin;
        worker.execute(() -> {
            try {
                JSONObject latest = api.dashboard(capturedSession);
                JSONObject latestShared = null;
                if (shouldRefreshShared) {
                    try { latestShared = api.sharedNode(capturedSession); }
                    catch (Exception ignored) {
                        // A failed node lookup is passed on as no result.
                    }
                }
                String offeredReplacement = "";
                JSONObject slots = object(latest, "connectionSlots");
                // An offer is requested only when the server reports a limit and the online count
                // has reached it; for example used 3 with limit 3 qualifies, used 2 does not.
                if (shouldCheckCapacity && slots.has("limit") && slots.optInt("used") >= slots.optInt("limit")) {
                    try { offeredReplacement = api.replacementOffer(capturedSession); }
                    catch (Exception ignored) {
                        // Without an offer no replacement dialog is shown.
                    }
                }
                final String replacementToken = offeredReplacement;
                final JSONObject loadedShared = latestShared;
                post(() -> {
                    applyDashboard(capturedSession, latest, shouldRefreshShared, loadedShared);
                    // Only the first load after login may offer replacement, and only for the same
                    // session; the flag is cleared so later polls do not ask again.
                    if (!shouldCheckCapacity || !capturedSession.equals(session)) return;
                    checkCapacityAfterLogin = false;
                    // The dialog appears only when no tunnel is running or starting and the token
                    // is exactly 64 lowercase hex characters; an empty or failed offer shows
                    // nothing.
                    if (!activeTunnel() && !busy && replacementToken.matches("[a-f0-9]{64}")) {
                        offerReplacement(capturedSession, replacementToken);
                    }
                });
            } catch (Exception error) {
                post(() -> {
                    loading = false;
                    // loading is cleared before the session check, so a later session can still
                    // start loading when this reply is dropped.
                    if (!capturedSession.equals(session)) return;
                    if (error instanceof JalleDorApi.Failure && ((JalleDorApi.Failure) error).status == 401) {
                        handle(error);
                    } else if (dashboard == null) {
                        // Only a first-load failure is shown as a message; later failures keep the last data.
                        message = errorText(error);
                        if (screen == Screen.HOME || screen == Screen.ACCOUNT) render(true);
                    } else if (trafficNote != null) {
                        trafficNote.setText("用量暂未更新，显示上次数据");
                    }
                });
            }
        });
    }

    /**
     * Applies a successful load on the main thread. It updates the node list and its refresh time,
     * stores the new dashboard, stops the tunnel if the shared plan became unusable, then chooses
     * between a full re-render and an in-place update.
     */
    private void applyDashboard(String capturedSession, JSONObject latest, boolean sharedUpdated, JSONObject latestShared) {
        loading = false;
        if (!capturedSession.equals(session)) return;
        // The node list's string form before the update, compared at the end to detect changes
        // shown by the node screen.
        String previousSharedNodes = sharedNodes.toString();
        if (sharedUpdated) {
            long now = System.currentTimeMillis();
            // Without a node result the next lookup waits 30 seconds.
            sharedNodeRefreshAt = now + 30_000;
            if (latestShared != null) {
                sharedNode = latestShared.optJSONObject("node");
                sharedFleet = latestShared.optBoolean("fleet");
                JSONArray selectableNodes = latestShared.optJSONArray("nodes");
                sharedNodes = selectableNodes == null ? new JSONArray() : selectableNodes;
                // A manual choice that is no longer offered falls back to automatic selection.
                if (!AUTO_NODE.equals(selectedSharedNode)
                        && sharedChoice(selectedSharedNode) == null) {
                    selectedSharedNode = AUTO_NODE;
                    getPreferences(MODE_PRIVATE).edit().remove("shared-node-selection").apply();
                }
                // Next lookup time is the server's refreshAfter, read as an absolute wall-clock
                // time, clamped to between one and sixty seconds from now; a missing value gives
                // sixty seconds and a past value gives one.
                long latestRefresh = now + 60_000;
                sharedNodeRefreshAt = Math.max(now + 1_000, Math.min(latestRefresh,
                        latestShared.optLong("refreshAfter", latestRefresh)));
            }
        }
        // The previous snapshot is kept to decide what changed.
        JSONObject previous = dashboard;
        dashboard = latest;
        boolean sharedUsable = shared().optString("status").equals("active")
                && latest.optBoolean("enabled", true);
        // Stop the tunnel once the shared plan is no longer usable.
        if (!sharedUsable && activeTunnel()
                && !JalleDorVpn.state.equals("stopping")) stopTunnel();
        // A first load always counts as changed. The countdown comparison forces a re-render when
        // the displayed day count differs, for example when three days remaining becomes two.
        boolean sharedChanged = previous == null
                || !same(object(previous, "shared"), shared(), "status")
                || !same(object(previous, "shared"), shared(), "expiresAt")
                || !same(object(previous, "shared"), shared(), "resetAt")
                || !same(previous, latest, "enabled")
                || displayedRenewalDays != renewalDays(shared().optLong("expiresAt"), System.currentTimeMillis());
        boolean dedicatedChanged = previous == null
                || !same(previous, latest, "ips")
                || !same(previous, latest, "provisioning");
        boolean accountChanged = sharedChanged || dedicatedChanged
                || !same(previous, latest, "wallet")
                || !same(previous, latest, "devices")
                || !same(previous, latest, "connectionSlots");
        // Compared as strings, so any change in the node list, including latency-irrelevant
        // fields, re-renders the node screen.
        boolean sharedNodesChanged = !previousSharedNodes.equals(sharedNodes.toString());
        // Only the screen now shown decides. Home reacts to shared changes, and to dedicated
        // changes while in dedicated mode; other screens not listed here, such as plans, never
        // re-render from a poll.
        boolean structuralChange = screen == Screen.HOME
                        ? sharedChanged || (dedicated && dedicatedChanged)
                        : screen == Screen.ACCOUNT ? accountChanged
                        : screen == Screen.NODES ? sharedNodesChanged
                        : (screen == Screen.IPS || screen == Screen.IP) && dedicatedChanged;
        if (structuralChange) {
            // The first successful load clears any earlier error so the fresh screen does not show
            // it.
            if (previous == null) message = "";
            render(true);
        } else {
            updateTraffic();
            updateConnection();
        }
    }

    /**
     * Compares the string form of one key in two objects. A null first object counts as different,
     * which is how the first load always reports a change.
     */
    private static boolean same(JSONObject a, JSONObject b, String key) {
        return a != null && a.optString(key).equals(b.optString(key));
    }

    /**
     * Fills the traffic views in place. The account value is updated if present, and the home
     * card, bar, reset date and note only when the connect screen built them.
     */
    private void updateTraffic() {
        if (dashboard == null) return;
        JSONObject shared = shared();
        if (accountRemaining != null) accountRemaining.setText(formatGB(shared.optLong("remaining")));
        if (remaining == null) return;
        remaining.setText(formatGB(shared.optLong("remaining")));
        long limit = shared.optLong("limit");
        // Progress is the remaining share in thousandths, clamped to 0 to 1: 25 GB left of 100 GB
        // gives 250 out of 1000; a missing limit shows an empty bar.
        double remainingRatio = limit > 0 ? shared.optLong("remaining") / (double) limit : 0;
        allowanceBar.setProgress((int) Math.round(Math.max(0, Math.min(1, remainingRatio)) * 1000));
        long reset = nextReset(shared);
        cycle.setText(reset > 0 ? date("MM.dd", reset) + " 重置" : "");
        cycle.setVisibility(reset > 0 ? View.VISIBLE : View.GONE);
        JSONObject traffic = object(dashboard, "traffic");
        if (!traffic.optBoolean("enabled")) trafficNote.setText("流量计量尚未启用");
        else if (!traffic.optBoolean("synced")) trafficNote.setText("用量暂未同步，显示上次数据");
        else {
            long used = shared.optLong("used");
            // Usage below 1 GB is shown in megabytes with two decimals; for example 350_000_000
            // bytes reads "350.00 MB" and 2_500_000_000 reads "2.5 GB".
            String usedLabel = used >= 1_000_000_000L
                    ? formatGB(used) + " GB"
                    : String.format(Locale.US, "%.2f MB", used / 1_000_000.0);
            trafficNote.setText("本周期已用 " + usedLabel + " · 共享设备合计");
        }
    }

    /**
     * Counts a stopping tunnel as active too, so stop is not sent twice and a new start waits
     * until stopping ends.
     */
    private boolean activeTunnel() {
        String state = JalleDorVpn.state;
        return state.equals("connected") || state.equals("checking") || state.equals(JalleDorVpn.RECOVERING) || state.equals("stopping");
    }

    private void stopTunnel() {
        startService(new Intent(this, JalleDorVpn.class).setAction(JalleDorVpn.STOP));
    }

    /**
     * The power button stops an active tunnel, otherwise begins a fresh connection without a
     * replacement token. Nothing happens during a start or while stopping.
     */
    private void toggleTunnel() {
        if (busy || JalleDorVpn.state.equals("stopping")) return;
        if (activeTunnel()) stopTunnel();
        else prepareTunnel(null);
    }

    /**
     * Connects only with a session, a loaded dashboard, the shared segment selected and an active
     * shared plan. The token is stored before the permission request so it survives the round trip
     * through onActivityResult.
     */
    private void prepareTunnel(String replacementToken) {
        if (busy || activeTunnel() || session == null || dashboard == null || dedicated
                || !shared().optString("status").equals("active")) return;
        confirmedReplacement = replacementToken;
        // Android returns null here when VPN permission is already granted, so the tunnel can
        // start at once; otherwise the returned intent opens the system consent screen.
        Intent permission = VpnService.prepare(this);
        if (permission == null) startTunnel();
        else startActivityForResult(permission, VPN_PERMISSION);
    }

    /**
     * Starts the tunnel after the user grants VPN permission. A refusal drops the pending
     * replacement token and shows why no connection was made.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != VPN_PERMISSION) return;
        if (result == RESULT_OK) startTunnel();
        else {
            confirmedReplacement = null;
            statusMessage("需要 Android VPN 授权才能连接。");
        }
    }

    /**
     * Asks whether to disconnect the oldest online device and connect here. The session is
     * rechecked on confirm, because the dialog may outlive a sign-out.
     */
    private void offerReplacement(String capturedSession, String replacementToken) {
        new AlertDialog.Builder(this)
                .setTitle("已有 3 台设备在线")
                .setMessage("要断开最早连接的设备，并在这台设备上连接吗？")
                .setNegativeButton("暂不连接", null)
                .setPositiveButton("断开并连接", (dialog, which) -> {
                    if (capturedSession.equals(session)) prepareTunnel(replacementToken);
                })
                .show();
    }

    /**
     * Asks the server for connection details on the worker, builds the tunnel configuration, then
     * starts the VPN service in the foreground with the node, routing and online-session data.
     * Failures release the reserved online session and may turn into a replacement offer.
     */
    private void startTunnel() {
        if (busy || session == null) return;
        busy = true;
        statusMessage("");
        updateConnection();
        String capturedSession = session;
        // No node is requested when the list is empty, leaving the choice to the server.
        String requested = sharedNodes.length() == 0 ? null : selectedSharedNode;
        String replacement = confirmedReplacement;
        boolean fleet = sharedFleet;
        boolean domesticDirectMode = domesticDirectEnabled();
        JSONArray candidates = sharedNodes;
        // The token is used only once; a later attempt needs a new confirmation.
        confirmedReplacement = null;
        worker.execute(() -> {
            String onlineId = "";
            try {
                // Latency hints are gathered on the worker before connecting, and only for
                // automatic choice in fleet mode.
                JSONObject latencies = fleet && AUTO_NODE.equals(requested)
                        ? autoRouteLatencies(candidates) : null;
                long tunnelStartedAt = SystemClock.elapsedRealtime();
                JSONObject connection = api.connect(capturedSession, Build.MODEL, requested, replacement,
                        fleet, null, latencies);
                JSONObject online = object(connection, "onlineSession");
                onlineId = online.optString("id");
                String reservedId = onlineId.isEmpty() ? null : onlineId;
                // The deadline counts from just before the connect call on the elapsed-realtime
                // clock, which ignores wall-clock changes; a start at 5_000_000 with ttlMs 120_000
                // gives 5_120_000.
                long onlineDeadline = tunnelStartedAt + online.optLong("ttlMs");
                ArrayList<String> routeNames = new ArrayList<>();
                boolean shouldTryAlternateTransport = connection.optBoolean("transportFailover");
                String config = TunnelConfig.build(connection, routeNames, domesticDirectMode);
                JSONObject node = object(connection, "node");
                String displayName = node.optString("name", SHARED_LOCATION);
                // runOnUiThread is used instead of post because post skips its work once
                // destroyed, and this block must still run then to release the reserved online
                // session.
                runOnUiThread(() -> {
                    if (destroyed || !capturedSession.equals(session)) {
                        releasePending(capturedSession, reservedId);
                        return;
                    }
                    try {
                        Intent service = new Intent(this, JalleDorVpn.class)
                                .setAction(JalleDorVpn.START)
                                .putExtra("node", displayName)
                                .putExtra("config", config)
                                .putExtra("requestedNode", requested)
                                .putExtra("domesticDirect", domesticDirectMode)
                                .putExtra("fleet", connection.optBoolean("fleet"))
                                .putExtra("fleetRoute", node.optString("routeId"))
                                .putExtra("transportFailover", shouldTryAlternateTransport)
                                .putStringArrayListExtra("routeNames", routeNames);
                        // The online-session extras are added only when the server returned an id,
                        // and the session token travels with them.
                        if (reservedId != null) service.putExtra("onlineId", reservedId)
                                .putExtra("onlineToken", capturedSession)
                                .putExtra("onlineDeadline", onlineDeadline);
                        startForegroundService(service);
                    } catch (Exception error) {
                        releasePending(capturedSession, reservedId);
                        busy = false;
                        handle(error);
                    }
                });
            } catch (Exception error) {
                // Runs on the worker before anything is posted; onlineId is still empty when the
                // failure came from connect itself.
                api.releaseConnection(capturedSession, onlineId);
                post(() -> {
                    if (!capturedSession.equals(session)) return;
                    busy = false;
                    // A replacement token lets the user disconnect the oldest device and connect this one.
                    if (error instanceof JalleDorApi.Failure) {
                        // A failure carrying a well-formed replacement token means the device
                        // limit was reached, so the dialog is offered instead of an error message.
                        String token = ((JalleDorApi.Failure) error).replacementToken;
                        if (token.matches("[a-f0-9]{64}")) {
                            updateConnection();
                            offerReplacement(capturedSession, token);
                            return;
                        }
                    }
                    handle(error);
                });
            }
        });
    }

    /**
     * Measures routing hints on the current network. It returns null with no network, on any
     * failure, or when the active network changed during measuring, because hints from the old
     * network would mislead the server.
     */
    private JSONObject autoRouteLatencies(JSONArray candidates) {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        if (network == null) return null;
        try {
            JSONObject hints = NodeLatency.routingHints(candidates, network);
            return network.equals(connectivity.getActiveNetwork()) ? hints : null;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Releases an online session the server reserved but the app never used. A separate thread is
     * used because after onDestroy the worker executor has been shut down and rejects new tasks.
     */
    private void releasePending(String capturedSession, String onlineId) {
        if (onlineId == null) return;
        new Thread(() -> api.releaseConnection(capturedSession, onlineId), "jalledor-release").start();
    }

    /**
     * Repaints the line name and the connect controls from JalleDorVpn.state and busy. It does
     * nothing beyond the line title when the connect screen is not shown.
     */
    private void updateConnection() {
        if (sharedLineTitle != null) {
            String location = sharedLineLocation();
            sharedLineTitle.setText(location);
            sharedLineSelector.setContentDescription("当前线路，" + location + "，切换");
        }
        if (connectionTitle == null) return;
        String title, hint, action;
        int color = JalleDorViews.GRAY;
        String state = JalleDorVpn.state;
        // State precedence: stopping, connected, reconnecting, checking or a pending start,
        // failed, otherwise idle. A start begun after a failure therefore shows as connecting, not
        // failed.
        if (state.equals("stopping")) {
            title = "正在断开";
            hint = "";
            action = "正在断开";
        } else if (state.equals("connected")) {
            title = "已连接";
            hint = sharedLineLocation();
            color = JalleDorViews.GREEN;
            action = "断开";
        } else if (state.equals(JalleDorVpn.RECOVERING)) {
            title = "正在恢复连接";
            hint = "网络恢复后会自动连接";
            color = JalleDorViews.AMBER;
            action = "取消连接";
        } else if (state.equals("checking") || busy) {
            title = "正在连接";
            hint = busy ? "正在验证账号" : "正在检查线路";
            color = JalleDorViews.AMBER;
            action = "取消连接";
        } else if (state.equals("failed")) {
            title = "连接失败";
            hint = JalleDorVpn.message;
            color = JalleDorViews.RED;
            action = "重试";
        } else {
            title = "未连接";
            hint = "点击下方按钮连接";
            action = "连接";
        }
        connectionTitle.setText(title);
        // Idle text uses the ink colour rather than grey; the grey value is still used for the dot
        // and ring.
        connectionTitle.setTextColor(color == JalleDorViews.GRAY ? JalleDorViews.INK : color);
        connectionHint.setText(hint);
        powerLabel.setText(action);
        // Backgrounds are rebuilt only when the colour changes, so the eight-second updates do not
        // replace them each time.
        if (ringColor != color) {
            ringColor = color;
            powerRing.setBackground(ui.shape(color == JalleDorViews.GREEN ? JalleDorViews.GREEN_SOFT
                    : color == JalleDorViews.AMBER ? JalleDorViews.AMBER_SOFT
                    : color == JalleDorViews.RED ? JalleDorViews.RED_SOFT : JalleDorViews.SELECTED, 100, 0));
            powerAction.setBackground(ui.press(color == JalleDorViews.GREEN
                    ? JalleDorViews.GREEN : JalleDorViews.ACCENT, 100, 0));
            statusDot.setBackground(ui.shape(color, 6, 0));
        }
        // The button is disabled during a start and while stopping, matching the guards in
        // toggleTunnel.
        boolean enabled = !busy && !state.equals("stopping");
        powerAction.setEnabled(enabled);
        powerAction.setAlpha(enabled ? 1 : 0.55f);
        powerAction.setContentDescription(action);
    }

    /**
     * Shared-plan section of the dashboard, or an empty object before the first load, so callers
     * can read fields without null checks.
     */
    private JSONObject shared() {
        return object(dashboard, "shared");
    }

    /**
     * Finds a node by id in the current list, or null when it is absent or the list is empty.
     */
    private JSONObject sharedChoice(String selection) {
        for (int index = 0; index < sharedNodes.length(); index += 1) {
            JSONObject node = sharedNodes.optJSONObject(index);
            if (node != null && selection.equals(node.optString("id"))) return node;
        }
        return null;
    }

    /**
     * Name precedence: the node the active tunnel reports, then the chosen node's name, then the
     * server's current node name, then the fallback label.
     */
    private String sharedLineLocation() {
        if (activeTunnel() && JalleDorVpn.node != null && !JalleDorVpn.node.isEmpty())
            return JalleDorVpn.node;
        JSONObject choice = sharedChoice(selectedSharedNode);
        if (choice != null) return choice.optString("name", SHARED_LOCATION);
        return sharedNode == null ? SHARED_LOCATION : sharedNode.optString("name", SHARED_LOCATION);
    }

    /**
     * Never returns null: a missing source or a missing or non-object value gives a new empty
     * object.
     */
    private static JSONObject object(JSONObject source, String key) {
        JSONObject value = source == null ? null : source.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    /**
     * Array from the dashboard, or a new empty array when the dashboard is missing or the key is
     * absent.
     */
    private JSONArray list(String key) {
        JSONArray value = dashboard == null ? null : dashboard.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /**
     * Central error handler. A 401 Failure stops the tunnel, clears the stored session and cached
     * data, and returns to LOGIN with an expiry message, without a server logout. Other errors
     * show their text on the current screen and refresh the controls.
     */
    private void handle(Exception error) {
        if (error instanceof JalleDorApi.Failure && ((JalleDorApi.Failure) error).status == 401) {
            if (activeTunnel()) stopTunnel();
            accountEmail = api.email();
            api.clearSession();
            session = null;
            dashboard = sharedNode = null;
            sharedNodes = new JSONArray();
            sharedFleet = false;
            nodeLatencies = Collections.emptyMap();
            sharedNodeRefreshAt = 0;
            prices = null;
            priceLoading = false;
            busy = false;
            dedicated = false;
            message = "登录已失效，请重新登录。";
            root(Screen.LOGIN);
        } else {
            statusMessage(errorText(error));
            updateConnection();
        }
    }

    /**
     * Failures from JalleDorApi carry a message shown as is; any other exception, such as a network
     * error, gets a generic message.
     */
    private String errorText(Exception error) {
        return error instanceof JalleDorApi.Failure ? error.getMessage() : "暂时无法完成请求，请检查网络后重试。";
    }

    /**
     * Runs work on the main thread unless the activity is destroyed by then, so late background
     * results never touch discarded views.
     */
    private void post(Runnable work) {
        runOnUiThread(() -> {
            if (!destroyed) work.run();
        });
    }

    private void support() {
        openSite("/#help");
    }

    /**
     * Opens a site path in the browser. When no app can handle the link, a toast tells the user
     * the site to visit.
     */
    private void openSite(String path) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vpn-portal.example" + path)));
        } catch (ActivityNotFoundException error) {
            Toast.makeText(this, "请在浏览器访问 vpn-portal.example", Toast.LENGTH_LONG).show();
        }
    }

    private void copy(String label, String value) {
        getSystemService(ClipboardManager.class)
                .setPrimaryClip(ClipData.newPlainText(label, value));
        // From API 33 Android shows its own confirmation when content is copied, so the toast
        // appears only on older versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
            Toast.makeText(this, "已复制" + label, Toast.LENGTH_SHORT).show();
    }

    /**
     * Decimal gigabytes with one decimal; negative values show as zero. 2_500_000_000 bytes gives
     * "2.5".
     */
    private static String formatGB(long bytes) {
        return String.format(Locale.US, "%.1f", Math.max(0, bytes) / 1_000_000_000.0);
    }

    /**
     * Cents to dollars with two decimals: 4800 gives "$48.00".
     */
    private static String dollars(long cents) {
        return String.format(Locale.US, "$%.2f", cents / 100.0);
    }

    /**
     * Whole amounts drop the cents: 1500 gives "$15", 1599 gives "$15.99".
     */
    private static String dollarsWhole(int cents) {
        return cents % 100 == 0 ? "$" + (cents / 100) : dollars(cents);
    }

    /**
     * Days until expiry, rounded up, for an expiry within the next seven days; otherwise 0.
     */
    static int renewalDays(long expiresAt, long nowMillis) {
        // Any part of a day counts as a full day. Expiry 1 ms or exactly one day ahead gives 1;
        // one day plus 1 ms gives 2; exactly seven days gives 7; a past expiry or one beyond seven
        // days gives 0.
        if (expiresAt > nowMillis && expiresAt <= nowMillis + 7 * DAY_MS) {
            return (int) ((expiresAt - nowMillis - 1) / DAY_MS + 1);
        }
        return 0;
    }

    /**
     * One day is worded as within 24 hours; other counts as within that many days.
     */
    private static String renewalLabel(int days) {
        return days == 1 ? "24 小时内到期" : days + " 天内到期";
    }

    /**
     * A reset is reported only when it is set and falls before expiry; otherwise 0, which callers
     * treat as the plan ending with this cycle.
     */
    private static long nextReset(JSONObject shared) {
        long resetAt = shared.optLong("resetAt");
        return resetAt <= 0 || resetAt >= shared.optLong("expiresAt") ? 0 : resetAt;
    }

    /**
     * Zero or negative times show a dash instead of a 1970 date.
     */
    private static String date(long value) {
        return value <= 0 ? "—" : date("yyyy-MM-dd", value);
    }

    /**
     * Creates a new formatter on each call, using the device's default time zone and US digits.
     */
    private static String date(String pattern, long value) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(value));
    }

    /**
     * Label for a billing period; any value other than 3, 6 or 12 gets the monthly label.
     */
    private static String periodName(int value) {
        switch (value) {
            case 3: return "季付";
            case 6: return "半年付";
            case 12: return "年付";
            default: return "月付";
        }
    }
}
