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
     * validateSchedule requires the times to rise strictly in this order.
     */
    public static final String[] prayerNames = {"subuh", "dzuhur", "ashar", "maghrib", "isya"};

    // Display labels, in the order of prayerNames.
    public static final String[] prayersId = {"Subuh", "Dzuhur", "Ashar", "Maghrib", "Isya"};

    // The three Indonesian zones (WIB, WITA, WIT) that provinceZones maps to.
    public static final List<String> supportedZones = Arrays.asList("Asia/Jakarta", "Asia/Makassar", "Asia/Jayapura");

    // Normalized province name -> time zone id
    public static final HashMap provinceZones = new HashMap<>();

    static {
        // Keys pass through normalizeProvince, so aliases such as DAERAH ISTIMEWA YOGYAKARTA
        // collapse onto one key.
        registerProvinces("Asia/Jakarta", "ACEH,SUMATERA UTARA,SUMATERA BARAT,RIAU,JAMBI,SUMATERA SELATAN,BENGKULU,LAMPUNG,KEPULAUAN BANGKA BELITUNG,BANGKA BELITUNG,KEPULAUAN RIAU,DKI JAKARTA,JAKARTA,JAWA BARAT,JAWA TENGAH,DI YOGYAKARTA,YOGYAKARTA,DAERAH ISTIMEWA YOGYAKARTA,JAWA TIMUR,BANTEN,KALIMANTAN BARAT,KALIMANTAN TENGAH");
        registerProvinces("Asia/Makassar", "KALIMANTAN SELATAN,KALIMANTAN TIMUR,KALIMANTAN UTARA,BALI,NUSA TENGGARA BARAT,NTB,NUSA TENGGARA TIMUR,NTT,SULAWESI UTARA,SULAWESI TENGAH,SULAWESI SELATAN,SULAWESI TENGGARA,SULAWESI BARAT,GORONTALO");
        registerProvinces("Asia/Jayapura", "MALUKU,MALUKU UTARA,PAPUA,PAPUA BARAT,PAPUA TENGAH,PAPUA PEGUNUNGAN,PAPUA SELATAN,PAPUA BARAT DAYA");
    }

    public static void registerProvinces(String str, String str2) {
        for (String normalizeProvince : str2.split(",")) {
            provinceZones.put(normalizeProvince(normalizeProvince), str);
        }
    }

    /**
     * Null becomes an empty string; root-locale uppercasing keeps results independent of device
     * locale. Unlike normalizeProvince, dots are kept.
     */
    public static String normalizeName(String str) {
        return Normalizer.normalize(str == null ? "" : str, Normalizer.Form.NFKD).toUpperCase(Locale.ROOT).replaceAll("\\s+", " ").trim();
    }

    public static JSONObject fetchMonthlySchedule(String str, String str2) throws IOException, JSONException {
        URL url = new URL("https://api.myquran.com/v3/sholat/jadwal/" + str + "/" + str2);
        if (!("https".equals(url.getProtocol()) && "api.myquran.com".equalsIgnoreCase(url.getHost()))) {
            throw new IOException("host ditolak");
        }
        HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so the body always comes from the checked host.
            httpURLConnection.setInstanceFollowRedirects(false);
            httpURLConnection.setConnectTimeout(15000);
            httpURLConnection.setReadTimeout(15000);
            httpURLConnection.setRequestProperty("Accept", "application/json");
            if (httpURLConnection.getResponseCode() == 200) {
                try (InputStream inputStream = httpURLConnection.getInputStream();
                     ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    byte[] bArr = new byte[8192];
                    int i = 0;
                    while (true) {
                        int read = inputStream.read(bArr);
                        if (read != -1) {
                            // The running total is checked before each chunk is stored, so reading
                            // stops once more than 2,000,000 bytes have arrived.
                            i += read;
                            // Reject responses larger than 2 MB
                            if (((long) i) <= 2000000) {
                                byteArrayOutputStream.write(bArr, 0, read);
                            } else {
                                throw new IOException("respons lebih dari 2 MB");
                            }
                        } else {
                            JSONObject jSONObject = new JSONObject(byteArrayOutputStream.toString(StandardCharsets.UTF_8.name()));
                            return jSONObject;
                        }
                    }
                }
            } else {
                // Any status other than 200, redirects included, ends the fetch with an error.
                throw new IOException("HTTP " + httpURLConnection.getResponseCode());
            }
        } finally {
            httpURLConnection.disconnect();
        }
    }

    /**
     * Also requires the cache age to lie between 5 minutes in the future (clock skew) and 62 days,
     * that is 5,356,800,000 ms.
     */
    public static boolean hasValidCache(Context context) {
        SharedPreferences adhanPrefs = AdhanUtils.getAdhanPrefs(context);
        String string = adhanPrefs.getString("city_id", "");
        String string2 = adhanPrefs.getString("zone", "");
        if (!string.matches("[a-f0-9]{32}") || !supportedZones.contains(string2) || !AdhanUtils.isBridgeVerified(context)) {
            return false;
        }
        long j = adhanPrefs.getLong("cacheAt", 0);
        long currentTimeMillis = System.currentTimeMillis() - j;
        if (j <= 0 || currentTimeMillis < -300000 || currentTimeMillis > 5356800000L) {
            return false;
        }
        try {
            // substring(0, 7) gives the same yyyy-MM form that syncCache writes with YearMonth,
            // taken from today in the stored zone.
            LocalDate now = LocalDate.now(ZoneId.of(string2));
            // A missing or malformed entry throws and is caught below, returning false.
            String string3 = adhanPrefs.getString("cache_" + now.toString().substring(0, 7), (String) null);
            JSONObject jSONObject = new JSONObject(string3).getJSONObject("data");
            String normalizeProvince = normalizeProvince(jSONObject.getString("prov"));
            // The cached province must map to the stored zone and match the stored province; id,
            // city name and today's schedule must match too.
            if (string2.equals(provinceZones.get(normalizeProvince)) && normalizeProvince.equals(normalizeProvince(adhanPrefs.getString("prov", ""))) && string.equals(jSONObject.getString("id")) && normalizeName(adhanPrefs.getString("city_name", "")).equals(normalizeName(jSONObject.getString("kabko"))) && findSchedule(string3, now, string) != null) {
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
            return data.getJSONObject("jadwal").optJSONObject(date.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    public static String normalizeProvince(String str) {
        // Dots are removed first, so abbreviations such as "KEP. RIAU" reach the aliases below.
        String replace = Normalizer.normalize(str == null ? "" : str, Normalizer.Form.NFKD).toUpperCase(Locale.ROOT).replace(".", "").replaceAll("\\s+", " ").trim();
        if (replace.equals("DI YOGYAKARTA") || replace.equals("DAERAH ISTIMEWA YOGYAKARTA")) {
            return "DI YOGYAKARTA";
        }
        if (replace.equals("KEP BANGKA BELITUNG")) {
            return "KEPULAUAN BANGKA BELITUNG";
        }
        if (replace.equals("KEP RIAU")) {
            return "KEPULAUAN RIAU";
        }
        return replace.equals("DKI") ? "DKI JAKARTA" : replace;
    }

    /**
     * Stores the current and next month only after both validate and the selected city is
     * unchanged; every failure is an IOException.
     */
    public static ValidatedCache syncCache(Context context) throws IOException, JSONException {
        Context applicationContext = context.getApplicationContext();
        SharedPreferences adhanPrefs = AdhanUtils.getAdhanPrefs(applicationContext);
        if (AdhanUtils.isBridgeVerified(applicationContext)) {
            String string = adhanPrefs.getString("city_id", "");
            String string2 = adhanPrefs.getString("city_name", "");
            // Compared again under the lock before writing.
            int i = adhanPrefs.getInt("generation", 0);
            if (!string.matches("[a-f0-9]{32}") || string2.length() == 0) {
                throw new IOException("bukti kota tidak lengkap");
            }
            JSONObject catalog;
            try (InputStream open = applicationContext.getAssets().open("prayer-cities.json")) {
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] bArr = new byte[8192];
                while (true) {
                    int read = open.read(bArr);
                    if (read <= 0) {
                        break;
                    }
                    byteArrayOutputStream.write(bArr, 0, read);
                }
                catalog = new JSONObject(byteArrayOutputStream.toString("UTF-8"));
            }
            JSONArray jSONArray = catalog.getJSONArray("cities");
            String str = null;
            for (int i2 = 0; i2 < jSONArray.length(); i2++) {
                JSONObject jSONObject = jSONArray.getJSONObject(i2);
                // The city must be in the bundled catalog with the same id and, after
                // normalization, the same name.
                if (string.equals(jSONObject.optString("id")) && normalizeName(string2).equals(normalizeName(jSONObject.optString("lokasi")))) {
                    str = jSONObject.optString("lokasi");
                    break;
                }
            }
            if (str != null) {
                // The province, and hence its zone, is unknown until a response arrives, so the
                // first fetch uses the Jakarta month.
                String string3 = YearMonth.now(ZoneId.of("Asia/Jakarta")).toString();
                JSONObject jSONObject2;
                JSONObject jSONObject3 = fetchMonthlySchedule(string, string3);
                String string4 = jSONObject3.getJSONObject("data").getString("prov");
                String str2 = (String) provinceZones.get(normalizeProvince(string4));
                if (str2 != null) {
                    // The current month depends on the province's own time zone
                    String string5 = YearMonth.now(ZoneId.of(str2)).toString();
                    // Near a month boundary the province's zone may be in another month, since
                    // Asia/Jayapura runs two hours ahead of Asia/Jakarta; only then is it
                    // refetched.
                    if (string5.equals(string3)) {
                        jSONObject2 = jSONObject3;
                    } else {
                        jSONObject2 = fetchMonthlySchedule(string, string5);
                    }
                    // The following month is stored too, so the cache survives the rollover.
                    JSONObject jSONObject4 = fetchMonthlySchedule(string, YearMonth.parse(string5).plusMonths(1).toString());
                    validateSchedule(jSONObject2, string, str, string5);
                    validateSchedule(jSONObject4, string, str, YearMonth.parse(string5).plusMonths(1).toString());
                    // Both months must report the same province, mapping to the same zone.
                    if (!normalizeProvince(jSONObject2.getJSONObject("data").getString("prov")).equals(normalizeProvince(jSONObject4.getJSONObject("data").getString("prov"))) || !str2.equals(provinceZones.get(normalizeProvince(jSONObject4.getJSONObject("data").getString("prov"))))) {
                        throw new IOException("provinsi/zona antarbulan berbeda");
                    }
                    synchronized (AdhanUtils.lock) {
                        SharedPreferences sharedPreferences = applicationContext.getSharedPreferences("ramadan_adzan", 0);
                        // The selected city must not have changed while fetching
                        if (!string.equals(sharedPreferences.getString("city_id", "")) || i != sharedPreferences.getInt("generation", 0) || !AdhanUtils.isBridgeVerified(applicationContext)) {
                            throw new IOException("bukti kota berubah saat sinkronisasi");
                        } else if (!sharedPreferences.edit().putString("prov", string4).putString("zone", str2).putString("cache_" + string5, jSONObject2.toString()).putString("cache_" + YearMonth.parse(string5).plusMonths(1), jSONObject4.toString()).putLong("cacheAt", System.currentTimeMillis()).commit()) {
                            throw new IOException("cache gagal disimpan");
                        } else {
                            ValidatedCache validatedCache = new ValidatedCache();
                            return validatedCache;
                        }
                    }
                } else {
                    throw new IOException("provinsi tidak dikenal: " + string4);
                }
            } else {
                throw new IOException("kota tidak ada di katalog");
            }
        } else {
            throw new IOException("kota WebView belum terverifikasi");
        }
    }

    public static void validateSchedule(JSONObject jSONObject, String str, String str2, String str3) throws IOException, JSONException {
        if (jSONObject.optBoolean("status", false)) {
            JSONObject jSONObject2 = jSONObject.getJSONObject("data");
            if (str.equals(jSONObject2.getString("id")) && normalizeName(str2).equals(normalizeName(jSONObject2.getString("kabko")))) {
                JSONObject jSONObject3 = jSONObject2.getJSONObject("jadwal");
                YearMonth parse = YearMonth.parse(str3);
                // With the count equal to the month length and every day key present, no extra
                // keys can remain.
                if (jSONObject3.length() == parse.lengthOfMonth()) {
                    for (int i = 1; i <= parse.lengthOfMonth(); i++) {
                        // Day 7 appends "-07" to the month.
                        String format = str3 + String.format(Locale.ROOT, "-%02d", new Object[]{Integer.valueOf(i)});
                        JSONObject optJSONObject = jSONObject3.optJSONObject(format);
                        if (optJSONObject != null) {
                            try {
                                String[] strArr = prayerNames;
                                int i2 = -1;
                                int i3 = 0;
                                // Every time must be HH:mm and strictly later than the previous one
                                while (i3 < 5) {
                                    String string = optJSONObject.getString(strArr[i3]);
                                    if (!string.matches("(?:[01]\\d|2[0-3]):[0-5]\\d")) {
                                        throw new IOException("tanggal/jam invalid " + format);
                                    }
                                    // Minutes since midnight, e.g. "04:35" gives 4 * 60 + 35 =
                                    // 275.
                                    int parseInt = (Integer.parseInt(string.substring(0, 2)) * 60) + Integer.parseInt(string.substring(3));
                                    if (parseInt > i2) {
                                        i3++;
                                        i2 = parseInt;
                                    } else {
                                        throw new IOException("tanggal/jam invalid " + format);
                                    }
                                }
                            } catch (Exception e2) {
                                // Any failure here, such as a missing prayer key, gets this same
                                // message.
                                throw new IOException("tanggal/jam invalid " + format);
                            }
                        } else {
                            throw new IOException("tanggal/jam invalid " + format);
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
