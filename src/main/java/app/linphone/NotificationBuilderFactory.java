/*
 * Creates Notification.Builder instances, passing the channel id only on Android versions that
 * support channels.
 */
package app.linphone;

import android.app.Notification;
import android.content.Context;
import android.os.Build;

public abstract class NotificationBuilderFactory {
  /**
   * Two-argument constructor, present only from API 26; builderFor checks the version before
   * calling this.
   */
  public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
    return new Notification.Builder(context, channelId);
  }

  /**
   * Below API 26 there are no channels, and the builder takes none.
   */
  @SuppressWarnings("deprecation")
  public static Notification.Builder builderFor(Context context, String channelId) {
    return Build.VERSION.SDK_INT >= 26 ? createNotificationBuilder(context, channelId) : new Notification.Builder(context);
  }
}
