/*
 * Talks to the dashboard server over HttpURLConnection and caches what it learns in Prefs. pair
 * fetches this phone's tracking config and the manager flag, sendFix uploads one location as query
 * parameters to the stored tracking URL, and sos posts the last point that saveLast recorded.
 * Dashboard calls go through open, which attaches the WebView's session cookies, so they only work
 * while the web login is alive. sendFix needs a device_id, which only a pair that answers with
 * tracking enabled stores, and a 404 from it zeroes paired_at.
 */
package store.thefitpro.instacrm;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

/** OsmAnd-protocol uploader.
 *  Pairing  → GET  /insta_track/app_pair  → {enabled, name, device_id, url, work_start, work_end, interval}
 *  Per fix  → POST {url}?id=..&lat=..&lon=..&timestamp=..&speed=..&bearing=..&altitude=..&accuracy=..&batt=..&charge=..
 *  A 404 on a fix clears paired_at.
 */
public final class Net {

    /**
     * Sent by open and by sendFix on every request.
     */
    private static final String UA = "InstaCRMApp/2.0 (Android)";

    private Net() {}

    /** Reuses the WebView's session cookie for native calls. */
    static String cookies() {
        try {
            // A null result or any Throwable becomes an empty string, which open treats as "send
            // no Cookie header".
            String c = CookieManager.getInstance().getCookie(Prefs.BASE);
            return c == null ? "" : c;
        } catch (Throwable t) { return ""; }
    }

    /**
     * Buffers the whole body in 4 KB chunks and decodes it as UTF-8; the stream is not closed
     * here.
     */
    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = in.read(buf)) > 0) b.write(buf, 0, n);
        return b.toString("UTF-8");
    }

    /**
     * Shared setup for dashboard calls. Redirects are not followed, so a redirect comes back as
     * its own non-200 status, which pair rejects.
     */
    static HttpURLConnection open(String url, String method) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod(method);
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("User-Agent", UA);
        String cookies = cookies();
        if (!cookies.isEmpty()) c.setRequestProperty("Cookie", cookies);
        return c;
    }

    /** Ask the dashboard for this phone's config and store it.
     *  Returns true if the call succeeded (even when tracking is disabled — that state is worth caching).
     */
    public static boolean pair(Context ctx) {
        HttpURLConnection c = null;
        try {
            c = open(Prefs.BASE + "/insta_track/app_pair", "GET");
            int code = c.getResponseCode();
            // Any non-200 status, including an unfollowed redirect, counts as failure and leaves
            // the cached config untouched.
            if (code != 200) return false;
            String ctype = c.getContentType();
            if (ctype == null || !ctype.contains("json")) return false;  // logged out, got HTML

            JSONObject j = new JSONObject(read(c.getInputStream()));
            SharedPreferences.Editor ed = Prefs.get(ctx).edit();
            // enabled and name are rewritten on every successful pair. The keys below change only
            // when enabled is true, so a disabled answer keeps the previous device_id, url and
            // window.
            ed.putBoolean("enabled", j.optBoolean("enabled", false));
            ed.putString("name", j.optString("name", ""));
            if (j.optBoolean("enabled", false)) {
                ed.putString("device_id", j.optString("device_id", ""));
                ed.putString("url", j.optString("url", Prefs.BASE + "/insta_track/osmand"));
                // Hours are fractional, e.g. 8.5 means 8:30. The defaults 9 and 20 match
                // Prefs.workStart and Prefs.workEnd.
                ed.putFloat("work_start", (float) j.optDouble("work_start", 9));
                ed.putFloat("work_end",   (float) j.optDouble("work_end", 20));
                ed.putInt("interval", j.optInt("interval", 60));
            }
            // Stamped even when tracking is disabled; sendFix resets it to 0 on a 404.
            ed.putLong("paired_at", System.currentTimeMillis());
            ed.apply();
        } catch (Exception e) {
            return false;
        } finally {
            if (c != null) c.disconnect();
        }

        // Second call: is this signed-in staff a manager?
        try {
            // Runs only after the config step succeeded, and its outcome never changes the return
            // value.
            c = open(Prefs.BASE + "/staff/api/me", "GET");
            if (c.getResponseCode() == 200) {
                JSONObject me = new JSONObject(read(c.getInputStream()));
                Prefs.get(ctx)
                        .edit()
                        .putBoolean("is_manager", me.optBoolean("is_manager", false))
                        .apply();
            }
        } catch (Exception e) {
            // Offline or signed out — the cached value from the last success is kept.
        } finally {
            c.disconnect();
        }
        return true;
    }

    /** @return true when the server accepted the fix or answered 404 (pairing cleared), false otherwise. */
    public static boolean sendFix(Context ctx, double lat, double lon, float acc,
                                  float speedMs, float bearing, double alt, long timeMs,
                                  int batt, boolean charging) {
        // Empty until a pair answers with enabled true, so no request is made before that.
        String id = Prefs.deviceId(ctx);
        if (id.isEmpty()) return false;
        try {
            // Example: 5 m/s × 1.943844 = 9.72 knots, which "%.2f" sends as 9.72.
            float speedKnots = 1.943844F * speedMs; // convert m/s → knots for OsmAnd's web endpoint
            // Locale.US forces '.' as the decimal separator. The timestamp is in seconds, e.g.
            // 1700000000123 ms gives 1700000000. Only id needs URL-encoding.
            String q = String.format(Locale.US,
                    "id=%s&lat=%.7f&lon=%.7f&timestamp=%d&speed=%.2f&bearing=%.1f&altitude=%.1f&accuracy=%.1f&batt=%d&charge=%s",
                    URLEncoder.encode(id, "UTF-8"),
                    lat, lon, timeMs / 1000L,
                    speedKnots, bearing, alt, acc,
                    batt, charging ? "true" : "false");

            // A stored url that already has a query string gets "&" instead of "?".
            String base = Prefs.trackUrl(ctx);
            // Opened directly rather than through open, so no Cookie header is sent and redirect
            // handling stays at the HttpURLConnection default.
            HttpURLConnection c = (HttpURLConnection) new URL(base + (base.contains("?") ? "&" : "?") + q).openConnection();
            c.setRequestMethod("POST");
            c.setConnectTimeout(15000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", UA);
            c.setDoOutput(true);  // empty post — the data travels in the query string
            // Declaring zero length and closing at once sends a POST with an empty body.
            c.setFixedLengthStreamingMode(0);
            c.getOutputStream().close();

            int code = c.getResponseCode();
            if (code == 404) {
                // The server no longer recognises this device_id: clear paired_at.
                Prefs.get(ctx).edit().putLong("paired_at", 0L).apply();
                return true;  // retrying this fix would 404 forever
            }
            // Any 3xx, other 4xx or 5xx returns false, so the caller may retry the fix.
            return code >= 200 && code < 300;
        } catch (Exception e) {
            return false;
        }
    }

    /** POST /staff/api/sos with the last-known location (or an empty point). Returns
     *  true if the server answered 200 with JSON. */
    public static boolean sos(Context ctx) {
        // Posts a JSON body with an empty "point" object when no location has been saved yet.
        try {
            SharedPreferences prefs = Prefs.get(ctx);
            JSONObject point = new JSONObject();
            if (prefs.contains("last_lat")) {
                // saveLast stored these as floats, so about 7 significant digits reach the server.
                point.put("lat", prefs.getFloat("last_lat", 0f));
                point.put("lng", prefs.getFloat("last_lng", 0f));
                point.put("acc", prefs.getFloat("last_acc", 0f));
                point.put("t",   prefs.getLong("last_time", System.currentTimeMillis()));
            }
            JSONObject body = new JSONObject();
            body.put("point", point);
            body.put("note",  "Sent from phone notification");

            // Sent through open, so it carries the WebView session cookie like pair does.
            HttpURLConnection c = open(Prefs.BASE + "/staff/api/sos", "POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            byte[] out = body.toString().getBytes(StandardCharsets.UTF_8);
            OutputStream os = c.getOutputStream();
            os.write(out);
            os.close();

            int code = c.getResponseCode();
            String ct = c.getContentType();
            // Same JSON content-type check as pair, so a 200 that returns an HTML page still
            // counts as failure.
            return code == 200 && ct != null && ct.contains("json");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Stores the coordinates as floats for sos to read later. l must be non-null.
     */
    public static void saveLast(Context ctx, Location l) {
        Prefs.get(ctx).edit()
                .putFloat("last_lat", (float) l.getLatitude())
                .putFloat("last_lng", (float) l.getLongitude())
                .putFloat("last_acc", l.getAccuracy())
                .putLong("last_time", l.getTime())
                .apply();
    }
}
