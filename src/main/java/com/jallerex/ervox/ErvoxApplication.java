/*
 * Sets up the process: it sends a boot heartbeat, replaces old notification channels with three
 * sound channels, installs DirectCallNotifier and then starts the Linphone core. When the user has
 * not yet unlocked the device, the SIP start waits for USER_UNLOCKED. Starting the core is
 * followed by a SIP registration that reads credentials the Flutter side cached in
 * SharedPreferences, so calls can register before Flutter loads.
 */
package com.jallerex.ervox;

import app.linphone.DirectCallNotifier;
import app.linphone.HeartbeatReporter;
import app.linphone.LinphoneEngine;

import kotlin.jvm.internal.Intrinsics;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserManager;
import android.util.Log;

import io.flutter.app.FlutterApplication;

public final class ErvoxApplication extends FlutterApplication {
    public static final Companion companion = new Companion();

    public static final class Companion {
        public Companion() {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Heartbeat: o app iniciou.
        boolean unlocked = isUserUnlocked();
        HeartbeatReporter.INSTANCE.sendHeartbeatAsync("boot", "app onCreate unlocked=" + unlocked);
        createNotificationChannels();
        DirectCallNotifier.INSTANCE.install(this);
        if (unlocked) {
            initLinphone();
        } else {
            registerUnlockReceiver();
        }
    }

    /**
     * Removes two earlier channel ids and then makes sure the three current channels exist.
     * Nothing happens below API 26, where channels do not exist.
     */
    public final void createNotificationChannels() {
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                NotificationManager nm = (NotificationManager)
                        getSystemService(NotificationManager.class);
                if (nm != null) {
                    try {
                        // Each delete has its own catch, so one failure does not stop the other
                        // delete or the channel creation.
                        nm.deleteNotificationChannel("ervox_messages");
                    } catch (Exception ignored) {
                    }
                    try {
                        nm.deleteNotificationChannel("ervox_messages_v3");
                    } catch (Exception ignored) {
                    }
                    android.media.AudioAttributes attrs =
                            new android.media.AudioAttributes.Builder()
                                    .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                    .build();
                    createChannel(nm, this, attrs, "ervox_messages_v4",
                            "ERVOX", "ervox_tom");
                    createChannel(nm, this, attrs, "ervox_msg_v1",
                            "Mensagens do chat", "ervox_msg");
                    createChannel(nm, this, attrs, "ervox_aviso_v1",
                            "Avisos e comunicados", "ervox_aviso");
                }
            } catch (Exception e) {
                Log.w("ErvoxApp", "canal ervox_messages_v4: " + e);
            }
        }
    }

    /**
     * Returns early when the id already exists, because a channel's sound and importance cannot be
     * changed by the app once it is created.
     */
    public static final void createChannel(
            NotificationManager nm,
            ErvoxApplication ctx,
            android.media.AudioAttributes attrs,
            String channelId,
            String channelName,
            String rawName) {
        if (nm.getNotificationChannel(channelId) != null) return;

        // High importance allows heads-up display.
        NotificationChannel ch = new NotificationChannel(
                channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        // Builds an android.resource URI that points to the raw resource rawName in this package,
        // such as .../raw/ervox_msg.
        android.net.Uri soundUri = android.net.Uri.parse(
                "android." + "resource://" + ctx.getPackageName() + "/raw/" + rawName);
        ch.setSound(soundUri, attrs);
        ch.enableVibration(true);
        nm.createNotificationChannel(ch);
    }

    /**
     * preRegisterSip runs even if initCore throws, because the failure is only logged.
     */
    public final void initLinphone() {
        try {
            Context appContext = getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(appContext, "getApplicationContext(...)");
            LinphoneEngine.INSTANCE.initCore(appContext);
        } catch (Exception e) {
            Log.w("ErvoxApp", "init Linphone: " + e);
        }
        preRegisterSip();
    }

    /**
     * The keys carry the flutter. prefix that Flutter's shared_preferences plugin writes. A
     * missing display name becomes an empty string and a missing domain becomes the fixed
     * fallback.
     */
    public final void preRegisterSip() {
        try {
            SharedPreferences prefs = getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE);
            String ramal = prefs.getString("flutter.sip_ramal", null);
            String pwd = prefs.getString("flutter.sip_pwd", null);
            String display = prefs.getString("flutter.sip_display", null);
            if (display == null) display = "";
            String domain = prefs.getString("flutter.sip_domain", null);
            if (domain == null) domain = "sip.provider.example";

            // Both the extension and the password must be non-null and non-empty. Otherwise the
            // method returns without registering anything.
            if (ramal == null || ramal.length() == 0 || pwd == null || pwd.length() == 0) {
                Log.i("ErvoxApp", "preRegister: sem creds em cache — pulando");
                return;
            }
            Log.i("ErvoxApp", "preRegister: " + ramal + "@" + domain + " (antes do Flutter carregar)");
            // Registers on port 5060.
            LinphoneEngine.INSTANCE.registerAccount(domain, ramal, pwd, display, 5060, false);
        } catch (Exception e) {
            Log.w("ErvoxApp", "preRegister falhou: " + e);
        }
    }

    /**
     * Reports unlocked when the service is missing, is not a UserManager or throws, so in those
     * cases Linphone starts right away.
     */
    public final boolean isUserUnlocked() {
        try {
            Object service = getSystemService(Context.USER_SERVICE);
            UserManager um = service instanceof UserManager
                    ? (UserManager) service
                    : null;
            return (um == null || um.isUserUnlocked());
        } catch (Exception e) {
            return true;
        }
    }

    public final void registerUnlockReceiver() {
        try {
            // The receiver unregisters itself before anything else, so initLinphone runs only
            // once.
            final BroadcastReceiver receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent i) {
                    Intrinsics.checkNotNullParameter(c, "c");
                    Intrinsics.checkNotNullParameter(i, "i");
                    try {
                        unregisterReceiver(this);
                    } catch (Exception e) {
                    }
                    try {
                        initLinphone();
                    } catch (Exception e) {
                    }
                    // Agora o SIP subiu (apos desbloqueio) — confirma no relatorio.
                    HeartbeatReporter.INSTANCE.sendHeartbeatAsync("boot",
                            "user_unlocked sip_iniciado");
                }
            };
            // If this registration fails, the failure is swallowed and SIP does not start in this
            // process.
            registerReceiver(receiver,
                    new IntentFilter("android.intent.action.USER_UNLOCKED"));
        } catch (Exception e) {
        }
    }
}
