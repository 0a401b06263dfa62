/*
 * Releases a blocked number through CallBlockPlugin and cancels the plugin's notification, for the
 * custom unblock action.
 */
package com.jallerex.ervox;

import app.linphone.CallBlockPlugin;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Recebe o pedido de liberar um número bloqueado.
public final class BloqueioLiberarReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context c, Intent i) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(i, "i");
        if (!Intrinsics.areEqual(i.getAction(), "com.jallerex.ervox.BLOQUEIO_LIBERAR")) {
            return;
        }
        CallBlockPlugin callBlockPlugin = CallBlockPlugin.INSTANCE;
        String numero = i.getStringExtra("numero");
        // Without a number nothing is released, and the notification stays.
        if (numero == null) return;
        callBlockPlugin.releaseNumber(c, numero);
        // Cancelled only after the release call returns.
        callBlockPlugin.cancelNotification(c);
    }
}
