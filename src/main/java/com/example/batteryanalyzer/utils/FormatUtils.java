/*
 * Stateless static formatters. Each one picks the largest unit the value reaches, then either
 * truncates with integer division or rounds to one decimal using the US locale.
 */
package com.example.batteryanalyzer.utils;

import java.util.Locale;

/**
 * Turns durations, timestamps, byte counts and battery shares into the short texts the screens
 * show. Byte units are 1024-based.
 */
public final class FormatUtils {

    private static final long MINUTE_MS = 60 * 1000;
    private static final long HOUR_MS = 60 * MINUTE_MS;
    private static final long DAY_MS = 24 * HOUR_MS;

    private FormatUtils() {}

    /**
     * "45s" under a minute, "12m" under an hour, "1h 5m" from an hour on.
     */
    public static String formatDuration(long ms) {
        if (ms < MINUTE_MS) {
            return (ms / 1000) + "s";
        }
        if (ms < HOUR_MS) {
            return (ms / MINUTE_MS) + "m";
        }
        // Hours never roll over into days. For 25h 5m = 90300000 ms, 90300000 / 3600000 gives 25
        // hours, and the remainder 300000 / 60000 gives 5 minutes.
        return (ms / HOUR_MS) + "h " + (ms % HOUR_MS / MINUTE_MS) + "m";
    }

    /**
     * How long ago an epoch time was: "Never" for 0, "Just now", "5 min ago", "3 h ago", "2 d ago".
     */
    public static String formatLastUsed(long epochMs) {
        if (epochMs == 0) {
            return "Never";
        }
        // A time in the future makes ago negative, which is under a minute, so it also reads "Just
        // now".
        long ago = System.currentTimeMillis() - epochMs;
        if (ago < MINUTE_MS) {
            return "Just now";
        }
        if (ago < HOUR_MS) {
            return (ago / MINUTE_MS) + " min ago";
        }
        if (ago < DAY_MS) {
            return (ago / HOUR_MS) + " h ago";
        }
        return (ago / DAY_MS) + " d ago";
    }

    /**
     * "512 B" under a kilobyte, then "1.5 KB", "2.0 MB", "1.2 GB".
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB"};
        double value = bytes / 1024.0;
        int unit = 0;
        // The loop stops at GB, so larger sizes stay in GB: 2048 GiB prints as 2048.0 GB. Example:
        // 1536 / 1024 = 1.5, which prints as 1.5 KB.
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps a point as the decimal mark whatever the device locale is.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * One decimal and a percent sign, "12.3%".
     */
    public static String formatBatteryImpact(double percent) {
        return String.format(Locale.US, "%.1f%%", percent);
    }
}
