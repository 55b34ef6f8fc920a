/*
 * Drives AppDetailActivity under Robolectric through the Phone helper. Each test fills the
 * simulated device with apps from one-line descriptions, opens the screen for one package and
 * reads the views back by id. The first test compares Phone.screen's full text dump, so any change
 * to a layout id, the view order, a text or a colour shows up there. Battery figures are shares
 * across all apps filled in the same test, which is why each test fills every app it depends on
 * before opening one.
 */
package com.example.batteryanalyzer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.example.batteryanalyzer.phone.Phone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {

    /**
     * Fields in Phone.fill order: 58 min in front, 20 min of foreground service, last used 2 min
     * ago, 3 launches, WiFi 512000/256000 and mobile 204800/51200 bytes, running with a foreground
     * service, 5, 1 and 3 MiB of storage, and the boot permission.
     */
    private static final String CHAT =
            "com.example.chat = Chat, false, 10101, 58, 20, 2, 3, 512000, 256000, 204800, 51200, true, true, 5242880, 1048576, 3145728, true";
    /**
     * 22 min in front, last used 180 min ago, one launch, no traffic, running without a service,
     * and no boot permission.
     */
    private static final String NEWS =
            "com.example.news = News, false, 10102, 22, 0, 180, 1, 0, 0, 0, 0, true, false, 0, 0, 0, false";

    /**
     * Reads the text of a view by id, for the tests that check single fields rather than the whole
     * dump.
     */
    private static String text(AppDetailActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsEverythingCollectedForAnAppUsedToday() throws Exception {
        // Both apps are filled before the screen opens because each app's battery percent is its
        // score divided by the sum over every app on the device.
        Phone.fill(CHAT, NEWS);

        // Chat scores 58 + 20 * 0.5 + 1000 KB * 0.001 + 2 running + 5 service = 76 of 76 + 24.
        assertEquals("App Details\n"
                + "detailAppIcon: \n"
                + "detailAppName: Chat\n"
                + "detailPackageName: com.example.chat\n"
                + "systemAppBadge: System (hidden)\n"
                + "detailForegroundTime: 58m\n"
                + "detailBackgroundTime: 20m\n"
                + "detailLastUsed: 2 min ago\n"
                + "detailLaunchCount: 3\n"
                + "detailWifiUsage: 750.0 KB\n"
                + "detailMobileUsage: 250.0 KB\n"
                + "detailTotalNetwork: 1000.0 KB\n"
                + "detailBatteryPercent: 76.0%\n"
                + "detailBatteryLevel: Very High [red_danger]\n"
                + "detailBatteryBar: 76/100\n"
                + "detailAppSize: 5.0 MB\n"
                + "detailCacheSize: 1.0 MB\n"
                + "detailDataSize: 3.0 MB\n"
                + "detailRunningStatus: 🟢 Running\n"
                + "detailFgService: 🟡 Yes\n"
                + "detailSuspicious: 🟢 Normal [green_success]\n"
                + "detailBootPerm: ⚠️ Can auto-start on boot\n"
                + "appSettingsBtn: App Settings\n"
                + "forceStopBtn: Force Stop\n", Phone.screen(Phone.open("com.example.chat")));

        AppDetailActivity news = Phone.open("com.example.news");
        // News scores 22 foreground minutes plus 2 for its running process, which is 24 of the 100
        // points, so 24.0%.
        assertEquals("24.0%", text(news, R.id.detailBatteryPercent));
        // Running and last used 180 min ago, beyond the 121 min that flags r.stale in
        // UsageDataCollectorTest, with no other rule met.
        assertEquals("🔴 Suspicious Activity Detected", text(news, R.id.detailSuspicious));
        assertEquals(news.getColor(R.color.red_danger),
                ((TextView) news.findViewById(R.id.detailSuspicious)).getCurrentTextColor());
        // The last field of NEWS is false, so no RECEIVE_BOOT_COMPLETED permission is requested.
        assertEquals("No auto-start permission", text(news, R.id.detailBootPerm));
    }

    @Test
    public void packageOutsideTheCollectedListShowsWhatPackageManagerKnows() throws Exception {
        // Marked never, with no launches, traffic or process, this app has no usage at all today,
        // so the screen can only show what the package manager holds for it.
        Phone.fill("android.ext.services = Android Services, true, 1000, 0, 0, never, 0, 0, 0, 0, 0, false, false, 0, 0, 0, false");

        AppDetailActivity unused = Phone.open("android.ext.services");
        assertEquals("Android Services", text(unused, R.id.detailAppName));
        assertEquals(View.VISIBLE, unused.findViewById(R.id.systemAppBadge).getVisibility());

        // This package was never installed, so the name falls back to the package name itself and
        // the system badge is gone.
        AppDetailActivity missing = Phone.open("com.example.missing");
        assertEquals("com.example.missing", text(missing, R.id.detailAppName));
        assertEquals(View.GONE, missing.findViewById(R.id.systemAppBadge).getVisibility());
    }

    @Test
    public void withoutAPackageNameTheScreenFinishesAtOnce() {
        // The intent carries no package_name extra.
        AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AppDetailActivity.class)).setup().get();

        assertTrue(activity.isFinishing());
        // The title never becomes App Details, which shows that the screen finishes before it sets
        // its title.
        assertNotEquals("App Details", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void buttonsOpenTheAppInfoPageAndUpFinishes() throws Exception {
        Phone.fill(CHAT);
        AppDetailActivity activity = Phone.open("com.example.chat");

        // Both buttons start the same system app-info page for this package; neither one stops the
        // app itself.
        for (int button : new int[] {R.id.appSettingsBtn, R.id.forceStopBtn}) {
            activity.findViewById(button).performClick();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
            assertEquals("package:com.example.chat", started.getDataString());
        }

        // Up, sent as android.R.id.home, closes the screen.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void batteryLevelsAndTheirColours() throws Exception {
        // Foreground minutes alone score, out of 100 in all: each app's share is its minutes.
        Phone.fill("a.at15 = A, false, 10001, 15, 0, 1, 1, 0, 0, 0, 0, false, false, 0, 0, 0, false",
                "a.at8 = B, false, 10002, 8, 0, 1, 1, 0, 0, 0, 0, false, false, 0, 0, 0, false",
                "a.at3 = C, false, 10003, 3, 0, 1, 1, 0, 0, 0, 0, false, false, 0, 0, 0, false",
                "a.at2 = D, false, 10004, 2, 0, 1, 1, 0, 0, 0, 0, false, false, 0, 0, 0, false",
                "a.rest = E, false, 10005, 72, 0, 1, 1, 0, 0, 0, 0, false, false, 0, 0, 0, false");

        // Each row gives a package, the level text expected at that share, and the colour
        // resource's name. The rows show that 15 reads Very High, 8 High, 3 Medium and 2 Low.
        String[][] expected = {
                {"a.at15", "Very High", "red_danger"}, {"a.at8", "High", "red_danger"},
                {"a.at3", "Medium", "orange_warning"}, {"a.at2", "Low", "green_success"}};
        for (String[] app : expected) {
            AppDetailActivity activity = Phone.open(app[0]);
            TextView level = activity.findViewById(R.id.detailBatteryLevel);
            assertEquals(app[0], app[1], level.getText().toString());
            // The colour is looked up by name with getIdentifier so that the table can hold plain
            // strings; the message names the app that failed.
            assertEquals(app[0], activity.getColor(activity.getResources().getIdentifier(
                    app[2], "color", activity.getPackageName())), level.getCurrentTextColor());
        }
    }
}
