/*
 * Handles the settings screen's button clicks, and the kind set at construction picks the action.
 * The actions copy the diagnostics, detect the city, offer city suggestions, sync the cache, open
 * notification settings, request exact alarms, schedule a test, or, for any other kind, stop
 * everything. Several branches open dialogs whose confirm buttons go to AlarmDialogClickListener
 * kinds 0, 1 and 4, which carry the action on.
 */
package app.prayer;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import com.brisanex.ruangramadan.AdzanSettingsActivity;

import java.util.Locale;

public final class SettingsClickListener implements View.OnClickListener {
    public final AdzanSettingsActivity activity;
    public final int kind;

    public SettingsClickListener(AdzanSettingsActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        AdzanSettingsActivity adzanSettingsActivity = this.activity;
        switch (this.kind) {
            case 0:
                // refreshStatus runs before the diagnostic text is read, so the copy is taken
                // after the refresh.
                adzanSettingsActivity.refreshStatus();
                ((ClipboardManager) adzanSettingsActivity.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("Ramadan Adzan", adzanSettingsActivity.diagnosticView.getText()));
                Toast.makeText(adzanSettingsActivity, "Diagnostik disalin", Toast.LENGTH_SHORT).show();
                break;
            case 1:
                // Ignored while a location search is running, so repeated taps do not start a
                // second search.
                if (!adzanSettingsActivity.locating) {
                    if (adzanSettingsActivity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                        // Without coarse permission the explanation dialog comes first, and its
                        // Lanjutkan button requests the permission through kind 0.
                        new AlertDialog.Builder(adzanSettingsActivity).setTitle("Deteksi kota dengan lokasi perkiraan?").setMessage("Jika dilanjutkan, aplikasi meminta lokasi perkiraan satu kali. Kota terdekat dicocokkan secara offline dengan titik referensi yang dibundel di aplikasi. Tidak meminta lokasi presisi atau latar belakang. Aplikasi tidak menyimpan koordinat atau mengirimkannya ke situs. Anda tetap perlu memeriksa dan memilih kota pada halaman Ramadan.").setNegativeButton("Batal", null).setPositiveButton("Lanjutkan", new AlarmDialogClickListener(adzanSettingsActivity, 0)).show();
                    } else {
                        adzanSettingsActivity.detectLocation();
                    }
                }
                break;
            case 2:
                if (!adzanSettingsActivity.cities.isEmpty()) {
                    // One slot more than the suggestions, for the manual entry. Example: 3 cities
                    // give 4 items, indexes 0–2 for the cities and 3 for the manual choice, which
                    // AlarmDialogClickListener kind 4 maps back.
                    String[] items = new String[adzanSettingsActivity.cities.size() + 1];
                    for (int i = 0; i < adzanSettingsActivity.cities.size(); i++) {
                        CitySuggestion citySuggestion = adzanSettingsActivity.cities.get(i);
                        // Rounded to whole kilometres under Locale.ROOT, so 12.6 shows as "13 km"
                        // whatever the device locale.
                        items[i] = citySuggestion.name + " · sekitar " + String.format(Locale.ROOT, "%.0f km", citySuggestion.distanceKm);
                    }
                    // The last entry leaves the choice to the Ramadan page.
                    items[adzanSettingsActivity.cities.size()] = "Pilih kota manual di halaman Ramadan";
                    new AlertDialog.Builder(adzanSettingsActivity).setTitle("Pilih kota dari saran offline").setItems(items, new AlarmDialogClickListener(adzanSettingsActivity, 4)).setNegativeButton("Batal", null).show();
                } else {
                    // With no suggestions, the page opens without a city.
                    adzanSettingsActivity.openRamadanPage(null);
                }
                break;
            case 3:
                adzanSettingsActivity.startSync();
                break;
            case 4:
                adzanSettingsActivity.openNotificationSettings();
                break;
            case 5:
                adzanSettingsActivity.requestExactAlarmPermission();
                break;
            case 6:
                // Every condition must hold: OS check, enabled flag, bridge proof, valid cache and
                // adhan readiness. Any failure shows the blocked status and opens no dialog.
                if (!AdzanSettingsActivity.isOreoOrLater() || !adzanSettingsActivity.getSharedPreferences("ramadan_adzan", Context.MODE_PRIVATE).getBoolean("enabled", false) || !AdhanUtils.isBridgeVerified(adzanSettingsActivity) || !PrayerSchedule.hasValidCache(adzanSettingsActivity) || !AdhanUtils.isAdhanReady(adzanSettingsActivity)) {
                    adzanSettingsActivity.statusView.setText("Uji diblokir: OS=" + AdhanUtils.canScheduleAdhan(adzanSettingsActivity) + ", proof=" + AdhanUtils.isBridgeVerified(adzanSettingsActivity) + ", cache=" + PrayerSchedule.hasValidCache(adzanSettingsActivity) + ".");
                    break;
                } else {
                    // Confirming goes to AlarmDialogClickListener kind 1, which repeats its own
                    // checks under the lock before scheduling.
                    new AlertDialog.Builder(adzanSettingsActivity).setTitle("Uji audio 60 detik").setMessage("Output mengikuti volume alarm, DND, dan perangkat audio. Tidak ada pengaturan perangkat yang diubah.").setNegativeButton("Batal", null).setPositiveButton("Jadwalkan", new AlarmDialogClickListener(adzanSettingsActivity, 1)).show();
                    break;
                }
            default:
                // Same steps as switching the alarm off: both pending flags are cleared, the adhan
                // is stopped and the status is refreshed.
                adzanSettingsActivity.enablePending = false;
                adzanSettingsActivity.exactAlarmPending = false;
                AdhanUtils.stopAdhan(adzanSettingsActivity, "Hentikan semua dipilih");
                adzanSettingsActivity.refreshStatus();
                break;
        }
    }
}
