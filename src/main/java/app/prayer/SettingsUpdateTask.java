/*
 * Carries a payload to the settings or launcher activity and applies it, with the kind choosing
 * both the cast and the action. Kind 0 matches a location to nearby cities and reposts itself as
 * kind 3 with the list, or posts SettingsUiTask kind 3 on failure; kind 3 stores and describes the
 * suggestions. Kinds 1 and 2 report the sync outcome sent by CacheSyncTask, and kind 1 reschedules
 * alarms when they are enabled. Any other kind forwards a JSON state to the launcher's web page.
 */
package app.prayer;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.webkit.WebView;

import com.brisanex.ruangramadan.AdzanSettingsActivity;
import com.brisanex.ruangramadan.RamadanLauncherActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public final class SettingsUpdateTask implements Runnable {
    public final Activity host;
    public final int kind;
    /**
     * The type depends on kind: a Location for 0, the validated cache for 1, an Exception for 2, a
     * list of suggestions for 3, and a JSONObject otherwise.
     */
    public final Object payload;

    public SettingsUpdateTask(Activity activity, Object obj, int i) {
        this.kind = i;
        this.host = activity;
        this.payload = obj;
    }

    @Override
    public final void run() {
        Object obj = this.payload;
        Activity activity = this.host;
        switch (this.kind) {
            case 0: {
                AdzanSettingsActivity adzanSettingsActivity = (AdzanSettingsActivity) activity;
                Location location = (Location) obj;
                List<CitySuggestion> list = null;
                try {
                    // A null location makes getLatitude throw. The catch below turns that into the
                    // no-match message like any other failure.
                    list = AdhanUtils.findNearestCities(adzanSettingsActivity.getApplicationContext(), location.getLatitude(), location.getLongitude());
                    // Posted through runOnUiThread so that kind 3 updates views on the UI thread,
                    // whichever thread ran this.
                    adzanSettingsActivity.runOnUiThread(new SettingsUpdateTask(adzanSettingsActivity, list, 3));
                    return;
                } catch (Exception unused) {
                    adzanSettingsActivity.runOnUiThread(new SettingsUiTask(adzanSettingsActivity, 3));
                    return;
                }
            }
            case 1: {
                AdzanSettingsActivity adzanSettingsActivity = (AdzanSettingsActivity) activity;
                adzanSettingsActivity.statusView.setText("Status: cache MyQuran dua bulan valid");
                if (adzanSettingsActivity.getSharedPreferences("ramadan_adzan", Context.MODE_PRIVATE).getBoolean("enabled", false)) {
                    // Alarms are rescheduled from the fresh cache only when the user has them
                    // enabled.
                    PrayerAlarms.scheduleNext(adzanSettingsActivity);
                }
                adzanSettingsActivity.refreshStatus();
                return;
            }
            case 2:
                ((AdzanSettingsActivity) activity).statusView.setText("Status: sync gagal — " + ((Exception) obj).getMessage());
                return;
            case 3: {
                AdzanSettingsActivity adzanSettingsActivity = (AdzanSettingsActivity) activity;
                // The search is ended and its pending timeout removed first, so the timeout task
                // cannot overwrite the hint shown here.
                adzanSettingsActivity.locating = false;
                if (adzanSettingsActivity.locationTimeoutTask != null) {
                    adzanSettingsActivity.mainHandler.removeCallbacks(adzanSettingsActivity.locationTimeoutTask);
                }
                @SuppressWarnings("unchecked")
                List<CitySuggestion> suggestions = (List<CitySuggestion>) obj;
                if (suggestions != null && !suggestions.isEmpty()) {
                    // Copied into a new list, so the dialog indexes in SettingsClickListener refer
                    // to this snapshot.
                    adzanSettingsActivity.cities = new ArrayList<>(suggestions);
                    StringBuilder sb = new StringBuilder();
                    for (CitySuggestion citySuggestion : suggestions) {
                        // Separator only between entries. For example, two cities give "A (sekitar
                        // 3 km) · B (sekitar 8 km)".
                        if (sb.length() > 0) {
                            sb.append(" · ");
                        }
                        sb.append(citySuggestion.name);
                        sb.append(" (sekitar ");
                        sb.append(String.format(Locale.ROOT, "%.0f km", citySuggestion.distanceKm));
                        sb.append(")");
                    }
                    adzanSettingsActivity.locationHintView.setText("Saran terdekat dari titik referensi offline: " + sb + ". Pilih saran di sini untuk membukanya di halaman Ramadan, atau pilih kota lain di halaman. Titik ini bukan batas wilayah resmi; koordinat tidak disimpan atau dikirim oleh aplikasi.");
                    adzanSettingsActivity.reconnectButton.setText("Pilih saran kota / pilih manual");
                    return;
                }
                // A null or empty result clears cities, so the choice button then opens the page
                // without a city.
                adzanSettingsActivity.cities = Collections.emptyList();
                adzanSettingsActivity.locationHintView.setText("Lokasi perkiraan tidak cocok dengan satu kota di katalog. Pilih kota secara manual di halaman Ramadan.");
                return;
            }
            default:
                RamadanLauncherActivity ramadanLauncherActivity = (RamadanLauncherActivity) activity;
                // Forwarding happens only while the launcher wants location updates and its web
                // view exists.
                if (ramadanLauncherActivity.locationWanted) {
                    WebView webView = ramadanLauncherActivity.webView;
                    if (webView != null) {
                        JSONObject state = (JSONObject) obj;
                        // A null URL is parsed as an empty string and then checked like any other
                        // URI.
                        Uri uri = Uri.parse(webView.getUrl() == null ? "" : ramadanLauncherActivity.webView.getUrl());
                        // Only pages of the app itself receive native updates.
                        if (RamadanLauncherActivity.isAllowedAppUrl(uri)) {
                            // The JSON text is inlined as the call argument. The call runs only if
                            // the page defines RamadanQibla.onNativeUpdate as a function.
                            String script = "if(window.RamadanQibla&&typeof window.RamadanQibla.onNativeUpdate==='function'){window.RamadanQibla.onNativeUpdate(" + state.toString() + ");}";
                            try {
                                ramadanLauncherActivity.webView.evaluateJavascript(script, null);
                                return;
                            } catch (RuntimeException unused2) {
                                return;
                            }
                        }
                    }
                }
                return;
        }
    }
}
