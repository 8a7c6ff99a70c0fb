/*
 * Unit tests for Prefs: its defaults before any pairing, the lower limit on the interval, the
 * work-window test and formatHour. The window cases set the wall clock with AppTest.clockAt, and
 * the After method restores the time zone afterwards.
 */
package store.thefitpro.instacrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static store.thefitpro.instacrm.AppTest.clockAt;

import android.app.Application;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreClock() {
        TimeZone.setDefault(zone);
    }

    private void window(float start, float end) {
        // apply() updates the in-memory preferences at once, so the next read sees the new window.
        Prefs.get(app).edit().putFloat("work_start", start).putFloat("work_end", end).apply();
    }

    @Test
    public void defaultsBeforeTheFirstPairAndTheIntervalFloor() {
        assertFalse(Prefs.enabled(app));
        assertEquals(Prefs.BASE + "/insta_track/osmand", Prefs.trackUrl(app));
        assertEquals(60, Prefs.interval(app));
        Prefs.get(app).edit().putInt("interval", 10).apply();
        // 10 s is below the 30 s floor, so 30 comes back.
        assertEquals(30, Prefs.interval(app));
    }

    @Test
    public void workWindowEndIsExclusiveWrapsPastMidnightAndEqualEndsMeanAlways() {
        clockAt(9, 0);
        assertTrue(Prefs.inWorkWindow(app));   // default 9 → 20
        clockAt(20, 0);
        assertFalse(Prefs.inWorkWindow(app));

        // A start after the end wraps past midnight: 23:30 and 5:30 are inside, noon is not.
        window(22f, 6f);
        clockAt(23, 30);
        assertTrue(Prefs.inWorkWindow(app));
        clockAt(5, 30);
        assertTrue(Prefs.inWorkWindow(app));
        clockAt(12, 0);
        assertFalse(Prefs.inWorkWindow(app));

        // Equal start and end count as always inside, at any hour.
        window(7f, 7f);
        assertTrue(Prefs.inWorkWindow(app));
    }

    @Test
    public void formatHour() {
        assertEquals("12:00 AM", Prefs.formatHour(0f));
        assertEquals("8:30 AM", Prefs.formatHour(8.5f));
        assertEquals("12:00 PM", Prefs.formatHour(12f));
        assertEquals("1:45 PM", Prefs.formatHour(13.75f));
    }
}
