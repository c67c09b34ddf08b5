/*
 * Forwards network location fixes to the settings activity's onLocationFound. When the provider is
 * disabled, it aborts the location search with a message that tells the user to pick a city
 * manually. Provider-enabled and status callbacks are ignored.
 */
package app.prayer;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import com.brisanex.ruangramadan.AdzanSettingsActivity;

public final class NetworkLocationListener implements LocationListener {
    public final AdzanSettingsActivity activity;

    public NetworkLocationListener(AdzanSettingsActivity adzanSettingsActivity) {
        this.activity = adzanSettingsActivity;
    }

    @Override
    public final void onLocationChanged(Location location) {
        this.activity.onLocationFound(location);
    }

    @Override
    public final void onProviderDisabled(String str) {
        this.activity.abortLocation("Lokasi jaringan tidak aktif. Pilih kota secara manual di halaman Ramadan.");
    }

    @Override
    public final void onProviderEnabled(String str) {
    }

    @Override
    public final void onStatusChanged(String str, int i, Bundle bundle) {
    }
}
