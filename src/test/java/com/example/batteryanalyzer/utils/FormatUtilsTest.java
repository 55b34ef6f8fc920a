/*
 * Pins FormatUtils outputs at each unit boundary, one value either side, so a change to rounding
 * or cut-off points fails here.
 */
package com.example.batteryanalyzer.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormatUtilsTest {

    private static final long MINUTE = 60_000;
    private static final long HOUR = 60 * MINUTE;

    @Test
    public void durationsChangeUnitAtTheMinuteAndTheHour() {
        assertEquals("0s", FormatUtils.formatDuration(0));
        // 59999 ms truncates to 59 s; the unit only changes at exactly one minute.
        assertEquals("59s", FormatUtils.formatDuration(MINUTE - 1));
        assertEquals("1m", FormatUtils.formatDuration(MINUTE));
        assertEquals("59m", FormatUtils.formatDuration(HOUR - 1));
        assertEquals("1h 0m", FormatUtils.formatDuration(HOUR));
        assertEquals("25h 5m", FormatUtils.formatDuration(25 * HOUR + 5 * MINUTE));
    }

    @Test
    public void lastUsedCountsBackFromNow() {
        // now is read before each call, and formatLastUsed reads the clock later, so ago comes out
        // a few ms larger. Cases just under a boundary keep 10 s of slack for this, while cases
        // exactly on one still land on the higher side.
        long now = System.currentTimeMillis();
        assertEquals("Never", FormatUtils.formatLastUsed(0));
        assertEquals("Just now", FormatUtils.formatLastUsed(now - 50_000));
        assertEquals("1 min ago", FormatUtils.formatLastUsed(now - MINUTE));
        // 59 min 50 s ago truncates to 59 min.
        assertEquals("59 min ago", FormatUtils.formatLastUsed(now - HOUR + 10_000));
        assertEquals("1 h ago", FormatUtils.formatLastUsed(now - HOUR));
        assertEquals("23 h ago", FormatUtils.formatLastUsed(now - 24 * HOUR + 10_000));
        assertEquals("2 d ago", FormatUtils.formatLastUsed(now - 48 * HOUR));
    }

    @Test
    public void bytesAre1024Based() {
        assertEquals("0 B", FormatUtils.formatBytes(0));
        assertEquals("1023 B", FormatUtils.formatBytes(1023));
        assertEquals("1.0 KB", FormatUtils.formatBytes(1024));
        assertEquals("1.5 KB", FormatUtils.formatBytes(1536));
        assertEquals("2.0 MB", FormatUtils.formatBytes(2L * 1024 * 1024));
        // 1288490189 / 1073741824 is about 1.2000000002, which prints as 1.2 GB.
        assertEquals("1.2 GB", FormatUtils.formatBytes(1288490189L));
        // GB is the largest unit, so 2048 GiB is not carried any further.
        assertEquals("2048.0 GB", FormatUtils.formatBytes(2048L * 1024 * 1024 * 1024));
    }

    @Test
    public void batteryImpactHasOneDecimal() {
        // 12.34 rounds to one decimal, giving 12.3.
        assertEquals("12.3%", FormatUtils.formatBatteryImpact(12.34));
        assertEquals("0.0%", FormatUtils.formatBatteryImpact(0));
    }
}
