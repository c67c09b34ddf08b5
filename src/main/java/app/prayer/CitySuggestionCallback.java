/*
 * Reacts to the result of the script that applies a suggested city. Only the literal text null
 * counts as failure: it clears the launcher's applying and preselection state and shows a toast.
 * Any other result leaves that state untouched.
 */
package app.prayer;

import android.webkit.ValueCallback;
import android.widget.Toast;

import com.brisanex.ruangramadan.RamadanLauncherActivity;

public final class CitySuggestionCallback implements ValueCallback<String> {
    private final RamadanLauncherActivity activity;

    public CitySuggestionCallback(RamadanLauncherActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceiveValue(String result) {
        if ("null".equals(result)) {
            activity.applyingCity = false;
            activity.preselectedCityId = null;
            Toast.makeText(activity, "Saran kota tidak dapat diterapkan; pilih kota manual di halaman Ramadan.",
                Toast.LENGTH_LONG).show();
        }
    }
}
