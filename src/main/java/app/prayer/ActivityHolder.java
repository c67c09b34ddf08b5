/*
 * Validates messages the Ramadan page posts through the WebView bridge and turns each accepted one
 * into an action on the launcher activity. Depending on type, it records city state, starts or
 * stops the location controller, or opens the adhan settings screen. Rejection has two stages:
 * frame and origin are checked before any parsing, and after that any parse error, field mismatch,
 * or unknown type or event throws into the single catch, which only logs. Shared state lives on
 * the activity: this listener reads and clears connectCityAfterReady and writes locationWanted.
 */
package app.prayer;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.brisanex.ruangramadan.AdzanSettingsActivity;
import com.brisanex.ruangramadan.RamadanLauncherActivity;

import org.json.JSONObject;

/**
 * Holds the launcher activity that QiblaCompass posts its state to, and receives the page's
 * messages on the main thread as the bridge's listener.
 */
public final class ActivityHolder implements WebViewCompat.WebMessageListener {
    /**
     * Public so collaborators such as QiblaCompass can reach the launcher through holder.activity.
     */
    public final RamadanLauncherActivity activity;

    public ActivityHolder(RamadanLauncherActivity activity) { this.activity = activity; }

    /**
     * Counts only a main-frame message from the Ramadan origin whose data is one JSON object with
     * exactly the fields of its type; anything else is logged and ignored.
     */
    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame,
            JavaScriptReplyProxy replyProxy) {
        // Checked before parsing, so a subframe or another origin never reaches JSON handling; the
        // only effect is a log line.
        if (!isMainFrame || !AdhanUtils.isRamadanUrl(sourceOrigin)) {
            AdhanUtils.appendLog(activity, "pesan bridge ditolak: bukan frame utama/origin Ramadan");
            return;
        }
        try {
            // Malformed data or a missing type field throws here and ends in the catch below.
            JSONObject data = new JSONObject(message.getData());
            String type = data.getString("type");
            if ("PRAYER_CITY".equals(type)) {
                AdhanUtils.requireExactFields(data, "type", "event", "cityId", "cityName");
                String event = data.getString("event");
                String cityId = data.getString("cityId");
                String cityName = data.getString("cityName");
                // Only these three event values pass; anything else is thrown to the catch, so
                // nothing is recorded.
                if (!"ready".equals(event) && !"loading".equals(event) && !"error".equals(event)) {
                    throw new IllegalArgumentException("event tidak dikenal");
                }
                // A ready city counts only under its catalog id and the same name.
                if ("ready".equals(event)) {
                    // For example, a ready report whose id is absent from the catalog, or whose
                    // name normalizes differently from the catalog name for that id, is recorded
                    // as error.
                    String catalogName = AdhanUtils.loadCityCatalog(activity).get(cityId);
                    if (catalogName == null || !PrayerSchedule.normalizeName(catalogName)
                            .equals(PrayerSchedule.normalizeName(cityName))) event = "error";
                }
                // The redirect needs both a true result from recordBridgeState and a pending
                // connection; the flag is cleared first, so a later ready message does not
                // redirect again.
                if (AdhanUtils.recordBridgeState(activity, event, cityId, cityName) && activity.connectCityAfterReady) {
                    activity.connectCityAfterReady = false;
                    // CLEAR_TOP removes activities above an existing settings screen in the task,
                    // and finish closes the launcher, so control returns to settings with the sync
                    // request.
                    activity.startActivity(new Intent(activity, AdzanSettingsActivity.class)
                            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                            .putExtra("sync_after_verified_city_connection", true));
                    activity.finish();
                }
            } else if ("QIBLA".equals(type)) {
                AdhanUtils.requireExactFields(data, "type", "active");
                // Stored on the activity and acted on at once: true starts the location
                // controller, false stops it.
                activity.locationWanted = data.getBoolean("active");
                if (activity.locationWanted) activity.locationController.start();
                else activity.locationController.stop();
            } else if ("OPEN_ADZAN_SETTINGS".equals(type)) {
                AdhanUtils.requireExactFields(data, "type", "detectCity");
                // Unlike the ready redirect, this keeps the launcher running and adds no
                // CLEAR_TOP; detectCity is forwarded as detect_city_on_start.
                activity.startActivity(new Intent(activity, AdzanSettingsActivity.class)
                        .putExtra("detect_city_on_start", data.getBoolean("detectCity")));
            } else {
                throw new IllegalArgumentException("tipe tidak dikenal");
            }
        } catch (Exception e) {
            // Every validation failure above lands here: the message is dropped and only the
            // exception text is logged.
            AdhanUtils.appendLog(activity, "pesan bridge diabaikan: " + e.getMessage());
        }
    }
}
