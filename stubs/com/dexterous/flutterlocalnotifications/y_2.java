/* Stand-in for an outlined call of flutter_local_notifications: new NotificationChannel(id, name, importance). */
package com.dexterous.flutterlocalnotifications;

import android.app.NotificationChannel;

public final class y_2 {
    public static NotificationChannel a(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
