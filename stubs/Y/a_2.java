/* Stand-in for AndroidX's ContextCompat.registerReceiver (obfuscated name). */
package Y;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

public final class a_2 {
    public static Intent m(Context context, BroadcastReceiver receiver, IntentFilter filter, String permission,
                           Handler scheduler, int flags) {
        return context.registerReceiver(receiver, filter, permission, scheduler, flags);
    }
}
