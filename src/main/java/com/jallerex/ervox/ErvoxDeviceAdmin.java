/*
 * Device-admin receiver: it gives the warning text shown when admin rights are being turned off,
 * and it counts failed unlock attempts in Flutter's SharedPreferences. On every third consecutive
 * failure it resets the count and calls AntiTheft.startMessageDelivery, and a successful unlock
 * resets the count.
 */
package com.jallerex.ervox;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public final class ErvoxDeviceAdmin extends DeviceAdminReceiver {
    public static final Companion companion = new Companion();

    public static final class Companion {
        public Companion() {
        }

        /**
         * Builds the admin component name for calls that refer to this receiver.
         */
        public final ComponentName getComponentName(Context ctx) {
            Intrinsics.checkNotNullParameter(ctx, "ctx");
            return new ComponentName(ctx, ErvoxDeviceAdmin.class);
        }
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        return "Desligar a proteção contra roubo do ERVOX deixa o celular sem bloqueio, localização e apagamento à distância.";
    }

    @Override
    public void onPasswordFailed(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        try {
            SharedPreferences sp = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            // The count is stored as a string so the Flutter side can read it. A missing or
            // non-numeric value counts as 0.
            String nRaw = sp.getString("flutter.pin_errado_n", "0");
            Integer m = nRaw == null ? null : StringsKt.toIntOrNull(nRaw);
            int n = (m == null ? 0 : m) + 1;
            sp.edit().putString("flutter.pin_errado_n", String.valueOf(n)).apply();
            // Example: a stored "2" becomes 3 here, so the count is reset to "0" and delivery
            // starts. The reset is written first, so the next failure counts from 1.
            if (n >= 3) {
                sp.edit().putString("flutter.pin_errado_n", "0").apply();
                AntiTheft.INSTANCE.startMessageDelivery(context);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");
        try {
            SharedPreferences sp = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            // Any successful unlock restarts the count at zero.
            sp.edit().putString("flutter.pin_errado_n", "0").apply();
        } catch (Exception ignored) {
        }
    }
}
