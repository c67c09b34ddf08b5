/*
 * Stand-in for the MyQuran v3 schedule API (api.myquran.com), which can't be reached here. It serves
 * GET /v3/sholat/jadwal/{cityId}/{yyyy-MM} over HTTPS for the cities of the app's own catalog
 * (src/main/assets), computing each day's times with the adhan library at the city's coordinates
 * in its province's zone, with Indonesia's angles (Fajr 20°, Isha 18°, Shafi asr). The app reaches
 * it through settings only: a hosts file maps api.myquran.com to 127.0.0.1 and a trust store holds
 * this server's self-signed certificate (see pom.xml and README).
 */
package myquran;

import com.batoulapps.adhan.CalculationMethod;
import com.batoulapps.adhan.CalculationParameters;
import com.batoulapps.adhan.Coordinates;
import com.batoulapps.adhan.Madhab;
import com.batoulapps.adhan.PrayerTimes;
import com.batoulapps.adhan.data.DateComponents;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class MyQuranStub {
    private static final Pattern PATH = Pattern.compile("/v3/sholat/jadwal/([a-f0-9]{32})/(\\d{4}-(?:0[1-9]|1[0-2]))");
    private static final Pattern CITY = Pattern.compile("\\{\"id\":\"([a-f0-9]{32})\",\"lokasi\":\"([^\"]+)\"\\}");
    private static final DateTimeFormatter TANGGAL = DateTimeFormatter.ofPattern("EEEE, dd/MM/yyyy", new Locale("id", "ID"));

    /** Province and zone of each catalog city, kept here as the real service keeps them. */
    private static final Map<String, String[]> PROVINCES = new HashMap<>();

    static {
        province("DKI JAKARTA", "Asia/Jakarta", "KOTA JAKARTA");
        province("JAWA BARAT", "Asia/Jakarta", "KOTA BOGOR", "KOTA BANDUNG");
        province("JAWA TENGAH", "Asia/Jakarta", "KOTA SEMARANG");
        province("DI YOGYAKARTA", "Asia/Jakarta", "KOTA YOGYAKARTA");
        province("JAWA TIMUR", "Asia/Jakarta", "KOTA SURABAYA");
        province("SUMATERA UTARA", "Asia/Jakarta", "KOTA MEDAN");
        province("SUMATERA SELATAN", "Asia/Jakarta", "KOTA PALEMBANG");
        province("KALIMANTAN BARAT", "Asia/Jakarta", "KOTA PONTIANAK");
        province("BALI", "Asia/Makassar", "KOTA DENPASAR");
        province("SULAWESI SELATAN", "Asia/Makassar", "KOTA MAKASSAR");
        province("KALIMANTAN TIMUR", "Asia/Makassar", "KOTA BALIKPAPAN");
        province("SULAWESI UTARA", "Asia/Makassar", "KOTA MANADO");
        province("MALUKU", "Asia/Jayapura", "KOTA AMBON");
        province("PAPUA", "Asia/Jayapura", "KOTA JAYAPURA");
    }

    private static void province(String province, String zone, String... cities) {
        for (String city : cities) PROVINCES.put(city, new String[] {province, zone});
    }

    /** One catalog city: name, province, zone and coordinates. */
    private static final class City {
        final String name, province, zone;
        final double latitude, longitude;

        City(String name, String[] province, double latitude, double longitude) {
            this.name = name;
            this.province = province[0];
            this.zone = province[1];
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    private final Map<String, City> cities = new HashMap<>();

    /** Reads the app's catalog and centroid index from its assets folder. */
    public MyQuranStub(File assets) throws IOException {
        Map<String, String> names = new HashMap<>();
        Matcher city = CITY.matcher(new String(Files.readAllBytes(new File(assets, "prayer-cities.json").toPath()), StandardCharsets.UTF_8));
        while (city.find()) names.put(city.group(1), city.group(2));
        for (String line : Files.readAllLines(new File(assets, "prayer-city-centroids.tsv").toPath(), StandardCharsets.UTF_8)) {
            String[] columns = line.split("\t");
            if (columns.length != 4 || !columns[1].equals(names.get(columns[0])) || !PROVINCES.containsKey(columns[1])) continue;
            cities.put(columns[0], new City(columns[1], PROVINCES.get(columns[1]),
                    Double.parseDouble(columns[2]), Double.parseDouble(columns[3])));
        }
    }

    /** The answer to one request path: HTTP status and JSON body. */
    Object[] answer(String path) {
        Matcher request = PATH.matcher(path);
        if (!request.matches()) return new Object[] {400, "{\"status\":false,\"message\":\"permintaan tidak valid\"}"};
        City city = cities.get(request.group(1));
        if (city == null) return new Object[] {404, "{\"status\":false,\"message\":\"kota tidak ditemukan\"}"};
        YearMonth month = YearMonth.parse(request.group(2));
        CalculationParameters parameters = CalculationMethod.OTHER.getParameters();
        parameters.fajrAngle = 20;
        parameters.ishaAngle = 18;
        parameters.madhab = Madhab.SHAFI;
        SimpleDateFormat hhmm = new SimpleDateFormat("HH:mm", Locale.ROOT);
        hhmm.setTimeZone(TimeZone.getTimeZone(city.zone));
        StringBuilder days = new StringBuilder();
        for (int day = 1; day <= month.lengthOfMonth(); day++) {
            LocalDate date = month.atDay(day);
            PrayerTimes times = new PrayerTimes(new Coordinates(city.latitude, city.longitude),
                    new DateComponents(date.getYear(), date.getMonthValue(), day), parameters);
            if (day > 1) days.append(',');
            days.append('"').append(date).append("\":{\"tanggal\":\"").append(date.format(TANGGAL)).append('"');
            Date[] prayers = {times.fajr, times.dhuhr, times.asr, times.maghrib, times.isha};
            String[] keys = {"subuh", "dzuhur", "ashar", "maghrib", "isya"};
            for (int i = 0; i < 5; i++) days.append(",\"").append(keys[i]).append("\":\"").append(hhmm.format(prayers[i])).append('"');
            days.append('}');
        }
        return new Object[] {200, "{\"status\":true,\"data\":{\"id\":\"" + request.group(1) + "\",\"kabko\":\"" + city.name
                + "\",\"prov\":\"" + city.province + "\",\"jadwal\":{" + days + "}}}"};
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object[] answer = "GET".equals(exchange.getRequestMethod())
                ? answer(exchange.getRequestURI().getPath())
                : new Object[] {405, "{\"status\":false,\"message\":\"metode tidak didukung\"}"};
        byte[] body = ((String) answer[1]).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders((Integer) answer[0], body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Serves on the loopback address at port with the PKCS12 key pair in keyStore. */
    public static HttpsServer start(File assets, int port, File keyStore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        MyQuranStub stub = new MyQuranStub(assets);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    /** Arguments: [port] [key store] [store password]; defaults 443, target/tls/server.p12, changeit. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 443;
        File keyStore = new File(args.length > 1 ? args[1] : "target/tls/server.p12");
        char[] password = (args.length > 2 ? args[2] : "changeit").toCharArray();
        start(new File("src/main/assets"), port, keyStore, password);
        System.out.println("MyQuran stand-in on https://127.0.0.1:" + port + " (api.myquran.com)");
    }
}
