/*
 * Keeps the adhan feature's shared state in one private preferences file, along with the checks
 * built on that state. City events from the WebView bridge go to recordBridgeState, which either
 * stores a verified city record or calls markBridgeUnverified. That path and stopAdhan disable
 * playback, bump a generation counter, clear alarms and stop the service. isAdhanReady and
 * getBlockingReason combine platform permissions with the bridge proof and the schedule cache. The
 * remaining helpers load the city catalog, find nearby cities, match the Ramadan URL and smooth
 * compass angles.
 */
package app.prayer;

import android.Manifest;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.brisanex.ruangramadan.AdhanService;

import java.time.Instant;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdhanUtils {
  /**
   * Other classes open this file by the same literal name, so the two names must stay equal.
   */
  private static final String PREFS_NAME = "ramadan_adzan";
  private static final String KEY_LOG = "log";
  private static final String KEY_CITY_ID = "city_id";
  private static final String KEY_CITY_NAME = "city_name";
  private static final String KEY_BRIDGE_STAGE = "bridge_stage";
  private static final String KEY_BRIDGE_STATUS = "bridge_status";
  private static final String KEY_BRIDGE_VERIFIED = "bridge_verified";
  private static final String KEY_BRIDGE_CITY_ID = "bridge_city_id";
  private static final String KEY_BRIDGE_ORIGIN = "bridge_origin";
  private static final String KEY_BRIDGE_VERSION = "bridge_version";
  private static final String KEY_BRIDGE_LAST_SEEN = "bridge_last_seen";
  private static final String KEY_CACHE_AT = "cacheAt";
  private static final String KEY_ZONE = "zone";
  private static final String KEY_PROVINCE = "prov";
  private static final String KEY_ENABLED = "enabled";
  private static final String KEY_GENERATION = "generation";
  private static final String KEY_PLAYBACK_TOKEN = "playback_token";
  private static final String RAMADAN_ORIGIN = "https://ramadan.example";
  /**
   * isBridgeVerified requires the stored version to equal this value, so changing it invalidates
   * every saved proof until the next ready event.
   */
  private static final int BRIDGE_VERSION = 2;
  /**
   * This is the share of the remaining gap that each blendAngle call closes; with it, a 20° gap
   * moves 4.4°.
   */
  private static final double SENSOR_ALPHA = 0.22;

  public static volatile HashMap<String, String> cityCatalog;

  /**
   * This monitor keeps preference updates and PlayerPreparedListener's start-or-stop decision from
   * interleaving. Java monitors are reentrant, so recordBridgeState can reach stopAdhan and
   * appendLog while holding it without blocking.
   */
  public static final Object lock = new Object();

  public static SharedPreferences getAdhanPrefs(Context context) {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * Each entry is one line, with embedded newlines turned into spaces. Past 12000 characters only
   * the last 10000 are kept and the broken first line is dropped: a 12050-character log keeps
   * characters 2050 onward, then only what follows their first newline.
   */
  public static void appendLog(Context context, String message) {
    synchronized (lock) {
      SharedPreferences prefs = getAdhanPrefs(context);
      String existing = prefs.getString(KEY_LOG, "");
      String line = Instant.now() + " · " + message.replace('\n', ' ') + "\n";
      String updated = existing + line;
      if (updated.length() > 12000) {
        updated = updated.substring(updated.length() - 10000);
        int newline = updated.indexOf('\n');
        if (newline >= 0) updated = updated.substring(newline + 1);
      }
      prefs.edit().putString(KEY_LOG, updated).commit();
    }
  }

  /**
   * Returns true only when a ready event's proof is committed. Switching from a non-empty stored
   * city to a different id first cancels adhan and clears the schedule cache, so old alarms do not
   * outlive a city change. An error event unverifies only if a proof currently holds, and any
   * other non-ready event just records a stage message.
   */
  public static boolean recordBridgeState(
      Context context, String event, String cityId, String cityName) {
    synchronized (lock) {
      SharedPreferences prefs = getAdhanPrefs(context);
      String oldCity = prefs.getString(KEY_CITY_ID, "");
      boolean cityChanged = !oldCity.isEmpty() && !oldCity.equals(cityId);
      if (cityChanged) {
        markBridgeUnverified(context, "kota WebView berubah; alarm lama dibatalkan");
        clearPrayerCache(prefs);
      }
      if ("error".equals(event)) {
        if (isBridgeVerified(context)) {
          markBridgeUnverified(context, "jadwal kota di halaman Ramadan belum valid");
        }
        return false;
      }
      if (!"ready".equals(event)) {
        prefs
            .edit()
            .putString(
                KEY_BRIDGE_STAGE,
                cityChanged
                    ? "kota baru sedang dimuat; alarm lama tetap nonaktif"
                    : "menunggu jadwal kota di halaman Ramadan")
            .commit();
        return false;
      }
      long now = System.currentTimeMillis();
      // One commit writes every field that isBridgeVerified checks; if the commit fails, the proof
      // is reset and adhan is stopped.
      boolean saved =
          prefs
              .edit()
              .putBoolean(KEY_BRIDGE_VERIFIED, true)
              .putString(KEY_BRIDGE_CITY_ID, cityId)
              .putString(KEY_CITY_ID, cityId)
              .putString(KEY_CITY_NAME, cityName)
              .putString(KEY_BRIDGE_ORIGIN, RAMADAN_ORIGIN)
              .putInt(KEY_BRIDGE_VERSION, BRIDGE_VERSION)
              .putLong(KEY_BRIDGE_LAST_SEEN, now)
              .putString(
                  KEY_BRIDGE_STATUS,
                  "kota dari origin HTTPS terverifikasi dan cocok dengan katalog APK")
              .putString(KEY_BRIDGE_STAGE, "kota Ramadan siap di WebView native")
              .commit();
      if (!saved) markBridgeUnverified(context, "bukti kota WebView gagal disimpan");
      return saved;
    }
  }

  /**
   * Removes the proof fields, records the given text as both status and stage, then stops adhan
   * with the same text. The current city id and name are kept, which is what lets
   * recordBridgeState detect a later city change.
   */
  public static void markBridgeUnverified(Context context, String status) {
    getAdhanPrefs(context)
        .edit()
        .putBoolean(KEY_BRIDGE_VERIFIED, false)
        .remove(KEY_BRIDGE_CITY_ID)
        .remove(KEY_BRIDGE_ORIGIN)
        .remove(KEY_BRIDGE_VERSION)
        .putString(KEY_BRIDGE_STATUS, status)
        .putString(KEY_BRIDGE_STAGE, status)
        .commit();
    stopAdhan(context, status);
  }

  /**
   * Removals queued while iterating getAll take effect only in the single commit at the end.
   */
  public static void clearPrayerCache(SharedPreferences prefs) {
    SharedPreferences.Editor editor = prefs.edit();
    for (String key : prefs.getAll().keySet()) {
      if (key.startsWith("cache_")) editor.remove(key);
    }
    editor.remove(KEY_CACHE_AT).remove(KEY_ZONE).remove(KEY_PROVINCE).commit();
  }

  /**
   * Disables opt-in and increments the generation before stopping alarms and the service.
   * PlayerPreparedListener checks both values under this lock, so a player whose service holds an
   * older generation finishes preparing without starting.
   */
  public static void stopAdhan(Context context, String log) {
    synchronized (lock) {
      SharedPreferences prefs = getAdhanPrefs(context);
      prefs
          .edit()
          .putBoolean(KEY_ENABLED, false)
          .putInt(KEY_GENERATION, prefs.getInt(KEY_GENERATION, 0) + 1)
          .remove(KEY_PLAYBACK_TOKEN)
          .commit();
      PrayerAlarms.clearSchedule(context);
      context.stopService(new Intent(context, AdhanService.class));
      appendLog(context, log);
    }
  }

  /**
   * Uses the same checks in the same order as isAdhanReady, returning the first failing reason or
   * the ready text, so the two methods must change together.
   */
  public static String getBlockingReason(Context context) {
    if (Build.VERSION.SDK_INT < 26) return "Android <26";
    if (!hasExactAlarmPermission(context)) return "alarm presisi belum diizinkan";
    if (!areNotificationsAllowed(context)) return "notifikasi diblokir";
    if (!isBridgeVerified(context)) return "bukti kota web belum tervalidasi";
    if (!PrayerSchedule.hasValidCache(context)) {
      return "cache jadwal kedaluwarsa atau identitas/zona belum valid";
    }
    return "siap";
  }

  public static boolean isAdhanReady(Context context) {
    return canScheduleAdhan(context)
        && isBridgeVerified(context)
        && PrayerSchedule.hasValidCache(context);
  }

  public static boolean canScheduleAdhan(Context context) {
    return Build.VERSION.SDK_INT >= 26
        && hasExactAlarmPermission(context)
        && areNotificationsAllowed(context);
  }

  /**
   * Exact alarms need no user grant below API 31.
   */
  public static boolean hasExactAlarmPermission(Context context) {
    if (Build.VERSION.SDK_INT < 31) return true;
    AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
    return alarmManager.canScheduleExactAlarms();
  }

  /**
   * Notifications count as blocked by a missing runtime permission from API 33, by the app-wide
   * switch from API 24, or by the adhan channel set to no importance from API 26. A channel that
   * has not been created yet counts as allowed.
   */
  public static boolean areNotificationsAllowed(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= 33
        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    if (Build.VERSION.SDK_INT >= 24 && !manager.areNotificationsEnabled()) return false;
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel channel = manager.getNotificationChannel(AdhanService.CHANNEL_ID);
      if (channel != null
          && channel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
        return false;
      }
    }
    return true;
  }

  /**
   * Every field written by recordBridgeState must agree: the bridge and current city ids must be
   * equal and 32 lowercase hex characters, the name non-empty, and origin and version matching.
   * The age may be up to five minutes negative and at most 62 days; the L suffixes keep
   * 5,356,800,000 ms from overflowing int arithmetic.
   */
  public static boolean isBridgeVerified(Context context) {
    SharedPreferences prefs = getAdhanPrefs(context);
    String cityId = prefs.getString(KEY_BRIDGE_CITY_ID, "");
    long lastSeen = prefs.getLong(KEY_BRIDGE_LAST_SEEN, 0);
    long now = System.currentTimeMillis();
    long age = now - lastSeen;
    return prefs.getBoolean(KEY_BRIDGE_VERIFIED, false)
        && RAMADAN_ORIGIN.equals(prefs.getString(KEY_BRIDGE_ORIGIN, null))
        && prefs.getInt(KEY_BRIDGE_VERSION, 0) == BRIDGE_VERSION
        && cityId.matches("[0-9a-f]{32}")
        && cityId.equals(prefs.getString(KEY_CITY_ID, null))
        && !prefs.getString(KEY_CITY_NAME, "").isEmpty()
        && lastSeen > 0
        && age >= -5 * 60_000L
        && age <= 62L * 24L * 60L * 60L * 1000L;
  }

  /**
   * Double-checked load: once the catalog is filled, the volatile read skips locking. The asset is
   * read in 4 KiB chunks and rejected past 1 MiB, rows with a bad id or empty lokasi are skipped,
   * and a repeated id keeps the later name. A failure caches nothing, so the next call retries.
   */
  public static Map<String, String> loadCityCatalog(Context context) {
    Map<String, String> cached = cityCatalog;
    if (cached != null) return cached;
    synchronized (AdhanUtils.class) {
      if (cityCatalog != null) return cityCatalog;
      try (InputStream input = context.getAssets().open("prayer-cities.json");
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[4096];
        int read;
        int total = 0;
        while ((read = input.read(buffer)) > 0) {
          total += read;
          if (total > 1024 * 1024) throw new JSONException("catalog too large");
          output.write(buffer, 0, read);
        }
        JSONArray cities = new JSONObject(output.toString(StandardCharsets.UTF_8.name()))
            .getJSONArray("cities");
        HashMap<String, String> catalog = new HashMap<>();
        for (int i = 0; i < cities.length(); i++) {
          JSONObject city = cities.getJSONObject(i);
          String id = city.optString("id");
          String name = city.optString("lokasi");
          if (id.matches("[a-f0-9]{32}") && !name.isEmpty()) catalog.put(id, name);
        }
        cityCatalog = catalog;
        return catalog;
      } catch (IOException | JSONException e) {
        throw sneakyThrow(e);
      }
    }
  }

  /**
   * Throws unless the field names match exactly: the count check catches extra fields, the has
   * loop catches missing names, and the key loop catches unknown names. For example, fields id and
   * x checked against names id and name fail on the missing name.
   */
  public static void requireExactFields(JSONObject object, String... names) {
    try {
      if (object.length() != names.length) throw new JSONException("extra/missing fields");
      for (String name : names) if (!object.has(name)) throw new JSONException("missing field");
      Iterator<String> fields = object.keys();
      while (fields.hasNext()) {
        String field = fields.next();
        boolean allowed = false;
        for (String name : names) if (name.equals(field)) allowed = true;
        if (!allowed) throw new JSONException("unknown field");
      }
    } catch (JSONException e) {
      throw sneakyThrow(e);
    }
  }

  /**
   * Any malformed row, unparsable coordinate, point outside latitude -11..6 and longitude 94..141,
   * or row past the 600th fails the whole lookup with an IOException instead of being skipped.
   * Distance ties sort by city id, so the order is repeatable.
   */
  public static List<CitySuggestion> findNearestCities(Context context, double latitude, double longitude)
      throws IOException {
    if (!isCoordinate(latitude, longitude)) {
      throw new IOException("Koordinat perkiraan tidak valid.");
    }
    List<CitySuggestion> suggestions = new ArrayList<>();
    try (BufferedReader reader =
        new BufferedReader(
            new InputStreamReader(
                context.getAssets().open("prayer-city-centroids.tsv"), StandardCharsets.UTF_8))) {
      String line;
      int count = 0;
      while ((line = reader.readLine()) != null) {
        if (line.trim().isEmpty()) continue;
        String[] columns = line.split("\\t", -1);
        if (columns.length != 4) throw new IOException("Indeks kota offline tidak valid.");
        if (!columns[0].matches("[a-f0-9]{32}") || columns[1].trim().isEmpty()) {
          throw new IOException("Data kota offline tidak valid.");
        }
        double cityLatitude = Double.parseDouble(columns[2]);
        double cityLongitude = Double.parseDouble(columns[3]);
        if (cityLatitude < -11 || cityLatitude > 6 || cityLongitude < 94 || cityLongitude > 141) {
          throw new IOException("Titik referensi kota di luar Indonesia.");
        }
        double distance = haversineKm(latitude, longitude, cityLatitude, cityLongitude);
        suggestions.add(new CitySuggestion(columns[0], columns[1], distance));
        if (++count > 600) throw new IOException("Indeks kota offline melebihi batas.");
      }
    } catch (NumberFormatException e) {
      throw new IOException("Koordinat kota offline tidak valid.", e);
    }
    if (suggestions.isEmpty()) throw new IOException("Indeks kota offline kosong.");
    suggestions.sort(
        java.util.Comparator.<CitySuggestion>comparingDouble(
                suggestion -> suggestion.distanceKm)
            .thenComparing(suggestion -> suggestion.cityId));
    // No suggestion when even the nearest city is more than 500 km away.
    if (suggestions.get(0).distanceKm > 500) return Collections.emptyList();
    return new ArrayList<>(suggestions.subList(0, Math.min(3, suggestions.size())));
  }

  public static boolean isCoordinate(double latitude, double longitude) {
    return !Double.isInfinite(latitude) && !Double.isNaN(latitude)
        && !Double.isInfinite(longitude) && !Double.isNaN(longitude)
        && latitude >= -90 && latitude <= 90
        && longitude >= -180 && longitude <= 180;
  }

  /**
   * Computes haversine distance in kilometres on a sphere of mean Earth radius; one degree of
   * latitude comes to about 111.2 km.
   */
  private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
    double radius = 6371.0088;
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double startLatitude = Math.toRadians(lat1);
    double endLatitude = Math.toRadians(lat2);
    double a =
        Math.sin(dLat / 2) * Math.sin(dLat / 2)
            + Math.cos(startLatitude)
                * Math.cos(endLatitude)
                * Math.sin(dLon / 2)
                * Math.sin(dLon / 2);
    return radius * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
  }

  /**
   * Only the bare site root passes: https, the fixed host in any letter case, the default or 443
   * port, no user info, query or fragment, and an empty or single-slash path.
   */
  public static boolean isRamadanUrl(Uri uri) {
    if (uri == null
        || !"https".equalsIgnoreCase(uri.getScheme())
        || !"ramadan.example".equalsIgnoreCase(uri.getHost())) {
      return false;
    }
    String path = uri.getPath();
    return uri.getUserInfo() == null
        && uri.getQuery() == null
        && uri.getFragment() == null
        && (uri.getPort() == -1 || uri.getPort() == 443)
        && (path == null || path.isEmpty() || "/".equals(path));
  }

  /** Normalizes an angle into [0, 360); returns NaN for non-finite input. */
  public static double normalizeDegrees(double degrees) {
    if (Double.isNaN(degrees) || Double.isInfinite(degrees)) return Double.NaN;
    // Java's % keeps the dividend's sign, so -30 stays -30 here and becomes 330 below.
    double normalized = degrees % 360.0;
    return normalized < 0 ? normalized + 360.0 : normalized;
  }

  /**
   * Moves the current bearing toward the target by a fixed weight along the shorter arc. Returns
   * NaN when the target is not finite and the normalized target when the current bearing is not
   * finite.
   */
  public static double blendAngle(double current, double target) {
    if (Double.isNaN(target) || Double.isInfinite(target)) return Double.NaN;
    if (Double.isNaN(current) || Double.isInfinite(current) || Double.isNaN(SENSOR_ALPHA)
        || Double.isInfinite(SENSOR_ALPHA)) {
      return normalizeDegrees(target);
    }
    double easing = Math.max(0.0, Math.min(1.0, SENSOR_ALPHA));
    double start = normalizeDegrees(current);
    double end = normalizeDegrees(target);
    // Maps the difference into [-180, 180) so the step follows the shorter arc: from 350 to 10,
    // (10 - 350 + 540) % 360 - 180 = 20, so the result is 354.4.
    double shortestSignedDelta = ((end - start + 540.0) % 360.0) - 180.0;
    return normalizeDegrees(current + easing * shortestSignedDelta);
  }

  /** Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast is erased at runtime and callers infer T as RuntimeException, so the original
    // checked exception is thrown unchanged without a throws clause. The return type only lets
    // callers write throw sneakyThrow(e) so the compiler treats that path as ending.
    throw (T) thrown;
  }
}
