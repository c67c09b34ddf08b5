/*
 * Maintains a local cache of monthly prayer times for one selected Indonesian city and checks that
 * the cache is still usable. syncCache matches the stored city against a bundled catalog,
 * downloads the current and next month through fetchMonthlySchedule, checks each with
 * validateSchedule, and commits both under AdhanUtils.lock. hasValidCache and findSchedule read
 * that cache back, keyed by the yyyy-MM month in the city's own time zone. Province names are
 * normalized by normalizeProvince so that provinceZones can resolve each one to a WIB, WITA or WIT
 * zone id.
 */
package app.prayer;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PrayerSchedule {
    /**
     * The order is binding: validateSchedule reads the times in this order and requires each one
     * to be strictly later than the one before.
     */
    public static final String[] prayerNames = {"subuh", "dzuhur", "ashar", "maghrib", "isya"};

    // Display labels, in the order of prayerNames.
    public static final String[] prayersId = {"Subuh", "Dzuhur", "Ashar", "Maghrib", "Isya"};

    // The three Indonesian zones (WIB, WITA, WIT) that provinceZones maps to.
    public static final List<String> supportedZones = Arrays.asList("Asia/Jakarta", "Asia/Makassar", "Asia/Jayapura");

    // Normalized province name -> time zone id
    public static final HashMap<String, String> provinceZones = new HashMap<>();

    static {
        // provinceZones is declared above this static block, so the map exists before registration
        // runs. Alias spellings that normalize to the same key, such as DAERAH ISTIMEWA YOGYAKARTA
        // and DI YOGYAKARTA, just overwrite one entry with the same zone.
        registerProvinces("Asia/Jakarta", "ACEH,SUMATERA UTARA,SUMATERA BARAT,RIAU,JAMBI,SUMATERA SELATAN,BENGKULU,LAMPUNG,KEPULAUAN BANGKA BELITUNG,BANGKA BELITUNG,KEPULAUAN RIAU,DKI JAKARTA,JAKARTA,JAWA BARAT,JAWA TENGAH,DI YOGYAKARTA,YOGYAKARTA,DAERAH ISTIMEWA YOGYAKARTA,JAWA TIMUR,BANTEN,KALIMANTAN BARAT,KALIMANTAN TENGAH");
        registerProvinces("Asia/Makassar", "KALIMANTAN SELATAN,KALIMANTAN TIMUR,KALIMANTAN UTARA,BALI,NUSA TENGGARA BARAT,NTB,NUSA TENGGARA TIMUR,NTT,SULAWESI UTARA,SULAWESI TENGAH,SULAWESI SELATAN,SULAWESI TENGGARA,SULAWESI BARAT,GORONTALO");
        registerProvinces("Asia/Jayapura", "MALUKU,MALUKU UTARA,PAPUA,PAPUA BARAT,PAPUA TENGAH,PAPUA PEGUNUNGAN,PAPUA SELATAN,PAPUA BARAT DAYA");
    }

    public static void registerProvinces(String zone, String provinces) {
        for (String province : provinces.split(",")) {
            // Keys are stored in normalized form, so lookups must pass names through
            // normalizeProvince as well.
            provinceZones.put(normalizeProvince(province), zone);
        }
    }

    public static String normalizeName(String name) {
        // Null is treated as empty. The text is NFKD-normalized, upper-cased with the root locale,
        // and every whitespace run becomes one space before trimming, so "  kota  bandung "
        // becomes "KOTA BANDUNG".
        return Normalizer.normalize(name == null ? "" : name, Normalizer.Form.NFKD).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    public static JSONObject fetchMonthlySchedule(String cityId, String month) throws IOException, JSONException {
        URL url = new URL("https://api.myquran.com/v3/sholat/jadwal/" + cityId + "/" + month);
        // Rebuilding the URL and rechecking the scheme and host catches any cityId or month text
        // that would change the target; redirects are disabled below so the request cannot leave
        // this host either.
        if (!("https".equals(url.getProtocol()) && "api.myquran.com".equalsIgnoreCase(url.getHost()))) {
            throw new IOException("host ditolak");
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            // A redirect or any other non-200 status ends up in the HTTP exception branch.
            if (connection.getResponseCode() == 200) {
                try (InputStream input = connection.getInputStream();
                     ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                    byte[] buffer = new byte[8192];
                    int total = 0;
                    while (true) {
                        int read = input.read(buffer);
                        if (read != -1) {
                            total += read;
                            // Reject responses larger than 2 MB
                            if (total <= 2000000) {
                                output.write(buffer, 0, read);
                            } else {
                                throw new IOException("respons lebih dari 2 MB");
                            }
                        } else {
                            // The stream is decoded as UTF-8 only after end of stream, and the
                            // JSON is parsed from that text.
                            return new JSONObject(output.toString(StandardCharsets.UTF_8.name()));
                        }
                    }
                }
            } else {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
        } finally {
            // This runs on success and on every exception, including the size and status errors.
            connection.disconnect();
        }
    }

    public static boolean hasValidCache(Context context) {
        SharedPreferences adhanPrefs = AdhanUtils.getAdhanPrefs(context);
        String cityId = adhanPrefs.getString("city_id", "");
        String zone = adhanPrefs.getString("zone", "");
        // A city id must be exactly 32 lowercase hex characters, and the zone must be one of the
        // three supported ids.
        if (!cityId.matches("[a-f0-9]{32}") || !supportedZones.contains(zone) || !AdhanUtils.isBridgeVerified(context)) {
            return false;
        }
        long cacheAt = adhanPrefs.getLong("cacheAt", 0);
        long age = System.currentTimeMillis() - cacheAt;
        // Age is in milliseconds. It allows up to 300000 ms (5 minutes) of clock skew into the
        // future and at most 5356800000 ms, which is 62 days.
        if (cacheAt <= 0 || age < -300000 || age > 5356800000L) {
            return false;
        }
        try {
            LocalDate now = LocalDate.now(ZoneId.of(zone));
            // The ISO date's first seven characters give yyyy-MM for today in the stored zone,
            // which matches the month keys that syncCache writes.
            String cachedMonth = adhanPrefs.getString("cache_" + now.toString().substring(0, 7), null);
            JSONObject data = new JSONObject(cachedMonth).getJSONObject("data");
            String province = normalizeProvince(data.getString("prov"));
            // The cached month must agree with the stored zone, province, city id and city name,
            // and it must contain a row for today.
            if (zone.equals(provinceZones.get(province)) && province.equals(normalizeProvince(adhanPrefs.getString("prov", ""))) && cityId.equals(data.getString("id")) && normalizeName(adhanPrefs.getString("city_name", "")).equals(normalizeName(data.getString("kabko"))) && findSchedule(cachedMonth, now, cityId) != null) {
                return true;
            }
            return false;
        } catch (Exception unused) {
            return false;
        }
    }

    /**
     * Looks up one day in a cached month as stored by syncCache. Returns that day's row only when
     * the month belongs to cityId; null or broken JSON gives null.
     */
    public static JSONObject findSchedule(String json, LocalDate date, String cityId) {
        if (json == null) return null;
        try {
            JSONObject data = new JSONObject(json).getJSONObject("data");
            if (!data.getString("id").equals(cityId)) return null;
            // The day key is the ISO date. A missing day gives null rather than an exception.
            return data.getJSONObject("jadwal").optJSONObject(date.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public static String normalizeProvince(String name) {
        // Like normalizeName, but it also removes dots, so "Kep. Riau" becomes "KEP RIAU" and then
        // maps to KEPULAUAN RIAU below.
        String normalized = Normalizer.normalize(name == null ? "" : name, Normalizer.Form.NFKD).toUpperCase(Locale.ROOT).replace(".", "").replaceAll("\\s+", " ").trim();
        if (normalized.equals("DI YOGYAKARTA") || normalized.equals("DAERAH ISTIMEWA YOGYAKARTA")) {
            return "DI YOGYAKARTA";
        }
        if (normalized.equals("KEP BANGKA BELITUNG")) {
            return "KEPULAUAN BANGKA BELITUNG";
        }
        if (normalized.equals("KEP RIAU")) {
            return "KEPULAUAN RIAU";
        }
        return normalized.equals("DKI") ? "DKI JAKARTA" : normalized;
    }

    public static ValidatedCache syncCache(Context context) throws IOException, JSONException {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences adhanPrefs = AdhanUtils.getAdhanPrefs(applicationContext);
        if (AdhanUtils.isBridgeVerified(applicationContext)) {
            String cityId = adhanPrefs.getString("city_id", "");
            String cityName = adhanPrefs.getString("city_name", "");
            // The generation is captured now and compared again under the lock, so a city change
            // made during the network calls aborts the write.
            int generation = adhanPrefs.getInt("generation", 0);
            if (!cityId.matches("[a-f0-9]{32}") || cityName.length() == 0) {
                throw new IOException("bukti kota tidak lengkap");
            }
            JSONObject catalog;
            try (InputStream input = applicationContext.getAssets().open("prayer-cities.json")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                while (true) {
                    int read = input.read(buffer);
                    // A read of zero or -1 both end the copy.
                    if (read <= 0) {
                        break;
                    }
                    output.write(buffer, 0, read);
                }
                catalog = new JSONObject(output.toString("UTF-8"));
            }
            JSONArray cities = catalog.getJSONArray("cities");
            String catalogName = null;
            for (int i = 0; i < cities.length(); i++) {
                JSONObject city = cities.getJSONObject(i);
                // Both the id and the normalized name must match. The catalog's own spelling is
                // then used to check the API responses.
                if (cityId.equals(city.optString("id")) && normalizeName(cityName).equals(normalizeName(city.optString("lokasi")))) {
                    catalogName = city.optString("lokasi");
                    break;
                }
            }
            if (catalogName != null) {
                String jakartaMonth = YearMonth.now(ZoneId.of("Asia/Jakarta")).toString();
                JSONObject currentMonth;
                // The province, and so the zone, is unknown until the first response arrives, so
                // the first request uses the Jakarta month.
                JSONObject firstResponse = fetchMonthlySchedule(cityId, jakartaMonth);
                String province = firstResponse.getJSONObject("data").getString("prov");
                String zone = provinceZones.get(normalizeProvince(province));
                if (zone != null) {
                    // The current month depends on the province's own time zone
                    String month = YearMonth.now(ZoneId.of(zone)).toString();
                    // The months differ near a month boundary. For example, at 23:00 WIB on a
                    // month's last day it is already 01:00 WIT on the next month's first day, so
                    // the Jayapura month needs its own request.
                    if (month.equals(jakartaMonth)) {
                        currentMonth = firstResponse;
                    } else {
                        currentMonth = fetchMonthlySchedule(cityId, month);
                    }
                    JSONObject nextMonth = fetchMonthlySchedule(cityId, YearMonth.parse(month).plusMonths(1).toString());
                    validateSchedule(currentMonth, cityId, catalogName, month);
                    validateSchedule(nextMonth, cityId, catalogName, YearMonth.parse(month).plusMonths(1).toString());
                    // Both months must report the same normalized province, and the next month's
                    // province must map to the same zone.
                    if (!normalizeProvince(currentMonth.getJSONObject("data").getString("prov")).equals(normalizeProvince(nextMonth.getJSONObject("data").getString("prov"))) || !zone.equals(provinceZones.get(normalizeProvince(nextMonth.getJSONObject("data").getString("prov"))))) {
                        throw new IOException("provinsi/zona antarbulan berbeda");
                    }
                    synchronized (AdhanUtils.lock) {
                        SharedPreferences prefs = applicationContext.getSharedPreferences("ramadan_adzan", Context.MODE_PRIVATE);
                        // The selected city must not have changed while fetching
                        if (!cityId.equals(prefs.getString("city_id", "")) || generation != prefs.getInt("generation", 0) || !AdhanUtils.isBridgeVerified(applicationContext)) {
                            throw new IOException("bukti kota berubah saat sinkronisasi");
                        } else if (!prefs.edit().putString("prov", province).putString("zone", zone).putString("cache_" + month, currentMonth.toString()).putString("cache_" + YearMonth.parse(month).plusMonths(1), nextMonth.toString()).putLong("cacheAt", System.currentTimeMillis()).commit()) {
                            throw new IOException("cache gagal disimpan");
                        } else {
                            return new ValidatedCache();
                        }
                    }
                } else {
                    throw new IOException("provinsi tidak dikenal: " + province);
                }
            } else {
                throw new IOException("kota tidak ada di katalog");
            }
        } else {
            throw new IOException("kota WebView belum terverifikasi");
        }
    }

    public static void validateSchedule(JSONObject response, String cityId, String cityName, String month) throws IOException, JSONException {
        // A missing status is read as false and rejected.
        if (response.optBoolean("status", false)) {
            JSONObject data = response.getJSONObject("data");
            if (cityId.equals(data.getString("id")) && normalizeName(cityName).equals(normalizeName(data.getString("kabko")))) {
                JSONObject days = data.getJSONObject("jadwal");
                YearMonth yearMonth = YearMonth.parse(month);
                // Requiring exactly lengthOfMonth keys, each with the expected date, means the
                // calendar has no missing or extra days.
                if (days.length() == yearMonth.lengthOfMonth()) {
                    for (int day = 1; day <= yearMonth.lengthOfMonth(); day++) {
                        String date = month + String.format(Locale.ROOT, "-%02d", day);
                        JSONObject row = days.optJSONObject(date);
                        if (row != null) {
                            try {
                                int previous = -1;
                                int index = 0;
                                // Every time must be HH:mm and strictly later than the previous one
                                while (index < 5) {
                                    String time = row.getString(prayerNames[index]);
                                    // Only zero-padded 24-hour times from 00:00 to 23:59 pass.
                                    if (!time.matches("(?:[01]\\d|2[0-3]):[0-5]\\d")) {
                                        throw new IOException("tanggal/jam invalid " + date);
                                    }
                                    // A time becomes minutes since midnight, so 04:30 gives 270
                                    // and 11:55 gives 715. Starting previous at -1 lets a first
                                    // time of 00:00 pass.
                                    int minutes = (Integer.parseInt(time.substring(0, 2)) * 60) + Integer.parseInt(time.substring(3));
                                    if (minutes > previous) {
                                        index++;
                                        previous = minutes;
                                    } else {
                                        throw new IOException("tanggal/jam invalid " + date);
                                    }
                                }
                            } catch (Exception e) {
                                // Any failure in a row, such as a missing prayer key or a rejected
                                // time, is rethrown as the same date-specific IOException.
                                throw new IOException("tanggal/jam invalid " + date);
                            }
                        } else {
                            throw new IOException("tanggal/jam invalid " + date);
                        }
                    }
                    return;
                }
                throw new IOException("kalender tidak lengkap");
            }
            throw new IOException("ID/nama kota API tidak cocok");
        }
        throw new IOException("status API invalid");
    }
}
