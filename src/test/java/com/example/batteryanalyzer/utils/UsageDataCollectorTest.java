/*
 * Checks UsageDataCollector's results on a phone filled by Phone.fill: which apps are kept, when
 * an app is flagged, how today's times are summed, and how network bytes depend on the phone-state
 * permission. The collect helper runs collectAllData on a new collector each time, so changes made
 * to the simulated device between calls are picked up. Apps are keyed by package name in sorted
 * order so that whole key sets can be compared as text.
 */
package com.example.batteryanalyzer.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.example.batteryanalyzer.models.AppUsageInfo;
import com.example.batteryanalyzer.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class UsageDataCollectorTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A TreeMap sorts by package name, which gives the keySet strings in the assertions a fixed
     * order.
     */
    private Map<String, AppUsageInfo> collect(boolean includeSystemApps) {
        Map<String, AppUsageInfo> apps = new TreeMap<>();
        for (AppUsageInfo app : new UsageDataCollector(context).collectAllData(includeSystemApps)) {
            apps.put(app.getPackageName(), app);
        }
        return apps;
    }

    @Test
    public void keepsAppsWithAnyUseAndSystemAppsOnlyWhenAsked() {
        // Each u. app has one kind of use: 5 min in front, 1 WiFi byte sent with no usage stats, a
        // running process with no usage stats, 2 launches with no foreground time, or for u.idle
        // only 9000 app bytes and the boot permission. s.used is a system app.
        Phone.fill("u.foreground = F, false, 10001, 5, 0, 1, 0, 0, 0, 0, 0, false, false, 0, 0, 0, false",
                "u.traffic = T, false, 10002, 0, 0, never, 0, 0, 1, 0, 0, false, false, 0, 0, 0, false",
                "u.process = P, false, 10003, 0, 0, never, 0, 0, 0, 0, 0, true, false, 0, 0, 0, false",
                "u.launch = L, false, 10004, 0, 0, 1, 2, 0, 0, 0, 0, false, false, 0, 0, 0, false",
                "u.idle = I, false, 10005, 0, 0, 1, 0, 0, 0, 0, 0, false, false, 9000, 0, 0, true",
                "s.used = S, true, 1000, 5, 0, 1, 1, 0, 0, 0, 0, true, false, 0, 0, 0, false");

        // u.idle is left out, so storage size and the boot permission do not count as use; s.used
        // appears only when system apps are asked for.
        assertEquals("[u.foreground, u.launch, u.process, u.traffic]", collect(false).keySet().toString());
        assertEquals("[s.used, u.foreground, u.launch, u.process, u.traffic]", collect(true).keySet().toString());
    }

    @Test
    public void eachSuspiciousRuleFlagsAnApp() {
        // Flagged: r.background with 31 min in the background, over 30; r.network with 10485761
        // bytes, one over 10 MiB, and only 4 min in front; r.service with a foreground service and
        // no launches; r.stale, running and last used 121 min ago.
        Phone.fill("r.background = B, false, 10001, 10, 31, 1, 1, 0, 0, 0, 0, false, false, 0, 0, 0, false",
                "r.network = N, false, 10002, 4, 0, 1, 1, 10485761, 0, 0, 0, false, false, 0, 0, 0, false",
                "r.service = S, false, 10003, 0, 0, 1, 0, 0, 0, 0, 0, false, true, 0, 0, 0, false",
                "r.stale = R, false, 10004, 60, 0, 121, 1, 0, 0, 0, 0, true, false, 0, 0, 0, false",
                // At the edges, not over them: background twice foreground, or 30 min; 10 MB, or
                // 5 min in front; launched with a service; running, used 119 min ago or never.
                "r.normal = O, false, 10005, 16, 32, 119, 1, 0, 0, 0, 0, true, true, 0, 0, 0, false",
                "r.halfhour = H, false, 10008, 10, 30, 1, 1, 0, 0, 0, 0, false, false, 0, 0, 0, false",
                "r.rarely = Q, false, 10006, 5, 0, 1, 1, 20971520, 0, 0, 0, false, false, 0, 0, 0, false",
                "r.unused = U, false, 10007, 0, 0, never, 0, 10485760, 0, 0, 0, true, false, 0, 0, 0, false");

        Map<String, AppUsageInfo> apps = collect(true);
        // The app name is the assertion message, so a failure shows which rule broke.
        for (String name : new String[] {"r.background", "r.network", "r.service", "r.stale"}) {
            assertEquals(name, true, apps.get(name).isSuspicious());
        }
        for (String name : new String[] {"r.normal", "r.halfhour", "r.rarely", "r.unused"}) {
            assertEquals(name, false, apps.get(name).isSuspicious());
        }
    }

    @Test
    public void usageAccessIsGrantedByModeAllowedAlone() {
        AppOpsManager appOps = context.getSystemService(AppOpsManager.class);
        // MODE_DEFAULT is included to show that it does not count as access; only MODE_ALLOWED
        // does.
        int[] modes = {AppOpsManager.MODE_ALLOWED, AppOpsManager.MODE_DEFAULT, AppOpsManager.MODE_IGNORED,
                AppOpsManager.MODE_ERRORED};
        for (int mode : modes) {
            shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                    context.getPackageName(), mode);
            assertEquals("mode " + mode, mode == AppOpsManager.MODE_ALLOWED,
                    UsageDataCollector.hasUsageAccessPermission(context));
        }
    }

    @Test
    public void todaysTimesSumEveryAppAndEveryDailyBucket() {
        // Two user apps and one system app. Foreground and foreground-service minutes: 10 and 5,
        // 20 and 0, 3 and 7.
        Phone.fill("t.one = One, false, 10001, 10, 5, 1, 1, 0, 0, 0, 0, false, false, 0, 0, 0, false",
                "t.two = Two, false, 10002, 20, 0, 1, 1, 0, 0, 0, 0, false, false, 0, 0, 0, false",
                "t.system = System, true, 1000, 3, 7, 1, 1, 0, 0, 0, 0, false, false, 0, 0, 0, false");
        // A second, overlapping daily bucket for t.one, last used earlier than the first one.
        long now = System.currentTimeMillis();
        // The second bucket for t.one adds 2 min in front and 1 min of foreground service, and was
        // last used 30 min ago.
        UsageStats earlier = Phone.usage("t.one", now - 60_000, now, 2 * 60_000).setLastTimeUsed(now - 30 * 60_000).build();
        earlier.mTotalTimeForegroundServiceUsed = 60_000;
        shadowOf(context.getSystemService(UsageStatsManager.class))
                .addUsageStats(UsageStatsManager.INTERVAL_DAILY, earlier);

        AppUsageInfo one = collect(false).get("t.one");
        // Buckets are summed, not replaced: 10 + 2 = 12 min in front.
        assertEquals(12 * 60_000, one.getForegroundTimeMs());
        // Background time here is the foreground-service time: 5 + 1 = 6 min.
        assertEquals(6 * 60_000, one.getBackgroundTimeMs());
        // The later last-used time wins: the first bucket's 1 min ago rather than the second's 30
        // min ago.
        assertEquals(true, one.getLastTimeUsedMs() > now - 10 * 60_000);
        UsageDataCollector collector = new UsageDataCollector(context);
        // The screen-time total counts every app, the system one included, and both buckets: 10 +
        // 2 + 20 + 3 = 35 min.
        assertEquals(35 * 60_000, collector.getTotalScreenTimeToday());
        // Likewise 5 + 1 + 7 = 13 min of background time.
        assertEquals(13 * 60_000, collector.getTotalBackgroundTimeToday());
    }

    @Test
    public void withoutPhoneStateMobileBytesStayZeroAndWifiStillCounts() {
        // WiFi 3000 received and 1000 sent; mobile 5000 received and 2000 sent.
        Phone.fill("n.app = App, false, 10001, 1, 0, 1, 1, 3000, 1000, 5000, 2000, false, false, 0, 0, 0, false");
        AppUsageInfo granted = collect(false).get("n.app");
        // 5000 + 2000 = 7000 while the phone-state permission is held.
        assertEquals(7000, granted.getTotalMobileBytes());

        // With the permission refused, mobile bytes read as 0, and the network total is the WiFi
        // 3000 + 1000 alone.
        shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        AppUsageInfo refused = collect(false).get("n.app");
        assertEquals(0, refused.getTotalMobileBytes());
        assertEquals(4000, refused.getTotalWifiBytes());
        assertEquals(4000, refused.getTotalNetworkBytes());
    }
}
