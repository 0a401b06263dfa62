/*
 * Hands each received broadcast's context and intent to ApkInstaller.handleInstallResult, after
 * checking that neither is null.
 */
package com.jallerex.ervox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.alerts.ApkInstaller;

import P5.Intrinsics;

public final class InstalacaoReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context c, Intent i) {
        Intrinsics.e(c, "c");
        Intrinsics.e(i, "i");
        // The receiver keeps no state of its own.
        ApkInstaller.INSTANCE.handleInstallResult(c, i);
    }
}
