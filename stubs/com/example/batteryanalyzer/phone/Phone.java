/*
 * The start: a stand-in phone for AppDetailActivity under Robolectric. It fills Robolectric's
 * device from a phone file (stubs/phone.properties, or -Dphone=<file>), one app a line, opens the
 * detail screen for -Dpackage=<package> (every app of the file without it) and prints the screen.
 * Run: mvn -q test -Dtest=Phone -Dpackage=<package>
 */
package com.example.batteryanalyzer.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.usage.StorageStats;
import android.app.usage.StorageStatsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.NetworkTemplate;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.example.batteryanalyzer.AppDetailActivity;
import com.example.batteryanalyzer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowStorageStatsManager;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void start() throws Exception {
        List<String> lines = Files.readAllLines(Path.of(System.getProperty("phone", "stubs/phone.properties")));
        List<String> packages = fill(lines.toArray(new String[0]));
        String only = System.getProperty("package");
        for (String packageName : only != null ? List.of(only) : packages) {
            System.out.println(screen(open(packageName)));
        }
    }

    /**
     * Fills the phone with one app a line, as in phone.properties ('#' starts a comment):
     * package = label, system, uid, foreground min, foreground-service min, last used min ago
     * ("never": no stats today), launches, wifi rx, wifi tx, mobile rx, mobile tx, process running,
     * foreground service running, app bytes, cache bytes, data bytes, RECEIVE_BOOT_COMPLETED.
     * Returns the packages in the order given.
     */
    public static List<String> fill(String... lines) {
        Context context = RuntimeEnvironment.getApplication();
        NetworkStatsStandIn network = NetworkStatsStandIn.register();
        // Every mobile query gets this one fixed subscriber id, whereas a real phone reads it from
        // its SIM.
        shadowOf(context.getSystemService(TelephonyManager.class)).setSubscriberId("001010000000001");
        shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder(
                "primary", new File("/storage/emulated/0"), "Internal storage", Process.myUserHandle(), "mounted")
                .setIsPrimary(true).setFsUuid(null).build());
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        long start = midnight.getTimeInMillis();
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usageStats = shadowOf(context.getSystemService(UsageStatsManager.class));
        ShadowStorageStatsManager storageStats = shadowOf(context.getSystemService(StorageStatsManager.class));

        List<String> packages = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();
        List<ActivityManager.RunningServiceInfo> services = new ArrayList<>();
        for (String line : lines) {
            line = line.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            String packageName = line.substring(0, line.indexOf('=')).trim();
            String[] f = line.substring(line.indexOf('=') + 1).trim().split("\\s*,\\s*");
            int uid = Integer.parseInt(f[2]);
            packages.add(packageName);

            PackageInfo pkg = new PackageInfo();
            pkg.packageName = packageName;
            pkg.applicationInfo = new ApplicationInfo();
            pkg.applicationInfo.packageName = packageName;
            pkg.applicationInfo.uid = uid;
            pkg.applicationInfo.flags = Boolean.parseBoolean(f[1]) ? ApplicationInfo.FLAG_SYSTEM : 0;
            pkg.applicationInfo.nonLocalizedLabel = f[0];
            if (Boolean.parseBoolean(f[16])) {
                pkg.requestedPermissions = new String[] {"android.permission.RECEIVE_BOOT_COMPLETED"};
            }
            shadowOf(context.getPackageManager()).installPackage(pkg);

            long foreground = minutes(f[3]);
            int launches = Integer.parseInt(f[6]);
            if (!"never".equals(f[5])) {
                UsageStats daily = usage(packageName, start, now, foreground)
                        .setLastTimeUsed(now - minutes(f[5])).build();
                daily.mTotalTimeForegroundServiceUsed = minutes(f[4]);
                usageStats.addUsageStats(UsageStatsManager.INTERVAL_DAILY, daily);
            }
            for (int i = 0; i < launches; i++) {
                usageStats.addUsageStats(UsageStatsManager.INTERVAL_BEST,
                        usage(packageName, start, now, Math.max(1, foreground / launches)).build());
            }

            network.setBytes(NetworkTemplate.MATCH_WIFI, uid, Long.parseLong(f[7]), Long.parseLong(f[8]));
            network.setBytes(NetworkTemplate.MATCH_MOBILE, uid, Long.parseLong(f[9]), Long.parseLong(f[10]));

            if (Boolean.parseBoolean(f[11])) {
                processes.add(new ActivityManager.RunningAppProcessInfo(packageName, uid, new String[] {packageName}));
            }
            if (Boolean.parseBoolean(f[12])) {
                ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
                service.service = new ComponentName(packageName, packageName + ".Service");
                service.foreground = true;
                services.add(service);
            }

            StorageStats storage = new StorageStats();
            storage.codeBytes = Long.parseLong(f[13]);
            storage.cacheBytes = Long.parseLong(f[14]);
            storage.dataBytes = Long.parseLong(f[15]);
            storageStats.addStorageStats(StorageManager.UUID_DEFAULT, packageName, Process.myUserHandle(), storage);
        }
        ShadowActivityManager activities = shadowOf(context.getSystemService(ActivityManager.class));
        activities.setProcesses(processes);
        activities.setServices(services);
        return packages;
    }

    private static long minutes(String value) {
        return Math.round(Double.parseDouble(value) * 60_000);
    }

    /** A usage-stats bucket for packageName over [start, end] with that much foreground time. */
    public static UsageStatsBuilder usage(String packageName, long start, long end, long foreground) {
        return UsageStatsBuilder.newBuilder().setPackageName(packageName)
                .setFirstTimeStamp(start).setLastTimeStamp(end).setTotalTimeInForeground(foreground);
    }

    /** Starts AppDetailActivity for packageName and returns it once its worker's result is shown. */
    public static AppDetailActivity open(String packageName) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)
                .putExtra("package_name", packageName);
        AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        TextView shown = activity.findViewById(R.id.detailPackageName);
        // Waits up to 1000 rounds of 10 ms, that is 10 s, for the package name to appear.
        // Robolectric's paused main looper runs posted tasks only when idled, unlike a real
        // device, so each round idles it to deliver the worker's result.
        for (int i = 0; i < 1000 && shown.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }

    /** The title, then each view's id and text; hidden views and the app's colours are named. */
    public static String screen(AppDetailActivity activity) {
        StringBuilder out = new StringBuilder(activity.getSupportActionBar().getTitle() + "\n");
        describe(activity.findViewById(android.R.id.content), out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getId() != View.NO_ID && view.getId() != android.R.id.content) {
            out.append(view.getResources().getResourceEntryName(view.getId())).append(": ");
            if (view instanceof TextView) {
                TextView text = (TextView) view;
                out.append(text.getText());
                for (int color : new int[] {R.color.red_danger, R.color.orange_warning, R.color.green_success}) {
                    if (text.getCurrentTextColor() == view.getContext().getColor(color)) {
                        out.append(" [").append(view.getResources().getResourceEntryName(color)).append(']');
                    }
                }
            } else if (view instanceof ProgressBar) {
                out.append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
            }
            out.append(view.getVisibility() == View.VISIBLE ? "" : " (hidden)").append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
