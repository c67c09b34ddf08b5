/*
 * Reacts to the alarm switch on the settings screen. Turning it on when the OS check, the bridge
 * proof and the cache all pass shows a confirmation dialog: its buttons go to
 * AlarmDialogClickListener kinds 2 and 3, and cancelling goes to DialogCancelListener kind 0. When
 * a check fails, the switch is forced back off. Turning it off clears both pending flags, stops
 * the adhan and refreshes the status.
 */
package app.prayer;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.CompoundButton;

import com.brisanex.ruangramadan.AdzanSettingsActivity;

public final class AlarmToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final AdzanSettingsActivity activity;

    public AlarmToggleListener(AdzanSettingsActivity adzanSettingsActivity) {
        this.activity = adzanSettingsActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        AdzanSettingsActivity adzanSettingsActivity = this.activity;
        // Changes made by the activity itself are ignored.
        if (adzanSettingsActivity.suppressSwitchListener) {
            return;
        }
        if (isChecked) {
            if (AdzanSettingsActivity.isOreoOrLater() && AdhanUtils.isBridgeVerified(adzanSettingsActivity) && PrayerSchedule.hasValidCache(adzanSettingsActivity)) {
                // The message shows the stored city_name and zone, each empty when unset. Batal
                // resets the switch, Lanjutkan starts the permission chain, and cancelling resets
                // it the same way as Batal.
                new AlertDialog.Builder(adzanSettingsActivity).setTitle("Aktifkan alarm adzan?").setMessage("Lokasi: " + adzanSettingsActivity.getSharedPreferences("ramadan_adzan", Context.MODE_PRIVATE).getString("city_name", "") + " · " + adzanSettingsActivity.getSharedPreferences("ramadan_adzan", Context.MODE_PRIVATE).getString("zone", "") + ". Notifikasi harus diizinkan. Jika alarm presisi belum diizinkan, Lanjutkan membuka halaman Settings Android > Alarm & pengingat (akses khusus, bukan dialog runtime). Setelah kembali, alarm hanya aktif jika semua syarat terpenuhi. Audio dapat berbunyi saat layar terkunci; volume alarm nol, DND, Paksa berhenti, atau pembatasan Samsung dapat mencegah suara. Jadwal dihitung dari cache MyQuran native yang tervalidasi, bukan dari waktu kiriman halaman web.").setNegativeButton("Batal", new AlarmDialogClickListener(adzanSettingsActivity, 2)).setPositiveButton("Lanjutkan", new AlarmDialogClickListener(adzanSettingsActivity, 3)).setOnCancelListener(new DialogCancelListener(adzanSettingsActivity, 0)).show();
                return;
            }
            // Forces the switch back off so it does not stay on while activation is blocked.
            adzanSettingsActivity.setAlarmSwitch(false);
            adzanSettingsActivity.statusView.setText("Aktivasi diblokir: Android, bukti kota, dan cache hari ini harus valid.");
            return;
        }
        // Both pending flags are cleared so that no half-finished enable or exact-alarm step is
        // left marked after the user switches off.
        adzanSettingsActivity.enablePending = false;
        adzanSettingsActivity.exactAlarmPending = false;
        AdhanUtils.stopAdhan(adzanSettingsActivity, "pengguna menonaktifkan alarm");
        adzanSettingsActivity.refreshStatus();
    }
}
