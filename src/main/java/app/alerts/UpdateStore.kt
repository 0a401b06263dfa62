package app.alerts

import android.content.Context

/**
 * Estado da atualizacao pendente, nas preferencias "ervox_atualizacao" ao lado de "code" (a versao
 * oferecida): "estado", "path" do APK e "download" (id no DownloadManager).
 */
object UpdateStore {
    /** O estado da versao [code]; vazio quando a versao guardada e outra. */
    fun stateFor(ctx: Context, code: Long): Map<String, Any?> {
        val sp = prefs(ctx)
        if (sp.getLong("code", 0L) != code) return emptyMap()
        return mapOf(
            "estado" to sp.getString("estado", null),
            "path" to sp.getString("path", null),
            "download" to sp.getLong("download", -1L)
        )
    }

    /** O APK da versao guardada foi baixado em [path] e esta pronto para instalar. */
    fun markReady(ctx: Context, path: String) {
        prefs(ctx).edit().putString("estado", "pronto").putString("path", path).apply()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences("ervox_atualizacao", Context.MODE_PRIVATE)
}
