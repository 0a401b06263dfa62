/*
 * Hands each received broadcast's context and intent to ApkInstaller.handleInstallResult, after
 * checking that neither is null.
 */
package com.jallerex.ervox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alerts.ApkInstaller;

import kotlin.jvm.internal.Intrinsics;

public final class InstalacaoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent i) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(i, "i");
        // The receiver keeps no state of its own.
        ApkInstaller.INSTANCE.handleInstallResult(c, i);
    }
}
