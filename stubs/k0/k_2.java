/*
 * Stand-in for AndroidX's NotificationCompat (obfuscated name). Its Builder e_2 hands on to
 * android.app.Notification.Builder: J setSmallIcon, n setContentTitle, m setContentText,
 * l setContentIntent, f setAutoCancel, D setOnlyAlertOnce, c build.
 */
package k0;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public final class k_2 {
    public static final class e_2 {
        private final Notification.Builder builder;

        public e_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        public e_2 J(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public e_2 n(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public e_2 m(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public e_2 l(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        public e_2 f(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public e_2 D(boolean onlyAlertOnce) {
            builder.setOnlyAlertOnce(onlyAlertOnce);
            return this;
        }

        public Notification c() {
            return builder.build();
        }
    }
}
