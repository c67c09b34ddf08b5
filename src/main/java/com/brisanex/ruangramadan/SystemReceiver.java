/*
 * Re-arms prayer alarms after boot, package replacement, clock or time zone changes and exact
 * alarm permission changes. Under the shared lock it stops the adhan when not ready and defers
 * while the user is locked. For an enabled user it then bumps the generation, clears the old
 * schedule and running service, and schedules the next prayer.
 */
package com.brisanex.ruangramadan;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;

import app.prayer.PrayerAlarms;
import app.prayer.AdhanUtils;

public final class SystemReceiver extends BroadcastReceiver {
    @Override public final void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        String action = intent.getAction();
        boolean supported = Intent.ACTION_BOOT_COMPLETED.equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)
                || Intent.ACTION_TIME_CHANGED.equals(action)
                || Intent.ACTION_TIMEZONE_CHANGED.equals(action)
                || AlarmManager.ACTION_SCHEDULE_EXACT_ALARM_PERMISSION_STATE_CHANGED.equals(action);
        if (!supported) return;
        Context app = context.getApplicationContext();
        synchronized (AdhanUtils.lock) {
            if (!AdhanUtils.isAdhanReady(app)) {
                AdhanUtils.stopAdhan(app, "alarm dibatalkan: " + AdhanUtils.getBlockingReason(app));
                return;
            }
            // A boot can be delivered before the first unlock; defer scheduling
            // until Android reports that user storage is available.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    && !((UserManager) app.getSystemService(Context.USER_SERVICE))
                        .isUserUnlocked()) {
                AdhanUtils.appendLog(app, "boot sebelum unlock; penjadwalan ditunda");
                return;
            }
            SharedPreferences prefs = AdhanUtils.getAdhanPrefs(app);
            if (!prefs.getBoolean("enabled", false)) return;
            // Advance the generation first so older alarms and service
            // instructions no longer match.
            int generation = prefs.getInt("generation", 0) + 1;
            prefs.edit().putInt("generation", generation)
                    .remove("playback_token").apply();
            // The old alarms and any playing adhan are removed only after the new generation is
            // written.
            PrayerAlarms.clearSchedule(app);
            app.stopService(new Intent(app, AdhanService.class));
            // A false result means no valid prayer time could be scheduled, and that is logged
            // with the triggering action.
            if (!PrayerAlarms.scheduleNext(app)) AdhanUtils.appendLog(app,
                    "tidak ada jadwal salat valid setelah " + action);
        }
    }
}
