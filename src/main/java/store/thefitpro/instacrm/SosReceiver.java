/*
 * Handles the SOS broadcast by calling Net.sos on a background thread. One notification id is
 * reused, so the "Sending" notice is replaced by the result. goAsync keeps the broadcast alive
 * until the thread calls pr.finish() after posting the result.
 */
package store.thefitpro.instacrm;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

/** Handles the SOS broadcast. Sends the SOS endpoint with whatever
 *  last-known location we have, then surfaces a confirmation notification
 *  so the user isn't left staring at a tap that may or may not have worked.
 *  Runs off the broadcast thread via goAsync() so the network call
 *  outlives onReceive. */
public class SosReceiver extends BroadcastReceiver {

    public static final String ACTION = "store.thefitpro.instacrm.SOS";
    /**
     * A fixed id makes each show replace the previous notification instead of stacking a new one.
     */
    private static final int ID = 911;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Other actions return without posting anything.
        if (!ACTION.equals(intent.getAction())) return;
        final Context app = ctx.getApplicationContext();
        // Must be called inside onReceive. The thread below finishes the PendingResult.
        final PendingResult pr = goAsync();
        // Runs before the first show, which posts to the "tracking_alerts" channel.
        TrackService.createChannels(app);
        show(app, "Sending SOS…", "Sharing your location with the office.");
        // Net.sos does network I/O, so it runs off the broadcast thread. It reports failures as
        // false rather than throwing.
        new Thread(() -> {
            boolean ok = Net.sos(app);
            if (ok) show(app, "SOS sent", "Your admin has your location. Stay where you are if it is safe.");
            else     show(app, "SOS not sent", "Open INSTA CRM and sign in, or call your admin now.");
            pr.finish();
        }).start();
    }

    /**
     * A SecurityException is swallowed, so a denied notification permission does not stop the
     * thread from reaching pr.finish().
     */
    private static void show(Context ctx, String title, String body) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            nm.notify(ID, new NotificationCompat.Builder(ctx, "tracking_alerts")
                    .setSmallIcon(R.drawable.ic_stat_track)
                    .setColor(0xFFC62828)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(true)
                    .build());
        } catch (SecurityException e) { /* POST_NOTIFICATIONS denied */ }
    }
}
