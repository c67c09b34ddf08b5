/*
 * Checks the adzan alarm chain end to end under Robolectric. Each test starts from the ready state
 * built in readyCity and arms the next prayer through enable or the settings switch. It then uses
 * fire to move the clock onto the armed alarm and deliver its PendingIntent. Started services are
 * read from the application's queue, and where playback matters AdhanService is built from that
 * PLAY intent. Preference keys such as next_at, next_label, generation and the playback tokens are
 * the shared state the assertions compare against the shadow alarm manager.
 */
package com.brisanex.ruangramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.SystemClock;

import app.prayer.AdhanUtils;
import app.prayer.PrayerAlarms;
import app.prayer.PrayerSchedule;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystem;

/** Turning the alarm on, the test alarm, an alarm firing, playback and system events. */
@RunWith(RobolectricTestRunner.class)
public class AdzanAlarmTest {
    /**
     * Time zone used both to place the fixed clock and to format alarm times as local HH:mm.
     */
    static final ZoneId JAKARTA_ZONE = ZoneId.of("Asia/Jakarta");
    private Application app;
    private SharedPreferences prefs;

    /** Today's Jakarta date at 13:00, between Dzuhur and Ashar, with a proven city and a synced cache. */
    @Before
    public void readyCity() throws Exception {
        // Uses today's date rather than a fixed one, so the months syncCache stores cover it.
        SystemClock.setCurrentTimeMillis(ZonedDateTime.of(LocalDate.now(JAKARTA_ZONE), LocalTime.of(13, 0), JAKARTA_ZONE)
                .toInstant().toEpochMilli());
        ScheduleSyncTest.startStub();
        app = RuntimeEnvironment.getApplication();
        prefs = AdhanUtils.getAdhanPrefs(app);
        // Notification permission, exact-alarm scheduling and a non-zero alarm volume of 5 are the
        // preconditions the alarm and playback paths check.
        // zeroAlarmVolumeOrDoNotDisturbKeepTheServiceSilent later lowers the volume on purpose.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // Every media source reports a 300 ms duration and no preparation delay, so the service's
        // player can prepare without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Records Jakarta as the proven city before syncCache runs, since the cache is built for
        // that city.
        AdhanUtils.recordBridgeState(app, "ready", RamadanPageTest.JAKARTA, "KOTA JAKARTA");
        PrayerSchedule.syncCache(app);
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    /** The HH:mm the cache gives for a label on a date. */
    private String cachedTime(String date, String label) throws Exception {
        // Maps a display label to its cache key by position: the label's index in prayersId
        // selects the name at the same index in prayerNames. A label not in prayersId gives index
        // -1 and an ArrayIndexOutOfBoundsException.
        String key = PrayerSchedule.prayerNames[java.util.Arrays.asList(PrayerSchedule.prayersId).indexOf(label)];
        // The cache key uses the first seven characters of the yyyy-MM-dd date, the year and
        // month, so each month is read from its own cache_yyyy-MM entry.
        return PrayerSchedule.findSchedule(prefs.getString("cache_" + date.substring(0, 7), null), LocalDate.parse(date),
                RamadanPageTest.JAKARTA).getString(key);
    }

    private static String hhmm(long millis) {
        return Instant.ofEpochMilli(millis).atZone(JAKARTA_ZONE).format(DateTimeFormatter.ofPattern("HH:mm"));
    }

    private void enable() {
        // commit, unlike apply, writes enabled synchronously, so scheduleNext sees it at once.
        prefs.edit().putBoolean("enabled", true).commit();
        assertTrue(PrayerAlarms.scheduleNext(app));
    }

    /** Moves the clock to the armed alarm (plus lateMs) and lets the alarm manager send its intent. */
    private ShadowAlarmManager.ScheduledAlarm fire(long lateMs) throws Exception {
        // peek leaves the alarm registered, so after delivery the caller can compare it with
        // whatever is armed next.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        // lateMs shifts delivery relative to the trigger time; a negative value delivers early, as
        // the -5000 call below does.
        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime + lateMs);
        alarm.operation.send();
        // Runs the receiver and anything it posts before the caller inspects services or
        // preferences.
        ShadowLooper.idleMainLooper();
        return alarm;
    }

    private Intent startedService() {
        // Removes and returns the oldest started service intent, or null when none was started.
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void switchOnArmsTheNextCachedPrayer() throws Exception {
        AdzanSettingsActivity screen = AdzanSettingsTest.open();
        screen.alarmSwitch.performClick();
        ShadowLooper.idleMainLooper();
        // Confirms the dialog the switch opens; the switch ends up checked only after this
        // positive answer.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(prefs.getBoolean("enabled", false));
        assertTrue(screen.alarmSwitch.isChecked());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(prefs.getLong("next_at", 0), alarm.triggerAtTime);
        assertEquals("Ashar", prefs.getString("next_label", ""));
        // The armed trigger time, shown in Jakarta local time, must equal the cached Ashar time
        // for the stored next_date.
        assertEquals(cachedTime(prefs.getString("next_date", ""), "Ashar"), hhmm(alarm.triggerAtTime));
    }

    @Test
    public void testAudioIsArmedOneMinuteAhead() {
        enable();
        AdzanSettingsActivity screen = AdzanSettingsTest.open();
        AdzanSettingsTest.click(screen, "Uji audio +60 detik");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        long testAt = prefs.getLong("test_at", 0);
        // Allows one second of slack between the clock read here and the one the screen used.
        assertEquals(ShadowSystem.currentTimeMillis() + 60_000, testAt, 1000);
        boolean armed = false;
        // Scans every scheduled alarm, because enable() has already armed the next prayer and the
        // test alarm need not be the next one.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) armed |= alarm.triggerAtTime == testAt;
        assertTrue(armed);
    }

    @Test
    public void firedAlarmStartsPlaybackAndArmsTheFollowingPrayer() throws Exception {
        enable();
        // Delivered 500 ms late and still accepted: the receiver starts playback for Ashar and
        // arms Maghrib.
        ShadowAlarmManager.ScheduledAlarm fired = fire(500);
        Intent play = startedService();
        assertEquals("PLAY", play.getAction());
        assertEquals(AdhanService.class.getName(), play.getComponent().getClassName());
        assertEquals("Ashar", play.getStringExtra("label"));
        assertEquals("Maghrib", prefs.getString("next_label", ""));
        assertTrue(alarms().peekNextScheduledAlarm().triggerAtTime > fired.triggerAtTime);
    }

    @Test
    public void servicePlaysTheAdzanAndStopStopsIt() throws Exception {
        enable();
        fire(0);
        Intent play = startedService();
        // startCommand(0, 1) passes no flags and start id 1; the later commands use ids 2 and 3.
        ServiceController<AdhanService> controller = Robolectric.buildService(AdhanService.class, play).create().startCommand(0, 1);
        AdhanService service = controller.get();
        ShadowLooper.idleMainLooper();
        assertTrue(service.player.isPlaying());
        // Sends the same PLAY intent again to the running service.
        controller.withIntent(play).startCommand(0, 2);
        assertFalse("a repeated PLAY stops nothing", shadowOf(service).isStoppedBySelf());
        assertTrue(service.player.isPlaying());
        assertTrue(service.wakeLock.isHeld());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Adzan · Ashar", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hentikan", notification.actions[0].title.toString());
        assertNotNull(prefs.getString("playing_token", null));
        // Delivers the intent saved in the notification's first action, the same one a tap on that
        // action sends.
        controller.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 3);
        assertNull(service.player);
        assertFalse(service.wakeLock.isHeld());
        assertNull(prefs.getString("playing_token", null));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootRearmsTheNextPrayerUnderANewGeneration() {
        enable();
        int generation = prefs.getInt("generation", 0);
        // getNextScheduledAlarm removes the current alarm from the shadow's list, so the peek
        // after the boot broadcast can only find an alarm armed by boot handling.
        alarms().getNextScheduledAlarm();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        // Boot raises the generation by one, and the new alarm carries that value in
        // next_generation.
        assertEquals(generation + 1, prefs.getInt("generation", 0));
        assertEquals(generation + 1, prefs.getInt("next_generation", 0));
        assertEquals(prefs.getLong("next_at", 0), alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void alarmsOutsideTheirWindowGenerationOrTokenDoNotPlay() throws Exception {
        enable();
        // Delivered five seconds before its trigger time, the alarm is rejected and no service
        // starts.
        fire(-5000);
        assertNull("too early", startedService());
        ShadowAlarmManager.ScheduledAlarm ashar = fire(0);
        Intent play = startedService();
        assertNotNull(play);
        // A second delivery of the same PendingIntent after a successful one starts nothing.
        ashar.operation.send();
        ShadowLooper.idleMainLooper();
        assertNull("delivered twice", startedService());
        // Playing and stopping once with this PLAY intent uses up its token. A second service
        // built from the same intent then has no player and stops itself.
        Robolectric.buildService(AdhanService.class, play).create().startCommand(0, 1).get().stopWithReason("selesai");
        AdhanService again = Robolectric.buildService(AdhanService.class, play).create().startCommand(0, 1).get();
        assertNull("a used token", again.player);
        assertTrue(shadowOf(again).isStoppedBySelf());

        assertEquals("Maghrib", prefs.getString("next_label", ""));
        // 91 seconds late falls outside the 90-second window. Nothing plays, but the chain still
        // moves on to Isya.
        fire(91_000);
        assertNull("more than 90 s late", startedService());
        assertEquals("Isya", prefs.getString("next_label", ""));
        // Raising the stored generation makes the armed alarm one generation old, so its delivery
        // is ignored.
        prefs.edit().putInt("generation", prefs.getInt("generation", 0) + 1).commit();
        fire(0);
        assertNull("old generation", startedService());
    }

    @Test
    public void zeroAlarmVolumeOrDoNotDisturbKeepTheServiceSilent() throws Exception {
        enable();
        fire(0);
        Intent play = startedService();
        String token = prefs.getString("playback_token", "");
        // With alarm volume 0 the service writes a log line and creates no player.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        AdhanService silent = Robolectric.buildService(AdhanService.class, play).create().startCommand(0, 1).get();
        assertNull(silent.player);
        assertTrue(prefs.getString("log", "").contains("volume alarm nol; tidak memutar"));
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        // INTERRUPTION_FILTER_NONE is the Do Not Disturb mode that blocks all interruptions.
        app.getSystemService(NotificationManager.class).setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_NONE);
        // Puts back the token value read before the silent start. The second start then differs
        // from the first only in volume and the interruption filter.
        prefs.edit().putString("playback_token", token).commit();
        AdhanService blocked = Robolectric.buildService(AdhanService.class, play).create().startCommand(0, 1).get();
        assertNull(blocked.player);
        assertTrue(prefs.getString("log", "").contains("Jangan Ganggu memblokir semua interupsi"));
    }

    @Test
    public void switchIsRefusedWithoutAValidCacheOrPermission() {
        AdzanSettingsActivity screen = AdzanSettingsTest.open();
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        screen.alarmSwitch.performClick();
        ShadowLooper.idleMainLooper();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // 701 is the request code the screen uses for the notification permission.
        assertEquals(701, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(701, new String[] {Manifest.permission.POST_NOTIFICATIONS},
                new int[] {android.content.pm.PackageManager.PERMISSION_DENIED});
        assertEquals("Status: tetap nonaktif — izin notifikasi ditolak", screen.statusView.getText().toString());
        assertFalse(screen.alarmSwitch.isChecked());
        assertFalse(prefs.getBoolean("enabled", false));

        // 63 days is 63 × 86,400,000 = 5,443,200,000 ms, more than an int holds, hence the long
        // literal 63L. A cache this old blocks activation.
        prefs.edit().putLong("cacheAt", System.currentTimeMillis() - 63L * 24 * 60 * 60 * 1000).commit();
        screen.alarmSwitch.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.statusView.getText().toString().startsWith("Aktivasi diblokir"));
        assertFalse(screen.alarmSwitch.isChecked());
        // After either refusal no alarm may be armed.
        assertNull(alarms().peekNextScheduledAlarm());
    }
}
