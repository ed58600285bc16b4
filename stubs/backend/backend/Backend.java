/*
 * Stand-in for the app's content server (and for the directions service the app asks for routes).
 * It serves canned data from stubs/backend/data on 127.0.0.1, port 80 (http) and, when the keystore
 * named by javax.net.ssl.trustStore is there, port 443 (https). stubs/hosts points every host the
 * app names at 127.0.0.1, so the host of a URL plays no part: only its path does.
 *
 * Data layout: a URL path maps to the file of the same path under the data folder, e.g.
 *   http://www.appserver.example/api/v1/YOUR_APP_ID/shops -> data/api/v1/YOUR_APP_ID/shops
 * A path that ends in "/" or that names a folder maps to the file "index" in that folder, e.g.
 *   .../feed_channels/ -> data/.../feed_channels/index
 * The query string plays no part in a content path. Files without an extension hold JSON.
 *
 * What it answers:
 *   - a content path: the file, with an ETag from its content; If-None-Match equal to it gives 304.
 *     GET and POST alike, with an exact Content-Length.
 *   - .../feed_channels/merge?last_read_date=D: the entries of every channel listed in
 *     .../feed_channels/index (each channel's file is .../feed_channels/<id>), each given its
 *     channel's name as "category", newest sort_date first, only those with sort_date before D
 *     when D is given, PAGE_SIZE at a time: {"size":n,"entries":[...]}, n being this page's count.
 *     A page past the end gives {"size":0,"entries":[]}; but a first page (no D, or an empty one)
 *     of a feed with no entries at all gives the empty list [], as the other lists do when empty.
 *   - POST .../gcm_devices: keeps the form's parameters (see lastRegistration()) and answers 201.
 *   - /maps/api/directions/json?origin=a,b&destination=c,d: a straight route between the points
 *     (the scheme it came over is kept, see lastRouteScheme()).
 *   - anything else: 404.
 *
 * The data folder is the system property backend.data, read on each request, else stubs/backend/data
 * under the working directory (the project root under Maven).
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Backend implements HttpHandler {

    /** Entries per page of feed_channels/merge. */
    public static final int PAGE_SIZE = 2;

    /*
     * Robolectric may load this class in more than one class loader, so what must be one per JVM
     * (the started flag, the last registration, the last route's scheme) lives in system
     * properties, as strings.
     */
    private static final String STARTED = "backend.started";
    private static final String LAST_REGISTRATION = "backend.lastRegistration";
    private static final String LAST_ROUTE_SCHEME = "backend.lastRouteScheme";

    /** The data folder, read on each request, so a test may point backend.data at a folder of its own. */
    private static File data() {
        String dir = System.getProperty("backend.data");
        return new File(dir != null ? dir : System.getProperty("user.dir") + "/stubs/backend/data");
    }

    /** Starts the server once per JVM; later calls do nothing. Its threads are daemons. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(STARTED) != null) return;
            System.setProperty(STARTED, "true");
        }
        final Backend handler = new Backend();
        final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend");
                t.setDaemon(true);
                return t;
            }
        });
        // HttpServer.start() makes its dispatcher thread with the daemon flag of the caller.
        final Exception[] failure = new Exception[1];
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    InetAddress lo = InetAddress.getByName("127.0.0.1");
                    HttpServer http = HttpServer.create(new InetSocketAddress(lo, 80), 50);
                    http.createContext("/", handler);
                    http.setExecutor(pool);
                    http.start();
                    SSLContext ssl = sslContext();
                    if (ssl != null) {
                        HttpsServer https = HttpsServer.create(new InetSocketAddress(lo, 443), 50);
                        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
                        https.createContext("/", handler);
                        https.setExecutor(pool);
                        https.start();
                    }
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        }, "backend-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] instanceof BindException) {
            // Another process serves these ports already (another test run): use it.
            System.err.println("backend: port in use, using the server already there");
        } else if (failure[0] != null) {
            throw new IllegalStateException("backend: cannot start", failure[0]);
        }
    }

    /** The last registration posted to gcm_devices (parameter name to value), or null. */
    public static Map<String, String> lastRegistration() {
        String form = System.getProperty(LAST_REGISTRATION);
        return form == null ? null : parseForm(form);
    }

    /** The scheme ("http" or "https") the last directions request came over, or null. */
    public static String lastRouteScheme() {
        return System.getProperty(LAST_ROUTE_SCHEME);
    }

    /** Runs the server on its own until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.sleep(Long.MAX_VALUE);
    }

    private static SSLContext sslContext() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore");
        String pass = System.getProperty("javax.net.ssl.trustStorePassword");
        if (path == null || !new File(path).isFile()) return null;
        char[] password = pass == null ? new char[0] : pass.toCharArray();
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(path);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = parseForm(ex.getRequestURI().getRawQuery());
            String method = ex.getRequestMethod();
            if (path.endsWith("/gcm_devices") && method.equals("POST")) {
                String form = new String(body, StandardCharsets.UTF_8);
                System.setProperty(LAST_REGISTRATION, form);
                send(ex, 201, "application/json; charset=utf-8",
                        Json.write(parseForm(form)).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/maps/api/directions/json")) {
                System.setProperty(LAST_ROUTE_SCHEME, ex instanceof HttpsExchange ? "https" : "http");
                sendJson(ex, directions(query.get("origin"), query.get("destination")));
            } else if (path.endsWith("/feed_channels/merge")) {
                String merged = merge(path.substring(0, path.length() - "/merge".length()),
                        query.get("last_read_date"));
                if (merged == null) send(ex, 404, null, null);
                else sendJson(ex, merged);
            } else {
                File f = resolve(path);
                if (f == null) send(ex, 404, null, null);
                else send(ex, 200, contentType(f), Files.readAllBytes(f.toPath()));
            }
        } catch (Exception e) {
            send(ex, 500, null, null);
        } finally {
            ex.close();
        }
    }

    /** The data file for a URL path, or null when there is none. */
    private File resolve(String path) throws IOException {
        if (path == null || path.contains("..")) return null;
        File data = data();
        File f = new File(data, path);
        if (path.endsWith("/") || f.isDirectory()) f = new File(f, "index");
        if (!f.isFile()) return null;
        String root = data.getCanonicalPath() + File.separator;
        return f.getCanonicalPath().startsWith(root) ? f : null;
    }

    private static String contentType(File f) {
        String n = f.getName().toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        return "application/json; charset=utf-8";
    }

    private static void sendJson(HttpExchange ex, String json) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a body with its ETag and exact length; answers 304 when the client holds it. */
    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (code == 200) {
            String etag = etag(body);
            ex.getResponseHeaders().set("ETag", etag);
            String held = ex.getRequestHeaders().getFirst("If-None-Match");
            if (held != null && stripTag(held).equals(stripTag(etag))) {
                ex.sendResponseHeaders(304, -1);
                return;
            }
        }
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (body == null || body.length == 0) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String etag(byte[] body) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(body);
            StringBuilder sb = new StringBuilder("\"");
            for (int i = 0; i < 8; i++) sb.append(String.format("%02x", d[i] & 0xff));
            return sb.append('"').toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String stripTag(String tag) {
        String t = tag.trim();
        if (t.startsWith("W/")) t = t.substring(2);
        if (t.length() >= 2 && t.startsWith("\"") && t.endsWith("\"")) t = t.substring(1, t.length() - 1);
        return t;
    }

    /* ---------------------------------------------------------------- feed channels */

    @SuppressWarnings("unchecked")
    private String merge(String channelsPath, String lastReadDate) throws IOException {
        File index = resolve(channelsPath + "/");
        if (index == null) return null;
        List<Map<String, Object>> entries = new ArrayList<Map<String, Object>>();
        for (Object o : (List<Object>) Json.parse(read(index))) {
            Map<String, Object> channel = (Map<String, Object>) o;
            File f = resolve(channelsPath + "/" + Json.text(channel.get("id")));
            if (f == null) continue;
            Map<String, Object> feed = (Map<String, Object>) Json.parse(read(f));
            for (Object e : (List<Object>) feed.get("entries")) {
                Map<String, Object> entry = new LinkedHashMap<String, Object>((Map<String, Object>) e);
                entry.put("category", channel.get("channel_name"));
                String date = Json.text(entry.get("sort_date"));
                if (lastReadDate == null || lastReadDate.isEmpty() || date.compareTo(lastReadDate) < 0) {
                    entries.add(entry);
                }
            }
        }
        Collections.sort(entries, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                return Json.text(b.get("sort_date")).compareTo(Json.text(a.get("sort_date")));
            }
        });
        if (entries.isEmpty() && (lastReadDate == null || lastReadDate.isEmpty())) return "[]";
        List<Map<String, Object>> page = entries.subList(0, Math.min(PAGE_SIZE, entries.size()));
        Map<String, Object> out = new LinkedHashMap<String, Object>();
        out.put("size", page.size());
        out.put("entries", page);
        return Json.write(out);
    }

    /* ---------------------------------------------------------------- directions */

    /** A straight route from origin to destination, shaped as the directions service answers. */
    static String directions(String origin, String destination) {
        double[] a = latLng(origin);
        double[] b = latLng(destination);
        if (a == null || b == null) return "{\"routes\":[],\"status\":\"INVALID_REQUEST\"}";
        int steps = 3;
        List<double[]> points = new ArrayList<double[]>();
        for (int i = 0; i <= steps; i++) {
            double t = (double) i / steps;
            points.add(new double[] {a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
        }
        long metres = Math.round(haversine(a, b));
        long seconds = Math.round(metres / (40000.0 / 3600)); // at 40 km/h
        String distance = metres < 1000 ? metres + " m"
                : String.format(Locale.ITALY, "%.1f km", metres / 1000.0);
        String duration = Math.max(1, Math.round(seconds / 60.0)) + " min";
        return "{\"routes\":[{"
                + "\"bounds\":{\"northeast\":" + loc(Math.max(a[0], b[0]), Math.max(a[1], b[1]))
                + ",\"southwest\":" + loc(Math.min(a[0], b[0]), Math.min(a[1], b[1])) + "},"
                + "\"copyrights\":\"\",\"summary\":\"\",\"warnings\":[],\"waypoint_order\":[],"
                + "\"legs\":[{"
                + "\"distance\":{\"text\":\"" + distance + "\",\"value\":" + metres + "},"
                + "\"duration\":{\"text\":\"" + duration + "\",\"value\":" + seconds + "},"
                + "\"start_address\":\"\",\"end_address\":\"\","
                + "\"start_location\":" + loc(a[0], a[1]) + ","
                + "\"end_location\":" + loc(b[0], b[1]) + ","
                + "\"steps\":[]}],"
                + "\"overview_polyline\":{\"points\":" + Json.write(encodePolyline(points)) + "}"
                + "}],\"status\":\"OK\"}";
    }

    private static double[] latLng(String s) {
        if (s == null) return null;
        String[] p = s.split(",");
        if (p.length != 2) return null;
        try {
            return new double[] {Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String loc(double lat, double lng) {
        return "{\"lat\":" + round(lat) + ",\"lng\":" + round(lng) + "}";
    }

    private static double round(double v) {
        return Math.round(v * 1e7) / 1e7;
    }

    static double haversine(double[] a, double[] b) {
        double r = 6371000;
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a[0]))
                * Math.cos(Math.toRadians(b[0])) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    /** The encoded polyline format: 1e5-rounded deltas, zig-zag, 5-bit chunks plus 63. */
    static String encodePolyline(List<double[]> points) {
        StringBuilder sb = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5);
            long lng = Math.round(p[1] * 1e5);
            encodeValue(lat - lastLat, sb);
            encodeValue(lng - lastLng, sb);
            lastLat = lat;
            lastLng = lng;
        }
        return sb.toString();
    }

    private static void encodeValue(long v, StringBuilder sb) {
        v = v < 0 ? ~(v << 1) : v << 1;
        while (v >= 0x20) {
            sb.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        sb.append((char) (v + 63));
    }

    /* ---------------------------------------------------------------- helpers */

    private static Map<String, String> parseForm(String form) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (form == null || form.isEmpty()) return map;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(decode(k), decode(v));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Just enough JSON: maps, lists, strings, numbers, booleans and null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        static Object parse(String s) {
            Json p = new Json(s);
            Object v = p.value();
            p.ws();
            if (p.i != s.length()) throw p.error();
            return v;
        }

        static String text(Object o) {
            return o == null ? "" : o.toString();
        }

        private Object value() {
            ws();
            if (i >= s.length()) throw error();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                i++;
                ws();
                if (s.charAt(i) == '}') { i++; return m; }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect('}');
                    return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<Object>();
                i++;
                ws();
                if (s.charAt(i) == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i) == ',') { i++; continue; }
                    expect(']');
                    return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) { i += 4; return Boolean.TRUE; }
            if (s.startsWith("false", i)) { i += 5; return Boolean.FALSE; }
            if (s.startsWith("null", i)) { i += 4; return null; }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String num = s.substring(start, i);
            if (num.isEmpty()) throw error();
            if (num.matches("-?\\d+")) return Long.valueOf(num);
            return Double.valueOf(num);
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return sb.toString();
                if (c != '\\') { sb.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
        }

        private void expect(char c) {
            if (i >= s.length() || s.charAt(i) != c) throw error();
            i++;
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private IllegalArgumentException error() {
            return new IllegalArgumentException("bad JSON at " + i);
        }

        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(o, sb);
            return sb.toString();
        }

        @SuppressWarnings("unchecked")
        private static void write(Object o, StringBuilder sb) {
            if (o == null) {
                sb.append("null");
            } else if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(e.getKey(), sb);
                    sb.append(':');
                    write(e.getValue(), sb);
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object v : (List<Object>) o) {
                    if (!first) sb.append(',');
                    first = false;
                    write(v, sb);
                }
                sb.append(']');
            } else if (o instanceof Number || o instanceof Boolean) {
                sb.append(o);
            } else {
                String str = o.toString();
                sb.append('"');
                for (int k = 0; k < str.length(); k++) {
                    char c = str.charAt(k);
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c == '\n') sb.append("\\n");
                    else if (c == '\r') sb.append("\\r");
                    else if (c == '\t') sb.append("\\t");
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
        }
    }
}
