/*
 * Shows a detail screen for one installed app, named by the "package_name" intent extra. onCreate
 * binds the views and then calls loadAppData, which runs on a single background thread: it
 * collects usage data for all apps, picks the entry whose package matches, and builds a basic
 * PackageManager entry if none matches. It also checks the boot permission there, then posts both
 * results to the main thread for populateUI to render. Both buttons open the system app-details
 * settings page, and onDestroy shuts the worker executor down.
 */
package com.example.batteryanalyzer;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.example.batteryanalyzer.models.AppUsageInfo;
import com.example.batteryanalyzer.utils.FormatUtils;
import com.example.batteryanalyzer.utils.UsageDataCollector;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppDetailActivity extends AppCompatActivity {

    /**
     * Set once in onCreate; later code runs only when it is non-null, because a missing extra
     * finishes the activity before views are bound or loading starts.
     */
    private String packageName;
    /**
     * One worker thread, so loading tasks run one at a time in submission order and stay off the
     * main thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper so results from the worker are applied to views on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // Views
    private ImageView appIconView;
    private TextView appNameText;
    private TextView packageNameText;
    private TextView systemAppBadge;
    private TextView foregroundTimeText;
    private TextView backgroundTimeText;
    private TextView lastUsedText;
    private TextView launchCountText;
    private TextView wifiUsageText;
    private TextView mobileUsageText;
    private TextView totalNetworkText;
    private TextView batteryPercentText;
    private TextView batteryLevelText;
    private ProgressBar batteryBar;
    private TextView appSizeText;
    private TextView cacheSizeText;
    private TextView dataSizeText;
    private TextView runningStatusText;
    private TextView fgServiceText;
    private TextView suspiciousText;
    private TextView bootPermText;
    private Button appSettingsBtn;
    private Button forceStopBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_detail);

        packageName = getIntent().getStringExtra("package_name");
        if (packageName == null) {
            finish();
            return;
        }

        // The action bar can be absent depending on the theme, so the null check avoids a crash;
        // the up arrow it enables is handled by onSupportNavigateUp.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("App Details");
        }

        initViews();
        loadAppData();
    }

    private void initViews() {
        appIconView = findViewById(R.id.detailAppIcon);
        appNameText = findViewById(R.id.detailAppName);
        packageNameText = findViewById(R.id.detailPackageName);
        systemAppBadge = findViewById(R.id.systemAppBadge);
        foregroundTimeText = findViewById(R.id.detailForegroundTime);
        backgroundTimeText = findViewById(R.id.detailBackgroundTime);
        lastUsedText = findViewById(R.id.detailLastUsed);
        launchCountText = findViewById(R.id.detailLaunchCount);
        wifiUsageText = findViewById(R.id.detailWifiUsage);
        mobileUsageText = findViewById(R.id.detailMobileUsage);
        totalNetworkText = findViewById(R.id.detailTotalNetwork);
        batteryPercentText = findViewById(R.id.detailBatteryPercent);
        batteryLevelText = findViewById(R.id.detailBatteryLevel);
        batteryBar = findViewById(R.id.detailBatteryBar);
        appSizeText = findViewById(R.id.detailAppSize);
        cacheSizeText = findViewById(R.id.detailCacheSize);
        dataSizeText = findViewById(R.id.detailDataSize);
        runningStatusText = findViewById(R.id.detailRunningStatus);
        fgServiceText = findViewById(R.id.detailFgService);
        suspiciousText = findViewById(R.id.detailSuspicious);
        bootPermText = findViewById(R.id.detailBootPerm);
        appSettingsBtn = findViewById(R.id.appSettingsBtn);
        forceStopBtn = findViewById(R.id.forceStopBtn);

        appSettingsBtn.setOnClickListener(v -> {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // The "package:" scheme URI selects which app's settings page the system opens.
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        });

        // "Force Stop" opens the App Info page
        forceStopBtn.setOnClickListener(v -> {
            // Same intent as the settings button; the activity never stops the process itself, it
            // only hands the user to the system page.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + packageName));
            startActivity(intent);
        });
    }

    /**
     * Collects data for every app and then scans linearly for the first entry whose package name
     * equals packageName, so the cost grows with the number of installed apps rather than with
     * this one app.
     */
    private void loadAppData() {
        executor.execute(() -> {
            UsageDataCollector collector = new UsageDataCollector(this);
            List<AppUsageInfo> allApps = collector.collectAllData(true);

            AppUsageInfo targetApp = null;
            for (AppUsageInfo app : allApps) {
                if (packageName.equals(app.getPackageName())) {
                    targetApp = app;
                    break;
                }
            }

            // Reached when the collector returned no entry for this package; only name, icon and
            // system flag are filled here, and the other fields keep whatever the AppUsageInfo
            // constructor sets.
            if (targetApp == null) {
                // Create a basic entry
                targetApp = new AppUsageInfo(packageName);
                try {
                    PackageManager pm = getPackageManager();
                    ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
                    targetApp.setAppName(pm.getApplicationLabel(info).toString());
                    targetApp.setAppIcon(pm.getApplicationIcon(info));
                    // Bit test on the flags word: if FLAG_SYSTEM is set, the AND is non-zero and
                    // the app is marked as a system app; any other flags leave it false.
                    targetApp.setSystemApp((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                } catch (PackageManager.NameNotFoundException e) {
                    // The package is not installed or visible, so the package name doubles as the
                    // display name and no icon is set; populateUI then skips the icon.
                    targetApp.setAppName(packageName);
                }
            }

            // Checked on the worker thread as well, so the whole lookup finishes before any view
            // is touched.
            boolean hasBootPerm = collector.hasBootPermission(packageName);
            // A separate effectively final copy is needed because targetApp is reassigned above,
            // and a lambda may only capture effectively final locals.
            AppUsageInfo finalApp = targetApp;

            mainHandler.post(() -> populateUI(finalApp, hasBootPerm));
        });
    }

    /**
     * Must run on the main thread because it writes to views; loadAppData guarantees this by
     * posting through mainHandler.
     */
    private void populateUI(AppUsageInfo app, boolean hasBootPerm) {
        // Icon
        if (app.getAppIcon() != null) {
            appIconView.setImageDrawable(app.getAppIcon());
        }

        // Basic info
        appNameText.setText(app.getAppName() != null ? app.getAppName() : packageName);
        packageNameText.setText(packageName);
        systemAppBadge.setVisibility(app.isSystemApp() ? View.VISIBLE : View.GONE);

        // Usage timeline
        foregroundTimeText.setText(FormatUtils.formatDuration(app.getForegroundTimeMs()));
        backgroundTimeText.setText(FormatUtils.formatDuration(app.getBackgroundTimeMs()));
        lastUsedText.setText(FormatUtils.formatLastUsed(app.getLastTimeUsedMs()));
        launchCountText.setText(String.valueOf(app.getLaunchCount()));

        // Network activity
        wifiUsageText.setText(FormatUtils.formatBytes(app.getTotalWifiBytes()));
        mobileUsageText.setText(FormatUtils.formatBytes(app.getTotalMobileBytes()));
        totalNetworkText.setText(FormatUtils.formatBytes(app.getTotalNetworkBytes()));

        // Battery impact
        batteryPercentText.setText(FormatUtils.formatBatteryImpact(
                app.getEstimatedBatteryPercent()));
        batteryLevelText.setText(app.getBatteryImpactLevel());
        // The bar value is capped at 100 and truncated by the cast: 150.0 becomes 100, and 42.7
        // becomes 42.
        batteryBar.setProgress((int) Math.min(app.getEstimatedBatteryPercent(), 100.0));

        // Color the battery badge
        String level = app.getBatteryImpactLevel();
        // Exact string match on the level; any other value, including null, falls through to
        // green.
        if ("Very High".equals(level) || "High".equals(level)) {
            batteryLevelText.setTextColor(getColor(R.color.red_danger));
        } else if ("Medium".equals(level)) {
            batteryLevelText.setTextColor(getColor(R.color.orange_warning));
        } else {
            batteryLevelText.setTextColor(getColor(R.color.green_success));
        }

        // Storage
        appSizeText.setText(FormatUtils.formatBytes(app.getAppSizeBytes()));
        cacheSizeText.setText(FormatUtils.formatBytes(app.getCacheSizeBytes()));
        dataSizeText.setText(FormatUtils.formatBytes(app.getDataSizeBytes()));

        // Running status
        runningStatusText.setText(app.isRunningNow() ? "🟢 Running" : "⚫ Not Running");
        fgServiceText.setText(app.hasForegroundService() ? "🟡 Yes" : "No");

        // Suspicious
        if (app.isSuspicious()) {
            suspiciousText.setText("🔴 Suspicious Activity Detected");
            suspiciousText.setTextColor(getColor(R.color.red_danger));
        } else {
            suspiciousText.setText("🟢 Normal");
            suspiciousText.setTextColor(getColor(R.color.green_success));
        }

        // Boot permission
        bootPermText.setText(hasBootPerm ? "⚠️ Can auto-start on boot" : "No auto-start permission");
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Closing the activity acts as up navigation; returning true marks the event as handled.
        finish();
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // shutdown stops new tasks from being accepted but lets a load that is already running
        // finish.
        executor.shutdown();
    }
}
