/*
 * Handles the decline action on a direct-call notification by removing that call's notification
 * and reporting a reject for its call id on a background thread.
 */
package com.jallerex.ervox;

import app.linphone.DirectCallNotifier;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class DirectCallActionReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context ctx, Intent intent) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(intent, "intent");
        if (!Intrinsics.areEqual(intent.getAction(), "com.jallerex.ervox.DIRECT_CALL_DECLINE")) {
            return;
        }
        final String callId = intent.getStringExtra("call_id");
        // Without a call id there is nothing to cancel or report.
        if (callId == null) {
            return;
        }
        // The notification is removed at once on the main thread, before the slower reject call
        // starts.
        DirectCallNotifier.INSTANCE.cancelCallNotification(ctx, callId);

        // The finally block releases the pending broadcast even if postCallAction throws. The
        // exception itself still ends the thread.
        final PendingResult pending = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    DirectCallNotifier.INSTANCE.postCallAction(ctx, "reject", callId);
                } finally {
                    pending.finish();
                }
            }
        }).start();
    }

}
