/*
 * The tracking code: a foreground location service. Its ongoing notification shows the work window
 * and carries the SOS action. Every fix is saved for SosReceiver, and while tracking is enabled and
 * the clock is inside the work window it is also uploaded through Net.sendFix on a background thread.
 */
package store.thefitpro.instacrm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class TrackService extends Service implements LocationListener {

    private static final String CHANNEL = "tracking";
    private static final int ID = 1;

    /** The ongoing tracking channel and the "tracking_alerts" channel that SosReceiver posts to. */
    static void createChannels(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Tracking", NotificationManager.IMPORTANCE_LOW));
        nm.createNotificationChannel(new NotificationChannel("tracking_alerts", "Alerts", NotificationManager.IMPORTANCE_HIGH));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        createChannels(this);
        Intent sos = new Intent(SosReceiver.ACTION).setClass(this, SosReceiver.class);
        try {
            // A location foreground service needs the location permission for both calls.
            startForeground(ID, new NotificationCompat.Builder(this, CHANNEL)
                    .setSmallIcon(R.drawable.ic_stat_track)
                    .setContentTitle("INSTA CRM tracking")
                    .setContentText("Work hours " + Prefs.formatHour(Prefs.workStart(this))
                            + " – " + Prefs.formatHour(Prefs.workEnd(this)))
                    .setOngoing(true)
                    .addAction(0, "SOS", PendingIntent.getBroadcast(this, 0, sos, PendingIntent.FLAG_IMMUTABLE))
                    .build());
            getSystemService(LocationManager.class).requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, Prefs.interval(this) * 1000L, 0f, this);
        } catch (SecurityException e) {
            // Location not granted yet: MainActivity starts the service again after the next pair.
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location l) {
        Net.saveLast(this, l);
        if (!Prefs.enabled(this) || !Prefs.inWorkWindow(this)) return;
        BatteryManager bm = getSystemService(BatteryManager.class);
        int batt = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        boolean charging = bm.isCharging();
        final Context app = getApplicationContext();
        new Thread(() -> Net.sendFix(app, l.getLatitude(), l.getLongitude(), l.getAccuracy(),
                l.getSpeed(), l.getBearing(), l.getAltitude(), l.getTime(), batt, charging)).start();
    }

    @Override
    public void onDestroy() {
        getSystemService(LocationManager.class).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
