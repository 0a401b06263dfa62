package com.jallerex.ervox;

import app.alerts.ApkInstaller;
import app.alerts.LinphonePlugin;
import app.alerts.ThreadWatchdog;
import app.linphone.MusicFilesPlugin;
import app.linphone.SmsPlugin;
import app.linphone.WifiPlugin;

import kotlin.jvm.internal.Intrinsics;

import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;

/**
 * Tela do app, desenhada pelo Flutter. Registra os canais nativos no engine e avisa o instalador
 * quando o app esta em primeiro plano.
 */
public final class MainActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThreadWatchdog.INSTANCE.install();
        ApkInstaller.INSTANCE.startWatching(this);
    }

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        Intrinsics.checkNotNullParameter(flutterEngine, "flutterEngine");
        super.configureFlutterEngine(flutterEngine);
        LinphonePlugin.instance.setupChannels(flutterEngine);
        MusicFilesPlugin.instance.registerChannel(flutterEngine, this);
        SmsPlugin.INSTANCE.onAttachedToEngine(flutterEngine, this);
        WifiPlugin.INSTANCE.register(flutterEngine, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ApkInstaller.INSTANCE.setConfirmNow(true);
    }

    @Override
    protected void onPause() {
        ApkInstaller.INSTANCE.setConfirmNow(false);
        super.onPause();
    }
}
