/*
 * Tests RamadanLauncherActivity, the WebView shell around the Ramadan page, under Robolectric.
 * Messages reach the launcher through post, which hands the JSON, an origin and a main-frame flag
 * to an ActivityHolder's onPostMessage as the WebView would. The shadow WebView records loaded
 * URLs and evaluated scripts, and tests answer script callbacks by hand to drive each step.
 * Together the tests cover which pages stay in the shell, how a suggested city is written into the
 * page's storage and read back, which bridge messages prove a city, and how the qibla bearing
 * reaches the page.
 */
package com.brisanex.ruangramadan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import androidx.webkit.WebMessageCompat;

import app.prayer.ActivityHolder;
import app.prayer.AdhanUtils;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The page shell, a suggested city, the page's messages and the qibla updates. */
@RunWith(RobolectricTestRunner.class)
public class RamadanPageTest {
    /**
     * The only page the shell keeps for itself; any other main-frame URL is handed to the system.
     */
    static final String PAGE = "https://ramadan.example/app/ramadan/";
    /**
     * Catalog ids, used as they stand. The name sent with each must match its catalog entry for
     * the city to verify.
     */
    static final String JAKARTA = "4914d67fbf436b2e2d1481b39f453e90";
    static final String BOGOR = "60481025e07953da55ba18b6ee53cdc4";

    @Before
    public void wallClock() {
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli());
    }

    static RamadanLauncherActivity launch(Intent intent) {
        return Robolectric.buildActivity(RamadanLauncherActivity.class, intent).setup().get();
    }

    static RamadanLauncherActivity launch() {
        // Launches without extras, so no city is preselected and no connection step is requested.
        return launch(new Intent(RuntimeEnvironment.getApplication(), RamadanLauncherActivity.class));
    }

    /** Posts a message to the listener the launcher registers, as the WebView delivers it. */
    static void post(RamadanLauncherActivity page, String json, String origin, boolean mainFrame) {
        new ActivityHolder(page).onPostMessage(page.webView, new WebMessageCompat(json), Uri.parse(origin), mainFrame, null);
    }

    /**
     * Values are spliced into the JSON without escaping, so ids and names must not contain quotes
     * or backslashes. The origin and main-frame flag are the accepted ones.
     */
    static void postCity(RamadanLauncherActivity page, String event, String id, String name) {
        post(page, "{\"type\":\"PRAYER_CITY\",\"event\":\"" + event + "\",\"cityId\":\"" + id + "\",\"cityName\":\"" + name + "\"}",
                "https://ramadan.example", true);
    }

    static WebResourceRequest mainFrame(String url) {
        // A main-frame GET, not a redirect, with a user gesture; only the URL differs between
        // calls.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void shellLoadsThePageAndSendsOtherPagesToTheSystem() {
        RamadanLauncherActivity page = launch();
        ShadowWebView web = shadowOf(page.webView);
        assertEquals(PAGE, web.getLastLoadedUrl());
        // File access stays off for the page.
        assertFalse(page.webView.getSettings().getAllowFileAccess());
        WebViewClient client = web.getWebViewClient();
        // false keeps the page inside the WebView and starts no activity. true for another host
        // means the shell took the URL itself and opened it with ACTION_VIEW.
        assertFalse(client.shouldOverrideUrlLoading(page.webView, mainFrame(PAGE)));
        assertNull(shadowOf(page).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(page.webView, mainFrame("https://other.example/info")));
        Intent external = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("https://other.example/info", external.getDataString());
    }

    /** Runs apply-then-verify for a suggested city and answers the read-back with storedValue. */
    @SuppressWarnings("unchecked")
    private static RamadanLauncherActivity applySuggestedCity(String storedValue) {
        RamadanLauncherActivity page = launch(new Intent(RuntimeEnvironment.getApplication(), RamadanLauncherActivity.class)
                .putExtra("preselect_city_id_from_native_suggestion", BOGOR));
        assertEquals(BOGOR, page.preselectedCityId);
        page.bridgeInstalled = true; // as on a WebView with the message listener
        ShadowWebView web = shadowOf(page.webView);
        WebViewClient client = web.getWebViewClient();
        // The first finished load triggers the apply script, which stores the city id in
        // localStorage and reloads the same page with location.replace.
        client.onPageFinished(page.webView, PAGE);
        String apply = web.getLastEvaluatedJavascript();
        assertTrue(apply.contains("localStorage.setItem('ruang-ramadan-prayer-city-v1',\"" + BOGOR + "\")"));
        assertTrue(apply.contains("location.replace(" + JSONObject.quote(PAGE) + ")"));
        // Answering "ok" lets the launcher move on to the verify step at the next load.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        // The reload fires start and finish again, and this second finish evaluates only the
        // read-back.
        client.onPageStarted(page.webView, PAGE, null);
        client.onPageFinished(page.webView, PAGE);
        assertEquals("localStorage.getItem('ruang-ramadan-prayer-city-v1')", web.getLastEvaluatedJavascript());
        ((ValueCallback<String>) web.getLastEvaluatedJavascriptCallback()).onReceiveValue(storedValue);
        assertNull(page.preselectedCityId);
        assertTrue(web.getLastEvaluatedJavascript().contains("ramadan:prayer-state"));
        return page;
    }

    @Test
    public void suggestedCityIsWrittenAndReadBack() {
        // A read-back equal to the JSON-quoted Bogor id counts as a match, so no failure toast
        // appears.
        applySuggestedCity("\"" + BOGOR + "\"");
        assertFalse(ShadowToast.showedToast("Saran kota tidak tersimpan; pilih kota manual di halaman Ramadan."));
        // null means nothing was stored, which brings up the failure toast.
        applySuggestedCity("null");
        assertEquals("Saran kota tidak tersimpan; pilih kota manual di halaman Ramadan.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void readyCityFromThePageProvesItAndReturnsToSettingsWithSync() {
        RamadanLauncherActivity page = launch(new Intent(RuntimeEnvironment.getApplication(), RamadanLauncherActivity.class)
                .putExtra("connect_city_after_web_ready", true));
        // The mixed-case name still proves Jakarta, so the name check tolerates this difference in
        // letter case.
        postCity(page, "ready", JAKARTA, "Kota Jakarta");
        assertTrue(AdhanUtils.isBridgeVerified(page));
        Intent settings = shadowOf(page).getNextStartedActivity();
        assertEquals(AdzanSettingsActivity.class.getName(), settings.getComponent().getClassName());
        // The flag asks the settings screen to sync once it opens.
        assertTrue(settings.getBooleanExtra("sync_after_verified_city_connection", false));
        postCity(page, "ready", JAKARTA, "KOTA JAKARTA");
        // A second ready for the same city does not open settings again.
        assertNull("only once", shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void messagesOutsideTheRulesAreIgnored() {
        RamadanLauncherActivity page = launch();
        String ready = "{\"type\":\"PRAYER_CITY\",\"event\":\"ready\",\"cityId\":\"" + JAKARTA + "\",\"cityName\":\"KOTA JAKARTA\"}";
        // Each of these five messages is rejected: another origin, a sub-frame, an unknown extra
        // key, a missing cityName, and OPEN_ADZAN_SETTINGS without detectCity.
        post(page, ready, "https://evil.example", true);
        post(page, ready, "https://ramadan.example", false);
        post(page, ready.replace("}", ",\"extra\":1}"), "https://ramadan.example", true);
        post(page, "{\"type\":\"PRAYER_CITY\",\"event\":\"ready\",\"cityId\":\"" + JAKARTA + "\"}", "https://ramadan.example", true);
        post(page, "{\"type\":\"OPEN_ADZAN_SETTINGS\"}", "https://ramadan.example", true);
        assertFalse(AdhanUtils.isBridgeVerified(page));
        assertNull(shadowOf(page).getNextStartedActivity());
        String log = AdhanUtils.getAdhanPrefs(page).getString("log", "");
        // Counts how often the log holds the rejection text; one entry per rejected message gives
        // 5.
        assertEquals(5, log.split("pesan bridge d").length - 1);
        // Well-formed messages still fail when the id is not in the catalog or the name belongs to
        // another city.
        postCity(page, "ready", "0123456789abcdef0123456789abcdef", "KOTA JAKARTA");
        assertFalse("not in the catalog", AdhanUtils.isBridgeVerified(page));
        postCity(page, "ready", JAKARTA, "KOTA BOGOR");
        assertFalse("another name", AdhanUtils.isBridgeVerified(page));
        post(page, "{\"type\":\"OPEN_ADZAN_SETTINGS\",\"detectCity\":true}", "https://ramadan.example", true);
        // With detectCity true, the settings screen is opened and asked to detect the city at
        // start.
        assertTrue(shadowOf(page).getNextStartedActivity().getBooleanExtra("detect_city_on_start", false));
    }

    @Test
    public void changedCityDropsTheOldProofCacheAndAlarm() {
        RamadanLauncherActivity page = launch();
        postCity(page, "ready", JAKARTA, "KOTA JAKARTA");
        // Simulates state left over from Jakarta: alarms enabled, a month cache and a zone.
        AdhanUtils.getAdhanPrefs(page).edit().putBoolean("enabled", true).putString("cache_2026-12", "{}")
                .putString("zone", "Asia/Jakarta").commit();
        int generation = AdhanUtils.getAdhanPrefs(page).getInt("generation", 0);
        // A loading event for another city withdraws the proof, removes the month cache, turns the
        // alarm off and raises the generation by one.
        postCity(page, "loading", BOGOR, "KOTA BOGOR");
        assertFalse(AdhanUtils.isBridgeVerified(page));
        assertFalse(AdhanUtils.getAdhanPrefs(page).contains("cache_2026-12"));
        assertFalse(AdhanUtils.getAdhanPrefs(page).getBoolean("enabled", true));
        assertEquals(generation + 1, AdhanUtils.getAdhanPrefs(page).getInt("generation", 0));
        postCity(page, "ready", BOGOR, "KOTA BOGOR");
        assertTrue(AdhanUtils.isBridgeVerified(page));
        // The new proof stores Bogor as the bridge city.
        assertEquals(BOGOR, AdhanUtils.getAdhanPrefs(page).getString("bridge_city_id", ""));
    }

    @Test
    public void qiblaMessageSendsABearingIntoThePage() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(-6.2088);
        fix.setLongitude(106.8456);
        fix.setAccuracy(2000f);
        fix.setTime(Instant.now().toEpochMilli());
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // A last-known network fix in Jakarta lets the qibla handler compute a bearing without
        // waiting for an update.
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        RamadanLauncherActivity page = launch();
        post(page, "{\"type\":\"QIBLA\",\"active\":true}", "https://ramadan.example", true);
        assertTrue(page.locationWanted);
        String script = shadowOf(page.webView).getLastEvaluatedJavascript();
        assertTrue(script.contains("window.RamadanQibla.onNativeUpdate("));
        // 15 is the length of "onNativeUpdate(", so the substring is the JSON argument, ending
        // just before the closing ");}".
        JSONObject state = new JSONObject(script.substring(script.indexOf("onNativeUpdate(") + 15, script.lastIndexOf(");}")));
        assertEquals("QIBLA_STATE", state.getString("type"));
        // From this Jakarta fix the qibla bearing is about 295 degrees, accepted within half a
        // degree.
        assertEquals(295.1, state.getDouble("bearing"), 0.5);
        post(page, "{\"type\":\"QIBLA\",\"active\":false}", "https://ramadan.example", true);
        // A qibla message with active false stops the location controller.
        assertFalse(page.locationController.active);
    }
}
