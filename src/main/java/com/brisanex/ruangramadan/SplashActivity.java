/*
 * Shows a splash screen, runs first-run permission steps in a fixed order, and then hands off to
 * the launcher activity. The location result leads to the notification step. The notification
 * step, whether it was skipped or answered, leads to the exact alarm explanation dialog, which
 * then opens the page. The waiting flags and exactAlarmDialogShowing stop onResume from restarting
 * the flow while a system prompt, settings screen or dialog is in front, and three of them survive
 * recreation through saved state. Once-only decisions are stored as flags in the adhan
 * preferences.
 */
package com.brisanex.ruangramadan;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowInsetsController;
import android.widget.Toast;

import app.prayer.InsetsPaddingListener;
import app.prayer.SplashChoiceListener;
import app.prayer.SplashDismissListener;
import app.prayer.AdhanUtils;
import app.prayer.SplashOrServiceRunnable;
import app.prayer.PlatformCompat;
import app.prayer.DialogCancelListener;

import java.util.TimeZone;

public final class SplashActivity extends Activity {
    public boolean launchedRamadanPage;
    public boolean waitingExactSettings;
    public boolean waitingLocation;
    public boolean waitingNotification;
    public boolean exactAlarmDialogShowing;
    /**
     * Public so code outside this class can request location with the same code;
     * onRequestPermissionsResult matches results against it.
     */
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 704;
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 702;
    public AlertDialog onboardingDialog;
    /**
     * A single runnable instance lets removeCallbacks cancel any pending delayed continuation.
     */
    public final Handler handler = new Handler(Looper.getMainLooper()); public final SplashOrServiceRunnable continueRunnable = new SplashOrServiceRunnable(this, 2);
    @Override public final void onCreate(Bundle savedInstanceState) { super.onCreate(savedInstanceState); setContentView(R.layout.activity_splash); waitingLocation = savedInstanceState != null && savedInstanceState.getBoolean("waiting_location", false); waitingNotification = savedInstanceState != null && savedInstanceState.getBoolean("waiting_notification", false); waitingExactSettings = savedInstanceState != null && savedInstanceState.getBoolean("waiting_exact_settings", false); java.util.Calendar calendar = java.util.Calendar.getInstance( TimeZone.getTimeZone("Asia/Jakarta")); ((android.widget.TextView) findViewById(R.id.copyright)).setText( "@ " + calendar.get(java.util.Calendar.YEAR) + " | EXAMPLE STUDIO"); getWindow().getDecorView().setSystemUiVisibility(0); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { PlatformCompat.extendDecorIntoSystemBars(getWindow()); findViewById(R.id.splash_root).setOnApplyWindowInsetsListener(new InsetsPaddingListener()); WindowInsetsController controller = getWindow().getInsetsController(); if (controller != null) PlatformCompat.clearLightSystemBars(controller); } }
    /**
     * Persists the waiting flags so a recreated activity does not restart the flow while a prompt
     * or settings screen is still pending.
     */
    @Override public final void onSaveInstanceState(Bundle outState) { outState.putBoolean("waiting_location", waitingLocation); outState.putBoolean("waiting_notification", waitingNotification); outState.putBoolean("waiting_exact_settings", waitingExactSettings); super.onSaveInstanceState(outState); }
    /**
     * Does nothing while the page is launched or a prompt or dialog is pending. Returning from
     * exact alarm settings opens the page directly. Otherwise the continuation is reposted 350 ms
     * later, removed first so only one is queued.
     */
    @Override public final void onResume() { super.onResume(); if (launchedRamadanPage || waitingLocation || waitingNotification || exactAlarmDialogShowing) return; if (waitingExactSettings) { waitingExactSettings = false; handler.removeCallbacks(continueRunnable); openRamadanPage(); return; } handler.removeCallbacks(continueRunnable); handler.postDelayed(continueRunnable, 350L); }
    /**
     * Cancels the pending continuation so it never runs while the activity is in the background.
     */
    @Override public final void onPause() { handler.removeCallbacks(continueRunnable); super.onPause(); }
    /**
     * Drops every queued message and dismisses a showing dialog without its cancel listener, so no
     * window outlives the activity.
     */
    @Override public final void onDestroy() { handler.removeCallbacksAndMessages(null); if (onboardingDialog != null && onboardingDialog.isShowing()) { onboardingDialog.setOnCancelListener(null); onboardingDialog.dismiss(); onboardingDialog = null; } super.onDestroy(); }
    /**
     * The launched flag is set before starting the activity so repeated calls do nothing. It is
     * reset on failure so a later call can retry.
     */
    public final void openRamadanPage() { if (launchedRamadanPage || isFinishing() || isDestroyed()) return; launchedRamadanPage = true; Intent intent = new Intent(this, RamadanLauncherActivity.class).putExtra("connect_city_after_web_ready", false).setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://ramadan.example/app/ramadan/")); try { startActivity(intent); finish(); } catch (RuntimeException ex) { launchedRamadanPage = false; Toast.makeText(this, "Halaman Ramadan belum dapat dibuka.", Toast.LENGTH_LONG).show(); } }
    /**
     * The dialog is skipped below API 31, when the permission is already held, or when it was
     * already seen; those cases mark it seen and open the page. Otherwise the flag blocks re-entry
     * while the dialog shows.
     */
    public final void maybeShowExactAlarmOnboarding() { if (isFinishing() || isDestroyed() || launchedRamadanPage || exactAlarmDialogShowing) return; if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || AdhanUtils.hasExactAlarmPermission(this) || getSharedPreferences("ramadan_adzan", MODE_PRIVATE).getBoolean("exact_alarm_onboarding_seen_v1", false)) { if (!getSharedPreferences("ramadan_adzan", MODE_PRIVATE).getBoolean("exact_alarm_onboarding_seen_v1", false)) getSharedPreferences("ramadan_adzan", MODE_PRIVATE).edit().putBoolean("exact_alarm_onboarding_seen_v1", true).apply(); openRamadanPage(); return; } exactAlarmDialogShowing = true; onboardingDialog = new AlertDialog.Builder(this).setTitle("Siapkan izin Alarm & pengingat?").setMessage("Jika nanti Anda mengaktifkan alarm adzan, Android memerlukan akses khusus Alarm & pengingat. Anda dapat membukanya sekarang atau memilih Nanti. Izin ini tidak menyalakan alarm; alarm tetap nonaktif sampai Anda sendiri mengaktifkannya.").setPositiveButton("Buka pengaturan", new SplashChoiceListener(this, 0)).setNegativeButton("Nanti", new SplashChoiceListener(this, 1)).setOnCancelListener(new DialogCancelListener(this, 1)).create(); onboardingDialog.setOnDismissListener(new SplashDismissListener(this)); onboardingDialog.show(); }
    /**
     * The seen flag is committed synchronously first, and a failed commit opens the page without
     * settings. waitingExactSettings is set before the settings screen starts so the return
     * through onResume opens the page.
     */
    public final void handleExactAlarmResult(boolean openSettings) { boolean saved = getSharedPreferences("ramadan_adzan", MODE_PRIVATE).edit().putBoolean("exact_alarm_onboarding_seen_v1", true).commit(); exactAlarmDialogShowing = false; if (!saved) { Toast.makeText(this, "Pilihan izin alarm belum tersimpan; alarm tetap nonaktif.", Toast.LENGTH_LONG).show(); openRamadanPage(); return; } if (!openSettings) { openRamadanPage(); return; } waitingExactSettings = true; try { startActivity(new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, Uri.parse("package:" + getPackageName()))); } catch (ActivityNotFoundException ex) { waitingExactSettings = false; Toast.makeText(this, "Pengaturan Alarm & pengingat tidak tersedia; Anda tetap dapat memakai halaman Ramadan.", Toast.LENGTH_LONG).show(); openRamadanPage(); } }
    /**
     * On API 33+, a granted permission just records the attempt. An ungranted permission is
     * requested only if the attempt flag commits first, which makes the request happen at most
     * once. Every other path falls through to the exact alarm step.
     */
    public final void requestNotificationPermission() { if (isFinishing() || isDestroyed() || launchedRamadanPage || waitingNotification || exactAlarmDialogShowing) return; if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) { if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) { getSharedPreferences("ramadan_adzan", MODE_PRIVATE).edit().putBoolean("notification_request_attempted_v1", true).apply(); } else if (!getSharedPreferences("ramadan_adzan", MODE_PRIVATE).getBoolean("notification_request_attempted_v1", false)) { boolean saved = getSharedPreferences("ramadan_adzan", MODE_PRIVATE).edit().putBoolean("notification_request_attempted_v1", true).commit(); if (saved) { waitingNotification = true; requestPermissions(new String[] { Manifest.permission.POST_NOTIFICATIONS }, NOTIFICATION_PERMISSION_REQUEST_CODE); return; } Toast.makeText(this, "Status izin notifikasi belum tersimpan; Anda dapat menyiapkannya nanti.", Toast.LENGTH_LONG).show(); } } maybeShowExactAlarmOnboarding(); }
    /**
     * Each result clears its waiting flag, cancels any pending continuation and advances to the
     * next step. A denial only adds a toast; it never stops the flow.
     */
    @Override public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { super.onRequestPermissionsResult(requestCode, permissions, grantResults); if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) { waitingLocation = false; if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) Toast.makeText(this, "Lokasi tidak diizinkan. Pilih kota secara manual di halaman Ramadan.", Toast.LENGTH_LONG).show(); handler.removeCallbacks(continueRunnable); requestNotificationPermission(); return; } if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) { waitingNotification = false; if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) Toast.makeText(this, "Notifikasi belum diizinkan. Alarm tetap nonaktif; izin dapat diubah nanti.", Toast.LENGTH_LONG).show(); handler.removeCallbacks(continueRunnable); maybeShowExactAlarmOnboarding(); } }
}
