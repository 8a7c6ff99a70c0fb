/*
 * Robolectric tests that run the app against the local Dashboard HTTP server, which is reset
 * before each test. A test signs a staff member in by adding a session and the matching cookie,
 * then drives MainActivity page loads, TrackService location fixes, SOS broadcasts or Net calls
 * directly. It then checks what the server recorded in fixes and sos, and what Prefs cached.
 * Pairing and uploads run on threads that the app starts, so triggers go through runAndWait, and
 * clockAt moves the time zone so that work-window checks see a chosen hour; the After method
 * restores the time zone and locale that tests change.
 */
package store.thefitpro.instacrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import dashboard.Dashboard;

import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();
    private final Locale locale = Locale.getDefault();
    private Dashboard dash;

    @Before
    public void startDashboard() throws Exception {
        dash = Dashboard.start();
    }

    @After
    public void restoreClockAndLocale() {
        TimeZone.setDefault(zone);
        Locale.setDefault(locale);
    }

    /** Moves the default time zone so that the wall clock reads hour:minute now. */
    static void clockAt(int hour, int minute) {
        // Milliseconds already past UTC midnight. The offset is the target time of day minus that
        // amount. For example, at 06:00 UTC this is 21,600,000, so for 10:00 the offset is
        // 36,000,000 − 21,600,000 = 14,400,000 (+4 h), and the local clock reads 10:00; a later
        // target than now gives a positive offset, an earlier one a negative offset.
        long intoUtcDay = Math.floorMod(new Date().getTime(), 86_400_000L);
        TimeZone.setDefault(new SimpleTimeZone((int) ((hour * 60 + minute) * 60_000L - intoUtcDay), "test"));
    }

    /** Runs the trigger and the main looper, then waits for the background threads that they started. */
    static void runAndWait(Runnable trigger) throws InterruptedException {
        // Threads that already exist, such as the server's own, are snapshotted so that only
        // threads the trigger starts are joined.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        trigger.run();
        shadowOf(Looper.getMainLooper()).idle();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Daemon threads are skipped, and each join gives up after 10 s, so a thread that
            // hangs lets the assertions run anyway.
            if (!before.contains(t) && !t.isDaemon()) t.join(10_000);
        }
    }

    /** The web login: a session on the dashboard and its cookie in CookieManager. */
    private Dashboard.Staff signIn() {
        Dashboard.Staff s = new Dashboard.Staff();
        s.name = "Asha";
        s.deviceId = "dev-1";
        s.manager = true;
        // The server splits the Cookie header on ';' and looks up each name=value pair, so the
        // session key must be the exact cookie string.
        dash.sessions.put("sid=1", s);
        CookieManager.getInstance().setCookie(Prefs.BASE, "sid=1");
        return s;
    }

    private CharSequence sosTitle() {
        // The SOS tests read the title of the notification posted under id 911.
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(911);
        return n.extras.getCharSequence(Notification.EXTRA_TITLE);
    }

    // ── Start: MainActivity ───────────────────────────────────────────────────

    private void startApp() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.web);
        assertEquals(Prefs.BASE, shadowOf(web).getLastLoadedUrl());
        // Robolectric's WebView loads nothing, so the test calls the client's onPageFinished
        // itself; that is what runs pair() on a new thread.
        runAndWait(() -> shadowOf(web).getWebViewClient().onPageFinished(web, Prefs.BASE));
    }

    @Test
    public void startPairsAfterThePageLoadsAndStartsTracking() throws Exception {
        signIn();
        startApp();
        assertEquals("dev-1", Prefs.deviceId(app));
        assertTrue(Prefs.isManager(app));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(TrackService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startSignedOutStartsNothing() throws Exception {
        startApp();
        // Without a cookie the server answers with its HTML login page, so pairing fails, nothing
        // is started and the device id stays at its empty default.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("", Prefs.deviceId(app));
    }

    // ── Tracking: TrackService ────────────────────────────────────────────────

    private ServiceController<TrackService> startTracking() {
        // Without this grant startForeground throws SecurityException and the service stops
        // itself.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        return Robolectric.buildService(TrackService.class).create().startCommand(0, 1);
    }

    private void fix(double lat, long time) throws InterruptedException {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(77.5);
        l.setAccuracy(8f);
        l.setTime(time);
        // The two fixes in the upload test are 100 s apart, more than the 60 s default interval,
        // so both reach onLocationChanged.
        l.setElapsedRealtimeNanos(time * 1_000_000L);  // LocationManager drops fixes closer than the interval
        runAndWait(() -> shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(l));
    }

    @Test
    public void trackingUploadsFixesInsideTheWorkWindowAndSavesEach() throws Exception {
        signIn();
        assertTrue(Net.pair(app));
        BatteryManager bm = app.getSystemService(BatteryManager.class);
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 64);
        shadowOf(bm).setIsCharging(true);
        startTracking();

        // 10:00 is inside the default 9–20 window, so this fix is uploaded with the battery values
        // set above.
        clockAt(10, 0);
        fix(12.5, 1_700_000_000_000L);
        assertEquals(1, dash.fixes.size());
        Map<String, String> q = dash.fixes.get(0);
        assertEquals("12.5000000", q.get("lat"));
        assertEquals("77.5000000", q.get("lon"));
        assertEquals("64", q.get("batt"));
        assertEquals("true", q.get("charge"));

        // 21:00 is past the exclusive end of 20, so nothing is uploaded, but the fix is still
        // saved as the last point.
        clockAt(21, 0);
        fix(13.5, 1_700_000_100_000L);
        assertEquals(1, dash.fixes.size());
        // 13.5 is exact in float, so a zero delta is enough.
        assertEquals(13.5f, Prefs.get(app).getFloat("last_lat", 0f), 0f);
        assertEquals(1_700_000_100_000L, Prefs.get(app).getLong("last_time", 0L));
    }

    @Test
    public void trackingNotificationShowsTheWindowAndItsSosActionSendsTheSavedPoint() throws Exception {
        signIn();
        TrackService service = startTracking().get();
        fix(12.5, 1_700_000_000_000L);
        Notification n = shadowOf(service).getLastForegroundNotification();
        // This test does not pair, so the window is the Prefs default of 9 to 20, which formatHour
        // shows as 9:00 AM and 8:00 PM.
        assertEquals("Work hours 9:00 AM – 8:00 PM", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        runAndWait(() -> {
            // SOS is the notification's only action. send() throws a checked exception that a
            // Runnable cannot pass on, so it is wrapped.
            try { n.actions[0].actionIntent.send(); } catch (Exception e) { throw new AssertionError(e); }
        });
        assertEquals("SOS sent", sosTitle());
        assertEquals(1, dash.sos.size());
        // The point sent is the one that fix(12.5, ...) saved through Net.saveLast.
        assertEquals(12.5, dash.sos.get(0).getJSONObject("point").getDouble("lat"), 0);
    }

    // ── SOS: SosReceiver ──────────────────────────────────────────────────────

    @Test
    public void sosSignedOutIsNotSent() throws Exception {
        runAndWait(() -> app.sendBroadcast(new Intent(SosReceiver.ACTION).setPackage(app.getPackageName())));
        assertEquals("SOS not sent", sosTitle());
        assertTrue(dash.sos.isEmpty());
    }

    // ── Pair and upload: Net ──────────────────────────────────────────────────

    @Test
    public void pairWithTrackingDisabledKeepsTheEarlierDeviceId() {
        Dashboard.Staff s = signIn();
        assertTrue(Net.pair(app));
        // With tracking disabled the server's new device id is not taken up, but the enabled flag
        // is still updated to false.
        s.enabled = false;
        s.deviceId = "dev-2";
        assertTrue(Net.pair(app));
        assertFalse(Prefs.enabled(app));
        assertEquals("dev-1", Prefs.deviceId(app));
    }

    @Test
    public void pairSignedOutReturnsFalseAndKeepsTheCache() {
        Dashboard.Staff s = signIn();
        assertTrue(Net.pair(app));
        long pairedAt = Prefs.get(app).getLong("paired_at", 0L);
        // With no cookie the server returns the login page instead of JSON, so pair fails and
        // leaves the cached name and paired_at as they were.
        CookieManager.getInstance().removeAllCookies(null);
        s.name = "Someone else";
        assertFalse(Net.pair(app));
        assertEquals("Asha", Prefs.get(app).getString("name", ""));
        assertEquals(pairedAt, Prefs.get(app).getLong("paired_at", 0L));
    }

    @Test
    public void sendFixSendsQueryValuesAndA404ClearsThePairing() {
        Dashboard.Staff s = signIn();
        // Before any pairing there is no device id, so nothing is posted and sendFix reports
        // false.
        assertFalse(Net.sendFix(app, 1, 2, 3f, 4f, 5f, 6, 7L, 8, false));
        assertTrue(dash.fixes.isEmpty());

        assertTrue(Net.pair(app));
        // German formatting would use a decimal comma; the expected values below use a dot, so the
        // query must not follow the default locale.
        Locale.setDefault(Locale.GERMANY);
        assertTrue(Net.sendFix(app, 12.3456789, -45.6, 5.5f, 5f, 90f, 100.04, 1_700_000_000_123L, 77, false));
        Map<String, String> q = dash.fixes.get(0);
        assertEquals("dev-1", q.get("id"));
        assertEquals("12.3456789", q.get("lat"));
        assertEquals("-45.6000000", q.get("lon"));
        // 1,700,000,000,123 ms is sent as whole seconds, 1,700,000,000.
        assertEquals("1700000000", q.get("timestamp"));
        // 5 m/s is sent as 9.72, which is 5 × 1.944 knots, rounded to two decimals.
        assertEquals("9.72", q.get("speed"));
        assertEquals("90.0", q.get("bearing"));
        assertEquals("100.0", q.get("altitude"));
        assertEquals("5.5", q.get("accuracy"));
        assertEquals("false", q.get("charge"));

        // The server now knows only dev-9, so the cached dev-1 gets 404; sendFix still returns
        // true but resets paired_at to 0.
        s.deviceId = "dev-9";
        assertTrue(Net.sendFix(app, 1, 2, 3f, 4f, 5f, 6, 7L, 8, false));
        assertEquals(0L, Prefs.get(app).getLong("paired_at", -1L));
    }
}
