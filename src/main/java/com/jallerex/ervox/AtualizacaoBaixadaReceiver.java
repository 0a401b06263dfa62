/*
 * Reacts to the system's download-complete broadcast by passing the download id to
 * BackgroundUpdater on a worker thread, which keeps the blocking work off the main thread.
 */
package com.jallerex.ervox;

import app.linphone.BackgroundUpdater;

import kotlin.jvm.internal.Intrinsics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public final class AtualizacaoBaixadaReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context c, Intent i) {
        Intrinsics.checkNotNullParameter(c, "c");
        Intrinsics.checkNotNullParameter(i, "i");
        // Broadcasts with any other action are ignored.
        if (!Intrinsics.areEqual(i.getAction(), "android.intent.action.DOWNLOAD_COMPLETE")) {
            return;
        }
        // A missing extra yields -1, and that value is passed on unchanged.
        final long downloadId = i.getLongExtra("extra_download_id", -1);
        // goAsync keeps the broadcast alive after onReceive returns, until pending.finish is
        // called.
        final PendingResult pending = goAsync();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BackgroundUpdater backgroundUpdater = BackgroundUpdater.INSTANCE;
                    Context appContext = c.getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
                    backgroundUpdater.notifyIfDownloaded(appContext, downloadId);
                } catch (Exception e) {
                    Log.w("AtualizacaoFundo", String.valueOf(e));
                }
                // Reached after both success and a caught Exception, so the broadcast is released
                // in either case.
                pending.finish();
            }
        }).start();
    }
}
