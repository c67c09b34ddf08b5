/*
 * Hosts the Ramadan web page in a restricted WebView. When the platform supports it, the activity
 * installs a message-listener bridge limited to one https origin, plus a document-start script
 * read from assets. onCreate checks an optional preselected city id against the city catalog,
 * builds the view tree in code, configures settings and clients, records diagnostic breadcrumbs,
 * and then loads the page. Its public fields hold state shared with the client, listener and
 * location objects that receive this activity. Lifecycle methods pause and resume location updates
 * and tear the WebView down on destroy.
 */
package com.brisanex.ruangramadan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import app.prayer.QiblaCompass;
import app.prayer.ActivityHolder;
import app.prayer.LauncherChromeClient;
import app.prayer.RamadanWebViewClient;
import app.prayer.AdhanUtils;
import app.prayer.PlatformCompat;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;
import java.util.Set;

public final class RamadanLauncherActivity extends Activity {
    public WebView webView; public ProgressBar progressBar;
    public boolean connectCityAfterReady;
    /**
     * State shared with the helper objects. Within this class, only locationWanted and
     * locationController are read, and bridgeInstalled is written.
     */
    public boolean verifyingCity; public boolean bridgeInstalled; public long locationRequestedAt; public boolean locationWanted; public boolean applyingCity; public long locationPausedAt; public QiblaCompass locationController;
    public String preselectedCityId;

    @SuppressWarnings("deprecation")
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On API 30 and above the window is set back to fitting system windows before the colored
        // system bars are applied.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) PlatformCompat.restoreDecorFitsSystemWindows(getWindow());
        getWindow().setStatusBarColor(Color.rgb(5, 68, 60));
        getWindow().setNavigationBarColor(Color.rgb(5, 68, 60));
        connectCityAfterReady = getIntent().getBooleanExtra("connect_city_after_web_ready", false);
        String requestedId = getIntent().getStringExtra("preselect_city_id_from_native_suggestion");
        // An id passes only if it is exactly 32 lowercase hex characters and is also a key in the
        // loaded catalog. A catalog load failure rejects it, so preselectedCityId is either null
        // or a known catalog id.
        boolean safeRequest = requestedId != null && requestedId.matches("[a-f0-9]{32}");
        if (safeRequest) try {
            safeRequest = AdhanUtils.loadCityCatalog(this).containsKey(requestedId);
        } catch (Exception ignored) { safeRequest = false; }
        preselectedCityId = safeRequest ? requestedId : null;
        FrameLayout root = new FrameLayout(this); root.setFitsSystemWindows(true); root.setBackgroundColor(Color.rgb(247, 250, 247));
        // -1 is MATCH_PARENT, so the WebView fills the root.
        webView = new WebView(this); webView.setBackgroundColor(Color.rgb(247, 250, 247)); root.addView(webView, new FrameLayout.LayoutParams(-1, -1));
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progressBar.setMax(100); progressBar.setProgressTintList(ColorStateList.valueOf(Color.rgb(29, 157, 116)));
        // The bar is 3 dp tall; at density 2.75 that gives Math.round(8.25) = 8 px, pinned to the
        // top over the WebView.
        FrameLayout.LayoutParams bar = new FrameLayout.LayoutParams(-1, Math.round(3 * getResources().getDisplayMetrics().density)); bar.gravity = Gravity.TOP;
        root.addView(progressBar, bar); setContentView(root);
        locationController = new QiblaCompass(this, new ActivityHolder(this));
        // JavaScript and DOM storage are on. File and content access, browser geolocation, mixed
        // content and extra windows are off, and media playback waits for a user gesture.
        WebSettings s = webView.getSettings(); s.setJavaScriptEnabled(true); s.setDomStorageEnabled(true); s.setAllowFileAccess(false); s.setAllowContentAccess(false); s.setAllowFileAccessFromFileURLs(false); s.setAllowUniversalAccessFromFileURLs(false); s.setGeolocationEnabled(false); s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); s.setSupportMultipleWindows(false); s.setJavaScriptCanOpenWindowsAutomatically(false); s.setMediaPlaybackRequiresUserGesture(true); webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setWebChromeClient(new LauncherChromeClient(this));
        webView.setWebViewClient(new RamadanWebViewClient(this));
        // Without WEB_MESSAGE_LISTENER no bridge is installed and bridgeInstalled stays false; the
        // user sees a toast and the page still loads.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Toast.makeText(this, "Komponen WebView Android perlu diperbarui untuk menghubungkan fitur adzan native.", Toast.LENGTH_LONG).show();
            AdhanUtils.appendLog(this, "WebMessageListener tidak tersedia; bridge native aman tidak dipasang");
        } else try {
            // The listener and the start script both use this single origin, so pages from other
            // origins get neither the native object nor the script.
            Set<String> allowedOrigins = Collections.singleton("https://ramadan.example");
            WebViewCompat.addWebMessageListener(webView, "RuangRamadanNative", allowedOrigins, new ActivityHolder(this));
            bridgeInstalled = true;
            // The start script is injected only where supported. If reading the asset fails, an
            // empty script is added.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) WebViewCompat.addDocumentStartJavaScript(webView, readBridgeScript(), allowedOrigins);
        } catch (RuntimeException ex) {
            // A runtime failure during setup resets the flag so the rest of the code treats the
            // bridge as absent.
            bridgeInstalled = false;
            AdhanUtils.appendLog(this, "bridge WebView gagal dipasang: " + ex.getClass().getSimpleName());
            Toast.makeText(this, "Fitur pengaturan adzan native belum tersedia pada WebView ini.", Toast.LENGTH_LONG).show();
        }
        // Keep a local version breadcrumb for bridge diagnostics.
        getSharedPreferences("ramadan_adzan", MODE_PRIVATE).edit()
                .putString("native_build", "1.3.7 (18)")
                .putString("bridge_stage", "launcher WebView native dimulai").commit();
        AdhanUtils.appendLog(this, "membuka halaman Ramadan di Android WebView; geolokasi browser dinonaktifkan");
        webView.loadUrl("https://ramadan.example/app/ramadan/");
    }
    /**
     * Reads the whole asset in 4 KB chunks and decodes it as UTF-8. Any I/O or decoding error
     * returns an empty string instead of throwing.
     */
    public final String readBridgeScript() {
        try (java.io.InputStream in = getAssets().open("native-webview-bridge.js")) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[4096]; int count;
            while ((count = in.read(buffer)) > 0) out.write(buffer, 0, count);
            return out.toString("UTF-8");
        } catch (Exception ex) { return ""; }
    }
    /**
     * Location updates stop on every pause; onResume decides whether to restart them.
     */
    @Override public final void onPause() { if (locationController != null) locationController.stop(); super.onPause(); }
    /**
     * Restarting requires that location was requested and that coarse location permission is
     * currently granted.
     */
    @Override public final void onResume() { super.onResume(); if (locationWanted && locationController != null && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) locationController.start(); }
    @Override public final void onBackPressed() { if (webView != null && webView.canGoBack()) webView.goBack(); else super.onBackPressed(); }
    /**
     * Clears locationWanted and detaches both clients, then removes the WebView from its parent
     * before destroying it and nulling the field. Other methods check that field for null.
     */
    @Override public final void onDestroy() { locationWanted = false; if (locationController != null) locationController.stop(); if (webView != null) { webView.stopLoading(); webView.setWebChromeClient(null); webView.setWebViewClient(null); ((ViewGroup) webView.getParent()).removeView(webView); webView.destroy(); webView = null; } super.onDestroy(); }
    /**
     * A null or scheme-less uri is ignored, and a missing handler app produces a toast instead of
     * an exception.
     */
    public static void openExternalLink(RamadanLauncherActivity activity, Uri uri) {
        if (uri == null || uri.getScheme() == null) return;
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception blocked) {
            Toast.makeText(activity, "Tidak ada aplikasi untuk membuka tautan tersebut.", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Accepts only https on that host, with the default port or 443, this exact path, no user info
     * and no query. A path without the trailing slash is rejected, and fragments are not checked.
     */
    public static boolean isAllowedAppUrl(Uri uri) { return uri != null && "https".equalsIgnoreCase(uri.getScheme()) && "ramadan.example".equalsIgnoreCase(uri.getHost()) && (uri.getPort() == -1 || uri.getPort() == 443) && "/app/ramadan/".equals(uri.getPath()) && uri.getUserInfo() == null && uri.getQuery() == null; }
}
