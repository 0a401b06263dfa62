/*
 * Starts ErvoxForegroundService with action START after boot, after a locked boot or after the app
 * is updated, and sends a boot heartbeat first.
 */
package com.jallerex.ervox;

import app.linphone.HeartbeatReporter;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        // The broadcast passes if its action is any one of the four listed; every other action
        // returns here.
        if (!Intrinsics.areEqual(intent.getAction(), "android.intent.action.BOOT_COMPLETED") && !Intrinsics.areEqual(intent.getAction(), "android.intent.action.LOCKED_BOOT_COMPLETED") && !Intrinsics.areEqual(intent.getAction(), "android.intent.action.QUICKBOOT_POWERON") && !Intrinsics.areEqual(intent.getAction(), "android.intent.action.MY_PACKAGE_REPLACED")) {
            return;
        }

        // The heartbeat records which action woke the receiver, before the service is started.
        HeartbeatReporter.INSTANCE.sendHeartbeatAsync("boot", "receiver acao=" + intent.getAction());

        Intent serviceIntent = new Intent(context, ErvoxForegroundService.class);
        serviceIntent.setAction("START");
        // From API 26 on, a service started from the background must use startForegroundService,
        // and that service then has to promote itself to the foreground.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
