/*
 * Stand-in for the dashboard server at Prefs.BASE, which can't be had here: a small working server
 * on the JDK's HttpServer at 127.0.0.1 that serves the four endpoints that Net calls, answering
 * from the staff sessions that a run adds. Inside the JVM, https://tracker.example is pointed at it.
 */
package dashboard;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public final class Dashboard {

    public static final String HOST = "tracker.example";
    private static final String LOGIN =
            "<html><body><form method=\"post\" action=\"/login\">Sign in</form></body></html>";

    /** A signed-in staff member and the tracking config that the dashboard holds for them. */
    public static final class Staff {
        public String name = "", deviceId = "";
        public boolean manager, enabled = true;
        public double workStart = 9, workEnd = 20;
        public int interval = 60;
    }

    private static HttpServer server;
    private static volatile Dashboard current;

    /** Session cookie ("name=value") → staff. */
    public final Map<String, Staff> sessions = new ConcurrentHashMap<>();
    /** Query values of each fix that a known device posted. */
    public final List<Map<String, String>> fixes = new CopyOnWriteArrayList<>();
    /** Bodies of the SOS posts that a session made. */
    public final List<JSONObject> sos = new CopyOnWriteArrayList<>();

    private Dashboard() {}

    /** Starts the server once per JVM and returns a fresh state: no sessions, fixes or SOS. */
    public static synchronized Dashboard start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", ex -> current.handle(ex));
            server.start();
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (!HOST.equals(u.getHost())) throw new IOException("only " + HOST + " is served here");
                    return new URL(base() + u.getFile()).openConnection();
                }
            });
        }
        return current = new Dashboard();
    }

    /** The stand-in's own address, e.g. http://127.0.0.1:40123. */
    public static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        boolean post = path.equals("/insta_track/osmand") || path.equals("/staff/api/sos");
        if (!ex.getRequestMethod().equals(post ? "POST" : "GET")) { send(ex, 405, "text/plain", "method"); return; }
        if (path.equals("/insta_track/osmand")) { fix(ex); return; }

        Staff s = null;
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (cookie != null) for (String c : cookie.split(";\\s*")) if (s == null) s = sessions.get(c);
        if (s == null) { send(ex, 200, "text/html", LOGIN); return; }
        try {
            JSONObject out = new JSONObject();
            switch (path) {
                case "/insta_track/app_pair":
                    out.put("enabled", s.enabled).put("name", s.name).put("device_id", s.deviceId)
                            .put("url", base() + "/insta_track/osmand").put("work_start", s.workStart)
                            .put("work_end", s.workEnd).put("interval", s.interval);
                    break;
                case "/staff/api/me":
                    out.put("is_manager", s.manager);
                    break;
                case "/staff/api/sos":
                    sos.add(new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                    out.put("ok", true);
                    break;
                default:
                    send(ex, 404, "text/plain", "not found");
                    return;
            }
            send(ex, 200, "application/json", out.toString());
        } catch (JSONException e) {
            send(ex, 400, "text/plain", e.getMessage());
        }
    }

    /** OsmAnd upload: the fix travels in the query string; an unknown device id gets 404. */
    private void fix(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], URLDecoder.decode(p.length > 1 ? p[1] : "", StandardCharsets.UTF_8));
        }
        boolean known = sessions.values().stream().anyMatch(s -> s.deviceId.equals(q.get("id")));
        if (known) fixes.add(q);
        send(ex, known ? 200 : 404, "text/plain", known ? "OK" : "unknown device");
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(code, b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }
}
