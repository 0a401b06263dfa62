package app.linphone;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationBuilderFactory {
  /**
   * Notification.Builder with a channel id needs API 26 or later.
   */
  public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }
}
