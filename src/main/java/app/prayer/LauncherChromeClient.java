/*
 * Mirrors page load progress into the launcher's progress bar, hiding the bar once progress
 * reaches 100. It also answers every geolocation prompt from web content with a denial.
 */
package app.prayer;

import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brisanex.ruangramadan.RamadanLauncherActivity;

public final class LauncherChromeClient extends WebChromeClient {
    private final RamadanLauncherActivity activity;
    public LauncherChromeClient(RamadanLauncherActivity activity) { this.activity = activity; }

    @Override public void onProgressChanged(WebView view, int newProgress) {
        activity.progressBar.setProgress(newProgress);
        activity.progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
    }

    // Web page geolocation requests are always denied.
    @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // retain is false, so the denial is not remembered and each new request reaches this
        // method again.
        callback.invoke(origin, false, false);
    }
}
