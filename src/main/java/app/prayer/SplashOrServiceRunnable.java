/*
 * Runnable actions for three kinds of target, with the kind deciding how the target is cast. Kind
 * 0 stops the adhan service with the four-minute-limit reason, and kind 1 marks the qibla compass
 * location unavailable if the compass is still active. Any other kind continues the splash
 * screen's startup permission flow. That last branch runs only while the activity is alive and is
 * not already launching the page or waiting on a permission or the exact-alarm dialog.
 */
package app.prayer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.brisanex.ruangramadan.AdhanService;
import com.brisanex.ruangramadan.SplashActivity;

public final class SplashOrServiceRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public SplashOrServiceRunnable(Object t, int i) {
        this.kind = i;
        this.target = t;
    }

    @Override
    public final void run() {
        Object obj = this.target;
        switch (this.kind) {
            case 0:
                ((AdhanService) obj).stopWithReason("batas pemutaran 4 menit");
                return;
            case 1:
                QiblaCompass qiblaCompass = (QiblaCompass) obj;
                // Only an active compass is changed, so a run after the compass stopped does
                // nothing.
                if (qiblaCompass.active) {
                    qiblaCompass.locationUnavailable = true;
                    qiblaCompass.stopLocationUpdates();
                    // The state is dispatched after updates stop, with locationUnavailable already
                    // set to true.
                    qiblaCompass.dispatchState(true);
                }
                return;
            default:
                SplashActivity splashActivity = (SplashActivity) obj;
                // Each guard keeps this run from prompting again or launching a second page once
                // another step has begun.
                if (!splashActivity.isFinishing() && !splashActivity.isDestroyed() && !splashActivity.launchedRamadanPage && !splashActivity.waitingLocation && !splashActivity.waitingNotification && !splashActivity.exactAlarmDialogShowing) {
                    // The location onboarding is shown only once.
                    if (!splashActivity.getSharedPreferences("ramadan_adzan", Context.MODE_PRIVATE).getBoolean("approximate_location_onboarding_seen_v1", false)) {
                        // The seen flag is committed before asking, so the onboarding is not
                        // repeated. If the commit fails, a toast explains and the Ramadan page
                        // opens instead.
                        if (!splashActivity.getSharedPreferences("ramadan_adzan", Context.MODE_PRIVATE).edit().putBoolean("approximate_location_onboarding_seen_v1", true).commit()) {
                            Toast.makeText(splashActivity, "Izin lokasi belum tersimpan; pilih kota secara manual di Ramadan.", Toast.LENGTH_LONG).show();
                            splashActivity.openRamadanPage();
                            return;
                        }
                        if (splashActivity.checkSelfPermission("android.permission.ACCESS_COARSE_LOCATION") != PackageManager.PERMISSION_GRANTED) {
                            // While waitingLocation is set, the guard above stops later runs from
                            // prompting again.
                            splashActivity.waitingLocation = true;
                            splashActivity.requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, SplashActivity.LOCATION_PERMISSION_REQUEST_CODE);
                            return;
                        }
                    }
                    // Reached when the onboarding was already seen or location permission is
                    // already granted.
                    splashActivity.requestNotificationPermission();
                }
                return;
        }
    }
}
