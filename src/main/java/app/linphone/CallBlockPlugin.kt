package app.linphone

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.jallerex.ervox.BloqueioLiberarReceiver
import org.json.JSONArray
import org.json.JSONObject

/**
 * Bloqueio de chamadas. A lista de numeros bloqueados e mantida pelo Flutter em
 * FlutterSharedPreferences ("flutter.bloqueio_numeros", lista JSON); cada chamada bloqueada fica
 * registrada em "flutter.bloqueio_registro" e gera uma notificacao com a acao Liberar.
 */
object CallBlockPlugin {
    private const val KEY_NUMBERS = "flutter.bloqueio_numeros"
    private const val KEY_LOG = "flutter.bloqueio_registro"
    private const val CHANNEL = "ervox_aviso_v1"
    private const val NOTIF_ID = 8813

    /** Motivo do bloqueio de um numero da lista (comparado so pelos digitos), ou null. */
    fun blockReason(ctx: Context, numero: String?): String? {
        val digits = numero?.filter { it.isDigit() }
        if (digits.isNullOrEmpty()) return null
        return if (blockedNumbers(ctx).any { it.filter { c -> c.isDigit() } == digits }) "lista" else null
    }

    fun addBlocked(ctx: Context, numero: String?, motivo: String) {
        val prefs = prefs(ctx)
        val log = JSONArray(prefs.getString(KEY_LOG, null) ?: "[]")
        log.put(JSONObject().put("numero", numero ?: "").put("motivo", motivo).put("quando", System.currentTimeMillis()))
        prefs.edit().putString(KEY_LOG, log.toString()).apply()

        val release = Intent(ctx, BloqueioLiberarReceiver::class.java)
            .setAction("com.jallerex.ervox.BLOQUEIO_LIBERAR")
            .putExtra("numero", numero)
        val flags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        @Suppress("DEPRECATION")
        val notification = NotificationBuilderFactory.builderFor(ctx, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle("Chamada bloqueada")
            .setContentText("${numero ?: ""} ($motivo)")
            .setAutoCancel(true)
            .addAction(R.mipmap.ic_launcher, "Liberar", PendingIntent.getBroadcast(ctx, NOTIF_ID, release, flags))
            .build()
        manager(ctx).notify(NOTIF_ID, notification)
    }

    fun releaseNumber(ctx: Context, numero: String) {
        val digits = numero.filter { it.isDigit() }
        val kept = blockedNumbers(ctx).filter { it.filter { c -> c.isDigit() } != digits }
        prefs(ctx).edit().putString(KEY_NUMBERS, JSONArray(kept).toString()).apply()
    }

    fun cancelNotification(ctx: Context) {
        manager(ctx).cancel(NOTIF_ID)
    }

    private fun blockedNumbers(ctx: Context): List<String> {
        val list = JSONArray(prefs(ctx).getString(KEY_NUMBERS, null) ?: "[]")
        return List(list.length()) { list.getString(it) }
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)

    private fun manager(ctx: Context) = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
}
