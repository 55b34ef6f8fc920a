/*
 * Holds one app's figures for today (usage times, per-direction WiFi and mobile bytes, running
 * state, battery share and storage sizes) as a mutable bean identified by its package name. Apart
 * from the package name, every field starts at 0, false or null and is set one at a time. The
 * per-network totals are summed on each call. The overall network total is stored instead, and it
 * only changes when computeTotalNetwork runs, so that call must come after the last byte setter.
 */
package com.example.batteryanalyzer.models;

import android.graphics.drawable.Drawable;

/**
 * Everything collected about one app today: usage, network, battery impact, running state and
 * storage. Filled by UsageDataCollector, shown by AppDetailActivity.
 */
public class AppUsageInfo {

    /**
     * Set once by the constructor and never changed; UsageDataCollectorTest keys its map of
     * results by it, so it acts as the app's identity.
     */
    private final String packageName;
    private String appName;
    private Drawable appIcon;
    private boolean systemApp;

    // Usage
    private long foregroundTimeMs;
    private long backgroundTimeMs;
    private long totalTimeMs;
    private long lastTimeUsedMs;
    private int launchCount;

    // Network, per direction
    private long wifiRxBytes;
    private long wifiTxBytes;
    private long mobileRxBytes;
    private long mobileTxBytes;
    /**
     * A stored sum, not derived on read: it stays 0, or keeps an old value, until
     * computeTotalNetwork runs after the four byte setters.
     */
    private long totalNetworkBytes;

    // Running state
    private boolean runningNow;
    private boolean hasForegroundService;
    private int importance;

    // Battery impact
    private double estimatedBatteryPercent;
    private String batteryImpactLevel;
    private boolean suspicious;

    // Storage
    private long appSizeBytes;
    private long cacheSizeBytes;
    private long dataSizeBytes;

    /**
     * Only the package name is required; appName and appIcon stay null and every count stays 0
     * until their setters run.
     */
    public AppUsageInfo(String packageName) {
        this.packageName = packageName;
    }

    public String getPackageName() { return packageName; }

    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }

    public Drawable getAppIcon() { return appIcon; }
    public void setAppIcon(Drawable appIcon) { this.appIcon = appIcon; }

    public boolean isSystemApp() { return systemApp; }
    public void setSystemApp(boolean systemApp) { this.systemApp = systemApp; }

    public long getForegroundTimeMs() { return foregroundTimeMs; }
    public void setForegroundTimeMs(long foregroundTimeMs) { this.foregroundTimeMs = foregroundTimeMs; }

    public long getBackgroundTimeMs() { return backgroundTimeMs; }
    public void setBackgroundTimeMs(long backgroundTimeMs) { this.backgroundTimeMs = backgroundTimeMs; }

    public void setTotalTimeMs(long totalTimeMs) { this.totalTimeMs = totalTimeMs; }

    public long getLastTimeUsedMs() { return lastTimeUsedMs; }
    public void setLastTimeUsedMs(long lastTimeUsedMs) { this.lastTimeUsedMs = lastTimeUsedMs; }

    public int getLaunchCount() { return launchCount; }
    public void setLaunchCount(int launchCount) { this.launchCount = launchCount; }

    public long getWifiRxBytes() { return wifiRxBytes; }
    public void setWifiRxBytes(long wifiRxBytes) { this.wifiRxBytes = wifiRxBytes; }

    public long getWifiTxBytes() { return wifiTxBytes; }
    public void setWifiTxBytes(long wifiTxBytes) { this.wifiTxBytes = wifiTxBytes; }

    public long getMobileRxBytes() { return mobileRxBytes; }
    public void setMobileRxBytes(long mobileRxBytes) { this.mobileRxBytes = mobileRxBytes; }

    public long getMobileTxBytes() { return mobileTxBytes; }
    public void setMobileTxBytes(long mobileTxBytes) { this.mobileTxBytes = mobileTxBytes; }

    /**
     * Computed on every call from the two WiFi fields, so it always matches them. For the CHAT app
     * in AppDetailActivityTest this is 512000 + 256000 = 768000 bytes, shown as 750.0 KB.
     */
    public long getTotalWifiBytes() { return wifiRxBytes + wifiTxBytes; }

    /**
     * The same for mobile: 204800 + 51200 = 256000 bytes for CHAT, shown as 250.0 KB; it is 0 when
     * neither mobile setter was called.
     */
    public long getTotalMobileBytes() { return mobileRxBytes + mobileTxBytes; }

    /**
     * Stores WiFi plus mobile traffic, both directions, as the total network bytes.
     */
    public void computeTotalNetwork() {
        // Reads both live sums at call time. For CHAT that gives 768000 + 256000 = 1024000 bytes,
        // which formatBytes prints as 1000.0 KB. A byte setter called afterwards leaves the stored
        // total unchanged until this runs again.
        totalNetworkBytes = getTotalWifiBytes() + getTotalMobileBytes();
    }

    public long getTotalNetworkBytes() { return totalNetworkBytes; }

    public boolean isRunningNow() { return runningNow; }
    public void setRunningNow(boolean runningNow) { this.runningNow = runningNow; }

    public boolean hasForegroundService() { return hasForegroundService; }
    public void setHasForegroundService(boolean hasForegroundService) { this.hasForegroundService = hasForegroundService; }

    public void setImportance(int importance) { this.importance = importance; }

    public double getEstimatedBatteryPercent() { return estimatedBatteryPercent; }
    public void setEstimatedBatteryPercent(double estimatedBatteryPercent) { this.estimatedBatteryPercent = estimatedBatteryPercent; }

    public String getBatteryImpactLevel() { return batteryImpactLevel; }
    public void setBatteryImpactLevel(String batteryImpactLevel) { this.batteryImpactLevel = batteryImpactLevel; }

    public boolean isSuspicious() { return suspicious; }
    public void setSuspicious(boolean suspicious) { this.suspicious = suspicious; }

    public long getAppSizeBytes() { return appSizeBytes; }
    public void setAppSizeBytes(long appSizeBytes) { this.appSizeBytes = appSizeBytes; }

    public long getCacheSizeBytes() { return cacheSizeBytes; }
    public void setCacheSizeBytes(long cacheSizeBytes) { this.cacheSizeBytes = cacheSizeBytes; }

    public long getDataSizeBytes() { return dataSizeBytes; }
    public void setDataSizeBytes(long dataSizeBytes) { this.dataSizeBytes = dataSizeBytes; }
}
