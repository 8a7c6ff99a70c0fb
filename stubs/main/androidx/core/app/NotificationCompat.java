/*
 * Stand-in for androidx.core's NotificationCompat, which the registries here don't serve. It holds
 * only the members that the app calls, each handed on to android.app.Notification.Builder, so the
 * notifications that it builds are real ones.
 */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class NotificationCompat {

    @SuppressWarnings("deprecation")
    public static final int PRIORITY_HIGH = Notification.PRIORITY_HIGH;

    private NotificationCompat() {}

    public static class BigTextStyle {
        final Notification.BigTextStyle style = new Notification.BigTextStyle();

        public BigTextStyle bigText(CharSequence text) { style.bigText(text); return this; }
    }

    public static class Builder {
        private final Notification.Builder b;

        public Builder(Context ctx, String channelId) { b = new Notification.Builder(ctx, channelId); }

        public Builder setSmallIcon(int icon)               { b.setSmallIcon(icon); return this; }
        public Builder setColor(int argb)                   { b.setColor(argb); return this; }
        public Builder setContentTitle(CharSequence title)  { b.setContentTitle(title); return this; }
        public Builder setContentText(CharSequence text)    { b.setContentText(text); return this; }
        /**
         * Only BigTextStyle is accepted here, while androidx's setStyle takes any
         * NotificationCompat.Style.
         */
        public Builder setStyle(BigTextStyle style)         { b.setStyle(style.style); return this; }
        @SuppressWarnings("deprecation")
        public Builder setPriority(int priority)            { b.setPriority(priority); return this; }
        public Builder setAutoCancel(boolean autoCancel)    { b.setAutoCancel(autoCancel); return this; }
        public Builder setOngoing(boolean ongoing)          { b.setOngoing(ongoing); return this; }
        @SuppressWarnings("deprecation")
        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            b.addAction(icon, title, intent);
            return this;
        }
        public Notification build() { return b.build(); }
    }
}
