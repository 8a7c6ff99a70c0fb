/*
 * Wraps one private SharedPreferences file that holds the config Net.pair writes and the tracking
 * code reads. Each getter carries the same default that pair uses, so values are sensible before
 * the first pair. It also checks the work window and turns fractional hours into clock text.
 */
package store.thefitpro.instacrm;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Locale;

/** Single source of truth for app config, backed by SharedPreferences. */
public final class Prefs {

    private static final String NAME = "insta_track";

    public static final String BASE = "https://tracker.example";

    private Prefs() {}

    /**
     * Goes through the application context, so any Context maps to the same file.
     */
    public static SharedPreferences get(Context c) {
        return c.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    // ── Pairing / config fetched from the dashboard ───────────────────────────

    public static boolean enabled(Context c)    { return get(c).getBoolean("enabled", false); }
    public static String  deviceId(Context c)   { return get(c).getString("device_id", ""); }
    public static String  trackUrl(Context c)   { return get(c).getString("url", BASE + "/insta_track/osmand"); }
    public static float   workStart(Context c)  { return get(c).getFloat("work_start", 9f); }
    public static float   workEnd(Context c)    { return get(c).getFloat("work_end", 20f); }
    /**
     * Clamped to at least 30, e.g. a stored 10 becomes 30. With nothing stored it returns 60.
     */
    public static int     interval(Context c)   { return Math.max(30, get(c).getInt("interval", 60)); }

    /** The signed-in staff is also a manager or admin. Cached on pair. */
    public static boolean isManager(Context c)  { return get(c).getBoolean("is_manager", false); }

    /** True when "now" is inside today's work window. Wrap-around windows
     *  (10 PM → 6 AM) are supported. */
    public static boolean inWorkWindow(Context c) {
        Calendar now = Calendar.getInstance();
        // Example: 14:45 gives 14 + 45/60 = 14.75.
        float h = now.get(Calendar.HOUR_OF_DAY) + now.get(Calendar.MINUTE) / 60f;
        float s = workStart(c), e = workEnd(c);
        if (s == e) return true;             // 24/7
        // The end is exclusive. Wrap-around example with s=22, e=6: 23.0 matches h>=s, 5.5 matches
        // h<e, and 12.0 matches neither.
        return s < e ? (h >= s && h < e) : (h >= s || h < e);
    }

    /** Pretty time string for an 0–24 float ("9:00 AM", "10:00 PM"). */
    public static String formatHour(float h) {
        // Example: 13.75 gives hh 13 and mm 45, so the result is "1:45 PM".
        int hh = (int) h, mm = Math.round((h - hh) * 60);
        String ap = hh >= 12 ? "PM" : "AM";
        // Hours 0 and 12 both show as 12, e.g. 0 gives "12:00 AM".
        int h12 = hh % 12; if (h12 == 0) h12 = 12;
        return String.format(Locale.US, "%d:%02d %s", h12, mm, ap);
    }

}
