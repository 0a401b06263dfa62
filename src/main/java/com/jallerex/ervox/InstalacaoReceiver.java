/*
 * Hands each received broadcast's context and intent to the shared InstallHandler.INSTANCE, after
 * a ParamCheck.checkNotNull call on each.
 */
package com.jallerex.ervox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import install.InstallHandler;

import checks.ParamCheck;

public final class InstalacaoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent i) {
        ParamCheck.checkNotNull(c, "c");
        ParamCheck.checkNotNull(i, "i");
        // The receiver keeps no state of its own.
        InstallHandler.INSTANCE.handle(c, i);
    }
}
