package com.jallerex.ervox;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Antifurto: a tela de celular perdido com o recado do dono, e a janela em que uma ligacao para
 * devolver o celular conta como entrega. Os dados sao os que o Flutter guarda em
 * FlutterSharedPreferences.
 */
public final class AntiTheft {
    public static final AntiTheft INSTANCE = new AntiTheft();
    /** Uma ligacao de devolucao conta como entrega por 10 minutos apos o toque no botao. */
    private static final long DELIVERY_WINDOW_MS = 10 * 60 * 1000L;

    /** Abre a tela de celular perdido, silenciosa e persistente, com o recado, fone e ramal do dono. */
    public final void startMessageDelivery(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        SharedPreferences prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
        String mensagem = prefs.getString("flutter.antifurto_mensagem", null);
        // A missing message goes as "", and the screen shows its default text.
        AlarmeActivity.companion.trigger(ctx, mensagem == null ? "" : mensagem, true, true,
                prefs.getString("flutter.antifurto_fone", null),
                prefs.getString("flutter.antifurto_ramal", null));
    }

    /** Guarda em "flutter.entrega_ate" ate quando a ligacao de devolucao conta como entrega. */
    public final void setDeliveryWindow(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        activity.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).edit()
                .putLong("flutter.entrega_ate", System.currentTimeMillis() + DELIVERY_WINDOW_MS)
                .apply();
    }
}
