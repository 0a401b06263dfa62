/* Stand-in for AndroidX's ContextCompat: registerReceiver hands on to the framework's. */
package androidx.core.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public final class ContextCompat {
    public static final int RECEIVER_EXPORTED = 0x2;

    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter,
                                          String broadcastPermission, Handler scheduler, int flags) {
        // Passes flags on unchecked, while AndroidX requires exactly one of exported or not
        // exported.
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
    }
}
