/*
 * Small UI-thread actions for the settings activity, chosen by kind. They start location detection
 * when permission is held, end a search that timed out, refresh the status, or abort the search
 * when no city could be matched. Each one touches the activity's views, which is why callers post
 * it through runOnUiThread.
 */
package app.prayer;

import android.content.pm.PackageManager;

import com.brisanex.ruangramadan.AdzanSettingsActivity;

public final class SettingsUiTask implements Runnable {
    public final AdzanSettingsActivity activity;
    public final int kind;

    public SettingsUiTask(AdzanSettingsActivity adzanSettingsActivity, int i) {
        this.kind = i;
        this.activity = adzanSettingsActivity;
    }

    @Override
    public final void run() {
        AdzanSettingsActivity adzanSettingsActivity = this.activity;
        switch (this.kind) {
            case 0:
                // Skips the work once the activity is finishing or destroyed, so no search starts
                // for a screen that is going away.
                if (!adzanSettingsActivity.isFinishing() && !adzanSettingsActivity.isDestroyed()) {
                    if (adzanSettingsActivity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
                        adzanSettingsActivity.detectLocation();
                    } else {
                        adzanSettingsActivity.locationHintView.setText("Izin lokasi tidak tersedia. Pilih kota secara manual di halaman Ramadan.");
                    }
                }
                return;
            case 1:
                // Acts only while a search is still marked running. If results already arrived,
                // SettingsUpdateTask kind 3 has set locating to false, and this timeout does
                // nothing.
                if (adzanSettingsActivity.locating) {
                    adzanSettingsActivity.locating = false;
                    adzanSettingsActivity.locationHintView.setText("Pencarian waktu habis. Pilih kota secara manual di halaman Ramadan.");
                    return;
                }
                return;
            case 2:
                adzanSettingsActivity.refreshStatus();
                return;
            default:
                // Reached with kind 3, which is posted when city matching throws.
                adzanSettingsActivity.abortLocation("Tidak dapat mencocokkan perkiraan lokasi dengan kota Indonesia. Pilih kota secara manual di halaman Ramadan.");
                return;
        }
    }
}
