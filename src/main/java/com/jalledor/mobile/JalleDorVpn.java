/*
 * Runs an Android VPN service that hosts a libbox tunnel core, starts it from the configuration
 * carried by a START intent, and keeps it alive through periodic health checks. A single-thread
 * worker executor runs core start and restart, health checks, diagnostics updates and teardown. A
 * second executor, onlineWorker, renews or re-reserves the online session through JalleDorApi, and
 * stop is posted to the main handler. Health comes from URL-test results that the core's command
 * client pushes into writeGroups; checkHealth compares those probe timestamps against time windows
 * and then publishes a state, switches route, requests fleet recovery or gives up. As the core's
 * platform interface, the class also opens the TUN device, binds core sockets to the physical
 * network it tracks with a network callback, and resolves connection owners for TikTokDiagnostics.
 */
package com.jalledor.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.InetAddresses;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.system.OsConstants;
import android.util.Log;

import go.Seq;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.CommandClientOptions;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.OutboundGroup;
import io.nekohasekai.libbox.OutboundGroupItem;
import io.nekohasekai.libbox.OutboundGroupItemIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.OverrideOptions;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One object serves as the VPN service, the core's platform interface and the handler for both the
 * command server and its clients, so the core's callbacks and the health logic share the fields
 * below.
 */
public final class JalleDorVpn extends VpnService
        implements PlatformInterface, CommandServerHandler, CommandClientHandler {
    /**
     * Intent actions. START carries the configuration and session extras read in onStartCommand;
     * STOP, which the notification's disconnect action also sends, tears the service down.
     */
    static final String START = "com.jalledor.mobile.START";
    static final String STOP = "com.jalledor.mobile.STOP";
    /**
     * Broadcast after every published state change and route change; setPackage keeps it inside
     * this app.
     */
    static final String HEALTH_CHANGED = "com.jalledor.mobile.HEALTH_CHANGED";
    /**
     * Sent to a running service to open or close the diagnostics observer according to
     * TikTokDiagnostics.active().
     */
    static final String UPDATE_TIKTOK_DIAGNOSTICS = "com.jalledor.mobile.UPDATE_TIKTOK_DIAGNOSTICS";
    /**
     * State published while the tunnel is being restored; publish treats it, together with
     * connected and checking, as a health state.
     */
    static final String RECOVERING = "reconnecting";
    /**
     * Static volatile fields hold the last published state, message and node name, so other
     * threads and classes can read them without binding to the service.
     */
    static volatile String state = "idle";
    static volatile String message = "";
    static volatile String node = "";
    /**
     * Guarded by the class lock in initialize, so Libbox.setup runs at most once per process.
     */
    private static boolean initialized;

    /**
     * Runs core start and restart, checkHealth, updateDiagnostics and release one at a time on one
     * thread.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Kept separate so session API calls never delay health checks on worker; release shuts it
     * down.
     */
    private final ScheduledExecutorService onlineWorker = Executors.newSingleThreadScheduledExecutor();
    private final Handler main = new Handler(Looper.getMainLooper());
    private CommandServer engine;
    private CommandClient observer;
    private ParcelFileDescriptor tunnel;
    private ConnectivityManager.NetworkCallback underlyingCallback;
    /**
     * Last physical network handed to the core; JalleDorApi reads it through the supplier set in
     * onCreate.
     */
    private volatile Network underlying;
    /**
     * Wall-clock milliseconds of the newest passing probe for the selected or active route; 0
     * means none since the last core start.
     */
    private volatile long lastSuccessfulProbe;
    /**
     * Wall-clock time of the last urlTest request, used to throttle requests to the interval
     * chosen in checkHealth.
     */
    private long lastProbeRequest;
    /**
     * Consecutive health checks without a recent probe; reset on success and on core restart.
     */
    private int failedChecks;
    /**
     * Set the first time a probe passes and never cleared, so restarts keep the longer verified
     * probe interval and the lower verified failure threshold.
     */
    private boolean verified;
    /**
     * When true, health comes from the route-health group and per-route probes, and
     * checkActiveRoute may switch the proxy selection.
     */
    private volatile boolean transportFailover;
    /**
     * Set on the first START and not cleared in this instance, so a second START is ignored and
     * diagnostics updates only run once a start has begun.
     */
    private boolean starting;
    private boolean domesticDirect;
    /**
     * Display names indexed by route number: the tag "route-N" maps to routeNames.get(N).
     */
    private List<String> routeNames;
    /**
     * Last route markVerified accepted; verifying the same route again skips the log, node update
     * and broadcast.
     */
    private volatile String chosenRoute = "";
    /**
     * Route assumed selected in the proxy group in failover mode; a core restart resets it to
     * route-0.
     */
    private String activeRoute = "route-0";
    /**
     * elapsedRealtime when the active route first lacked a recent probe; -1 means it is not
     * missing.
     */
    private long activeRouteMissingSince = -1;
    /**
     * Replaced as a whole by writeGroups and never changed in place, so checkActiveRoute reads one
     * consistent snapshot.
     */
    private volatile Map<String, Long> routeProbes = Collections.emptyMap();
    private CommandClient diagnosticsObserver;
    /**
     * Once true it stays true; from then on health publishing, restarts, renewals and recovery all
     * return early.
     */
    private volatile boolean stopping;
    private boolean fleet;
    private volatile String onlineId;
    /**
     * elapsedRealtime by which the session must be renewed; after it passes, checkHealth only
     * reports reconnecting until a renewal moves it.
     */
    private volatile long onlineDeadline;
    private JalleDorApi api;
    private String onlineToken;
    private String requestedNode;
    private volatile String fleetRoute;
    /**
     * Earliest elapsedRealtime for the next fleet recovery; each attempt pushes it 12 seconds
     * ahead.
     */
    private volatile long nextFleetRecovery;
    /**
     * Ensures at most one recovery task is queued or running at a time.
     */
    private final AtomicBoolean fleetRecovery = new AtomicBoolean();
    /**
     * Fleet routes already tried in the current recovery series, kept in insertion order and sent
     * with recovery connect requests.
     */
    private final Set<String> attemptedRoutes = new LinkedHashSet<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // The supplier hands the API whichever physical network is current at call time, not the
        // one present when the service was created.
        api = new JalleDorApi(this, () -> underlying);
        // The channel id must match the one used in notification(); low importance keeps the
        // ongoing notification quiet.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("jalledor-vpn", "Dog Lit VPN", NotificationManager.IMPORTANCE_LOW));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is handled like STOP, so the service never runs without a configuration.
        if (intent == null || STOP.equals(intent.getAction())) {
            stop("idle", "");
            return START_NOT_STICKY;
        }
        if (UPDATE_TIKTOK_DIAGNOSTICS.equals(intent.getAction())) {
            // Diagnostics changes only make sense while a core is running; otherwise
            // stopSelf(startId) ends a service that was started just for this intent.
            if (starting && !stopping) worker.execute(this::updateDiagnostics);
            else stopSelf(startId);
            return START_NOT_STICKY;
        }
        // A START that arrives while already starting is ignored, so the configuration and session
        // extras cannot change mid-session.
        if (starting || !START.equals(intent.getAction())) return START_NOT_STICKY;
        starting = true;
        node = intent.getStringExtra("node");
        routeNames = intent.getStringArrayListExtra("routeNames");
        transportFailover = intent.getBooleanExtra("transportFailover", false);
        domesticDirect = intent.getBooleanExtra("domesticDirect", false);
        String config = intent.getStringExtra("config");
        onlineId = intent.getStringExtra("onlineId");
        onlineToken = intent.getStringExtra("onlineToken");
        requestedNode = intent.getStringExtra("requestedNode");
        fleet = intent.getBooleanExtra("fleet", false);
        fleetRoute = intent.getStringExtra("fleetRoute");
        onlineDeadline = intent.getLongExtra("onlineDeadline", 0);
        // Notification id 47 is reused by publish, which updates this same foreground notification
        // in place.
        startForeground(47, notification("正在验证线路"));
        publish("checking", "正在验证实际网络连接");
        // The first renewal runs 20 seconds after start; renewOnline then reschedules itself.
        if (onlineId != null) onlineWorker.schedule(this::renewOnline, 20, TimeUnit.SECONDS);
        // Setup and core start run off the main thread; any Throwable, including errors from
        // native setup, ends in a posted stop with a failure message.
        worker.execute(() -> {
            try {
                initialize();
                Log.i("JalleDorVpn", "Tunnel core " + Libbox.version());
                startCore(config);
                // checkHealth reschedules itself from here on.
                checkHealth();
            } catch (Throwable exception) {
                Log.e("JalleDorVpn", "VPN core initialization failed: " +
                        exception.getClass().getSimpleName(), exception);
                main.post(() -> stop("failed", "VPN 服务启动失败，请重新连接。"));
            }
        });
        return START_NOT_STICKY;
    }

    private void startCore(String configuration) throws Exception {
        // Validating first makes an invalid configuration throw before a command server is
        // created.
        Libbox.checkConfig(configuration);
        // This object serves as both the server handler and the platform, so starting the service
        // below calls back into openTun and the interface monitor.
        engine = new CommandServer(this, this);
        engine.start();
        engine.startOrReloadService(configuration, new OverrideOptions());
        // If a stop began while the core was starting, no observer is attached.
        if (stopping) return;
        CommandClientOptions options = new CommandClientOptions();
        // The observer subscribes to command 2 with a one-second status interval; its callbacks
        // come back to this object's CommandClientHandler methods, including writeGroups.
        options.addCommand(2);
        options.setStatusInterval(TimeUnit.SECONDS.toNanos(1));
        observer = new CommandClient(this, options);
        observer.connect();
        updateDiagnostics();
    }

    /**
     * Closes the diagnostics observer when diagnostics are off; otherwise opens at most one, and
     * only while a core is running and no stop has begun.
     */
    private void updateDiagnostics() {
        if (!TikTokDiagnostics.active()) {
            closeDiagnostics();
            return;
        }
        if (engine == null || diagnosticsObserver != null || stopping) return;
        CommandClientOptions options = new CommandClientOptions();
        options.addCommand(4);
        options.setStatusInterval(TimeUnit.SECONDS.toNanos(1));
        diagnosticsObserver = new CommandClient(this, options);
        try {
            // If connect fails, the field is cleared again, so a later update can try to connect
            // once more.
            diagnosticsObserver.connect();
            TikTokDiagnostics.status(node, "正在记录");
        } catch (Exception ignored) {
            closeDiagnostics();
            TikTokDiagnostics.status(node, "连接统计不可用");
        }
    }

    /**
     * Safe to call repeatedly: after the first call the field is null and later calls return at
     * once.
     */
    private void closeDiagnostics() {
        if (diagnosticsObserver == null) return;
        try { diagnosticsObserver.disconnect(); } catch (Exception ignored) {}
        diagnosticsObserver = null;
    }

    private void initialize() throws Exception {
        // The core is set up once per process, shared by all service instances.
        synchronized (JalleDorVpn.class) {
            if (initialized) return;
            // The Go bridge receives the application context before Libbox.setup; if setup throws,
            // initialized stays false and the next start retries.
            Seq.setContext(getApplicationContext());
            SetupOptions options = new SetupOptions();
            options.setBasePath(getFilesDir().getAbsolutePath());
            options.setWorkingPath(getDir("singbox", MODE_PRIVATE).getAbsolutePath());
            options.setTempPath(getCacheDir().getAbsolutePath());
            options.setFixAndroidStack(true);
            Libbox.setup(options);
            initialized = true;
        }
    }

    private void checkHealth() {
        if (stopping) return;
        if (!TikTokDiagnostics.active()) closeDiagnostics();
        // Once the session deadline has passed without a renewal, probing stops; the check only
        // polls every 3 seconds until renewOnline or a recovery moves the deadline.
        if (onlineId != null && SystemClock.elapsedRealtime() >= onlineDeadline) {
            publish(RECOVERING, "网络恢复后会自动连接");
            worker.schedule(this::checkHealth, 3, TimeUnit.SECONDS);
            return;
        }
        long probeNow = System.currentTimeMillis();
        // Probe throttle: 8 s in fleet mode, else 10 s with failover, else 22 s once verified,
        // else 7 s. For example, verified and non-fleet with checks every 5 s sends a request on
        // roughly every fifth check.
        long probeInterval = fleet ? 8000 : transportFailover ? 10000 : verified ? 22000 : 7000;
        if (observer != null && probeNow - lastProbeRequest >= probeInterval) {
            lastProbeRequest = probeNow;
            try {
                // The group tested here must match expectedGroup in writeGroups, or results would
                // be ignored.
                observer.urlTest(transportFailover ? "route-health" : "proxy");
            } catch (Exception ignored) {
                Log.d("JalleDorVpn", "Endpoint health request failed");
            }
        }
        long now = System.currentTimeMillis();
        // In failover mode, checkActiveRoute may move lastSuccessfulProbe forward before the
        // freshness test below.
        if (transportFailover) checkActiveRoute(now);
        // A probe counts as fresh for 25 s in fleet mode and 52 s otherwise. A probe 30 s old
        // passes without fleet mode but fails with it.
        if (lastSuccessfulProbe > 0
                && now - lastSuccessfulProbe < (fleet ? 25000 : 52000)) {
            failedChecks = 0;
            verified = true;
            publish("connected", "隧道已通过联网检测");
            // After success the next check runs in 2 s with failover and in 5 s otherwise.
            worker.schedule(this::checkHealth, transportFailover ? 2 : 5, TimeUnit.SECONDS);
            return;
        }
        if (stopping) return;
        // A fleet session that has been verified asks for recovery on its first stale check;
        // before verification, six stale checks are needed. Short-circuiting skips the increment
        // once verified.
        if (fleet && onlineId != null
                && (verified || ++failedChecks >= 6)) {
            publish(RECOVERING, "正在自动恢复连接");
            requestFleetRecovery();
            worker.schedule(this::checkHealth, 3, TimeUnit.SECONDS);
            return;
        }
        // A verified non-fleet session never fails here; it keeps reporting reconnecting every 5 s
        // until a probe passes or the service stops.
        if (verified && onlineId != null) {
            publish(RECOVERING, "网络恢复后会自动连接");
            worker.schedule(this::checkHealth, 5, TimeUnit.SECONDS);
            return;
        }
        // Only sessionless or non-fleet runs reach the failure count; verified runs here have no
        // session. At 2 s per retry, 4 checks is about 8 s and 12 is about 24 s.
        if (!(fleet && onlineId != null)
                && ++failedChecks >= (verified ? 4 : 12)) {
            main.post(() -> stop("failed", "线路未通过联网检测。请换一个网络后重试。"));
            return;
        }
        publish("checking", "正在检查备用入口");
        worker.schedule(this::checkHealth, 2, TimeUnit.SECONDS);
    }

    /**
     * Keeps the active route while it has a recent probe. Otherwise it waits a 7-second grace
     * period and then selects the lowest-numbered route with a recent probe.
     */
    private void checkActiveRoute(long now) {
        Map<String, Long> probes = routeProbes;
        long activeProbe = recentProbe(probes, activeRoute, now);
        if (activeProbe > 0) {
            activeRouteMissingSince = -1;
            markVerified(activeRoute, activeProbe);
            return;
        }
        long elapsed = SystemClock.elapsedRealtime();
        // The grace timer uses elapsedRealtime, so wall-clock changes do not shorten it.
        if (activeRouteMissingSince < 0) activeRouteMissingSince = elapsed;
        if (elapsed - activeRouteMissingSince < 7000 || routeNames == null
                || observer == null) return;
        // Switch to the first route with a recent successful probe.
        for (int index = 0; index < routeNames.size(); ++index) {
            String candidate = "route-" + index;
            long probeTime = recentProbe(probes, candidate, now);
            if (probeTime == 0) continue;
            try {
                observer.selectOutbound("proxy", candidate);
                activeRoute = candidate;
                activeRouteMissingSince = -1;
                markVerified(candidate, probeTime);
            } catch (Exception ignored) {
                Log.d("JalleDorVpn", "Could not select a verified route");
            }
            return;
        }
    }

    /**
     * Returns the probe time only if it is no more than 30 s old and not in the future; otherwise
     * 0, and also 0 for an absent tag. With now 100000, 75000 is returned and 65000 gives 0.
     */
    private static long recentProbe(
            Map<String, Long> probes, String candidate, long now) {
        long probeTime = probes.getOrDefault(candidate, 0L);
        return probeTime > now || now - probeTime >= 30000 ? 0 : probeTime;
    }

    private void markVerified(String candidate, long probeTime) {
        // lastSuccessfulProbe only moves forward, even if an older route result arrives later.
        lastSuccessfulProbe = Math.max(probeTime, lastSuccessfulProbe);
        if (candidate.equals(chosenRoute)) return;
        chosenRoute = candidate;
        Log.i("JalleDorVpn", "Verified route " + candidate);
        // Only tags of the form route- followed by one or two digits, with an index inside
        // routeNames, rename the node. For example, route-3 uses routeNames.get(3); other tags
        // only update chosenRoute.
        if (!stopping && routeNames != null && candidate.matches("route-\\d{1,2}")) {
            int routeIndex = Integer.parseInt(candidate.substring("route-".length()));
            if (routeIndex < routeNames.size()) {
                node = routeNames.get(routeIndex);
                TikTokDiagnostics.status(node, "线路 " + candidate);
                sendBroadcast(new Intent(HEALTH_CHANGED).setPackage(getPackageName()));
            }
        }
    }

    /**
     * Runs on onlineWorker. Success sets the deadline from when the request started and retries in
     * 20 s; transient errors retry in 4 s; renewal 0 or stopping ends the cycle.
     */
    private void renewOnline() {
        if (stopping || onlineWorker.isShutdown()) return;
        int retryDelay = 4;
        long started = SystemClock.elapsedRealtime();
        try {
            long renewal;
            try {
                renewal = api.renewConnection(onlineToken, onlineId);
            } catch (JalleDorApi.Failure exception) {
                // A 409 other than device_replaced means the session is gone, so a fresh
                // non-recovery reservation replaces it and its lifetime is measured from when the
                // restore ended. A device_replaced 409 falls through to the outer catch and stops
                // the service.
                if (exception.status != 409 || "device_replaced".equals(exception.code)) {
                    throw exception;
                }
                onlineDeadline = 0;
                renewal = restoreOnline(false);
                started = SystemClock.elapsedRealtime();
            }
            if (renewal > 0 && !stopping) {
                onlineDeadline = started + renewal;
                retryDelay = 20;
            } else return;
        } catch (JalleDorApi.Failure exception) {
            // Status 401, 403, 409 or 426, including those from the restore, ends the service; 401
            // shows a login-expired message and the others show the server's message.
            if (exception.status == 401 || exception.status == 403
                    || exception.status == 409 || exception.status == 426) {
                String detail = exception.status == 401 ? "登录已过期，请重新登录。"
                        : exception.getMessage();
                main.post(() -> stop("failed", detail));
                return;
            }
        } catch (Exception exception) {
            // Transient failure: retry after the short delay.
        }
        final int delay = retryDelay;
        // Rescheduling goes through the main handler and rechecks stopping and shutdown, so no
        // renewal is scheduled after release.
        main.post(() -> {
            if (!stopping && !onlineWorker.isShutdown()) onlineWorker.schedule(
                    this::renewOnline, delay, TimeUnit.SECONDS);
        });
    }

    /**
     * Throttled twice: no attempt before nextFleetRecovery, and the compare-and-set lets only one
     * caller through until the finally block clears the flag.
     */
    private void requestFleetRecovery() {
        if (stopping || SystemClock.elapsedRealtime() < nextFleetRecovery
                || !fleetRecovery.compareAndSet(false, true)) return;
        try {
            onlineWorker.execute(() -> {
                try {
                    if (stopping) return;
                    // The route that just failed is remembered so the recovery request lists it
                    // among the attempted routes.
                    if (fleetRoute != null && !fleetRoute.isEmpty()) attemptedRoutes.add(fleetRoute);
                    long renewal = restoreOnline(true);
                    if (renewal > 0 && !stopping) {
                        onlineDeadline = SystemClock.elapsedRealtime() + renewal;
                    }
                } catch (JalleDorApi.Failure exception) {
                    // When the server reports no fleet available, the attempted list is emptied so
                    // the next attempt starts from scratch.
                    if ("fleet_unavailable".equals(exception.code)) attemptedRoutes.clear();
                    if (exception.status == 401 || exception.status == 403
                            || exception.status == 409 || exception.status == 426) {
                        main.post(() -> stop("failed", exception.getMessage()));
                    }
                } catch (Exception exception) {
                    // Recovery is retried on a later health check.
                } finally {
                    // Every outcome, success or failure, starts a 12-second cooldown before the
                    // next attempt.
                    nextFleetRecovery = SystemClock.elapsedRealtime() + 12000;
                    fleetRecovery.set(false);
                }
            });
        } catch (RejectedExecutionException exception) {
            // Once release has shut down onlineWorker, execute is rejected, and the flag is reset
            // here.
            fleetRecovery.set(false);
        }
    }

    /**
     * Reserves a new session, builds its tunnel configuration, queues restartCore on worker and
     * returns the remaining session time. For example, a ttlMs of 60000 with 1500 ms spent returns
     * 58500; the minimum is 1.
     */
    private long restoreOnline(boolean recovery) throws Exception {
        long reservedAt = SystemClock.elapsedRealtime();
        JSONObject payload = api.connect(
                onlineToken, Build.MODEL, requestedNode, null, fleet,
                recovery ? new JSONArray(attemptedRoutes) : null, null);
        JSONObject session = payload.getJSONObject("onlineSession");
        String reservationId = session.getString("id");
        boolean active = false;
        try {
            List<String> prepared = new ArrayList<>();
            String preparedConfiguration = TunnelConfig.build(payload, prepared, domesticDirect);
            JSONObject preparedNode = payload.getJSONObject("node");
            String preparedName = preparedNode.getString("name");
            boolean preparedFailover = payload.optBoolean("transportFailover");
            // Checked before any field changes, so a stop during the request leaves the session
            // fields alone, and finally releases the reservation.
            if (stopping) return 0;
            onlineId = reservationId;
            fleetRoute = preparedNode.optString("routeId");
            if (!recovery) attemptedRoutes.clear();
            worker.execute(() -> restartCore(
                    preparedConfiguration, prepared, preparedName, preparedFailover));
            active = true;
            return Math.max(1, session.getLong("ttlMs")
                    - (SystemClock.elapsedRealtime() - reservedAt));
        } catch (RejectedExecutionException exception) {
            // A rejection while stopping returns 0 instead of failing; the reservation is still
            // released in finally.
            if (stopping) return 0;
            throw exception;
        } finally {
            // A reservation that was not put to use is handed back.
            if (!active) api.releaseConnection(onlineToken, reservationId);
        }
    }

    /**
     * Runs on worker after restoreOnline. Probe and route state is reset so timestamps from the
     * old core cannot count as health for the new one; then the new configuration is started.
     */
    private void restartCore(String configuration, List<String> routes,
            String preparedName, boolean preparedFailover) {
        if (stopping) return;
        publish(RECOVERING, "正在恢复连接");
        closeCore();
        lastSuccessfulProbe = 0;
        lastProbeRequest = 0;
        failedChecks = 0;
        chosenRoute = "";
        routeProbes = Collections.emptyMap();
        activeRoute = "route-0";
        activeRouteMissingSince = -1;
        routeNames = routes;
        node = preparedName;
        transportFailover = preparedFailover;
        try {
            startCore(configuration);
        } catch (Exception exception) {
            main.post(() -> stop("failed", "VPN 服务启动失败，请重新连接。"));
        }
    }

    /**
     * Only the group that matches the current mode is read. In failover mode every item with a
     * positive delay goes into a new map that replaces routeProbes. Otherwise only the selected
     * item counts, and only if its probe is newer.
     */
    @Override
    public void writeGroups(OutboundGroupIterator iterator) {
        while (iterator != null && iterator.hasNext()) {
            OutboundGroup group = iterator.next();
            String expectedGroup = transportFailover ? "route-health" : "proxy";
            if (!expectedGroup.equals(group.getTag())) continue;
            OutboundGroupItemIterator items = group.getItems();
            String selected = group.getSelected();
            Map<String, Long> probes = transportFailover ? new HashMap<>() : null;
            while (items != null && items.hasNext()) {
                OutboundGroupItem item = items.next();
                // Items with no positive delay are skipped, so a route whose test failed is absent
                // from the map and recentProbe returns 0 for it.
                if (item.getURLTestDelay() <= 0) continue;
                long probeTime = item.getURLTestTime();
                // Timestamps given in seconds are converted to milliseconds.
                if (probeTime > 0 && probeTime < 100000000000L) probeTime *= 1000;
                if (probes != null) probes.put(item.getTag(), probeTime);
                else if (item.getTag().equals(selected) && probeTime > lastSuccessfulProbe) {
                    markVerified(selected, probeTime);
                }
            }
            if (probes != null) routeProbes = probes;
        }
    }

    @Override public void connected() {}
    @Override public void disconnected(String message) {}
    @Override public void clearLogs() {}
    @Override public void initializeClashMode(StringIterator modes, String current) {}
    @Override public void setDefaultLogLevel(int level) {}
    @Override public void updateClashMode(String current) {}
    /**
     * Connection events from the diagnostics observer go straight to TikTokDiagnostics.
     */
    @Override public void writeConnectionEvents(ConnectionEvents events) {
        TikTokDiagnostics.record(events);
    }
    @Override public void writeLogs(LogIterator messages) {}
    @Override public void writeOutbounds(OutboundGroupItemIterator outbounds) {}
    @Override public void writeStatus(StatusMessage status) {}

    /**
     * While stopping, health states are dropped so a late health check cannot overwrite the
     * stopping or final state. Only a real change broadcasts, and only health states update the
     * notification.
     */
    private void publish(String newState, String newMessage) {
        boolean health = newState.equals("connected") || newState.equals("checking")
                || newState.equals(RECOVERING);
        if (stopping && health) return;
        // state and message are always assigned, but repeating the same pair sends no broadcast
        // and no notification update.
        boolean changed = !newState.equals(state) || !newMessage.equals(message);
        state = newState;
        message = newMessage;
        if (!changed) return;
        TikTokDiagnostics.status(node, newState);
        sendBroadcast(new Intent(HEALTH_CHANGED).setPackage(getPackageName()));
        if (health) getSystemService(NotificationManager.class).notify(47, notification(newMessage));
    }

    /**
     * Tapping the notification opens MainActivity; its disconnect action sends STOP back to this
     * service.
     */
    private Notification notification(String body) {
        PendingIntent open = PendingIntent.getActivity(this, 1,
                new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingIntent stopIntent = PendingIntent.getService(this, 2,
                new Intent(this, JalleDorVpn.class).setAction(STOP),
                PendingIntent.FLAG_IMMUTABLE);
        return new Notification.Builder(this, "jalledor-vpn")
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("Dog Lit")
                .setContentText(body)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(new Notification.Action.Builder(null, "断开", stopIntent).build())
                .build();
    }

    /**
     * Runs once: the first call sets stopping. release is queued on worker behind any running
     * task, and the final state, notification removal and stopSelf run on main only after release
     * has finished.
     */
    private void stop(String newState, String newMessage) {
        if (stopping) return;
        stopping = true;
        publish("stopping", "正在断开");
        worker.execute(() -> {
            release();
            main.post(() -> {
                publish(newState, newMessage);
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            });
        });
    }

    /**
     * The session release is queued before shutdown, and an executor shutdown still runs tasks
     * already submitted, so the release request is still sent.
     */
    private void release() {
        closeCore();
        if (onlineId != null) {
            onlineWorker.execute(() -> api.releaseConnection(onlineToken, onlineId));
        }
        onlineWorker.shutdown();
    }

    /**
     * Tears down in order: network callback, observers, core service and server, then the TUN
     * descriptor. Each close swallows errors so later steps still run, and nulled fields make
     * repeat calls no-ops.
     */
    private void closeCore() {
        unregisterUnderlyingNetwork();
        closeDiagnostics();
        if (observer != null) {
            try { observer.disconnect(); } catch (Exception ignored) {}
            observer = null;
        }
        if (engine != null) {
            try { engine.closeService(); } catch (Exception ignored) {}
            try { engine.close(); } catch (Exception ignored) {}
            engine = null;
        }
        if (tunnel != null) {
            try { tunnel.close(); } catch (Exception ignored) {}
            tunnel = null;
        }
    }

    /**
     * Called when the system revokes VPN permission; this ends the session like a user stop, with
     * an explanatory message.
     */
    @Override public void onRevoke() { stop("idle", "系统已收回 VPN 授权"); }
    /**
     * If the service is destroyed without stop, this performs the same release on worker and
     * publishes idle, then shuts worker down, which still runs the queued release.
     */
    @Override public void onDestroy() {
        if (!worker.isShutdown()) {
            if (!stopping) {
                stopping = true;
                worker.execute(this::release);
                publish("idle", "");
            }
            worker.shutdown();
        }
        super.onDestroy();
    }

    /**
     * Called by the core while its service starts. The tunnel gets a fixed IPv4 /30 address and an
     * IPv4 default route. Only IPv4 DNS servers from the core are used, plus one fixed server. The
     * descriptor is returned to the core.
     */
    @Override
    public int openTun(TunOptions options) throws Exception {
        Builder builder = new Builder()
                .setSession("Dog Lit")
                .setMtu(1280);
        builder.addAddress("172.19.0.1", 30);
        builder.addRoute("0.0.0.0", 0);
        StringIterator dns = options.getDNSServerAddress();
        while (dns != null && dns.hasNext()) {
            String address = dns.next();
            if (!address.contains(":")) builder.addDnsServer(address);
        }
        builder.addDnsServer("1.1.1.1");
        // Excluding this app keeps its own traffic, such as API calls, outside the tunnel.
        builder.addDisallowedApplication(getPackageName());
        Network carrier = physicalNetwork();
        if (carrier != null) builder.setUnderlyingNetworks(new Network[] { carrier });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) builder.setMetered(false);
        tunnel = builder.establish();
        // establish returns null when the app holds no VPN permission, so this throws and the
        // start fails.
        if (tunnel == null) throw new IllegalStateException("VPN authorization missing");
        return tunnel.getFd();
    }

    /**
     * Keeps a core socket off the VPN and binds it to the physical network; if either step fails,
     * the socket is refused with an IOException.
     */
    @Override
    public void autoDetectInterfaceControl(int fd) throws Exception {
        if (!protect(fd)) throw new IOException("Could not protect the tunnel socket");
        Network carrier = physicalNetwork();
        if (carrier == null) throw new IOException("Underlying network unavailable");
        // fromFd duplicates the descriptor, so closing the duplicate here leaves the core's socket
        // open while the binding stays on the socket.
        try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.fromFd(fd)) {
            carrier.bindSocket(descriptor.getFileDescriptor());
        }
    }

    @Override public boolean usePlatformAutoDetectInterfaceControl() { return true; }
    @Override public boolean includeAllNetworks() { return false; }
    @Override public boolean underNetworkExtension() { return false; }
    @Override public boolean usePlatformBridge() { return false; }
    @Override public boolean usePlatformShell() { return false; }

    /**
     * Order of preference: the active network if it is not a VPN, then the stored underlying
     * network if the system still knows it, then the first non-VPN network with internet
     * capability; null if none.
     */
    private Network physicalNetwork() {
        ConnectivityManager manager = getSystemService(ConnectivityManager.class);
        Network active = manager.getActiveNetwork();
        NetworkCapabilities activeCapabilities = active == null ? null
                : manager.getNetworkCapabilities(active);
        if (activeCapabilities != null
                && !activeCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return active;
        Network stored = underlying;
        if (stored != null && manager.getNetworkCapabilities(stored) != null) return stored;
        for (Network candidate : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(candidate);
            if (capabilities != null
                    && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return candidate;
            }
        }
        return null;
    }

    private void notifyPhysicalNetwork(InterfaceUpdateListener listener) {
        Network carrier = physicalNetwork();
        if (carrier == null) {
            // An empty name and index -1 tell the core that no default interface exists.
            listener.updateDefaultInterface("", -1, false, false);
            return;
        }
        underlying = carrier;
        setUnderlyingNetworks(new Network[] { carrier });
        LinkProperties properties = getSystemService(ConnectivityManager.class)
                .getLinkProperties(carrier);
        // Without link properties or an interface name, the listener gets no update, although
        // underlying and the VPN's underlying networks were already set.
        if (properties == null || properties.getInterfaceName() == null) return;
        try {
            NetworkInterface networkInterface = NetworkInterface.getByName(properties.getInterfaceName());
            if (networkInterface != null) listener.updateDefaultInterface(
                    networkInterface.getName(), networkInterface.getIndex(), false, false);
        } catch (SocketException ignored) {}
    }

    /**
     * Replaces any earlier callback, watches non-VPN networks with internet, and reports the
     * current network right away instead of waiting for a callback.
     */
    @Override
    public synchronized void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        unregisterUnderlyingNetwork();
        underlyingCallback = new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                if (!stopping) notifyPhysicalNetwork(listener);
            }

            @Override public void onLost(Network network) {
                // Clearing the lost network stops physicalNetwork from returning it before the
                // next lookup.
                if (network.equals(underlying)) underlying = null;
                if (!stopping) notifyPhysicalNetwork(listener);
            }
        };
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        getSystemService(ConnectivityManager.class)
                .registerNetworkCallback(request, underlyingCallback);
        notifyPhysicalNetwork(listener);
    }

    /**
     * Synchronized with startDefaultInterfaceMonitor, so registering and unregistering the
     * callback do not interleave.
     */
    private synchronized void unregisterUnderlyingNetwork() {
        if (underlyingCallback == null) return;
        getSystemService(ConnectivityManager.class).unregisterNetworkCallback(underlyingCallback);
        underlyingCallback = null;
    }

    @Override public void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        unregisterUnderlyingNetwork();
    }

    @Override
    public NetworkInterfaceIterator getInterfaces() {
        // Always empty, so the core receives no interface list from this platform.
        return new NetworkInterfaceIterator() {
            @Override public boolean hasNext() { return false; }
            @Override public io.nekohasekai.libbox.NetworkInterface next() { return null; }
        };
    }

    /**
     * The core's stop request is handled on main like any other stop and ends idle.
     */
    @Override public void serviceStop() { main.post(() -> stop("idle", "")); }
    @Override public void serviceReload() {}
    @Override public void writeDebugMessage(String message) {}
    @Override public void sendNotification(io.nekohasekai.libbox.Notification notification) {}
    @Override public void cancelNotification(String identifier, int typeID) {}
    @Override public void clearDNSCache() {}
    @Override public void registerMyInterface(String name) {}
    @Override public WIFIState readWIFIState() { return null; }
    @Override public LocalDNSTransport localDNSTransport() { return null; }
    @Override public PlatformUser lookupUser(String username) { return null; }
    @Override public int connectSSHAgent() { return -1; }
    @Override public String lookupSFTPServer() { return ""; }
    @Override public String readSystemSSHHostKey() { return ""; }
    @Override public ShellSession openShellSession(PlatformUser user, String command,
            StringIterator environments, String workingDirectory, int columns, int rows) {
        return null;
    }
    @Override public void checkPlatformShell() {}
    @Override public String tailscaleHostname() { return ""; }
    @Override
    public SystemProxyStatus getSystemProxyStatus() {
        return new SystemProxyStatus();
    }
    @Override public void setSystemProxyEnabled(boolean enabled) {}
    @Override public BridgeSession createBridge(BridgeOptions options) { return null; }
    @Override public void triggerNativeCrash() {}

    /**
     * Owners are resolved only for UDP to port 443 or while diagnostics are active; in every other
     * case, and on any error, an empty owner is returned.
     */
    @Override
    public ConnectionOwner findConnectionOwner(int protocol, String sourceAddress,
            int sourcePort, String destinationAddress, int destinationPort) {
        ConnectionOwner owner = new ConnectionOwner();
        boolean udpHttps = protocol == OsConstants.IPPROTO_UDP && destinationPort == 443;
        boolean diagnostics = TikTokDiagnostics.active();
        if (!udpHttps && !diagnostics) return owner;
        try {
            int uid;
            // From API level Q the system reports the owning uid; earlier versions ask libbox.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                uid = getSystemService(ConnectivityManager.class).getConnectionOwnerUid(
                        protocol,
                        new InetSocketAddress(InetAddresses.parseNumericAddress(sourceAddress), sourcePort),
                        new InetSocketAddress(InetAddresses.parseNumericAddress(destinationAddress), destinationPort));
            } else {
                uid = Libbox.findConnectionOwner(protocol, sourceAddress, sourcePort,
                        destinationAddress, destinationPort).getUserId();
            }
            if (uid < 0) return owner;
            String[] packages = getPackageManager().getPackagesForUid(uid);
            // A uid shared by several packages, or one with none, gets no owner, so only a single
            // package accepted by TikTokDiagnostics.isTikTok is reported.
            if (packages == null || packages.length != 1) return owner;
            String packageName = packages[0];
            if (!TikTokDiagnostics.isTikTok(packageName)) return owner;
            // UDP 443 attempts are counted only while diagnostics are active.
            if (udpHttps && diagnostics) TikTokDiagnostics.udpAttempt();
            owner.setUserId(uid);
            // The iterator returns the one package name once and then reports itself empty.
            owner.setAndroidPackageNames(new StringIterator() {
                private boolean consumed;
                @Override public int len() { return consumed ? 0 : 1; }
                @Override public boolean hasNext() { return !consumed; }
                @Override
                public String next() {
                    consumed = true;
                    return packageName;
                }
            });
        } catch (Exception ignored) {}
        return owner;
    }
}
