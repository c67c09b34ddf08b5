/*
 * Schedules one alarm, for the next prayer, from monthly schedules cached in the adhan
 * preferences, and keeps the next_* preference entries in step with that AlarmManager alarm.
 * scheduleNext and clearSchedule both run under AdhanUtils.lock and write with commit.
 * findNextPrayer scans from today, in the stored zone, for the first prayer time after now. Prayer
 * and test alarms use different actions and request codes, so cancelling one leaves the other in
 * place.
 */
package app.prayer;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.brisanex.ruangramadan.AlarmReceiver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class PrayerAlarms {
    /**
     * A LinkedHashMap keeps insertion order, so iteration follows prayerNames, each mapped to the
     * prayersId entry at the same index.
     */
    public static final LinkedHashMap<String, String> prayerLabels = new LinkedHashMap<>();
    private static final DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");

    static {
        for (int i = 0; i < 5; i++) prayerLabels.put(PrayerSchedule.prayerNames[i], PrayerSchedule.prayersId[i]);
    }

    public static void clearSchedule(Context ctx) {
        // Takes the same lock as scheduleNext, so clearing cannot interleave with a scheduling
        // pass.
        synchronized (AdhanUtils.lock) {
            cancelAlarm(ctx, false);
            cancelAlarm(ctx, true);
            SharedPreferences.Editor e = AdhanUtils.getAdhanPrefs(ctx.getApplicationContext()).edit();
            clearNextEntries(e);
            // commit writes synchronously, so the entries are gone before the lock is released.
            e.remove("test_at").remove("test_generation").commit();
        }
    }

    public static void cancelAlarm(Context ctx, boolean test) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        // Generation and expected time are zero because extras take no part in PendingIntent
        // matching; the action, target class and request code select the alarm to cancel.
        am.cancel(alarmPendingIntent(ctx, test, 0, 0));
    }

    public static SharedPreferences.Editor clearNextEntries(SharedPreferences.Editor e) {
        return e.remove("next_at").remove("next_label").remove("next_date")
            .remove("next_generation");
    }

    public static CacheRecord findNextPrayer(Context ctx, long nowMillis) {
        SharedPreferences sp = AdhanUtils.getAdhanPrefs(ctx.getApplicationContext());
        HashMap<String, String> cache = new HashMap<>();
        for (Map.Entry<String, ?> entry : sp.getAll().entrySet()) {
            // Keeps only string values whose keys are cache_ plus four digits, a dash and two
            // digits, storing each under the year-month part.
            if (entry.getKey().matches("cache_\\d{4}-\\d{2}") && entry.getValue() instanceof String) {
                cache.put(entry.getKey().substring("cache_".length()), (String) entry.getValue());
            }
        }
        // Missing keys default to empty; an empty or unlisted zone fails the supportedZones check,
        // so null is returned.
        String cityId = sp.getString("city_id", ""), zone = sp.getString("zone", "");
        CacheRecord best = null;
        if (PrayerSchedule.supportedZones.contains(zone)) {
            ZoneId z = ZoneId.of(zone);
            LocalDate date = Instant.ofEpochMilli(nowMillis).atZone(z).toLocalDate();
            // Covers today plus up to 60 more days; the first day with no schedule row ends the
            // scan, so a gap in the cache stops the search instead of skipping ahead.
            for (int offset = 0; offset <= 60; offset++) {
                LocalDate d = date.plusDays(offset);
                // The month key is the first seven characters of the ISO date, the same form as
                // the cache keys built above.
                JSONObject row = PrayerSchedule.findSchedule(cache.get(d.toString().substring(0, 7)), d, cityId);
                if (row == null) break;
                // For example, with now at 12:10 and the row's times 04:30, 11:50, 15:10, 17:40
                // and 19:00, the first two are not later, so the third prayer of that day is
                // chosen.
                for (int i = 0; i < 5; i++) {
                    String hhmm = row.optString(PrayerSchedule.prayerNames[i]);
                    long timestamp = ZonedDateTime.of(d, LocalTime.parse(hhmm), z).toInstant()
                        .toEpochMilli();
                    // Strictly later, so a prayer at exactly nowMillis is skipped. The first later
                    // time in prayerNames order is taken.
                    if (timestamp > nowMillis) {
                        best = new CacheRecord(timestamp, d, hhmm, PrayerSchedule.prayersId[i],
                            PrayerSchedule.prayerNames[i]);
                        break;
                    }
                }
                // Once a prayer is found, no later day is examined.
                if (best != null) break;
            }
        }
        // Null when the zone is unsupported, the cache runs out, or no scanned time is after now.
        return best == null ? null : new CacheRecord(best);
    }

    public static PendingIntent alarmPendingIntent(Context ctx, boolean test, int generation, long expectedAt) {
        // The extras carry kind, generation and the expected fire time for the receiver.
        Intent i = new Intent(ctx, AlarmReceiver.class)
            .setAction(test ? "com.brisanex.ruangramadan.TEST_ALARM" : "com.brisanex.ruangramadan.PRAYER_ALARM")
            .putExtra("kind", test ? "test" : "prayer")
            .putExtra("generation", generation)
            .putExtra("expected_at", expectedAt);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // latest generation and time are delivered.
        return PendingIntent.getBroadcast(ctx, test ? 42 : 41, i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static boolean scheduleNext(Context ctx) {
        synchronized (AdhanUtils.lock) {
            SharedPreferences sp = AdhanUtils.getAdhanPrefs(ctx.getApplicationContext());
            // When disabled or not ready, any pending prayer alarm and the next_* entries are
            // removed together.
            if (!sp.getBoolean("enabled", false) || !AdhanUtils.isAdhanReady(ctx)) {
                cancelAlarm(ctx, false); clearNextEntries(sp.edit()).commit(); return false;
            }
            CacheRecord next = findNextPrayer(ctx, System.currentTimeMillis());
            if (next == null) {
                cancelAlarm(ctx, false); clearNextEntries(sp.edit()).commit();
                AdhanUtils.appendLog(ctx, "tidak ada jadwal berikutnya: cache habis/tidak valid; sinkronkan lagi");
                return false;
            }
            // The same generation goes into next_generation and into the alarm's extras, so both
            // record one value.
            int g = sp.getInt("generation", 0);
            // Preferences are committed before the alarm is set; if the commit fails, no alarm is
            // scheduled and false is returned.
            if (!sp.edit().putLong("next_at", next.timestamp).putString("next_label", next.label)
                .putString("next_date", next.date.toString()).putInt("next_generation", g).commit()) return false;
            try {
                AlarmManager am = ctx.getSystemService(AlarmManager.class);
                // An exact RTC_WAKEUP alarm that may fire while idle; setting it can throw a
                // RuntimeException, for example a SecurityException when exact alarms are not
                // permitted, which the catch below handles.
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next.timestamp,
                    alarmPendingIntent(ctx, false, g, next.timestamp));
                AdhanUtils.appendLog(ctx, "jadwal berikutnya " + next.label + " " + next.date + " "
                    + next.time + " " + sp.getString("zone", ""));
                return true;
            } catch (RuntimeException exception) {
                // The next_* entries committed above are removed again, so they never describe an
                // alarm that was not set.
                cancelAlarm(ctx, false); clearNextEntries(sp.edit()).commit();
                AdhanUtils.appendLog(ctx, "gagal menjadwalkan: " + exception.getClass().getSimpleName());
                return false;
            }
        }
    }
}
