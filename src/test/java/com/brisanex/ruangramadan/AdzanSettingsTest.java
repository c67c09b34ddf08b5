/*
 * Exercises AdzanSettingsActivity under Robolectric through its visible buttons and its
 * city-detection flow, along with the offline city index that AdhanUtils.findNearestCities reads.
 * Tests open the screen with open, press buttons by label through button and click, and feed
 * network fixes through the shadow LocationManager. settle then waits for the screen's background
 * executor and runs what it posted back before the hint text is checked. The static helpers are
 * shared with AdzanAlarmTest, which opens the same screen.
 */
package com.brisanex.ruangramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import app.prayer.AdhanUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** The settings screen and city detection by approximate location. */
@RunWith(RobolectricTestRunner.class)
public class AdzanSettingsTest {
    /**
     * Catalog id that detection must suggest first for a fix near Bogor; RamadanPageTest uses the
     * same value.
     */
    static final String BOGOR = "60481025e07953da55ba18b6ee53cdc4";

    @Before
    public void wallClock() {
        // Sets the Robolectric clock to real time so it agrees with cache ages and with fix
        // timestamps built from Instant.now.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    static AdzanSettingsActivity open() {
        // setup runs create, start and resume, so the screen is fully shown before a test touches
        // it.
        return Robolectric.buildActivity(AdzanSettingsActivity.class).setup().get();
    }

    /**
     * Searches the view tree depth-first for a Button whose text equals label exactly and returns
     * the first match, or null. click on a missing label therefore ends in a NullPointerException.
     */
    static Button button(View view, String label) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(label)) return (Button) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void click(AdzanSettingsActivity screen, String label) {
        button(screen.getWindow().getDecorView(), label).performClick();
        // Runs what the click posted to the main thread before the caller checks results.
        ShadowLooper.idleMainLooper();
    }

    /** Lets the screen's background executor finish, then runs what it posted to the main thread. */
    static void settle(AdzanSettingsActivity screen) throws Exception {
        // get waits up to 20 seconds; if the empty task has not run by then it throws
        // TimeoutException and the test fails.
        screen.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    static Location fix(double latitude, double longitude) {
        // A network-provider fix with 1500 m accuracy and a current timestamp, as coarse location
        // reports.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(1500f);
        location.setTime(Instant.now().toEpochMilli());
        return location;
    }

    static void allowLocation() {
        // Detection needs both the coarse permission and an enabled network provider before it
        // starts listening.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void copiesDiagnosticsOpensSystemScreensAndStopsEverything() {
        AdzanSettingsActivity screen = open();
        // Pre-sets enabled, generation 4 and next_at so the stop button has state to clear.
        AdhanUtils.getAdhanPrefs(screen).edit().putBoolean("enabled", true).putInt("generation", 4).putLong("next_at", 1L).commit();
        click(screen, "Salin diagnostik");
        ClipboardManager clipboard = (ClipboardManager) screen.getSystemService(Context.CLIPBOARD_SERVICE);
        String copied = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text begins with the version line and reports that no city is verified yet.
        assertTrue(copied.startsWith("APK: 1.3.7 (18)"));
        assertTrue(copied.contains("Kota terverifikasi: belum ada"));
        click(screen, "Pengaturan izin notifikasi");
        Intent notifications = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals(screen.getPackageName(), notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        click(screen, "Pengaturan Alarm & pengingat");
        Intent exact = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, exact.getAction());
        assertEquals("package:" + screen.getPackageName(), exact.getDataString());
        // Stopping everything turns enabled off, raises generation from 4 to 5, removes next_at
        // and leaves no scheduled alarm.
        click(screen, "Hentikan semua & nonaktifkan");
        assertFalse(AdhanUtils.getAdhanPrefs(screen).getBoolean("enabled", true));
        assertEquals(5, AdhanUtils.getAdhanPrefs(screen).getInt("generation", 0));
        assertFalse(AdhanUtils.getAdhanPrefs(screen).contains("next_at"));
        AlarmManager alarms = screen.getSystemService(AlarmManager.class);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
        click(screen, "Sambung ulang / pilih kota di halaman Ramadan");
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertTrue(page.getBooleanExtra("connect_city_after_web_ready", false));
        // Opened without a detected suggestion, so no preselected city id is passed.
        assertNull(page.getStringExtra("preselect_city_id_from_native_suggestion"));
    }

    @Test
    public void detectedFixNearACitySuggestsItAndOpensThePageWithIt() throws Exception {
        allowLocation();
        // As the page's OPEN_ADZAN_SETTINGS with detectCity opens it.
        AdzanSettingsActivity screen = Robolectric.buildActivity(AdzanSettingsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AdzanSettingsActivity.class).putExtra("detect_city_on_start", true))
                .setup().get();
        // Advances 350 ms so that detection, started by the intent extra, is listening before the
        // fix arrives.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        assertTrue(screen.locating);
        // A fix about 2 km from Bogor; the hint lists Bogor first and Jakarta next.
        shadowOf(locationManager()).simulateLocation(fix(-6.60, 106.79));
        ShadowLooper.idleMainLooper();
        settle(screen);
        String hint = screen.locationHintView.getText().toString();
        assertTrue(hint, hint.startsWith("Saran terdekat dari titik referensi offline: KOTA BOGOR (sekitar 2 km) · KOTA JAKARTA"));
        click(screen, "Pilih saran kota / pilih manual");
        // Picks the first list item, the nearest suggestion. That opens the Ramadan page with the
        // suggestion's id and the connect flag.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent page = shadowOf(screen).getNextStartedActivity();
        assertEquals(RamadanLauncherActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(BOGOR, page.getStringExtra("preselect_city_id_from_native_suggestion"));
        assertTrue(page.getBooleanExtra("connect_city_after_web_ready", false));
    }

    @Test
    public void detectionEndsWithAMessageWhenNoCityCanBeSuggested() throws Exception {
        AdzanSettingsActivity screen = open();
        click(screen, "Deteksi kota otomatis (lokasi perkiraan)");
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // 703 is the request code for coarse location; denying it ends detection with the denial
        // message.
        assertEquals(703, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(703, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(screen.locationHintView.getText().toString().startsWith("Izin lokasi perkiraan ditolak."));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the permission granted but the network provider off, detection ends at once and
        // never starts locating.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        click(screen, "Deteksi kota otomatis (lokasi perkiraan)");
        assertTrue(screen.locationHintView.getText().toString().startsWith("Lokasi jaringan belum tersedia."));
        assertFalse(screen.locating);

        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        click(screen, "Deteksi kota otomatis (lokasi perkiraan)");
        // Twenty seconds without a fix reaches the search timeout, which also clears locating.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        assertTrue(screen.locationHintView.getText().toString().startsWith("Pencarian waktu habis."));
        assertFalse(screen.locating);

        click(screen, "Deteksi kota otomatis (lokasi perkiraan)");
        shadowOf(locationManager()).simulateLocation(fix(-12.46, 130.84)); // Darwin: over 500 km from every city
        ShadowLooper.idleMainLooper();
        settle(screen);
        // No city lies within range of this fix, so the message reports the mismatch and the
        // suggestion list stays empty.
        assertTrue(screen.locationHintView.getText().toString(), screen.locationHintView.getText().toString().startsWith("Lokasi perkiraan tidak cocok dengan satu kota"));
        assertTrue(screen.cities.isEmpty());
    }

    @Test
    public void brokenIndexLineFailsTheWholeLookup() throws Exception {
        // Builds a throwaway zip with the index under assets/, so AssetManager can load it the way
        // it loads an app package.
        File apk = File.createTempFile("centroids", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/prayer-city-centroids.tsv"));
            // The first line has id, name, latitude and longitude; the second lacks its longitude.
            zip.write(("60481025e07953da55ba18b6ee53cdc4\tKOTA BOGOR\t-6.5971\t106.8060\n"
                    + "4914d67fbf436b2e2d1481b39f453e90\tKOTA JAKARTA\t-6.2088\n").getBytes(StandardCharsets.UTF_8));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Context broken = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            // Only getAssets is overridden, so the lookup reads the broken index while everything
            // else comes from the application.
            @Override public AssetManager getAssets() { return assets; }
        };
        // One malformed line fails the whole lookup with an IOException, rather than returning the
        // valid Bogor row.
        IOException failure = assertThrows(IOException.class, () -> AdhanUtils.findNearestCities(broken, -6.60, 106.79));
        assertEquals("Indeks kota offline tidak valid.", failure.getMessage());
    }
}
