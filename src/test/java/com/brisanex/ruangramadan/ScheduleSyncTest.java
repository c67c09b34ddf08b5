/*
 * Checks that the prayer-schedule sync fetches monthly schedules from the MyQuran HTTPS API,
 * stores them in the adhan preferences, and rejects input that does not fit. Before each test the
 * Robolectric clock is set to the real time and the local server from MyQuranStub.start is made to
 * run. The sync is driven either through the settings screen, using the AdzanSettingsTest helpers,
 * or by calling PrayerSchedule directly. Bridge state recorded with AdhanUtils.recordBridgeState
 * is the precondition for a sync. Failures are matched by the leading text of the IOException
 * message.
 */
package com.brisanex.ruangramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.prayer.AdhanUtils;
import app.prayer.PrayerSchedule;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneId;

import myquran.MyQuranStub;

import org.json.JSONObject;
import org.junit.function.ThrowingRunnable;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The schedule sync against the MyQuran stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleSyncTest {
    /**
     * City id of KOTA JAKARTA, taken from RamadanPageTest so both tests use the same catalog
     * entry; it is used as the id in both fetchMonthlySchedule and validateSchedule.
     */
    static final String JAKARTA = RamadanPageTest.JAKARTA;

    /** Starts the stand-in once per JVM on 127.0.0.1:443, where the hosts file sends api.myquran.com. */
    static void startStub() throws Exception {
        // The system property is JVM-wide, so the server, which binds port 443, starts at most
        // once even when several test classes call this; a second bind on the same port would
        // fail.
        if (System.getProperty("myquran.stub") != null) return;
        // Requires the system properties stub.tls.dir and stub.tls.storepass, and reads the city
        // catalog from src/main/assets relative to the working directory.
        MyQuranStub.start(new File("src/main/assets"), 443, new File(System.getProperty("stub.tls.dir"), "server.p12"),
                System.getProperty("stub.tls.storepass").toCharArray());
        // Set only after start returns, so a failed start leaves the property unset and the next
        // caller tries again.
        System.setProperty("myquran.stub", "started");
    }

    @Before
    public void setUp() throws Exception {
        // Sets Robolectric's simulated clock to the real wall clock, so time read through
        // SystemClock falls in the same real month that YearMonth.now uses below.
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
        startStub();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * assertThrows also accepts subclasses of IOException. The actual message is passed as the
     * assertion text, so a failed prefix check shows what was thrown.
     */
    static void expectFailure(String message, ThrowingRunnable step) {
        IOException failure = assertThrows(IOException.class, step);
        assertTrue(failure.getMessage(), failure.getMessage().startsWith(message));
    }

    @Test
    public void syncFromTheSettingsScreenCachesThisAndNextMonth() throws Exception {
        // Without a "ready" bridge state for this id and name, the sync is refused, as
        // syncAndCacheRules shows.
        AdhanUtils.recordBridgeState(app(), "ready", JAKARTA, "KOTA JAKARTA");
        AdzanSettingsActivity screen = AdzanSettingsTest.open();
        AdzanSettingsTest.click(screen, "Sinkronkan jadwal bulan ini + bulan berikutnya");
        // The sync finishes in the background, so the test waits for the screen to settle before
        // reading the status.
        AdzanSettingsTest.settle(screen);
        assertEquals("Status: cache MyQuran dua bulan valid", screen.statusView.getText().toString());
        // Cache keys are "cache_" plus the month in yyyy-MM form. The month is taken in
        // Asia/Jakarta, the zone asserted below, so the keys match near a month boundary.
        YearMonth month = YearMonth.now(ZoneId.of("Asia/Jakarta"));
        SharedPreferences prefs = AdhanUtils.getAdhanPrefs(app());
        assertTrue(prefs.contains("cache_" + month));
        assertTrue(prefs.contains("cache_" + month.plusMonths(1)));
        assertEquals("Asia/Jakarta", prefs.getString("zone", ""));
        assertTrue(PrayerSchedule.hasValidCache(app()));
    }

    @Test
    public void syncAndCacheRules() throws Exception {
        // Each Robolectric test starts with fresh preferences, so no bridge state exists here. The
        // status is read straight after the click, with no settling.
        AdzanSettingsActivity screen = AdzanSettingsTest.open();
        AdzanSettingsTest.click(screen, "Sinkronkan jadwal bulan ini + bulan berikutnya");
        assertTrue(screen.statusView.getText().toString().startsWith("Sync diblokir"));
        expectFailure("kota WebView belum terverifikasi", () -> PrayerSchedule.syncCache(app()));
        // A well-formed 32-hex id that is not in the catalog, so the server answers 404, which
        // surfaces as an IOException.
        expectFailure("HTTP 404", () -> PrayerSchedule.fetchMonthlySchedule("0123456789abcdef0123456789abcdef", "2026-12"));

        AdhanUtils.recordBridgeState(app(), "ready", JAKARTA, "KOTA JAKARTA");
        PrayerSchedule.syncCache(app());
        assertTrue(PrayerSchedule.hasValidCache(app()));
        SharedPreferences prefs = AdhanUtils.getAdhanPrefs(app());
        // Kept so that the last check can restore a fresh timestamp and fail only because of the
        // province.
        long cacheAt = prefs.getLong("cacheAt", 0);
        // 63 × 24 × 60 × 60 × 1000 = 5,443,200,000 ms, which exceeds the int range; the 63L
        // literal keeps the product in long.
        prefs.edit().putLong("cacheAt", System.currentTimeMillis() - 63L * 24 * 60 * 60 * 1000).commit();
        assertFalse("expired", PrayerSchedule.hasValidCache(app()));
        // A timestamp ten minutes ahead of now is rejected as well, not only an old one.
        prefs.edit().putLong("cacheAt", System.currentTimeMillis() + 10 * 60 * 1000).commit();
        assertFalse("from the future", PrayerSchedule.hasValidCache(app()));
        prefs.edit().putLong("cacheAt", cacheAt).commit();
        String key = "cache_" + YearMonth.now(ZoneId.of("Asia/Jakarta"));
        // The province is changed both inside the cached month's JSON and in the "prov"
        // preference, so the two still agree and only the unknown name makes the cache invalid.
        prefs.edit().putString(key, prefs.getString(key, "").replace("DKI JAKARTA", "ATLANTIS"))
                .putString("prov", "ATLANTIS").commit();
        assertFalse("unknown province", PrayerSchedule.hasValidCache(app()));
    }

    @Test
    public void validateScheduleRejectsWhatDoesNotFit() throws Exception {
        String month = YearMonth.now(ZoneId.of("Asia/Jakarta")).toString();
        // The body is kept as a string so that each case parses its own copy; edits made to one
        // JSONObject cannot leak into the next case.
        String body = PrayerSchedule.fetchMonthlySchedule(JAKARTA, month).toString();
        // The unmodified answer must pass, which shows that each later failure comes from its
        // single edit.
        PrayerSchedule.validateSchedule(new JSONObject(body), JAKARTA, "KOTA JAKARTA", month);
        expectFailure("ID/nama kota API tidak cocok",
                () -> PrayerSchedule.validateSchedule(new JSONObject(body), RamadanPageTest.BOGOR, "KOTA JAKARTA", month));
        expectFailure("ID/nama kota API tidak cocok",
                () -> PrayerSchedule.validateSchedule(new JSONObject(body), JAKARTA, "KOTA BOGOR", month));
        JSONObject missingDay = new JSONObject(body);
        // Removing one day from the jadwal map makes the month incomplete.
        missingDay.getJSONObject("data").getJSONObject("jadwal").remove(month + "-02");
        expectFailure("kalender tidak lengkap", () -> PrayerSchedule.validateSchedule(missingDay, JAKARTA, "KOTA JAKARTA", month));
        JSONObject falling = new JSONObject(body);
        // Isya at 04:00 comes before that day's maghrib, so the times no longer rise through the
        // day; the message names the day that breaks the order.
        falling.getJSONObject("data").getJSONObject("jadwal").getJSONObject(month + "-03").put("isya", "04:00");
        expectFailure("tanggal/jam invalid " + month + "-03",
                () -> PrayerSchedule.validateSchedule(falling, JAKARTA, "KOTA JAKARTA", month));
        JSONObject badStatus = new JSONObject(body).put("status", false);
        expectFailure("status API invalid", () -> PrayerSchedule.validateSchedule(badStatus, JAKARTA, "KOTA JAKARTA", month));
    }
}
