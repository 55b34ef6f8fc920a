/*
 * Builds a snapshot of today's per-app activity, keyed by package name, and returns only the apps
 * that show some use. collectAllData creates one AppUsageInfo per installed package, then runs
 * fixed stages over that shared map: usage time, network traffic, running state, battery share,
 * suspicious flags and storage sizes. The order matters, because the battery and suspicious stages
 * only read values written by the earlier stages. Each stage checks its system service and skips
 * or logs on failure, so missing permissions leave fields at their defaults instead of aborting
 * the run. The public helpers at the end query the system services directly and do not use the
 * map.
 */
package com.example.batteryanalyzer.utils;

import android.app.ActivityManager;
import android.app.AppOpsManager;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.example.batteryanalyzer.models.AppUsageInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Utility class to collect app usage, network, and battery impact data.
 * Uses multiple Android system APIs:
 * - UsageStatsManager: foreground/background time, last used
 * - NetworkStatsManager: per-app network traffic (API 23+)
 * - ActivityManager: running processes
 * - PackageManager: installed apps, permissions
 * - StorageStatsManager: app size info
 */
public class UsageDataCollector {

    private static final String TAG = "UsageDataCollector";

    private final Context context;
    private final PackageManager packageManager;
    /**
     * Like the other system-service fields, this can be null, and each stage that uses it returns
     * early in that case instead of failing.
     */
    private final UsageStatsManager usageStatsManager;
    private final NetworkStatsManager networkStatsManager;
    private final ActivityManager activityManager;

    /**
     * Looks up every system service once, so each collection pass reuses the same manager
     * instances.
     */
    public UsageDataCollector(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
        this.usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
        this.networkStatsManager = (NetworkStatsManager) context.getSystemService(Context.NETWORK_STATS_SERVICE);
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    }

    /**
     * Collect all available data for all installed apps.
     * Returns a list of AppUsageInfo objects with as much data as possible.
     */
    public List<AppUsageInfo> collectAllData(boolean includeSystemApps) {
        // The map is shared by all stages, and later stages only update packages that are already
        // in it. A package skipped here never gets usage, network or storage data.
        Map<String, AppUsageInfo> appMap = new HashMap<>();

        // ── 1. Get installed packages ────────────────────────────────
        List<PackageInfo> packages = packageManager.getInstalledPackages(
                PackageManager.GET_META_DATA);

        for (PackageInfo pkg : packages) {
            // A package counts as a system app when the FLAG_SYSTEM bit is set in its application
            // flags.
            boolean isSystem = (pkg.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
            if (!includeSystemApps && isSystem) continue;

            AppUsageInfo info = new AppUsageInfo(pkg.packageName);
            info.setAppName(getAppName(pkg.applicationInfo));
            info.setAppIcon(getAppIcon(pkg.applicationInfo));
            info.setSystemApp(isSystem);

            // Package names are unique among installed packages, so each name gets exactly one
            // entry.
            appMap.put(pkg.packageName, info);
        }

        // ── 2. Collect usage stats ───────────────────────────────────
        collectUsageStats(appMap);

        // ── 3. Collect network stats ─────────────────────────────────
        collectNetworkStats(appMap);

        // ── 4. Detect running processes ──────────────────────────────
        detectRunningProcesses(appMap);

        // ── 5. Estimate battery impact ───────────────────────────────
        estimateBatteryImpact(appMap);

        // ── 6. Detect suspicious apps ────────────────────────────────
        detectSuspiciousApps(appMap);

        // ── 7. Collect storage stats ─────────────────────────────────
        collectStorageInfo(appMap);

        // Filter out apps with no usage data
        List<AppUsageInfo> result = new ArrayList<>();
        // An app is kept if it has foreground time, network bytes, a running flag or a launch
        // count. An app with only storage sizes, or only a battery share from background time, is
        // dropped.
        for (AppUsageInfo info : appMap.values()) {
            if (info.getForegroundTimeMs() > 0 || info.getTotalNetworkBytes() > 0
                    || info.isRunningNow() || info.getLaunchCount() > 0) {
                result.add(info);
            }
        }
        return result;
    }

    /**
     * Collect usage statistics from UsageStatsManager.
     * Requires PACKAGE_USAGE_STATS permission (special).
     */
    private void collectUsageStats(Map<String, AppUsageInfo> appMap) {
        if (usageStatsManager == null) return;

        // Get today's usage from midnight
        Calendar calendar = Calendar.getInstance();
        // Clearing the hour, minute, second and millisecond fields moves the calendar to local
        // midnight today, so the query covers the current day only.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long startTime = calendar.getTimeInMillis();
        long endTime = System.currentTimeMillis();

        // The daily interval can return more than one entry for the same package, so the loop
        // below adds them up instead of overwriting.
        List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, startTime, endTime);

        if (usageStatsList == null || usageStatsList.isEmpty()) {
            Log.w(TAG, "No usage stats available. Is Usage Access permission granted?");
            return;
        }

        for (UsageStats stats : usageStatsList) {
            String pkgName = stats.getPackageName();
            AppUsageInfo info = appMap.get(pkgName);
            // Packages returned by the system but missing from the map, such as system apps when
            // they are excluded, are ignored.
            if (info == null) continue;

            // Total foreground time, summed over the package's daily buckets
            long foregroundTime = info.getForegroundTimeMs() + stats.getTotalTimeInForeground();
            info.setForegroundTimeMs(foregroundTime);
            // Keeping the maximum means the most recent use across all entries wins, whatever
            // order the entries arrive in.
            info.setLastTimeUsedMs(Math.max(info.getLastTimeUsedMs(), stats.getLastTimeUsed()));
            // The total starts as foreground time only. On API 31 and later it is replaced by
            // foreground plus foreground-service time.
            info.setTotalTimeMs(foregroundTime);

            // Estimate background time
            // API 31+: use getTotalTimeForegroundServiceUsed
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    // Both sums grow entry by entry. For example, with entries of 10 min
                    // foreground and 4 min service, then 5 min and 1 min, the result is foreground
                    // 15, background 5 and total 20 minutes.
                    long fgServiceTime = info.getBackgroundTimeMs() + stats.getTotalTimeForegroundServiceUsed();
                    info.setBackgroundTimeMs(fgServiceTime);
                    info.setTotalTimeMs(foregroundTime + fgServiceTime);
                    if (fgServiceTime > 0) {
                        // Any service time today marks the app as having a foreground service,
                        // which adds to its battery score and can trigger the suspicious check.
                        info.setHasForegroundService(true);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "Could not get foreground service time for " + pkgName);
                }
            }
        }

        // Get launch counts from the global usage stats
        List<UsageStats> bestStats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_BEST, startTime, endTime);
        if (bestStats != null) {
            Map<String, Integer> launchCounts = new HashMap<>();
            for (UsageStats stats : bestStats) {
                String pkg = stats.getPackageName();
                if (stats.getTotalTimeInForeground() > 0) {
                    launchCounts.put(pkg, launchCounts.getOrDefault(pkg, 0) + 1);
                }
            }
            for (Map.Entry<String, Integer> entry : launchCounts.entrySet()) {
                AppUsageInfo info = appMap.get(entry.getKey());
                if (info != null) {
                    // This overwrites any earlier launch count. Packages with no qualifying entry
                    // keep their existing value.
                    info.setLaunchCount(entry.getValue());
                }
            }
        }
    }

    /**
     * Collect per-app network statistics using NetworkStatsManager.
     * Requires API 23+ and READ_PHONE_STATE permission.
     */
    private void collectNetworkStats(Map<String, AppUsageInfo> appMap) {
        if (networkStatsManager == null) return;

        // Time range: today
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long startTime = calendar.getTimeInMillis();
        long endTime = System.currentTimeMillis();

        // Build UID to package name map
        Map<Integer, String> uidToPackage = new HashMap<>();
        for (String pkgName : appMap.keySet()) {
            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(pkgName, 0);
                uidToPackage.put(appInfo.uid, pkgName);
            } catch (PackageManager.NameNotFoundException ignored) {}
        }

        // Query WiFi network stats
        collectNetworkForType(appMap, uidToPackage, ConnectivityManager.TYPE_WIFI,
                startTime, endTime, true);

        // Query Mobile network stats
        collectNetworkForType(appMap, uidToPackage, ConnectivityManager.TYPE_MOBILE,
                startTime, endTime, false);

        // Compute total network for each app
        for (AppUsageInfo info : appMap.values()) {
            // This must run after both queries, because the filter, the battery score and the
            // suspicious checks all read the combined total.
            info.computeTotalNetwork();
        }
    }

    /**
     * Adds one network type's byte counts to the matching Wi-Fi or mobile fields. The isWifi flag,
     * not networkType, decides which fields are written.
     */
    private void collectNetworkForType(Map<String, AppUsageInfo> appMap,
                                       Map<Integer, String> uidToPackage,
                                       int networkType,
                                       long startTime, long endTime,
                                       boolean isWifi) {
        // Declared outside the try block so that finally can close the stats object only if a
        // query actually returned one.
        NetworkStats networkStats = null;
        try {
            if (networkType == ConnectivityManager.TYPE_MOBILE) {
                // Mobile stats are queried per subscriber
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                String subscriberId;
                try {
                    subscriberId = tm.getSubscriberId();
                } catch (SecurityException e) {
                    Log.w(TAG, "Cannot get subscriberId - READ_PHONE_STATE not granted");
                    // Returning here skips the mobile data, but the finally block still runs and
                    // sees a null networkStats.
                    return;
                }
                networkStats = networkStatsManager.querySummary(networkType, subscriberId, startTime, endTime);
            } else {
                networkStats = networkStatsManager.querySummary(networkType, null, startTime, endTime);
            }

            // One Bucket object is reused and refilled on each call to getNextBucket.
            NetworkStats.Bucket bucket = new NetworkStats.Bucket();
            while (networkStats != null && networkStats.hasNextBucket()) {
                networkStats.getNextBucket(bucket);
                int uid = bucket.getUid();
                String pkgName = uidToPackage.get(uid);

                // UIDs that are not in the map, such as packages filtered out earlier, contribute
                // nothing.
                if (pkgName == null) continue;
                AppUsageInfo info = appMap.get(pkgName);
                if (info == null) continue;

                // Bytes are added onto the current values, so several buckets for the same UID add
                // up.
                long rxBytes = bucket.getRxBytes();
                long txBytes = bucket.getTxBytes();

                if (isWifi) {
                    info.setWifiRxBytes(info.getWifiRxBytes() + rxBytes);
                    info.setWifiTxBytes(info.getWifiTxBytes() + txBytes);
                } else {
                    info.setMobileRxBytes(info.getMobileRxBytes() + rxBytes);
                    info.setMobileTxBytes(info.getMobileTxBytes() + txBytes);
                }
            }
        } catch (Exception e) {
            // Any failure stops the loop, but bytes already added in this call are kept.
            Log.e(TAG, "Error collecting network stats for type " + networkType, e);
        } finally {
            if (networkStats != null) networkStats.close();
        }
    }

    /**
     * Detect currently running processes using ActivityManager,
     * running services and recent usage events.
     */
    private void detectRunningProcesses(Map<String, AppUsageInfo> appMap) {
        if (activityManager == null) return;

        // Method 1: getRunningAppProcesses
        List<ActivityManager.RunningAppProcessInfo> runningProcesses =
                activityManager.getRunningAppProcesses();

        if (runningProcesses != null) {
            // A process can list several packages, and each one that is in the map is marked as
            // running.
            for (ActivityManager.RunningAppProcessInfo processInfo : runningProcesses) {
                if (processInfo.pkgList != null) {
                    for (String pkg : processInfo.pkgList) {
                        AppUsageInfo info = appMap.get(pkg);
                        if (info != null) {
                            info.setRunningNow(true);
                            // Importance is overwritten by each process that lists the package, so
                            // the last process seen decides the value.
                            info.setImportance(processInfo.importance);
                        }
                    }
                }
            }
        }

        // Method 2: Check running services
        try {
            // At most 200 running services are returned, so apps beyond that limit are not marked
            // here.
            List<ActivityManager.RunningServiceInfo> runningServices =
                    activityManager.getRunningServices(200);
            if (runningServices != null) {
                for (ActivityManager.RunningServiceInfo serviceInfo : runningServices) {
                    String pkg = serviceInfo.service.getPackageName();
                    AppUsageInfo info = appMap.get(pkg);
                    if (info != null) {
                        info.setRunningNow(true);
                        if (serviceInfo.foreground) {
                            info.setHasForegroundService(true);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error getting running services", e);
        }

        // Method 3: Use usage events to detect apps active in last few minutes
        if (usageStatsManager != null) {
            try {
                // The window is the last 300,000 ms, which is five minutes up to now.
                long fiveMinAgo = System.currentTimeMillis() - (5 * 60 * 1000);
                UsageEvents events = usageStatsManager.queryEvents(
                        fiveMinAgo, System.currentTimeMillis());
                UsageEvents.Event event = new UsageEvents.Event();
                while (events.hasNextEvent()) {
                    events.getNextEvent(event);
                    AppUsageInfo info = appMap.get(event.getPackageName());
                    // Only activity-resumed events mark an app as running. Other event types in
                    // the window are ignored.
                    if (info != null && event.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                        info.setRunningNow(true);
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Could not query usage events", e);
            }
        }
    }

    /**
     * Estimate battery impact based on collected usage data.
     * Uses a scoring algorithm based on:
     * - Foreground time (highest weight)
     * - Background time
     * - Network usage
     * - Running state and foreground services
     */
    private void estimateBatteryImpact(Map<String, AppUsageInfo> appMap) {
        // Each app's score is a weighted sum, and its battery percent is its share of the total
        // score of every app in the map, including apps the final filter later drops.
        double totalImpactScore = 0;
        Map<String, Double> scores = new HashMap<>();

        for (Map.Entry<String, AppUsageInfo> entry : appMap.entrySet()) {
            AppUsageInfo info = entry.getValue();

            // For example, 30 min foreground gives 30, 10 min background gives 5, 2048 KB of
            // traffic gives 2.048, running adds 2 and a foreground service adds 5, for a score of
            // 44.048.
            double score = 0;

            // Foreground time: 1 point per minute (main factor)
            score += (info.getForegroundTimeMs() / 60000.0) * 1.0;

            // Background time: 0.5 points per minute
            score += (info.getBackgroundTimeMs() / 60000.0) * 0.5;

            // Network: 0.001 points per KB
            score += (info.getTotalNetworkBytes() / 1024.0) * 0.001;

            // Running now: extra points
            if (info.isRunningNow()) score += 2.0;

            // Has foreground service: extra points
            if (info.hasForegroundService()) score += 5.0;

            scores.put(entry.getKey(), score);
            totalImpactScore += score;
        }

        // Normalize to percentage and assign impact level
        for (Map.Entry<String, Double> entry : scores.entrySet()) {
            AppUsageInfo info = appMap.get(entry.getKey());
            if (info == null) continue;

            // If every score is zero, every app gets 0 percent and the level Low, instead of a
            // division by zero.
            double percent = totalImpactScore > 0
                    ? (entry.getValue() / totalImpactScore) * 100.0 : 0;
            info.setEstimatedBatteryPercent(percent);

            // Assign impact level
            if (percent >= 15) {
                info.setBatteryImpactLevel("Very High");
            } else if (percent >= 8) {
                info.setBatteryImpactLevel("High");
            } else if (percent >= 3) {
                info.setBatteryImpactLevel("Medium");
            } else {
                info.setBatteryImpactLevel("Low");
            }
        }
    }

    /**
     * Detect suspicious apps based on behavioral patterns.
     */
    private void detectSuspiciousApps(Map<String, AppUsageInfo> appMap) {
        // Any one of the four rules below is enough to flag an app, and the flag is set to a new
        // value on every run.
        for (AppUsageInfo info : appMap.values()) {
            boolean suspicious = false;

            // Heavy background usage
            long bgTime = info.getBackgroundTimeMs();
            long fgTime = info.getForegroundTimeMs();
            // Background time must be more than twice foreground time and over 1,800,000 ms (30
            // min). For example, 40 min background against 10 min foreground is flagged.
            if (bgTime > fgTime * 2 && bgTime > 30 * 60 * 1000) {
                suspicious = true;
            }

            // Excessive network while rarely in foreground
            if (info.getTotalNetworkBytes() > 10 * 1024 * 1024 // > 10MB
                    && info.getForegroundTimeMs() < 5 * 60 * 1000) { // < 5 min fg
                suspicious = true;
            }

            // Foreground service but never launched
            if (info.hasForegroundService() && info.getLaunchCount() == 0) {
                suspicious = true;
            }

            // Running now but not used for over 2 hours
            long twoHoursAgo = System.currentTimeMillis() - (2 * 60 * 60 * 1000);
            if (info.isRunningNow()
                    && info.getLastTimeUsedMs() < twoHoursAgo
                    && info.getLastTimeUsedMs() > 0) {
                suspicious = true;
            }

            info.setSuspicious(suspicious);
        }
    }

    /**
     * Collect per-app storage info using StorageStatsManager.
     */
    private void collectStorageInfo(Map<String, AppUsageInfo> appMap) {
        StorageStatsManager storageStatsManager =
                (StorageStatsManager) context.getSystemService(Context.STORAGE_STATS_SERVICE);
        // Without the storage stats service, all size fields keep their defaults.
        if (storageStatsManager == null) return;

        StorageManager storageManager =
                (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);

        for (Map.Entry<String, AppUsageInfo> entry : appMap.entrySet()) {
            try {
                // Uses the primary volume's UUID when it has one, and UUID_DEFAULT otherwise.
                // Stats are queried for the current user only.
                StorageStats stats = storageStatsManager.queryStatsForPackage(
                        storageManager.getPrimaryStorageVolume().getUuid() != null
                                ? UUID.fromString(storageManager.getPrimaryStorageVolume().getUuid())
                                : StorageManager.UUID_DEFAULT,
                        entry.getKey(),
                        android.os.Process.myUserHandle());

                AppUsageInfo info = entry.getValue();
                info.setAppSizeBytes(stats.getAppBytes());
                info.setCacheSizeBytes(stats.getCacheBytes());
                info.setDataSizeBytes(stats.getDataBytes());
            } catch (Exception ignored) {
                // Some packages may not be accessible
            }
        }
    }

    /**
     * Get human-readable app name.
     */
    private String getAppName(ApplicationInfo appInfo) {
        try {
            return packageManager.getApplicationLabel(appInfo).toString();
        } catch (Exception e) {
            // If the label cannot be loaded, the package name is shown instead, so the name is
            // never left empty by an exception.
            return appInfo.packageName;
        }
    }

    /**
     * Get app icon drawable.
     */
    private Drawable getAppIcon(ApplicationInfo appInfo) {
        try {
            return packageManager.getApplicationIcon(appInfo);
        } catch (Exception e) {
            // A null icon is stored when loading fails, so readers of the icon must allow for
            // null.
            return null;
        }
    }

    /**
     * Check if PACKAGE_USAGE_STATS permission is granted.
     */
    public static boolean hasUsageAccessPermission(Context context) {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // The no-throw check returns a mode instead of throwing. Only MODE_ALLOWED counts as
        // granted, so the default mode or an error mode both give false.
        int mode = appOps.checkOpNoThrow(
                AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(),
                context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Check if an app has the RECEIVE_BOOT_COMPLETED permission.
     */
    public boolean hasBootPermission(String packageName) {
        // Checks the permissions the package requests, not the ones it has been granted. An
        // unknown package or one with no requested permissions gives false.
        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS);
            if (pkgInfo.requestedPermissions != null) {
                for (String perm : pkgInfo.requestedPermissions) {
                    if ("android.permission.RECEIVE_BOOT_COMPLETED".equals(perm)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {}
        return false;
    }

    /**
     * Get total screen-on time from usage stats.
     * Aggregated from all app usage.
     */
    public long getTotalScreenTimeToday() {
        // Sums the foreground time of every package the daily query returns, including system apps
        // and apps the collector would filter out. It returns 0 without the service.
        if (usageStatsManager == null) return 0;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long startTime = calendar.getTimeInMillis();

        List<UsageStats> stats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, startTime, System.currentTimeMillis());

        long total = 0;
        if (stats != null) {
            for (UsageStats s : stats) {
                // The daily query can return several entries per package, and they all add to the
                // total.
                total += s.getTotalTimeInForeground();
            }
        }
        return total;
    }

    /**
     * Get total background time from all apps.
     * Uses foreground service time as background approximation.
     */
    public long getTotalBackgroundTimeToday() {
        if (usageStatsManager == null) return 0;
        // Below API 31 this returns 0 instead of estimating background time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return 0;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        long startTime = calendar.getTimeInMillis();

        List<UsageStats> stats = usageStatsManager.queryUsageStats(
                UsageStatsManager.INTERVAL_DAILY, startTime, System.currentTimeMillis());

        long total = 0;
        if (stats != null) {
            for (UsageStats s : stats) {
                try {
                    // Only foreground-service time is counted as background. An entry that throws
                    // is skipped and the rest are still added.
                    total += s.getTotalTimeForegroundServiceUsed();
                } catch (Exception ignored) {}
            }
        }
        return total;
    }
}
