/*
 * Finishes the city-save step once the page's save script returns. It clears the launcher's
 * verifying and preselection state and shows a toast when the result string does not equal the
 * requested city. Whether or not the save matched, it then dispatches the ramadan:prayer-state
 * event so the page refreshes.
 */
package app.prayer;

import android.webkit.ValueCallback;
import android.widget.Toast;

import com.brisanex.ruangramadan.RamadanLauncherActivity;

public final class CitySaveCallback implements ValueCallback<String> {
    private final RamadanLauncherActivity activity;
    private final String city;

    public CitySaveCallback(RamadanLauncherActivity activity, String city) {
        this.activity = activity;
        this.city = city;
    }

    @Override
    public void onReceiveValue(String result) {
        boolean saved = city.equals(result);
        activity.verifyingCity = false;
        activity.preselectedCityId = null;
        if (!saved) {
            Toast.makeText(activity, "Saran kota tidak tersimpan; pilih kota manual di halaman Ramadan.",
                Toast.LENGTH_LONG).show();
        }
        activity.webView.evaluateJavascript(
            "document.dispatchEvent(new Event('ramadan:prayer-state'))", null);
    }
}
