/*
 * Checks a delivered prayer or test alarm broadcast against the schedule state kept in the adhan
 * preferences, and starts the adhan foreground service only when every check passes. Under the
 * shared lock it checks the action and kind, the enabled flag and readiness, then matches the
 * intent's generation and fire time with the stored ones. It ignores early deliveries, and it
 * drops late or mismatching ones and reschedules. Before playback it commits a per-event token so
 * the same alarm is not played twice, and it schedules the next prayer before the service starts.
 */
package com.brisanex.ruangramadan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import app.prayer.AdhanUtils;
import app.prayer.PrayerAlarms;
import app.prayer.PrayerSchedule;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

import java.util.Map;

import org.json.JSONObject;

public final class AlarmReceiver extends BroadcastReceiver {
    /**
     * Recomputes the epoch-millisecond instant of the labeled prayer on expectedDate from the
     * cached monthly schedule. It returns true only if that instant equals expectedAt exactly. An
     * unsupported zone, an unknown label, a missing cache entry or any parse failure yields false.
     */
    public static boolean matchesPrayerCache(Context c, long expectedAt, String expectedDate, String expectedLabel) {
        SharedPreferences p = c.getSharedPreferences("ramadan_adzan", Context.MODE_PRIVATE);
        String zone = p.getString("zone", "");
        if (!PrayerSchedule.supportedZones.contains(zone)) return false;
        try {
            LocalDate date = LocalDate.parse(expectedDate);
            String prayerId = null;
            // Reverse lookup from display label to prayer id. If several ids share a label, the
            // last one iterated wins, and no match leaves prayerId null.
            for (Map.Entry<String, String> entry : PrayerAlarms.prayerLabels.entrySet()) {
                if (entry.getValue().equals(expectedLabel)) prayerId = entry.getKey();
            }
            // Cached month is stored under "cache_yyyy-MM".
            JSONObject cached = PrayerSchedule.findSchedule(
                    p.getString("cache_" + date.toString().substring(0, 7), null), date, p.getString("city_id", ""));
            // Both a schedule row and a resolved prayer id are required before the stored time is
            // read.
            if (cached == null || prayerId == null) return false;
            LocalTime time = LocalTime.parse(cached.getString(prayerId));
            // The cached wall-clock time is interpreted in the stored zone. For example, 18:05 in
            // a UTC+7 zone becomes 11:05 UTC on that date, expressed in milliseconds.
            long cachedAt = ZonedDateTime.of(date, time, ZoneId.of(zone))
                    .toInstant().toEpochMilli();
            return cachedAt == expectedAt;
        } catch (Exception ignored) {
            // Any exception, such as a missing JSON key or a malformed date string, counts as a
            // mismatch rather than propagating.
            return false;
        }
    }

    @Override public final void onReceive(Context context, Intent intent) {
        final Context app = context.getApplicationContext();
        // A null intent and devices below API 26 are both ignored; startForegroundService, used
        // further down, needs API 26.
        if (intent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        // The shared lock serializes this method with SystemReceiver, so reads and writes of the
        // generation and alarm keys cannot interleave.
        synchronized (AdhanUtils.lock) {
            boolean testAlarm = "com.brisanex.ruangramadan.TEST_ALARM".equals(intent.getAction());
            if (!testAlarm && !"com.brisanex.ruangramadan.PRAYER_ALARM".equals(intent.getAction())) return;
            String kind = intent.getStringExtra("kind");
            // The kind extra must agree with the action: the test action requires "test" and the
            // prayer action requires "prayer".
            if (!(testAlarm ? "test".equals(kind) : "prayer".equals(kind))) return;
            SharedPreferences prefs = AdhanUtils.getAdhanPrefs(app);
            if (!prefs.getBoolean("enabled", false)) return;
            // When the adhan is not ready, any running adhan is stopped with the blocking reason
            // logged, and the alarm is skipped.
            if (!AdhanUtils.isAdhanReady(app)) {
                AdhanUtils.stopAdhan(app, "alarm dilewati: " + AdhanUtils.getBlockingReason(app));
                return;
            }
            // The defaults differ (-1 here, 0 and -2 for the stored keys), so a missing extra
            // never equals a missing stored value.
            int generation = intent.getIntExtra("generation", -1);
            long expectedAt = intent.getLongExtra("expected_at", 0);
            long now = System.currentTimeMillis();
            String activeKey = testAlarm ? "test_generation" : "next_generation";
            String atKey = testAlarm ? "test_at" : "next_at";
            // The alarm must belong to the current generation, be the active one for its kind, and
            // carry exactly the stored fire time. Anything else is a superseded alarm and is
            // dropped silently.
            if (generation != prefs.getInt("generation", 0)
                    || generation != prefs.getInt(activeKey, -2)
                    || expectedAt <= 0
                    || expectedAt != prefs.getLong(atKey, 0)) return;
            // The accepted window runs from 2000 ms before to 90000 ms after expectedAt, so a
            // delivery 1500 ms early still plays.
            if (now < expectedAt - 2000) return; // ignore alarms delivered too early
            // Beyond 90 s late, the pending entries are committed as cleared so this alarm cannot
            // fire again, no adhan plays, and prayer alarms schedule the next one.
            if (now > expectedAt + 90000) {
                SharedPreferences.Editor stale = prefs.edit();
                if (testAlarm) stale.remove("test_at").remove("test_generation");
                else PrayerAlarms.clearNextEntries(stale);
                stale.commit();
                AdhanUtils.appendLog(app, "alarm terlambat lebih dari 90 detik; tanpa adzan susulan");
                if (!testAlarm) PrayerAlarms.scheduleNext(app);
                return;
            }
            // Test alarms use a fixed label and no date. Prayer label and date come from the
            // entries written when the next alarm was scheduled.
            String label = testAlarm ? "Uji" : prefs.getString("next_label", "");
            String nextDate = testAlarm ? "" : prefs.getString("next_date", "");
            // If the stored next alarm disagrees with the cached schedule, its entries are cleared
            // and scheduleNext recomputes from the cache.
            if (!testAlarm && !matchesPrayerCache(app, expectedAt, nextDate, label)) {
                SharedPreferences.Editor badCache = PrayerAlarms.clearNextEntries(prefs.edit());
                badCache.commit();
                AdhanUtils.appendLog(app, "alarm ditolak: waktu tidak cocok dengan cache salat");
                PrayerAlarms.scheduleNext(app);
                return;
            }
            // The token joins kind, fire time and generation, for example
            // "prayer:1700000000000:5". If it equals last_fired_token, this exact event already
            // fired, so a duplicate delivery returns here.
            String identity = kind + ":" + expectedAt + ":" + generation;
            if (identity.equals(prefs.getString("last_fired_token", ""))) return;
            // The fired markers, the playback token and the clearing of the pending entries are
            // written together in one commit.
            SharedPreferences.Editor pending = prefs.edit()
                    .putLong("last_fired", expectedAt)
                    .putString("last_fired_token", identity)
                    .putString("playback_token", identity);
            if (testAlarm) pending.remove("test_at").remove("test_generation");
            else PrayerAlarms.clearNextEntries(pending);
            if (!pending.commit()) return; // never play the adhan if replay prevention was not durable
            if (!testAlarm) PrayerAlarms.scheduleNext(app); // before the foreground service is started
            try {
                // The service receives the same identity that was just stored as playback_token,
                // along with the generation, fire time and label.
                app.startForegroundService(new Intent(app, AdhanService.class)
                        .setAction("PLAY")
                        .putExtra("generation", generation)
                        .putExtra("expected_at", expectedAt)
                        .putExtra("event_token", identity)
                        .putExtra("label", label));
                AdhanUtils.appendLog(app, "alarm " + label + " dipicu · selisih "
                        + (now - expectedAt) + " ms");
            } catch (Exception ex) {
                // On failure only playback_token is removed. last_fired_token stays set, so a
                // redelivery of this event is still rejected as a duplicate.
                prefs.edit().remove("playback_token").commit();
                AdhanUtils.appendLog(app, "layanan tidak dapat dimulai: "
                        + ex.getClass().getSimpleName());
            }
        }
    }
}
