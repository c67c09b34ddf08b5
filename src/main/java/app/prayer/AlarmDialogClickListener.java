/*
 * Handles button and list-item clicks from the settings screen's alert dialogs, and the kind fixed
 * at construction picks the action. Kind 0 asks for coarse location, 1 schedules a one-minute test
 * alarm, 2 turns the alarm switch back off, 3 continues enabling the alarm through the
 * notification and exact-alarm permission steps, 4 opens the Ramadan page for a picked city
 * suggestion, and any other kind opens notification settings. Every branch works through the
 * activity passed in, reading or writing its fields and its shared preferences.
 */
package app.prayer;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import com.brisanex.ruangramadan.AdzanSettingsActivity;

public final class AlarmDialogClickListener implements DialogInterface.OnClickListener {
    public final AdzanSettingsActivity activity;
    /**
     * Values 0 to 4 have their own branches. Any other value, such as the 5 used by the Settings
     * dialog below, falls to the default branch.
     */
    public final int kind;

    public AlarmDialogClickListener(AdzanSettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                // The result comes back to the activity's permission callback under request code
                // 703.
                this.activity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 703);
                break;
            case 1: {
                AdzanSettingsActivity adzanSettingsActivity = this.activity;
                // Set only after the alarm call returns without throwing. It decides which status
                // the screen shows after the lock is released.
                boolean scheduled = false;
                // The checks and the test_at write run under AdhanUtils.lock, so they cannot interleave
                // with other code holding that lock.
                synchronized (AdhanUtils.lock) {
                    SharedPreferences preferences = AdhanUtils.getAdhanPrefs(adzanSettingsActivity.getApplicationContext());
                    long now = System.currentTimeMillis();
                    // Epoch milliseconds of the next stored alarm time. When the key is absent, 0
                    // makes the nextAt > now check fail, so the test is refused.
                    long nextAt = preferences.getLong("next_at", 0L);
                    // The current generation is stored with the test and built into the pending
                    // intent, tying the test alarm to the schedule generation in force when it was
                    // set.
                    int generation = preferences.getInt("generation", 0);
                    // Every precondition must hold: alarms enabled, adhan ready, a next prayer
                    // found, the stored next time still ahead, and no test pending (test_at not
                    // after now). If any fails, nothing is logged and the refusal text is shown
                    // below.
                    if (preferences.getBoolean("enabled", false) && AdhanUtils.isAdhanReady(adzanSettingsActivity)
                            && PrayerAlarms.findNextPrayer(adzanSettingsActivity, now) != null && nextAt > now
                            && preferences.getLong("test_at", 0L) <= now) {
                        // A test is refused within 10 minutes of the next prayer or of the last alarm.
                        if (nextAt - now <= 600000L) {
                            // Example: now = 12:00:00 and nextAt = 12:09:00 give 540000 ms, which
                            // is not above 600000 ms, so the test is refused.
                            AdhanUtils.appendLog(adzanSettingsActivity, "uji ditolak: waktu salat kurang dari 10 menit");
                        } else if (preferences.getLong("last_fired", 0L) > 0L
                                && now - preferences.getLong("last_fired", 0L) < 600000L) {
                            // Reached when an alarm fired less than 600000 ms ago. A last_fired of
                            // 0 is treated as never fired and skips this refusal.
                            AdhanUtils.appendLog(adzanSettingsActivity, "uji ditolak: alarm sebelumnya belum lewat 10 menit");
                        } else {
                            // The test fires 60000 ms after the click. Because nextAt is more than
                            // 600000 ms away, this stays more than 540000 ms before the next
                            // prayer alarm.
                            long testAt = now + 60000L;
                            // The keys are committed synchronously before scheduling. A failed
                            // write schedules nothing and leaves scheduled false.
                            if (preferences.edit().putLong("test_at", testAt).putInt("test_generation", generation).commit()) {
                                try {
                                    // RTC_WAKEUP with setExactAndAllowWhileIdle fires at the
                                    // wall-clock time even while the device idles. The pending
                                    // intent is built from the generation and testAt.
                                    adzanSettingsActivity.getSystemService(AlarmManager.class)
                                            .setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, testAt, PrayerAlarms.alarmPendingIntent(adzanSettingsActivity, true, generation, testAt));
                                    AdhanUtils.appendLog(adzanSettingsActivity, "uji dijadwalkan +60 detik");
                                    scheduled = true;
                                } catch (RuntimeException e) {
                                    // Rolls back the stored test. Otherwise a future test_at would
                                    // make the test_at <= now check refuse the next attempt.
                                    preferences.edit().remove("test_at").remove("test_generation").commit();
                                    AdhanUtils.appendLog(adzanSettingsActivity, "gagal uji: ".concat(e.getClass().getSimpleName()));
                                }
                            }
                        }
                    }
                }
                if (scheduled) {
                    adzanSettingsActivity.refreshStatus();
                } else {
                    adzanSettingsActivity.statusView.setText("Uji ditolak: alarm terlalu dekat atau cache/izin tidak valid.");
                }
                break;
            }
            case 2:
                this.activity.setAlarmSwitch(false);
                break;
            case 3: {
                AdzanSettingsActivity adzanSettingsActivity = this.activity;
                // Marked pending before the checks. Each path that gives up clears it again, while
                // the ensureAlarmPermission and permission-request paths return with it still set.
                adzanSettingsActivity.enablePending = true;
                // Both the verified bridge and a valid cache are required; otherwise control falls
                // to the reset at the end.
                if (AdhanUtils.isBridgeVerified(adzanSettingsActivity) && PrayerSchedule.hasValidCache(adzanSettingsActivity)) {
                    // Below API 33 there is no runtime notification permission, so that case
                    // passes straight to the exact-alarm step.
                    if (Build.VERSION.SDK_INT < 33
                            || adzanSettingsActivity.checkSelfPermission("android.permission.POST_NOTIFICATIONS") == PackageManager.PERMISSION_GRANTED) {
                        adzanSettingsActivity.ensureAlarmPermission();
                        return;
                    }
                    // The runtime notification request is made only once; afterwards Settings is offered.
                    if (adzanSettingsActivity.getSharedPreferences("ramadan_adzan", Context.MODE_PRIVATE)
                            .getBoolean("notification_request_attempted_v1", false)) {
                        adzanSettingsActivity.enablePending = false;
                        adzanSettingsActivity.setAlarmSwitch(false);
                        // The positive button reuses this class with kind 5, which lands in the
                        // default branch and opens notification settings.
                        new AlertDialog.Builder(adzanSettingsActivity).setTitle("Notifikasi belum diizinkan")
                                .setMessage("Permintaan sebelumnya tidak diulang. Izinkan lewat Settings, lalu kembali dan aktifkan alarm lagi.")
                                .setNegativeButton("Nanti", null).setPositiveButton("Buka Settings", new AlarmDialogClickListener(adzanSettingsActivity, 5))
                                .show();
                        return;
                    }
                    // The attempt flag is committed before requesting, so the request is not
                    // repeated. If the commit fails, no request is made and the switch is reset
                    // below.
                    if (adzanSettingsActivity.getSharedPreferences("ramadan_adzan", Context.MODE_PRIVATE).edit()
                            .putBoolean("notification_request_attempted_v1", true).commit()) {
                        // Request code 701 identifies this request in the activity's permission
                        // result.
                        adzanSettingsActivity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 701);
                        return;
                    }
                }
                // Reached when the bridge or cache check fails or the flag commit fails.
                adzanSettingsActivity.enablePending = false;
                adzanSettingsActivity.setAlarmSwitch(false);
                break;
            }
            case 4: {
                AdzanSettingsActivity adzanSettingsActivity = this.activity;
                // The entry after the suggestions opens the page without a city.
                if (which == adzanSettingsActivity.cities.size()) {
                    adzanSettingsActivity.openRamadanPage(null);
                } else {
                    // which indexes cities in the order SettingsClickListener built the items, so
                    // index 0 is the first suggestion.
                    adzanSettingsActivity.openRamadanPage(adzanSettingsActivity.cities.get(which).cityId);
                }
                break;
            }
            default:
                // Reached for kind 5 and any other value without its own case.
                this.activity.openNotificationSettings();
                break;
        }
    }
}
