/*
 * Builds the native adhan alarm settings screen in code, with status texts, buttons and an on/off
 * switch in a scroll view, and keeps it in step with the "ramadan_adzan" preferences. Buttons hand
 * off to tagged click listeners and small task objects created with this activity. Schedule sync
 * and location matching run on one background executor, while delayed starts and the location
 * timeout go through the main-thread handler. Turning alarms on is a chain: the notification
 * permission result, then exact-alarm access, then enableAlarm, with enablePending and
 * exactAlarmPending carrying the request across the dialog and the settings screen.
 */
package com.brisanex.ruangramadan;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import app.prayer.PrayerSchedule;
import app.prayer.PrayerAlarms;
import app.prayer.AdhanUtils;
import app.prayer.PlatformCompat;
import app.prayer.PreferenceChangeListener;
import app.prayer.SettingsUiTask;
import app.prayer.LocationConsumer;
import app.prayer.SettingsUpdateTask;
import app.prayer.CacheSyncTask;
import app.prayer.CitySuggestion;
import app.prayer.SettingsClickListener;
import app.prayer.ScrollInsetsPaddingListener;
import app.prayer.AlarmToggleListener;
import app.prayer.NetworkLocationListener;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AdzanSettingsActivity extends Activity {
    /**
     * Kept so onLocationFound and abortLocation can remove this exact delayed task from
     * mainHandler once detection ends.
     */
    public SettingsUiTask locationTimeoutTask;
    public TextView cityStatusView;
    public TextView statusView;
    public TextView cacheView;
    public TextView nextAlarmView;
    public TextView permissionView;
    public TextView diagnosticView;
    public TextView locationHintView;
    public Switch alarmSwitch;
    public Button reconnectButton;
    // Set while the switch is changed from code so the toggle listener ignores it.
    public boolean suppressSwitchListener;
    /**
     * Marks an enable request still waiting on permissions; enableAlarm clears it before doing
     * anything and returns at once when it is false, so a repeated callback cannot enable twice.
     */
    public boolean enablePending;
    /**
     * True only between sending the user to the exact-alarm settings screen and the next onResume,
     * which clears it and then finishes or cancels the pending enable.
     */
    public boolean exactAlarmPending;
    /**
     * Guards onLocationFound: once a fix, abort or onDestroy has cleared it, any later fix is
     * ignored.
     */
    public boolean locating;
    /**
     * Raised for every sync and again in onDestroy, so a generation number captured by an earlier
     * CacheSyncTask no longer equals the current value.
     */
    public int syncCounter;
    /**
     * A single thread runs sync and location matching one at a time, in the order they were
     * submitted; onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Starts as the shared immutable empty list, so reads before it is replaced see zero entries
     * rather than null.
     */
    public List<CitySuggestion> cities = Collections.emptyList();
    public final PreferenceChangeListener preferenceListener = new PreferenceChangeListener(this);
    /** The one pre-API-30 single-update listener; abortLocation and onDestroy remove it. */
    public final NetworkLocationListener networkListener = new NetworkLocationListener(this);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // System bars take the same day or night background as the content so the screen reads as
        // one surface.
        window.setStatusBarColor(backgroundColor());
        window.setNavigationBarColor(backgroundColor());
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // setPadding takes raw pixels, so the margins are not scaled with screen density.
        root.setPadding(18, 16, 18, 22);
        root.setBackgroundColor(backgroundColor());
        ScrollView scrollView = new ScrollView(this);
        // Stretches the column to at least the viewport height even when the content is shorter.
        scrollView.setFillViewport(true);
        scrollView.addView(root);
        setContentView(scrollView);
        // From API 30 the window draws behind the system bars, and the inset listener pads the
        // scroll view so content is not hidden; requestApplyInsets makes the listener run for the
        // current insets straight away.
        if (Build.VERSION.SDK_INT >= 30) {
            PlatformCompat.extendDecorIntoSystemBars(window);
            scrollView.setOnApplyWindowInsetsListener(new ScrollInsetsPaddingListener(scrollView));
            scrollView.requestApplyInsets();
        }
        TextView title = text("Ruang Ramadan · APK WebView native", 25);
        title.setTextColor(Color.rgb(22, 130, 82));
        root.addView(title);
        root.addView(text(
                "Pengaturan alarm native · kota mengikuti pilihan di halaman Ramadan yang dibuka di dalam aplikasi. Saran lokasi hanya dipakai setelah Anda memilihnya; izin atau pilihan kota tidak menyalakan alarm.",
                15
        ));
        cityStatusView = text("Kota terverifikasi: memeriksa…", 17);
        root.addView(cityStatusView);
        statusView = text("Status: belum diaktifkan", 15);
        root.addView(statusView);
        Button detect = button("Deteksi kota otomatis (lokasi perkiraan)");
        root.addView(detect);
        // The integer passed with the activity is all that tells the button listeners apart; the
        // diagnostics button further down gets 0.
        detect.setOnClickListener(new SettingsClickListener(this, 1));
        locationHintView = text("Deteksi sekali saat tombol ditekan. Meminta lokasi perkiraan; pencocokan kota memakai data titik referensi offline di perangkat. Aplikasi tidak menyimpan koordinat atau mengirimkannya ke situs. Saran perlu diperiksa dan dipilih di halaman Ramadan.", 14);
        root.addView(locationHintView);
        reconnectButton = button("Sambung ulang / pilih kota di halaman Ramadan");
        root.addView(reconnectButton);
        reconnectButton.setOnClickListener(new SettingsClickListener(this, 2));
        Button sync = button("Sinkronkan jadwal bulan ini + bulan berikutnya");
        root.addView(sync);
        sync.setOnClickListener(new SettingsClickListener(this, 3));
        cacheView = text("Cache: belum ada", 15);
        root.addView(cacheView);
        nextAlarmView = text("Alarm berikutnya: tidak ada", 15);
        root.addView(nextAlarmView);
        permissionView = text("Izin OS: memeriksa…", 14);
        root.addView(permissionView);
        root.addView(text(
                "Izin notifikasi diminta sekali pada pembukaan pertama (Android 13+). Jika ditolak, buka Pengaturan izin notifikasi di bawah. Izin saja tidak mengaktifkan alarm. Alarm presisi Android 12+ adalah akses khusus lewat Settings, bukan dialog izin biasa.",
                14
        ));
        Button notificationSettings = button("Pengaturan izin notifikasi");
        root.addView(notificationSettings);
        notificationSettings.setOnClickListener(new SettingsClickListener(this, 4));
        Button exactAlarm = button("Pengaturan Alarm & pengingat");
        root.addView(exactAlarm);
        exactAlarm.setOnClickListener(new SettingsClickListener(this, 5));
        alarmSwitch = new Switch(this);
        alarmSwitch.setText("Aktifkan alarm adzan native");
        alarmSwitch.setTextSize(16);
        // Same night-mode colour rule as text(), because the switch is styled by hand rather than
        // through that helper.
        alarmSwitch.setTextColor((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES ? Color.WHITE : Color.rgb(20, 35, 28));
        root.addView(alarmSwitch);
        // Changes made from code go through setAlarmSwitch, which raises suppressSwitchListener so
        // this listener can tell them from user taps.
        alarmSwitch.setOnCheckedChangeListener(new AlarmToggleListener(this));
        Button test = button("Uji audio +60 detik");
        root.addView(test);
        test.setOnClickListener(new SettingsClickListener(this, 6));
        Button stop = button("Hentikan semua & nonaktifkan");
        root.addView(stop);
        stop.setOnClickListener(new SettingsClickListener(this, 7));
        Button copy = button("Salin diagnostik");
        root.addView(copy);
        copy.setOnClickListener(new SettingsClickListener(this, 0));
        root.addView(text(
                "Data titik kota offline: Indonesia Administrative Divisions, open-admin-data (CC BY 4.0; https://creativecommons.org/licenses/by/4.0/). Titik referensi, bukan batas wilayah resmi. Jadwal: MyQuran v3 · Bimas Islam/Kemenag (api.myquran.com/doc). Audio offline: Beautiful adhan — Contributor-Example, CC0 1.0, Wikimedia Commons; adzan umum, bukan versi khusus Subuh. Kota alarm tetap diterima dari halaman HTTPS yang dimuat dalam WebView native; zona/jam hanya dari cache MyQuran native yang divalidasi. Tidak menaikkan volume, melewati DND, mengubah headset, atau mengecualikan baterai. Cache memerlukan sinkronisasi ulang sebelum masa dua bulan berakhir.",
                13
        ));
        diagnosticView = text("Diagnostik lokal:\n", 12);
        diagnosticView.setMovementMethod(new ScrollingMovementMethod());
        root.addView(diagnosticView);
        // Must come after every view is assigned, because refreshStatus writes to the switch,
        // cacheView and diagnosticView.
        refreshStatus();
        // Runs only on a fresh start, and the extra is removed so a later onCreate for the same
        // intent does not repeat it; the 350 ms delayed task sits on mainHandler, so onDestroy
        // cancels it if the screen closes first.
        if (savedInstanceState == null && getIntent().getBooleanExtra("detect_city_on_start", false)) {
            getIntent().removeExtra("detect_city_on_start");
            mainHandler.postDelayed(new SettingsUiTask(this, 0), 350L);
        }
        // Same one-shot pattern for the sync request; startSync applies its own API-level and
        // city-proof checks.
        if (savedInstanceState == null
                && getIntent().getBooleanExtra("sync_after_verified_city_connection", false)) {
            getIntent().removeExtra("sync_after_verified_city_connection");
            startSync();
        }
    }

    public final Button button(String label) {
        Button button = new Button(this);
        button.setText(label);
        button.setTextSize(15);
        return button;
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so preference changes reach the screen only
        // while it is in the foreground.
        getSharedPreferences("ramadan_adzan", MODE_PRIVATE).registerOnSharedPreferenceChangeListener(preferenceListener);
        // Below API 26 the switch is forced off and the method returns before any alarm checks,
        // refreshStatus or pending-permission handling.
        if (Build.VERSION.SDK_INT < 26) {
            setAlarmSwitch(false);
            statusView.setText("Android <26: native adzan dinonaktifkan; halaman Ramadan tetap dapat dibuka.");
            return;
        }
        SharedPreferences p = getSharedPreferences("ramadan_adzan", MODE_PRIVATE);
        // A stored "enabled" flag is cancelled if the city proof, adhan readiness or cache is no
        // longer valid; the reason text comes from getBlockingReason when readiness fails and is
        // otherwise the cache message.
        if (p.getBoolean("enabled", false)
                && (!AdhanUtils.isBridgeVerified(this) || !AdhanUtils.isAdhanReady(this)
                || !PrayerSchedule.hasValidCache(this))) {
            String reason = !AdhanUtils.isAdhanReady(this) ? AdhanUtils.getBlockingReason(this) : "cache jadwal tidak valid/kedaluwarsa";
            AdhanUtils.stopAdhan(this, "alarm dibatalkan: " + reason);
            setAlarmSwitch(false);
        } else if (p.getBoolean("enabled", false)) {
            PrayerAlarms.scheduleNext(this);
        }
        refreshStatus();
        // Returning from the exact-alarm screen: the flag is cleared first so later resumes skip
        // this, and the enable goes ahead only if access is now granted.
        if (exactAlarmPending) {
            exactAlarmPending = false;
            if (enablePending) {
                if (AdhanUtils.hasExactAlarmPermission(this)) enableAlarm();
                else {
                    enablePending = false; setAlarmSwitch(false);
                    statusView.setText("Status: alarm presisi belum diizinkan");
                }
            }
        }
    }

    @Override public final void onPause() {
        getSharedPreferences("ramadan_adzan", MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        super.onPause();
    }

    @Override public final void onDestroy() {
        // Raising syncCounter makes running sync results stale, removing all handler callbacks
        // drops the delayed start and the location timeout, clearing locating discards late fixes,
        // and shutdownNow interrupts background work.
        syncCounter++;
        mainHandler.removeCallbacksAndMessages(null);
        locating = false;
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) manager.removeUpdates(networkListener);
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The first code's result either starts location detection or ends it with a denial
        // message; an empty grantResults from a cancelled dialog counts as a denial.
        if (requestCode == 703) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) detectLocation();
            else abortLocation("Izin lokasi perkiraan ditolak. Tidak ada lokasi diambil; pilih kota secara manual di halaman Ramadan.");
            return;
        }
        // Any other code, or a result that arrives with no enable pending, is ignored.
        if (requestCode != 701 || !enablePending) return;
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            enablePending = false; setAlarmSwitch(false);
            statusView.setText("Status: tetap nonaktif — izin notifikasi ditolak");
            return;
        }
        // Notification access granted, so the chain moves on to the exact-alarm step.
        ensureAlarmPermission();
    }

    /**
     * Rebuilds every status line from a fresh read of the preferences on each call; it returns
     * early when the views are not built yet.
     */
    public final void refreshStatus() {
        if (cityStatusView == null) return;
        SharedPreferences p = getSharedPreferences("ramadan_adzan", MODE_PRIVATE);
        boolean verified = false;
        // The proof is checked only on API 26 and up; below that verified stays false, which keeps
        // the switch disabled.
        if (Build.VERSION.SDK_INT >= 26) verified = AdhanUtils.isBridgeVerified(this);
        // A bridge_last_seen of 0 shows "belum"; any positive value is shown as an ISO-8601 UTC
        // instant.
        String label = "Kota terverifikasi: " + (verified
                ? p.getString("city_name", "(nama tidak tersedia)")
                : "belum ada") + " · zona " + p.getString("zone", "belum tervalidasi") + " · terakhir "
                + (p.getLong("bridge_last_seen", 0L) > 0
                ? Instant.ofEpochMilli(p.getLong("bridge_last_seen", 0L)).toString() : "belum");
        cityStatusView.setText(label);
        // The switch shows on only when the city is verified and "enabled" is stored, and it
        // cannot be toggled at all without a verified city.
        setAlarmSwitch(verified && p.getBoolean("enabled", false));
        alarmSwitch.setEnabled(verified);
        if (!verified) statusView.setText("NONAKTIF — pilih kota di halaman Ramadan untuk menghubungkan bukti kota; alarm tetap nonaktif sampai Anda mengaktifkannya.");
        // Replaces the status only while it still shows one of the two placeholder messages, so a
        // result message from sync or enable survives a refresh.
        if (verified && (statusView.getText().toString().startsWith("NONAKTIF — pilih kota")
                || statusView.getText().toString().equals("Status: belum diaktifkan"))) {
            statusView.setText(PrayerSchedule.hasValidCache(this)
                    ? "Lokasi dan cache siap; alarm tetap sesuai pilihan Anda."
                    : "Lokasi sudah terhubung; sinkronkan jadwal tanpa memilih kota ulang.");
        }

        // Latest cached month, taken from keys like cache_yyyy-MM
        String latest = "belum ada";
        // Both parts of the cache_yyyy-MM key suffix are zero-padded, so plain string comparison
        // orders months by time and the greatest suffix is the latest cached month.
        for (String key : p.getAll().keySet()) {
            if (key.matches("cache_\\d{4}-\\d{2}")) {
                String v = key.substring(6);
                if (latest.equals("belum ada") || v.compareTo(latest) > 0) latest = v;
            }
        }
        cacheView.setText("Cache: " + latest + " · "
                + (PrayerSchedule.hasValidCache(this) ? "segar" : "kedaluwarsa/tidak lengkap"));
        // Only a future next_at is shown. An unknown or malformed stored zone id makes ZoneId.of
        // throw, which leaves "waktu invalid" with the label still appended.
        long next = p.getLong("next_at", 0L);
        String nextText = "tidak ada";
        if (next > System.currentTimeMillis()) {
            String when = "waktu invalid";
            try {
                when = Instant.ofEpochMilli(next).atZone(ZoneId.of(p.getString("zone", "Asia/Jakarta")))
                        .format(DateTimeFormatter.ofPattern("dd MMM yyyy HH:mm VV", new Locale("id", "ID")));
            } catch (Exception error) {
                // Stored zone could not be used; keep the fallback text.
            }
            nextText = when + " · " + p.getString("next_label", "");
        }
        nextAlarmView.setText("Alarm berikutnya: " + nextText);
        // Each platform check is short-circuited below API 26, so those AdhanUtils calls never run
        // there.
        permissionView.setText("Izin Android saja: siap=" + (Build.VERSION.SDK_INT >= 26 && AdhanUtils.canScheduleAdhan(this))
                + " · notifikasi=" + (Build.VERSION.SDK_INT >= 26 && AdhanUtils.areNotificationsAllowed(this))
                + " · exact=" + (Build.VERSION.SDK_INT >= 26 && AdhanUtils.hasExactAlarmPermission(this))
                + "\nKota=" + verified
                + " · cache=" + PrayerSchedule.hasValidCache(this)
                + " · alarm=" + (Build.VERSION.SDK_INT >= 26 && AdhanUtils.isAdhanReady(this))
                + " · enabled=" + p.getBoolean("enabled", false));
        // Copies the text of the views set above, so it must stay the last step of the refresh.
        diagnosticView.setText("APK: 1.3.7 (18)\nShell: Android WebView · geolokasi browser nonaktif\nTahap: " + p.getString("bridge_stage", "belum dimulai") + "\n"
                + cityStatusView.getText() + "\n" + permissionView.getText() + "\n" + cacheView.getText() + "\n"
                + nextAlarmView.getText() + "\nStatus bridge: "
                + p.getString("bridge_status", "belum ada")
                + "\nCacheAt: " + p.getLong("cacheAt", 0L)
                + "\nGeneration: " + p.getInt("generation", 0)
                + "\nLog riwayat (termasuk pesan versi lama):\n" + p.getString("log", ""));
    }


    public final int backgroundColor() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES ? Color.rgb(18, 24, 22) : Color.rgb(247, 250, 247);
    }

    /**
     * The city id is added only when one is given; any failure to start the page is shown in
     * statusView instead of crashing.
     */
    public final void openRamadanPage(String city) {
        try {
            Intent intent = new Intent(this, RamadanLauncherActivity.class)
                    .putExtra("connect_city_after_web_ready", true);
            if (city != null) intent.putExtra("preselect_city_id_from_native_suggestion", city);
            startActivity(intent);
        } catch (Exception error) {
            statusView.setText("Status: halaman Ramadan native tidak tersedia");
        }
    }

    /**
     * The flag is true only during setChecked, which calls the change listener synchronously when
     * the state changes.
     */
    public final void setAlarmSwitch(boolean checked) {
        suppressSwitchListener = true;
        alarmSwitch.setChecked(checked);
        suppressSwitchListener = false;
    }

    /**
     * VERSION_CODES.O is API 26, the same bound used as a literal elsewhere in this class.
     */
    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public final void startSync() {
        if (!isOreoOrLater()) {
            statusView.setText("Android <26 tidak didukung untuk fitur native; halaman Ramadan tetap dapat dibuka.");
            return;
        }
        if (!AdhanUtils.isBridgeVerified(this)) {
            statusView.setText("Sync diblokir: pilih kota di halaman Ramadan yang terbuka dalam aplikasi.");
            return;
        }
        // Each sync gets a new generation, so the task can be matched against syncCounter later;
        // the status is set before the work is queued.
        final int generation = ++syncCounter;
        statusView.setText("Status: mengunduh dan memvalidasi…");
        executor.execute(new CacheSyncTask(this, generation));
    }

    /**
     * Permission is checked again because this also runs straight after a grant result; a disabled
     * network provider or missing manager stops before any timeout is armed.
     */
    public final void detectLocation() {
        if (checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            locationHintView.setText("Izin lokasi perkiraan belum diberikan.");
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            locationHintView.setText("Lokasi jaringan belum tersedia. Aktifkan Lokasi Android dan coba lagi; koordinat tidak disimpan.");
            return;
        }
        locating = true;
        locationHintView.setText("Mencari satu perkiraan lokasi melalui jaringan…");
        // The timeout task is posted before the request so that a provider that never answers
        // still ends the search; any fix cancels it first.
        locationTimeoutTask = new SettingsUiTask(this, 1);
        mainHandler.postDelayed(locationTimeoutTask, 20_000L);
        try {
            // API 30 and up asks for one fix through PlatformCompat on the main executor. Older
            // versions reuse a last known fix aged from 0 up to 600 000 ms: a five-minute-old fix
            // is used, while a twelve-minute-old fix or one stamped in the future leads to a fresh
            // single update on the main looper.
            if (Build.VERSION.SDK_INT >= 30) {
                PlatformCompat.requestNetworkLocation(manager, getMainExecutor(), new LocationConsumer(this));
            } else {
                // Reuse a last known fix younger than ten minutes
                Location last = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (last != null && System.currentTimeMillis() - last.getTime() >= 0
                        && System.currentTimeMillis() - last.getTime() < 600_000L) onLocationFound(last);
                else manager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER,
                        networkListener, Looper.getMainLooper());
            }
        } catch (SecurityException error) {
            abortLocation("Android tidak memberikan lokasi perkiraan. Anda tetap dapat memilih kota di halaman Ramadan.");
        } catch (RuntimeException error) {
            abortLocation("Lokasi perkiraan tidak tersedia. Pilih kota secara manual di halaman Ramadan.");
        }
    }

    /**
     * The first delivery wins: clearing locating makes any later fix, timeout or abort a no-op
     * here, and a null fix ends detection with a message instead of being queued.
     */
    public final void onLocationFound(Location location) {
        if (!locating || isFinishing() || isDestroyed()) return;
        locating = false;
        if (locationTimeoutTask != null) mainHandler.removeCallbacks(locationTimeoutTask);
        if (location == null) {
            abortLocation("Lokasi perkiraan belum tersedia. Coba lagi atau pilih kota di halaman Ramadan.");
            return;
        }
        // City matching runs on the executor, off the main thread.
        executor.execute(new SettingsUpdateTask(this, location, 0));
    }

    /**
     * Harmless to call when nothing is pending: removing an unposted task does nothing, and the
     * null check covers calls before the hint view exists.
     */
    public final void abortLocation(String message) {
        if (locationTimeoutTask != null) mainHandler.removeCallbacks(locationTimeoutTask);
        locating = false;
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (manager != null) manager.removeUpdates(networkListener);
        if (locationHintView != null) locationHintView.setText(message);
    }

    /**
     * Every condition is checked again because permissions, proof or cache may have changed while
     * the user was in system settings.
     */
    public final void enableAlarm() {
        if (!enablePending) return;
        enablePending = false;
        if (!isOreoOrLater() || !AdhanUtils.isBridgeVerified(this)
                || !PrayerSchedule.hasValidCache(this) || !AdhanUtils.isAdhanReady(this)) {
            setAlarmSwitch(false);
            statusView.setText("Status: OS=" + AdhanUtils.canScheduleAdhan(this)
                    + ", proof=" + AdhanUtils.isBridgeVerified(this)
                    + ", cache=" + PrayerSchedule.hasValidCache(this)
                    + "; tetap nonaktif");
            return;
        }
        // "enabled" is written with commit under AdhanUtils.lock before scheduling, so
        // scheduleNext already sees the stored flag.
        synchronized (AdhanUtils.lock) {
            getSharedPreferences("ramadan_adzan", MODE_PRIVATE).edit()
                    .putBoolean("enabled", true).commit();
        }
        // If scheduling fails, the stored opt-in is undone through stopAdhan and the switch goes
        // back off.
        if (!PrayerAlarms.scheduleNext(this)) {
            AdhanUtils.stopAdhan(this, "gagal menjadwalkan alarm berikutnya");
            setAlarmSwitch(false);
            statusView.setText("Status: gagal menjadwalkan; tetap nonaktif");
            return;
        }
        AdhanUtils.appendLog(this, "opt-in alarm berhasil");
        refreshStatus();
    }

    /**
     * Below API 31, or with access already granted, the chain finishes at once; otherwise the flag
     * is set before the settings screen opens and both flags are cleared if it cannot be opened.
     */
    public final void ensureAlarmPermission() {
        if (Build.VERSION.SDK_INT < 31 || AdhanUtils.hasExactAlarmPermission(this)) {
            enableAlarm();
            return;
        }
        // Finished in onResume after returning from the exact alarm settings screen
        exactAlarmPending = true;
        if (!requestExactAlarmPermission()) {
            exactAlarmPending = false;
            enablePending = false;
            setAlarmSwitch(false);
        }
    }

    /**
     * Returns true only when the exact-alarm settings screen was started; callers treat false as a
     * cancelled request.
     */
    public final boolean requestExactAlarmPermission() {
        if (Build.VERSION.SDK_INT < 31) {
            statusView.setText("Android ini tidak memerlukan akses khusus Alarm & pengingat.");
            return false;
        }
        try {
            startActivity(new Intent(android.provider.Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                    Uri.parse("package:" + getPackageName())));
            return true;
        } catch (ActivityNotFoundException error) {
            statusView.setText("Buka Pengaturan Android > Aplikasi > Akses khusus > Alarm & pengingat > Ruang Ramadan secara manual.");
            return false;
        }
    }

    /**
     * API 26 and up opens the app's notification settings, older versions the app details page;
     * the app details page is also the fallback, and if neither opens the user gets manual
     * directions in statusView.
     */
    public final void openNotificationSettings() {
        Intent i = Build.VERSION.SDK_INT >= 26
                ? new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName())
                : new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName()));
        try {
            startActivity(i);
        } catch (ActivityNotFoundException error) {
            try {
                startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName())));
            } catch (ActivityNotFoundException ignored) {
                statusView.setText("Buka Pengaturan Android > Aplikasi > Ruang Ramadan > Notifikasi secara manual.");
            }
        }
    }

    /**
     * Shared helper for every label: night-mode colour and fixed pixel padding, not scaled with
     * screen density.
     */
    public final TextView text(String value, float size) {
        TextView view = new TextView(this);
        view.setText(value);
        view.setTextSize(size);
        view.setTextColor((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES ? Color.WHITE : Color.rgb(20, 35, 28));
        view.setPadding(12, 10, 12, 10);
        return view;
    }
}
