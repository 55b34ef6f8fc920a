/*
 * Stand-in for the phone's network-stats service ("netstats"), which Robolectric does not have.
 * Registered with Robolectric's ServiceManager, it makes NetworkStatsManager exist; its sessions
 * answer getSummaryForAllUid with the bytes each uid was given here for the template's network.
 */
package com.example.batteryanalyzer.phone;

import android.net.INetworkStatsService;
import android.net.INetworkStatsSession;
import android.net.NetworkStats;
import android.net.NetworkTemplate;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowServiceManager;

import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NetworkStatsStandIn {

    /** Per network (NetworkTemplate.MATCH_WIFI or MATCH_MOBILE): uid to {rx bytes, tx bytes}. */
    private final Map<Integer, Map<Integer, long[]>> bytes = new LinkedHashMap<>();

    /** Registers a new, empty service as "netstats" and returns it. */
    public static NetworkStatsStandIn register() {
        NetworkStatsStandIn standIn = new NetworkStatsStandIn();
        INetworkStatsSession session = proxy(INetworkStatsSession.class, (method, args) ->
                "getSummaryForAllUid".equals(method) ? standIn.summary((NetworkTemplate) args[0]) : null);
        INetworkStatsService service = proxy(INetworkStatsService.class, (method, args) ->
                "openSessionForUsageStats".equals(method) ? session : null);
        ShadowServiceManager.addBinderService("netstats", INetworkStatsService.class, service);
        return standIn;
    }

    /** Sets the bytes that uid received and sent today on one network. */
    public void setBytes(int matchRule, int uid, long rxBytes, long txBytes) {
        bytes.computeIfAbsent(matchRule, k -> new LinkedHashMap<>()).put(uid, new long[] {rxBytes, txBytes});
    }

    private NetworkStats summary(NetworkTemplate template) {
        Map<Integer, long[]> uids = bytes.getOrDefault(template.getMatchRule(), Map.of());
        NetworkStats stats = new NetworkStats(SystemClock.elapsedRealtime(), uids.size());
        // Packet and operation counts are always 0 here, and the session's start and end times are
        // ignored, so every query returns all the bytes given to setBytes. The real service counts
        // packets and keeps only traffic inside the requested time range.
        uids.forEach((uid, rxTx) -> stats.insertEntry(NetworkStats.IFACE_ALL, uid,
                NetworkStats.SET_DEFAULT, NetworkStats.TAG_NONE, rxTx[0], 0, rxTx[1], 0, 0));
        return stats;
    }

    private interface Answer {
        Object call(String method, Object[] args);
    }

    /** A binder interface whose calls go to answer; asBinder and unknown calls give null. */
    private static <T> T proxy(Class<T> type, Answer answer) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (self, method, args) -> answer.call(method.getName(), args)));
    }
}
