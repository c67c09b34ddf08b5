/*
 * Routes navigation, page-load callbacks and errors for the app's WebView. A pending preselected
 * city is applied by a script that stores it and reloads the page. onPageStarted then switches
 * from applying to verifying, and the next onPageFinished reads the stored value back. Any script
 * failure clears the pending city and asks the user to choose one manually.
 */
package app.prayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brisanex.ruangramadan.RamadanLauncherActivity;

import org.json.JSONObject;

import androidx.webkit.WebViewFeature;

/**
 * Keeps main-frame navigation inside the WebView only for the Ramadan page and hands other
 * main-frame URLs to openExternalLink. It also drives the city apply-then-verify cycle through the
 * activity's applyingCity, verifyingCity and preselectedCityId fields.
 */
public final class RamadanWebViewClient extends WebViewClient {
  public final RamadanLauncherActivity activity;

  public RamadanWebViewClient(RamadanLauncherActivity activity) {
    this.activity = activity;
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
    // Returning false for the allowed main-frame URL lets the WebView load it itself.
    Uri url = request.getUrl();
    boolean forMainFrame = request.isForMainFrame();
    if (forMainFrame && RamadanLauncherActivity.isAllowedAppUrl(url)) {
      return false;
    }
    // Other main-frame navigations leave the WebView; subframe loads are allowed.
    if (request.isForMainFrame()) {
      RamadanLauncherActivity.openExternalLink(activity, url);
    }
    return request.isForMainFrame();
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView view, String url) {
    // This older overload has no frame information, so every URL other than the app page is opened
    // externally.
    Uri uri = Uri.parse(url);
    if (RamadanLauncherActivity.isAllowedAppUrl(uri)) {
      return false;
    }
    RamadanLauncherActivity.openExternalLink(activity, uri);
    return true;
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    Uri uri = Uri.parse(url);
    // The page reload triggered by applying a city is followed by a verification pass.
    if (activity.applyingCity && RamadanLauncherActivity.isAllowedAppUrl(uri)) {
      activity.applyingCity = false;
      activity.verifyingCity = true;
    }
    activity.progressBar.setVisibility(View.VISIBLE);
    // Each page start records the loading stage in the shared adhan preferences.
    activity
        .getSharedPreferences("ramadan_adzan", Context.MODE_PRIVATE)
        .edit()
        .putString("bridge_stage", "memuat halaman Ramadan native")
        .commit();
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    Uri uri = Uri.parse(url);
    // Pages outside the app URL leave the progress bar and the city state untouched.
    if (!RamadanLauncherActivity.isAllowedAppUrl(uri)) {
      return;
    }
    activity.progressBar.setVisibility(View.GONE);
    // Without document-start scripts the bridge script is injected after the page has loaded.
    if (activity.bridgeInstalled && !WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
      try {
        activity.webView.evaluateJavascript(activity.readBridgeScript(), null);
      } catch (RuntimeException e) {
        AdhanUtils.appendLog(activity, "skrip bridge WebView fallback gagal");
      }
    }
    boolean verifying = activity.verifyingCity;
    if (verifying) {
      String city = activity.preselectedCityId;
      if (city == null) {
        activity.verifyingCity = false;
      } else {
        // The id is JSON-quoted to match the form in which evaluateJavascript reports a string
        // result.
        String expected = JSONObject.quote(city);
        try {
          activity.webView.evaluateJavascript(
              "localStorage.getItem('ruang-ramadan-prayer-city-v1')",
              new CitySaveCallback(activity, expected));
        } catch (RuntimeException e) {
          // A failed read-back abandons both the verification and the suggestion.
          activity.verifyingCity = false;
          activity.preselectedCityId = null;
          Toast.makeText(
                  activity,
                  "Saran kota tidak dapat diverifikasi; pilih kota manual di halaman Ramadan.",
                  Toast.LENGTH_LONG)
              .show();
        }
      }
    } else {
      String city = activity.preselectedCityId;
      // A city is applied only when no apply is already in flight and the bridge is installed.
      if (city != null && !activity.applyingCity && activity.bridgeInstalled) {
        try {
          // JSONObject.quote turns the id and the target address into valid JavaScript string
          // literals, and location.replace reloads without adding a history entry.
          String script =
              "(function(){localStorage.setItem('ruang-ramadan-prayer-city-v1',"
                  + JSONObject.quote(city)
                  + ");location.replace("
                  + JSONObject.quote("https://ramadan.example/app/ramadan/")
                  + ");return 'ok';})()";
          // This flag is set before the script runs so that the reload's onPageStarted sees it and
          // moves to verification; the catch block undoes it.
          activity.applyingCity = true;
          activity.webView.evaluateJavascript(script, new CitySuggestionCallback(activity));
        } catch (RuntimeException e) {
          activity.applyingCity = false;
          activity.preselectedCityId = null;
          Toast.makeText(
                  activity,
                  "Saran kota tidak dapat diterapkan; pilih kota manual di halaman Ramadan.",
                  Toast.LENGTH_LONG)
              .show();
        }
      }
    }
  }

  @Override
  public void onReceivedError(
      WebView view, WebResourceRequest request, WebResourceError error) {
    // Only main-frame failures hide the progress bar and notify the user; subresource errors are
    // ignored.
    if (request.isForMainFrame()) {
      activity.progressBar.setVisibility(View.GONE);
      Toast.makeText(
              activity,
              "Halaman Ramadan belum dapat dimuat. Periksa koneksi lalu coba lagi.",
              Toast.LENGTH_LONG)
          .show();
    }
  }

  @Override
  public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
    // Every certificate error cancels the load, and no path proceeds past it.
    handler.cancel();
    AdhanUtils.appendLog(activity, "sertifikat HTTPS ditolak di WebView");
  }

}
