package app.linphone;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.jallerex.ervox.ErvoxForegroundService;

import java.util.List;

/**
 * Um único ponto para "o login caiu": apaga as credenciais guardadas, cancela o registro SIP
 * e para o serviço nativo. Tolerante a exceção em cada etapa.
 */
public final class SessionCleaner {
    public static final SessionCleaner instance = new SessionCleaner();

    /** Chaves de sessão/SIP nas SharedPreferences Flutter ("flutter.<chave>"). */
    public static final List sessionKeys = CollectionsKt.listOf(new String[]{
            "auth_token", "session_cookie", "cached_user", "my_session_id",
            "sip_ramal", "sip_pwd", "sip_display", "sip_wss", "sip_domain"});

    /**
     * Apaga credenciais, cancela o registro SIP e interrompe o serviço em primeiro plano.
     */
    public final void clearSession(Context ctx, String motivo) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        Intrinsics.checkNotNullParameter(motivo, "motivo");
        Log.w("ErvoxSessao", "Sessão encerrada (" + motivo + "): limpando login e parando o serviço");

        // apaga a sessão do armazenamento Flutter (SharedPreferences)
        try {
            android.content.SharedPreferences prefs = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE);
            android.content.SharedPreferences.Editor edit = prefs.edit();
            for (Object key : sessionKeys) {
                edit.remove("flutter." + ((String) key));
            }
            // apply writes to disk asynchronously but updates the in-memory copy at once, so
            // isLoggedIn sees the token gone right away.
            edit.apply();
        } catch (Exception e) {
        }

        // cancela o registro SIP em andamento antes de matar o serviço
        try {
            // Each step has its own try, so a failure here does not skip stopping the service.
            LinphoneEngine.INSTANCE.disableRegister();
        } catch (Exception e2) {
        }

        // para o serviço em primeiro plano
        try {
            Intent intent = new Intent(ctx, ErvoxForegroundService.class);
            // The STOP action is sent through startService. If that call throws, stopService is
            // tried instead.
            intent.setAction("STOP");
            ctx.startService(intent);
        } catch (Exception unused) {
            try {
                ctx.stopService(new Intent(ctx, ErvoxForegroundService.class));
            } catch (Exception e3) {
            }
        }
    }

    /** Verdadeiro se ainda há um token salvo (não deslogou). Em erro, assume logado. */
    public final boolean isLoggedIn(Context ctx) {
        Intrinsics.checkNotNullParameter(ctx, "ctx");
        try {
            String auth_token = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE).getString("flutter.auth_token", null);
            // Only presence matters: any stored value, even "", counts as logged in.
            return auth_token != null;
        } catch (Exception e) {
            // A read failure is not treated as a logout.
            return true;
        }
    }
}
