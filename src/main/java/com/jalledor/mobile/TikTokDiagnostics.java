/*
 * Records connection activity in five-second buckets for processes accepted by isTikTok, from
 * start until DURATION_MS later or until stop, and formats it as text through report. record reads
 * connection events from the tunnel core and keeps, for each flow id, whether the flow is TCP, so
 * later download deltas and closes can be attributed to it; udpAttempt, status and marker add
 * other observations to the current bucket. All state is static and guarded by the class lock,
 * except until, which is volatile so active can be read without locking. stop ends recording but
 * keeps the buckets, and the next start clears them.
 */
package com.jalledor.mobile;

import android.os.SystemClock;

import io.nekohasekai.libbox.Connection;
import io.nekohasekai.libbox.ConnectionEvent;
import io.nekohasekai.libbox.ConnectionEventIterator;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.ProcessInfo;
import io.nekohasekai.libbox.StringIterator;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/** Six-minute TikTok transport diagnosis, sampled in 5-second buckets. */
final class TikTokDiagnostics {
    /**
     * Equals 360,000 ms, so buckets run from 0 to 71, because active requires the elapsed time to
     * stay below this.
     */
    static final long DURATION_MS = 6L * 60L * 1000L;
    private static final int BUCKET_MS = 5_000;

    private static final class Sample {
        int udpAttempts;
        int tcp;
        int quic;
        int other;
        int closed;
        long tcpDown;
        long otherDown;
        boolean stall;
        String status = "";
    }

    /**
     * Maps a bucket index to its counters; the TreeMap keeps report lines in time order, and
     * buckets with no activity are never created.
     */
    private static final TreeMap<Integer, Sample> samples = new TreeMap<>();
    /**
     * Maps a tracked flow id to true for TCP; record caps it at 512 entries.
     */
    private static final Map<String, Boolean> flows = new HashMap<>();
    private static volatile long until;
    /**
     * Zero only before the first start, which is what hasReport checks.
     */
    private static long started;

    static boolean active() {
        return SystemClock.elapsedRealtime() < until;
    }

    static synchronized boolean hasReport() {
        return started != 0L;
    }

    static synchronized void start(String region, String vpnStatus) {
        samples.clear();
        flows.clear();
        started = SystemClock.elapsedRealtime();
        until = started + DURATION_MS;
        // Called after until is set, so active is already true and the initial status lands in
        // bucket 0.
        status(region, vpnStatus);
    }

    static synchronized void stop() {
        until = 0L;
        flows.clear();
    }

    static boolean isTikTok(String packageName) {
        return TunnelConfig.TIKTOK_GLOBAL.equals(packageName) || TunnelConfig.TIKTOK_REGIONAL.equals(packageName);
    }

    static synchronized void udpAttempt() {
        if (active()) {
            sample().udpAttempts += 1;
        }
    }

    static synchronized void status(String region, String vpnStatus) {
        if (!active()) {
            return;
        }
        Sample current = sample();
        String value = (region == null ? "" : region) + "/" + vpnStatus;
        // Each change is appended once: "A/on" then "A/off" gives "A/on > A/off", and a repeat of
        // the last value is skipped; growth stops once the text reaches 160 characters, though the
        // last append may go past that.
        if (current.status.isEmpty()) {
            current.status = value;
        } else if (!current.status.endsWith(value) && current.status.length() < 160) {
            current.status = current.status + " > " + value;
        }
    }

    static synchronized void marker() {
        if (active()) {
            sample().stall = true;
        }
    }

    static synchronized void record(ConnectionEvents events) {
        if (!active() || events == null) {
            return;
        }
        if (events.getReset()) {
            // On a reset the tracked flows are dropped, so updates and closes for ids seen before
            // it are ignored.
            flows.clear();
        }
        ConnectionEventIterator iterator = events.iterator();
        if (iterator == null) {
            return;
        }
        while (iterator.hasNext()) {
            ConnectionEvent event = iterator.next();
            String id = event.getID();
            long type = event.getType();
            // 0 = new connection, 1 = update, 2 = closed
            if (type == 0L) {
                Connection connection = event.getConnection();
                if (connection != null && isTikTok(connection.getProcessInfo())) {
                    // Once 512 flows are tracked, a new connection is neither counted nor tracked,
                    // so its later updates and closes are ignored too.
                    if (flows.size() < 512) {
                        boolean tcp = "tcp".equals(connection.getNetwork());
                        flows.put(id, tcp);
                        Sample current = sample();
                        if (tcp) {
                            current.tcp += 1;
                        } else if ("quic".equals(connection.getProtocol())) {
                            current.quic += 1;
                        } else {
                            current.other += 1;
                        }
                    }
                }
            } else if (type == 1L) {
                Boolean tcp = flows.get(id);
                // Download bytes go to the bucket in which the update arrives, not the bucket in
                // which the flow opened.
                long downlink = event.getDownlinkDelta();
                if (tcp != null && downlink > 0) {
                    Sample current = sample();
                    if (Boolean.TRUE.equals(tcp)) {
                        current.tcpDown += downlink;
                    } else {
                        current.otherDown += downlink;
                    }
                }
            } else if (type == 2L) {
                // Only closes of tracked flows are counted, and removing the id keeps a second
                // close from counting twice.
                if (flows.remove(id) != null) {
                    sample().closed += 1;
                }
            }
        }
    }

    private static boolean isTikTok(ProcessInfo process) {
        if (process == null) {
            return false;
        }
        StringIterator names = process.packageNames();
        if (names == null || !names.hasNext()) {
            return false;
        }
        String first = names.next();
        // True only when the process reports exactly one package name and that name is one of the
        // two; a process listing several names is not counted.
        return isTikTok(first) && !names.hasNext();
    }

    static synchronized String report() {
        StringBuilder report = new StringBuilder();
        report.append("Dog Lit 0.3.18 · TikTok 网络诊断\n");
        report.append("每行 5 秒，下载单位为字节。TCP 仅表示传输方式。\n");
        for (Map.Entry<Integer, Sample> entry : samples.entrySet()) {
            Sample sample = entry.getValue();
            // The key times five gives the bucket's starting second, so bucket 3 prints 15s;
            // counters that are zero are left off the line.
            report.append(entry.getKey() * 5).append("s");
            if (sample.stall) {
                report.append(" [刚才转圈]");
            }
            if (!sample.status.isEmpty()) {
                report.append(" [").append(sample.status).append(']');
            }
            if (sample.udpAttempts != 0) {
                report.append(" UDP443=").append(sample.udpAttempts);
            }
            if (sample.tcp != 0) {
                report.append(" TCP=").append(sample.tcp);
            }
            if (sample.quic != 0) {
                report.append(" QUIC=").append(sample.quic);
            }
            if (sample.other != 0) {
                report.append(" 其他=").append(sample.other);
            }
            if (sample.closed != 0) {
                report.append(" 关闭=").append(sample.closed);
            }
            if (sample.tcpDown != 0) {
                report.append(" TCP下载=").append(sample.tcpDown);
            }
            if (sample.otherDown != 0) {
                report.append(" 其他下载=").append(sample.otherDown);
            }
            report.append('\n');
        }
        return report.toString();
    }

    private static Sample sample() {
        // Must run under the class lock, which every caller holds; 12,300 ms after start gives
        // bucket 2.
        int bucket = (int)((SystemClock.elapsedRealtime() - started) / BUCKET_MS);
        return samples.computeIfAbsent(bucket, ignored -> new Sample());
    }

    private TikTokDiagnostics() {
    }
}
